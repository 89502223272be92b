/*
 * Maps item names to short version numbers for one system byte and one int version, and
 * round-trips that map through a ByteBuffer. toBytes writes a format byte, the system byte, the
 * int version, an int entry count, then each entry as a UTF-8 name followed by a short. The
 * ByteBuffer constructor reads the same fields back in the same order. Every name is interned on
 * insert.
 */
package com.lanladex.loader2.loader.data;

import com.lanladex.loader2.copied.Util;
import com.lanladex.loader2.copied.rmi.BufferSizeEstimator;
import gnu.trove.TObjectShortHashMap;
import com.lanladex.loader2.copied.trove.TObjectShortProcedure;
import com.lanladex.loader2.service.ICompilation;

import java.nio.ByteBuffer;

public class VersionIndex implements BufferSizeEstimator.IBytable {
	private static final byte VERSION = 1;
	private byte system;
	private int version;
	private TObjectShortHashMap<String> index;

	public VersionIndex(byte system, int version) {
		this.system = system;
		this.version = version;
		index = new TObjectShortHashMap<String>();
	}

	public VersionIndex(ByteBuffer data)  {
		byte v = data.get();
		// The format byte is checked only when assertions are enabled; otherwise the rest of the
		// buffer is parsed as format 1 regardless of its value.
		assert v == VERSION;
		system = data.get();
		version = data.getInt();
		int len = data.getInt();
		index = new TObjectShortHashMap<String>(len);
		for (int i = 0; i < len; i++) {
			// Java evaluates arguments left to right, so the name is read before its short, which
			// is the order toBytes writes them.
			index.put(Util.toStringUTF8(data).intern(), data.getShort());
		}
	}
	public void set(String name, short version) {
		index.put(name.intern(), version);
	}

	public byte getSystem() {
		return system;
	}

	public int getVersion() {
		return version;
	}

	public void toBytes(ByteBuffer buffer) {
		buffer.put(VERSION);
		buffer.put(system);
		buffer.putInt(version);
		buffer.putInt(index.size());
		forEachEntry(new TObjectShortProcedure<String>() {
			public boolean execute(String clazz, short version) {
				Util.toBytesUTF8(clazz, buffer);
				buffer.putShort(version);
				return  true;
			}
			
		});
	}
	
	public ByteBuffer toBytes() {
		// The starting size guess is 50 bytes per entry, e.g. 10 entries start at 500 bytes, and
		// this object is handed over to write itself into the buffer.
		return new BufferSizeEstimator(index.size()*50).repeatUntilException(this);
	}

	public short get(String name) {
		return index.get(name);
	}

	public void forEachEntry(TObjectShortProcedure<String> procedure) {
		index.forEachEntry(procedure);
	}

	public Object[] getKeys() {
		return index.keys();
	}

	public short[] getValues() {
		return index.getValues();
	}

	public VersionIndex clone(int version) {
		VersionIndex klone=new VersionIndex(system,version);
		// The clone keeps this system but takes the given version, and holds the map's clone
		// rather than sharing the same map object.
		klone.index=index.clone();
		return klone;
	}
	
	public static VersionIndex createFromData(ByteBuffer data) {
		return new VersionIndex(data);
	}

	@Override
	public String toString() {
		// system is used directly as an index into ICompilation.NAMES.
		return ICompilation.NAMES[this.system] + " v" + this.version + "\t" + index.size() + " items";
	}

	public int size() {
		return index.size();
	}
}
