/*
 * Lists and creates Kafka ACLs through an AdminClient supplied by the caller, converting between
 * Kafka's AclBinding and the application's DTOs. listAcls describes every binding using the ANY
 * filter, converts each one with toDto and sorts the result. createAcl builds and validates a
 * binding with toBinding, creates it, and returns it through toDto. Both methods wait no longer
 * than the configured admin timeout and wrap any Kafka failure or timeout in
 * IllegalStateException.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.kafka.dto.AclEntryDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.CreateAclRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateAclsResult;
import org.apache.kafka.clients.admin.DescribeAclsResult;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.springframework.stereotype.Service;

@Service
public class KafkaAclService {

    /**
     * Supplies adminTimeout, which limits how long each admin future is awaited.
     */
    private final StreamyardProperties properties;

    public KafkaAclService(StreamyardProperties properties) {
        this.properties = properties;
    }

    public List<AclEntryDto> listAcls(AdminClient adminClient) {
        Objects.requireNonNull(adminClient, "adminClient");
        final Collection<AclBinding> bindings;
        try {
            DescribeAclsResult res = adminClient.describeAcls(AclBindingFilter.ANY);
            // A timeout or broker error here is wrapped, with its cause kept, in
            // IllegalStateException.
            bindings = res.values().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to list ACLs", e);
        }

        if (bindings == null || bindings.isEmpty()) {
            return List.of();
        }

        List<AclEntryDto> out = new ArrayList<>();
        for (AclBinding b : bindings) {
            // Null bindings are skipped rather than converted.
            if (b == null) continue;
            out.add(toDto(b));
        }

        // Sorts by principal, then resource type, then resource name, then operation, then
        // permission, then host, all ignoring case.
        out.sort(Comparator
                .comparing(AclEntryDto::principal, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(AclEntryDto::resourceType, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(AclEntryDto::resourceName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(AclEntryDto::operation, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(AclEntryDto::permission, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(AclEntryDto::host, String.CASE_INSENSITIVE_ORDER));

        // Returned as an immutable copy.
        return List.copyOf(out);
    }

    /**
     * Invalid input raises IllegalArgumentException from toBinding, unwrapped, because that call
     * sits outside the try. The DTO returned is built from the binding that was sent, not read
     * back from Kafka.
     */
    public AclEntryDto createAcl(AdminClient adminClient, CreateAclRequest request) {
        Objects.requireNonNull(adminClient, "adminClient");
        Objects.requireNonNull(request, "request");
        AclBinding binding = toBinding(request);
        try {
            CreateAclsResult res = adminClient.createAcls(List.of(binding));
            res.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
            return toDto(binding);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create ACL", e);
        }
    }

    /**
     * Each field becomes null when its part of the binding is absent. Enum values are rendered
     * with toString, so AclOperation.READ becomes "READ".
     */
    static AclEntryDto toDto(AclBinding binding) {
        ResourcePattern p = binding.pattern();
        AccessControlEntry e = binding.entry();

        String principal = e == null ? null : e.principal();
        String host = e == null ? null : e.host();

        String operation = e == null || e.operation() == null ? null : e.operation().toString();
        String permission = e == null || e.permissionType() == null ? null : e.permissionType().toString();

        String resourceType = p == null || p.resourceType() == null ? null : p.resourceType().toString();
        String resourceName = p == null ? null : p.name();
        String patternType = p == null || p.patternType() == null ? null : p.patternType().toString();

        return new AclEntryDto(principal, resourceType, resourceName, patternType, host, operation, permission);
    }

    /**
     * Requires principal, resource type, resource name and operation, and matches enum names in
     * any case. Pattern type defaults to LITERAL, permission to ALLOW and host to "*", so {topic,
     * orders, read} becomes TOPIC/orders/LITERAL, READ, ALLOW on host "*".
     */
    static AclBinding toBinding(CreateAclRequest request) {
        String principal = normalizeRequired(request.principal(), "principal");
        String resourceTypeRaw = normalizeRequired(request.resourceType(), "resourceType");
        String resourceName = normalizeRequired(request.resourceName(), "resourceName");
        String patternTypeRaw = normalizeOptional(request.patternType());
        String host = normalizeOptional(request.host());
        String operationRaw = normalizeRequired(request.operation(), "operation");
        String permissionRaw = normalizeOptional(request.permission());

        ResourceType resourceType;
        String patternIn;
        try {
            resourceType = ResourceType.valueOf(resourceTypeRaw.toUpperCase());
            // This assignment cannot throw, so the catch above only ever reports a bad resource
            // type.
            patternIn = (patternTypeRaw == null) ? "LITERAL" : patternTypeRaw;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid resourceType: " + resourceTypeRaw);
        }

        final PatternType patternType;
        try {
            patternType = PatternType.valueOf(patternIn.toUpperCase());
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid patternType: " + patternIn);
        }
        // ANY and UNKNOWN exist for filtering and cannot describe a concrete binding, so they are
        // rejected here.
        if (patternType == PatternType.ANY || patternType == PatternType.UNKNOWN) {
            throw new IllegalArgumentException("patternType must be LITERAL, PREFIXED, or MATCH");
        }

        final AclOperation operation;
        try {
            operation = AclOperation.valueOf(operationRaw.toUpperCase());
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid operation: " + operationRaw);
        }
        if (operation == AclOperation.ANY || operation == AclOperation.UNKNOWN) {
            throw new IllegalArgumentException("operation must be a concrete operation (not ANY/UNKNOWN)");
        }

        // Permission falls back to ALLOW when it is omitted or blank.
        String permIn = (permissionRaw == null) ? "ALLOW" : permissionRaw;
        final AclPermissionType permission;
        try {
            permission = AclPermissionType.valueOf(permIn.toUpperCase());
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid permission: " + permIn);
        }
        if (permission == AclPermissionType.ANY || permission == AclPermissionType.UNKNOWN) {
            throw new IllegalArgumentException("permission must be ALLOW or DENY");
        }

        // Kafka supports wildcard host "*".
        String hostValue = (host == null || host.isBlank()) ? "*" : host;

        ResourcePattern pattern = new ResourcePattern(resourceType, resourceName, patternType);
        AccessControlEntry entry = new AccessControlEntry(principal, hostValue, operation, permission);
        return new AclBinding(pattern, entry);
    }

    /**
     * Trims the value and names the field in the error when the value is null or blank.
     */
    private static String normalizeRequired(String raw, String field) {
        String v = raw == null ? "" : raw.trim();
        if (v.isBlank()) {
            throw new IllegalArgumentException("Missing required field: " + field);
        }
        return v;
    }

    /**
     * Gives null for absent or blank input so that the caller's defaults apply.
     */
    private static String normalizeOptional(String raw) {
        String v = raw == null ? null : raw.trim();
        if (v == null || v.isBlank()) return null;
        return v;
    }
}
