/*
 * Drives the login module's main jobs over HTTP against one example host: login, the post-login
 * user, password and language changes, the admin user endpoints, session handling, log lines and
 * the hash tool. stored reads rows straight from UserPwdDao to check effects the API does not
 * return.
 */
package com.evnedor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evnedor.login.TestServer.Reply;
import com.evnedor.login.business.CreateHashedPassword;
import com.evnedor.login.business.User;
import com.evnedor.login.business.UserPwdDao;
import com.evnedor.login.business.UserPwdData;
import com.evnedor.stack.utils.Qid;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The module's jobs, through the example host as it starts.
 */
public class LoginJobsTest {

    /**
     * One server serves every test in the class and keeps its database between them, so the tests
     * create users under distinct names.
     */
    @ClassRule
    public static final TestServer server = new TestServer(TestServer.builder());

    private static Map<?, ?> postLoginUser(String cookie) throws Exception {
        final Reply reply = server.get("/api/principal/getPostLoginUser", cookie);
        assertEquals(200, reply.status);
        // The body is parsed into a plain Map, so JSON property names can be checked as keys.
        return new ObjectMapper().readValue(reply.body, Map.class);
    }

    private static UserPwdData stored(Qid id) {
        return server.injector.getInstance(UserPwdDao.class).getExistingUserFromId(id);
    }

    @Test
    public void loginAnswersASessionOrWrongCredentials() throws Exception {
        final Reply ok = server.login("admin", "admin-secret");
        assertEquals(200, ok.status);
        assertNotNull(ok.cookie);

        final Reply wrong = server.login("admin", "not-the-password");
        // The login refusal body is the bare name, unlike the JSON-quoted refusals of the /api
        // endpoints.
        assertEquals(401, wrong.status);
        assertEquals("WRONG_CREDENTIALS", wrong.body);
    }

    @Test
    public void postLoginUserIsTheAdmin() throws Exception {
        final Map<?, ?> user = postLoginUser(server.loggedIn("admin", "admin-secret"));
        assertEquals(TestServer.ADMIN_ID, user.get("id"));
        assertEquals("admin", user.get("username"));
        assertEquals(true, user.get("isAdmin"));
        // The post-login user must carry no password key at all.
        assertEquals(false, user.containsKey("password"));
    }

    @Test
    public void changePassword() throws Exception {
        server.createValidUser("carol", "carol-secret");
        final String cookie = server.loggedIn("carol", "carol-secret");

        final Reply wrong = server.post("/api/principal/changePassword", cookie, "oldPassword=bad-secret&newPassword=carol-new-secret");
        assertEquals(400, wrong.status);
        assertEquals("\"WRONG_CURRENT_PASSWORD\"", wrong.body);

        final Reply ok = server.post("/api/principal/changePassword", cookie, "oldPassword=carol-secret&newPassword=carol-new-secret");
        assertEquals(200, ok.status);
        assertEquals("\"\"", ok.body);
        // Both logins after the change show that the new hash replaced the old one.
        assertEquals(200, server.login("carol", "carol-new-secret").status);
        assertEquals(401, server.login("carol", "carol-secret").status);
    }

    @Test
    public void changeLanguage() throws Exception {
        server.createValidUser("dave", "dave-secret");
        final String cookie = server.loggedIn("dave", "dave-secret");
        // changeLanguage answers 204 with no body; the new language shows in the next post-login
        // user.
        assertEquals(204, server.postText("/api/principal/changeLanguage", cookie, "fr_FR").status);
        assertEquals("fr_FR", postLoginUser(cookie).get("language"));
    }

    @Test
    public void adminListsTheUsers() throws Exception {
        final Reply reply = server.get("/api/admin/users", server.loggedIn("admin", "admin-secret"));
        assertEquals(200, reply.status);
        assertTrue(reply.body, reply.body.contains("\"username\":\"admin\""));
    }

    @Test
    public void adminActsOnACreatedUser() throws Exception {
        // A created user is not activated and already has a code; asking for activation again must
        // replace it.
        final Qid id = server.createUser("erin");
        final String firstCode = server.code(id);
        final String cookie = server.loggedIn("admin", "admin-secret");

        assertEquals(200, server.postText("/api/admin/sendActivationRequest", cookie, id.toString()).status);
        assertNotEquals(firstCode, server.code(id));

        assertEquals(200, server.postText("/api/admin/changeUserEmail/" + id, cookie, "erin@example.net").status);
        assertEquals("erin@example.net", stored(id).getEmail());

        assertEquals(200, server.post("/api/admin/suspend/" + id, cookie, "").status);
        assertEquals(User.Status.SUSPENDED, stored(id).getStatus());

        // Reactivating a never-activated user brings it back to NON_ACTIVATED, not to VALID.
        assertEquals(200, server.post("/api/admin/reactivate/" + id, cookie, "").status);
        assertEquals(User.Status.NON_ACTIVATED, stored(id).getStatus());
    }

    @Test
    public void withoutTheCookieTheApiAnswers401() throws Exception {
        assertEquals(401, server.get("/api/principal/getPostLoginUser", null).status);
    }

    @Test
    public void privIsForbidden() throws Exception {
        // Even the admin gets 403 under /priv.
        assertEquals(403, server.get("/priv/anything", server.loggedIn("admin", "admin-secret")).status);
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        final String cookie = server.loggedIn("admin", "admin-secret");
        assertEquals(200, server.post("/logout", cookie, "").status);
        // After logout the same cookie is refused with 401.
        assertEquals(401, server.get("/api/principal/getPostLoginUser", cookie).status);
    }

    @Test
    public void logLinesNameTheUser() throws Exception {
        final String cookie = server.loggedIn("admin", "admin-secret");
        final String log = TestServer.output(() -> postLoginUser(cookie));
        // Each log line written during the request names the logged-in user's id before the logger
        // name.
        assertTrue(log, log.contains("[User: " + TestServer.ADMIN_ID + "] com.evnedor.login.api.PrincipalApi - Get user"));
    }

    @Test
    public void createHashedPasswordPrintsAHashThatLogsIn() throws Exception {
        final InputStream in = System.in;
        // System.in is swapped for one typed line and restored in finally, so other tests keep the
        // real input.
        System.setIn(new ByteArrayInputStream("hashed-secret\n".getBytes(StandardCharsets.UTF_8)));
        final String[] lines;
        try {
            // The tool's last printed line is taken as the hash.
            lines = TestServer.output(() -> CreateHashedPassword.main(new String[0])).trim().split("\n");
        } finally {
            System.setIn(in);
        }
        final UserPwdData user = stored(server.createValidUser("frank", "frank-secret"));
        user.setPassword(lines[lines.length - 1]);
        // Login with the typed password works only if the tool hashed with the salt this host
        // uses.
        server.injector.getInstance(UserPwdDao.class).updatePassword(user);

        assertEquals(200, server.login("frank", "hashed-secret").status);
    }
}
