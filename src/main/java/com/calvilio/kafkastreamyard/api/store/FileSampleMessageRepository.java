/*
 * Validates and rebuilds sample message records as the scoped list base stores them in and reads
 * them from sample-messages.json. The base class calls normalizeEntity on each row, calling it
 * with rejectInvalid true when replacing and false when reading. It also uses entityId to drop
 * private rows whose id is already shared, withVisibility to tag or clear visibility, and
 * entityComparator to sort merged reads. Every nested collection is copied into a new container,
 * so the stored record does not share those containers with the caller's input.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvilio.kafkastreamyard.api.dto.SampleDriverTableDto;
import com.calvilio.kafkastreamyard.api.dto.SampleMessageDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FileSampleMessageRepository extends ScopedFileListRepository<SampleMessageDto> implements SampleMessageRepository {
    private static final int MAX_NAME_LENGTH = 256;

    public FileSampleMessageRepository(AtomicJsonFileStore fileStore, ObjectScopeService scope) {
        // The final true makes samples shareable, so in scoped deployments rows flagged SHARED are
        // written to the shared directory and merged back into reads.
        super(fileStore, scope, "sample-messages.json", new TypeReference<>() {}, true);
    }

    @Override
    protected SampleMessageDto normalizeEntity(SampleMessageDto sample, boolean rejectInvalid) {
        // A null record throws only on the rejecting path; otherwise null is returned in its
        // place.
        if (sample == null) {
            if (rejectInvalid) {
                throw new IllegalArgumentException("Sample message cannot be null");
            }
            return null;
        }
        var id = requiredUuid(sample.id(), rejectInvalid);
        var name = limitedName(sample.name(), MAX_NAME_LENGTH, rejectInvalid);
        // A null id or name from the helpers above means the record is unusable and is not
        // rebuilt.
        if (id == null || name == null) {
            return null;
        }
        var parentSampleId = clean(sample.parentSampleId());
        // An empty parent, or one equal to the sample's own id, is cleared, so a sample never
        // lists itself as its parent.
        if (parentSampleId.isEmpty() || parentSampleId.equals(id)) {
            parentSampleId = null;
        }
        // Driver file name depends on driver rows: a name with null or empty rows is dropped,
        // because a file name only has meaning while rows from that file are kept.
        return new SampleMessageDto(
                id,
                name,
                normalizedString(sample.format()),
                normalizeSyntaxLint(sample.keySyntaxLint()),
                normalizeSyntaxLint(sample.messageSyntaxLint()),
                normalizedString(sample.key()),
                normalizedString(sample.value()),
                normalizeHeaders(sample.headers()),
                normalizeTags(sample.tags()),
                parentSampleId,
                normalizeVariables(sample.variables()),
                normalizedUpdatedAt(sample.updatedAt()),
                normalizeVisibility(sample.visibility()),
                normalizeDriverSource(sample.driverSource()),
                normalizeDriverFileName(sample.driverFileName(), sample.driverRows()),
                normalizeDriverRows(sample.driverRows()),
                normalizeDriverTable(sample.driverTable())
        );
    }

    @Override
    protected String entityVisibility(SampleMessageDto sample) {
        return sample.visibility();
    }

    /**
     * Copies every field unchanged except visibility; the base passes null here to strip
     * visibility before writing to disk.
     */
    @Override
    protected SampleMessageDto withVisibility(SampleMessageDto sample, String visibility) {
        return new SampleMessageDto(
                sample.id(), sample.name(), sample.format(),
                sample.keySyntaxLint(), sample.messageSyntaxLint(),
                sample.key(), sample.value(), sample.headers(), sample.tags(), sample.parentSampleId(),
                sample.variables(), sample.updatedAt(), visibility,
                sample.driverSource(), sample.driverFileName(), sample.driverRows(), sample.driverTable());
    }

    @Override
    protected String entityId(SampleMessageDto sample) {
        return sample.id();
    }

    @Override
    protected Comparator<SampleMessageDto> entityComparator() {
        // Newest updatedAt first, then case-insensitive name, then id as the final tie-break.
        // Example: times 200 and 100 put 200 first; at equal times "Alpha" sorts before "beta".
        return Comparator.comparingLong(SampleMessageDto::updatedAt).reversed()
                .thenComparing(sample -> sample.name().toLowerCase(Locale.ROOT))
                .thenComparing(SampleMessageDto::id);
    }

    private static String normalizeSyntaxLint(String value) {
        // Matching ignores case and the result is upper-cased: "json" becomes "JSON", while any
        // other value such as "yaml" becomes null.
        var normalized = clean(value).toUpperCase(Locale.ROOT);
        return normalized.equals("NONE") || normalized.equals("JSON") || normalized.equals("XML") ? normalized : null;
    }

    private static Map<String, String> normalizeHeaders(Map<String, String> headers) {
        var normalized = new LinkedHashMap<String, String>();
        if (headers == null) {
            return normalized;
        }
        // Entries with a null key are skipped; other keys are kept exactly as given, and only the
        // values are normalized.
        for (var entry : headers.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            normalized.put(entry.getKey(), normalizedString(entry.getValue()));
        }
        return normalized;
    }

    private static List<String> normalizeTags(List<String> tags) {
        var normalized = new LinkedHashMap<String, String>();
        // Tags are deduplicated ignoring case, keeping the first spelling and first-seen order:
        // ["Kafka", "kafka", "Go"] becomes ["Kafka", "Go"].
        for (var tag : tags == null ? List.<String>of() : tags) {
            var clean = clean(tag);
            if (!clean.isEmpty()) {
                normalized.putIfAbsent(clean.toLowerCase(Locale.ROOT), clean);
            }
        }
        return new ArrayList<>(normalized.values());
    }

    private static Map<String, Object> normalizeVariables(Map<String, Object> variables) {
        var normalized = new LinkedHashMap<String, Object>();
        if (variables == null) {
            return normalized;
        }
        for (var entry : variables.entrySet()) {
            // Keys are cleaned, so two raw keys that clean to the same text collapse, with the
            // later value winning; null values become "" so the variable is kept.
            var key = clean(entry.getKey());
            if (key.isEmpty()) {
                continue;
            }
            normalized.put(key, entry.getValue() == null ? "" : entry.getValue());
        }
        return normalized;
    }

    private static List<Object> normalizeDriverRows(List<Object> driverRows) {
        // Null and empty both become null, so an absent driver row list is stored the same way
        // either way.
        if (driverRows == null || driverRows.isEmpty()) {
            return null;
        }
        return new ArrayList<>(driverRows);
    }

    private static String normalizeDriverFileName(String driverFileName, List<Object> driverRows) {
        if (driverRows == null || driverRows.isEmpty()) {
            return null;
        }
        var clean = clean(driverFileName);
        return clean.isEmpty() ? null : clean;
    }

    private static String normalizeDriverSource(String driverSource) {
        var clean = clean(driverSource);
        // Matching ignores case and the result is lower-cased: "Table" becomes "table"; any other
        // source becomes null.
        if (clean.equalsIgnoreCase("table") || clean.equalsIgnoreCase("file")) {
            return clean.toLowerCase();
        }
        return null;
    }

    /**
     * Forces the table into a rectangular shape matching the column count. With three columns, the
     * row ["a"] becomes ["a", "", ""], and a four-cell row loses its last cell. Null rows are
     * skipped and null cells or columns become "". A table with no columns or no surviving rows
     * becomes null.
     */
    private static SampleDriverTableDto normalizeDriverTable(SampleDriverTableDto driverTable) {
        if (driverTable == null) {
            return null;
        }
        List<String> columns = new ArrayList<>();
        if (driverTable.columns() != null) {
            for (var column : driverTable.columns()) {
                columns.add(column == null ? "" : column);
            }
        }
        List<List<String>> rows = new ArrayList<>();
        if (driverTable.rows() != null) {
            for (var rawRow : driverTable.rows()) {
                if (rawRow == null) {
                    continue;
                }
                List<String> row = new ArrayList<>(columns.size());
                for (var i = 0; i < columns.size(); i++) {
                    var cell = i < rawRow.size() ? rawRow.get(i) : null;
                    row.add(cell == null ? "" : cell);
                }
                rows.add(row);
            }
        }
        if (columns.isEmpty() || rows.isEmpty()) {
            return null;
        }
        return new SampleDriverTableDto(List.copyOf(columns), List.copyOf(rows));
    }

}
