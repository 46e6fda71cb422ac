package com.calvilio.kafkastreamyard.api.kafka.service;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConsumerOffsetRowDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConsumerGroupOffsetsResult;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.DeleteConsumerGroupsResult;
import org.apache.kafka.clients.admin.DescribeConsumerGroupsResult;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsResult;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.springframework.stereotype.Service;

/**
 * Consumer-group inspection. Joins three Kafka AdminClient calls into a single
 * row-oriented DTO ready for a tabular UI:
 * <ol>
 *   <li>{@code listConsumerGroups().all()} &mdash; the set of group ids,</li>
 *   <li>{@code describeConsumerGroups} &mdash; state + member assignments, and</li>
 *   <li>for each group: {@code listConsumerGroupOffsets} for committed
 *       positions plus a single batched {@code listOffsets(latest)} for all
 *       partitions touched by any group, so we can compute lag.</li>
 * </ol>
 *
 * <p>Also owns the two state-changing ({@code alter} / {@code delete})
 * operations guarded by a live-consumer check, plus the group filter-expression parser.
 */
@Service
public class KafkaConsumerGroupService {

    private final StreamyardProperties properties;

    public KafkaConsumerGroupService(StreamyardProperties properties) {
        this.properties = properties;
    }

    /**
     * Lists committed consumer offsets for every consumer group defined on the cluster.
     *
     * @param adminClient active client; must not be null
     * @return list sorted by group id, topic (both case-insensitive) and partition
     */
    public List<ConsumerOffsetRowDto> listConsumerOffsets(AdminClient adminClient) {
        return listConsumerOffsets(adminClient, null);
    }

