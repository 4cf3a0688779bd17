// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.newfile;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.model3.lang.ExceptionPropagator;

/** A file path; it need not exist. Writing creates the missing parent directories. */
public class File extends Path<File> {
	private static final long serialVersionUID = 1L;

	public File(String path) {
		super(new java.io.File(path));
	}

	public File(java.io.File file) {
		super(file);
	}

	public File(Directory directory, String name) {
		super(new java.io.File(directory._file, name));
	}

	/** The extension without the dot; empty when the name has none. */
	public String getExtension() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public InputStream createInputStream() throws IOException {
		return new FileInputStream(_file);
	}

	public byte[] readBytes() {
		try {
			return Files.readAllBytes(_file.toPath());
		} catch (IOException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}

	public void write(String text) {
		write(text.getBytes(StandardCharsets.UTF_8));
	}

	public void write(byte[] bytes) {
		write(new ByteArrayInputStream(bytes));
	}

	/** Writes the rest of the stream into this file, replacing what it held. */
	public void write(InputStream in) {
		try {
			getParent().makeDirectories();
			Files.copy(in, _file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}

	public boolean delete() {
		return _file.delete();
	}

	public void copyFileTo(File target) {
		try {
			Files.copy(_file.toPath(), target._file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}

	/** Moves this file into the directory, keeping its name. */
	public void moveTo(Directory directory) {
		try {
			Files.move(_file.toPath(), directory.file(getName())._file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}
}
