package com.lanladex.loader2.crypto;

/**
 * RSA, with which the client hands its symmetric key to the server.
 * 
 */
public class AsymmetricCrypto {

	static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private static final AsymmetricCrypto INSTANCE = new AsymmetricCrypto();

	public static AsymmetricCrypto getInstance() {
		return INSTANCE;
	}

	/**
	 * True when this JVM offers the RSA transformation. With throwProblem set, a missing one
	 * throws a RuntimeException instead.
	 */
	public boolean ensureAvailable(boolean throwProblem) {
		return SymmetricCrypto.ensureAvailable(throwProblem, TRANSFORMATION);
	}

}