    /**
     * Same as {@link #listConsumerOffsets(AdminClient)} with an optional group filter (empty = all groups).
     *
     * <p>Filters immediately after {@code listConsumerGroups}, before {@code describe} and
     * {@code listOffsets}, so filtered-out groups are never described and their offsets are never fetched.
     */
    public List<ConsumerOffsetRowDto> listConsumerOffsets(AdminClient adminClient, String filter) {
        Objects.requireNonNull(adminClient, "adminClient");
        List<String> groupIds;
        try {
            Collection<ConsumerGroupListing> listings =
                    adminClient.listConsumerGroups().all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
            // Ids are de-duplicated because each id produces its own set of rows below, and a
            // repeated id would repeat them.
            groupIds = listings.stream()
                    .map(ConsumerGroupListing::groupId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
        } catch (Exception e) {
            // A failure here aborts the whole listing, unlike a failed per-group offset lookup
            // further down, which only empties that group.
            throw new IllegalStateException("Failed to list consumer groups", e);
        }

        // Filtering runs before describe and listOffsets, so filtered-out groups cost no further
        // broker calls.
        groupIds = groupIds.stream()
                .filter(id -> consumerGroupMatchesFilter(id, filter))
                .toList();

        // Returning early skips describe and listOffsets calls that would have nothing to ask for.
        if (groupIds.isEmpty()) {
            return List.of();
        }

        Map<String, ConsumerGroupDescription> descriptions;
        try {
            descriptions = adminClient.describeConsumerGroups(groupIds)
                    .all()
                    .get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to describe consumer groups", e);
        }

        Map<String, Map<TopicPartition, OffsetAndMetadata>> offsetsByGroup = new HashMap<>();
        Set<TopicPartition> allPartitions = new HashSet<>();
        for (String groupId : groupIds) {
            try {
                ListConsumerGroupOffsetsResult res = adminClient.listConsumerGroupOffsets(groupId);
                Map<TopicPartition, OffsetAndMetadata> offsets =
                        res.partitionsToOffsetAndMetadata().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
                // A group with no committed offsets gets no rows at all, because rows are produced
                // only from committed offsets.
                if (offsets == null || offsets.isEmpty()) {
                    offsetsByGroup.put(groupId, Map.of());
                    continue;
                }
                offsetsByGroup.put(groupId, offsets);
                // Only partitions that some selected group has committed to are sent to
                // listOffsets, as one batched request.
                allPartitions.addAll(offsets.keySet());
            } catch (Exception e) {
                // A failed offset lookup is recorded as an empty offset map rather than failing the whole listing.
                offsetsByGroup.put(groupId, Map.of());
            }
        }

        Map<TopicPartition, Long> endOffsets = new HashMap<>();
        // When no group has commits, the listOffsets call is skipped.
        if (!allPartitions.isEmpty()) {
            Map<TopicPartition, OffsetSpec> req = new HashMap<>();
            for (TopicPartition tp : allPartitions) {
                req.put(tp, OffsetSpec.latest());
            }
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> res;
            try {
                res = adminClient.listOffsets(req).all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // One failed end-offset request fails the whole listing, not just the affected
                // partitions.
                throw new IllegalStateException("Failed to load end offsets", e);
            }
            for (Map.Entry<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> e : res.entrySet()) {
                Long off = (e.getValue() == null) ? null : e.getValue().offset();
                // A partition with no end offset is left out of the map, so its row later shows
                // null end and null lag.
                if (off != null) {
                    endOffsets.put(e.getKey(), off);
                }
            }
        }

        List<ConsumerOffsetRowDto> out = new ArrayList<>();
        for (String groupId : groupIds) {
            ConsumerGroupDescription desc = descriptions.get(groupId);
            String state = desc == null || desc.state() == null ? null : desc.state().toString();
            String partitionAssignor = desc == null ? null : desc.partitionAssignor();
            boolean isSimpleConsumerGroup = (desc != null) && desc.isSimpleConsumerGroup();

            // A group with no description reports 0 members, not null.
            Integer memberCount = (desc == null || desc.members() == null) ? 0 : desc.members().size();

            // Build partition -> member map from assignments so we can view "attached consumers" per topic/partition.
            Map<TopicPartition, MemberDescription> memberByPartition = new HashMap<>();
            if (desc != null && desc.members() != null) {
                for (MemberDescription m : desc.members()) {
                    if (m == null || m.assignment() == null || m.assignment().topicPartitions() == null) {
                        continue;
                    }
                    for (TopicPartition tp : m.assignment().topicPartitions()) {
                        if (tp == null) {
                            continue;
                        }
                        // If two members list the same partition, the member seen last is the one
                        // shown on the row.
                        memberByPartition.put(tp, m);
                    }
                }
            }

            Map<TopicPartition, OffsetAndMetadata> offsets = offsetsByGroup.getOrDefault(groupId, Map.of());
            for (Map.Entry<TopicPartition, OffsetAndMetadata> e : offsets.entrySet()) {
                TopicPartition tp = e.getKey();
                OffsetAndMetadata om = e.getValue();
                if (tp == null || om == null) {
                    continue;
                }
                Long committed = om.offset();
                Long end = endOffsets.get(tp);
                // Lag is end minus committed, clamped at zero. End 120 and committed 100 give 20;
                // committed 130 against end 120 gives 0, not -10.
                Long lag = (committed != null && end != null) ? Math.max(0L, end - committed) : null;

                MemberDescription member = memberByPartition.get(tp);

                out.add(new ConsumerOffsetRowDto(
                        groupId,
                        state,
                        partitionAssignor,
                        isSimpleConsumerGroup,
                        memberCount,
                        member == null ? null : member.consumerId(),
                        member == null ? null : member.groupInstanceId().orElse(null),
                        member == null ? null : member.clientId(),
                        member == null ? null : member.host(),
                        tp.topic(),
                        tp.partition(),
                        committed,
                        end,
                        lag,
                        om.metadata()));
            }
        }

        // Group and topic sort case-insensitively and partition numerically, so "Orders" and
        // "orders" sit next to each other.
        out.sort(Comparator
                .comparing(ConsumerOffsetRowDto::groupId, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ConsumerOffsetRowDto::topic, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(ConsumerOffsetRowDto::partition));
        // The caller receives an unmodifiable list.
        return List.copyOf(out);
    }

    /**
     * Alters a committed consumer group offset for exactly one topic partition.
     *
     * <p>Guarded by an online consumer check to avoid interfering with an actively attached client.
     */
    public void alterConsumerGroupOffset(AdminClient adminClient, String groupId, String topic, int partition, long offset) {
        Objects.requireNonNull(adminClient, "adminClient");
        // The trimmed ids are what go to both describe and alter, so surrounding whitespace never
        // reaches the broker.
        String gid = groupId == null ? "" : groupId.trim();
        String t = topic == null ? "" : topic.trim();
        if (gid.isBlank()) {
            throw new IllegalArgumentException("Missing required field: groupId");
        }
        if (t.isBlank()) {
            throw new IllegalArgumentException("Missing required field: topic");
        }
        if (partition < 0) {
            throw new IllegalArgumentException("Partition must be >= 0");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("Offset must be >= 0");
        }

        TopicPartition tp = new TopicPartition(t, partition);

        ConsumerGroupDescription desc;
        try {
            DescribeConsumerGroupsResult res = adminClient.describeConsumerGroups(List.of(gid));
            Map<String, ConsumerGroupDescription> map = res.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
            // A group missing from the describe result counts as having no attached client.
            desc = map == null ? null : map.get(gid);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to describe consumer group", e);
        }

        // This blocks only when some member is assigned this exact topic-partition. Members
        // holding other partitions of the same group do not block the change.
        if (isClientAttachedToPartition(desc, tp)) {
            throw new IllegalArgumentException("Cannot change offsets while a client is attached");
        }

        try {
            AlterConsumerGroupOffsetsResult res =
                    adminClient.alterConsumerGroupOffsets(gid, Map.of(tp, new OffsetAndMetadata(offset)));
            res.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to alter consumer group offsets", e);
        }
    }

    /**
     * Deletes a consumer group, but only when it has no connected/active members.
     *
     * <p>Guarded by an online consumer check to avoid interfering with an actively attached client.
     */
    public void deleteConsumerGroup(AdminClient adminClient, String groupId) {
        Objects.requireNonNull(adminClient, "adminClient");
        String gid = groupId == null ? "" : groupId.trim();
        if (gid.isBlank()) {
            throw new IllegalArgumentException("Missing required field: groupId");
        }

        ConsumerGroupDescription desc;
        try {
            DescribeConsumerGroupsResult res = adminClient.describeConsumerGroups(List.of(gid));
            Map<String, ConsumerGroupDescription> map = res.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
            desc = map == null ? null : map.get(gid);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to describe consumer group", e);
        }

        // Unlike alter, delete refuses as soon as the group has any member, whatever partitions it
        // holds.
        boolean attached = desc != null && desc.members() != null && !desc.members().isEmpty();
        if (attached) {
            throw new IllegalArgumentException("Cannot delete consumer group while a client is attached");
        }

        try {
            DeleteConsumerGroupsResult res = adminClient.deleteConsumerGroups(List.of(gid));
            res.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to delete consumer group", e);
        }
    }

    /**
     * Filter semantics: DNF (OR of AND groups), plus negated AND groups for exclusions.
     *
     * <p><strong>Include</strong> tokens (inside {@code (...)}/{@code [...]} and outside brackets):
     * an id appears when it satisfies at least one include AND-group.
     *
     * <p><strong>Exclude</strong> tokens are written as {@code !(...)} or {@code ![...]}:
     * an id is removed when <em>all</em> terms inside that group match (single-token negation
     * {@code !{segment}} behaves the same as a one-term exclude group).
     *
     * <p>Rules:
     * - Plain tokens may be separated by spaces and/or commas.
     * - Parentheses/brackets group a conjunction.
     * - Use {@code ||} (or top-level spaces) as OR between include groups. Use {@code &&} or {@code +}
     *   between terms inside a group.
     * - A trailing {@code *} on a term means prefix match (e.g. {@code testa*} matches the word or
     *   any phrase whose next word starts with {@code testa}, e.g. {@code foo testakey}).
     */
    static boolean consumerGroupMatchesFilter(String groupId, String filter) {
        List<List<String>> includeOrGroups = new ArrayList<>();
        List<List<String>> excludeAndGroups = new ArrayList<>();
        parseConsumerGroupFilter(filter, includeOrGroups, excludeAndGroups);

        // A null, blank or separator-only filter matches every group.
        if (includeOrGroups.isEmpty() && excludeAndGroups.isEmpty()) {
            return true;
        }

        // Ids are trimmed and lower-cased, and the filter is lower-cased as well, so matching
        // ignores case.
        String text = (groupId == null ? "" : groupId.trim()).toLowerCase(Locale.ROOT);

        // Exclusions are checked first, so an id that matches an exclude group is dropped even if
        // it matches an include group. Example: "orders* !(test+old)" keeps "orders-live" but
        // drops "orders-test-old".
        for (List<String> andGroup : excludeAndGroups) {
            boolean allMatch = true;
            for (String term : andGroup) {
                if (!matchesConsumerGroupTerm(text, term)) {
                    allMatch = false;
                    break;
                }
            }
            if (allMatch) {
                return false;
            }
        }

        // With only exclude groups present, every id that survives the exclusions is kept.
        if (includeOrGroups.isEmpty()) {
            return true;
        }

        for (List<String> andGroup : includeOrGroups) {
            boolean allMatch = true;
            for (String term : andGroup) {
                if (!matchesConsumerGroupTerm(text, term)) {
                    allMatch = false;
                    break;
                }
            }
            if (allMatch) {
                return true;
            }
        }
        return false;
    }

    private static void parseConsumerGroupFilter(String filter, List<List<String>> includeOrGroups, List<List<String>> excludeAndGroups) {
        String raw = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        // "&&" becomes the "+" term separator and "||" becomes a space, which splits segments at
        // top level. Both replacements happen before scanning.
        raw = raw.replace("&&", "+").replace("||", " ");
        if (raw.isEmpty()) {
            return;
        }

        int depth = 0;
        StringBuilder current = new StringBuilder();

        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);

            // The outermost opening bracket is dropped and nested ones are kept. Every bracket is
            // turned into a space later anyway.
            if (ch == '(' || ch == '[') {
                if (depth > 0) {
                    current.append(ch);
                }
                depth++;
                continue;
            }
            // A closing bracket at depth 0 falls through and is appended as a literal character,
            // then stripped in addConsumerGroupFilterSegment.
            if ((ch == ')' || ch == ']') && depth > 0) {
                depth--;
                current.append(ch);
                continue;
            }

            // Spaces and commas split segments only outside brackets. Inside brackets a space
            // stays part of the term, so "(a b)" yields the single substring term "a b".
            if ((ch == ' ' || ch == ',') && depth == 0) {
                addConsumerGroupFilterSegment(includeOrGroups, excludeAndGroups, current.toString());
                current.setLength(0);
                continue;
            }

            current.append(ch);
        }

        // This flushes the final segment, which has no trailing separator.
        addConsumerGroupFilterSegment(includeOrGroups, excludeAndGroups, current.toString());
    }

