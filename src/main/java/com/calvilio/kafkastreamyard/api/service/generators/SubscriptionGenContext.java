/*
 * Builds one randomly generated subscription record and serves its values by field name. generate
 * picks a plan, billing period, status and channel. It fills blank account, organisation and
 * currency inputs with random defaults, then derives dates, amounts and a feature list from those
 * picks. Everything is stored as preformatted strings in an immutable instance, and valueForField
 * maps a case-insensitive field name or alias to one of those strings. Each call draws from the
 * calling thread's ThreadLocalRandom and the current clock, so instances share nothing beyond the
 * static lookup tables.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Every field holds a ready-to-emit string, including the numbers, the boolean and the JSON
 * feature array, so valueForField returns values without any conversion.
 */
public final class SubscriptionGenContext {

    private final String subscriptionId;
    private final String accountNumber;
    private final String organizationName;
    private final String planCode;
    private final String planName;
    private final String status;
    private final String billingPeriod;
    private final String channel;
    private final String quantity;
    private final String autoRenew;
    private final String startedAt;
    private final String trialEndsAt;
    private final String renewalAt;
    private final String currency;
    private final String amount;
    private final String mrr;
    private final String featuresJson;

    private SubscriptionGenContext(String subscriptionId,
                                   String accountNumber,
                                   String organizationName,
                                   String planCode,
                                   String planName,
                                   String status,
                                   String billingPeriod,
                                   String channel,
                                   String quantity,
                                   String autoRenew,
                                   String startedAt,
                                   String trialEndsAt,
                                   String renewalAt,
                                   String currency,
                                   String amount,
                                   String mrr,
                                   String featuresJson) {
        this.subscriptionId = subscriptionId;
        this.accountNumber = accountNumber;
        this.organizationName = organizationName;
        this.planCode = planCode;
        this.planName = planName;
        this.status = status;
        this.billingPeriod = billingPeriod;
        this.channel = channel;
        this.quantity = quantity;
        this.autoRenew = autoRenew;
        this.startedAt = startedAt;
        this.trialEndsAt = trialEndsAt;
        this.renewalAt = renewalAt;
        this.currency = currency;
        this.amount = amount;
        this.mrr = mrr;
        this.featuresJson = featuresJson;
    }

    /**
     * All random choices come from the calling thread's generator, so concurrent calls need no
     * locking. `now` is read once, so the ID date and every time offset share one reference
     * instant.
     */
    public static SubscriptionGenContext generate(String accountNumber, String organizationName, String currency) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Instant now = Instant.now();
        PlanProfile plan = GeneratorSupport.pick(random, PLAN_PROFILES);
        String billingPeriod = GeneratorSupport.pick(random, BILLING_PERIODS);
        String status = GeneratorSupport.pick(random, STATUSES);
        String channel = GeneratorSupport.pick(random, CHANNELS);
        // The upper bound is exclusive, so seat counts run from 1 to 500.
        int quantity = random.nextInt(1, 501);
        // Cancelled and expired subscriptions never auto-renew. For any other status a draw of 0
        // out of 6 turns it off, so about one in six live subscriptions has auto-renew false.
        boolean autoRenew = !"cancelled".equals(status) && !"expired".equals(status) && random.nextInt(6) != 0;
        // Null and blank arguments both count as absent. The account number falls back to "A-"
        // plus ten random digits, and the organisation and currency fall back to the built-in
        // lists. A supplied currency is trimmed and upper-cased, so " gbp " becomes "GBP".
        String resolvedAccountNumber = Objects.toString(accountNumber, "").trim();
        if (resolvedAccountNumber.isBlank()) {
            resolvedAccountNumber = "A-" + GeneratorSupport.randomDigits(random, 10);
        }
        String resolvedOrganizationName = Objects.toString(organizationName, "").trim();
        if (resolvedOrganizationName.isBlank()) {
            resolvedOrganizationName = GeneratorSupport.pick(random, ORGANIZATION_NAMES);
        }
        String resolvedCurrency = Objects.toString(currency, "").trim().toUpperCase(Locale.ROOT);
        if (resolvedCurrency.isBlank()) {
            resolvedCurrency = GeneratorSupport.pick(random, DEFAULT_CURRENCIES);
        }

