package com.valraria.client.scanning;

import com.valraria.corp.orm.ClientSideSessionContext;

import java.util.concurrent.Callable;

import net.java.dev.properties.jdbc.Session;
import net.model3.collections.Queue;
import net.model3.guice.DependencyInjector;
import net.model3.lang.ClassX;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.logging.log4j.ThreadLocalAppender;

/**
 * One stage of the import pipeline, each on its own thread. runImpl takes messages from the
 * incoming queue while the step's session is bound to its thread. Images go to processImage and a
 * termination message ends the loop. Both are forwarded by default, so a termination flows down
 * the chain after every image before it. A failure is recorded, logged through the processor and
 * turned into a termination carrying the error.
 */
public abstract class ImportStep implements Runnable
{
	final Logger logger = LoggerHelper.getLogger();
	ImportProcessor _importProcessor;
	Queue<QueueMessage> _incomingQueue;
	Queue<QueueMessage> _outgoingQueue;
	Thread _thread;
	Throwable _error;
	Session _session;

	public ImportStep()
	{
	}

	/**
	 * Queues and session must be set before the thread starts, since run reads them at once.
	 */
	public void start(ImportProcessor importProcessor, Queue<QueueMessage> incomingQueue, Queue<QueueMessage> outgoingQueue, Session session)
	{
		_importProcessor = importProcessor;
		_incomingQueue = incomingQueue;
		_outgoingQueue = outgoingQueue;
		_session = session;
		_thread = new Thread(this);
		// Thread name joins the short class name and thread id, e.g. IndexingStep-42.
		_thread.setName(getName() + "-" + _thread.getId());
		_thread.start();
	}

	public String getName()
	{
		return ClassX.getShortName(getClass());
	}

	public ImportProcessor getImportProcessor()
	{
		return _importProcessor;
	}

	@Override
	public final void run()
	{
		// All logging in runImpl is routed to the processor's appender for this thread.
		ThreadLocalAppender.get().withAppender(_importProcessor.getAppender(), new Callable<Void>()
        {
			@Override
			public Void call() throws Exception
			{
				runImpl();
				return null;
			}
        });
	}

	void runImpl()
	{
		ClientSideSessionContext sessionContext = DependencyInjector.getInstance(ClientSideSessionContext.class);
		try
		{
			// The step's session is bound for the whole loop and cleared in the finally block,
			// even on failure.
			sessionContext.setSessionForThread(_session);
			logger.debug("starting");
			boolean running = true;
			while (running)
			{
				QueueMessage message = receive();
				if (message instanceof TerminateProcessingMessage)
				{
					// Forwarding first, then stopping, lets the next step receive the termination
					// and end too.
					processTermination((TerminateProcessingMessage) message);
					running = false;
				}
				else if (message instanceof ImportedImage)
				{
					processImage((ImportedImage) message);
				}
				else
				{
					// Unknown message types are logged and dropped; the loop keeps running.
					logger.debug("don't know how to handle " + message.getClass() + " - " + message);
				}
			}
			logger.debug("terminating naturally running = " + running);
		}
		catch (Throwable t)
		{
			// Once this runs, this step stops reading its queue; later steps end when the
			// termination reaches them.
			processFatalError(t);
		}
		finally
		{
			sessionContext.setSessionForThread(null);
		}
	}

	protected void processFatalError(Throwable t)
	{
		processFatalError(null, t);
	}

	protected void processFatalError(String stepName, Throwable t)
	{
		// Stored so getError can report why this step stopped.
		_error = t;
		_importProcessor.logFatalError(stepName, "fatal error in import step " + this, t);
		send(new TerminateProcessingMessage(t));
	}

	public Throwable getError()
	{
		return _error;
	}

	/**
	 * Default forwarding; subclasses that override this must still send the message on, or later
	 * steps keep waiting.
	 */
	protected void processTermination(TerminateProcessingMessage message)
	{
		send(message);
	}

	protected void processImage(ImportedImage image)
	{
		send(image);
	}

	protected void send(QueueMessage message)
	{
		logger.debug("sending " + message);
		_outgoingQueue.put(message);
	}

	private QueueMessage receive()
	{
		QueueMessage msg = _incomingQueue.take();
		logger.debug("received " + msg);
		return msg;
	}

	/**
	 * Valid only after start, since the thread is created there.
	 */
	public boolean isRunning()
	{
		return _thread.isAlive();
	}
}