    private static void addConsumerGroupFilterSegment(List<List<String>> includeOrGroups, List<List<String>> excludeAndGroups, String segmentRaw) {
        String segment = segmentRaw.trim();
        if (segment.isEmpty()) {
            return;
        }

        // Negation is recognised only as the first character of a segment, so "!(x+y)" excludes
        // while "a!b" is a literal term.
        boolean negated = segment.startsWith("!");
        String normalized = negated ? segment.substring(1) : segment;
        // Bracket characters turn into spaces and are trimmed off, so "!(" with nothing inside
        // adds no group.
        normalized = normalized.replaceAll("[\\[\\]()]", " ").trim();
        if (normalized.isEmpty()) {
            return;
        }

        List<String> group = new ArrayList<>();
        // "+" separates the terms of one AND group. Empty pieces such as those in "a++b" are
        // skipped.
        for (String term : normalized.split("\\+")) {
            String t = term.trim();
            if (!t.isEmpty()) {
                group.add(t);
            }
        }
        if (group.isEmpty()) {
            return;
        }

        if (negated) {
            excludeAndGroups.add(group);
        } else {
            includeOrGroups.add(group);
        }
    }

    private static boolean matchesConsumerGroupTerm(String text, String termRaw) {
        String term = termRaw.trim();
        // A lone "*" or an empty term matches every id.
        if (term.isEmpty() || term.equals("*")) {
            return true;
        }
        if (term.endsWith("*")) {
            String prefix = term.substring(0, term.length() - 1);
            return prefixAtWordBoundary(text, prefix);
        }
        // A plain term matches anywhere in the id, so "ord" matches "payments-orders".
        return text.contains(term);
    }

