// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.newfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.model3.lang.ExceptionPropagator;

/** A directory path; it need not exist. */
public class Directory extends Path<Directory> {
	private static final long serialVersionUID = 1L;

	public Directory(String path) {
		super(new java.io.File(path));
	}

	public Directory(Directory parent, String child) {
		super(new java.io.File(parent._file, child));
	}

	public Directory(String parent, String child) {
		super(new java.io.File(parent, child));
	}

	Directory(java.io.File file) {
		super(file);
	}

	/** A directory below this one; the name may hold several levels ("import/straggler"). */
	public Directory subDirectory(String name) {
		return new Directory(this, name);
	}

	/** A directory below this one, created on the file system when create is true. */
	public Directory subDirectory(String name, boolean create) {
		Directory directory = subDirectory(name);
		if (create)
			directory.makeDirectories();
		return directory;
	}

	public Directory subdir(String name) {
		return subDirectory(name);
	}

	/** A file in this directory; it need not exist. */
	public File file(String name) {
		return new File(this, name);
	}

	public void makeDirectories() {
		_file.mkdirs();
	}

	public Directory getCanonical() {
		return new Directory(getCanonicalPath());
	}

	/** The directories directly in this one, by name. */
	public List<Directory> subDirectories() {
		List<Directory> directories = new ArrayList<Directory>();
		for (java.io.File f : list())
			if (f.isDirectory())
				directories.add(new Directory(f));
		return directories;
	}

	/** The files (not directories) directly in this one, by name, in a list that may be changed. */
	public List<File> files() {
		List<File> files = new ArrayList<File>();
		for (java.io.File f : list())
			if (f.isFile())
				files.add(new File(f));
		return files;
	}

	java.io.File[] list() {
		java.io.File[] children = _file.listFiles();
		if (children == null)
			return new java.io.File[0];
		Arrays.sort(children);
		return children;
	}

	/** Moves this directory so that it becomes target; across file systems it is copied, then deleted. */
	public void moveTo(Directory target) {
		try {
			try {
				Files.move(_file.toPath(), target._file.toPath());
			} catch (IOException e) {
				try (Stream<java.nio.file.Path> paths = Files.walk(_file.toPath())) {
					for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths::iterator)
						Files.copy(p, target._file.toPath().resolve(_file.toPath().relativize(p)), StandardCopyOption.COPY_ATTRIBUTES);
				}
				deleteTree();
			}
		} catch (IOException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}

	/** Deletes this directory with everything in it. */
	public void deleteTree() {
		if (!_file.exists())
			return;
		try (Stream<java.nio.file.Path> paths = Files.walk(_file.toPath())) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(p);
		} catch (IOException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}
}
