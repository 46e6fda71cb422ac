/*
 * Wraps a BCrypt encoder: hash enforces the minimum length before encoding, while matches returns
 * false for missing input instead of throwing.
 */
package com.calvilio.kafkastreamyard.api.auth;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Hashes and verifies user passwords with BCrypt.
 */
@Component
public class PasswordService {
    private static final int MIN_PASSWORD_LENGTH = 6;

    private final BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();

    public String hash(String rawPassword) {
        requireValid(rawPassword);
        return encoder.encode(rawPassword);
    }

    public boolean matches(String rawPassword, String hash) {
        // A null password or a null or blank hash yields false before reaching the encoder, so
        // callers can pass a stored hash unchecked.
        if (rawPassword == null || hash == null || hash.isBlank()) {
            return false;
        }
        return encoder.matches(rawPassword, hash);
    }

    public void requireValid(String rawPassword) {
        // Null or five characters throws; six passes.
        if (rawPassword == null || rawPassword.length() < MIN_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Password must be at least " + MIN_PASSWORD_LENGTH + " characters");
        }
    }
}
