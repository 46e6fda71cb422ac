/*
 * Forwards REST calls to a Kafka Connect worker picked by connectionId. Each endpoint resolves the
 * session through KafkaAdminSessionManager, trims and checks its path values, builds a Connect
 * path and query map, and returns the JsonNode that KafkaConnectClient produces. Path values pass
 * through KafkaConnectClient.encodeSegment before concatenation, and action endpoints with no
 * request body send Jackson's null node. No state is kept between calls beyond the three injected
 * collaborators.
 */
package com.calvilio.kafkastreamyard.api.kafka.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaAdminSessionManager;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaConnectClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/kafka-connect")
@CrossOrigin(origins = "*")
public class KafkaConnectProxyController {

	private final KafkaAdminSessionManager sessionManager;
	private final KafkaConnectClient connectClient;
	/**
	 * Used only to create the null JSON node sent as the body of action requests.
	 */
	private final ObjectMapper objectMapper;

	public KafkaConnectProxyController(
			KafkaAdminSessionManager sessionManager,
			KafkaConnectClient connectClient,
			ObjectMapper objectMapper
	) {
		this.sessionManager = sessionManager;
		this.connectClient = connectClient;
		this.objectMapper = objectMapper;
	}

	@GetMapping("/{connectionId}")
	public JsonNode root(@PathVariable String connectionId) {
		// Each endpoint resolves the session before any other check, so whatever
		// sessionManager.get does for an unknown id decides the outcome first.
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		return connectClient.get(session.connection(), "/", Map.of());
	}

