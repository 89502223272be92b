/*
 * Base for a compilation kept on disk, holding its folder and its type byte. The static factory
 * scans the folder for version index files and tries them with the wanted build first and then
 * from newest to oldest, returning the first complete one. The fallback factory turns any failure
 * into an empty compilation.
 */
package com.lanladex.loader2.loader.data;

import com.lanladex.loader2.service.ICompilation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * A compilation stored on disk, in the folder given by
 * Configuration.getProgramPath.
 */
public abstract class AbstractLocalCompilation implements ICompilation {
	protected File path;
	protected byte type;

	protected AbstractLocalCompilation(File path, byte type) {
		this.path = path;
		this.type = type;
	}

	public static byte getByName(String name) {
		// A case-insensitive linear search over NAMES; an unknown name throws.
		for (byte i = 0; i < COUNT; i++) {
			if (NAMES[i].equalsIgnoreCase(name))
				return i;
		}
		throw new IllegalArgumentException("Unknown compilation " + name);
	}

	/**
	 * @return the stored compilation, or an empty one of version 0 from which
	 *         a full download starts
	 */
	public static AbstractLocalCompilation createCompilation(File path, byte type, int build) {
		try {
			return createCompilationThrowProblems(path, type, build);
		} catch (IOException e) {
			// A null index gives version 0 and no items.
			return new LocalCompilation(path, type, null);
		}
	}

	/**
	 * @return version build when it is stored and complete, else the newest
	 *         complete version
	 */
	public static AbstractLocalCompilation createCompilationThrowProblems(File path, byte type, int build) throws IOException {
		TreeSet<Integer> versions = new TreeSet<Integer>();
		String[] files = path.list();
		if (files != null) {
			for (String file : files) {
				// Takes names made of digits followed by the index suffix, so "12.index" gives
				// version 12; other files are ignored.
				if (file.matches("[0-9]+\\" + LocalCompilation.INDEX_SUFFIX))
					versions.add(Integer.valueOf(file.substring(0, file.indexOf('.'))));
			}
		}
		if (versions.isEmpty())
			throw new IOException("No compilation " + NAMES[type] + " stored in " + path);
		ArrayList<Integer> order = new ArrayList<Integer>(versions.descendingSet());
		// This is remove(Object), not remove(int index), so the build is matched as a value.
		// Versions 3, 5 and 7 with build 5 give the order 5, 7, 3; build 0, or a build that is not
		// stored, keeps 7, 5, 3.
		if (build != 0 && order.remove(Integer.valueOf(build)))
			order.add(0, build);
		// Only the first problem is kept, and it is thrown when no version is complete.
		IOException problem = null;
		for (int version : order) {
			try {
				LocalCompilation comp = new LocalCompilation(path, type, version);
				if (comp.isComplete())
					return comp;
				if (problem == null)
					problem = new IOException("Compilation " + comp + " in " + path + " is incomplete");
			} catch (IOException e) {
				if (problem == null)
					problem = e;
			}
		}
		throw problem;
	}

	public abstract boolean isComplete();

	public abstract ItemData getOrNull(String name) throws IOException;

	public abstract LocalCompilation writeSuccessor(HashSet<String> obsoletes, Collection<ItemData> arrived, int version) throws IOException;

	public ItemData get(String name) throws IOException {
		ItemData data = getOrNull(name);
		// A null from getOrNull becomes an IOException that names the item.
		if (data == null)
			throw new IOException("Cannot find " + name + " in " + this);
		return data;
	}

	public byte getCompilationType() {
		return type;
	}

	public String getName() {
		return NAMES[type];
	}

	public File getPath() {
		return path;
	}

	@Override
	public String toString() {
		return getName() + " v" + getVersion();
	}
}
