/*
 * Thin HTTP front for LicenseService that covers status lookup, a two-step sign-in by emailed
 * code, and sign-out. A client calls request-code with an email, then calls verify-code with the
 * same email and the code it received.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.LicenseCodeRequest;
import com.calvilio.kafkastreamyard.api.dto.LicenseVerifyCodeRequest;
import com.calvilio.kafkastreamyard.api.service.LicenseService;

import java.util.Map;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/license")
@CrossOrigin(origins = "*")
public class LicenseController {
    private final LicenseService licenseService;

    public LicenseController(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @GetMapping("/status")
    public LicenseService.LicenseStatus status() {
        return licenseService.status();
    }

    /**
     * Only a null body is rejected here, and checking the email itself is left to LicenseService.
     * "sent" is returned whenever the service call completes without throwing.
     */
    @PostMapping("/request-code")
    public Map<String, String> requestCode(@RequestBody LicenseCodeRequest request) {
        if (request == null) throw new IllegalArgumentException("Missing request body");
        licenseService.requestCode(request.email());
        return Map.of("status", "sent");
    }

    /**
     * Returns the service's status object directly, so the client sees the new state without a
     * separate status call.
     */
    @PostMapping("/verify-code")
    public LicenseService.LicenseStatus verifyCode(@RequestBody LicenseVerifyCodeRequest request) {
        if (request == null) throw new IllegalArgumentException("Missing request body");
        return licenseService.verifyCode(request.email(), request.code());
    }

    /**
     * The fixed "signed_out" reply only means that the service call returned normally.
     */
    @PostMapping("/logout")
    public Map<String, String> logout() {
        licenseService.logout();
        return Map.of("status", "signed_out");
    }
}
