package com.calvilio.kafkastreamyard.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.avro.SchemaValidationException;
import org.apache.avro.SchemaValidatorBuilder;

/**
 * Stand-in for a Confluent Schema Registry (no registry is served as a package). Schemas are kept
 * in memory with global ids and per-subject versions, and only the calls SchemaRegistryClient
 * makes are answered: subjects, versions, one version, schemas/ids, register, compatibility and
 * the global and per-subject config. Avro compatibility uses Avro's own schema validators; JSON
 * and PROTOBUF schemas are stored without a compatibility check.
 */
final class SchemaRegistryStandIn extends StandIn {
    private static final Set<String> LEVELS = Set.of("NONE", "BACKWARD", "BACKWARD_TRANSITIVE",
            "FORWARD", "FORWARD_TRANSITIVE", "FULL", "FULL_TRANSITIVE");

    private record Stored(int id, String type, String schema) {
    }

    private final List<Stored> schemas = new ArrayList<>();
    private final Map<String, List<Stored>> subjects = new TreeMap<>();
    private final Map<String, String> subjectLevels = new HashMap<>();
    private String globalLevel = "BACKWARD";

    @Override
    synchronized Reply answer(Call c) throws Exception {
        List<String> p = c.path();
        String m = c.method();
        String first = p.isEmpty() ? "" : p.get(0);
        if (m.equals("GET") && p.size() == 1 && first.equals("subjects")) {
            return reply(200, subjects.keySet());
        }
        if (m.equals("GET") && p.size() == 3 && first.equals("schemas") && p.get(1).equals("ids")) {
            int id = p.get(2).matches("\\d{1,9}") ? Integer.parseInt(p.get(2)) : 0;
            return id < 1 || id > schemas.size() ? error(404, 40403, "Schema " + p.get(2) + " not found")
                    : reply(200, view(schemas.get(id - 1), null, 0));
        }
        if (p.size() >= 3 && first.equals("subjects") && p.get(2).equals("versions")) {
            if (m.equals("POST") && p.size() == 3) return register(p.get(1), c.json());
            if (m.equals("GET") && p.size() == 3) {
                List<Stored> versions = subjects.get(p.get(1));
                return versions == null ? subjectNotFound(p.get(1))
                        : reply(200, IntStream.rangeClosed(1, versions.size()).boxed().toList());
            }
            if (m.equals("GET") && p.size() == 4) return version(p.get(1), p.get(3), null);
        }
        if (m.equals("POST") && p.size() == 5 && first.equals("compatibility") && p.get(1).equals("subjects")
                && p.get(3).equals("versions")) {
            return version(p.get(2), p.get(4), c.json());
        }
        if (first.equals("config") && p.size() <= 2) {
            String subject = p.size() == 2 ? p.get(1) : null;
            if (m.equals("PUT")) {
                String level = c.json().path("compatibility").asText("").toUpperCase();
                if (!LEVELS.contains(level)) {
                    return error(422, 42203, "Invalid compatibility level. Valid values are none, backward, forward, "
                            + "full, backward_transitive, forward_transitive, and full_transitive");
                }
                if (subject == null) globalLevel = level;
                else subjectLevels.put(subject, level);
                return reply(200, Map.of("compatibility", level));
            }
            // Any defaultToGlobal query parameter is ignored, so a subject without its own level
            // always gets 40408 here, where the real registry can fall back to the global level.
            String level = subject == null ? globalLevel : subjectLevels.get(subject);
            return level == null ? error(404, 40408, "Subject '" + subject + "' does not have subject-level compatibility configured")
                    : reply(200, Map.of("compatibilityLevel", level));
        }
        // DELETE calls and endpoints such as /mode get this 404, and query parameters are never
        // read, while the real registry can delete subjects and versions.
        return error(404, 404, "HTTP 404 Not Found");
    }

