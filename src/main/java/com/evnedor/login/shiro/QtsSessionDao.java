package com.evnedor.login.shiro;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;

import java.io.Serializable;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.session.mgt.eis.MemorySessionDAO;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.support.DefaultSubjectContext;

//Is in charge of backing up and removing sessions from the session store
public class QtsSessionDao extends MemorySessionDAO {
	/**
	 * Each principal maps to one session and each session to one principal. Storing a new session
	 * for the same principal, or a new principal for the same session, replaces the old mapping.
	 */
	private final BiMap<Object, Session> principalPerSession = Maps.synchronizedBiMap(HashBiMap.<Object, Session>create(128));

	@Override
	protected Session storeSession(Serializable id, Session session) {
		Session sessionToReturn = super.storeSession(id, session);
		Object sessionPrincipals = session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
		// Only valid sessions that already hold principals are indexed. Anonymous sessions are
		// kept by the parent but never counted.
		if (sessionPrincipals != null && ((SimpleSession)session).isValid()) {
			principalPerSession.forcePut(((SimplePrincipalCollection) sessionPrincipals).getPrimaryPrincipal(), session);
		}
		return sessionToReturn;
	}

	@Override
	public void delete(Session session) {
		super.delete(session);
		// Removes the mapping by session, through the inverse view.
		principalPerSession.inverse().remove(session);
	}

	public Session getSessionByPrincipal(Object principal) {
		return principalPerSession.get(principal);
	}

	/**
	 * Counts indexed principals, not all stored sessions.
	 */
	public int getNbConnectedUsers() {
		return principalPerSession.size();
	}
}
