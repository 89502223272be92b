/*
 * AES in ECB mode, with PKCS5 padding or none, and the base for the CBC variant. The public
 * methods choose direction and padding, and each call builds a fresh Cipher through createCipher
 * and runs one doFinal in crypt. Subclasses override getTransformation and createCipher; the int
 * iv travels through, but ECB ignores it.
 */
package com.lanladex.loader2.crypto;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

/**
 * AES in ECB mode, for version 1 keys ({@link SymmetricKey}).
 * 
 */
public class SymmetricCrypto {

	private static final SymmetricCrypto INSTANCE = new SymmetricCrypto();

	public static SymmetricCrypto getInstance() {
		return INSTANCE;
	}

	/**
	 * Stops at the first transformation the platform lacks; throwProblem chooses between throwing
	 * a RuntimeException and returning false.
	 */
	static boolean ensureAvailable(boolean throwProblem,
			String... transformations) {
		try {
			for (String transformation : transformations) {
				Cipher.getInstance(transformation);
			}
			return true;
		} catch (GeneralSecurityException e) {
			if (throwProblem) {
				throw new RuntimeException(e);
			}
			return false;
		}
	}

	public boolean ensureAvailable(boolean throwProblem) {
		// Goes through getTransformation, so a subclass checks its own two transformations.
		return ensureAvailable(throwProblem, getTransformation(true),
				getTransformation(false));
	}

	protected String getTransformation(boolean padded) {
		return padded ? "AES/ECB/PKCS5Padding" : "AES/ECB/NoPadding";
	}

	protected Cipher createCipher(int mode, boolean padded, Key key, int iv)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(getTransformation(padded));
		cipher.init(mode, key);
		return cipher;
	}

	/**
	 * @throws BufferOverflowException
	 *             when dst has too little room for the result
	 */
	void crypt(ByteBuffer src, ByteBuffer dst, int mode, boolean padded,
			Key key, int iv) {
		try {
			createCipher(mode, padded, key, iv).doFinal(src, dst);
		} catch (ShortBufferException e) {
			// Mapped to the unchecked BufferOverflowException. Other failures, such as unpadded
			// input that is not a multiple of 16 bytes or bad padding on decrypt, become
			// RuntimeException.
			throw new BufferOverflowException();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	ByteBuffer crypt(ByteBuffer src, int mode, boolean padded, Key key, int iv) {
		// padding adds one block at the most
		ByteBuffer dst = ByteBuffer.allocate(src.remaining() + 16);
		crypt(src, dst, mode, padded, key, iv);
		// A 20-byte source gets a 36-byte buffer; padded encryption fills 32 bytes of it, and flip
		// leaves the limit at 32.
		dst.flip();
		return dst;
	}

	public void encrypt(ByteBuffer src, ByteBuffer dst, Key key) {
		// Passes iv 0, which ECB ignores.
		crypt(src, dst, Cipher.ENCRYPT_MODE, true, key, 0);
	}

	public void decrypt(ByteBuffer src, ByteBuffer dst, Key key) {
		crypt(src, dst, Cipher.DECRYPT_MODE, true, key, 0);
	}

	public ByteBuffer encrypt(ByteBuffer src, Key key) {
		return crypt(src, Cipher.ENCRYPT_MODE, true, key, 0);
	}

	public ByteBuffer decrypt(ByteBuffer src, Key key) {
		return crypt(src, Cipher.DECRYPT_MODE, true, key, 0);
	}

	public void encryptUnpadded(ByteBuffer src, ByteBuffer dst, Key key) {
		crypt(src, dst, Cipher.ENCRYPT_MODE, false, key, 0);
	}

	public void decryptUnpadded(ByteBuffer src, ByteBuffer dst, Key key) {
		crypt(src, dst, Cipher.DECRYPT_MODE, false, key, 0);
	}

	public ByteBuffer encryptUnpadded(ByteBuffer src, Key key) {
		return crypt(src, Cipher.ENCRYPT_MODE, false, key, 0);
	}

	public ByteBuffer decryptUnpadded(ByteBuffer src, Key key) {
		return crypt(src, Cipher.DECRYPT_MODE, false, key, 0);
	}

}
