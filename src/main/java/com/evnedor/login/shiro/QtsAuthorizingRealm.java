/*
 * Shiro realm that checks a username and password through LoginService and authorizes by loading
 * role names for the user id. On success the principal is the user's Qid, which
 * doGetAuthorizationInfo casts back to look up roles. When multi-login is off, a session already
 * stored for the same principal in QtsSessionDao is stopped before the new login completes.
 * LoginFailed reasons are logged and turned into AuthenticationException messages.
 */
package com.evnedor.login.shiro;

import com.evnedor.login.business.LoginService;
import com.evnedor.login.business.RoleDao;
import com.evnedor.stack.utils.Qid;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QtsAuthorizingRealm extends AuthorizingRealm {
	public static final String USER_CAN_MULTILOG_BOOL = "login.userCanMultilog";

	
	private static final Logger LOG = LoggerFactory.getLogger(QtsAuthorizingRealm.class);

	@Inject LoginService loginService;
	@Inject QtsSessionDao sessionDao;
	@Inject RoleDao roleDao;
	/**
	 * Injected under the name USER_CAN_MULTILOG_BOOL; false means one session per user.
	 */
	@Inject @Named(QtsAuthorizingRealm.USER_CAN_MULTILOG_BOOL) boolean canMultilog;

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		UsernamePasswordToken upToken = (UsernamePasswordToken) token;
		Qid userId;
		try {
			// A token with no password is passed as an empty char array instead of null.
			userId = loginService.getAuthenticUserId(upToken.getUsername(), upToken.getPassword() == null ? new char[0] : upToken.getPassword());
		} catch (LoginService.LoginFailed e) {
			// handleLoginFailure returns the exception so it can be thrown here, which lets the
			// compiler see that userId is assigned on every path past the try.
			throw handleLoginFailure(upToken.getUsername(), e);
		}
		
		
		if (!canMultilog) {
			Session otherSession = sessionDao.getSessionByPrincipal(userId);
	
			if (otherSession != null) {
				LOG.info("Invalidating previous session from the same user: {}", userId);
				// There is no +1 here: the old session is still counted, and the new one takes its
				// place in the principal map, so the count after login is unchanged.
				LOG.info("Number of connected users after login: " + sessionDao.getNbConnectedUsers());
				otherSession.stop();
			} else {
				LOG.info("Number of connected users after login: " + (sessionDao.getNbConnectedUsers() + 1));
			}
		} else {
			LOG.info("Number of connected users after login: " + (sessionDao.getNbConnectedUsers() + 1));
		}
		
		LOG.info("User authenticating: {}", userId);
		// The credentials returned are the token's own password; getAuthenticUserId has already
		// checked the password.
		return new SimpleAuthenticationInfo(userId, upToken.getPassword(), getName());
	}

	private AuthenticationException handleLoginFailure(String usedUsername, LoginService.LoginFailed e) {
		String message = e.getMessage();
		switch (e.reason) {
		case USER_NOT_FOUND:
			LOG.warn("Non-existing user trying to authenticating: {}", usedUsername);
			// Unknown usernames get the message WRONG_CREDENTIALS instead of the exception's own
			// message.
			message = "WRONG_CREDENTIALS";
			break;
		case LOCKED_USER:
			LOG.warn("Locked user trying to authenticating: {}", e.userId);
			break;
		case NON_ACTIVATED_USER:
			LOG.warn("Non validated user trying to authenticating: {}", e.userId);
			break;
		case WRONG_CREDENTIALS:
			LOG.warn("User trying to authenticating with wrong password: {}", e.userId);
			break;
		default:
			throw new IllegalStateException("Missing Login failure case: " + e.reason);
		}
		if (e.accountHasBeenLocked) {
			LOG.warn("Locking user: {}", e.userId);
		}
		return new AuthenticationException(message);
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		Qid userId = (Qid) principals.getPrimaryPrincipal();
		Set<String> roles = roleDao.getRolesFromUser(userId);
			
		
		return new SimpleAuthorizationInfo(roles);
	}
}
