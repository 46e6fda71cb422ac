/*
 * Builds one random but self-consistent fake organization record, then returns its values by field
 * name. The static generate method resolves a country seed from the requested country and code. It
 * draws names, industry and segment from fixed word lists and derives the domain, website, legal
 * name and country-specific identifiers from those draws. Everything is frozen as strings in an
 * immutable instance, with tags and headquarters held as prebuilt JSON text. valueForField maps
 * many alias spellings onto the stored strings, so a caller generates once and then reads each
 * field from the same organization.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Immutable once built, and every field is a String, so valueForField can return any of them
 * without conversion.
 */
public final class OrganizationGenContext {

    /**
     * Sampled uniformly. The prefix and noun pair forms the display name and the domain, so there
     * are only 15 × 15 = 225 distinct base names, and generated organizations can share a name and
     * domain.
     */
    private static final String[] NAME_PREFIXES = {
        "Northstar", "Bluewave", "Summit", "Nimbus", "Vertex", "Prime", "Aurora", "Evergreen", "Ironwood", "Silverline", "Atlas", "Cobalt", "Brightpath", "Redwood", "Clearwater"
    };
    private static final String[] NAME_NOUNS = {
        "Logistics", "Commerce", "Health", "Energy", "Systems", "Retail", "Networks", "Analytics", "Dynamics", "Solutions", "Industries", "Holdings", "Labs", "Partners", "Ventures"
    };
    /**
     * The suffix is appended only to the legal name and is picked independently of the country
     * seed, so it can be any of these for any country.
     */
    private static final String[] LEGAL_SUFFIXES = {
        "Ltd", "GmbH", "SAS", "Inc", "PLC", "LLC", "BV", "Group", "Corp"
    };
    private static final String[] INDUSTRIES = {
        "retail", "manufacturing", "logistics", "healthcare", "fintech", "telecom", "software", "public sector", "insurance", "education", "hospitality", "media", "transport", "construction", "biotech"
    };
    private static final String[] SEGMENTS = {
        "smb", "mid_market", "enterprise", "public_sector", "scale_up", "strategic", "global_enterprise"
    };

    private final String organizationId;
    private final String name;
    private final String legalName;
    private final String industry;
    private final String segment;
    private final String domain;
    private final String website;
    private final String emailDomain;
    private final String country;
    private final String countryCode;
    private final String phone;
    private final String registrationNumber;
    private final String vatNumber;
    private final String taxNumber;
    private final String currency;
    private final String employeeCount;
    private final String annualRevenue;
    /**
     * tagsJson holds a JSON array string and headquartersJson a JSON object string, both assembled
     * by hand in generate.
     */
    private final String tagsJson;
    private final String headquartersJson;

    /**
     * Private, so generate is the only way to obtain an instance.
     */
    private OrganizationGenContext(String organizationId,
                                   String name,
                                   String legalName,
                                   String industry,
                                   String segment,
                                   String domain,
                                   String website,
                                   String emailDomain,
                                   String country,
                                   String countryCode,
                                   String phone,
                                   String registrationNumber,
                                   String vatNumber,
                                   String taxNumber,
                                   String currency,
                                   String employeeCount,
                                   String annualRevenue,
                                   String tagsJson,
                                   String headquartersJson) {
        this.organizationId = organizationId;
        this.name = name;
        this.legalName = legalName;
        this.industry = industry;
        this.segment = segment;
        this.domain = domain;
        this.website = website;
        this.emailDomain = emailDomain;
        this.country = country;
        this.countryCode = countryCode;
        this.phone = phone;
        this.registrationNumber = registrationNumber;
        this.vatNumber = vatNumber;
        this.taxNumber = taxNumber;
        this.currency = currency;
        this.employeeCount = employeeCount;
        this.annualRevenue = annualRevenue;
        this.tagsJson = tagsJson;
        this.headquartersJson = headquartersJson;
    }

