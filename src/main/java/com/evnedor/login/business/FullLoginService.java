/*
 * Checks a username and password against stored user records and tracks failed attempts to lock
 * accounts. getAuthenticUserId runs a fixed chain of checks. Each failing check goes through
 * failAttemptOfRegisteredUser, which bumps the failure counter, may start a lock, saves both
 * through updateLockedState and throws LoginFailed. Only a full success reaches clearLockedState,
 * which resets the counter and the lock. The tracking callbacks do nothing.
 */
package com.evnedor.login.business;

import com.google.inject.Inject;
import com.evnedor.stack.utils.Qid;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.inject.Provider;

public class FullLoginService implements LoginService {
	
	/**
	 * The eighth consecutive failure starts a lock. The counter keeps growing past it and, in this
	 * class, is reset only by a successful login, so after a lock expires the next failure locks
	 * again at once.
	 */
	private static final int MAX_ATTEMPTS = 8;

	static final Duration LOCKED_DURATION = Duration.ofMinutes(20);
	static final Duration RESET_PASSWORD_CODE_VALIDITY_DURATION = Duration.ofMinutes(15);
	static final Duration ACTIVATE_USER_CODE_VALIDITY_DURATION = Duration.ofHours(24);
	static final Duration ADDITIONAL_TIME_FOR_ACTIVATION_AFTER_CODE_CHECK = Duration.ofMinutes(10);
	
	private final Provider<UserPwdDao> dao;
	private final SecureStringHasher stringHasher;

	@Inject
	public FullLoginService(Provider<UserPwdDao> dao, SecureStringHasher stringHasher) {
		this.dao = dao;
		this.stringHasher = stringHasher;
	}

	@Override
	public Qid getAuthenticUserId(String username, char[] password) {
		
		UserPwdData user = getExistingUser(username);
		// Status is checked before the password, so users who are not VALID never reach parsing of
		// their stored password. A lock is reported only for VALID users.
		checkNotValidatedAccount(user);
		checkLockedAccount(user);
		checkPassword(password, user);
		clearLockedState(user);

		return user.getId();
	}

	private UserPwdData getExistingUser(String username) {
		UserPwdData user = dao.get().getUserFromUsername(username);
		if (user==null) {
			// Unknown usernames carry no user id and do not touch any counter.
			throw new LoginFailed(LoginFailedReason.USER_NOT_FOUND, null, false);
		}
		return user;
	}
	
	private void checkNotValidatedAccount(UserPwdData user) {
		if (!user.getStatus().equals(User.Status.VALID)) {
			failAttemptOfRegisteredUser(user, LoginFailedReason.NON_ACTIVATED_USER);
		}
	}
	
	private void checkLockedAccount(UserPwdData user) {
		if (isUserLocked(user)) {
			failAttemptOfRegisteredUser(user, LoginFailedReason.LOCKED_USER);
		}
	}
	
	private void checkPassword(char[] password, UserPwdData user) {
		if (!isRightPassword(password, user)) {
			failAttemptOfRegisteredUser(user, LoginFailedReason.WRONG_CREDENTIALS);
		}
	}
	
	private boolean isRightPassword(char[] password, UserPwdData user) {
		return stringHasher.checkString(HashedString.fromRepresentation(user.getPassword()), password);
	}
	
	private boolean isUserLocked(UserPwdData user) {
		if (user.getLockedSince() != null) {
			// Example: a lockedSince of 10:00 UTC gives a lock lasting until 10:20. At exactly
			// 10:20 isAfter is false, so the user is no longer locked.
			return user.getLockedSince().plus(LOCKED_DURATION).isAfter(LocalDateTime.now(ZoneOffset.UTC));
		} else {
			return false;
		}
	}
	
	private void failAttemptOfRegisteredUser(UserPwdData user, LoginFailedReason reason) {
		
		boolean accountHasBeenLocked = false;
		
		int nbAttempts = user.getFailedAttempts() + 1;
		user.setFailedAttempts(nbAttempts);
		if (nbAttempts >= MAX_ATTEMPTS) {
			if (!isUserLocked(user)) {
				user.setLockedSince(LocalDateTime.now(ZoneOffset.UTC));
				accountHasBeenLocked = true;
			}
		}
		
		dao.get().updateLockedState(user);
		throw new LoginFailed(reason, user.getId(), accountHasBeenLocked);
	}
	
	private void clearLockedState(UserPwdData user) {
		if ((user.getFailedAttempts()!=0) || (user.getLockedSince()!=null)) {
			user.setFailedAttempts(0);
			user.setLockedSince(null);
			dao.get().updateLockedState(user);
		}
	}
	
	@Override
	public void confirmAuthenticationSuccess(Qid userId) {
		// no need when no tracking
	}
	
	@Override
	public void notifyUserDeauthenticated(Qid userId) {
		// no need when no tracking
	}

	@Override
	public void notifyUserTimedOut(Qid userId) {
		// no need when no tracking
	}
	
}
