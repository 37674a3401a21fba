package com.evnedor.login.shiro;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.binder.AnnotatedBindingBuilder;
import com.google.inject.name.Names;
import com.evnedor.login.business.LoginService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletContext;

import org.apache.shiro.guice.web.ShiroWebModule;
import org.apache.shiro.session.SessionListener;
import org.apache.shiro.session.mgt.SessionManager;
import org.apache.shiro.web.filter.PathMatchingFilter;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;

/**
 * The Class QtsShiroWebModule.
 */
@SuppressWarnings("javadoc")
public class QtsShiroWebModule extends ShiroWebModule {

    /** The Constant QTS_AUTHC. */
    public static final Key<QtsFormAuthenticationFilter> QTS_AUTHC =                                   Key.get(QtsFormAuthenticationFilter.class);

    /** The Constant QTS_ROLES. */
    public static final Key<QtsRolesAuthorizationFilter> QTS_ROLES =                                   Key.get(QtsRolesAuthorizationFilter.class);

    /** The Constant QTS_PRIV. */
    public static final Key<QtsPrivateFilter> QTS_PRIV =                                               Key.get(QtsPrivateFilter.class);

    /** The Constant QTS_LOGOUT. */
    public static final Key<QtsLogoutFilter> QTS_LOGOUT =                                              Key.get(QtsLogoutFilter.class);

    /** The filters. */
    private final Map<String, Key<?>[]> filters;

    /** The properties. */
    private final Properties properties;

    /**
     * Instantiates a new qts shiro web module.
     *
     * @param properties the properties
     * @param servletContext the servlet context
     * @param filters the filters
     */
    public QtsShiroWebModule(final Properties properties, final ServletContext servletContext, final Map<String, Key<?>[]> filters) {
        super(servletContext);
        this.filters = filters;
        this.properties = properties;
    }

    /**
     * Binds default session timeout and validation interval when they are not configured,
     * binds the realm and adds the configured filter chains.
     */
    @Override
    protected void configureShiroWeb() {
        // 1200000 ms is 20 minutes. The default is bound only when the property is missing.
        if (this.properties.getProperty("shiro.globalSessionTimeout") == null) {
            bindConstant().annotatedWith(Names.named("shiro.globalSessionTimeout")).to(1200000L);
        }
        if (this.properties.getProperty("shiro.sessionValidationInterval") == null) {
            bindConstant().annotatedWith(Names.named("shiro.sessionValidationInterval")).to(1200000L);
        }

        bindRealm().to(QtsAuthorizingRealm.class).asEagerSingleton();

        // load the filters
        for (final Map.Entry<String, Key<?>[]> entry : this.filters.entrySet()) {
            // Chains are added in map iteration order and Shiro uses the first chain whose path
            // matches, so the map's ordering decides precedence. The raw Key[] cast is needed
            // because the map values are Key<?>[].
            addFilterChain(entry.getKey(), (Key[]) entry.getValue());
        }


    }

    /**
     * Binds the session manager.
     */
    @Override
    protected void bindSessionManager(final AnnotatedBindingBuilder<SessionManager> bind) {
        bind.to(QtsSessionManager.class).asEagerSingleton();
    }

    /**
     * Gets the qs session dao.
     *
     * @param sessionManager the session manager
     * @return the qs session dao
     */
    @Provides
    @Inject
    protected QtsSessionDao getQsSessionDao(final SessionManager sessionManager) {
        // The casts hold only because bindSessionManager binds QtsSessionManager, which always
        // installs a QtsSessionDao; binding any other session manager or DAO makes this fail with
        // a ClassCastException.
        return (QtsSessionDao)((DefaultWebSessionManager)sessionManager).getSessionDAO();
    }


    /**
     * Session manager using a QtsSessionDao, the login session listener and the configured timeouts.
     */
    private static class QtsSessionManager extends DefaultWebSessionManager {

        /**
         * Instantiates a new qts session manager.
         *
         * @param sessionListeners the session listeners
         * @param authService the auth service
         * @param globalSessionTimeout the global session timeout
         * @param timeout the session validation interval
         */
        @Inject
        QtsSessionManager(final Provider<List<SessionListener>> sessionListeners,
                          final LoginService authService,
                          @Named("shiro.globalSessionTimeout") final long globalSessionTimeout,
                          @Named("shiro.sessionValidationInterval") final long timeout) {
            final List<SessionListener> listeners = new ArrayList<>();
            // The login listener goes first, ahead of the injected listeners, so it is notified
            // before them. setSessionListeners replaces any earlier list.
            listeners.add(new QtsSessionListener(authService));
            listeners.addAll(sessionListeners.get());
            setSessionListeners(listeners);
            setSessionDAO(new QtsSessionDao());
            setGlobalSessionTimeout(globalSessionTimeout);
            // Both values are in milliseconds.
            setSessionValidationInterval(timeout);

        }

    }

    /**
     * Public access to the protected static config helper, so filter keys with settings can be
     * built when assembling the filters map outside this module.
     */
    public static <T extends PathMatchingFilter> Key<T> configFilter(final Key<T> baseKey, final String configValue) {
        return ShiroWebModule.config(baseKey, configValue);
    }

}