    public static OrganizationGenContext generate(String requestedCountry, String requestedCountryCode) {
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        // A single seed supplies country name, code, currency, cities, timezones and phone input,
        // so every country-dependent value below agrees with the same country.
        final GeneratorSupport.CountrySeed seed = GeneratorSupport.resolveCountrySeed(requestedCountry, requestedCountryCode, random);

        final String prefix = GeneratorSupport.pick(random, NAME_PREFIXES);
        final String noun = GeneratorSupport.pick(random, NAME_NOUNS);
        final String suffix = GeneratorSupport.pick(random, LEGAL_SUFFIXES);
        final String industry = GeneratorSupport.pick(random, INDUSTRIES);
        final String segment = GeneratorSupport.pick(random, SEGMENTS);
        // City and timezone are drawn independently of each other from the seed's lists.
        final String city = GeneratorSupport.pick(random, seed.cities());
        final String timezone = GeneratorSupport.pick(random, seed.timezones());

        final String baseName = prefix + " " + noun;
        // The domain comes from the base name, not the legal name, so the suffix never appears in
        // the domain, website or email domain.
        final String domainLabel = GeneratorSupport.sanitizeDomain(baseName);
        final String domain = domainLabel + ".example";
        final String website = "https://www." + domain;
        final String legalName = baseName + " " + suffix;

        // Zero-padded to six digits; for example, a draw of 4217 gives "ORG-004217". The upper
        // bound is exclusive, so the highest id is ORG-999999. Ids are random per call and not
        // checked for uniqueness.
        final String organizationId = "ORG-" + String.format(Locale.ROOT, "%06d", random.nextInt(0, 1_000_000));
        final String registrationNumber = registrationNumber(seed.code(), random);
        final String vatNumber = vatNumber(seed.code(), random);
        final String taxNumber = taxNumber(seed.code(), random);
        final String currency = seed.currency();
        final String phone = GeneratorSupport.phoneForCountry(seed, random);

        // Both upper bounds are exclusive, so employees range from 12 to 20000, and revenue lies
        // between 250,000 and 250,000,000, rounded half-up to cents.
        final int employees = random.nextInt(12, 20_001);
        final BigDecimal revenue = BigDecimal.valueOf(random.nextDouble(2.5e5, 2.5e8)).setScale(2, RoundingMode.HALF_UP);

        // The LinkedHashSet keeps the insertion order (industry, segment, country code, prefix)
        // and drops repeats. For example, industry "public sector" and segment "public_sector"
        // both slug to "public-sector", leaving only three tags.
        Set<String> tags = new LinkedHashSet<>();
        tags.add(slug(industry));
        tags.add(slug(segment));
        tags.add(slug(seed.code()));
        tags.add(slug(prefix));

        // Only backslashes and quotes are escaped in each value before it is placed between
        // quotes.
        String headquartersJson = "{" +
                "\"city\":\"" + escapeJson(city) + "\"," +
                "\"country\":\"" + escapeJson(seed.country()) + "\"," +
                "\"countryCode\":\"" + escapeJson(seed.code()) + "\"," +
                "\"timezone\":\"" + escapeJson(timezone) + "\"}";

        // The arguments must follow the constructor's parameter order exactly. All are Strings, so
        // a swapped pair would still compile. The domain is passed for both the domain and
        // email-domain slots.
        return new OrganizationGenContext(
                organizationId,
                baseName,
                legalName,
                industry,
                segment,
                domain,
                website,
                domain,
                seed.country(),
                seed.code(),
                phone,
                registrationNumber,
                vatNumber,
                taxNumber,
                currency,
                Integer.toString(employees),
                GeneratorSupport.money(revenue),
                toJsonArray(tags),
                headquartersJson
        );
    }

