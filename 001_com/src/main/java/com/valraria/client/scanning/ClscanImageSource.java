/*
 * Drives the external clscan.exe command-line program as a scanned image source. Static helpers
 * run clscan.exe to list scanner ids (Windows only) and to log each scanner's settings.
 * getScanners wraps each id in one or two instances, depending on deployment flags. startImport
 * builds a clscan command line and runs it as a child process. It drains stderr into the error log
 * on a scheduled thread and reads stdout line by line, handing each file clscan reports as saved
 * to the callback as a TIFF image, then blocks until the process exits.
 */
package com.valraria.client.scanning;

import com.valraria.core.util.DeployEdgeProperties;
import com.valraria.scanning.device.Feeder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import net.model3.collections.ListX;
import net.model3.guice.DependencyInjector;
import net.model3.io.IOHelper;
import net.model3.lang.Executor;
import net.model3.lang.StringX;
import net.model3.lang.SystemX;
import net.model3.lang.ThreadScheduler;
import net.model3.lang.ThrowableX;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.newfile.File;

public class ClscanImageSource extends ScannedImageSource {
    static Logger logger = LoggerHelper.getLogger();

    final String _scannerName;
    final boolean _useScan2;

    /**
     * Runs one clscan invocation that selects the scanner and asks for every listed capability at
     * once. It returns the raw stdout framed by the scanner id, e.g. "\nScannerA:\n<output>\n", so
     * results for several scanners can be concatenated.
     */
    static String logScannerParms(String scannerId) {

        List parmLines = ListX.create(new String[] {

        "/GetColorTypes", "/GetResolutions", "/GetPageSizes",

        "/GetThreshold", "/GetContrast", "/GetBrightness",

        "/GetSource",

        });

        Executor exec = new Executor();
        // The scanner id is wrapped in quotes so an id with spaces stays one argument; the query
        // switches follow, joined by single spaces.
        String line = "clscan.exe /SetScanner \"" + scannerId + "\" " +
            StringX.join(parmLines, " ");
        exec.setCommandLine(line);
        logger.debug("executing -- {}", line);
        exec.execute();

        String parms = exec.getLastOutput();

        logger.debug("stdout --\n{}", StringX.indent(parms, "        "));

        return "\n" + scannerId + ":\n" + parms + "\n";
    }

    /**
     * Concatenates the settings of every scanner from getScannerIds into one debug message; on a
     * non-Windows system the id list is empty, so an empty string is logged after the header line.
     */
    public static void logAllSpecs() {
        logger.debug("logging specs for all avaiable scanners");
        String specs = "";
        for (String scanner : getScannerIds()) {
            specs += logScannerParms(scanner);
        }
        logger.debug(specs);
    }

    /**
     * For each scanner id, adds a plain instance when cl scanners are enabled and a scan2 instance
     * when cl2 scanners are enabled. One id can therefore appear twice or not at all.
     */
    public final static List<ClscanImageSource> getScanners() {

        DeployEdgeProperties dep =
                DependencyInjector.getInstance(DeployEdgeProperties.class);

        List<ClscanImageSource> scanners = ListX.create();
        for (String scannerId : getScannerIds()) {
            if (dep.getUseClScanners()) {
                scanners.add(new ClscanImageSource(scannerId, false));
            }
            if (dep.getUseCl2Scanners()) {
                scanners.add(new ClscanImageSource(scannerId, true));
            }
        }

        return scanners;
    }

    /**
     * Returns an empty list on non-Windows systems, and also when clscan exits non-zero, after
     * logging its output. Otherwise every non-blank trimmed stdout line except the "Supported
     * scanners:" header becomes a scanner id.
     */
    public final static List<String> getScannerIds() {
        if (!SystemX.isWindows()) {
            logger.debug("cannot get scanners because system not a windows system");
            return Collections.emptyList();
        }

        List<String> scanners = ListX.create();
        Executor e = new Executor();
        e.setCommandLine("clscan.exe /GetScanners");
        e.execute();

        logger.debug("/GetScanners output:\n{}",
                StringX.indent(e.getLastOutput(), "    "));

        if (e.getLastResult() != 0) {
            logger.warn("error running clscan getscanners \n" +
                    "\texit code = {}\n" +
                    "\tstdout = {}\n" +
                    "\tstderr = {}", e.getLastResult(), e.getLastOutput(),
                    e.getLastError());
        }
        else {

            for (String line : StringX.lines(e.getLastOutput())) {
                line = line.trim();
                if (StringX.isNotBlank(line) && !line.trim().
                        equalsIgnoreCase("Supported scanners:")) {
                    scanners.add(line);
                }
            }
        }

        return scanners;
    }

