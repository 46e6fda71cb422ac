/*
 * Contract for reading all sample messages and replacing them with a new list.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.calvilio.kafkastreamyard.api.dto.SampleMessageDto;

import java.util.List;

public interface SampleMessageRepository {
  List<SampleMessageDto> list();

  List<SampleMessageDto> replace(List<SampleMessageDto> messages);
}
