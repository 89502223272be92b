package com.lanladex.loader2.copied.rmi.v2;

import com.lanladex.loader2.copied.rmi.BufferSizeEstimator;
import com.lanladex.loader2.crypto.AsymmetricCrypto;
import com.lanladex.loader2.crypto.SymmetricCrypto;
import com.lanladex.loader2.crypto.SymmetricKey;

import java.nio.ByteBuffer;

public class ProtocolV2 {

	/**
	 * The header is one type byte, a two-byte sequence number and a four-byte body length: 1 + 2 +
	 * 4 = 7 bytes.
	 */
	public static final byte HEADER_SIZE = 7; // bytes
	public static final byte STANDARD = 1;
	public static final byte EXCEPTION = 2;
	public static final int VERSION2_PORT = 80;
	public static final int VERSION2_ENCRYPTED_PORT = 443;

	/**
	 * Writes only the 7-byte header, always tagged STANDARD. The caller writes the size bytes of
	 * body after it.
	 */
	public static void writeHeader(ByteBuffer bb, int size, short seq) {
		bb.put(STANDARD);
		bb.putShort(seq);
		bb.putInt(size);
	}

	public static void writePing(ByteBuffer bb, BufferSizeEstimator.IBytable ping, short seqNum) {
		bb.put(STANDARD);
		bb.putShort(seqNum);
		// reserve room for the length, write the message, then fill in the
		// length
		final int posStart = bb.position();
		bb.putInt(0);
		final int posPaddingStart = bb.position();
		ping.toBytes(bb);

		final int posPaddingEnd = bb.position();
		// and write the length of the bytes
		bb.putInt(posStart, posPaddingEnd - posPaddingStart);
	}

	/**
	 * writes the ping with its body encrypted by the given key
	 * 
	 * @param bb
	 * @param ping
	 * @param seqNum
	 * @param encKey
	 */
	public static void writePing(final ByteBuffer bb, BufferSizeEstimator.IBytable ping, short seqNum,
			SymmetricKey encKey) {
		bb.put(STANDARD);
		bb.putShort(seqNum);
		// reserve room for the length, write the encrypted message, then fill
		// in the length
		final int posStart = bb.position();
		bb.putInt(0);
		final int posPaddingStart = bb.position();
		// serialize into a temporary buffer, then encrypt into the target
		ByteBuffer plain = ByteBuffer.allocate(bb.remaining());
		ping.toBytes(plain);
		plain.flip();
		// The sequence number is the IV seed, so the reader must decrypt with the one from the
		// header. The length below is measured in bb after encryption, so it counts encrypted
		// bytes.
		encKey.encrypt(plain, bb, seqNum);
		final int posPaddingEnd = bb.position();
		// and write the length of the bytes
		bb.putInt(posStart, posPaddingEnd - posPaddingStart);
	}

	public static boolean isNewPort(int port) {
		if (port == VERSION2_PORT || isEncryptedPort(port)) {
			return true;
		}
		return false;
	}

	public static boolean isEncryptedPort(int port) {
		if (port == VERSION2_ENCRYPTED_PORT) {
			return true;
		} else {
			return false;
		}
	}

	public static int getPort(boolean crypt) {
		if (crypt) {
			return VERSION2_ENCRYPTED_PORT;
		} else {
			return VERSION2_PORT;
		}
	}

	/**
	 * Picks the encrypted port only if both asymmetric and symmetric crypto are available. Any
	 * Throwable, errors included, falls back to port 80.
	 */
	public static int guessPort() {
		boolean crypt;
		try {
			AsymmetricCrypto.getInstance().ensureAvailable(true);
			SymmetricCrypto.getInstance().ensureAvailable(true);
			crypt = true;
		} catch (Throwable t) {
			crypt = false;
		}
		return getPort(crypt);
	}

}
