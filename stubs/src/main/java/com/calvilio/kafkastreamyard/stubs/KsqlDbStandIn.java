package com.calvilio.kafkastreamyard.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a ksqlDB server (none is served as a package), answering only the two calls
 * KsqlDbClient makes: GET /info and POST /ksql. It keeps the streams and tables it is told to
 * create, lists and drops them, and answers any other statement with a statement_error; it runs
 * no queries.
 */
final class KsqlDbStandIn extends StandIn {
    private static final Pattern CREATE = Pattern.compile(
            "(?is)CREATE\\s+(OR\\s+REPLACE\\s+)?(STREAM|TABLE)\\s+(IF\\s+NOT\\s+EXISTS\\s+)?(`[^`]+`|\\w+)(.*)");
    private static final Pattern DROP = Pattern.compile("(?is)DROP\\s+(STREAM|TABLE)\\s+(IF\\s+EXISTS\\s+)?(`[^`]+`|\\w+).*");
    private static final Pattern LIST = Pattern.compile("(?is)(?:LIST|SHOW)\\s+(STREAMS|TABLES)(\\s+EXTENDED)?");
    private static final Pattern OPTION = Pattern.compile("(?i)\\b(KAFKA_TOPIC|KEY_FORMAT|VALUE_FORMAT|FORMAT)\\s*=\\s*'([^']*)'");

    private record Source(String type, String name, String topic, String keyFormat, String valueFormat) {
    }

    private final String kafkaClusterId;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private long commandSequence;

    KsqlDbStandIn(String kafkaClusterId) {
        this.kafkaClusterId = kafkaClusterId;
    }

    @Override
    synchronized Reply answer(Call c) throws Exception {
        if (c.method().equals("GET") && c.rawPath().equals("/info")) {
            // The server info is fixed and always RUNNING, while a real ksqlDB server reports its
            // own version, service id and state.
            return reply(200, Map.of("KsqlServerInfo", Map.of("version", "0.29.0", "kafkaClusterId", kafkaClusterId,
                    "ksqlServiceId", "default_", "serverStatus", "RUNNING")));
        }
        if (!c.method().equals("POST") || !c.rawPath().equals("/ksql")) {
            // A real server also serves endpoints such as /query and /healthcheck; here every call
            // but these two gets this 404.
            return reply(404, Map.of("@type", "generic_error", "error_code", 40400, "message", "Not found: " + c.rawPath()));
        }
        List<Object> entities = new ArrayList<>();
        for (String part : c.json().path("ksql").asText("").split(";")) {
            String statement = part.trim();
            if (statement.isEmpty()) continue;
            Object entity = execute(statement + ";");
            if (entity instanceof String message) {
                return reply(400, Map.of("@type", "statement_error", "error_code", 40001, "message", message,
                        "statementText", statement + ";", "entities", entities));
            }
            entities.add(entity);
        }
        return reply(200, entities);
    }

    /** Returns the entity for one statement, or an error message. */
    private Object execute(String statement) {
        Matcher m;
        if ((m = LIST.matcher(statement.replaceAll(";$", ""))).matches()) {
            // EXTENDED is matched but ignored, so the plain list comes back where a real server
            // answers with full source descriptions.
            String type = m.group(1).toUpperCase(Locale.ROOT).replaceAll("S$", "");
            List<Map<String, Object>> listed = sources.values().stream().filter(s -> s.type().equals(type))
                    .map(s -> Map.<String, Object>of("type", s.type(), "name", s.name(), "topic", s.topic(),
                            "keyFormat", s.keyFormat(), "valueFormat", s.valueFormat(), "isWindowed", false))
                    .toList();
            String key = m.group(1).toLowerCase(Locale.ROOT);
            return Map.of("@type", key, "statementText", statement, key, listed, "warnings", List.of());
        }
        if ((m = CREATE.matcher(statement)).matches()) {
            String type = m.group(2).toUpperCase(Locale.ROOT);
            String name = name(m.group(4));
            if (sources.containsKey(name) && m.group(1) == null) {
                return m.group(3) != null ? status(statement, type, name, "create", "Source already exists")
                        : "Cannot add " + type.toLowerCase(Locale.ROOT) + " '" + name + "': A " + type.toLowerCase(Locale.ROOT)
                        + " with the same name already exists";
            }
            // KAFKA_TOPIC falls back to the source name, where real ksqlDB rejects a plain CREATE
            // STREAM/TABLE that does not name it.
            Map<String, String> options = new LinkedHashMap<>(Map.of("KAFKA_TOPIC", name, "KEY_FORMAT", "KAFKA", "VALUE_FORMAT", "JSON"));
            Matcher o = OPTION.matcher(m.group(5));
            while (o.find()) {
                String option = o.group(1).toUpperCase(Locale.ROOT);
                if (option.equals("FORMAT")) {
                    options.put("KEY_FORMAT", o.group(2).toUpperCase(Locale.ROOT));
                    options.put("VALUE_FORMAT", o.group(2).toUpperCase(Locale.ROOT));
                } else {
                    options.put(option, option.equals("KAFKA_TOPIC") ? o.group(2) : o.group(2).toUpperCase(Locale.ROOT));
                }
            }
            // Only the name, topic and formats are kept: columns are dropped, no Kafka topic is
            // created or checked, and an AS SELECT starts no query.
            sources.put(name, new Source(type, name, options.get("KAFKA_TOPIC"), options.get("KEY_FORMAT"), options.get("VALUE_FORMAT")));
            return status(statement, type, name, "create", type.charAt(0) + type.substring(1).toLowerCase(Locale.ROOT) + " created");
        }
        if ((m = DROP.matcher(statement)).matches()) {
            String name = name(m.group(3));
            Source source = sources.get(name);
            if (source == null || !source.type().equalsIgnoreCase(m.group(1))) {
                return m.group(2) != null ? status(statement, m.group(1).toUpperCase(Locale.ROOT), name, "drop", "Source " + name + " does not exist.")
                        : "Source " + name + " does not exist.";
            }
            // Any DELETE TOPIC clause is swallowed by the pattern, so the Kafka topic always
            // stays, unlike on real ksqlDB.
            sources.remove(name);
            return status(statement, source.type(), name, "drop", "Source `" + name + "` (topic: " + source.topic() + ") was dropped.");
        }
        return "This ksqlDB stand-in only runs CREATE STREAM/TABLE, DROP STREAM/TABLE and LIST/SHOW STREAMS/TABLES: " + statement;
    }

    private Map<String, Object> status(String statement, String type, String name, String action, String message) {
        return Map.of("@type", "currentStatus", "statementText", statement,
                "commandId", type.toLowerCase(Locale.ROOT) + "/`" + name + "`/" + action,
                "commandStatus", Map.of("status", "SUCCESS", "message", message),
                "commandSequenceNumber", ++commandSequence, "warnings", List.of());
    }

    /** Unquoted names are upper-cased, as ksqlDB does; back-quoted ones are kept. */
    private static String name(String raw) {
        return raw.startsWith("`") ? raw.substring(1, raw.length() - 1) : raw.toUpperCase(Locale.ROOT);
    }
}
