/*
 * Stores Kafka playbooks in kafka-playbooks.json through ScopedFileListRepository, supplying the
 * hooks that class calls. normalizeEntity validates and cleans each playbook, and entityVisibility
 * and withVisibility read and replace its visibility. entityId gives the key, and entityComparator
 * orders playbooks newest first.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvilio.kafkastreamyard.api.dto.KafkaPlaybookDto;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class FileKafkaPlaybookRepository
        extends ScopedFileListRepository<KafkaPlaybookDto>
        implements KafkaPlaybookRepository {

    /**
     * Longest name accepted by limitedName.
     */
    private static final int MAX_NAME_LENGTH = 256;

    public FileKafkaPlaybookRepository(AtomicJsonFileStore fileStore, ObjectScopeService scope) {
        super(fileStore, scope, "kafka-playbooks.json", new TypeReference<List<KafkaPlaybookDto>>() {}, true);
    }

    /**
     * A null playbook throws when rejectInvalid is set and is otherwise dropped. A null from the
     * id or name helper also drops it, and the remaining fields are passed through the base
     * class's normalizers.
     */
    @Override
    protected KafkaPlaybookDto normalizeEntity(KafkaPlaybookDto playbook, boolean rejectInvalid) {
        if (playbook == null) {
            if (rejectInvalid) throw new IllegalArgumentException("Kafka playbook cannot be null");
            return null;
        }
        String id = requiredUuid(playbook.id(), rejectInvalid);
        String name = limitedName(playbook.name(), MAX_NAME_LENGTH, rejectInvalid);
        if (id == null || name == null) return null;
        return new KafkaPlaybookDto(
                id,
                name,
                normalizedString(playbook.script()),
                normalizedUpdatedAt(playbook.updatedAt()),
                normalizeVisibility(playbook.visibility()));
    }

    @Override
    protected String entityVisibility(KafkaPlaybookDto playbook) {
        return playbook.visibility();
    }

    /**
     * Copies every other field unchanged, since the record cannot be modified in place.
     */
    @Override
    protected KafkaPlaybookDto withVisibility(KafkaPlaybookDto playbook, String visibility) {
        return new KafkaPlaybookDto(
                playbook.id(),
                playbook.name(),
                playbook.script(),
                playbook.updatedAt(),
                visibility);
    }

    @Override
    protected String entityId(KafkaPlaybookDto playbook) {
        return playbook.id();
    }

    /**
     * Sorts by updatedAt descending, then lowercased name, then id, so playbooks with equal
     * timestamps still have a fixed order.
     */
    @Override
    protected Comparator<KafkaPlaybookDto> entityComparator() {
        return Comparator.comparingLong(KafkaPlaybookDto::updatedAt)
                .reversed()
                .thenComparing(playbook -> playbook.name().toLowerCase(Locale.ROOT))
                .thenComparing(KafkaPlaybookDto::id);
    }
}
