package com.calvilio.kafkastreamyard.api.store;

import com.calvilio.kafkastreamyard.api.dto.FilterHistoryEntryDto;

import java.util.List;

/**
 * Entries are addressed by scope, connection and target together.
 */
public interface FilterHistoryRepository {
  List<FilterHistoryEntryDto> list(String scope, String connectionName, String targetName);

  List<FilterHistoryEntryDto> replace(String scope, String connectionName, String targetName, List<String> queries);
}
