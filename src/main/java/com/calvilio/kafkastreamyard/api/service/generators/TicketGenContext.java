/*
 * Produces a randomly filled support ticket and serves its values by field name. generate draws
 * status, priority, category, source, channel and queue independently. From these it derives the
 * SLA and due time from priority, the subject and description from category, and tags from queue,
 * category and priority plus random extras, storing each result as a finished string. Reporter
 * name and email come from the caller when given and are generated otherwise, while the assignee
 * is always random. valueForField resolves a case-insensitive field name or alias to one stored
 * string and returns null for anything unknown.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Instances are immutable after construction. Every field is the final text handed out by
 * valueForField, including the JSON tag array and the SLA in minutes.
 */
public final class TicketGenContext {
    private final String ticketId;
    private final String createdAtIso;
    private final String updatedAtIso;
    private final String dueAtIso;
    private final String status;
    private final String priority;
    private final String category;
    private final String source;
    private final String channel;
    private final String queue;
    private final String tagsJson;
    private final String subject;
    private final String description;
    private final String reporterName;
    private final String reporterEmail;
    private final String assigneeName;
    private final String assigneeEmail;
    private final String slaMinutes;

    private TicketGenContext(String ticketId,
                             String createdAtIso,
                             String updatedAtIso,
                             String dueAtIso,
                             String status,
                             String priority,
                             String category,
                             String source,
                             String channel,
                             String queue,
                             String tagsJson,
                             String subject,
                             String description,
                             String reporterName,
                             String reporterEmail,
                             String assigneeName,
                             String assigneeEmail,
                             String slaMinutes) {
        this.ticketId = ticketId;
        this.createdAtIso = createdAtIso;
        this.updatedAtIso = updatedAtIso;
        this.dueAtIso = dueAtIso;
        this.status = status;
        this.priority = priority;
        this.category = category;
        this.source = source;
        this.channel = channel;
        this.queue = queue;
        this.tagsJson = tagsJson;
        this.subject = subject;
        this.description = description;
        this.reporterName = reporterName;
        this.reporterEmail = reporterEmail;
        this.assigneeName = assigneeName;
        this.assigneeEmail = assigneeEmail;
        this.slaMinutes = slaMinutes;
    }

    /**
     * Null and blank arguments both count as absent. The ID and the created time each read the
     * clock through their own Instant.now() call.
     */
    public static TicketGenContext generate(String reporterName, String reporterEmail) {
        ThreadLocalRandom r = ThreadLocalRandom.current();

        // The ID is "TCK-", the UTC date as yyyyMMdd and a zero-padded six-digit random number,
        // e.g. TCK-yyyyMMdd-000731. The random part can repeat across calls.
        String id = "TCK-" + DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT).withZone(ZoneOffset.UTC).format(Instant.now()) + "-" +
                String.format(Locale.ROOT, "%06d", r.nextInt(0, 1_000_000));

        // Created lies between one minute and 30 days ago. Updated is 0 to 7 days after that, so
        // for recent tickets it can land later than now.
        Instant created = Instant.now().minusSeconds(r.nextLong(60, 30L * 24 * 3600));
        Instant updated = created.plusSeconds(r.nextLong(0, 7L * 24 * 3600));

        // Each attribute is drawn on its own, so any combination is possible, such as a resolved
        // p0 ticket in the Billing queue.
        String status = pick(r, STATUSES);
        String priority = pick(r, PRIORITIES);
        String category = pick(r, CATEGORIES);
        String source = pick(r, SOURCES);
        String channel = pick(r, CHANNELS);
        String queue = pick(r, QUEUES);

        // Due is created plus the SLA. For example, "high" gives 240 minutes, so due is four hours
        // after created.
        int slaMinutes = priorityToSlaMinutes(priority);
        Instant due = created.plusSeconds(slaMinutes * 60L);

        String subject = buildSubject(r, category);
        String description = buildDescription(r, category);

