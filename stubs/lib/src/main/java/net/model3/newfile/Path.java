// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.newfile;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.model3.lang.ExceptionPropagator;

/** A file or directory path on the file system. */
public abstract class Path<T extends Path<T>> implements Serializable {
	private static final long serialVersionUID = 1L;

	final java.io.File _file;

	Path(java.io.File file) {
		_file = file;
	}

	/** The current time as a name part without ':' or '/': 2015-10-01-Thu_13-05-09-123. */
	public static String getFileSystemCompatibleTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd-EEE_HH-mm-ss-SSS").format(new Date());
	}

	public java.io.File asFile() {
		return _file;
	}

	public boolean exists() {
		return _file.exists();
	}

	public boolean isDirectory() {
		return _file.isDirectory();
	}

	public String getName() {
		return _file.getName();
	}

	public String getPath() {
		return _file.getPath();
	}

	/** The name without its extension. */
	public String getBaseFilename() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** The directory that holds this path, or null at the file system root. */
	public Directory getParent() {
		java.nio.file.Path parent = _file.getAbsoluteFile().toPath().normalize().getParent();
		return parent == null ? null : new Directory(parent.toFile());
	}

	public String getCanonicalPath() {
		try {
			return _file.getCanonicalPath();
		} catch (IOException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}

	@Override
	public String toString() {
		return _file.getPath();
	}
}
