package com.lanladex.loader2.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanladex.loader2.copied.Util;
import com.lanladex.loader2.copied.rmi.v2.ProtocolV2;
import com.lanladex.loader2.copied.rmi.v2.StartEncryptionPing;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

public class CryptoTest {

	/**
	 * Reading moves the buffer's position, so callers pass duplicate() when the same buffer is
	 * read again.
	 */
	private static byte[] toArray(ByteBuffer bb) {
		byte[] bytes = new byte[bb.remaining()];
		bb.get(bytes);
		return bytes;
	}

	@Test
	public void frameBodyDecryptsOnlyWithItsOwnSequenceNumber() {
		SymmetricKey key = SymmetricKey.createNew();
		byte[] body = "a frame body of more than one AES block".getBytes(StandardCharsets.UTF_8);
		ByteBuffer encrypted = key.encrypt(ByteBuffer.wrap(body), 5);
		// The body is longer than one 16-byte AES block, so the check covers more than the first
		// block.
		assertFalse(Arrays.equals(body, toArray(encrypted.duplicate())));
		assertArrayEquals(body, toArray(key.decrypt(encrypted.duplicate(), 5)));
		// Decrypting with sequence number 6 gives other bytes, so each number opens only its own
		// frame.
		assertFalse(Arrays.equals(body, toArray(key.decrypt(encrypted.duplicate(), 6))));
	}

	@Test(expected = BufferOverflowException.class)
	public void tooSmallTargetOverflows() {
		// A 32-byte target cannot hold the encryption of 32 bytes, so the write overflows.
		SymmetricKey.createNew().encrypt(ByteBuffer.allocate(32), ByteBuffer.allocate(32), 1);
	}

	@Test
	public void startEncryptionPingOpensWithTheServersPrivateKey() throws Exception {
		SymmetricKey key = SymmetricKey.createNew();
		StartEncryptionPing ping = new StartEncryptionPing(key, "password");
		ByteBuffer header = ping.getHeader();
		ByteBuffer rsaBytes = ping.getBytes();
		// The header starts with the protocol's type byte, then a short that is skipped, then a
		// length one greater than the RSA part.
		assertEquals(ProtocolV2.STANDARD, header.get());
		header.getShort();
		assertEquals(rsaBytes.remaining() + 1, header.getInt());

		byte[] pkcs8 = Files.readAllBytes(Paths.get("stubs", "update-server.key"));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// The RSA part must open with the private key in PKCS#8 form under RSA with PKCS#1
		// padding.
		rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
		ByteBuffer plain = ByteBuffer.wrap(rsa.doFinal(toArray(rsaBytes)));
		SymmetricKey.createFromData(plain);
		assertEquals(key, SymmetricKey.createFromData(plain));
		plain.position(plain.position() + 16); // the marker
		// The password follows the key and the 16-byte marker.
		assertEquals("password", Util.toString(plain));
	}
}
