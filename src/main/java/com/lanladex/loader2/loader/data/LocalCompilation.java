/*
 * Reads one version's index from disk and uses it to find each item's file under the folder of the
 * version that wrote it. writeSuccessor builds the next version: it keeps the old entries not
 * named obsolete, writes the arrived items into the new version's folder, and stores the new index
 * last through a temporary file, so an index file appears only after its items are written.
 */
package com.lanladex.loader2.loader.data;

import com.lanladex.loader2.copied.trove.TObjectShortProcedure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashSet;

/**
 * One version of a compilation: its index is stored as &lt;version&gt;.index
 * beside the version folders, and maps each item to the version whose folder
 * holds its file, so that a successor only writes what arrived.
 */
public class LocalCompilation extends AbstractLocalCompilation {
	static final String INDEX_SUFFIX = ".index";

	/**
	 * Null for an empty compilation of version 0.
	 */
	private VersionIndex index;

	LocalCompilation(File path, byte type, VersionIndex index) {
		super(path, type);
		this.index = index;
	}

	LocalCompilation(File path, byte type, int version) throws IOException {
		super(path, type);
		byte[] data = Files.readAllBytes(getIndexFile(version).toPath());
		try {
			index = VersionIndex.createFromData(ByteBuffer.wrap(data));
		} catch (RuntimeException e) {
			// A damaged index fails as an IOException, so the caller moves on to an older version.
			throw new IOException("Cannot read " + getIndexFile(version), e);
		}
	}

	private File getIndexFile(int version) {
		return new File(path, version + INDEX_SUFFIX);
	}

	/**
	 * For example, version 4 and "a/B.class" give path/4/a/B.class.
	 */
	private File getFile(int version, String name) {
		return new File(new File(path, Integer.toString(version)), name);
	}

	public boolean isComplete() {
		if (index == null)
			return false;
		final boolean[] complete = { true };
		index.forEachEntry(new TObjectShortProcedure<String>() {
			public boolean execute(String name, short version) {
				// Returning false ends the walk at the first missing file; an empty index counts
				// as complete.
				complete[0] = getFile(version, name).isFile();
				return complete[0];
			}
		});
		return complete[0];
	}

	public int getVersion() {
		return index == null ? 0 : index.getVersion();
	}

	public ItemData getOrNull(String name) throws IOException {
		// the index answers 0 for a name that it does not hold
		short version = index == null ? 0 : index.get(name);
		if (version == 0)
			return null;
		return new ItemData(name, Files.readAllBytes(getFile(version, name).toPath()));
	}

	public File getLibrary(String name) throws IOException {
		short version = index == null ? 0 : index.get(name);
		if (version == 0)
			throw new IOException("Cannot find " + name + " in " + this);
		return getFile(version, name);
	}

	public LocalCompilation writeSuccessor(final HashSet<String> obsoletes, Collection<ItemData> arrived, int version) throws IOException {
		final VersionIndex successor = new VersionIndex(type, version);
		// With obsoletes null, the successor keeps no old entries and holds only what arrived.
		if (obsoletes != null && index != null) {
			index.forEachEntry(new TObjectShortProcedure<String>() {
				public boolean execute(String name, short version) {
					if (!obsoletes.contains(name))
						successor.set(name, version);
					return true;
				}
			});
		}
		for (ItemData data : arrived) {
			if (data.isExisting()) {
				File file = getFile(version, data.getName());
				// A name such as "../x" normalizes to a path outside the version folder and is
				// refused before anything is written.
				if (!file.toPath().normalize().startsWith(new File(path, Integer.toString(version)).toPath().normalize()))
					throw new IOException("Item " + data.getName() + " lies outside " + path);
				data.write(file);
				successor.set(data.getName(), (short) version);
			}
		}
		// the index comes last: a version without one was not stored whole
		ByteBuffer bytes = successor.toBytes();
		bytes.flip();
		File tmp = new File(path, version + INDEX_SUFFIX + ".tmp");
		path.mkdirs();
		FileOutputStream fos = new FileOutputStream(tmp);
		try {
			fos.write(bytes.array(), 0, bytes.limit());
		} finally {
			fos.close();
		}
		// Only the finished file is moved to the index name, replacing any index of that version
		// already there.
		Files.move(tmp.toPath(), getIndexFile(version).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return new LocalCompilation(path, type, successor);
	}

	public void clear() {
		delete(path);
	}

	/**
	 * Children are deleted first because File.delete refuses a folder that is not empty; this way
	 * clear removes every version under path.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		file.delete();
	}
}
