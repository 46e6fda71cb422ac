/*
 * Exposes REST endpoints under /api/auth that check credentials through UserStore and track
 * sign-ins through SessionManager. Bootstrap and login both finish in issueSessionCookie, which
 * creates a session and sends its token in the SY_SESSION cookie. Logout revokes the token read by
 * AuthFilter and sends an expired cookie of the same name and path. The user-management endpoints
 * call UserContext.requireAdmin first. Deleting a user or changing a password revokes every
 * session that user holds.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.auth.AuthFilter;
import com.calvilio.kafkastreamyard.api.auth.SessionManager;
import com.calvilio.kafkastreamyard.api.auth.SessionRecord;
import com.calvilio.kafkastreamyard.api.auth.UserContext;
import com.calvilio.kafkastreamyard.api.auth.UserPrincipal;
import com.calvilio.kafkastreamyard.api.auth.UserRecord;
import com.calvilio.kafkastreamyard.api.auth.UserRole;
import com.calvilio.kafkastreamyard.api.auth.UserStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Login, logout, the first-run bootstrap flow, and user management.
 */
@RestController
@RequestMapping("/api/auth")
@CrossOrigin(origins = "*")
public class AuthController {

    /**
     * Account store used for counting, creating, verifying, listing, deleting and updating
     * passwords.
     */
    private final UserStore users;
    /**
     * Creates and revokes session tokens; the login paths add sessions and the logout, delete and
     * password paths remove them.
     */
    private final SessionManager sessions;

    public AuthController(UserStore users, SessionManager sessions) {
        this.users = users;
        this.sessions = sessions;
    }

    /**
     * usersExist is true once at least one account exists, so a caller can tell whether /bootstrap
     * will still accept a request.
     */
    public record AuthStatusResponse(boolean usersExist) {
    }

    /**
     * Built only by toResponse, so only these four fields of a UserRecord are ever serialized to
     * clients.
     */
    public record UserResponse(String id, String username, UserRole role, Long createdAt) {
    }

    public record CredentialsRequest(String username, String password) {
    }

    public record CreateUserRequest(String username, String password, UserRole role) {
    }

    public record PasswordChangeRequest(String currentPassword, String newPassword) {
    }

    /** Reports whether any user account exists yet. */
    @GetMapping("/status")
    public AuthStatusResponse status() {
        // For example, count 0 gives usersExist false and count 1 gives true.
        return new AuthStatusResponse(users.count() > 0);
    }

    /** First-run only: creates the initial admin account. Refuses once any user exists. */
    @PostMapping("/bootstrap")
    public UserResponse bootstrap(
            @RequestBody CredentialsRequest request,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        // With one existing account, count is 1 and 1 > 0, so the request gets a 403 before create
        // runs. This limits the endpoint to creating the first account only.
        if (users.count() > 0) {
            throw new org.springframework.web.server.ResponseStatusException(
                    HttpStatus.FORBIDDEN, "Administrator account already exists");
        }
        // The role is fixed to ADMIN whatever the body holds, and the new admin is signed in at
        // once by the cookie set below.
        UserRecord user = users.create(request.username(), request.password(), UserRole.ADMIN);
        issueSessionCookie(user, httpRequest, httpResponse);
        return toResponse(user);
    }

    @PostMapping("/login")
    public UserResponse login(
            @RequestBody CredentialsRequest request,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        // Every empty result from verify maps to the same 401 message, so the response does not
        // say whether the username or the password was wrong.
        UserRecord user = users.verify(request.username(), request.password())
                .orElseThrow(() -> new org.springframework.web.server.ResponseStatusException(
                        HttpStatus.UNAUTHORIZED, "Invalid username or password"));
        issueSessionCookie(user, httpRequest, httpResponse);
        return toResponse(user);
    }

