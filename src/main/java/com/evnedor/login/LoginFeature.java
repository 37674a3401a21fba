/*
 * Builds the login feature for the application stack: a Guice module that binds the admin,
 * principal and public principal REST resources and the user, password and role DAOs, and installs
 * the private login and Shiro web modules. It also supplies a servlet config that puts every
 * request through Shiro's Guice filter. Builder gathers the settings, the private constructor
 * copies them into final fields, and the anonymous module built in buildModule reads those fields
 * when Guice configures it. Session listener classes stay as classes until Guice asks for the
 * listener list, and then each is created through the injector.
 */
package com.evnedor.login;

import com.google.common.collect.ImmutableMap;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.evnedor.login.api.AdminApi;
import com.evnedor.login.api.PrincipalApi;
import com.evnedor.login.api.PublicPrincipalApi;
import com.evnedor.login.business.RoleDao;
import com.evnedor.login.business.User;
import com.evnedor.login.business.UserDao;
import com.evnedor.login.business.UserPwdDao;
import com.evnedor.login.dao.MybatisRoleDao;
import com.evnedor.login.dao.MybatisUserPwdDao;
import com.evnedor.login.shiro.PrivateLoginModule;
import com.evnedor.login.shiro.QtsAuthorizingRealm;
import com.evnedor.login.shiro.QtsShiroWebModule;
import com.evnedor.stack.features.Feature;
import com.evnedor.stack.features.MailFeature;
import com.evnedor.stack.features.ServletModuleConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

import org.apache.shiro.guice.web.GuiceShiroFilter;
import org.apache.shiro.guice.web.ShiroWebModule;
import org.apache.shiro.session.SessionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFeature implements Feature {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginFeature.class);

    private static final ImmutableMap<String, Key<?>[]> DEFAULT_FILTERS = ImmutableMap.<String, Key<?>[]>of(
            "/logout", new Key[]{QtsShiroWebModule.QTS_LOGOUT},
            "/api/pub/**", new Key[]{ShiroWebModule.ANON},
            "/priv/**", new Key[]{QtsShiroWebModule.QTS_PRIV},
            "/api/admin/**", new Key[]{QtsShiroWebModule.QTS_AUTHC, QtsShiroWebModule.configFilter(QtsShiroWebModule.QTS_ROLES, RoleDao.ADMIN)},
            "/**", new Key[]{QtsShiroWebModule.QTS_AUTHC}
    );
    /**
     * The Builder's map reference is stored as is, either DEFAULT_FILTERS or the map given to
     * withFilter, and is later passed to QtsShiroWebModule.
     */
    private final Map<String, Key<?>[]> filters;
    private final Class<? extends UserDao<? extends User>> userDaoClass;
    private final Class<? extends UserPwdDao> loginDaoClass;
    private final Class<? extends RoleDao> roleDaoClass;
    /**
     * This is the Builder's own list object, not a copy.
     */
    private final List<Class<? extends SessionListener>> listeners;
    private final boolean insecure;
    private final boolean canMultilog;
    private final String privateSalt;

    private LoginFeature(Builder builder) {
        this.filters = builder.filters;
        this.userDaoClass = builder.userDaoClass;
        this.loginDaoClass = builder.loginDaoClass;
        this.roleDaoClass = builder.roleDaoClass;
        this.listeners = builder.listeners;
        this.insecure = builder.insecure;
        this.canMultilog = builder.canMultilog;
        this.privateSalt = builder.privateSalt;
    }

    @Override
    public Module buildModule(Properties config, ServletContext context) {
        return new AbstractModule() {
            @Override
            protected void configure() {
                bind(AdminApi.class);
                bind(PrincipalApi.class);
                bind(PublicPrincipalApi.class);
                // A TypeLiteral is needed to bind the generic wildcard type; it is the exact key
                // that AdminApi and PrincipalApi inject as Provider<UserDao<? extends User>>.
                bind(new TypeLiteral<UserDao<? extends User>>(){}).to(userDaoClass);
                bind(UserPwdDao.class).to(loginDaoClass);
                bind(RoleDao.class).to(roleDaoClass);
                // Publishes the multilog flag as a named constant under the key declared on
                // QtsAuthorizingRealm, so any class can inject it with @Named.
                bindConstant().annotatedWith(Names.named(QtsAuthorizingRealm.USER_CAN_MULTILOG_BOOL)).to(canMultilog);
                install(new PrivateLoginModule(privateSalt, insecure));
                install(new QtsShiroWebModule(config, context, filters));
            }

            // An unscoped @Provides method, so Guice runs it, and builds new listener instances,
            // each time a List<SessionListener> is injected; with no withListener calls the list
            // is empty.
            @Provides
            @Inject
            public List<SessionListener> buildSessionListeners(Injector injector) {
                return listeners.stream().map(injector::getInstance).collect(Collectors.toList());
            }
        };
    }

    @Override
    public Optional<ServletModuleConfig> buildServletConfig(Properties config, ServletContext context) {
        return Optional.of(ServletModuleConfig.empty().addFilter("/*", GuiceShiroFilter.class));
    }

    @Override
    public void discoverSynergies(Collection<Feature> allFeatures) {
        // Only a warning is logged when no MailFeature is present; startup carries on.
        if (!allFeatures.stream().filter(f -> f instanceof MailFeature).findAny().isPresent()) {
            LOGGER.warn("MailFeature is not present. Did you forget it?");
        }
    }

    /**
     * The constructor takes the two required values. Defaults: the MyBatis password and role DAOs,
     * no listeners, multilog off, DEFAULT_FILTERS, and insecure false through the Java field
     * default.
     */
    public static class Builder {
        private Map<String, Key<?>[]> filters = DEFAULT_FILTERS;
        private Class<? extends UserDao<? extends User>> userDaoClass;
        private Class<? extends UserPwdDao> loginDaoClass;
        private Class<? extends RoleDao> roleDaoClass;
        private List<Class<? extends SessionListener>> listeners;
        private boolean insecure;
        private boolean canMultilog;
        private String privateSalt;

        public Builder(String privateSalt, Class<? extends UserDao<? extends User>> userDaoClass) {
            this.userDaoClass = userDaoClass;
            this.loginDaoClass = MybatisUserPwdDao.class;
            this.roleDaoClass = MybatisRoleDao.class;
            this.listeners = new ArrayList<>();
            this.canMultilog = false;
            this.privateSalt = privateSalt;
        }

        /**
         * Replaces the whole default filter map rather than merging with it, so a caller who wants
         * the defaults must include them.
         */
        public Builder withFilter(Map<String, Key<?>[]> filter) {
            this.filters = filter;
            return this;
        }

        public Builder withLoginDao(Class<? extends UserPwdDao> loginDaoClass) {
            this.loginDaoClass = loginDaoClass;
            return this;
        }

        public Builder withRoleDao(Class<? extends RoleDao> roleDaoClass) {
            this.roleDaoClass = roleDaoClass;
            return this;
        }

        public Builder withListener(Class<? extends SessionListener> listener) {
            this.listeners.add(listener);
            return this;
        }

        /**
         * Sets the flag passed to PrivateLoginModule; the builder has no way to clear it again.
         */
        public Builder insecure() {
            this.insecure = true;
            return this;
        }

        public Builder userCanMultilog() {
            this.canMultilog = true;
            return this;
        }

        public LoginFeature build() {
            return new LoginFeature(this);
        }
    }
}
