/*
 * Contract for view definitions per connection: list reads them and replace takes a new list, each
 * returning a list.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.calvilio.kafkastreamyard.api.dto.ViewDefinitionDto;

import java.util.List;

public interface ViewDefinitionRepository {

  List<ViewDefinitionDto> list(String connectionName);

  List<ViewDefinitionDto> replace(String connectionName, List<ViewDefinitionDto> definitions);
}
