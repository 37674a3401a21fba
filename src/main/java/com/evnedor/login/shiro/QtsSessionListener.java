/*
 * Logs session start, stop and timeout together with the principals stored in the session.
 */
package com.evnedor.login.shiro;

import com.evnedor.login.business.LoginService;

import javax.inject.Inject;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionListener;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QtsSessionListener implements SessionListener {

	private static final Logger LOG = LoggerFactory.getLogger(QtsSessionListener.class);

	private final LoginService loginService;

	@Inject
	public QtsSessionListener(LoginService loginService) {
		this.loginService = loginService;
	}

	@Override
	public void onStart(Session session) {
		LOG.info("Session started for user: {}", getUserId(session));
	}

	@Override
	public void onStop(Session session) {
		LOG.info("Session ended for user: {}", getUserId(session));
	}

	@Override
	public void onExpiration(Session session) {
		LOG.info("Session timed-out for user: {}", getUserId(session));
	}

	/**
	 * Reads the principal collection Shiro stores under PRINCIPALS_SESSION_KEY. It is null when no
	 * subject has logged in on that session, and the log then shows null.
	 */
	private Object getUserId(Session session) {
		return session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
	}

}
