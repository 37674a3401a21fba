/*
 * Contract for the user lifecycle around login: activation by emailed code, password change and
 * reset, email change and email validation, plus the exceptions its operations throw. Most
 * exceptions carry the offending value as their message or the affected user id, so callers can
 * report the failure without a further lookup.
 */
package com.evnedor.login.business;

import com.evnedor.stack.utils.Qid;

public interface UserService {

	public void sendActivationRequest(Qid userId);

	public void changePassword(Qid userId, char[] currentPassword, char[] newPassword);
	
	public UserPwdData checkRegistrationCode(String registrationCode);
	
	/*
	 * Return the activated User 
	 */
	public UserPwdData activateUser(String registrationCode, boolean termsAccepted, char[] password);

	public Qid forgotPassword(String email);

	public Qid resetPassword(String validationCode, char[] newPassword);

	public void changeEmail(Qid userId, String newEmail);

	/**
	 * AdminService calls this before creating a user and after the username checks, so an invalid
	 * or taken email stops creation before anything is stored.
	 */
	public void ensureEmailIsValidAndNotUsed(String email);
	
	
	/**
	 * Thrown by AdminService when getUserFromUsername already finds the name.
	 */
	public static class UsernameAlreadyExists extends RuntimeException {
		private static final long serialVersionUID = -8416202217479939684L;

		public UsernameAlreadyExists(String username) {
			super(username);
		}
	}
	
	/**
	 * AdminService throws this for usernames longer than 250 characters, before checking whether
	 * the name exists.
	 */
	public static class TooLongUsername extends RuntimeException {
		private static final long serialVersionUID = -50966368722206983L;

		public TooLongUsername(String username) {
			super(username);
		}
	}
	
	public static class EmailAlreadyExists extends RuntimeException {
		private static final long serialVersionUID = 5919844603813070902L;

		public EmailAlreadyExists(String email) {
			super(email);
		}
	}
	
	public static class EmailNotFound extends RuntimeException {
		private static final long serialVersionUID = 4878827001016417035L;

		public EmailNotFound(String email) {
			super(email);
		}
	}
	
	public static class InvalidEmail extends RuntimeException {
		private static final long serialVersionUID = 5765614455487162295L;

		public InvalidEmail(String email) {
			super(email);
		}	
	}
	
	public static enum ChangePasswordFailedReason {
		WRONG_CURRENT_PASSWORD,
		INVALID_NEW_PASSWORD
	}

	/**
	 * The message is the reason's name, for example WRONG_CURRENT_PASSWORD.
	 */
	public static class ChangePasswordFailed extends RuntimeException {
		private static final long serialVersionUID = 3828020110649046469L;
		
		public final ChangePasswordFailedReason reason;
		public final Qid userId;

		public ChangePasswordFailed(ChangePasswordFailedReason reason, Qid userId) {
			super(reason.toString());
			this.reason = reason;
			this.userId = userId;
		}
	}

	/**
	 * This and the following activation failures expose the user id in a public field and have no
	 * message.
	 */
	public static class UserAlreadyActivated extends RuntimeException {
		private static final long serialVersionUID = -533241253171479362L;

		public final Qid userId;

		public UserAlreadyActivated(Qid userId) {
			this.userId = userId;
		}
	}

	public static class TermsNotAccepted extends RuntimeException {
		private static final long serialVersionUID = -9013906258314730402L;

		public final Qid userId;

		public TermsNotAccepted(Qid userId) {
			this.userId = userId;
		}
	}

	/**
	 * Unlike the other activation failures, this carries no user id.
	 */
	public static class WrongRegistrationCode extends RuntimeException {
		private static final long serialVersionUID = -4665610085469753248L;
	}

	public static class ExpiredRegistrationCode extends RuntimeException {
		private static final long serialVersionUID = 4869692019426654085L;

		public final Qid userId;

		public ExpiredRegistrationCode(Qid userId) {
			this.userId = userId;
		}
	}

	public static class UserActivationPending extends RuntimeException {
		private static final long serialVersionUID = 4155124872930311659L;

		public final Qid userId;

		public UserActivationPending(Qid userId) {
			this.userId = userId;
		}
	}

	public static enum ResetPasswordFailedReason {
		WRONG_VALIDATION_CODE,
		EXPIRED_VALIDATION_CODE,
		INVALID_NEW_PASSWORD
	}

	public static class ResetPasswordFailed extends RuntimeException {
		private static final long serialVersionUID = 3424809375916565777L;

		public final ResetPasswordFailedReason reason;
		public final Qid userId;

		/**
		 * Leaves userId null, so handlers must not assume an id is present.
		 */
		public ResetPasswordFailed(ResetPasswordFailedReason reason) {
			super(reason.toString());
			this.reason = reason;
			userId = null;
		}

		public ResetPasswordFailed(ResetPasswordFailedReason reason, Qid userId) {
			super(reason.toString());
			this.reason = reason;
			this.userId = userId;
		}
	}
	
}
