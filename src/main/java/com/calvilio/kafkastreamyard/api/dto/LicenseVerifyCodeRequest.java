/*
 * Email and code pair that is submitted for license verification.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record LicenseVerifyCodeRequest(String email, String code) {
}
