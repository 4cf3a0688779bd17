/*
 * Runs one scan import as a chain of steps and files its results. The constructor creates a work
 * directory named by the random uuid, opens a log.txt appender there, and registers a listener
 * that turns success and error events into the shared _status. process starts every step in list
 * order, wiring each step's input to the previous step's outgoing queue, then polls until no step
 * is running. It then closes the appender and moves the work directory into a new timestamped
 * folder under the errors or successes directory.
 */
package com.valraria.client.scanning;

import com.valraria.corp.ScanBatch;
import com.valraria.corp.orm.ClientSideSessionContext;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.dev.properties.jdbc.Session;
import net.model3.collections.ListX;
import net.model3.collections.Queue;
import net.model3.guice.DependencyInjector;
import net.model3.lang.ExceptionPropagator;
import net.model3.lang.TimeDuration;
import net.model3.lang.Visitor;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.logging.SimpleLoggingConfigurator;
import net.model3.newfile.Directory;
import net.model3.swing.EventManager;
import net.model3.text.ThreadSafeSimpleDateFormat;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;

public abstract class AbstractImportProcessor implements ImportProcessor
{
    final Logger logger = LoggerHelper.getLogger();
    public final ScanBatch scanBatch;
    public final ImageSource imageSource;
    public final ImageIndexer indexer;
    public final List<ImportStep> steps = ListX.create();
    public final EventManager<Listener> listeners = EventManager.create();
    public final UUID uuid = UUID.randomUUID();
    /**
     * Image ids start at 1 and rise by one per newImportedImage call; the atomic counter keeps
     * them unique even when called from several threads.
     */
    final AtomicInteger _nextId = new AtomicInteger(1);
    final boolean _createSession;
    Status _status = Status.NotStarted;
    final FileAppender _appender;
    final Directory _workDirectory;
    Directory _completionDirectory;

    public AbstractImportProcessor(ScanBatch scanBatch, ImageSource imageSource, ImageIndexer indexer, boolean createSession)
    {
        this.scanBatch = scanBatch;
        this.imageSource = imageSource;
        this.indexer = indexer;
        this._createSession = createSession;
        imageSource.setImportProcessor(this);
        listeners.addListener(new ListenerAdapter()
        {
            public void success()
            {
                _status = Status.Success;
            }

            public void error()
            {
                _status = Status.Failure;
            }
        });
        // Each processor gets its own <work>/<uuid> folder, so concurrent imports do not share
        // files.
        _workDirectory = DependencyInjector.getInstance(ImporterDirectories.class).work.subdir(uuid.toString());
        _workDirectory.makeDirectories();
        try
        {
            // The log file lives inside the work directory, so it travels with it when process
            // moves the folder.
            _appender = new FileAppender(new SimpleLoggingConfigurator().getDefaultLayout(), _workDirectory.file("log.txt").getCanonicalPath());
            _appender.activateOptions();
        }
        catch (Exception e)
        {
            throw ExceptionPropagator.throwUnchecked(e);
        }
    }

    public ImportedImage newImportedImage()
    {
        ImportedImage image = new ImportedImage();
        image._id = _nextId.getAndIncrement();
        return image;
    }

    public Directory getWorkDirectory()
    {
        return _workDirectory;
    }

    public void process()
    {
        _status = Status.Processing;
        ClientSideSessionContext sessionContext = DependencyInjector.getInstance(ClientSideSessionContext.class);
        Session session;
        // With _createSession a fresh session is opened, otherwise the current one is fetched with
        // true; all steps share this one session.
        if (_createSession)
        {
            session = sessionContext.newSession();
        }
        else
        {
            session = sessionContext.currentSession(true);
        }
        ImportStep previousStep = null;
        for (ImportStep step : steps)
        {
            Queue<QueueMessage> fromQueue = null;
            Queue<QueueMessage> toQueue = new Queue<QueueMessage>();
            // The first step gets a null input queue and each later step reads the _outgoingQueue
            // of the step before it, so list order is pipeline order.
            if (previousStep != null)
            {
                fromQueue = previousStep._outgoingQueue;
            }
            step.start(this, fromQueue, toQueue, session);
            previousStep = step;
        }

        // Blocks the calling thread until no step is running.
        waitForCompletion();

        Directory parentDirectory;
        ImporterDirectories idirs = DependencyInjector.getInstance(ImporterDirectories.class);
        if (hasErrors())
        {
            parentDirectory = idirs.errors;
        }
        else
        {
            parentDirectory = idirs.successes;
        }
        // Closing the appender before the move releases log.txt so it can move with its folder.
        _appender.close();
        _completionDirectory = createDirectory(parentDirectory);
        Directory dir = getWorkDirectory();
        // The work folder ends up as <errors or successes>/<timestamp>/<uuid>.
        if (dir.exists())
        {
            dir.moveTo(_completionDirectory.subdir(dir.getName()));
        }
    }

