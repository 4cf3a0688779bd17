/*
 * Background importer that turns files dropped into queue directories into scan batches. Once
 * configuration completes, a task that reschedules itself every 15 seconds counts pending work,
 * reports the counts to progress monitors and submits a main processor when anything waits. The
 * processor takes a lock with tryLock, so overlapping submissions skip, and drains stragglers
 * (images for existing patient files) and then batches whose settings are encoded in their names.
 * Each item moves to its completion directory, or to a timestamped error directory on failure.
 * setCoders must run before batches are processed, because coder lookup iterates that list.
 */
package com.valraria.client.scanning;

import com.valraria.client.scanning.gui.autoimport.ProgessMonitorUI;
import com.valraria.corp.BatchType;
import com.valraria.corp.Doctor;
import com.valraria.corp.Location;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.User;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.util.guice.Directories;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.model3.collections.ListX;
import net.model3.guice.DependencyInjector;
import net.model3.guice.LifeCycleListeners;
import net.model3.guice.bootstrap.ConfigurationDirectory;
import net.model3.lang.ThreadScheduler;
import net.model3.lang.ThrowableX;
import net.model3.lang.TimeDuration;
import net.model3.lang.Visitor;
import net.model3.logging.LogHelper;
import net.model3.logging.Logger;
import net.model3.newfile.Directory;
import net.model3.newfile.File;
import net.model3.newfile.Path;
import net.model3.swing.EventManager;
import net.model3.text.ThreadSafeSimpleDateFormat;

@Singleton
public class FileMonitor implements LifeCycleListeners.Config {

    /**
     * True only for names ending in .tif or .tiff in any letter case; filters loose files in the
     * straggler queue.
     */
    public static boolean isImage(File f) {
        String name = f.getName().toLowerCase();
        if (name.endsWith(".tif"))
            return true;
        else if (name.endsWith(".tiff"))
            return true;
        else
            return false;
    }

    /**
     * Serializes createDirectory so two threads cannot both pick the same timestamped name between
     * the exists check and creation.
     */
    private final Object DirectoryCreationMutex = new Object();

public static Directory getConfigDir() {
  return DependencyInjector.getInstance(ConfigurationDirectory.class).get();
  }
private static final Logger logger = LogHelper.getLog(FileMonitor.class);

    /**
     * Held by the main processor while it drains the queues; tryLock makes another submission
     * return at once instead of waiting.
     */
    Lock _processingLock = new ReentrantLock();

    /**
     * Lets start schedule the counts task only on its first call.
     */
    boolean _running = false;

    /**
     * Parses the date-of-service token of batch names.
     */
    SimpleDateFormat _dateFormat = new SimpleDateFormat("yyMMdd");

    /**
     * Users whose login names name the per-coder subdirectories of the create-batch queue; batch
     * processing matches a coder by parent directory name.
     */
    List<User> _coders;

    public final EventManager<ProgessMonitorUI> progressMonitors =
            EventManager.create(true);

    @Inject
    ClientScanningDao _dao;

    @Inject
    Injector _injector;

    @Inject
    Directories _directories;

    @Inject
	ImporterDirectories _importerDirectories;

    @Inject
    ThreadScheduler _scheduler;

    @Inject
    private FileMonitor() {
    }

    @Override
    public void configComplete() {
        start();
    }

    public void start() {
        if (!_running) {
            _running = true;
            submitFileCountsUpdate();
        }
    }

    /**
     * set the coder so we know where to import the batch queue directories
     *
     */
    public void setCoders(List<User> coders) {
        // Creates the importer directories and one create-batch-queue subdirectory per coder login
        // name, so a batch dropped there can be attributed to that coder.
        _coders = coders;
		_importerDirectories.makeDirectories();
        for (User coder : _coders) {
			Directory dir = _importerDirectories.createBatchQueue.subDirectory(coder.getLoginName());
            if (!dir.exists()) {
                dir.makeDirectories();
            }
        }
    }

