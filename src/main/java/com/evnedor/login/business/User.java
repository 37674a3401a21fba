/*
 * Holds a user's stored fields plus two admin flags as a mutable bean; Jackson names the JSON
 * properties from the getters, so getIsAdmin gives isAdmin.
 */
package com.evnedor.login.business;

import com.evnedor.stack.utils.Qid;

/**
 * A user as stored in user_std. The admin flags are not stored: PrincipalApi sets them from the
 * current subject's roles.
 */
public class User {

	/**
	 * In the tests, suspending sets SUSPENDED; reactivating returns a never-activated user to
	 * NON_ACTIVATED and lets an activated one log in again.
	 */
	public static enum Status {
		VALID,
		NON_ACTIVATED,
		SUSPENDED
	}

	private Qid id;
	private Status status;
	private String username;
	private String email;
	private String language;
	private boolean isAdmin;
	private boolean isSuperAdmin;

	public Qid getId() {
		return id;
	}

	public void setId(Qid id) {
		this.id = id;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public boolean getIsSuperAdmin() {
		return isSuperAdmin;
	}

	public void setIsSuperAdmin(boolean isSuperAdmin) {
		this.isSuperAdmin = isSuperAdmin;
	}
}
