/*
 * Runs the example host as a JUnit class-level resource and drives it over plain HTTP for tests.
 * before builds the LoginFeature from the builder, starts the host, and reads back the port the
 * first Jetty connector is listening on. after stops the Server taken from the same injector, so
 * it relies on before having run. get, post, postText and login all go through call, and loggedIn
 * returns the cookie string that later calls send back. The user helpers call the injector's
 * services directly instead of going over HTTP.
 */
package com.evnedor.login;

import static org.junit.Assert.assertEquals;

import com.evnedor.example.ExampleApp;
import com.evnedor.example.ExampleUserDao;
import com.evnedor.login.business.AdminService;
import com.evnedor.login.business.UserPwdDao;
import com.evnedor.login.business.UserService;
import com.evnedor.stack.utils.Qid;
import com.google.common.io.ByteStreams;
import com.google.inject.Injector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.rules.ExternalResource;

/**
 * The example host, started for a test class as a class rule, and plain HTTP calls to it.
 */
public class TestServer extends ExternalResource {

    public static final String ADMIN_ID = "ea4874dd-1e81-48b9-b9c4-87f2e8683656";

    /**
     * Kept unbuilt until before runs, so options added to the builder after construction but
     * before the rule starts still take effect.
     */
    private final LoginFeature.Builder builder;
    /**
     * Null until before runs; public so tests can fetch services such as UserPwdDao from the
     * running host.
     */
    public Injector injector;
    private int port;

    public TestServer(LoginFeature.Builder builder) {
        this.builder = builder;
    }

    @Override
    protected void before() throws Exception {
        // The host is started with port 0; the port actually in use is read back on the next line
        // and used by call.
        injector = ExampleApp.start(0, builder.build());
        // Assumes the first connector is a ServerConnector; any other connector type makes this
        // cast throw ClassCastException.
        port = ((ServerConnector) injector.getInstance(Server.class).getConnectors()[0]).getLocalPort();
    }

    public static LoginFeature.Builder builder() {
        return new LoginFeature.Builder(ExampleApp.PRIVATE_SALT, ExampleUserDao.class);
    }

    @Override
    protected void after() {
        try {
            // Stop's checked exception is wrapped because after cannot declare it.
            injector.getInstance(Server.class).stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Reply {
        public final int status;
        public final String body;
        public final String cookie;

        Reply(int status, String body, String cookie) {
            this.status = status;
            this.body = body;
            this.cookie = cookie;
        }
    }

    /**
     * A null cookie sends no Cookie header and a null body sends no body; contentType is only used
     * when a body is sent.
     */
    public Reply call(String method, String path, String cookie, String contentType, String body) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        final int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream when the status is 400 or above, so the
        // error stream is read instead; it can be null when there is no body, which gives "".
        final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        final String answer = in == null ? "" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        String cookies = null;
        // Joins the name=value part, before the first ';', of each Set-Cookie header with "; " and
        // skips those carrying "=deleteMe"; for example "JSESSIONID=abc; Path=/" plus
        // "rememberMe=deleteMe; Max-Age=0" give "JSESSIONID=abc", and the result stays null when
        // nothing is kept.
        for (String setCookie : connection.getHeaderFields().getOrDefault("Set-Cookie", Collections.<String>emptyList())) {
            if (!setCookie.contains("=deleteMe")) {
                cookies = (cookies == null ? "" : cookies + "; ") + setCookie.split(";")[0];
            }
        }
        return new Reply(status, answer, cookies);
    }

    public Reply get(String path, String cookie) throws Exception {
        return call("GET", path, cookie, null, null);
    }

    public Reply post(String path, String cookie, String form) throws Exception {
        return call("POST", path, cookie, "application/x-www-form-urlencoded", form);
    }

    public Reply postText(String path, String cookie, String text) throws Exception {
        return call("POST", path, cookie, "text/plain", text);
    }

    public Reply login(String username, String password) throws Exception {
        // Both values are URL-encoded so that '&' or '=' in a password cannot split the form.
        return post("/login", null, "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
    }

    /**
     * Logs in and answers the session cookie.
     */
    public String loggedIn(String username, String password) throws Exception {
        final Reply reply = login(username, password);
        // Fails the test, with the reply body as its message, unless the status is exactly 200.
        assertEquals(reply.body, 200, reply.status);
        return reply.cookie;
    }

    /**
     * A user created by AdminService with the email username@example.com, and mailed its
     * activation code.
     */
    public Qid createUser(String username) {
        return injector.getInstance(AdminService.class).createUserAndStartActivation(username, username + "@example.com");
    }

    /**
     * A created user, activated with the code it was mailed.
     */
    public Qid createValidUser(String username, String password) {
        final Qid id = createUser(username);
        // Activates with the code read back from UserPwdDao, so it relies on createUser having
        // stored that code.
        injector.getInstance(UserService.class).activateUser(code(id), true, password.toCharArray());
        return id;
    }

    /**
     * The user's current activation or reset code, as mailed.
     */
    public String code(Qid id) {
        return injector.getInstance(UserPwdDao.class).getExistingUserFromId(id).getValidationCode();
    }

    /**
     * Unlike Runnable, lets the captured code throw checked exceptions.
     */
    public interface Action {
        void run() throws Exception;
    }

    /**
     * Everything written to System.out, the log included, while the action runs.
     */
    public static String output(Action action) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once, and UTF-8 matches the charset
        // used to decode it on return.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            action.run();
        } finally {
            // Restored in finally so that an exception from the action does not leave System.out
            // redirected for later tests.
            System.setOut(out);
        }
        return new String(captured.toByteArray(), StandardCharsets.UTF_8);
    }
}
