/*
 * Thin REST layer over the criteria preset store. Listing, upserting, deleting and marking a
 * preset as picked each delegate to one store method, and every endpoint replies with the list of
 * presets the store returns rather than a single preset.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.CriteriaPresetDto;
import com.calvilio.kafkastreamyard.api.dto.UpsertCriteriaPresetRequest;
import com.calvilio.kafkastreamyard.api.store.CriteriaPresetStore;

import java.util.List;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/criteria-presets")
@CrossOrigin(origins = "*")
public class CriteriaPresetController {
  /**
   * Holds all preset state; the controller adds no checks of its own before delegating.
   */
  private final CriteriaPresetStore store;

  public CriteriaPresetController(CriteriaPresetStore store) {
    this.store = store;
  }

  @GetMapping
  public List<CriteriaPresetDto> list() {
    return store.list();
  }

  @PostMapping
  public List<CriteriaPresetDto> upsert(@RequestBody UpsertCriteriaPresetRequest request) {
    return store.upsert(request);
  }

  @DeleteMapping("/{id}")
  public List<CriteriaPresetDto> delete(@PathVariable String id) {
    return store.delete(id);
  }

  /**
   * Records that the preset with this id was picked; how that changes the returned list is up to
   * the store.
   */
  @PostMapping("/{id}/picked")
  public List<CriteriaPresetDto> picked(@PathVariable String id) {
    return store.markPicked(id);
  }
}