    /** Reads one version, or checks a schema against it when a compatibility request is given. */
    private Reply version(String subject, String version, JsonNode compatibilityRequest) throws Exception {
        List<Stored> versions = subjects.get(subject);
        if (versions == null) return subjectNotFound(subject);
        int v = version.equals("latest") || version.equals("-1") ? versions.size()
                : version.matches("\\d{1,9}") ? Integer.parseInt(version) : 0;
        if (v < 1) {
            return error(422, 42202, "The specified version '" + version + "' is not a valid version id. "
                    + "Allowed values are between [1, 2^31-1] and the string \"latest\"");
        }
        if (v > versions.size()) return error(404, 40402, "Version " + version + " not found.");
        Stored stored = versions.get(v - 1);
        if (compatibilityRequest == null) return reply(200, view(stored, subject, v));
        String type = schemaType(compatibilityRequest);
        String schema;
        try {
            schema = canonical(type, compatibilityRequest.path("schema").asText(""));
        } catch (Exception e) {
            return error(422, 42201, "Invalid schema: " + e.getMessage());
        }
        return reply(200, Map.of("is_compatible", compatible(levelOf(subject), type, schema, List.of(stored))));
    }

    private Reply register(String subject, JsonNode request) {
        String type = schemaType(request);
        String schema;
        try {
            // Any references in the request are ignored, so an Avro schema that names a type from
            // another subject fails to parse here, where the real registry resolves it.
            schema = canonical(type, request.path("schema").asText(""));
        } catch (Exception e) {
            return error(422, 42201, "Invalid schema: " + e.getMessage());
        }
        List<Stored> versions = subjects.getOrDefault(subject, List.of());
        for (Stored s : versions) {
            if (s.type().equals(type) && s.schema().equals(schema)) return reply(200, Map.of("id", s.id()));
        }
        if (!compatible(levelOf(subject), type, schema, versions)) {
            return error(409, 409, "Schema being registered is incompatible with an earlier schema for subject \"" + subject + "\"");
        }
        Stored stored = schemas.stream().filter(s -> s.type().equals(type) && s.schema().equals(schema)).findFirst()
                .orElseGet(() -> {
                    Stored s = new Stored(schemas.size() + 1, type, schema);
                    schemas.add(s);
                    return s;
                });
        subjects.computeIfAbsent(subject, k -> new ArrayList<>()).add(stored);
        return reply(200, Map.of("id", stored.id()));
    }

    /** Avro schemas are checked by the level's strategy against the latest, or all, earlier versions. */
    private static boolean compatible(String level, String type, String schema, List<Stored> earlier) {
        if (!type.equals("AVRO") || level.equals("NONE") || earlier.isEmpty()) return true;
        List<Schema> existing = new ArrayList<>();
        for (Stored s : earlier.reversed()) {
            if (s.type().equals("AVRO")) existing.add(new Schema.Parser().parse(s.schema()));
        }
        SchemaValidatorBuilder builder = new SchemaValidatorBuilder();
        builder = level.startsWith("BACKWARD") ? builder.canReadStrategy()
                : level.startsWith("FORWARD") ? builder.canBeReadStrategy() : builder.mutualReadStrategy();
        try {
            (level.endsWith("_TRANSITIVE") ? builder.validateAll() : builder.validateLatest())
                    .validate(new Schema.Parser().parse(schema), existing);
            return true;
        } catch (SchemaValidationException e) {
            return false;
        }
    }

    private static String canonical(String type, String schema) throws Exception {
        if (schema.isBlank()) throw new IllegalArgumentException("empty schema");
        return switch (type) {
            case "AVRO" -> new Schema.Parser().parse(schema).toString();
            case "JSON" -> JSON.readTree(schema).toString();
            // Protobuf text is stored as sent without being parsed, where the real registry
            // rejects an invalid Protobuf schema with 42201.
            case "PROTOBUF" -> schema;
            default -> throw new IllegalArgumentException("unknown schema type " + type);
        };
    }

    private static String schemaType(JsonNode request) {
        String type = request.path("schemaType").asText("").trim().toUpperCase();
        return type.isEmpty() ? "AVRO" : type;
    }

    private String levelOf(String subject) {
        return subjectLevels.getOrDefault(subject, globalLevel);
    }

    /** The registry leaves schemaType out for Avro. */
    private static Map<String, Object> view(Stored s, String subject, int version) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (subject != null) {
            out.put("subject", subject);
            out.put("version", version);
        }
        out.put("id", s.id());
        if (!s.type().equals("AVRO")) out.put("schemaType", s.type());
        out.put("schema", s.schema());
        return out;
    }

    private static Reply subjectNotFound(String subject) {
        return error(404, 40401, "Subject '" + subject + "' not found.");
    }

    private static Reply error(int status, int code, String message) {
        return reply(status, Map.of("error_code", code, "message", message));
    }
}
