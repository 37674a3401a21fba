/*
 * Command-line tool that reads one password line from standard input, hashes it with the full
 * iteration count and prints its stored text form.
 */
package com.evnedor.login.business;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CreateHashedPassword {

	public static void main(String[] args) throws IOException {

		final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

		String privateSalt = "PRIVATE_SALT_PLACEHOLDER";

		final SecureStringHasher stringHasher = new SecureStringHasher(privateSalt);

		System.out.println("Enter password: ");
		String password = br.readLine();

		// readLine returns null at end of input, and toCharArray then throws.
		final HashedString hashed = stringHasher.hashNewString(password.toCharArray());
		System.out.println(hashed.toString());
	}

}
