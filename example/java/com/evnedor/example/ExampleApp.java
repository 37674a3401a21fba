package com.evnedor.example;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.collect.ImmutableMap;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.ServletModule;
import com.evnedor.login.LoginFeature;
import com.evnedor.login.mappers.RoleMapper;
import com.evnedor.login.mappers.UserPwdMapper;
import com.evnedor.stack.features.Feature;
import com.evnedor.stack.features.MailFeature;
import com.evnedor.stack.features.ServletModuleConfig;
import com.evnedor.stack.utils.Qid;
import com.evnedor.stack.utils.QidTypeHandler;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.mybatis.guice.MyBatisModule;
import org.mybatis.guice.datasource.builtin.PooledDataSourceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example host: it assembles MailFeature and LoginFeature over an in-memory HSQLDB and serves
 * them with Jetty on localhost.
 */
public class ExampleApp {

    private static final Logger LOG = LoggerFactory.getLogger(ExampleApp.class);

    /**
     * The salt CreateHashedPassword uses, so that the hashes it prints log in here.
     */
    public static final String PRIVATE_SALT = "PRIVATE_SALT_PLACEHOLDER";

    /**
     * Counts calls to start so each one names its own in-memory database: the first call uses
     * jdbc:hsqldb:mem:example1, the second example2, and servers started in one JVM do not share
     * tables.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        // The port comes from the system property port, 8080 when unset; join then blocks until
        // the server stops.
        final Injector injector = start(Integer.getInteger("port", 8080),
                new LoginFeature.Builder(PRIVATE_SALT, ExampleUserDao.class).build());
        injector.getInstance(Server.class).join();
    }

    /**
     * Starts the server on localhost (port 0 takes a free one). The returned injector holds the
     * services and the Jetty Server, to read its port and to stop it.
     */
    public static Injector start(int port, LoginFeature loginFeature) throws Exception {
        final List<Feature> features = Arrays.asList(new MailFeature(), loginFeature);
        // Every feature sees the whole list before any module is built, so whatever
        // discoverSynergies records is in place for buildModule below.
        for (Feature feature : features) {
            feature.discoverSynergies(features);
        }

        // One Properties object has three readers: the features' buildModule and
        // buildServletConfig, and Names.bindProperties below, which makes each key injectable by
        // name, the way PooledDataSourceProvider reads the JDBC.* keys.
        final Properties config = new Properties();
        config.setProperty("JDBC.driver", "org.hsqldb.jdbc.JDBCDriver");
        config.setProperty("JDBC.url", "jdbc:hsqldb:mem:example" + DATABASES.incrementAndGet());
        config.setProperty("JDBC.username", "SA");
        config.setProperty("JDBC.password", "");

        // Binding to localhost keeps the host off other interfaces; port 0 lets the OS choose, and
        // the chosen port is read back at the log line.
        final Server server = new Server(new InetSocketAddress("localhost", port));
        final ServletContextHandler context = new ServletContextHandler();
        server.setHandler(context);
        final ServletContext servletContext = context.getServletContext();

        final List<Module> modules = new ArrayList<>();
        final List<ServletModuleConfig> servletConfigs = new ArrayList<>();
        for (Feature feature : features) {
            modules.add(feature.buildModule(config, servletContext));
            feature.buildServletConfig(config, servletContext).ifPresent(servletConfigs::add);
        }
        modules.add(new MyBatisModule() {
            @Override
            protected void initialize() {
                environmentId("example");
                bindDataSourceProviderType(PooledDataSourceProvider.class);
                bindTransactionFactoryType(JdbcTransactionFactory.class);
                addMapperClass(UserPwdMapper.class);
                addMapperClass(RoleMapper.class);
                addMapperClass(ExampleUserDao.class);
                handleType(Qid.class).with(QidTypeHandler.class);
            }
        });
        modules.add(new AbstractModule() {
            @Override
            protected void configure() {
                Names.bindProperties(binder(), config);
                // Binding the already built Server lets callers of start fetch it from the
                // injector, as main does to join.
                bind(Server.class).toInstance(server);
            }
        });
        modules.add(new ServletModule() {
            @Override
            protected void configureServlets() {
                for (ServletModuleConfig servletConfig : servletConfigs) {
                    for (Map.Entry<String, Class<? extends Filter>> filter : servletConfig.getFilters().entrySet()) {
                        filter(filter.getKey()).through(filter.getValue());
                    }
                }
                bind(JacksonJsonProvider.class).in(Scopes.SINGLETON);
                serve("/api/*").with(GuiceContainer.class, ImmutableMap.of("com.sun.jersey.config.feature.DisableWADL", "true"));
            }
        });
        final Injector injector = Guice.createInjector(modules);

        // The schema runs before the seed data and both finish before Jetty starts, so no request
        // meets empty tables; the null log writer stops ScriptRunner from echoing each statement.
        try (Connection connection = injector.getInstance(DataSource.class).getConnection()) {
            final ScriptRunner runner = new ScriptRunner(connection);
            runner.setLogWriter(null);
            runScript(runner, "com/evnedor/login/schema.sql");
            runScript(runner, "seed.sql");
        }

        context.addFilter(new FilterHolder(injector.getInstance(GuiceFilter.class)), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.start();
        // The first connector is the one the Server built from its address; its local port is the
        // real one when 0 was asked.
        LOG.info("Serving on http://localhost:{}", ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        return injector;
    }

    /**
     * Reads a classpath resource as UTF-8 and closes the reader afterwards; a missing resource
     * makes start fail before Jetty is started.
     */
    private static void runScript(ScriptRunner runner, String resource) throws Exception {
        try (Reader reader = new InputStreamReader(ExampleApp.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            runner.runScript(reader);
        }
    }
}
