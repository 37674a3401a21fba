/*
 * Tests the rules beneath the jobs on one shared example host: why a login is refused, lock
 * timing, session takeover, access limits, hash format, password length, and the refusals of
 * AdminService, the admin API and UserPwdDao. Most checks call the services and DAO from the
 * injector directly rather than through HTTP.
 */
package com.evnedor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.evnedor.example.ExampleApp;
import com.evnedor.login.TestServer.Reply;
import com.evnedor.login.business.AdminService;
import com.evnedor.login.business.HashedString;
import com.evnedor.login.business.SecureStringHasher;
import com.evnedor.login.business.User;
import com.evnedor.login.business.UserPwdDao;
import com.evnedor.login.business.UserPwdData;
import com.evnedor.login.business.UserService;
import com.evnedor.stack.utils.Qid;
import com.google.common.base.Strings;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The rules under the jobs, on the example host with the default LoginFeature.
 */
public class RulesTest {

    @ClassRule
    public static final TestServer server = new TestServer(TestServer.builder());

    private static UserPwdDao dao() {
        return server.injector.getInstance(UserPwdDao.class);
    }

    private static AdminService adminService() {
        return server.injector.getInstance(AdminService.class);
    }

    /**
     * A refused login answers 401 with the bare reason as body.
     */
    private static void assertLoginRefused(String reason, String username, String password) throws Exception {
        final Reply reply = server.login(username, password);
        assertEquals(401, reply.status);
        assertEquals(reason, reply.body);
    }

    @Test
    public void loginRefusals() throws Exception {
        // An unknown username gives the same reason as a wrong password.
        assertLoginRefused("WRONG_CREDENTIALS", "nobody", "some-secret");

        final Qid kim = adminService().createNonActivatedUser("kim", "kim@example.com");
        // A user who is not activated is refused as NON_ACTIVATED_USER, here with an empty
        // password.
        assertLoginRefused("NON_ACTIVATED_USER", "kim", "");
        adminService().suspendUser(kim);
        // Suspending and then reactivating a never-activated user leaves it not activated.
        adminService().reactivateUser(kim);
        assertLoginRefused("NON_ACTIVATED_USER", "kim", "");
        final Qid leo = server.createValidUser("leo", "leo-secret");
        adminService().suspendUser(leo);
        // A suspended valid user gets the same NON_ACTIVATED_USER reason, and reactivation lets it
        // log in again.
        assertLoginRefused("NON_ACTIVATED_USER", "leo", "leo-secret");
        adminService().reactivateUser(leo);
        assertEquals(200, server.login("leo", "leo-secret").status);

        final Qid id = server.createValidUser("mia", "mia-secret");
        // Eight wrong passwords each still answer WRONG_CREDENTIALS; the ninth try, with the right
        // password, is refused as LOCKED_USER.
        for (int attempt = 1; attempt <= 8; attempt++) {
            assertLoginRefused("WRONG_CREDENTIALS", "mia", "wrong-secret");
        }
        assertLoginRefused("LOCKED_USER", "mia", "mia-secret");

        final UserPwdData user = dao().getExistingUserFromId(id);
        // A lock 21 minutes old no longer holds: login succeeds and the failed-attempt count is
        // back to 0.
        user.setLockedSince(LocalDateTime.now(ZoneOffset.UTC).minusMinutes(21));
        dao().updateLockedState(user);
        assertEquals(200, server.login("mia", "mia-secret").status);
        assertEquals(0, dao().getExistingUserFromId(id).getFailedAttempts());
    }

    @Test
    public void aSecondLoginEndsTheFirstSession() throws Exception {
        server.createValidUser("ned", "ned-secret");
        final String first = server.loggedIn("ned", "ned-secret");
        final String second = server.loggedIn("ned", "ned-secret");
        // Only the newest session of a user stays valid.
        assertEquals(401, server.get("/api/principal/getPostLoginUser", first).status);
        assertEquals(200, server.get("/api/principal/getPostLoginUser", second).status);
    }

    @Test
    public void aLoginInARememberedSessionTakesItOver() throws Exception {
        server.createValidUser("vic", "vic-secret");
        server.createValidUser("wes", "wes-secret");
        final String cookies = server.post("/login", null, "username=vic&password=vic-secret&rememberMe=true").cookie;
        // Keeps only the rememberMe=... pair from the reply's cookies.
        final String remembered = cookies.replaceAll(".*(rememberMe=[^;]*).*", "$1");
        // A request with only the remembered cookie yields a session cookie; both are sent
        // together from here on.
        final String session = server.get("/api/principal/getPostLoginUser", remembered).cookie + "; " + remembered;
        assertEquals(200, server.post("/login", session, "username=wes&password=wes-secret").status);
        // Logging in as another user inside that remembered session succeeds, and the session
        // still answers 200.
        assertEquals(200, server.get("/api/principal/getPostLoginUser", session).status);
    }

