/*
 * Keeps one running app per session name. run locks session-<name>.lock under <home>/AHS and
 * writes a session ini holding the local port, pid and a random uuid. It then starts the app,
 * starts a thread that accepts localhost connections, and finally feeds its own arguments to the
 * app. A connection whose first line equals the uuid has the rest of its stream passed to the app
 * as one command line and gets SUCCESS back; any other connection gets FAILED. The server socket
 * is created lazily on the first getPort call, so the port in the ini is the one the thread later
 * accepts on.
 */
package com.valraria.client.launcher;

import com.google.inject.Inject;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.util.UUID;

import javax.swing.JOptionPane;

import net.model3.guice.DependencyInjector;
import net.model3.io.IOHelper;
import net.model3.lang.ThreadScheduler;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.logging.LoggingConfigurator;
import net.model3.newfile.Directory;
import net.model3.newfile.File;

// single instance launcher: a file lock guards the session, and later launches hand their command line over a local socket
public class StubbyLauncher
{

    /**
     * Builds the launcher through the injector so its fields are filled; any failure is printed to
     * stderr and logged as fatal, then main returns.
     */
    public static void main(String[] args)
    {
        try
        {
            StubbyLauncher stubbyLauncher = DependencyInjector.getInstance(StubbyLauncher.class);
            stubbyLauncher.run(args);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
            logger.fatal(e);
        }
    }

    /**
     * Order matters: getPort in the debug line creates the server socket, the lock is taken before
     * the app starts, the accept thread starts only after the app has its view, and this process's
     * own arguments are handled last.
     */
    void run(String args[])
    {
        logger.debug("session file = " + getSessionFile().getCanonicalPath());
        logger.debug("uuid = " + _uuid);
        logger.debug("port = " + getPort());
        logger.debug("pid = " + getPid());

        obtainSessionLock();

        // Arguments are joined with single spaces, so ["a", "b c"] becomes "a b c" and the
        // original argument boundaries are lost.
        StringBuilder sb = new StringBuilder();
        for (String arg : args)
        {
            if (sb.length() > 0)
                sb.append(" ");
            sb.append(arg);
        }

        _app.start();
        startSingleInstanceDaemon();

        processCommandLine(sb.toString());
    }

    void obtainSessionLock()
    {
        File sessionLockFile = getSessionLockFile();
        try
        {
            // Registering before locking is harmless because the hook acts only when
            // _sessionFileLock is non-null, so a launch that loses the lock never deletes the ini
            // of the process holding it.
            registerShutdownHook();
            // The AHS directory may not exist yet on a first launch.
            sessionLockFile.getParent().makeDirectories();
            // The lock file is written only when missing, so its content stays whatever the first
            // launch wrote; current values go to the separate ini file.
            if (!sessionLockFile.exists())
                sessionLockFile.write(getIniInfo());
            // tryLock returns null when another process holds the lock; the channel is left open
            // so the lock lasts as long as the process.
            _sessionFileLock = new RandomAccessFile(sessionLockFile.asFile(), "rw").getChannel().tryLock();
            if (_sessionFileLock == null)
            {
                showErrorDialogAndExit("Unable to start ahs stubby the lock file is already locked by another process");
            }
            writeSessionFile();
        }
        catch (Exception e)
        {
            // Any failure while creating the directory, the file or the lock shows a dialog and
            // ends the process with exit code 1.
            showErrorDialogAndExit("Error trying to obtain the lock.  " + e.getMessage());
        }
    }

