package com.valraria.client.scanning;

/**
 * Message to progress listener telling that the import has completed.
 */
public class TerminateProcessingMessage extends QueueMessage {
    /**
     * Null unless built with the Throwable constructor.
     */
    ImportProcessor.Status _status;
    Throwable _throwable;

    /**
     * Constructor for message to progress listener telling that the import has completed.
     * @param status The status of the import processing.
     */
    public TerminateProcessingMessage(ImportProcessor.Status status) {
        super();
        _status = status;
    }
    
    /**
     * Constructor for message to progress listener telling that the import has completed and was not successful.
     * @param throwable The exception that caused the terminate 
     */
    public TerminateProcessingMessage(Throwable throwable) {
        super();
        _throwable = throwable;
        // A terminate caused by a throwable always reports Failure.
        _status = ImportProcessor.Status.Failure;
    }
    
    /**
     * @return the status of the import
     */
    public ImportProcessor.Status getStatus() {
    	return _status;
    }
    
    /**
     * @return the Throwable for failed imports 
     */
    public Throwable getThrowable() {
    	return _throwable;
    }
}
