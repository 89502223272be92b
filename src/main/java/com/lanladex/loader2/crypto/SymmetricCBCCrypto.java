/*
 * AES in CBC mode, with PKCS5 padding or none. It reuses the base class's buffer handling and
 * ensureAvailable and overrides only the transformation names and how a cipher is built. Every
 * method passes the caller's int on as the seed of the initial vector.
 */
package com.lanladex.loader2.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES in CBC mode, for version 2 keys ({@link SymmetricKey2}); both ends
 * derive the initial vector from the same int, the frame's sequence number.
 * 
 */
public class SymmetricCBCCrypto extends SymmetricCrypto {

	private static final SymmetricCBCCrypto INSTANCE = new SymmetricCBCCrypto();

	public static SymmetricCBCCrypto getInstance() {
		return INSTANCE;
	}

	@Override
	protected String getTransformation(boolean padded) {
		return padded ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding";
	}

	@Override
	protected Cipher createCipher(int mode, boolean padded, Key key, int iv)
			throws GeneralSecurityException {
		// The 16-byte vector is iv, ~iv, iv, ~iv as big-endian ints; iv 1 gives 00000001 FFFFFFFE
		// 00000001 FFFFFFFE.
		byte[] vector = ByteBuffer.allocate(16).putInt(iv).putInt(~iv)
				.putInt(iv).putInt(~iv).array();
		Cipher cipher = Cipher.getInstance(getTransformation(padded));
		cipher.init(mode, key, new IvParameterSpec(vector));
		return cipher;
	}

	/**
	 * Writes the result into dst; if dst has too little room, BufferOverflowException is thrown.
	 */
	public void encrypt(ByteBuffer src, ByteBuffer dst, Key key, int iv) {
		crypt(src, dst, Cipher.ENCRYPT_MODE, true, key, iv);
	}

	public void decrypt(ByteBuffer src, ByteBuffer dst, Key key, int iv) {
		crypt(src, dst, Cipher.DECRYPT_MODE, true, key, iv);
	}

	/**
	 * Returns a new flipped buffer that has room for one extra block.
	 */
	public ByteBuffer encrypt(ByteBuffer src, Key key, int iv) {
		return crypt(src, Cipher.ENCRYPT_MODE, true, key, iv);
	}

	public ByteBuffer decrypt(ByteBuffer src, Key key, int iv) {
		return crypt(src, Cipher.DECRYPT_MODE, true, key, iv);
	}

	/**
	 * Unpadded input must be a whole number of 16-byte blocks, or doFinal fails and crypt throws
	 * RuntimeException.
	 */
	public void encryptUnpadded(ByteBuffer src, ByteBuffer dst, Key key, int iv) {
		crypt(src, dst, Cipher.ENCRYPT_MODE, false, key, iv);
	}

	public void decryptUnpadded(ByteBuffer src, ByteBuffer dst, Key key, int iv) {
		crypt(src, dst, Cipher.DECRYPT_MODE, false, key, iv);
	}

	public ByteBuffer encryptUnpadded(ByteBuffer src, Key key, int iv) {
		return crypt(src, Cipher.ENCRYPT_MODE, false, key, iv);
	}

	public ByteBuffer decryptUnpadded(ByteBuffer src, Key key, int iv) {
		return crypt(src, Cipher.DECRYPT_MODE, false, key, iv);
	}

}
