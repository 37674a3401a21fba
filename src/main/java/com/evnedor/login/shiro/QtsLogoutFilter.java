/*
 * Logout filter that logs who is leaving and answers with status 200 instead of redirecting.
 */
package com.evnedor.login.shiro;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.LogoutFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QtsLogoutFilter extends LogoutFilter {
	private static final Logger LOG = LoggerFactory.getLogger(QtsLogoutFilter.class);

	@Inject QtsSessionDao sessionDao;
	
	@Override
	protected boolean preHandle(ServletRequest request, ServletResponse response) throws Exception {
		Subject subject = SecurityUtils.getSubject();
		if (subject.isAuthenticated()) {
			LOG.info("User logging out: {}", subject.getPrincipal());
			// Minus one because this runs before the inherited preHandle removes the session from
			// the principal map.
			LOG.info("Number of connected users after logout: " + (sessionDao.getNbConnectedUsers()-1));
		}
		return super.preHandle(request, response);
	}
	
	/**
	 * Only sets 200 and writes no Location header, so the redirect URL is ignored.
	 */
	@Override
	 protected void issueRedirect(ServletRequest request, ServletResponse response, String redirectUrl) throws Exception {
		((HttpServletResponse)response).setStatus(HttpServletResponse.SC_OK);
	 }
}