    /**
     * useScan2 adds the /UseScan2 switch to imports and the "2" suffix in getName.
     */
    public ClscanImageSource(String scannerName, boolean useScan2) {
        _scannerName = scannerName;
        _useScan2 = useScan2;
    }

    @Override
    public boolean isDuplex() {
        return getFeeder() == Feeder.Duplex;
    }

    @Override
    public void startImport(final ImageSourceCallback callback) {

        // Processing is marked as started before the command is built, so listeners see the start
        // even if launching clscan fails.
        _importProcessor.onImageProcessingStarted();

        List cmd = ListX.create();
        // Images go into a "clscan" subdirectory of the work directory, created if needed. The
        // path is canonicalized and lowercased to match the lowercased stdout lines parsed below.
        String dir = getImportProcessor().getWorkDirectory()
                .subDirectory("clscan", true).getCanonical().getCanonicalPath()
                .toLowerCase();

        cmd.add("clscan.exe");
        cmd.add("/SetScanner");
        cmd.add(_scannerName);
        cmd.add("/SetColorType");
        cmd.add("BW");
        cmd.add("/SetResolution");
        cmd.add("200");
        cmd.add("/SetPageSizes");
        cmd.add("USLETTER");
        cmd.add("/SetFileName");
        // The millisecond timestamp keeps file names from separate runs apart; the &COUNTER& token
        // is passed to clscan unchanged inside the name.
        cmd.add(dir + java.io.File.separator + "img-" + System.currentTimeMillis()
                + "-&COUNTER&.tiff");
        // Colour type, resolution and page size are fixed; the optional switches depend on the
        // feeder, the options-dialog setting and the scan2 flag.
        if (isDuplex())
            cmd.add("/SetDuplex");
        if (getShowOptionsDialog())
            cmd.add("/ShowUI");
        if (_useScan2)
            cmd.add("/UseScan2");
        cmd.add("/SetMultiFile");
        BufferedReader stdIn = null;
        try {
            // Arguments are passed as an array, so a scanner name containing spaces stays a single
            // argument without quoting.
            Process proc =
                    Runtime.getRuntime().
                    exec((String[]) cmd.toArray(new String[0]));
            // stderr is drained on another thread so the child process cannot stall on a full
            // error pipe while stdout is read here.
            pipeToErrorLog(proc.getErrorStream());

            String savedEndsWith = " is saved.";

            stdIn = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()));
            String line;
            while ((line = stdIn.readLine()) != null) {
                String str = line.trim().toLowerCase();
                logger.debug("processing line - " + line);
                // A line such as "c:\work\clscan\img-1-1.tiff is saved." yields
                // "c:\work\clscan\img-1-1.tiff" once the suffix is cut. Each image reaches the
                // callback as soon as it is reported, while scanning continues.
                if (str.endsWith(savedEndsWith)) {
                    callback.newImage(new ImageData.TiffFileImageData(new File(str
                            .substring(0, str.length() - savedEndsWith.length()))),
                            true);
                }
            }

            // Reached once stdout closes; the exit code is only logged.
            int exitCode = proc.waitFor();
            logger.debug("process exited with exitCode = {}", exitCode);

        }
        catch (Exception e) {
            // Any failure is logged with the whole command line and rethrown unchecked.
            logger.warn("error processing - " + StringX.join(cmd, " "), e);
            throw new RuntimeException(e);
        }
        finally {
            IOHelper.close(stdIn);
        }

    }

    /**
     * Submits a task to the injected ThreadScheduler that logs every stderr line at error level
     * until end of stream, then closes the reader.
     */
    void pipeToErrorLog(final InputStream s) {
        ThreadScheduler scheduler =
                DependencyInjector.getInstance(ThreadScheduler.class);

        scheduler.submit("", new Runnable() {
            @Override
            public void run() {
                BufferedReader in = null;
                try {

                    in = new BufferedReader(new InputStreamReader(s));
                    while (true) {
                        String line = in.readLine();
                        if (line == null)
                            break;
                        logger.error("error in clscan.exe process -- " + line);
                    }
                }
                catch (Exception e) {
                    throw ThrowableX.throwUnchecked(e);
                }
                finally {
                    IOHelper.close(in);
                }
            }
        });
    }

    public String getId() {
        return _scannerName;
    }

    @Override
    public String getName() {
        // Produces e.g. "ScannerA (cl)" or "ScannerA (cl2)", so the two entries getScanners can
        // create for one id are told apart.
        String cl2;
        if (_useScan2) {
            cl2 = "2";
        }
        else {
            cl2 = "";
        }
        return _scannerName + " (cl" + cl2 + ")";
    }

}