    /**
     * {@code prefix} matches the string start or any position directly after a whitespace character.
     */
    private static boolean prefixAtWordBoundary(String text, String prefix) {
        if (prefix.isEmpty()) {
            return true;
        }
        if (text.startsWith(prefix)) {
            return true;
        }
        int idx = text.indexOf(prefix);
        while (idx != -1) {
            // Only whitespace counts as a boundary. "testa*" matches "foo testakey" (index 4,
            // preceded by a space) but not "app-testakey".
            if (idx > 0 && Character.isWhitespace(text.charAt(idx - 1))) {
                return true;
            }
            idx = text.indexOf(prefix, idx + 1);
        }
        return false;
    }

    /**
     * A null description or partition means nothing is attached.
     */
    static boolean isClientAttachedToPartition(ConsumerGroupDescription desc, TopicPartition tp) {
        if (desc == null || tp == null) {
            return false;
        }
        if (desc.members() == null || desc.members().isEmpty()) {
            return false;
        }
        for (MemberDescription m : desc.members()) {
            if (m == null || m.assignment() == null || m.assignment().topicPartitions() == null) {
                continue;
            }
            for (TopicPartition assigned : m.assignment().topicPartitions()) {
                if (tp.equals(assigned)) {
                    return true;
                }
            }
        }
        return false;
    }
}
