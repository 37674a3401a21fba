package com.evnedor.login.business;

import com.google.inject.Inject;
import com.evnedor.stack.utils.Qid;

import java.time.Duration;

import javax.inject.Provider;

/**
 * Admin-side user creation and status changes. Every store access calls dao.get() again instead of
 * keeping one instance.
 */
public class AdminService {
	
	static final Duration LOCKED_DURATION = Duration.ofMinutes(20);
	static final Duration RESET_PASSWORD_CODE_VALIDITY_DURATION = Duration.ofMinutes(15);
	static final Duration ACTIVATE_USER_CODE_VALIDITY_DURATION = Duration.ofHours(24);
	static final Duration ADDITIONAL_TIME_FOR_ACTIVATION_AFTER_CODE_CHECK = Duration.ofMinutes(10);
	
	private static final int MAX_USERNAME_SIZE = 250;

	private final Provider<UserPwdDao> dao;
	private final UserService userService;

	@Inject
	public AdminService(Provider<UserPwdDao> dao, UserService userService) {
		this.dao = dao;
		this.userService = userService;
	}
	
	///////////////////
	// User creation //
	///////////////////
	
	/*
	 * Create a user in NON_ACTIVATED status with an empty password.
	 * <p>
	 * Return the Qid of the generated user.
	 */
	public Qid createNonActivatedUser(String username, String email) {
		
		// Counts UTF-16 chars: 250 is accepted, 251 throws. A null username throws
		// NullPointerException here, before any store lookup.
		if (MAX_USERNAME_SIZE < username.length()) {
			throw new UserService.TooLongUsername(username);
		}
		
		UserPwdData existingUser = dao.get().getUserFromUsername(username);
		if (existingUser!=null) {
			throw new UserService.UsernameAlreadyExists(username);
		}
		// Runs after the username checks, so a taken username is reported even when the email is
		// also rejected.
		userService.ensureEmailIsValidAndNotUsed(email);
		
		final UserPwdData user = new UserPwdData();
		user.setUsername(username);
		user.setEmail(email);
		user.setId(Qid.random());
		user.setStatus(User.Status.NON_ACTIVATED);
		// NON_ACTIVATED user doesn't check the password, but a password is set here.
		user.setPassword("");
		user.setLanguage("en_US");
		dao.get().createUser(user);
		
		// Read back by username so the returned id is the one the store holds.
		final UserPwdData savedUser = dao.get().getUserFromUsername(username);
		return savedUser.getId();
	}
	
	/**
	 * The activation request is sent only after the user is stored; if sending throws, the user
	 * stays NON_ACTIVATED.
	 */
	public Qid createUserAndStartActivation(String username, String email) {
		
		Qid userQid = createNonActivatedUser(username, email);
		userService.sendActivationRequest(userQid);
		
		return userQid;
	}
	
	//////////////////
	// User updates //
	//////////////////
	
	public static class UserAlreadySuspended extends RuntimeException {
		private static final long serialVersionUID = -2790944534860129478L;

		public final Qid userId;
		public UserAlreadySuspended(Qid userId) {
			this.userId = userId;
		}
	}
	
	/*
	 * User must not be suspended already.
	 */
	public void suspendUser(Qid userId) {

		final UserPwdData user = dao.get().getExistingUserFromId(userId);
		if (user.getStatus().equals(User.Status.SUSPENDED)) {
			throw new UserAlreadySuspended(user.getId());
		}
		
		// Any other status, NON_ACTIVATED included, becomes SUSPENDED.
		user.setStatus(User.Status.SUSPENDED);
		dao.get().updateStatus(user);
	}
	
	public static class UserIsNotSuspended extends RuntimeException {
		private static final long serialVersionUID = 7995212218944423017L;

		public final Qid userId;
		public UserIsNotSuspended(Qid userId) {
			this.userId = userId;
		}
	}
	
	/*
	 * User must be suspended to be resumed.
	 */
	public void reactivateUser(Qid userId) {

		final UserPwdData user = dao.get().getExistingUserFromId(userId);
		if (!user.getStatus().equals(User.Status.SUSPENDED)) {
			throw new UserIsNotSuspended(user.getId());
		}
		
		// A user suspended while NON_ACTIVATED still has the empty password and comes back
		// NON_ACTIVATED; any other comes back VALID.
		user.setStatus(user.getPassword().isEmpty() ? User.Status.NON_ACTIVATED : User.Status.VALID);
		dao.get().updateStatus(user);
	}

}
