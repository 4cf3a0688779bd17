/*
 * Final pipeline step: it tells listeners about each image that carries a scanned-image record and
 * reports the overall outcome on termination, without forwarding any message.
 */
package com.valraria.client.scanning;

import net.model3.lang.Visitor;

public class CompletionNotificationStep extends ImportStep {

    @Override
    protected void processTermination(TerminateProcessingMessage message) {
        _importProcessor.getListeners().safeDispatch(new Visitor<ImportProcessor.Listener>() {
            @Override
            public void visit(ImportProcessor.Listener l) {
                if (_importProcessor.hasErrors()) {
                    l.error();
                }
                else {
                    l.success();
                }
            }
        });

        _importProcessor.getListeners().safeDispatch(new Visitor<ImportProcessor.Listener>() {
            @Override
            public void visit(ImportProcessor.Listener l) {
                l.complete(!_importProcessor.hasErrors());
            }
        });
    }

    @Override
    protected void processImage(final ImportedImage message) {
        if (message.getScannedImage() != null) {
            _importProcessor.getListeners().safeDispatch(new Visitor<ImportProcessor.Listener>() {
                @Override
                public void visit(ImportProcessor.Listener l) {
                    l.newScannedImage(message.getScannedImage());
                }
            });
        }
        logger.debug("swallowing message because we are the end of the line " +
                message);
    }
}
