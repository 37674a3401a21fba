/*
 * Holds a password hash with the salt and iteration count used to make it, and converts it to and
 * from the stored text form iterations:base64salt:base64hash.
 */
package com.evnedor.login.business;

import java.util.Base64;

public class HashedString {
	
	public final int nbInteration;
	public final byte[] salt; 
	public final byte[] hash;
	
	public static HashedString fromRepresentation(String representation) {
		
		// split drops trailing empty parts, so an empty string, or one with an empty hash, yields
		// fewer than three parts and is rejected.
		final String[] parts = representation.split(":");
		if (parts.length!=3) {
			throw new InvalidRepresentation(representation);
		}
		try {
			return new HashedString(Integer.parseInt(parts[0]), Base64.getDecoder().decode(parts[1]), Base64.getDecoder().decode(parts[2]));
		} catch (IllegalArgumentException e) {
			throw new InvalidRepresentation(representation, e);
		}
	}
	
	public HashedString(int nbInteration, byte[] salt, byte[] hash) {
		this.nbInteration = nbInteration;
		this.salt=salt;
		this.hash = hash;
	}

	@Override
	public String toString() {
		return nbInteration + ":" + Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
	}
	
	public static class InvalidRepresentation extends RuntimeException {
		private static final long serialVersionUID = 3294996778302965424L;
		
		public InvalidRepresentation(String representation) {
			super(representation);
		}
		
		public InvalidRepresentation(String representation, Throwable cause) {
			super(representation, cause);
		}
	}

}