    void submitFileCountsUpdate() {
        // Each run rescans the queues, so displayed counts are about 15 seconds old at most.
        // Rescheduling in finally keeps the cycle going even when scanning or submission throws.
        _scheduler.schedule("import-file-counts-updater",
                new TimeDuration("15 seconds"), new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FilesToProcess filesToProcess = new FilesToProcess();
                            filesToProcess.updateCounts();
                            if (filesToProcess.hasImports()) {
                                submitMainProcessor();
                            }
                        } finally {
                            submitFileCountsUpdate();
                        }
                    }
                });
    }

    void submitMainProcessor() {
        // Rebuilds the file list on every pass and stops only when a pass finds nothing, so files
        // arriving mid-run are handled without waiting for the next tick. If the lock is already
        // held, the task does nothing.
        _scheduler.submit("import-main-processor", new Runnable() {
            @Override
            public void run() {
                if (tryToAquireLock()) {
                    try {
                        while (true) {
                            FilesToProcess filesToProcess =
                                    new FilesToProcess();
                            if (filesToProcess.hasImports()) {
                                filesToProcess.process();
                            }
                            else {
                                break;
                            }
                        }
                    } finally {
                        releaseLock();
                    }
                }
            }
        });
    }

    /**
     * Creates a subdirectory named by the current millisecond timestamp, retrying with a fresh
     * timestamp while the name already exists.
     */
    Directory createDirectory(Directory base) {
        synchronized (DirectoryCreationMutex) {
            Directory dir = base.subDirectory(getFileSystemCompatibleTimestamp());
            while (dir.exists()) {
                logger.debug(
                        "createDirectory() directory {} exists waiting to try again",
                        dir);
                dir = base.subDirectory(getFileSystemCompatibleTimestamp());
            }
            logger.debug("createDirectory() returning {}", dir);
            dir.makeDirectories();
            return dir;
        }
    }

    /**
     * A directory moves into a same-named subdirectory of the target; a file moves directly into
     * the target.
     */
    void move(Path<?> p, Directory toDir) {
        if (p.isDirectory()) {
            logger.debug("moving directory {} to {}", p, toDir);
            ((Directory) p).moveTo(toDir.subDirectory(p.getName()));
        } else { // file
            logger.debug("moving file {} to {}", p, toDir);
            ((File) p).moveTo(toDir);
        }
    }

    /**
     * The item moves only if process returns normally; an exception leaves it in place for
     * processError to move.
     */
    void runProcessor(ImportProcessor processor, Path<?> path) {
        processor.process();
        move(path, processor.getCompletionDirectory());
    }

    boolean tryToAquireLock() {
        boolean success = _processingLock.tryLock();
        logger.debug("_processingLock => {}", success);
        return success;
    }

    void releaseLock() {
        _processingLock.unlock();
        logger.debug("_processingLock released");
    }

    /**
     * Snapshot of pending work taken at construction. Every file and subdirectory inside each
     * coder directory of the create-batch queue is a batch. TIFF files and all subdirectories of
     * the straggler queue are stragglers.
     */
    public class FilesToProcess {

        public final List<Path<?>> stragglers = ListX.create();
        public final List<Path<?>> batches = ListX.create();

        public FilesToProcess() {
            List<Directory> subDirs =
					FileMonitor.this._importerDirectories.createBatchQueue.subDirectories();
            for (Directory subDir : subDirs) {
                batches.addAll(subDir.files());
                batches.addAll(subDir.subDirectories());
            }

			List<File> stragglerFiles = FileMonitor.this._importerDirectories.stragglerQueue.files();
            for (File elem : stragglerFiles) {
                if (FileMonitor.isImage(elem)) {
                    stragglers.add(elem);
                }
            }

            stragglers.addAll(
					FileMonitor.this._importerDirectories.stragglerQueue.subDirectories());
        }

        void updateCounts() {
            progressMonitors.safeDispatch(new Visitor<ProgessMonitorUI>() {
                @Override
                public void visit(ProgessMonitorUI m) {
                    // The third count is the number of files waiting in the scanned-image upload
                    // queue.
                    m.updateCounts(batches.size(), stragglers.size(),
                            _directories.scannedImageUploadQueue().files().size());
                }
            });
        }

        boolean hasImports() {
            return !stragglers.isEmpty() || !batches.isEmpty();
        }

        /**
         * do just the stragglers, then do batches
         */
        void process() {
            // Each item has its own try, so a failure sends only that item to the error directory
            // and the loop continues.
            for (Path<?> p : stragglers) {
                try {
                    processStraggler(p);
                } catch (Throwable t) {
                    processError(p, t);
                }
            }
            for (Path<?> p : batches) {
                try {
                    processBatch(p);
                } catch (Throwable t) {
                    processError(p, t);
                }
            }
        }

        public void processStraggler(Path<?> path) {

            logger.debug("Process the straggler file {}", path.getPath());

            // The part after "--" is used, or the whole name when there is none; its second "_"
            // token is parsed as the patient file primary key.
            String[] nameParts = path.getName().split("--");

            int partIndex = 1;
            if (nameParts.length == 1) {
                partIndex = 0;
            }

            // parcel is type _random(s)_pk
            String[] tokens = nameParts[partIndex].split("_");

            String pk = tokens[1];

            PatientFile pf = PatientFile.fetchByPk(Long.valueOf(pk));

            // Stragglers are always read as simplex, and a failure cancels the whole batch of the
            // patient file.
            TiffImageSource source = new TiffImageSource(path, false);

            final ScanBatch batch = pf.getBatch();

            PatientFileImportProcessor processor =
                    new PatientFileImportProcessor(FileMonitor.this._injector,
                            pf, source, new ImportProcessor.ListenerAdapter() {
                                @Override
                                public void error() {
                                    logger.info("Scan failed. Ready to cancel batch ({}) and error out the file.",
                                            batch.getId());
                                    _dao.cancelScanBatch(batch);
                                }
                            });

            runProcessor(processor, path);
        }

        public void processBatch(Path<?> path) throws Exception {

            logger.debug("Process the batch {}", path.getPath());

            // Uses the base filename, split the same way. The tokens are indexing type, duplex
            // flag, three location keys, date, batch type and an optional doctor code.
            String[] nameParts = path.getBaseFilename().split("--");

            int partIndex = 1;
            if (nameParts.length == 1) {
                partIndex = 0;
            }

            // name parts: indexing type, duplex flag, location keys (3), date of service, batch type[, doctor code]
            String[] tokens = nameParts[partIndex].split("_");

            final ScanBatch scanBatch = new ScanBatch();
            scanBatch.location.set(Location.fetchByPk(tokens[2], tokens[3],
                    tokens[4]));
            scanBatch.dateOfService.set(new java.sql.Date(_dateFormat.parse(
                    tokens[5]).getTime()));
            scanBatch.batchType.set(BatchType.fetchByPk(tokens[6]));

            // A doctor is set only with exactly eight tokens, combining the first two location
            // keys with the doctor code.
            if (tokens.length == 8) {
                scanBatch.doctor.set(Doctor.fetchByPk(tokens[2], tokens[3],
                        tokens[7]));
            }

            // The coder is the one whose login name equals the parent directory name; it stays
            // null when none matches.
            User coder = null;
            for (User c : _coders) {
				String coderDirName = path.getParent().getName();
                if (c.loginName.get().equals(coderDirName)) {
                    coder = c;
                    break;
                }
            }
			final User batchCoder = coder;
			scanBatch.coder.set(batchCoder);

            // The batch is inserted in the ScanningInProgress stage before any image is read, so
            // image steps attach records to a stored batch.
            scanBatch.id.set(_dao.nextControlNumber(ScanBatch.class));
            scanBatch.stage.set(Stage.ScanningInProgress.get());
            logger.debug("inserting scan batch {}", scanBatch.id.get());
            _dao.insert(scanBatch);

            // A second token of "DUPLEX", in any case, selects duplex reading; anything else reads
            // simplex.
            TiffImageSource source = new TiffImageSource(path, "DUPLEX".equalsIgnoreCase(tokens[1]));

            ImageIndexer indexer;
            // The first token picks the indexer: "B" splits on blank pages, "1" to "3" give that
            // many pages per patient file, and anything else uses no indexing.
            if ("B".equalsIgnoreCase(
                    tokens[0])) {

                indexer = FileMonitor.this._injector.
                        getInstance(BlankPageIndexer.class);

                ((BlankPageIndexer)
                        indexer).isDuplex("DUPLEX".equalsIgnoreCase(
                        tokens[1]));
            } else if ("1".equalsIgnoreCase(
                    tokens[0])) {

                indexer = FileMonitor.this._injector.
                        getInstance(FixedPageCountIndexer.class);

                ((FixedPageCountIndexer) indexer).setPagesPerPatientFile(1);
            } else if ("2".equalsIgnoreCase(
                    tokens[0])) {

                indexer = FileMonitor.this._injector.
                        getInstance(FixedPageCountIndexer.class);

                ((FixedPageCountIndexer) indexer).setPagesPerPatientFile(2);
            } else if ("3".equalsIgnoreCase(
                    tokens[0])) {

                indexer = FileMonitor.this._injector.
                        getInstance(FixedPageCountIndexer.class);

                ((FixedPageCountIndexer) indexer).setPagesPerPatientFile(3);
            } else {
                indexer = FileMonitor.this._injector.
                        getInstance(NoIndexingImageIndexer.class);
            }



            ImportProcessorImpl processor =
                    new ImportProcessorImpl(
                    FileMonitor.this._injector, scanBatch, source, indexer, null, true,
                    new ImportProcessor.ListenerAdapter() {

                        @Override
                        public void success() {
                            // The expected visit count becomes the number of patient files
                            // created. Scanning then finishes at the stage of the next required
                            // rule after ScanningInProgress, credited to the batch coder.
                            logger.debug(
                                    "Scan was completed for scan batch {}. Ready to finish scanning and complete the file.",
                                    scanBatch.id.get());


                            scanBatch.expectedVisitCount.set(scanBatch.
                                    patientFiles.
                                    size());
                            _dao.update(scanBatch);
                            _dao.finishScanning(scanBatch,
                                    scanBatch.ruleManager.get().
                                    getNextRequiredRule(
                                    Stage.
                                    ScanningInProgress.get()).stage.get(),
                                    batchCoder);
                        }

                        @Override
                        public void error() {
                            // A failed import cancels the whole scan batch.
                            logger.info("Scan failed. Ready to cancel batch ({}) and error out the file.",
                                    scanBatch.id.get());
                            _dao.cancelScanBatch(scanBatch);
                        }
                    });

            runProcessor(processor, path);
        }
    }

    void processError(Path<?> path, Throwable error) {
        // Moves the failed item into a new timestamped error directory and writes its stack trace
        // there as errors.log, keeping each failure's item and trace together.
        logger.error("error processing {}", path, error);
        Directory errorDir = createDirectory(_importerDirectories.errors);
        move(path, errorDir);
        errorDir.file("errors.log").write(ThrowableX.getStackTrace(error));
    }

    public static String getFileSystemCompatibleTimestamp() {
        return getFileSystemCompatibleTimestamp(new Date());
    }

    /**
     * The pattern uses only hyphens and underscores as separators, and its milliseconds make name
     * collisions in createDirectory rare.
     */
    public final static DateFormat THREADSAFE_DATE_FORMATTER =
            new ThreadSafeSimpleDateFormat(
            "yyyy-MM-dd-EEE_HH-mm-ss-SSS");

    public static String getFileSystemCompatibleTimestamp(Date d) {
        return THREADSAFE_DATE_FORMATTER.format(d);
    }
}
