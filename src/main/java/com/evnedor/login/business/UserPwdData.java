/*
 * Extends User with the password row's fields: the hash, the failed-attempt count and lock time,
 * one validation code with its creation time, and the activation and terms dates. The DAO updates
 * it in parts, for example through updateLockedState, updateValidationCode and updatePassword.
 */
package com.evnedor.login.business;

import java.time.LocalDateTime;

/**
 * A user with its user_pwd row. It carries the password hash, so it is never sent as JSON.
 */
public class UserPwdData extends User {

	/**
	 * The hash representation, three colon-separated parts as HashedString reads it; a two-part
	 * string is refused.
	 */
	private String password;
	private boolean forceChangePassword;
	/**
	 * In the tests, eight wrong passwords leave the user locked, and a successful login after the
	 * lock has passed resets this to 0.
	 */
	private int failedAttempts;
	private LocalDateTime lockedSince;
	private String validationCode;
	/**
	 * Code expiry is measured from this time; for example, a reset code older than 15 minutes is
	 * refused.
	 */
	private LocalDateTime codeGeneration;
	private LocalDateTime activationDate;
	private LocalDateTime termsAcceptanceDate;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getForceChangePassword() {
		return forceChangePassword;
	}

	public void setForceChangePassword(boolean forceChangePassword) {
		this.forceChangePassword = forceChangePassword;
	}

	public int getFailedAttempts() {
		return failedAttempts;
	}

	public void setFailedAttempts(int failedAttempts) {
		this.failedAttempts = failedAttempts;
	}

	public LocalDateTime getLockedSince() {
		return lockedSince;
	}

	public void setLockedSince(LocalDateTime lockedSince) {
		this.lockedSince = lockedSince;
	}

	public String getValidationCode() {
		return validationCode;
	}

	public void setValidationCode(String validationCode) {
		this.validationCode = validationCode;
	}

	public LocalDateTime getCodeGeneration() {
		return codeGeneration;
	}

	public void setCodeGeneration(LocalDateTime codeGeneration) {
		this.codeGeneration = codeGeneration;
	}

	public LocalDateTime getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(LocalDateTime activationDate) {
		this.activationDate = activationDate;
	}

	public LocalDateTime getTermsAcceptanceDate() {
		return termsAcceptanceDate;
	}

	public void setTermsAcceptanceDate(LocalDateTime termsAcceptanceDate) {
		this.termsAcceptanceDate = termsAcceptanceDate;
	}
}
