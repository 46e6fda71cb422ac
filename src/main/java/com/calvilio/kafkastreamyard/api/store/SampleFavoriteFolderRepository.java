/*
 * Keeps sample favorite folders in one JSON file, grouped by connection and topic. Each public
 * method is synchronized and reloads the whole file, checks every stored entry, edits that
 * in-memory list and writes the full list back, so no copy is cached between calls. Requests pass
 * through validate, which trims text fields, clamps the sort order and removes duplicate sample
 * ids. Only one ALL folder may exist per connection and topic, and it must be named All; it cannot
 * be renamed, retyped or deleted.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.dto.SampleFavoriteFolderDto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SampleFavoriteFolderRepository {

  private static final String FILE_NAME = "sample-favorite-folders.json";
  /**
   * Carries the generic list type so Jackson reads the file into SampleFavoriteFolderDto elements
   * rather than plain maps.
   */
  private static final TypeReference<List<SampleFavoriteFolderDto>> FILE_TYPE =
      new TypeReference<>() {};

  private final AtomicJsonFileStore fileStore;

  /**
   * Builds its own file store from the mapper and properties; Spring injects through the Autowired
   * constructor below instead.
   */
  public SampleFavoriteFolderRepository(ObjectMapper objectMapper, StreamyardProperties properties) {
    this(new AtomicJsonFileStore(objectMapper, properties));
  }

  @Autowired
  public SampleFavoriteFolderRepository(AtomicJsonFileStore fileStore) {
    this.fileStore = fileStore;
  }

  /**
   * Both keys are trimmed before matching, so padded input still finds folders; results list the
   * ALL folder first, then order by sort order, creation time and id.
   */
  public synchronized List<SampleFavoriteFolderDto> findByConnectionAndTopic(
      String connectionName,
      String topicName) {
    String normalizedConnectionName = requireText(connectionName, "connectionName");
    String normalizedTopicName = requireText(topicName, "topicName");
    return loadAll().stream()
        .filter(folder -> folder.connectionName().equals(normalizedConnectionName))
        .filter(folder -> folder.topicName().equals(normalizedTopicName))
        .sorted(folderComparator())
        .toList();
  }

  public synchronized SampleFavoriteFolderDto create(SampleFavoriteFolderDto request) {
    ValidatedFolder validated = validate(request);
    List<SampleFavoriteFolderDto> all = loadAll();
    ensureAllFolderAvailable(
        all,
        null,
        validated.folderType(),
        validated.connectionName(),
        validated.topicName());

    // A caller-supplied id is kept but must not match a stored one; without one a random UUID is
    // used.
    UUID id = request.id() == null ? UUID.randomUUID() : request.id();
    if (all.stream().anyMatch(folder -> folder.id().equals(id))) {
      throw new IllegalArgumentException("Duplicate sample favorite folder: " + id);
    }

    // One instant feeds both timestamps, so a new folder starts with equal created and updated
    // times.
    Instant now = Instant.now();
    SampleFavoriteFolderDto created = new SampleFavoriteFolderDto(
        id,
        validated.folderType(),
        validated.name(),
        validated.connectionName(),
        validated.topicName(),
        validated.sortOrder(),
        validated.sampleIds(),
        now,
        now);
    all.add(created);
    saveAll(all);
    return created;
  }

  public synchronized SampleFavoriteFolderDto update(UUID id, SampleFavoriteFolderDto request) {
    if (id == null) {
      throw new IllegalArgumentException("Missing required field: id");
    }
    // The path id decides which folder is updated; a body id is optional but must equal it when
    // present.
    if (request != null && request.id() != null && !id.equals(request.id())) {
      throw new IllegalArgumentException("Path id does not match request id");
    }
    ValidatedFolder validated = validate(request);
    List<SampleFavoriteFolderDto> all = loadAll();
    int index = indexOf(all, id);
    SampleFavoriteFolderDto existing = all.get(index);
    // A request that changes the type is rejected, so an ALL folder stays ALL and a regular folder
    // cannot become one.
    if (validated.folderType() != existing.folderType()) {
      throw new IllegalArgumentException("Folder type cannot be changed");
    }
    if (existing.folderType() == SampleFavoriteFolderDto.FolderType.ALL
        && !existing.name().equals(validated.name())) {
      throw new IllegalArgumentException("ALL folder cannot be renamed");
    }
    // Passing the folder's own id leaves it out of the check, so saving an ALL folder with
    // unchanged keys is not a duplicate; moving it onto a connection and topic that already has an
    // ALL folder fails.
    ensureAllFolderAvailable(
        all,
        id,
        existing.folderType(),
        validated.connectionName(),
        validated.topicName());

    // id, type and createdAtUtc come from the stored entry; every other field comes from the
    // validated request.
    SampleFavoriteFolderDto updated = new SampleFavoriteFolderDto(
        existing.id(),
        existing.folderType(),
        validated.name(),
        validated.connectionName(),
        validated.topicName(),
        validated.sortOrder(),
        validated.sampleIds(),
        existing.createdAtUtc(),
        Instant.now());
    all.set(index, updated);
    saveAll(all);
    return updated;
  }

  public synchronized void delete(UUID id) {
    if (id == null) {
      throw new IllegalArgumentException("Missing required field: id");
    }
    List<SampleFavoriteFolderDto> all = loadAll();
    // An unknown id fails here before the ALL check runs.
    int index = indexOf(all, id);
    SampleFavoriteFolderDto existing = all.get(index);
    if (existing.folderType() == SampleFavoriteFolderDto.FolderType.ALL) {
      throw new IllegalArgumentException("ALL folder cannot be deleted");
    }
    all.remove(index);
    saveAll(all);
  }

  private List<SampleFavoriteFolderDto> loadAll() {
    // Copied into an ArrayList so create, update and delete can add, set and remove before
    // saveAll; one malformed stored entry makes every operation throw IllegalStateException.
    List<SampleFavoriteFolderDto> all =
        new ArrayList<>(fileStore.read(FILE_NAME, FILE_TYPE, ArrayList::new));
    for (SampleFavoriteFolderDto folder : all) {
      validateStored(folder);
    }
    return all;
  }

  private void saveAll(List<SampleFavoriteFolderDto> all) {
    // A null list is written as an empty list.
    fileStore.write(FILE_NAME, all == null ? List.of() : all);
  }

  private static ValidatedFolder validate(SampleFavoriteFolderDto request) {
    if (request == null) {
      throw new IllegalArgumentException("Missing request body");
    }
    if (request.folderType() == null) {
      throw new IllegalArgumentException("Missing required field: folderType");
    }
    String name = requireText(request.name(), "name");
    // The name is compared after trimming, so " All " passes but "all" does not.
    if (request.folderType() == SampleFavoriteFolderDto.FolderType.ALL
        && !name.equals("All")) {
      throw new IllegalArgumentException("ALL folder name must be All");
    }
    return new ValidatedFolder(
        request.folderType(),
        name,
        requireText(request.connectionName(), "connectionName"),
        requireText(request.topicName(), "topicName"),
        Math.max(0, request.sortOrder()),
        normalizeSampleIds(request.sampleIds()));
  }

  private static void validateStored(SampleFavoriteFolderDto folder) {
    // Checks only that fields are present and that the sort order is not negative; blank text and
    // a null sampleIds list still pass.
    if (folder == null
        || folder.id() == null
        || folder.folderType() == null
        || folder.name() == null
        || folder.connectionName() == null
        || folder.topicName() == null
        || folder.sortOrder() < 0
        || folder.createdAtUtc() == null
        || folder.updatedAtUtc() == null) {
      throw new IllegalStateException("Invalid sample favorite folder data");
    }
  }

  private static void ensureAllFolderAvailable(
      List<SampleFavoriteFolderDto> all,
      UUID excludedId,
      SampleFavoriteFolderDto.FolderType folderType,
      String connectionName,
      String topicName) {
    // Non-ALL types skip the check; on create excludedId is null, so every stored folder is
    // compared.
    if (folderType != SampleFavoriteFolderDto.FolderType.ALL) {
      return;
    }
    boolean duplicate = all.stream()
        .filter(folder -> excludedId == null || !folder.id().equals(excludedId))
        .anyMatch(folder ->
            folder.folderType() == SampleFavoriteFolderDto.FolderType.ALL
                && folder.connectionName().equals(connectionName)
                && folder.topicName().equals(topicName));
    if (duplicate) {
      throw new IllegalArgumentException("An ALL folder already exists for this connection and topic");
    }
  }

  private static int indexOf(List<SampleFavoriteFolderDto> all, UUID id) {
    for (int i = 0; i < all.size(); i++) {
      if (all.get(i).id().equals(id)) {
        return i;
      }
    }
    // A missing id throws instead of returning -1, so callers can use the index directly.
    throw new IllegalArgumentException("Unknown sample favorite folder: " + id);
  }

  /**
   * Drops null and blank ids and trims the rest, keeping first-seen order; for example [" a", "b",
   * "a ", ""] becomes [a, b], returned as an unmodifiable list.
   */
  private static List<String> normalizeSampleIds(List<String> sampleIds) {
    LinkedHashSet<String> normalized = new LinkedHashSet<>();
    for (String sampleId : sampleIds == null ? List.<String>of() : sampleIds) {
      if (sampleId == null || sampleId.isBlank()) {
        continue;
      }
      normalized.add(sampleId.trim());
    }
    return List.copyOf(normalized);
  }

  private static String requireText(String value, String fieldName) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("Missing required field: " + fieldName);
    }
    // Returns the trimmed value, so validated names and keys never carry leading or trailing
    // spaces.
    return value.trim();
  }

  private static Comparator<SampleFavoriteFolderDto> folderComparator() {
    // ALL maps to 0 and other types to 1, so the ALL folder sorts first; ties fall to sortOrder,
    // then creation time, then id.
    return Comparator
        .comparing((SampleFavoriteFolderDto folder) ->
            folder.folderType() == SampleFavoriteFolderDto.FolderType.ALL ? 0 : 1)
        .thenComparingInt(SampleFavoriteFolderDto::sortOrder)
        .thenComparing(SampleFavoriteFolderDto::createdAtUtc)
        .thenComparing(SampleFavoriteFolderDto::id);
  }

  /**
   * Holds request fields after trimming and clamping; id and timestamps are left out because
   * create and update set them.
   */
  private record ValidatedFolder(
      SampleFavoriteFolderDto.FolderType folderType,
      String name,
      String connectionName,
      String topicName,
      int sortOrder,
      List<String> sampleIds
  ) {}
}
