// Stand-in for the TWAIN device library (no device on this machine): only the members the project calls.
package com.asprise.util.jtwain;

import java.awt.image.BufferedImage;

/** A TWAIN scanner. No implementation exists here, since there is no TWAIN device. */
public interface Source {

	String getSourceName();

	void open() throws Exception;

	void setIndicators(boolean show) throws Exception;

	void setUIEnabled(boolean enabled) throws Exception;

	void setFeederEnabled(boolean enabled) throws Exception;

	void setAutoFeed(boolean autoFeed) throws Exception;

	/** -1 transfers every page. */
	void setTransferCount(int count) throws Exception;

	void setDuplexEnabled(boolean enabled) throws Exception;

	BufferedImage acquireImageAsBufferedImage() throws Exception;

	boolean hasMoreImages() throws Exception;

	void close() throws Exception;
}
