/*
 * Starts one TestServer with multi-login, a session-start listener, insecure mode and a filter map
 * that puts QTS_AUTHC on every path, then checks each option over HTTP.
 */
package com.evnedor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnedor.login.business.UserPwdDao;
import com.evnedor.login.shiro.QtsShiroWebModule;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Key;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionListenerAdapter;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The LoginFeature.Builder options, on one example host that uses them all.
 */
public class VariantsTest {

    /**
     * The count is static because withListener receives the class rather than an instance, so the
     * test can only read it through a static field.
     */
    public static class StartCounter extends SessionListenerAdapter {
        static final AtomicInteger STARTED = new AtomicInteger();

        @Override
        public void onStart(Session session) {
            STARTED.incrementAndGet();
        }
    }

    @ClassRule
    public static final TestServer server = new TestServer(TestServer.builder()
            .userCanMultilog()
            .withListener(StartCounter.class)
            .insecure()
            .withFilter(ImmutableMap.<String, Key<?>[]>of("/**", new Key<?>[] {QtsShiroWebModule.QTS_AUTHC})));

    @Test
    public void withMultilogBothSessionsStayAndTheListenerHearsThem() throws Exception {
        // Takes a baseline because the counter is shared with the other tests in this class, which
        // can run in any order; hence the >= check below.
        final int started = StartCounter.STARTED.get();
        final String first = server.loggedIn("admin", "admin-secret");
        final String second = server.loggedIn("admin", "admin-secret");
        assertEquals(200, server.get("/api/principal/getPostLoginUser", first).status);
        assertEquals(200, server.get("/api/principal/getPostLoginUser", second).status);
        assertTrue(StartCounter.STARTED.get() >= started + 2);
    }

    @Test
    public void insecureTakesTheBase64OfTheStoredHash() throws Exception {
        final String hash = server.injector.getInstance(UserPwdDao.class).getUserFromUsername("admin").getPassword();
        // Sends the third ':'-separated part of the stored password as the password, and expects
        // the login to succeed with 200.
        assertEquals(200, server.login("admin", hash.split(":")[2]).status);
    }

    @Test
    public void theGivenFiltersReplaceTheDefaults() throws Exception {
        // Because the given map replaces the defaults, this path is also under QTS_AUTHC, so an
        // anonymous POST gets 401.
        assertEquals(401, server.postText("/api/pub/principal/forgotPassword", null, "admin@example.com").status);
        // A logged-in GET passes the filter and finds no handler for this path, so it gets 404
        // rather than 401.
        assertEquals(404, server.get("/priv/anything", server.loggedIn("admin", "admin-secret")).status);
    }
}
