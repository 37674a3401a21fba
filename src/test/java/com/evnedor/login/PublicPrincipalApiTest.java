/*
 * Exercises the pub/principal endpoints with no cookie against one shared example host: code
 * checks, activation, and forgotten and reset passwords. ageCode moves a user's code time back
 * through UserPwdDao so expiry can be tested without waiting.
 */
package com.evnedor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evnedor.login.TestServer.Reply;
import com.evnedor.login.business.UserPwdDao;
import com.evnedor.login.business.UserPwdData;
import com.evnedor.stack.utils.Qid;

import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The anonymous account endpoints, without logging in.
 */
public class PublicPrincipalApiTest {

    @ClassRule
    public static final TestServer server = new TestServer(TestServer.builder());

    private static Reply activate(String code, boolean termsAccepted, String password) throws Exception {
        // Only the code is URL-encoded; passwords go as they are, so test passwords keep to
        // characters that need no escaping.
        return server.post("/api/pub/principal/activateUser",
                null, "registrationCode=" + URLEncoder.encode(code, "UTF-8") + "&termsAccepted=" + termsAccepted + "&password=" + password);
    }

    private static Reply reset(String code, String newPassword) throws Exception {
        return server.post("/api/pub/principal/resetPassword", null, "validationCode=" + URLEncoder.encode(code, "UTF-8") + "&newPassword=" + newPassword);
    }

    /**
     * Moves the user's code generation time back by the given minutes.
     */
    private static void ageCode(Qid id, long minutes) {
        final UserPwdDao dao = server.injector.getInstance(UserPwdDao.class);
        final UserPwdData user = dao.getExistingUserFromId(id);
        // The new time is the current UTC time minus the given minutes; for example, 16 leaves a
        // code 16 minutes old.
        user.setCodeGeneration(LocalDateTime.now(ZoneOffset.UTC).minusMinutes(minutes));
        dao.updateValidationCode(user);
    }

    @Test
    public void activationCodes() throws Exception {
        final Qid id = server.createUser("kate");
        final String firstCode = server.code(id);
        // A user who is not yet activated can neither reset a password nor ask for a reset; after
        // these refusals the stored code differs from the first one.
        assertEquals("\"USER_ACTIVATION_PENDING\"", reset(firstCode, "kate-new-secret").body);
        assertEquals("\"USER_ACTIVATION_PENDING\"", server.postText("/api/pub/principal/forgotPassword", null, "kate@example.com").body);
        final String code = server.code(id);
        assertNotEquals(firstCode, code);

        // 8 * 60 + 11 = 491 minutes is too old for activation.
        ageCode(id, 8 * 60 + 11);
        assertEquals("\"EXPIRED_REGISTRATION_CODE\"", activate(code, true, "kate-secret").body);
        // At 8 * 60 + 5 = 485 minutes the code check already refuses, yet activation with the same
        // code still succeeds, so the two limits differ.
        ageCode(id, 8 * 60 + 5);
        assertEquals("\"EXPIRED_REGISTRATION_CODE\"", server.postText("/api/pub/principal/checkRegistrationCode", null, code).body);
        assertEquals(200, activate(code, true, "kate-secret").status);
    }

    @Test
    public void aResetCodeExpiresAfter15Minutes() throws Exception {
        final Qid id = server.createValidUser("liam", "liam-secret");
        server.postText("/api/pub/principal/forgotPassword", null, "liam@example.com");
        // 16 minutes is past the 15-minute limit of a reset code.
        ageCode(id, 16);
        assertEquals("\"EXPIRED_VALIDATION_CODE\"", reset(server.code(id), "liam-new-secret").body);
    }

    @Test
    public void checkRegistrationCode() throws Exception {
        // A one-slot array lets the lambda hand the new id out, since a lambda cannot assign a
        // local variable.
        final Qid[] id = new Qid[1];
        final String log = TestServer.output(() -> id[0] = server.createUser("grace"));
        final String code = server.code(id[0]);
        // The mail is logged with its recipient and the code.
        assertTrue(log, log.contains("to grace@example.com") && log.contains(code));

        final Reply ok = server.postText("/api/pub/principal/checkRegistrationCode", null, code);
        assertEquals(200, ok.status);
        assertEquals("\"grace\"", ok.body);

        final Reply wrong = server.postText("/api/pub/principal/checkRegistrationCode", null, "no-such-code");
        assertEquals(400, wrong.status);
        assertEquals("\"WRONG_REGISTRATION_CODE\"", wrong.body);
    }

    @Test
    public void activateUser() throws Exception {
        final String code = server.code(server.createUser("heidi"));

        // Refusing the terms, and then sending a 7-character password, leaves the code usable, as
        // the later success shows.
        assertEquals("\"TERMS_NOT_ACCEPTED\"", activate(code, false, "heidi-secret").body);
        final Reply shortPassword = activate(code, true, "7-chars");
        assertEquals(400, shortPassword.status);
        assertEquals("\"INVALID_NEW_PASSWORD\"", shortPassword.body);

        final Reply ok = activate(code, true, "heidi-secret");
        assertEquals(200, ok.status);
        assertEquals("\"\"", ok.body);
        assertEquals(200, server.login("heidi", "heidi-secret").status);

        // A used code no longer matches any user.
        final Reply again = activate(code, true, "heidi-secret");
        assertEquals(400, again.status);
        assertEquals("\"WRONG_REGISTRATION_CODE\"", again.body);
    }

    @Test
    public void forgotPassword() throws Exception {
        final Qid id = server.createValidUser("ivan", "ivan-secret");
        final String log = TestServer.output(() ->
                assertEquals(200, server.postText("/api/pub/principal/forgotPassword", null, "ivan@example.com").status));
        assertTrue(log, log.contains("Mail login.mail.resetpassword") && log.contains(server.code(id)));

        // An unknown email is refused with 400.
        final Reply unknown = server.postText("/api/pub/principal/forgotPassword", null, "nobody@example.com");
        assertEquals(400, unknown.status);
        assertEquals("\"EMAIL_NOT_FOUND\"", unknown.body);
    }

    @Test
    public void resetPassword() throws Exception {
        final Qid id = server.createValidUser("judy", "judy-secret");
        server.postText("/api/pub/principal/forgotPassword", null, "judy@example.com");

        // The code from forgotPassword stays valid after a wrong one has been tried.
        final Reply wrong = reset("no-such-code", "judy-new-secret");
        assertEquals(400, wrong.status);
        assertEquals("\"WRONG_VALIDATION_CODE\"", wrong.body);

        final Reply ok = reset(server.code(id), "judy-new-secret");
        assertEquals(200, ok.status);
        assertEquals(200, server.login("judy", "judy-new-secret").status);
        assertEquals(401, server.login("judy", "judy-secret").status);
    }
}