    private void registerShutdownHook()
    {
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            {
                this.setName("cleanup-shutdown-hook");
            }

            public void run()
            {
                // On JVM exit the lock is released and the ini removed; each step has its own
                // catch so a failed release does not skip the delete.
                if (_sessionFileLock != null)
                {
                    try
                    {
                        _sessionFileLock.release();
                    }
                    catch (Exception e)
                    {
                        logger.error(e);
                    }
                    try
                    {
                        getSessionFile().delete();
                    }
                    catch (Exception e)
                    {
                        logger.error(e);
                    }
                }
            }
        });
    }

    int getPort()
    {
        return getServerSocket().getLocalPort();
    }

    ServerSocket getServerSocket()
    {
        if (_serverSocket == null)
        {
            try
            {
                // Port 0 asks for any free port, with a backlog of 10, bound to localhost.
                _serverSocket = new ServerSocket(0, 10, InetAddress.getByName("localhost"));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        return _serverSocket;
    }

    void showErrorDialogAndExit(String message) throws HeadlessException
    {
        JOptionPane.showMessageDialog(_app.getMainView(), message);
        System.exit(1);
    }

    String getPid()
    {
        // The runtime name usually has the form pid@host, so "4242@pc" yields "4242".
        return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }

    void processCommandLine(String commandLine)
    {
        logger.debug("command line = {}", commandLine);
        try
        {
            _app.processCommandLine(commandLine);
        }
        catch (Exception e)
        {
            // Errors from the app are logged, not rethrown, so one bad command line stops neither
            // the launcher nor a reader thread.
            logger.error("error processing command line -- {}\n", commandLine, e);
        }
    }

    String getSessionName()
    {
        String sessionName = System.getenv("SESSIONNAME");
        // Without SESSIONNAME the name is "default"; with SESSIONNAME=Console the files are
        // session-Console.lock and session-Console.ini.
        if (sessionName == null) sessionName = "default";
        return sessionName;
    }

    Directory getLogsDirectory()
    {
        return getUserDirectory().subDirectory("logs");
    }

    Directory getUserHome()
    {
        String userProfileDir = System.getenv("USERPROFILE");
        if (userProfileDir == null) userProfileDir = System.getProperty("user.home");
        return new Directory(userProfileDir);
    }

    Directory getUserDirectory()
    {
        return new Directory(getUserHome(), "AHS");
    }

    File getSessionFile()
    {
        return getUserDirectory().file("session-" + getSessionName() + ".ini");
    }

    File getSessionLockFile()
    {
        return getUserDirectory().file("session-" + getSessionName() + ".lock");
    }

    void writeSessionFile()
    {
        File sessionFile = getSessionFile();
        sessionFile.getParent().makeDirectories();
        String iniInfo = getIniInfo();
        sessionFile.write(iniInfo);
        logger.debug("wrote session ini file {}\n{}", sessionFile.getCanonicalPath(), iniInfo);
        sessionFile.asFile().deleteOnExit();
    }

    String getIniInfo()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[SingleInstance]").append("\n");
        sb.append("port=").append(getPort()).append("\n");
        sb.append("pid=").append(getPid()).append("\n");
        sb.append("uuid=").append(_uuid.toString()).append("\n");
        logger.debug("ini info\n{}", sb);
        return sb.toString();
    }

    void startSingleInstanceDaemon()
    {
        new Thread()
        {
            {
                this.setName("single-instance-daemon");
            }

            public void run()
            {
                try
                {
                    // Each accepted socket is handed off at once so the loop can accept the next;
                    // any exception, such as the socket closing, is logged and ends this thread.
                    while (true)
                    {
                        Socket socket = getServerSocket().accept();
                        processSingleInstanceRequest(socket);
                    }
                }
                catch (Exception e)
                {
                    logger.error(e);
                }
            }
        }.start();
    }

    void processSingleInstanceRequest(final Socket socket)
    {
        _threadScheduler.submit("single-instance-reader", new Runnable()
        {
            public void run()
            {
                logger.debug("processSingleInstanceRequest() started");
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String uuidString = reader.readLine();
                    // The first line must equal this process's uuid from the ini; if the peer
                    // closes before sending a line, uuidString is null and the resulting exception
                    // is caught and logged.
                    if (uuidString.equals(_uuid.toString()))
                    {
                        StringBuilder sb = new StringBuilder();
                        // Everything after the uuid line, newlines included, is read up to end of
                        // stream, so the reply is written only once the peer has shut down its
                        // output.
                        while (true)
                        {
                            int c = reader.read();
                            if (c == -1)
                            {
                                processCommandLine(sb.toString());
                                socket.getOutputStream().write("SUCCESS".getBytes());
                                break;
                            }
                            else
                            {
                                sb.append((char) c);
                            }
                        }
                    }
                    else
                    {
                        logger.error("invalid socket uuid = {}", uuidString);
                        socket.getOutputStream().write("FAILED".getBytes());
                    }
                    socket.getOutputStream().flush();
                }
                catch (Exception e)
                {
                    logger.error(e);
                }
                finally
                {
                    IOHelper.close(socket);
                }
            }
        });
    }

    static Logger logger = LoggerHelper.getLogger();

    @Inject
    ThreadScheduler _threadScheduler;
    @Inject
    LoggingConfigurator _loggingConfigurator;

    ServerSocket _serverSocket;
    FileLock _sessionFileLock;
    /**
     * Random per process; it is both published in the ini and required as the first line of each
     * connection.
     */
    UUID _uuid = UUID.randomUUID();
    @Inject
    StubbyApp _app;

}
