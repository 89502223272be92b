/*
 * Holds the bytes of one named item, or marks it as missing, and moves it between a ByteBuffer, a
 * file and a URL.
 */
package com.lanladex.loader2.loader.data;

import com.lanladex.loader2.copied.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;

/**
 * One item of a compilation: a class file, a resource or a native library,
 * under its '/'-separated name.
 */
public class ItemData {
	private String name;
	private byte[] bytes;
	private boolean missing;

	public ItemData(String name, byte[] bytes) {
		this.name = name;
		this.bytes = bytes;
	}

	/**
	 * an item that was asked for and does not exist
	 */
	public ItemData(String name, boolean missing) {
		this.name = name;
		this.missing = missing;
	}

	public String getName() {
		return name;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public boolean isExisting() {
		return !missing;
	}

	public void write(File file) throws IOException {
		// getAbsoluteFile gives a bare file name a parent, so mkdirs creates any missing folders
		// first.
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(bytes);
		} finally {
			fos.close();
		}
	}

	public URL createURL() throws MalformedURLException {
		// The handler is passed in directly, so the "item" protocol works without being
		// registered; each getInputStream reads the same array afresh.
		return new URL("item", null, -1, "/" + name, new URLStreamHandler() {
			protected URLConnection openConnection(URL url) {
				return new URLConnection(url) {
					public void connect() {
					}

					public InputStream getInputStream() {
						return new ByteArrayInputStream(bytes);
					}
				};
			}
		});
	}

	/**
	 * Reads the layout that toBytes writes: the UTF-8 name, the existence flag, then an int length
	 * and that many bytes. A missing item carries no length and no bytes.
	 */
	public static ItemData createFromData(ByteBuffer data) {
		String name = Util.toStringUTF8(data);
		if (!Util.toBoolean(data))
			return new ItemData(name, true);
		byte[] bytes = new byte[data.getInt()];
		data.get(bytes);
		return new ItemData(name, bytes);
	}

	/**
	 * data must have room for the whole item, or the put calls throw BufferOverflowException.
	 */
	public void toBytes(ByteBuffer data) {
		Util.toBytesUTF8(name, data);
		Util.toBytes(isExisting(), data);
		if (isExisting()) {
			data.putInt(bytes.length);
			data.put(bytes);
		}
	}
}
