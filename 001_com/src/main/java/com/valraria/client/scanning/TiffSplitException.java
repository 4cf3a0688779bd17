/*
 * Unchecked error for a missing or failing external TIFF split tool.
 */
package com.valraria.client.scanning;

class TiffSplitException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public TiffSplitException(String message) {
        super(message);
        
    }
}
