/*
 * Holds an RSA public key. The update server's key is read once from a DER resource beside the
 * class, cached, and used to encrypt small buffers with RSA/ECB/PKCS1Padding.
 */
package com.lanladex.loader2.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class AsymmetricPublicKey {

	// X.509 encoded RSA key of the update server, beside this class
	private static final String SERVER_KEY = "ServerPublicKey.der";

	private static AsymmetricPublicKey serverPublicKey;

	private PublicKey key;

	AsymmetricPublicKey(PublicKey key) {
		this.key = key;
	}

	/**
	 * Synchronized so the resource is parsed only once; on failure the field stays null and a
	 * later call tries again.
	 */
	public static synchronized AsymmetricPublicKey getServerPublicKey() {
		if (serverPublicKey == null) {
			try (InputStream in = AsymmetricPublicKey.class
					.getResourceAsStream(SERVER_KEY)) {
				X509EncodedKeySpec spec = new X509EncodedKeySpec(in
						.readAllBytes());
				serverPublicKey = new AsymmetricPublicKey(KeyFactory
						.getInstance("RSA").generatePublic(spec));
			} catch (IOException | GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}
		return serverPublicKey;
	}

	public ByteBuffer encrypt(ByteBuffer theBytes) {
		try {
			// A new Cipher on each call means no cipher state is shared between callers.
			Cipher cipher = Cipher.getInstance(AsymmetricCrypto.TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Sized for the output of all remaining input; flip then makes the result readable
			// from position 0.
			ByteBuffer bb = ByteBuffer.allocate(cipher.getOutputSize(theBytes
					.remaining()));
			cipher.doFinal(theBytes, bb);
			bb.flip();
			return bb;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

}
