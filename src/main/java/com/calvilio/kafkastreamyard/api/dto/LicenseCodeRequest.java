/*
 * Carries the email address for a license code request.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record LicenseCodeRequest(String email) {
}