        // The start falls between 7 and just under 720 days before now.
        Instant started = now.minusSeconds(random.nextLong(7 * 24 * 3600L, 720L * 24 * 3600L));
        // Trialing subscriptions get a trial end 2 to 30 days ahead of now. Every other status
        // gets a trial end 7 to 30 days after the start, which usually lies in the past.
        Instant trialEnds = "trialing".equals(status)
                ? now.plusSeconds(random.nextLong(2L * 24 * 3600L, 30L * 24 * 3600L))
                : started.plusSeconds(random.nextLong(7L * 24 * 3600L, 30L * 24 * 3600L));
        // Renewal is one period after the start: 365, 90 or 30 days. Any period other than annual
        // or quarterly takes the 30-day branch.
        Instant renewal = "annual".equals(billingPeriod)
                ? started.plusSeconds(365L * 24 * 3600L)
                : "quarterly".equals(billingPeriod)
                ? started.plusSeconds(90L * 24 * 3600L)
                : started.plusSeconds(30L * 24 * 3600L);

        // Gross is the monthly per-seat base price times seats times the months in the period,
        // with each step rounded to two places. For example, growth at 79.00 with 10 seats billed
        // annually gives 790.00 × 12 = 9480.00.
        BigDecimal unitPrice = BigDecimal.valueOf(plan.basePrice()).setScale(2, RoundingMode.HALF_UP);
        BigDecimal gross = unitPrice.multiply(BigDecimal.valueOf(quantity)).setScale(2, RoundingMode.HALF_UP);
        if ("annual".equals(billingPeriod)) {
            gross = gross.multiply(BigDecimal.valueOf(12)).setScale(2, RoundingMode.HALF_UP);
        } else if ("quarterly".equals(billingPeriod)) {
            gross = gross.multiply(BigDecimal.valueOf(3)).setScale(2, RoundingMode.HALF_UP);
        }

