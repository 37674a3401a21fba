/*
 * Shiro form-login filter for clients that expect status codes instead of redirects. Success
 * answers 200, failure answers 401 with the exception message as the body, and unauthenticated
 * calls outside the login URL get a bare 401. OPTIONS requests always pass, and a login request
 * from a subject that is already authenticated first logs that subject out.
 */
package com.evnedor.login.shiro;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QtsFormAuthenticationFilter extends FormAuthenticationFilter {
	
	private static final Logger LOG = LoggerFactory.getLogger(QtsFormAuthenticationFilter.class);

	public QtsFormAuthenticationFilter() {
		super();
		setLoginUrl("/login");
	}

	/**
	 * Final because the constructor calls it; a subclass override would run before the subclass is
	 * initialized.
	 */
	@Override
	public final void setLoginUrl(String loginUrl) {
		// sets login url to be handled by this filter
		super.setLoginUrl(loginUrl);
	}

	@Override
	protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
		return super.isAccessAllowed(request, response, mappedValue) || "OPTIONS".equals(WebUtils.toHttp(request).getMethod());
	}

	@Override
	protected void saveRequestAndRedirectToLogin(ServletRequest request, ServletResponse response) throws IOException {
		// Only the login URL keeps the inherited save-and-redirect; any other path gets 401 with
		// no redirect.
		if (isLoginRequest(request, response)) {
			super.saveRequestAndRedirectToLogin(request, response);
		} else {
			LOG.warn("Non-authenticated user trying to call: {}", ((HttpServletRequest) request).getRequestURL());
			((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	@Override
	protected boolean onLoginSuccess(AuthenticationToken token, Subject subject, ServletRequest request, ServletResponse response) throws Exception {
		LOG.info("User Agent: " + ((HttpServletRequest) request).getHeader("User-Agent"));
		subject.getSession().setAttribute("username", ((UsernamePasswordToken)token).getUsername());
		((HttpServletResponse) response).setStatus(HttpServletResponse.SC_OK);
		// Returning false ends the filter chain, so the client receives only the 200 status
		// instead of the inherited redirect.
		return false;
	}

	@Override
	protected boolean onLoginFailure(AuthenticationToken token, AuthenticationException e, ServletRequest request, ServletResponse response) {
		setFailureAttribute(request, e);
		((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		// The body is the exception text, for example WRONG_CREDENTIALS from the realm for an
		// unknown user.
		try {
			((HttpServletResponse) response).getWriter().append(e.getMessage());
		} catch (IOException e1) {
			throw new UncheckedIOException(e1);
		}
		if (e.getCause() != null) {
			LOG.error("An error occured during authentication process", e.getCause());
		}
		return false;
	}

	@Override
	public boolean onPreHandle(ServletRequest request, ServletResponse response, Object mappedValue) throws Exception {
		// Intercepts the login requests from the same sessions, and invalidate
		// current login.
		if (isAccessAllowed(request, response, mappedValue)) {
			// isAccessAllowed is true for authenticated subjects and for any OPTIONS request, so
			// an OPTIONS call to the login URL also triggers this logout.
			if (isLoginRequest(request, response)) {
				Subject subject = getSubject(request, response);
				LOG.info("Invalidating previous session from the same browser: {}", subject.getPrincipal());
				subject.logout();
			}
		}
		return super.onPreHandle(request, response, mappedValue);
	}

}
