/*
 * Holds an AES key together with a stamp and a version, and converts it to and from a wire form of
 * version byte, stamp byte and key bytes. Stamps count from 0 to 15 and then wrap, so a peer can
 * tell whether a new key directly follows the current one. The base class is version 1 and
 * encrypts through SymmetricCrypto. SymmetricKey2 overrides the encrypt and decrypt methods and
 * getVersion. createNew() always builds a SymmetricKey2, while createFromData, createNew(bytes,
 * version) and create choose the class from a version byte.
 */
package com.lanladex.loader2.crypto;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SymmetricKey {

	public static final byte VERSION1 = 1;
	public static final byte VERSION2 = 2;
	public static final boolean USE_NEW_VERSION = true;
	public static final byte VERSION_TO_USE = USE_NEW_VERSION ? VERSION2
			: VERSION1;

	public static final byte INITIAL_STAMP = 0;
	/**
	 * Stamps stay in 0..15; getSuccessorStamp wraps 15 back to 0.
	 */
	public static final byte MAX_STAMP = 0xf;

	private static final int KEY_LEN_BITS = 128;
	public static final int KEY_LEN = KEY_LEN_BITS / 8;
	// version byte + stamp byte + key bytes
	public static final int LEN = 2 + KEY_LEN;

	private byte stamp;
	private Key key;

	// ////////////////////
	// creation
	// ////////////////////
	SymmetricKey(KeyGenerator kgen) {
		// create an AES key
		kgen.init(KEY_LEN_BITS);
		this.key = kgen.generateKey();
		// A generated key always starts at stamp 0.
		stamp = INITIAL_STAMP;
	}

	public SymmetricKey(byte[] bytes, byte stamp) {
		this(bytes);
		this.stamp = stamp;
	}

	public SymmetricKey(byte[] cryptoKeyBytes) {
		// Longer input is folded by XOR; for example, with 20 bytes the first 16 are copied and
		// bytes 16 to 19 are XORed into positions 0 to 3. This constructor leaves the stamp at 0.
		assert cryptoKeyBytes.length >= KEY_LEN;
		if (cryptoKeyBytes.length != KEY_LEN) {
			// fold longer input into KEY_LEN bytes by xor
			byte[] folded = new byte[KEY_LEN];
			System.arraycopy(cryptoKeyBytes, 0, folded, 0, KEY_LEN);
			for (int i = KEY_LEN; i < cryptoKeyBytes.length; ++i) {
				folded[i % KEY_LEN] ^= cryptoKeyBytes[i];
			}
			cryptoKeyBytes = folded;
		}
		loadKey(cryptoKeyBytes);
	}

	protected SymmetricKey(ByteBuffer bb) {
		// Reads the stamp and then 16 key bytes; the version byte must already have been consumed,
		// as createFromData does.
		stamp = bb.get();
		assert stamp >= INITIAL_STAMP && stamp <= MAX_STAMP;
		byte[] cryptoKeyBytes = new byte[KEY_LEN];
		bb.get(cryptoKeyBytes);
		loadKey(cryptoKeyBytes);
	}

	void loadKey(byte[] cryptoKeyBytes) {
		key = new SecretKeySpec(cryptoKeyBytes, 0, cryptoKeyBytes.length,
				"AES");
	}

	byte getStamp() {
		return stamp;
	}

	public SymmetricKey generateSuccessor() {
		SymmetricKey key = SymmetricKey.createNew();
		key.stamp = getSuccessorStamp();
		return key;
	}

	/**
	 * For example, stamp 3 gives 4 and stamp 15 gives 0, so isSuccessorOf accepts 0 after 15.
	 */
	private byte getSuccessorStamp() {
		final byte ns;
		if (stamp == MAX_STAMP) {
			ns = INITIAL_STAMP;
		} else {
			ns = (byte) (stamp + 1);
		}
		return ns;
	}

	public boolean isSuccessorOf(SymmetricKey old) {
		if (old.getSuccessorStamp() == getStamp()) {
			return true;
		}
		return false;
	}

	Key getKey() {
		return key;
	}

	// ////////////////////
	// deserialisation
	// ////////////////////
	public static SymmetricKey createFromData(ByteBuffer buf) {
		// The leading version byte picks the class; an unknown version throws with that byte as
		// the message.
		byte v = buf.get();
		if (v == SymmetricKey.VERSION1) {
			return new SymmetricKey(buf);
		} else if (v == SymmetricKey.VERSION2) {
			return new SymmetricKey2(buf);
		} else {
			throw new RuntimeException(Byte.toString(v));
		}
	}

	@Override
	public boolean equals(Object otherKey) {
		return ((SymmetricKey) otherKey).key.equals(this.key);
	}

	// ////////////////////
	// encryption
	// ////////////////////
	public void encrypt(ByteBuffer theBytes, ByteBuffer bb, int iv) {
		SymmetricCrypto.getInstance().encrypt(theBytes, bb, getKey());
	}

	public void decrypt(ByteBuffer theBytes, ByteBuffer bb, int iv) {
		SymmetricCrypto.getInstance().decrypt(theBytes, bb, getKey());
	}

	public ByteBuffer decrypt(ByteBuffer theBytes, int iv) {
		return SymmetricCrypto.getInstance().decrypt(theBytes, getKey());
	}

	public ByteBuffer encrypt(ByteBuffer theBytes, int iv) {
		return SymmetricCrypto.getInstance().encrypt(theBytes, getKey());
	}

	public void encryptUnpadded(ByteBuffer theBytes, ByteBuffer bb, int iv) {
		SymmetricCrypto.getInstance().encryptUnpadded(theBytes, bb, getKey());
	}

	public void decryptUnpadded(ByteBuffer theBytes, ByteBuffer bb, int iv) {
		SymmetricCrypto.getInstance().decryptUnpadded(theBytes, bb, getKey());
	}

	public ByteBuffer decryptUnpadded(ByteBuffer theBytes) {
		return SymmetricCrypto.getInstance().decryptUnpadded(theBytes,
				getKey());
	}

	public ByteBuffer encryptUnpadded(ByteBuffer theBytes) {
		return SymmetricCrypto.getInstance().encryptUnpadded(theBytes,
				getKey());
	}

	// ////////////////////
	// writing
	// ////////////////////
	public ByteBuffer getEncoded() {
		// Exactly LEN bytes are allocated, which fits version, stamp and a 16-byte key.
		ByteBuffer bb = ByteBuffer.allocate(LEN);
		toBytes(bb);
		bb.flip();
		return bb;
	}

	public byte getVersion() {
		return VERSION1;
	}

	public void toBytes(ByteBuffer bb) {
		byte[] bytes = key.getEncoded();
		bb.put(getVersion());
		bb.put(stamp);
		bb.put(bytes);
	}

	// ////////////////////
	// misc
	// ////////////////////
	@Override
	public String toString() {
		String res = "Key: ";
		for (byte element : key.getEncoded()) {
			res += element + ", ";
		}
		return res;
	}

	public static SymmetricKey createNew() {
		try {
			// A missing AES algorithm is rethrown unchecked, so callers see no checked exception.
			return new SymmetricKey2();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static SymmetricKey createNew(final byte[] cryptoKeyBytes,
			final byte version) {
		// Any version at or below VERSION1, including 0 or negative values, gives the base class;
		// any higher version gives SymmetricKey2.
		if (version <= VERSION1) {
			return new SymmetricKey(cryptoKeyBytes);
		} else {
			return new SymmetricKey2(cryptoKeyBytes);
		}
	}

	public static SymmetricKey create(final byte[] bytes, final byte stamp,
			final byte version) {
		if (version <= VERSION1) {
			return new SymmetricKey(bytes, stamp);
		} else {
			return new SymmetricKey2(bytes, stamp);
		}
	}

}
