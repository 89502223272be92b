/*
 * Version-2 key that sends every encrypt and decrypt through SymmetricCBCCrypto, passing the int
 * argument on as the iv seed. It reports VERSION2, so toBytes writes a form that createFromData
 * turns back into this class. The no-argument constructor generates a new random AES key and
 * throws NoSuchAlgorithmException if AES is unavailable.
 */
package com.lanladex.loader2.crypto;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * Version 2 key; encrypts with {@link SymmetricCBCCrypto}, using the given
 * seed for the initial vector.
 * 
 */
public class SymmetricKey2 extends SymmetricKey {

	public SymmetricKey2() throws NoSuchAlgorithmException {
		super(KeyGenerator.getInstance("AES"));
	}

	public SymmetricKey2(ByteBuffer bb) {
		super(bb);
	}

	public SymmetricKey2(byte[] bytes, byte stamp) {
		super(bytes, stamp);
	}

	public SymmetricKey2(byte[] bytes) {
		super(bytes);
	}

	@Override
	public void encrypt(ByteBuffer theBytes, ByteBuffer bb, int iv) {
		SymmetricCBCCrypto.getInstance().encrypt(theBytes, bb, getKey(), iv);
	}

	@Override
	public void decrypt(ByteBuffer theBytes, ByteBuffer bb, int iv) {
		SymmetricCBCCrypto.getInstance().decrypt(theBytes, bb, getKey(), iv);
	}

	@Override
	public ByteBuffer decrypt(ByteBuffer theBytes, int iv) {
		return SymmetricCBCCrypto.getInstance().decrypt(theBytes, getKey(), iv);
	}

	@Override
	public ByteBuffer encrypt(ByteBuffer theBytes, int iv) {
		return SymmetricCBCCrypto.getInstance().encrypt(theBytes, getKey(), iv);
	}

	@Override
	public void encryptUnpadded(ByteBuffer theBytes, ByteBuffer bb, int iv) {
		SymmetricCBCCrypto.getInstance().encryptUnpadded(theBytes, bb, getKey(),
				iv);
	}

	@Override
	public void decryptUnpadded(ByteBuffer theBytes, ByteBuffer bb, int iv) {
		SymmetricCBCCrypto.getInstance().decryptUnpadded(theBytes, bb, getKey(),
				iv);
	}

	@Override
	public ByteBuffer decryptUnpadded(ByteBuffer theBytes) {
		// The single-argument unpadded forms take no iv from the caller and always pass 0, so both
		// peers must use these same forms for a given block.
		return SymmetricCBCCrypto.getInstance().decryptUnpadded(theBytes,
				getKey(), 0);
	}

	@Override
	public ByteBuffer encryptUnpadded(ByteBuffer theBytes) {
		return SymmetricCBCCrypto.getInstance().encryptUnpadded(theBytes,
				getKey(), 0);
	}

	@Override
	public byte getVersion() {
		return VERSION2;
	}

}
