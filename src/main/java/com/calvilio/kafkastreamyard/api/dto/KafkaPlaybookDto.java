/*
 * Carries a playbook's id, name, script and update time. Visibility is left out of the JSON when
 * null, which the four-argument constructor sets.
 */
package com.calvilio.kafkastreamyard.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

public record KafkaPlaybookDto(String id, String name, String script, long updatedAt, @JsonInclude(JsonInclude.Include.NON_NULL) String visibility) {

    /** Creates a playbook without a visibility. */
    public KafkaPlaybookDto(String id, String name, String script, long updatedAt) {
        this(id, name, script, updatedAt, null);
    }
}
