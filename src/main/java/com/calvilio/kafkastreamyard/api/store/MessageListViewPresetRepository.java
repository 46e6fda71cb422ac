/*
 * Contract for storing message-list view presets, where list, upsert and delete each hand back a
 * list of preset DTOs.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.calvilio.kafkastreamyard.api.dto.MessageListViewPresetDto;
import com.calvilio.kafkastreamyard.api.dto.UpsertMessageListViewPresetRequest;

import java.util.List;

public interface MessageListViewPresetRepository {

  List<MessageListViewPresetDto> list();

  List<MessageListViewPresetDto> upsert(UpsertMessageListViewPresetRequest request);

  List<MessageListViewPresetDto> delete(String name);
}
