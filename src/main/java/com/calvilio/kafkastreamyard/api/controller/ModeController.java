/*
 * Answers GET /api/mode with the configured deployment mode, the authentication mode and whether
 * web mode is on. All three values are read from StreamyardProperties on each call.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Reports the deployment mode and authentication mode to the client.
 */
@RestController
@RequestMapping("/api/mode")
@CrossOrigin(origins = "*")
public class ModeController {

    private final StreamyardProperties properties;

    public ModeController(StreamyardProperties properties) {
        this.properties = properties;
    }

    public record ModeResponse(String mode, String authMode, boolean webMode) {
    }

    @GetMapping
    public ModeResponse mode() {
        // webMode comes from properties.isWebMode() and is not derived here from the mode string.
        return new ModeResponse(properties.mode(), properties.authMode(), properties.isWebMode());
    }
}