    @PostMapping("/logout")
    public ResponseEntity<Void> logout(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        // Revoking on the server first means the token stops working even if the browser keeps the
        // cookie.
        sessions.revoke(AuthFilter.sessionToken(httpRequest));
        // The name, path and attributes repeat those in issueSessionCookie, with an empty value
        // and zero max age. Browsers replace a cookie only when name and path match, so changing
        // the path in one place alone would leave the old cookie in place.
        ResponseCookie cleared = ResponseCookie.from("SY_SESSION", "")
                .httpOnly(true)
                .sameSite("Lax")
                .secure(httpRequest.isSecure())
                .path("/")
                .maxAge(Duration.ZERO)
                .build();
        httpResponse.addHeader(HttpHeaders.SET_COOKIE, cleared.toString());
        // Returns 204 with no body.
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/me")
    public UserPrincipal me() {
        // Returns the principal that UserContext holds for this request, without reading the user
        // store.
        return UserContext.current();
    }

    @GetMapping("/users")
    public List<UserResponse> listUsers() {
        // The admin check runs before any store access.
        UserContext.requireAdmin();
        return users.list().stream().map(AuthController::toResponse).toList();
    }

    @PostMapping("/users")
    public UserResponse createUser(@RequestBody CreateUserRequest request) {
        UserContext.requireAdmin();
        // Unlike bootstrap, the role comes from the request body and is passed to create
        // unchanged.
        return toResponse(users.create(request.username(), request.password(), request.role()));
    }

    @DeleteMapping("/users/{id}")
    public ResponseEntity<Void> deleteUser(@PathVariable String id) {
        UserContext.requireAdmin();
        // The check compares the signed-in principal's id with the path id, so an admin can never
        // remove their own account.
        if (UserContext.current().id().equals(id)) {
            throw new IllegalArgumentException("You cannot delete your own account");
        }
        // Sessions are revoked only when delete reports a removal. For an unknown id nothing
        // changes and the endpoint still returns 204.
        if (users.delete(id)) {
            sessions.revokeAllForUser(id);
        }
        return ResponseEntity.noContent().build();
    }

    /** Any signed-in user may change their own password, but must prove the current one first. */
    @PostMapping("/password")
    public ResponseEntity<Void> changePassword(@RequestBody PasswordChangeRequest request) {
        UserPrincipal current = UserContext.current();
        // The stored record supplies the username that verify needs, because the principal is used
        // here only for its id.
        UserRecord user = users.findById(current.id())
                .orElseThrow(() -> new IllegalStateException("Current user no longer exists"));
        // Proving the current password stops a signed-in session alone from being enough to change
        // it.
        if (users.verify(user.username(), request.currentPassword()).isEmpty()) {
            throw new org.springframework.web.server.ResponseStatusException(
                    HttpStatus.UNAUTHORIZED, "Current password is incorrect");
        }
        // The new password is stored before the sessions are cleared, so the next login must use
        // the new password.
        users.updatePassword(user.id(), request.newPassword());
        // Ends all of the user's sessions, including the current one.
        sessions.revokeAllForUser(user.id());
        return ResponseEntity.noContent().build();
    }

    /**
     * The Secure flag follows request.isSecure, so it is set only on HTTPS requests. The cookie's
     * max age is SessionManager.SESSION_TTL.
     */
    private void issueSessionCookie(UserRecord user, HttpServletRequest request, HttpServletResponse response) {
        SessionRecord session = sessions.createSession(user.id());
        ResponseCookie cookie = ResponseCookie.from("SY_SESSION", session.token())
                .httpOnly(true)
                .sameSite("Lax")
                .secure(request.isSecure())
                .path("/")
                .maxAge(SessionManager.SESSION_TTL)
                .build();
        response.addHeader(HttpHeaders.SET_COOKIE, cookie.toString());
    }

    /**
     * Shared by bootstrap, login, listUsers and createUser to shape the user returned to clients.
     */
    private static UserResponse toResponse(UserRecord user) {
        return new UserResponse(user.id(), user.username(), user.role(), user.createdAt());
    }
}
