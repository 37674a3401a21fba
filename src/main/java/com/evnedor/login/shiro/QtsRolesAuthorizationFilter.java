/*
 * Role-check filter that keeps the inherited denial handling and only adds a warning with the
 * principal and the requested URL.
 */
package com.evnedor.login.shiro;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authz.RolesAuthorizationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QtsRolesAuthorizationFilter extends RolesAuthorizationFilter {

	private static final Logger LOG = LoggerFactory.getLogger(QtsRolesAuthorizationFilter.class);


	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws IOException {
		// The inherited call sets the response first; the logged principal may be null when nobody
		// is logged in.
		boolean result = super.onAccessDenied(request, response);
		Subject subject = getSubject(request, response);
		LOG.warn("Non-authorized user {} trying to call: {}", subject.getPrincipal(), ((HttpServletRequest) request).getRequestURL());
		return result;
	}

}
