/*
 * Exposes one POST endpoint that passes a body's connections and renames to
 * ConnectionNameMigrationService and returns the service's resulting connection list.
 * IllegalArgumentException thrown by this controller or by the service call becomes a 400 response
 * carrying the message as JSON.
 */
package com.calvilio.kafkastreamyard.api.kafka.controller;

import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.ReplaceConnectionsWithRenamesRequest;
import com.calvilio.kafkastreamyard.api.kafka.store.ConnectionNameMigrationService;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/connection-name-migrations")
@CrossOrigin(origins = "*")
public class ConnectionNameMigrationController {

	private final ConnectionNameMigrationService migrationService;

	public ConnectionNameMigrationController(ConnectionNameMigrationService migrationService) {
		this.migrationService = migrationService;
	}

	/**
	 * A null body is rejected here so the accessors are never called on null; null connections or
	 * renames inside the body go to the service unchecked.
	 */
	@PostMapping
	public List<ConnectionDetails> migrate(@RequestBody ReplaceConnectionsWithRenamesRequest request) throws Exception {
		if (request == null) {
			throw new IllegalArgumentException("Missing request body");
		}
		return migrationService.migrateAndReplace(request.connections(), request.renames());
	}

	/**
	 * Only the exception message is sent back, as a single message field; other exception types
	 * are not handled in this class.
	 */
	@ExceptionHandler(IllegalArgumentException.class)
	public ResponseEntity<ErrorResponse> invalidRequest(IllegalArgumentException error) {
		return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ErrorResponse(error.getMessage()));
	}

	private record ErrorResponse(String message) {
	}
}
