/*
 * Declares two operations on playbook DTOs: one lists them, and one takes a whole list and returns
 * a list.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.calvilio.kafkastreamyard.api.dto.KafkaPlaybookDto;

import java.util.List;

public interface KafkaPlaybookRepository {
  List<KafkaPlaybookDto> list();

  List<KafkaPlaybookDto> replace(List<KafkaPlaybookDto> playbooks);
}
