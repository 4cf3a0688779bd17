/*
 * Contract for running one scan batch import. It creates ImportedImage messages, runs the steps
 * and reports status, errors and directories. Listeners registered through getListeners get the
 * start, new scanned image, success, error and completion events. LogMessage records a timestamped
 * line with an optional stack trace.
 */
package com.valraria.client.scanning;

import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;

import net.model3.chrono.DateTime;
import net.model3.lang.ThrowableX;
import net.model3.newfile.Directory;
import net.model3.swing.EventManager;

import org.apache.log4j.Appender;

public interface ImportProcessor
{
	/**
	 * Overall state of a run, reported by getStatus.
	 */
	public enum Status {  NotStarted, Processing, Success, Failure };

	/**
	 * Factory for the messages that ImageSourceStep fills and sends down the pipeline.
	 */
	ImportedImage newImportedImage();
	void process();

	ScanBatch getScanBatch();
	EventManager<Listener> getListeners();
	Appender getAppender();
	ImageSource getImageSource();
	/**
	 * Called by ImportStep.processFatalError with the step name (null in most shown calls), a
	 * title and the cause.
	 */
	void logFatalError(String nameOfStep, String title, Throwable t);
	boolean hasErrors();
	boolean complete();
	Status getStatus();
	Directory getWorkDirectory();
	Directory getCompletionDirectory();

	public static class LogMessage
	{
		/**
		 * Thread name and creation time are captured when the message is constructed, on the
		 * thread that constructs it.
		 */
		public final String threadName = Thread.currentThread().getName();
		public final DateTime created = new DateTime();
		public final String message;
		public final Throwable throwable;

		public LogMessage(String message)
		{
			this.message = message;
			this.throwable = null;
		}
		public LogMessage(Throwable t)
		{
			this.throwable = t;
			this.message = null;
		}
		public LogMessage(String message, Throwable t)
		{
			this.message = message;
			this.throwable = t;
		}
		public String toString()
		{
			// Produces "created - thread - message", then a newline and the stack trace; each part
			// is skipped when its value is null.
			StringBuilder builder = new StringBuilder();
			builder.append(created);
			builder.append(" - ");
			builder.append(threadName);
			if (message != null)
			{
				builder.append(" - ");
				builder.append(message);
			}
			if (throwable != null)
			{
				builder.append("\n");
				builder.append(ThrowableX.getStackTrace(throwable));
			}
			return builder.toString();
		}
	}

	public interface Listener
	{
		public void start();
		public void newScannedImage(ScannedImage scannedImage);
		public void success();
		public void error();
		public void complete(boolean success);
		public void logFatalError(String nameOfStep, String title, Throwable t);
	}

	/**
	 * No-op listener, so callers override only the events they need, as ImportProcessorDemo does
	 * with complete.
	 */
	public static class ListenerAdapter implements Listener
	{
		@Override
		public void start()
		{
		}

		@Override
		public void newScannedImage(ScannedImage scannedImage)
		{
		}

		@Override
		public void success()
		{
		}

		@Override
		public void error()
		{
		}

		@Override
		public void complete(boolean success)
		{
		}

		@Override
		public void logFatalError(String nameOfStep, String title, Throwable t)
		{
		}
	}

    void onImageProcessingStarted();
}
