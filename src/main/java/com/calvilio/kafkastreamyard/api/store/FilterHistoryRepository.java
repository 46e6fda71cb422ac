package com.calvilio.kafkastreamyard.api.store;

import com.calvilio.kafkastreamyard.api.dto.FilterHistoryEntryDto;

import java.util.List;

/**
 * Entries are addressed by connection, topic and scope together.
 */
public interface FilterHistoryRepository {
  List<FilterHistoryEntryDto> list(String connectionName, String topicName, String scope);

  List<FilterHistoryEntryDto> replace(String connectionName, String topicName, String scope, List<String> values);
}
