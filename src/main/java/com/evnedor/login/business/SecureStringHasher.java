/*
 * Hashes and verifies strings with PBKDF2 over HMAC-SHA256. Each hash appends a fixed private salt
 * to the input, adds a fresh random 32-byte salt, and returns a HashedString holding the count,
 * the salt and the 256-bit result. checkString rebuilds the hash from the stored salt and count
 * and compares it with the stored one.
 */
package com.evnedor.login.business;

import com.google.common.primitives.Chars;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureStringHasher {

	private static final Logger LOGGER = LoggerFactory.getLogger(SecureStringHasher.class);

	private static final SecretKeyFactory KEY_FACTORY;
	/**
	 * Temporary strings get 5 iterations against 10,000 for passwords, trading strength for speed.
	 * The count is stored with each hash, so both kinds verify through the same checkString.
	 */
	private static final int LIGHT_NB_ITERATIONS = 5;
	private static final int DEFAULT_NB_ITERATIONS = 10_000;
	private static final int KEY_LENGTH = 256;

	static {
		try {
			KEY_FACTORY = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		} catch (NoSuchAlgorithmException e) {
			// Without the algorithm no hash can be made, so class loading fails outright.
			throw new Error(e);
		}
	}

	private final String privateSalt;

	@Inject
	public SecureStringHasher(@Named("internal.login.privateSalt") String privateSalt) {
		this.privateSalt = privateSalt;
	}

	/* 
	 * Use a light hash method to quickly be able to check a temporary string as
	 * NONCE, password change activation string, etc.
	 * It should not be used to hash the real password.
	 */
	public HashedString hashTemporaryString(char[] temporaryString) {
		return hashNewString(temporaryString, LIGHT_NB_ITERATIONS);
	}

	public HashedString hashNewString(char[] newString) {
		return hashNewString(newString, DEFAULT_NB_ITERATIONS);
	}

	public HashedString hashNewString(char[] newString, int nbIterations) {

		long start = System.nanoTime();

		byte[] randomSalt = new byte[32];
		new SecureRandom().nextBytes(randomSalt);

		PBEKeySpec spec = new PBEKeySpec(
				Chars.concat(newString, privateSalt.toCharArray()),
				randomSalt,
				nbIterations,
				KEY_LENGTH);

		try {
			byte[] res = KEY_FACTORY.generateSecret(spec).getEncoded();
			LOGGER.info("Hash generated in {} ms", (System.nanoTime() - start) / 1_000_000.0);

			return new HashedString(nbIterations, randomSalt, res);

		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean checkString(HashedString existingString, char[] testedString) {

		PBEKeySpec spec = new PBEKeySpec(
				Chars.concat(testedString, privateSalt.toCharArray()),
				existingString.salt,
				existingString.nbInteration,
				existingString.hash.length * 8);

		final byte[] testedHash;
		try {
			testedHash = KEY_FACTORY.generateSecret(spec).getEncoded();
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}

		return timeConstantEquals(existingString.hash, testedHash);
	}

	/*
	 * Equality check whose duration does not depend on where the arrays differ.
	 */
	private static boolean timeConstantEquals(byte[] a, byte[] b) {

		// Example: lengths 32 and 31 give 32^31 = 63, which is nonzero, so differing lengths
		// always fail even if the shared bytes match.
		int diff = a.length ^ b.length;
		for (int i = 0; i < a.length && i < b.length; i++) {
			diff |= a[i] ^ b[i];
		}

		return diff == 0;
	}
	
}
