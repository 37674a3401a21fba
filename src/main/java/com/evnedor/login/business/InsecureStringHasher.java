/*
 * Password checker that accepts, besides the real password, the Base64 text of the stored hash
 * itself, and logs an error on every check.
 */
package com.evnedor.login.business;

import java.util.Base64;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsecureStringHasher extends SecureStringHasher {

	private static final Logger LOGGER = LoggerFactory.getLogger(InsecureStringHasher.class);
	
	@Inject
	public InsecureStringHasher(@Named("internal.login.privateSalt") String privateSalt) {
		super(privateSalt);
	}

	@Override
	public boolean checkString(HashedString existingString, char[] testedString) {

		LOGGER.error("SECURITY ISSUE, YOU ARE USING AN INSECURE STRING HASHER! DO NOT USE IN PRODUCTION ENVIRONMENT!");

		final String hashedString = Base64.getEncoder().encodeToString(existingString.hash);
		// A match returns at once; otherwise the normal PBKDF2 check decides.
		if (hashedString.equals(new String(testedString))) {
			return true;
		}

		return super.checkString(existingString, testedString);
	}

}