    @Test
    public void access() throws Exception {
        server.createValidUser("olga", "olga-secret");
        // A logged-in user without the admin role gets 401, not 403, on admin endpoints.
        assertEquals(401, server.get("/api/admin/users", server.loggedIn("olga", "olga-secret")).status);
        // An OPTIONS request needs no cookie and answers 204.
        assertEquals(204, server.call("OPTIONS", "/api/principal/getPostLoginUser", null, null, null).status);
    }

    @Test
    public void theStoredHashIsNoPasswordWithoutInsecure() throws Exception {
        final String hash = dao().getUserFromUsername("admin").getPassword();
        // The third colon-separated part of the stored hash does not work as a password.
        assertLoginRefused("WRONG_CREDENTIALS", "admin", hash.split(":")[2]);
    }

    @Test
    public void hashes() {
        // A representation needs three parts, and a third part that is not base64 is refused.
        assertThrows(HashedString.InvalidRepresentation.class, () -> HashedString.fromRepresentation("10000:c2FsdA=="));
        assertThrows(HashedString.InvalidRepresentation.class, () -> HashedString.fromRepresentation("10000:c2FsdA==:not base64!"));

        final HashedString hashed = new SecureStringHasher("another salt").hashNewString("some-secret".toCharArray());
        // A hash made with another salt does not check against the host's salt.
        assertFalse(new SecureStringHasher(ExampleApp.PRIVATE_SALT).checkString(hashed, "some-secret".toCharArray()));
    }

    @Test
    public void passwordLength() throws Exception {
        server.createValidUser("pam", "pam-secret");
        final String cookie = server.loggedIn("pam", "pam-secret");
        String current = "pam-secret";
        // Lengths 7 and 161 are refused while 8 and 160 are accepted; current follows only
        // accepted passwords, so each next oldPassword is right.
        for (int length : new int[] {7, 8, 160, 161}) {
            final String next = Strings.repeat("p", length);
            final Reply reply = server.post("/api/principal/changePassword", cookie, "oldPassword=" + current + "&newPassword=" + next);
            if (length == 7 || length == 161) {
                assertEquals(400, reply.status);
                assertEquals("\"INVALID_NEW_PASSWORD\"", reply.body);
            } else {
                assertEquals(200, reply.status);
                current = next;
            }
        }
    }

    @Test
    public void adminServiceRefusals() {
        server.createValidUser("quinn", "quinn-secret");
        // 251 characters is too long for a username.
        assertThrows(UserService.TooLongUsername.class, () -> adminService().createNonActivatedUser(Strings.repeat("q", 251), "q@example.com"));
        assertThrows(UserService.UsernameAlreadyExists.class, () -> adminService().createNonActivatedUser("quinn", "other@example.com"));
        assertThrows(UserService.InvalidEmail.class, () -> adminService().createNonActivatedUser("rose", "not-an-email"));
        // The email clash is found even with a new username.
        assertThrows(UserService.EmailAlreadyExists.class, () -> adminService().createNonActivatedUser("rose", "quinn@example.com"));
        // None of the refused calls left a user row behind.
        assertNull(dao().getUserFromUsername("rose"));
        assertNull(dao().getUserFromEmail("q@example.com"));

        final Qid id = server.createValidUser("sam", "sam-secret");
        // Reactivating a user who is not suspended, or suspending twice, throws.
        assertThrows(AdminService.UserIsNotSuspended.class, () -> adminService().reactivateUser(id));
        adminService().suspendUser(id);
        assertThrows(AdminService.UserAlreadySuspended.class, () -> adminService().suspendUser(id));
    }

    @Test
    public void adminApiRefusals() throws Exception {
        final Qid id = server.createValidUser("tom", "tom-secret");
        final String cookie = server.loggedIn("admin", "admin-secret");
        // Sending an activation request for an already valid user is refused.
        assertEquals(400, server.postText("/api/admin/sendActivationRequest", cookie, id.toString()).status);
        assertEquals(400, server.postText("/api/admin/changeUserEmail/" + id, cookie, "not-an-email").status);
        // An email already used by another user is refused, as is a malformed one.
        assertEquals(400, server.postText("/api/admin/changeUserEmail/" + id, cookie, "admin@example.com").status);
    }

    @Test
    public void daoLookupsAndCreation() {
        // Lookups by an unknown id throw UserNotFound rather than returning null.
        assertThrows(UserPwdDao.UserNotFound.class, () -> dao().userForcedToChangePassword(Qid.random()));
        assertThrows(UserPwdDao.UserNotFound.class, () -> dao().getExistingUserFromId(Qid.random()));

        final UserPwdData user = new UserPwdData();
        user.setId(Qid.random());
        user.setStatus(User.Status.VALID);
        user.setUsername("uma");
        user.setEmail("uma@example.com");
        user.setPassword("");
        dao().createUser(user);
        assertEquals("uma", dao().getExistingUserFromId(user.getId()).getUsername());
        // forceChangePassword was never set, so the new row reads false.
        assertFalse(dao().userForcedToChangePassword(user.getId()));
    }
}
