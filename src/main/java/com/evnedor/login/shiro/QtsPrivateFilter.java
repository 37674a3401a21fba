/*
 * Blocks every request it is mapped to: logs a warning with the URL and answers 403.
 */
package com.evnedor.login.shiro;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.servlet.AdviceFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QtsPrivateFilter extends AdviceFilter {

	private static final Logger LOG = LoggerFactory.getLogger(QtsPrivateFilter.class);

	@Override
	protected boolean preHandle(ServletRequest request, ServletResponse response) throws Exception {
		LOG.warn("Forbidden access to {}", ((HttpServletRequest) request).getRequestURL());
		((HttpServletResponse) response).setStatus(HttpServletResponse.SC_FORBIDDEN);
		// Returning false stops the chain, so no later filter or servlet writes to the response.
		return false;
	}

}