    /**
     * Null becomes empty, then the name is trimmed and lowercased, so " Org_ID " matches "org_id".
     * Blank or unrecognized names return null rather than a value.
     */
    public String valueForField(String rawField) {
        final String field = Objects.toString(rawField, "").trim().toLowerCase(Locale.ROOT);
        if (field.isEmpty()) return null;

        return switch (field) {
            case "id", "organizationid", "organization_id", "orgid", "org_id" -> organizationId;
            case "name", "organizationname", "organization_name", "orgname", "org_name", "company" -> name;
            case "legalname", "legal_name", "registeredname", "registered_name" -> legalName;
            case "industry", "sector" -> industry;
            case "segment", "tier" -> segment;
            // The email-domain aliases return the same domain string as "domain".
            case "domain", "emaildomain", "email_domain" -> domain;
            case "website", "url" -> website;
            case "country" -> country;
            case "countrycode", "country_code" -> countryCode;
            case "phone", "phone_number" -> phone;
            case "registrationnumber", "registration_number", "companynumber", "company_number" -> registrationNumber;
            case "vatnumber", "vat_number", "vat" -> vatNumber;
            case "taxnumber", "tax_number", "taxid", "tax_id" -> taxNumber;
            case "currency" -> currency;
            case "employeecount", "employee_count", "employees" -> employeeCount;
            case "annualrevenue", "annual_revenue", "revenue" -> annualRevenue;
            case "tags", "tagsjson", "tags_json" -> tagsJson;
            case "headquarters", "hq" -> headquartersJson;
            default -> null;
        };
    }

    /**
     * Matching uses the uppercased code, so "gb" and "GB" behave alike. A null or unknown code
     * falls to the default branch, giving "REG-" plus ten digits.
     */
    private static String registrationNumber(String code, ThreadLocalRandom random) {
        return switch (Objects.toString(code, "").toUpperCase(Locale.ROOT)) {
            case "GB" -> "CRN" + GeneratorSupport.randomDigits(random, 8);
            case "FR" -> "SIREN-" + GeneratorSupport.randomDigits(random, 9);
            case "DE" -> "HRB " + GeneratorSupport.randomDigits(random, 6);
            case "US" -> "EIN-" + GeneratorSupport.randomDigits(random, 9);
            default -> "REG-" + GeneratorSupport.randomDigits(random, 10);
        };
    }

    private static String vatNumber(String code, ThreadLocalRandom random) {
        return switch (Objects.toString(code, "").toUpperCase(Locale.ROOT)) {
            // The prefix is the code as passed, not the uppercased switch key, so the caller's
            // casing carries into the value; for example, "FR" yields "FR" plus nine digits.
            case "GB", "FR", "DE" -> code + GeneratorSupport.randomDigits(random, 9);
            case "US" -> "US-SALES-" + GeneratorSupport.randomDigits(random, 8);
            default -> "VAT-" + GeneratorSupport.randomDigits(random, 9);
        };
    }

    private static String taxNumber(String code, ThreadLocalRandom random) {
        return switch (Objects.toString(code, "").toUpperCase(Locale.ROOT)) {
            case "GB" -> "UTR" + GeneratorSupport.randomDigits(random, 10);
            case "FR" -> "TINFR" + GeneratorSupport.randomDigits(random, 11);
            case "DE" -> "TINDE" + GeneratorSupport.randomDigits(random, 11);
            case "US" -> "TINUS" + GeneratorSupport.randomDigits(random, 9);
            default -> "TAX" + GeneratorSupport.randomDigits(random, 10);
        };
    }

    /**
     * Elements are comma-separated without spaces, each escaped and quoted. An empty set yields
     * "[]".
     */
    private static String toJsonArray(Set<String> values) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        boolean first = true;
        for (String value : values) {
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(escapeJson(value)).append('"');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Lowercases the value, collapses every run of non-alphanumerics into one hyphen and trims
     * hyphens at the ends; for example, " Public Sector " becomes "public-sector". Null gives "".
     */
    private static String slug(String value) {
        return Objects.toString(value, "").trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "");
    }

    /**
     * Backslashes must be doubled before quotes are escaped. In the reverse order, the backslash
     * added before each quote would itself be doubled, breaking the escape.
     */
    private static String escapeJson(String value) {
        return Objects.toString(value, "").replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
