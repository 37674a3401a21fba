/*
 * Contract for authenticating a user by name and password, with session-tracking callbacks that do
 * nothing by default and a failure exception carrying the reason.
 */
package com.evnedor.login.business;

import com.evnedor.stack.utils.Qid;

public interface LoginService {
	
	public Qid getAuthenticUserId(String username, char[] password);
	
	public default void confirmAuthenticationSuccess(Qid userId) {
		// no need when no tracking
	}
	
	public default void notifyUserDeauthenticated(Qid userId) {
		// no need when no tracking
	}

	public default void notifyUserTimedOut(Qid userId) {
		// no need when no tracking
	}
	
	
	public static enum LoginFailedReason {
		USER_NOT_FOUND,
		WRONG_CREDENTIALS,
		LOCKED_USER, 
		NON_ACTIVATED_USER
	}
	
	public static class LoginFailed extends RuntimeException {
		private static final long serialVersionUID = -5849962367142251634L;
		
		public final LoginFailedReason reason;
		public final Qid userId;
		/**
		 * True only for the failure that started a lock. In FullLoginService, userId is null when
		 * the username is unknown.
		 */
		public final boolean accountHasBeenLocked;
		
		public LoginFailed(LoginFailedReason reason, Qid userId, boolean accountHasBeenLocked) {
			super(reason.toString());
			this.reason = reason;
			this.userId = userId;
			this.accountHasBeenLocked = accountHasBeenLocked;
		}
	}

}