        // MRR divides gross back by the months in the period, so it equals price times seats. For
        // example, 9480.00 / 12 = 790.00 and a quarterly 2370.00 / 3 = 790.00, while monthly gross
        // is used unchanged.
        BigDecimal monthlyRecurring = switch (billingPeriod) {
            case "annual" -> gross.divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_UP);
            case "quarterly" -> gross.divide(BigDecimal.valueOf(3), 2, RoundingMode.HALF_UP);
            default -> gross;
        };

        // The LinkedHashSet keeps the plan's feature order, drops duplicates and appends extras at
        // the end. More than 50 seats adds bulk-seats, and the enterprise plan also gains
        // priority-support.
        Set<String> features = new LinkedHashSet<>();
        for (String feature : plan.features()) {
            features.add(feature);
        }
        if (quantity > 50) {
            features.add("bulk-seats");
        }
        if ("enterprise".equalsIgnoreCase(plan.code())) {
            features.add("priority-support");
        }

        // The ID is "SUB-", the UTC date of now as yyyyMMdd, and a zero-padded six-digit random
        // number, e.g. SUB-yyyyMMdd-004217. The random part can repeat across calls.
        String subscriptionId = "SUB-" + DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT)
                .withZone(ZoneOffset.UTC)
                .format(now) + "-" + String.format(Locale.ROOT, "%06d", random.nextInt(0, 1_000_000));

        // Timestamps are written as ISO-8601 UTC instants, and both amounts are formatted through
        // GeneratorSupport.money.
        return new SubscriptionGenContext(
                subscriptionId,
                resolvedAccountNumber,
                resolvedOrganizationName,
                plan.code(),
                plan.name(),
                status,
                billingPeriod,
                channel,
                Integer.toString(quantity),
                Boolean.toString(autoRenew),
                DateTimeFormatter.ISO_INSTANT.format(started),
                DateTimeFormatter.ISO_INSTANT.format(trialEnds),
                DateTimeFormatter.ISO_INSTANT.format(renewal),
                resolvedCurrency,
                GeneratorSupport.money(gross),
                GeneratorSupport.money(monthlyRecurring),
                toJsonArray(features)
        );
    }

    /**
     * Returns null for null, blank or unrecognised names. Input is trimmed and lower-cased before
     * matching, so "subscriptionId", "SUBSCRIPTION_ID" and " id " reach the same case. Some
     * aliases point at other fields, e.g. "term" returns the billing period and "source" the
     * channel.
     */
    public String valueForField(String field) {
        String normalized = Objects.toString(field, "").trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return null;
        }
        return switch (normalized) {
            case "id", "subscriptionid", "subscription_id", "number" -> subscriptionId;
            case "accountnumber", "account_number", "account" -> accountNumber;
            case "organizationname", "organization_name", "orgname", "org_name", "company" -> organizationName;
            case "plancode", "plan_code" -> planCode;
            case "planname", "plan_name", "plan" -> planName;
            case "status", "state" -> status;
            case "billingperiod", "billing_period", "term" -> billingPeriod;
            case "channel", "source" -> channel;
            case "quantity", "seats" -> quantity;
            case "autorenew", "auto_renew" -> autoRenew;
            case "startedat", "started_at", "startdate", "start_date" -> startedAt;
            case "trialendsat", "trial_ends_at", "trialend", "trial_end" -> trialEndsAt;
            case "renewalat", "renewal_at", "nextbillingat", "next_billing_at" -> renewalAt;
            case "currency" -> currency;
            case "amount", "grossamount", "gross_amount", "value" -> amount;
            case "mrr", "monthlyrecurringrevenue", "monthly_recurring_revenue" -> mrr;
            case "features", "featuresjson", "features_json" -> featuresJson;
            default -> null;
        };
    }

    /**
     * Only generate reads these tables, and adding an entry widens the pool it draws from. The
     * status and period strings must match the literals compared in generate, or the trial,
     * auto-renew, renewal and pricing special cases stop applying.
     */
    private static final String[] STATUSES = new String[] {"trialing", "active", "past_due", "paused", "cancelled", "expired"};
    private static final String[] BILLING_PERIODS = new String[] {"monthly", "quarterly", "annual"};
    private static final String[] CHANNELS = new String[] {"web", "sales", "partner", "marketplace", "api", "reseller", "customer_success"};
    private static final String[] DEFAULT_CURRENCIES = new String[] {"GBP", "EUR", "USD"};
    private static final String[] ORGANIZATION_NAMES = new String[] {
            "Northstar Systems", "Bluewave Retail", "Nimbus Health", "Prime Logistics", "Aurora Analytics",
            "Atlas Commerce", "Evergreen Networks", "Silverline Energy", "Cobalt Security", "Clearwater Media"
    };

    /**
     * Each profile holds a plan code, display name, monthly per-seat base price and base features.
     * generate compares the code against "enterprise" ignoring case.
     */
    private static final PlanProfile[] PLAN_PROFILES = new PlanProfile[] {
            new PlanProfile("starter", "Starter", 19.0d, new String[] {"api", "basic-reporting", "email-alerts"}),
            new PlanProfile("growth", "Growth", 79.0d, new String[] {"api", "advanced-reporting", "sso", "workflow-automation"}),
            new PlanProfile("enterprise", "Enterprise", 249.0d, new String[] {"api", "advanced-reporting", "sso", "workflow-automation", "audit-log"}),
            new PlanProfile("team", "Team", 39.0d, new String[] {"api", "shared-dashboards", "email-alerts", "role-based-access"}),
            new PlanProfile("compliance", "Compliance", 129.0d, new String[] {"api", "audit-log", "retention-controls", "compliance-reports"})
    };

    /**
     * Joins items into a JSON string array in iteration order, e.g. ["api","sso"], and an empty
     * set gives [].
     */
    private static String toJsonArray(Set<String> items) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        boolean first = true;
        for (String item : items) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append('"').append(escapeJson(item)).append('"');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Null becomes an empty string, and only backslash and double quote are escaped. Backslashes
     * are doubled first, so the backslash added before a quote is not itself doubled.
     */
    private static String escapeJson(String raw) {
        return Objects.toString(raw, "").replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * The features array is shared by every generate call; the code here only reads it and copies
     * its items into a new set.
     */
    private record PlanProfile(String code, String name, double basePrice, String[] features) {}
}
