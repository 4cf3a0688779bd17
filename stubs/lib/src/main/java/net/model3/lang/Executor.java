// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.model3.newfile.Directory;

/**
 * Runs one command line and keeps what it wrote to stdout and stderr and its exit code. Parts of
 * the command line in double quotes are one argument.
 */
public class Executor {
	String _commandLine;
	Directory _currentDirectory;
	String _lastOutput;
	String _lastError;
	int _lastResult;

	public void setCommandLine(String commandLine) {
		_commandLine = commandLine;
	}

	public String getCommandLine() {
		return _commandLine;
	}

	public void setCurrentDirectory(Directory currentDirectory) {
		_currentDirectory = currentDirectory;
	}

	/** Runs the command and waits for it to end. */
	public void execute() {
		try {
			ProcessBuilder builder = new ProcessBuilder(split(_commandLine));
			if (_currentDirectory != null)
				builder.directory(_currentDirectory.asFile());
			final Process process = builder.start();
			process.getOutputStream().close();
			FutureTask<String> error = new FutureTask<String>(new Callable<String>() {
				@Override
				public String call() throws Exception {
					return read(process.getErrorStream());
				}
			});
			Thread errorReader = new Thread(error, "executor-stderr");
			errorReader.setDaemon(true);
			errorReader.start();
			_lastOutput = read(process.getInputStream());
			_lastError = error.get();
			_lastResult = process.waitFor();
		} catch (Exception e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}

	static String read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes());
		}
	}

	/** Splits at spaces outside double quotes; the quotes are dropped. */
	static List<String> split(String commandLine) {
		List<String> args = new ArrayList<String>();
		StringBuilder arg = new StringBuilder();
		boolean quoted = false;
		boolean inArg = false;
		for (char c : commandLine.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				inArg = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inArg)
					args.add(arg.toString());
				arg.setLength(0);
				inArg = false;
			} else {
				arg.append(c);
				inArg = true;
			}
		}
		if (inArg)
			args.add(arg.toString());
		return args;
	}

	public String getLastOutput() {
		return _lastOutput;
	}

	public String getLastError() {
		return _lastError;
	}

	public int getLastResult() {
		return _lastResult;
	}
}
