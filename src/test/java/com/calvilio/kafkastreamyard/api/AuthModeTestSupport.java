/*
 * A base class for tests that need local authentication. An initializer swaps in its own working
 * dir, licence server, mail server and web limits, which gives these tests a Spring context
 * separate from the plain one. Helpers sign users in and send requests with the SY_SESSION cookie.
 * The admin is bootstrapped on the first adminCookie call, and its token is cached in a static
 * field, so every test in the shared context reuses one session. newUser and openConnectionAsAdmin
 * both depend on it.
 */
package com.calvilio.kafkastreamyard.api;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvilio.kafkastreamyard.api.auth.SessionManager;
import com.calvilio.kafkastreamyard.stubs.StandIns;
import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The application with streamyard.auth-mode=local on a working dir of its own, short web limits
 * (one stream and one WebSocket per user, streams idle 2 s are reaped), the licence stand-in and a
 * GreenMail SMTP server. Every class extending this shares one Spring context: sign in as the
 * bootstrapped admin or as users of your own (unique names).
 */
@ContextConfiguration(initializers = AuthModeTestSupport.AuthModeSettings.class)
public abstract class AuthModeTestSupport extends ApiTestSupport {

    /**
     * Credentials of the bootstrapped admin. newUser also gives every new user PASSWORD.
     */
    protected static final String ADMIN = "admin";
    protected static final String PASSWORD = "secret-1";
    protected static final Path AUTH_WORKING_DIR;
    /**
     * dynamicPort lets the SMTP server take a free port, which is read back through
     * getSmtp().getPort() for spring.mail.port.
     */
    protected static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    private static final String LICENCE_SERVER = StandIns.licenceServer();
    /**
     * Static, so the cached token lives as long as the shared context rather than one test class.
     */
    private static String adminCookie;

    static {
        try {
            // A temp dir separate from the base class's, so this context starts with no accounts
            // and bootstrap can create the admin.
            AUTH_WORKING_DIR = Files.createTempDirectory("streamyard-auth-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Started here so the SMTP port is known before the initializer below builds the
        // properties.
        MAIL.start();
    }

    /**
     * Put first among the property sources, so these settings win over the base class's dynamic
     * properties (which would otherwise keep its working dir and licence server).
     */
    static class AuthModeSettings implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            // Map.of accepts at most ten pairs and nine are used here, so adding more than one
            // further setting needs Map.ofEntries.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("auth-mode-test", Map.of(
                    "streamyard.working-dir", AUTH_WORKING_DIR.toString(),
                    "streamyard.auth-mode", "local",
                    "streamyard.license-server-base-url", LICENCE_SERVER,
                    "spring.mail.host", "localhost",
                    "spring.mail.port", MAIL.getSmtp().getPort(),
                    "streamyard.web.max-streams-per-user", 1,
                    "streamyard.web.max-ws-sessions-per-user", 1,
                    "streamyard.web.idle-stream-timeout", "PT2S",
                    "streamyard.web.idle-reaper-interval", "PT0.5S")));
        }
    }

    /** The first admin, created through bootstrap on first use (the working dir starts empty). */
    protected String adminCookie() throws Exception {
        // Only the first call posts to bootstrap; later calls return the cached token.
        if (adminCookie == null) {
            adminCookie = signIn("/api/auth/bootstrap", ADMIN, PASSWORD);
        }
        return adminCookie;
    }

    /** Creates a USER account as the admin and signs it in; answers its session token. */
    protected String newUser(String username) throws Exception {
        // Runs as the admin, bootstrapping it first if needed, and expects 200 for the new USER
        // account.
        as(adminCookie(), HttpMethod.POST, "/api/auth/users", Map.of("username", username, "password", PASSWORD, "role", "USER"), 200);
        return signIn("/api/auth/login", username, PASSWORD);
    }

    /** Posts credentials to login or bootstrap, expects 200 and answers the SY_SESSION token. */
    protected String signIn(String path, String username, String password) throws Exception {
        // getCookie returns null when the answer sets no SY_SESSION cookie, and the next line then
        // throws NullPointerException.
        Cookie cookie = mvc.perform(request(HttpMethod.POST, path).contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(Map.of("username", username, "password", password))))
                .andExpect(status().isOk()).andReturn().getResponse().getCookie(SessionManager.COOKIE_NAME);
        return cookie.getValue();
    }

    /** Like call(), with the session token (if not null) as the SY_SESSION cookie. */
    protected JsonNode as(String token, HttpMethod method, String path, Object body, int expectedStatus) throws Exception {
        MockHttpServletRequestBuilder builder = request(method, path);
        // A null token sends the request signed out, e.g. to check that a protected path answers
        // 401.
        if (token != null) {
            builder.cookie(new Cookie(SessionManager.COOKIE_NAME, token));
        }
        return call(builder, body, expectedStatus);
    }

    /** Opens a session on the embedded broker as the admin; answers its connectionId. */
    protected String openConnectionAsAdmin(String name) throws Exception {
        // Same request as openConnection, but signed in, which AuthFilter requires for
        // /api/connections/open since it is not a public path.
        return as(adminCookie(), HttpMethod.POST, "/api/connections/open",
                Map.of("connection", Map.of("name", name, "servers", brokers)), 200).get("connectionId").asText();
    }
}
