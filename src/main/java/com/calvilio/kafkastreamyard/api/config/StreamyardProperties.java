/*
 * Binds the streamyard.* settings into an immutable record whose compact constructor fills every
 * unset value with a default, so the rest of the application reads all six fields without null
 * checks. When no working directory is configured it uses .kafka-streamyard under the user's home
 * and first copies over any older .kafkaStreamyard directory. The two shorter constructors pass
 * null for the remaining fields and so go through the same defaults. isWebMode and isAuthEnabled
 * compare the resolved mode strings case-insensitively.
 */
package com.calvilio.kafkastreamyard.api.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.ConstructorBinding;

@ConfigurationProperties(prefix = "streamyard")
public record StreamyardProperties(
        Path workingDir,
        Duration adminTimeout,
        String licenseServerBaseUrl,
        Duration licenseRequestTimeout,
        String mode,
        String authMode) {

    public StreamyardProperties(Path workingDir, Duration adminTimeout) {
        this(workingDir, adminTimeout, null, null, null, null);
    }

    public StreamyardProperties(Path workingDir, Duration adminTimeout, String licenseServerBaseUrl, Duration licenseRequestTimeout) {
        this(workingDir, adminTimeout, licenseServerBaseUrl, licenseRequestTimeout, null, null);
    }

    @ConstructorBinding
    public StreamyardProperties {
        // Migration runs only when workingDir is unset; a configured directory is used as given
        // and nothing is copied.
        if (workingDir == null) {
            Path home = Paths.get(System.getProperty("user.home"));
            Path primary = home.resolve(".kafka-streamyard");
            Path legacy = home.resolve(".kafkaStreamyard");
            migrateLegacyDirIfNeeded(legacy, primary);
            workingDir = primary;
        }
        if (adminTimeout == null) {
            adminTimeout = Duration.ofSeconds(10);
        }
        // A blank URL is treated like a missing one and replaced with a loopback default.
        if (licenseServerBaseUrl == null || licenseServerBaseUrl.isBlank()) {
            licenseServerBaseUrl = "http://127.0.0.1:8000";
        }
        if (licenseRequestTimeout == null) {
            licenseRequestTimeout = Duration.ofSeconds(15);
        }
        if (mode == null || mode.isBlank()) {
            mode = "desktop";
        }
        // With the default "none", isAuthEnabled is false; any other non-blank value enables it.
        if (authMode == null || authMode.isBlank()) {
            authMode = "none";
        }
    }

    /** True when the mode is "web". */
    public boolean isWebMode() {
        return "web".equalsIgnoreCase(this.mode);
    }

    /** True when the auth mode is anything other than "none". */
    public boolean isAuthEnabled() {
        // Comparison ignores case, so "NONE" also disables auth.
        return !"none".equalsIgnoreCase(this.authMode);
    }

    /**
     * Best-effort copy: failures are swallowed both per entry and for the whole walk, so
     * construction never fails because of migration.
     */
    private static void migrateLegacyDirIfNeeded(Path legacyDir, Path primaryDir) {
        try {
            if (legacyDir == null || primaryDir == null) {
                return;
            }
            if (!Files.exists(legacyDir) || !Files.isDirectory(legacyDir)) {
                return;
            }
            Files.createDirectories(primaryDir);
            try (Stream<Path> paths = Files.walk(legacyDir)) {
                paths
                        .forEach(p -> {
                            try {
                                Path rel = legacyDir.relativize(p);
                                // The walk's first entry is legacyDir itself, whose relative path
                                // is empty; it is skipped.
                                if (rel.toString().isBlank()) {
                                    return;
                                }
                                Path dest = primaryDir.resolve(rel);
                                if (Files.isDirectory(p)) {
                                    Files.createDirectories(dest);
                                } else {
                                    // A file is copied only when absent, so rerunning migration on
                                    // later starts never overwrites files already changed in the
                                    // new directory.
                                    if (!Files.exists(dest)) {
                                        Files.createDirectories(dest.getParent());
                                        Files.copy(p, dest, StandardCopyOption.COPY_ATTRIBUTES);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        });
            }
        } catch (Exception ignored) {
        }
    }
}