    @Override
    public Directory getCompletionDirectory()
    {
        return _completionDirectory;
    }

    /**
     * Logs the error and calls logFatalError on each listener; it does not set _status itself.
     */
    public void logFatalError(final String endUserMessage, final String msg, final Throwable th)
    {
        logger.error(msg, th);
        listeners.safeDispatch(new Visitor<Listener>()
        {
            public void visit(Listener listener) throws Exception
            {
                listener.logFatalError(endUserMessage, msg, th);
            }
        });
    }

    public Status getStatus()
    {
        return _status;
    }

    /**
     * With no steps this returns true at once, so process does not wait.
     */
    public boolean complete()
    {
        for (ImportStep step: steps)
        {
            if (step.isRunning())
            {
               return false;
            }
        }
        return true;
    }

    /**
     * An import counts as failed if any step holds an error or a listener error event has set
     * _status to Failure.
     */
    public boolean hasErrors()
    {
        for (ImportStep step: steps)
        {
            if (step.getError() != null)
            {
                return true;
            }
        }
        if (getStatus() == Status.Failure)
        {
            return true;
        }
        return false;
    }

    void waitForCompletion()
    {
        // Completion is checked every 15 seconds, so process can return up to 15 seconds after the
        // last step stops.
        TimeDuration sleepDuration = new TimeDuration("15 seconds");
        while (!complete())
        {
            sleepDuration.sleep();
        }
    }

    @Override
    public Appender getAppender()
    {
        return _appender;
    }

    @Override
    public EventManager<Listener> getListeners()
    {
        return listeners;
    }

    @Override
    public ScanBatch getScanBatch()
    {
        return scanBatch;
    }

    @Override
    public ImageSource getImageSource()
    {
        return imageSource;
    }

    public void onImageProcessingStarted()
    {
        getListeners().safeDispatch(new Visitor<ImportProcessor.Listener>()
        {
            @Override
            public void visit(final Listener listener)
            {
                listener.start();
            }
        });
    }


    /**
     * Static and synchronized, so two calls in one JVM cannot pick the same folder; when the
     * timestamp folder already exists it retries at once with a fresh timestamp until the
     * millisecond clock has moved on.
     */
    static synchronized Directory createDirectory(Directory directory)
    {
        Directory subDir = directory.subDirectory(getFileSystemCompatibleTimestamp());
        while (subDir.exists())
        {

            LoggerHelper.getLogger().debug("createDirectory() directory {} exists waiting to try again", subDir);//$NON-NLS-1$
            subDir = directory.subDirectory(getFileSystemCompatibleTimestamp());
        }
        LoggerHelper.getLogger().debug("createDirectory() returning {}", subDir);//$NON-NLS-1$
        subDir.makeDirectories();
        return subDir;
    }

    static String getFileSystemCompatibleTimestamp()
    {
        return getFileSystemCompatibleTimestamp(new Date());
    }

    /**
     * The pattern gives year-month-day, short weekday name, then hour-minute-second-millisecond,
     * joined by dashes and one underscore, so folder names contain no colons or slashes.
     */
    final static DateFormat THREADSAFE_DATE_FORMATTER = new ThreadSafeSimpleDateFormat("yyyy-MM-dd-EEE_HH-mm-ss-SSS");


    static String getFileSystemCompatibleTimestamp(Date date)
    {
        return THREADSAFE_DATE_FORMATTER.format(date);
    }

}
