/*
 * Builds the message that opens an encrypted connection, or wraps one that was received. For the
 * client it packs a freshly generated key, the caller's key, a fixed 16-byte marker and an
 * optional password, then encrypts the whole block with the server's public key. For the server it
 * keeps a view of the received body. getHeader followed by getBytes gives the frame: a standard
 * header with sequence number 0, one version byte, then the encrypted block.
 */
package com.lanladex.loader2.copied.rmi.v2;

import com.lanladex.loader2.copied.Util;
import com.lanladex.loader2.crypto.AsymmetricPublicKey;
import com.lanladex.loader2.crypto.SymmetricKey;

import java.nio.ByteBuffer;

public class StartEncryptionPing {

	private static final byte VERSION = 1;
	// fixed 16 byte marker appended after the keys
	private static final byte[] CONST = new byte[] { -28, -21, -4, 110, -1,
			-88, 114, -4, 38, -97, 100, 102, -76, 14, -100, 123 };

	private ByteBuffer data;

	/**
	 * for client
	 * 
	 * @param password
	 */
	public StartEncryptionPing(SymmetricKey key, String password) {
		AsymmetricPublicKey serverPublicKey = AsymmetricPublicKey
				.getServerPublicKey();
		// The two encoded keys take 18 bytes each and the marker 16, which leaves 148 bytes for
		// the password as written by Util.toBytes.
		ByteBuffer bb = ByteBuffer.allocate(200);
		SymmetricKey encKey = SymmetricKey.createNew();
		encKey.toBytes(bb);
		key.toBytes(bb);
		bb.put(CONST);
		if (password != null) {
			Util.toBytes(password, bb);
		}
		bb.flip();
		data = serverPublicKey.encrypt(bb);
	}

	/**
	 * for server
	 * 
	 * @param body
	 */
	public StartEncryptionPing(ByteBuffer body) {
		data = body.slice();
	}

	public ByteBuffer getBytes() {
		// Slicing leaves data's own position unmoved, so each call returns the whole block again.
		return data.slice();
	}

	public ByteBuffer getHeader() {
		ByteBuffer header = ByteBuffer.allocate(8);
		// The length counts the encrypted block plus the version byte put next, which is why the
		// header buffer is 7 + 1 = 8 bytes.
		ProtocolV2.writeHeader(header, data.remaining() + 1, (short) 0);
		header.put(VERSION);
		header.flip();
		return header;
	}

	public static SymmetricKey CUSTOM_KEY;

}
