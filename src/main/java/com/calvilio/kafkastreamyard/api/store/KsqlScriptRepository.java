/*
 * Declares two operations on ksql script DTOs: one lists them, and one takes a list and returns a
 * list.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.calvilio.kafkastreamyard.api.dto.KsqlScriptDto;

import java.util.List;

public interface KsqlScriptRepository {
  List<KsqlScriptDto> list();

  List<KsqlScriptDto> replace(List<KsqlScriptDto> scripts);
}
