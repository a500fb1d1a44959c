/*
 * Describes one browser entry: either a local file built from java.io.File, or a remote entry
 * whose name, parent path and depth are parsed from a slash-separated path string. Equality looks
 * only at the path, so an entry can be compared directly with another entry, a path string or a
 * File. Ordering puts the '..' entry first, then folders, then files, each group by
 * case-insensitive path.
 */
package browser;

import android.os.Environment;

import java.io.File;

final public class FileEntry implements Comparable {
	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////
	// root
	public static FileEntry storageRoot = new FileEntry(Environment.getExternalStorageDirectory());
	// remote root
	public static FileEntry remoteRoot = new FileEntry();
	// virtual root
	private static FileEntry virtualRoot = null;

	public boolean isRemote;
	public boolean isDirectory;
	public long size;
	public long modified;
	public boolean isVirtual;
	public String path;
	public String parentPath;
	public String name;
	private String extra;
	/**
	 * For remote entries, the count of slash-separated segments, e.g. 2 for "a/b/" or "a/c.txt",
	 * and 0 for the remote root; ListFilesTask uses it to pick direct children.
	 */
	public int depth;

	///////////////////////////////////////////////////////////////////////////
	// Ordering
	///////////////////////////////////////////////////////////////////////////

	// ordering
	@Override
	final public int compareTo(Object fe) {
		return compareEntries((FileEntry) fe);
	}

	///////////////////////////////////////////////////////////////////////////
	// File entry management
	///////////////////////////////////////////////////////////////////////////

	public final FileEntry getParent() {
		// Root entries return themselves, so walking upward stops at the root.
		if (isRemote) {
			if (!this.equals(remoteRoot)) {
				return new FileEntry(parentPath);
			}
		} else {
			if (!this.equals(storageRoot)) {
				return new FileEntry(new File(parentPath));
			}
		}
		// no parent
		return this;
	}

	///////////////////////////////////////////////////////////////////////////
	// Builders
	///////////////////////////////////////////////////////////////////////////

	public FileEntry() {
		// defaults
		isRemote = true;
		// A no-argument entry is a remote folder with an empty path, which is how remoteRoot is
		// built and what the path constructor compares against.
		name = path = parentPath = "";
		isDirectory = true;
		size = modified = 0;
		isVirtual = false;
		depth = 0;
		extra = null;
	}

	/**
	 * Local entries leave depth at 0 and isVirtual false.
	 */
	public FileEntry(File f) {
		// set values
		name = f.getName();
		path = f.getAbsolutePath();
		parentPath = f.getParent();
		// defaults
		isRemote = false;
		// sets
		size = f.length();
		isDirectory = f.isDirectory();
		modified = f.lastModified();
	}

	public FileEntry(FileEntry fe) {
		// copy
		copyFrom(fe);
	}

	public FileEntry(String fPath) {
		// remote json
		isRemote = true;
		path = fPath;
		// standard fields
		int slash = path.lastIndexOf("/", path.length() - 2);
		// is dir?
		if (path.length() == 0 || path.endsWith("/") || path.equals("..")) {
			isDirectory = true;
		} else {
			isDirectory = false;
		}
		if (isDirectory && path.length() > 0) {
			// For "a/b/" the slash search starts before the trailing slash, giving index 1 and the
			// name "b"; for "a/c.txt" the name is "c.txt".
			name = path.substring(slash + 1, path.length() - 1);
		} else {
			name = path.substring(slash + 1);
		}
		if (equals(remoteRoot)) {
			depth = 0;
		} else {
			// split drops trailing empty strings, so "a/b/" and "a/b" both give 2.
			depth = path.split("/").length;
		}
		// have parent
		if (slash != -1) {
			// The parent keeps its trailing slash, e.g. "a/" for "a/b/", and a path with no slash
			// gets an empty parent, which equals the remote root.
			parentPath = path.substring(0, slash + 1);
		} else {
			parentPath = "";
		}
	}

	public final FileEntry copyFrom(FileEntry fe) {
		name = fe.name;
		path = fe.path;
		parentPath = fe.parentPath;
		isDirectory = fe.isDirectory;
		isRemote = fe.isRemote;
		isVirtual = fe.isVirtual;
		extra = fe.extra;
		size = fe.size;
		modified = fe.modified;
		depth = fe.depth;
		return this;
	}

	///////////////////////////////////////////////////////////////////////////
	// Comparison
	///////////////////////////////////////////////////////////////////////////

	public final int compareEntries(FileEntry fe) {
		// up always first
		if (name.equals("..")) {
			// A '..' entry sorts before everything, whichever side of the comparison it is on.
			return -1;
		} else if (fe.name.equals("..")) {
			return 1;
		}
		// directory comparison
		if (isDirectory == fe.isDirectory) {
			return path.toLowerCase().compareTo(fe.path.toLowerCase());
		} else {
			return isDirectory ? -1 : 1;
		}
	}

	@Override
	final public boolean equals(Object fe) {
		if (fe == null) {
			return false;
		} else if (fe instanceof FileEntry) {
			return path.equals(((FileEntry) fe).path);
		} else if (fe instanceof String) {
			return path.equals(fe);
		} else if (fe instanceof File) {
			return path.equals(((File) fe).getAbsolutePath());
		} else {
			return false;
		}
	}

	// root?
	final public boolean isRoot() {
		if (isRemote) {
			return equals(remoteRoot);
		} else {
			return equals(storageRoot);
		}
	}

	// virtual root
	public static FileEntry getVirtualRoot() {
		if (virtualRoot == null) {
			// Created on the first call and shared afterwards: a remote, root-like entry with
			// isVirtual set.
			virtualRoot = new FileEntry();
			virtualRoot.isVirtual = true;
		}
		return virtualRoot;
	}
}
