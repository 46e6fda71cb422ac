/*
 * Builds one randomly generated account record whose attributes are all stored as finished strings
 * that never change after construction. generate accepts an optional owner name, owner email,
 * organisation name, organisation id and currency. Any of these that is null or blank after
 * trimming is replaced by a random pick or a derived value, while status, type, dates, money
 * amounts, scores, identifiers and tags are always random. Callers then read values through
 * valueForField, which maps several spellings of each field name onto the stored strings and
 * returns null for names it does not know.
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

public final class AccountGenContext {

    private static final String[] STATUSES = {
            "active", "onboarding", "past_due", "suspended", "closed"
    };

    private static final String[] TYPES = {
            "customer", "partner", "vendor", "tenant", "reseller", "distributor", "franchise"
    };

    private static final String[] SEGMENTS = {
            "smb", "mid_market", "enterprise", "public_sector", "scale_up", "strategic"
    };

    private static final String[] REGIONS = {
            "EMEA", "AMER", "APAC", "LATAM", "MEA", "DACH", "BENELUX"
    };

    private static final String[] LIFECYCLE_STAGES = {
            "prospect", "active", "expanding", "retained", "at_risk", "renewing", "churn_watch", "reactivation"
    };

    private static final String[] OWNER_NAMES = {
            "Avery Jordan", "Casey Morgan", "Riley Chen", "Jamie Carter", "Taylor Brooks", "Jordan Ellis",
            "Morgan Patel", "Alex Rivera", "Harper Singh", "Drew Lawson", "Lukas Weber", "Camille Dubois",
            "Miguel Garcia", "Aino Korhonen", "Linnea Andersson", "Javier Martinez", "Claire Moreau", "Henrik Lindberg"
    };

    private static final String[] ORGANIZATION_NAMES = {
            "Northstar Systems", "Bluewave Retail", "Nimbus Health", "Prime Logistics", "Aurora Analytics",
            "Atlas Commerce", "Evergreen Networks", "Silverline Energy", "Cobalt Security", "Clearwater Media"
    };

    private static final String[] DEFAULT_CURRENCIES = {"GBP", "EUR", "USD"};
    private static final int[] PAYMENT_TERMS_DAYS = {7, 14, 21, 30, 45, 60, 90};

    /**
     * All fields hold finished text: dates as ISO-8601 UTC instants, money with two decimals,
     * whole numbers in decimal form, and tags as a JSON array.
     */
    private final String accountId;
    private final String accountNumber;
    private final String externalId;
    private final String status;
    private final String type;
    private final String segment;
    private final String region;
    private final String lifecycleStage;
    private final String openedAt;
    private final String renewalAt;
    private final String currency;
    private final String balance;
    private final String creditLimit;
    private final String paymentTermsDays;
    private final String riskScore;
    private final String ownerName;
    private final String ownerEmail;
    private final String organizationName;
    private final String organizationId;
    private final String tagsJson;

    private AccountGenContext(
            String accountId,
            String accountNumber,
            String externalId,
            String status,
            String type,
            String segment,
            String region,
            String lifecycleStage,
            String openedAt,
            String renewalAt,
            String currency,
            String balance,
            String creditLimit,
            String paymentTermsDays,
            String riskScore,
            String ownerName,
            String ownerEmail,
            String organizationName,
            String organizationId,
            String tagsJson
    ) {
        this.accountId = accountId;
        this.accountNumber = accountNumber;
        this.externalId = externalId;
        this.status = status;
        this.type = type;
        this.segment = segment;
        this.region = region;
        this.lifecycleStage = lifecycleStage;
        this.openedAt = openedAt;
        this.renewalAt = renewalAt;
        this.currency = currency;
        this.balance = balance;
        this.creditLimit = creditLimit;
        this.paymentTermsDays = paymentTermsDays;
        this.riskScore = riskScore;
        this.ownerName = ownerName;
        this.ownerEmail = ownerEmail;
        this.organizationName = organizationName;
        this.organizationId = organizationId;
        this.tagsJson = tagsJson;
    }

    /**
     * Each call draws from the calling thread's ThreadLocalRandom, so two calls with the same
     * arguments normally yield different accounts.
     */
    public static AccountGenContext generate(
            String ownerName,
            String ownerEmail,
            String organizationName,
            String organizationId,
            String currency
    ) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Captured once so the date inside accountId and the opened and renewal offsets all derive
        // from the same instant.
        Instant now = Instant.now();

        String resolvedOwnerName = Objects.toString(ownerName, "").trim();
        if (resolvedOwnerName.isBlank()) resolvedOwnerName = GeneratorSupport.pick(r, OWNER_NAMES);

        String resolvedOwnerEmail = Objects.toString(ownerEmail, "").trim();
        if (resolvedOwnerEmail.isBlank()) {
            String base = resolvedOwnerName.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]+", ".")
                    .replaceAll("\\.+", ".")
                    .replaceAll("^\\.|\\.$", "");
            resolvedOwnerEmail = (base.isBlank() ? "owner" : base) + "@example.com";
        }

        String resolvedOrganizationName = Objects.toString(organizationName, "").trim();
        if (resolvedOrganizationName.isBlank()) resolvedOrganizationName = GeneratorSupport.pick(r, ORGANIZATION_NAMES);

        String resolvedOrganizationId = Objects.toString(organizationId, "").trim();
        if (resolvedOrganizationId.isBlank()) {
            // Zero-padded to six digits, so a draw of 4821 gives "ORG-004821".
            resolvedOrganizationId = "ORG-" + String.format(Locale.ROOT, "%06d", r.nextInt(0, 1_000_000));
        }

        // A supplied code is only trimmed and uppercased, not checked against DEFAULT_CURRENCIES.
        String resolvedCurrency = Objects.toString(currency, "").trim().toUpperCase(Locale.ROOT);
        if (resolvedCurrency.isBlank()) resolvedCurrency = GeneratorSupport.pick(r, DEFAULT_CURRENCIES);

        // Each attribute is drawn independently, so combinations such as a closed status with an
        // expanding lifecycle stage can occur.
        String status = GeneratorSupport.pick(r, STATUSES);
        String type = GeneratorSupport.pick(r, TYPES);
        String segment = GeneratorSupport.pick(r, SEGMENTS);
        String region = GeneratorSupport.pick(r, REGIONS);
        String lifecycleStage = GeneratorSupport.pick(r, LIFECYCLE_STAGES);

        // Opened 30 to just under 1,200 days before now, since nextLong's upper bound is
        // exclusive; renewal falls 30 to just under 540 days after opening, so it may lie before
        // or after now.
        Instant opened = now.minusSeconds(r.nextLong(30L * 24 * 60 * 60, 1_200L * 24 * 60 * 60));
        Instant renewal = opened.plusSeconds(r.nextLong(30L * 24 * 60 * 60, 540L * 24 * 60 * 60));

        // The credit limit is the balance plus 2,500 to 250,000, so it always exceeds the balance
        // by at least 2,500; both amounts are rounded half-up to cents.
        BigDecimal balanceValue = BigDecimal.valueOf(r.nextDouble(0.0, 150_000.0)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal creditLimitValue = balanceValue
                .add(BigDecimal.valueOf(r.nextDouble(2_500.0, 250_000.0)))
                .setScale(2, RoundingMode.HALF_UP);
        int paymentTerms = PAYMENT_TERMS_DAYS[r.nextInt(PAYMENT_TERMS_DAYS.length)];
        // The upper bound is exclusive, so the score ranges from 1 to 99.
        int riskScore = r.nextInt(1, 100);
        // Takes the form ACC-, then the UTC date as yyyyMMdd, a hyphen and six zero-padded random
        // digits.
        String accountId = "ACC-" + DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT).withZone(ZoneOffset.UTC).format(now) + "-" + String.format(Locale.ROOT, "%06d", r.nextInt(0, 1_000_000));
        // Ten random digits, which may begin with zero.
        String accountNumber = "A-" + GeneratorSupport.randomDigits(r, 10);
        String externalId = "CRM-" + GeneratorSupport.randomUpperAlnum(r, 8);

        // LinkedHashSet keeps insertion order, so tags come out as segment, type, region, status,
        // e.g. ["smb","partner","emea","active"]; of these, only region values change when
        // lowercased.
        Set<String> tags = new LinkedHashSet<>();
        tags.add(segment.toLowerCase(Locale.ROOT));
        tags.add(type.toLowerCase(Locale.ROOT));
        tags.add(region.toLowerCase(Locale.ROOT));
        tags.add(status.toLowerCase(Locale.ROOT));
        return new AccountGenContext(
            accountId,
            accountNumber,
            externalId,
            status,
            type,
            segment,
            region,
            lifecycleStage,
            DateTimeFormatter.ISO_INSTANT.format(opened),
            DateTimeFormatter.ISO_INSTANT.format(renewal),
            resolvedCurrency,
            GeneratorSupport.money(balanceValue),
            GeneratorSupport.money(creditLimitValue),
            Integer.toString(paymentTerms),
            Integer.toString(riskScore),
            resolvedOwnerName,
            resolvedOwnerEmail,
            resolvedOrganizationName,
            resolvedOrganizationId,
            toJsonArray(tags)
        );
    }

    /**
     * The name is trimmed and lowercased first, so "Account_ID" and " accountId " both return
     * accountId; blank, hyphenated or unknown names return null rather than throwing.
     */
    public String valueForField(String field) {
        String normalized = Objects.toString(field, "").trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return null;

        return switch (normalized) {
            case "id", "accountid" , "account_id" -> accountId;
            case "number", "accountnumber", "account_number" -> accountNumber;
            case "externalid", "external_id", "crm_id", "crmid" -> externalId;
            case "status", "state" -> status;
            case "type", "accounttype", "account_type" -> type;
            case "segment", "tier" -> segment;
            case "region" -> region;
            case "lifecyclestage", "lifecycle_stage", "stage" -> lifecycleStage;
            case "openedat", "opened_at", "createdat", "created_at" -> openedAt;
            case "renewalat", "renewal_at", "nextbillingat", "next_billing_at" -> renewalAt;
            case "currency" -> currency;
            case "balance", "outstandingbalance", "outstanding_balance" -> balance;
            case "creditlimit", "credit_limit" -> creditLimit;
            case "paymenttermsdays", "payment_terms_days", "paymentterms" -> paymentTermsDays;
            case "riskscore", "risk_score" -> riskScore;
            case "ownername", "owner_name", "primarycontactname", "primary_contact_name" -> ownerName;
            case "owneremail", "owner_email", "primarycontactemail", "primary_contact_email" -> ownerEmail;
            case "organizationname", "organization_name", "orgname", "org_name", "company" -> organizationName;
            case "organizationid", "organization_id", "orgid", "org_id" -> organizationId;
            case "tags", "tagsjson", "tags_json" -> tagsJson;
            default -> null;
        };
    }

    /**
     * Builds the array text directly, quoting each escaped item and separating items with commas;
     * an empty set gives "[]".
     */
    private static String toJsonArray(Set<String> items) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        boolean first = true;
        for (String item : items) {
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(escapeJson(item)).append('"');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the reverse order, the backslash added
     * before each quote would itself be doubled.
     */
    private static String escapeJson(String raw) {
        return Objects.toString(raw, "")
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }
}