        // Caller values are trimmed but otherwise kept as given, so a supplied email is not
        // checked or rebuilt.
        String resolvedReporterName = Objects.toString(reporterName, "").trim();
        String resolvedReporterEmail = Objects.toString(reporterEmail, "").trim();
        if (resolvedReporterName.isBlank()) {
            resolvedReporterName = pick(r, REPORTER_NAMES);
        }
        if (resolvedReporterEmail.isBlank()) {
            String base = resolvedReporterName.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]+", ".")
                    .replaceAll("\\.+", ".")
                    .replaceAll("^\\.|\\.$", "");
            if (base.isBlank()) {
                base = "user";
            }
            resolvedReporterEmail = base + "@example.com";
        }

        String assigneeName = pick(r, AGENT_NAMES);
        String assigneeEmail = assigneeName.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", ".") + "@support.example";

        // Tags start from the queue (spaces replaced by hyphens), the category and the priority.
        // Queue Billing with category billing, or Security with security, collapse into one tag,
        // leaving two or three seeds.
        Set<String> tags = new LinkedHashSet<>();
        tags.add(queue.toLowerCase(Locale.ROOT).replace(" ", "-"));
        tags.add(category.toLowerCase(Locale.ROOT).replace(" ", "-"));
        tags.add(priority.toLowerCase(Locale.ROOT));
        // The target is redrawn from 2 to 4 on every check, so random tags are added only while a
        // fresh draw exceeds the current size. The loop therefore ends with at most four tags, and
        // a repeated pick leaves the size unchanged for that round.
        while (tags.size() < r.nextInt(2, 5)) {
            tags.add(pick(r, TAGS));
        }
        String tagsJson = toJsonArray(tags);

        return new TicketGenContext(
                id,
                DateTimeFormatter.ISO_INSTANT.format(created),
                DateTimeFormatter.ISO_INSTANT.format(updated),
                DateTimeFormatter.ISO_INSTANT.format(due),
                status,
                priority,
                category,
                source,
                channel,
                queue,
                tagsJson,
                subject,
                description,
                resolvedReporterName,
                resolvedReporterEmail,
                assigneeName,
                assigneeEmail,
                Integer.toString(slaMinutes)
        );
    }

    /**
     * Input is trimmed and lower-cased first, so "ticketId" and "TICKET_ID" both match, and null,
     * blank or unknown names give null. Several aliases map to one field, e.g. "severity" returns
     * the priority and "team" the queue.
     */
    public String valueForField(String field) {
        String f = Objects.toString(field, "").trim().toLowerCase(Locale.ROOT);
        if (f.isEmpty()) {
            return null;
        }
        return switch (f) {
            case "id", "ticketid", "ticket_id", "number" -> ticketId;
            case "createdat", "created_at", "created", "openedat", "opened_at" -> createdAtIso;
            case "updatedat", "updated_at", "updated", "lastupdated", "last_updated" -> updatedAtIso;
            case "dueat", "due_at", "due" -> dueAtIso;
            case "status", "state" -> status;
            case "priority", "severity" -> priority;
            case "category", "type" -> category;
            case "source" -> source;
            case "channel" -> channel;
            case "queue", "team" -> queue;
            case "tags", "tagsjson", "tags_json" -> tagsJson;
            case "subject", "title" -> subject;
            case "description", "body" -> description;
            case "reportername", "reporter_name", "requester", "requestername" -> reporterName;
            case "reporteremail", "reporter_email", "requesteremail" -> reporterEmail;
            case "assigneename", "assignee_name", "agent", "agentname" -> assigneeName;
            case "assigneeemail", "assignee_email", "agentemail" -> assigneeEmail;
            case "sla", "slaminutes", "sla_minutes" -> slaMinutes;
            default -> null;
        };
    }

    /**
     * These strings are matched by buildSubject, buildDescription, priorityToSlaMinutes and the
     * tag code. Renaming an entry changes those results, not just the stored value.
     */
    private static final String[] STATUSES = new String[] {"open", "in_progress", "pending", "resolved", "closed", "waiting_on_customer", "escalated"};
    /**
     * Numbered and named priorities both appear. priorityToSlaMinutes treats each pair (p0 and
     * critical, p1 and high, p2 and medium) the same, and p3 and low share the fallback.
     */
    private static final String[] PRIORITIES = new String[] {"p0", "p1", "p2", "p3", "critical", "high", "medium", "low"};
    private static final String[] CATEGORIES = new String[] {"incident", "billing", "login", "performance", "request", "integration", "security", "data_quality"};
    private static final String[] SOURCES = new String[] {"zendesk", "jira", "servicenow", "email", "web", "slack", "monitoring", "salesforce"};
    private static final String[] CHANNELS = new String[] {"web", "email", "phone", "chat", "api", "slack", "teams"};
    private static final String[] QUEUES = new String[] {"Support", "Billing", "SRE", "Platform", "Security", "Success", "Integrations"};

    private static final String[] REPORTER_NAMES = new String[] {
            "Alex Smith", "Jamie Taylor", "Morgan Lee", "Sam Patel", "Jordan Brown", "Harper Collins", "Noah Bennett", "Avery Jordan",
            "Casey Morgan", "Taylor Brooks", "Camille Dubois", "Miguel Garcia", "Aino Korhonen", "Linnea Andersson", "Lucia Fernandez", "Javier Martinez"
    };

    private static final String[] AGENT_NAMES = new String[] {
            "Priya Kumar", "Chris Wilson", "Taylor Johnson", "Riley Chen", "Avery Martin", "Morgan Patel", "Drew Lawson", "Jordan Ellis",
            "Claire Moreau", "Lukas Weber", "Greta Andersson", "Henrik Lindberg"
    };

    private static final String[] TAGS = new String[] {
            "customer", "vip", "sla", "regression", "release", "outage", "follow-up", "handover", "priority-account", "security-review", "escalation", "root-cause"
    };

    /**
     * buildSubject keys the subject pools by category. Only billing, login, performance and
     * incident have their own lists; request, integration, security and data_quality use
     * GENERAL_SUBJECTS.
     */
    private static final String[] SUBJECT_PREFIXES = new String[] {"Issue", "Request", "Help", "Urgent", "Question", "Incident", "Escalation"};
    private static final String[] GENERAL_SUBJECTS = new String[] {
            "Unable to access dashboard", "Need help with configuration", "Data mismatch in report", "Unexpected error popup", "Webhook delivery questions", "Feature flag behaviour unclear"
    };

    private static final String[] BILLING_SUBJECTS = new String[] {"Invoice amount incorrect", "Refund request", "Payment failed", "VAT number update", "Subscription renewal confusion", "Credit note required"};
    private static final String[] LOGIN_SUBJECTS = new String[] {"Reset password not working", "SSO login failed", "MFA codes rejected", "Account locked", "Session expires too quickly", "Provisioning from IdP missing"};
    private static final String[] PERF_SUBJECTS = new String[] {"Slow queries", "High CPU usage", "Timeouts during peak", "Latency spike", "Kafka lag increasing", "Dashboard charts render slowly"};
    private static final String[] INCIDENT_SUBJECTS = new String[] {"Service unavailable", "API returns 500", "Kafka consumer lag", "Database connection errors", "Connector restart loop", "Unexpected message duplication"};

    /**
     * The description pools follow the same category split as the subject pools, chosen in
     * buildDescription.
     */
    private static final String[] GENERAL_DESCRIPTIONS = new String[] {
            "User reports an unexpected error when navigating to the settings page.",
            "The UI shows stale data even after a refresh. Steps to reproduce: open page -> click refresh -> values unchanged.",
            "Integration is failing intermittently; please investigate logs around the reported timestamps.",
            "Customer is unsure whether the current configuration is applied across all environments.",
            "Support request includes screenshots showing inconsistent values between list and detail views."
    };

    private static final String[] BILLING_DESCRIPTIONS = new String[] {
            "Customer was charged twice for the same subscription period.",
            "Invoice shows incorrect VAT rate after changing billing country.",
            "Payment attempt failed with a card decline; customer asks for alternative payment method.",
            "Customer needs the invoice reissued with updated legal entity details.",
            "Renewal quote differs from the expected contracted price."
    };

    private static final String[] LOGIN_DESCRIPTIONS = new String[] {
            "User cannot login via SSO; error indicates invalid audience.",
            "Password reset email is received but the link reports expired token.",
            "MFA prompt loops and never completes authentication.",
            "SCIM provisioned account exists but cannot complete first login.",
            "Users from one identity provider group are denied despite expected role mapping."
    };

    private static final String[] PERF_DESCRIPTIONS = new String[] {
            "Customers are reporting significant latency on the search endpoint.",
            "Background job queue is building up; processing throughput dropped.",
            "Dashboard loads slowly; suspected N+1 query in the API.",
            "Consumer lag rises after deployment and only partially recovers overnight.",
            "Memory usage climbs steadily during message replay on a large topic."
    };

    private static final String[] INCIDENT_DESCRIPTIONS = new String[] {
            "Service is returning 500 errors for all requests. Incident started ~10 minutes ago.",
            "Kafka consumers are stuck due to deserialization errors after a schema change.",
            "Database connection pool is exhausted; requests are timing out.",
            "Connector tasks are flapping after a credential rotation and downstream processing is blocked.",
            "A subset of API requests started failing after a feature flag rollout in one region."
    };

    /**
     * Returns 30 minutes for p0 or critical, 240 for p1 or high, and 1440 for p2 or medium.
     * Anything else, including p3, low, null and unknown values, gets 4320 (three days).
     */
    private static int priorityToSlaMinutes(String priority) {
        String p = Objects.toString(priority, "").trim().toLowerCase(Locale.ROOT);
        return switch (p) {
            case "p0", "critical" -> 30;
            case "p1", "high" -> 4 * 60;
            case "p2", "medium" -> 24 * 60;
            default -> 72 * 60;
        };
    }

    /**
     * The subject is a random prefix, a colon and a category-specific phrase, e.g. "Urgent:
     * Payment failed" for billing. The category is trimmed and lower-cased before matching.
     */
    private static String buildSubject(ThreadLocalRandom r, String category) {
        String c = Objects.toString(category, "").trim();
        String head = pick(r, SUBJECT_PREFIXES);
        String item = switch (c.toLowerCase(Locale.ROOT)) {
            case "billing" -> pick(r, BILLING_SUBJECTS);
            case "login" -> pick(r, LOGIN_SUBJECTS);
            case "performance" -> pick(r, PERF_SUBJECTS);
            case "incident" -> pick(r, INCIDENT_SUBJECTS);
            default -> pick(r, GENERAL_SUBJECTS);
        };
        return head + ": " + item;
    }

    /**
     * Uses the same matching and fallback as buildSubject. Subject and description are drawn
     * separately, so they need not describe the same problem.
     */
    private static String buildDescription(ThreadLocalRandom r, String category) {
        String c = Objects.toString(category, "").trim();
        String[] pool = switch (c.toLowerCase(Locale.ROOT)) {
            case "billing" -> BILLING_DESCRIPTIONS;
            case "login" -> LOGIN_DESCRIPTIONS;
            case "performance" -> PERF_DESCRIPTIONS;
            case "incident" -> INCIDENT_DESCRIPTIONS;
            default -> GENERAL_DESCRIPTIONS;
        };
        return pick(r, pool);
    }

    /**
     * Produces items in set order, comma-separated and each quoted, e.g.
     * ["support","incident","p2"], and [] when the set is empty.
     */
    private static String toJsonArray(Set<String> items) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        boolean first = true;
        for (String s : items) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append('"').append(escapeJson(s)).append('"');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Escapes only backslash and double quote. Backslash goes first, so the backslash inserted
     * before a quote stays single.
     */
    private static String escapeJson(String s) {
        String raw = Objects.toString(s, "");
        return raw.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Each element is equally likely to be chosen, and an empty array makes nextInt throw
     * IllegalArgumentException.
     */
    private static <T> T pick(ThreadLocalRandom r, T[] items) {
        return items[r.nextInt(items.length)];
    }
}
