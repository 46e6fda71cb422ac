/*
 * Stores KSQL scripts in ksql-scripts.json through ScopedFileListRepository, supplying the hooks
 * it calls: per-script normalization, visibility read and replace, id lookup, and ordering. Each
 * script carries SQL text plus a flow JSON object, and normalization guarantees that flow is
 * always a JSON object.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.calvilio.kafkastreamyard.api.dto.KsqlScriptDto;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class FileKsqlScriptRepository extends ScopedFileListRepository<KsqlScriptDto> implements KsqlScriptRepository {

    public FileKsqlScriptRepository(AtomicJsonFileStore fileStore, ObjectScopeService scope) {
        super(fileStore, scope, "ksql-scripts.json", new TypeReference<List<KsqlScriptDto>>() {}, true);
    }

    /**
     * A null script throws when rejectInvalid is set and is otherwise dropped, as is one whose id
     * or name helper returns null. Unlike playbooks, the name has no length limit here.
     */
    @Override
    protected KsqlScriptDto normalizeEntity(KsqlScriptDto script, boolean rejectInvalid) {
        if (script == null) {
            if (rejectInvalid) throw new IllegalArgumentException("KSQL script cannot be null");
            return null;
        }
        String id = requiredUuid(script.id(), rejectInvalid);
        String name = required(script.name(), "name", rejectInvalid);
        if (id == null || name == null) return null;
        return new KsqlScriptDto(
                id,
                name,
                normalizedString(script.sql()),
                script.flow() != null && script.flow().isObject()
                        ? script.flow()
                        : JsonNodeFactory.instance.objectNode(),
                normalizedUpdatedAt(script.updatedAt()),
                normalizeVisibility(script.visibility()));
    }

    @Override
    protected String entityVisibility(KsqlScriptDto script) {
        return script.visibility();
    }

    /**
     * Rebuilds the record with only the visibility changed.
     */
    @Override
    protected KsqlScriptDto withVisibility(KsqlScriptDto script, String visibility) {
        return new KsqlScriptDto(
                script.id(),
                script.name(),
                script.sql(),
                script.flow(),
                script.updatedAt(),
                visibility);
    }

    @Override
    protected String entityId(KsqlScriptDto script) {
        return script.id();
    }

    /**
     * Sorts by updatedAt descending, then lowercased name, then id.
     */
    @Override
    protected Comparator<KsqlScriptDto> entityComparator() {
        return Comparator.comparingLong(KsqlScriptDto::updatedAt)
                .reversed()
                .thenComparing(script -> script.name().toLowerCase(Locale.ROOT))
                .thenComparing(KsqlScriptDto::id);
    }
}