	/**
	 * Values of expand are cleaned by query; if none remain, no expand parameter is sent at all.
	 */
	@GetMapping("/{connectionId}/connectors")
	public JsonNode connectors(
			@PathVariable String connectionId,
			@RequestParam(name = "expand", required = false) List<String> expand
	) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		return connectClient.get(session.connection(), "/connectors", query("expand", expand));
	}

	@PostMapping("/{connectionId}/connectors")
	public JsonNode createConnector(@PathVariable String connectionId, @RequestBody JsonNode request) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		if (request == null || request.isNull()) {
			throw new IllegalArgumentException("Missing request body");
		}
		return connectClient.post(session.connection(), "/connectors", request, Map.of());
	}

	@GetMapping("/{connectionId}/connectors/{name}")
	public JsonNode getConnector(@PathVariable String connectionId, @PathVariable String name) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		// The name is trimmed before the empty check, so a value of only spaces is rejected, and
		// the trimmed form is what gets encoded into the Connect path.
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		return connectClient.get(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n), Map.of());
	}

	@GetMapping("/{connectionId}/connectors/{name}/config")
	public JsonNode getConnectorConfig(@PathVariable String connectionId, @PathVariable String name) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		return connectClient.get(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n) + "/config", Map.of());
	}

	/**
	 * Both name and body must be present; the config node is forwarded unchanged as the PUT body.
	 */
	@PutMapping("/{connectionId}/connectors/{name}/config")
	public JsonNode putConnectorConfig(@PathVariable String connectionId, @PathVariable String name, @RequestBody JsonNode config) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		if (config == null || config.isNull()) {
			throw new IllegalArgumentException("Missing request body");
		}
		return connectClient.put(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n) + "/config", config, Map.of());
	}

	/**
	 * Returns whatever node the client yields for the DELETE; name handling matches getConnector.
	 */
	@DeleteMapping("/{connectionId}/connectors/{name}")
	public JsonNode deleteConnector(@PathVariable String connectionId, @PathVariable String name) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		return connectClient.delete(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n), Map.of());
	}

	/**
	 * Reads the connector's status resource with the same name handling as getConnector.
	 */
	@GetMapping("/{connectionId}/connectors/{name}/status")
	public JsonNode status(@PathVariable String connectionId, @PathVariable String name) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		return connectClient.get(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n) + "/status", Map.of());
	}

	/**
	 * Each flag goes into the query only when supplied, as the text true or false;
	 * includeTasks=true with onlyFailed absent gives the single parameter includeTasks=true. The
	 * POST body is a null node.
	 */
	@PostMapping("/{connectionId}/connectors/{name}/restart")
	public JsonNode restart(
			@PathVariable String connectionId,
			@PathVariable String name,
			@RequestParam(name = "includeTasks", required = false) Boolean includeTasks,
			@RequestParam(name = "onlyFailed", required = false) Boolean onlyFailed
	) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		Map<String, List<String>> q = new LinkedHashMap<>();
		if (includeTasks != null) {
			q.put("includeTasks", List.of(includeTasks.toString()));
		}
		if (onlyFailed != null) {
			q.put("onlyFailed", List.of(onlyFailed.toString()));
		}
		return connectClient.post(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n) + "/restart", objectMapper.nullNode(), q);
	}

	/**
	 * Pause, resume and stop differ only in their last path segment; each is a PUT with a null
	 * node body.
	 */
	@PutMapping("/{connectionId}/connectors/{name}/pause")
	public JsonNode pause(@PathVariable String connectionId, @PathVariable String name) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		return connectClient.put(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n) + "/pause", objectMapper.nullNode(), Map.of());
	}

	@PutMapping("/{connectionId}/connectors/{name}/resume")
	public JsonNode resume(@PathVariable String connectionId, @PathVariable String name) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		return connectClient.put(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n) + "/resume", objectMapper.nullNode(), Map.of());
	}

	@PutMapping("/{connectionId}/connectors/{name}/stop")
	public JsonNode stop(@PathVariable String connectionId, @PathVariable String name) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		return connectClient.put(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n) + "/stop", objectMapper.nullNode(), Map.of());
	}

	/**
	 * Lists the connector's tasks, reached by the same trimmed and encoded name as the other
	 * connector endpoints.
	 */
	@GetMapping("/{connectionId}/connectors/{name}/tasks")
	public JsonNode tasks(@PathVariable String connectionId, @PathVariable String name) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		return connectClient.get(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n) + "/tasks", Map.of());
	}

	/**
	 * Name and task id are both trimmed and checked, the name first, so a request missing both
	 * reports the name; each is encoded as its own segment.
	 */
	@GetMapping("/{connectionId}/connectors/{name}/tasks/{taskId}/status")
	public JsonNode taskStatus(@PathVariable String connectionId, @PathVariable String name, @PathVariable String taskId) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		String t = Objects.toString(taskId, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		if (t.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: taskId");
		}
		return connectClient.get(
				session.connection(),
				"/connectors/" + KafkaConnectClient.encodeSegment(n) + "/tasks/" + KafkaConnectClient.encodeSegment(t) + "/status",
				Map.of()
		);
	}

	/**
	 * Same checks as taskStatus, then a POST with a null node body.
	 */
	@PostMapping("/{connectionId}/connectors/{name}/tasks/{taskId}/restart")
	public JsonNode restartTask(@PathVariable String connectionId, @PathVariable String name, @PathVariable String taskId) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		String t = Objects.toString(taskId, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		if (t.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: taskId");
		}
		return connectClient.post(
				session.connection(),
				"/connectors/" + KafkaConnectClient.encodeSegment(n) + "/tasks/" + KafkaConnectClient.encodeSegment(t) + "/restart",
				objectMapper.nullNode(),
				Map.of()
		);
	}

	/**
	 * Reads the topics resource of the named connector; no query parameters are sent.
	 */
	@GetMapping("/{connectionId}/connectors/{name}/topics")
	public JsonNode topics(@PathVariable String connectionId, @PathVariable String name) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		return connectClient.get(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n) + "/topics", Map.of());
	}

	/**
	 * A PUT with a null node body to the topics reset path of the named connector.
	 */
	@PutMapping("/{connectionId}/connectors/{name}/topics/reset")
	public JsonNode resetTopics(@PathVariable String connectionId, @PathVariable String name) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(name, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: name");
		}
		return connectClient.put(session.connection(), "/connectors/" + KafkaConnectClient.encodeSegment(n) + "/topics/reset", objectMapper.nullNode(), Map.of());
	}

	/**
	 * connectorsOnly is forwarded only when present, in the same text form as the restart flags.
	 */
	@GetMapping("/{connectionId}/connector-plugins")
	public JsonNode connectorPlugins(
			@PathVariable String connectionId,
			@RequestParam(name = "connectorsOnly", required = false) Boolean connectorsOnly
	) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		Map<String, List<String>> q = new LinkedHashMap<>();
		if (connectorsOnly != null) {
			q.put("connectorsOnly", List.of(connectorsOnly.toString()));
		}
		return connectClient.get(session.connection(), "/connector-plugins", q);
	}

	/**
	 * The plugin name is the encoded segment here, and the config is sent unchanged for
	 * validation; blank name or null body is rejected first.
	 */
	@PutMapping("/{connectionId}/connector-plugins/{pluginName}/config/validate")
	public JsonNode validateConfig(@PathVariable String connectionId, @PathVariable String pluginName, @RequestBody JsonNode config) {
		KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
		String n = Objects.toString(pluginName, "").trim();
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: pluginName");
		}
		if (config == null || config.isNull()) {
			throw new IllegalArgumentException("Missing request body");
		}
		return connectClient.put(session.connection(), "/connector-plugins/" + KafkaConnectClient.encodeSegment(n) + "/config/validate", config, Map.of());
	}

	/**
	 * Drops null entries, trims the rest and removes blanks, keeping order; a list of status, a
	 * blank, null and info with a trailing space becomes status and info. An empty result gives an
	 * empty map, so the caller adds no parameter.
	 */
	private static Map<String, List<String>> query(String key, List<String> values) {
		if (values == null || values.isEmpty()) {
			return Map.of();
		}
		List<String> cleaned = values.stream().filter(Objects::nonNull).map(String::trim).filter(s -> !s.isEmpty()).toList();
		if (cleaned.isEmpty()) {
			return Map.of();
		}
		return Map.of(key, cleaned);
	}
}
