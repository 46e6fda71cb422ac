/*
 * Describes a folder of favorite sample ids for one connection and topic. The folder is either the
 * ALL type or a CUSTOM one and carries a sort order and UTC timestamps.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public record SampleFavoriteFolderDto(
        UUID id,
        FolderType folderType,
        String name,
        String connectionName,
        String topicName,
        int sortOrder,
        List<String> sampleIds,
        Instant createdAtUtc,
        Instant updatedAtUtc) {

    /**
     * Copies sampleIds into an unmodifiable list and turns null into an empty list, so readers
     * never see null or later changes made to the caller's list.
     */
    public SampleFavoriteFolderDto {
        sampleIds = sampleIds == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(sampleIds));
    }

    public enum FolderType {
        ALL,
        CUSTOM
    }
}
