/*
 * Expands "@@" placeholders in a message's headers, key and value into generated or derived text.
 * resolve first hides each @@forRnd loop body behind a quoted sentinel, resolves the remaining
 * payload, then resolves each body once per randomly chosen item and splices the items in as a
 * JSON array. A single payload is resolved in stages. The first pass fills in random values, time
 * and generator fields, with one FirstPassState shared by headers, key and value. Repeated second
 * passes then fill in @@h/@@k/@@m/@@keyRaw references, and @@if conditions are evaluated last,
 * followed by another round of reference resolution. listOptions returns the token catalogue,
 * optionally filtered by a search string.
 */
package com.calvilio.kafkastreamyard.api.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.service.generators.AccountGenContext;
import com.calvilio.kafkastreamyard.api.service.generators.DeviceGenContext;
import com.calvilio.kafkastreamyard.api.service.generators.InvoiceGenContext;
import com.calvilio.kafkastreamyard.api.service.generators.OrderGenContext;
import com.calvilio.kafkastreamyard.api.service.generators.OrganizationGenContext;
import com.calvilio.kafkastreamyard.api.service.generators.PaymentGenContext;
import com.calvilio.kafkastreamyard.api.service.generators.PersonGenContext;
import com.calvilio.kafkastreamyard.api.service.generators.ProductGenContext;
import com.calvilio.kafkastreamyard.api.service.generators.ShipmentGenContext;
import com.calvilio.kafkastreamyard.api.service.generators.SubscriptionGenContext;
import com.calvilio.kafkastreamyard.api.service.generators.ThingsGenContext;
import com.calvilio.kafkastreamyard.api.service.generators.TicketGenContext;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * The injected ObjectMapper is the only instance field. All per-request state (GUID indexes,
 * timestamp, generator contexts, unique draws, loop budget) is created inside each resolve call.
 */
@Service
public class MessageTemplateResolver {

    public record ResolvedPayload(Map<String, String> headers, String key, String value) { }

    // Regexes are compiled once and reused.
    // @@guid is a first-class function: optional arg sets a stable index, optional method derives toUpper/toLower.
    private static final Pattern GUID_PATTERN = Pattern.compile("@@guid(?!Lower|Upper)(?:\\(\\s*(\\d*)\\s*\\))?(?:\\.(toLower|toUpper)\\(\\))?");
    private static final Pattern GUID_LOWER_ALIAS_PATTERN = Pattern.compile("@@guidLower");
    private static final Pattern GUID_UPPER_ALIAS_PATTERN = Pattern.compile("@@guidUpper");
    // @@rnd(maxDigits) or @@rnd(min,max), optionally with toPadded(width).
    private static final Pattern RND_PATTERN = Pattern.compile("@@rnd\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\)(?:\\.toPadded\\(\\s*(\\d+)\\s*\\))?");
    private static final Pattern LEGACY_RAND_PATTERN = Pattern.compile("@@rand\\(\\s*(\\d+)\\s*\\)");
    /**
     * Takes only a digit count; the padded width equals that count.
     */
    private static final Pattern LEGACY_RAND_PADDED_PATTERN = Pattern.compile("@@randPadded\\(\\s*(\\d+)\\s*\\)");
    // @@now with optional formatters: ISO (default), toMillis, toSeconds.
    private static final Pattern NOW_PATTERN = Pattern.compile("@@now(?:\\.(toIsoDate|toMillis|toSeconds)\\(\\))?");
    // @@rndText(...) and its unique variant share a quoted CSV argument pattern.
    private static final String RNDTEXT_ARGS_REGEX = "@@rndText\\(([^)]*)\\)";
    private static final String RNDTEXT_UNIQUE_ARGS_REGEX = "@@rndTextUnique\\(([^)]*)\\)";
    // @@rnd(...) with quoted args behaves like @@rndText.
    private static final Pattern RND_TEXT_PATTERN = Pattern.compile(RNDTEXT_ARGS_REGEX);
    /**
     * Draws without repeats through UniqueChoiceState rather than picking independently on each
     * occurrence.
     */
    private static final Pattern RND_TEXT_UNIQUE_PATTERN = Pattern.compile(RNDTEXT_UNIQUE_ARGS_REGEX);
    private static final Pattern RND_TEXT_ALIAS_PATTERN = Pattern.compile("@@rnd\\(([^)]*[\\\"'][^)]*)\\)");
    // @@rndChars(length) / @@rndAlphas(length), with optional case formatter.
    private static final Pattern RND_CHARS_PATTERN = Pattern.compile("@@rndChars\\(\\s*(\\d+)\\s*\\)(?:\\.(toUpper|toLower|toMixed)\\(\\))?");
    /**
     * Same shape as RND_CHARS_PATTERN but drawn from the ALPHAS alphabet.
     */
    private static final Pattern RND_ALPHAS_PATTERN = Pattern.compile("@@rndAlphas\\(\\s*(\\d+)\\s*\\)(?:\\.(toUpper|toLower|toMixed)\\(\\))?");
    // @@forRnd(maxItems) loop function with JSON object/array/primitive body.
    private static final Pattern FOR_RND_PATTERN = Pattern.compile("@@forRnd\\(\\s*(\\d+)\\s*\\)");
    /**
     * Accepts true, false, null and JSON-style numbers such as -12, 3.5 or 1e9 as a loop body when
     * the body is not an object, array or string.
     */
    private static final Pattern JSON_PRIMITIVE_PATTERN = Pattern.compile("(?:true|false|null|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)");

    // Generator placeholders.
    private static final Pattern PERSON_PATTERN = Pattern.compile("@@person\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern GEN_PATTERN = Pattern.compile("@@gen\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern ORGANIZATION_PATTERN = Pattern.compile("@@organization\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern ACCOUNT_PATTERN = Pattern.compile("@@account\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern SUBSCRIPTION_PATTERN = Pattern.compile("@@subscription\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern ORDER_PATTERN = Pattern.compile("@@order\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern INVOICE_PATTERN = Pattern.compile("@@invoice\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern DEVICE_PATTERN = Pattern.compile("@@device\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern TICKET_PATTERN = Pattern.compile("@@ticket\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern PAYMENT_PATTERN = Pattern.compile("@@payment\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern SHIPMENT_PATTERN = Pattern.compile("@@shipment\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern PRODUCT_PATTERN = Pattern.compile("@@product\\.+([a-zA-Z0-9_-]+)");
    private static final Pattern THINGS_PATTERN = Pattern.compile("@@(vehicles|financials|finance|household|people|countries|codes|industries|science)\\.+([a-zA-Z0-9_-]+(?:\\.+[a-zA-Z0-9_-]+)*)");

    // Second-pass helpers: reference previous parts of the message.
    // @@keyRaw: the context's current key, inserted without further resolution.
    private static final Pattern KEY_RAW_PATTERN = Pattern.compile("@@keyRaw");
    /**
     * Captures one header name with no dots; the value is looked up by exact name in the context's
     * header map.
     */
    private static final Pattern HEADER_REF_PATTERN = Pattern.compile("@@h\\.([a-zA-Z0-9_-]+)");
    private static final Pattern KEY_JSON_REF_PATTERN = Pattern.compile("@@k\\.([a-zA-Z0-9_-]+(?:\\.[a-zA-Z0-9_-]+)*)");
    private static final Pattern MESSAGE_JSON_REF_PATTERN = Pattern.compile("@@m\\.([a-zA-Z0-9_-]+(?:\\.[a-zA-Z0-9_-]+)*)");
    private static final String IF_PREFIX = "@@if(";

    /**
     * Used only by lookupJsonPath to parse the key or value text as generic JSON.
     */
    private final ObjectMapper objectMapper;

    public MessageTemplateResolver(ObjectMapper objectMapper) { this.objectMapper = objectMapper; }

    /**
     * Builds the whole catalogue on each call in a fixed order. A null or blank search returns all
     * entries; otherwise it returns the case-insensitive substring matches in the same order.
     */
    public List<String> listOptions(String search) {
        List<String> all = new ArrayList<>();
        // Dynamic functions listed with sample arguments.
        all.add("@@guid()");
        all.add("@@guid(1)");
        all.add("@@guid().toLower()");
        all.add("@@guid().toUpper()");
        all.add("@@guidLower");
        all.add("@@guidUpper");
        all.add("@@now");
        all.add("@@now.toIsoDate()");
        all.add("@@now.toMillis()");
        all.add("@@now.toSeconds()");
        all.add("@@rnd(6)");
        all.add("@@rnd(1,100)");
        all.add("@@rnd(1,100).toPadded(3)");
        all.add("@@rand(6)");
        all.add("@@randPadded(6)");
        all.add("@@rndText(\"a\",\"b\")");
        all.add("@@rndTextUnique(\"a\",\"b\")");
        all.add("@@rnd('a','b')");
        all.add("@@rndChars(10)");
        all.add("@@rndChars(10).toUpper()");
        all.add("@@rndChars(10).toLower()");
        all.add("@@rndChars(10).toMixed()");
        all.add("@@rndAlphas(10)");
        all.add("@@rndAlphas(10).toUpper()");
        all.add("@@rndAlphas(10).toLower()");
        all.add("@@rndAlphas(10).toMixed()");
        all.add("@@forRnd(10)");
        all.add("@@if(m.status,'cancelled', rnd('a','b'), 'ok')");
        all.add("@@keyRaw");
        all.add("@@h.<header>");
        all.add("@@k.<path>");
        all.add("@@m.<path>");
        all.add("@@d.<path>");
        all.add("@@t.<column>");
        // @@person and @@gen get the same field list because both resolve through one
        // PersonGenContext.
        for (String f : List.of(
            "forename", "surname", "title", "gender", "hobby", "hobbies", "profession", "employmentStatus", "employmentHistory",
            "name", "fullName", "address1", "address2", "city", "county", "state", "postcode", "country", "countryCode",
            "phone", "lat", "long", "email", "username", "dob", "age",
            "ssn", "national_id", "driver_license", "passport_number", "vat_number", "tax_id"
        )) {
            all.add("@@person." + f);
            all.add("@@gen." + f);
        }
        for (String f : List.of(
            "id", "name", "legalName", "industry", "segment", "domain", "website", "country", "countryCode", "phone",
            "registrationNumber", "vatNumber", "taxNumber", "currency", "employeeCount", "annualRevenue", "tags", "headquarters"
        )) {
            all.add("@@organization." + f);
        }
        for (String f : List.of(
            "id", "number", "externalId", "status", "type", "segment", "region", "lifecycleStage", "openedAt", "renewalAt",
            "currency", "balance", "creditLimit", "paymentTermsDays", "riskScore", "ownerName", "ownerEmail",
            "organizationName", "organizationId", "tags"
        )) {
            all.add("@@account." + f);
        }
        for (String f : List.of(
            "id", "accountNumber", "organizationName", "planCode", "planName", "status", "billingPeriod", "channel",
            "quantity", "autoRenew", "startedAt", "trialEndsAt", "renewalAt", "currency", "amount", "mrr", "features"
        )) {
            all.add("@@subscription." + f);
        }
        // Orders and invoices are offered with an identical field set.
        for (String f : List.of(
            "number", "date", "country", "countryCode", "currency", "vatRate", "lines", "subtotalNet", "totalVat", "totalGross"
        )) {
            all.add("@@order." + f);
            all.add("@@invoice." + f);
        }
        for (String f : List.of(
            "type", "vendor", "model", "os", "osVersion", "hostname", "domain", "fqdn", "mac", "ip", "ipv4Private",
            "ipv4Public", "ipv6", "subnetCidr", "gateway", "protocol", "port", "serial", "assetTag", "imei",
            "cpuModel", "cpuCores", "memoryGb", "storageGb", "rack", "datacenter", "related", "interfaces"
        )) {
            all.add("@@device." + f);
        }
        for (String f : List.of(
            "id", "number", "createdAt", "updatedAt", "dueAt", "status", "state", "priority", "severity",
            "category", "type", "source", "channel", "queue", "team", "tags", "subject", "title", "description",
            "reporterName", "reporterEmail", "assigneeName", "assigneeEmail", "slaMinutes"
        )) {
            all.add("@@ticket." + f);
        }
        for (String f : List.of(
            "id", "createdAt", "processedAt", "status", "method", "provider", "currency",
            "amount", "feeAmount", "netAmount", "reference", "authCode", "cardLast4", "maskedPan",
            "payerName", "payerEmail"
        )) {
            all.add("@@payment." + f);
        }
        for (String f : List.of(
            "id", "trackingNumber", "carrier", "service", "status", "shippedAt", "estimatedDeliveryAt",
            "destinationCountry", "destinationCountryCode", "warehouse", "packageCount", "weightKg",
            "shippingCost", "currency", "events"
        )) {
            all.add("@@shipment." + f);
        }
        for (String f : List.of(
            "sku", "name", "category", "subcategory", "brand", "status", "currency", "price",
            "taxRate", "inventoryLevel", "reorderLevel", "warehouseBin", "barcode", "tags"
        )) {
            all.add("@@product." + f);
        }
        // Each addOptions call produces "@@" + path + "." + field, e.g. "@@vehicles.cars.vin".
        // Paths like these are matched at resolve time by THINGS_PATTERN.
        addOptions(all, "vehicles.cars", "id", "name", "manufacturer", "model", "trim", "modelYear", "bodyStyle", "vehicleClass", "countryOfOrigin", "engine", "engineType", "displacementLitres", "cylinders", "powerHp", "powerKw", "torqueNm", "fuelType", "transmission", "drivetrain", "batteryCapacityKwh", "electricRangeKm", "doors", "seats", "vin", "registration", "colour", "odometerKm", "condition");
        addOptions(all, "vehicles.aircraft", "id", "name", "manufacturer", "model", "type", "engineManufacturer", "engine", "engineType", "engineCount", "totalThrustKn", "passengers", "rangeKm", "cruiseSpeedKph", "serviceCeilingFt", "lengthMetres", "wingspanMetres", "countryOfOrigin", "registration");
        addOptions(all, "vehicles.motorcycles", "id", "name", "manufacturer", "model", "type", "engine", "displacementCc", "cylinders", "powerHp", "torqueNm", "transmission", "fuelCapacityLitres", "weightKg", "seatHeightMm", "countryOfOrigin", "registration");
        addOptions(all, "vehicles.boats", "id", "name", "manufacturer", "model", "type", "hull", "lengthMetres", "beamMetres", "engine", "engineCount", "powerHp", "capacity", "fuelCapacityLitres", "countryOfOrigin", "registration");
        addOptions(all, "vehicles.trains", "id", "name", "manufacturer", "model", "type", "powerType", "powerKw", "maxSpeedKph", "tractiveEffortKn", "wheelArrangement", "lengthMetres", "weightTonnes", "voltageSystem", "countryOfOrigin");
        addOptions(all, "vehicles.bicycles", "id", "name", "manufacturer", "model", "type", "frameMaterial", "wheelSize", "tireWidthMm", "groupset", "brakes", "weightKg", "gears", "countryOfOrigin");
        addOptions(all, "household.appliances.refrigerator", "manufacturer", "model", "type", "capacityLitres", "freezerCapacityLitres", "energyRating", "finish", "feature", "widthCm", "countryOfOrigin");
        addOptions(all, "household.appliances.washingMachine", "manufacturer", "model", "type", "loadKg", "spinRpm", "energyRating", "colour", "feature", "countryOfOrigin");
        addOptions(all, "household.appliances.oven", "manufacturer", "model", "type", "capacityLitres", "fuelType", "maximumTemperatureC", "finish", "feature", "countryOfOrigin");
        addOptions(all, "household.appliances.vacuumCleaner", "manufacturer", "model", "type", "powerWatts", "bagless", "runtimeMinutes", "colour", "countryOfOrigin");
        addOptions(all, "household.appliances.coffeeMaker", "manufacturer", "model", "type", "pressureBar", "waterCapacityLitres", "colour", "feature", "countryOfOrigin");
        addOptions(all, "people.clothes.jeans", "manufacturer", "model", "fit", "material", "colour", "size", "waistInches", "inseamInches", "gender", "countryOfOrigin");
        addOptions(all, "people.clothes.jackets", "manufacturer", "model", "fit", "material", "colour", "size", "gender", "countryOfOrigin");
        addOptions(all, "people.clothes.shoes", "manufacturer", "model", "type", "material", "colour", "sizeEu", "countryOfOrigin");
        addOptions(all, "countries", "name", "capital", "code", "alpha3", "continent", "currency", "currencyCode", "callingCode", "language", "domain", "population", "timezone");
        addOptions(all, "codes.vat", "number", "country", "countryCode", "uk", "germany", "france", "finland", "sweden", "netherlands", "italy", "spain");
        addOptions(all, "codes.bank", "name", "country", "countryCode", "iban", "bic", "swift", "accountNumber", "sortCode", "routingNumber", "sic");
        addOptions(all, "codes.industry", "sic", "naics", "nace", "isic");
        addOptions(all, "codes.product", "ean13", "upc", "isbn13", "sku", "hsCode");
        addOptions(all, "codes.business", "lei", "duns", "companyNumber");
        addOptions(all, "codes.logistics", "containerCode", "trackingNumber", "sscc18");
        addOptions(all, "codes.medical", "icd10", "snomed");
        addOptions(all, "industries", "name", "sector", "subsector", "sic", "naics", "nace", "product", "process", "material", "occupation", "metric");
        addOptions(all, "science.chemistry.elements", "name", "symbol", "atomicNumber", "atomicWeight", "category", "state", "discoveryYear", "discoveredBy");
        addOptions(all, "science.biology.species", "commonName", "scientificName", "kingdom", "class", "habitat", "diet", "lifespanYears", "conservationStatus", "continent");
        addOptions(all, "science.materials", "name", "category", "densityKgM3", "meltingPointC", "thermalConductivityWmK", "electricalConductivitySm", "hardness", "commonUse");
        addOptions(all, "science.astronomy.stars", "name", "spectralType", "distanceLy", "constellation", "massSolar", "radiusSolar", "temperatureK", "luminositySolar");
        addOptions(all, "science.astronomy.planets", "name", "distanceFromSunAu", "diameterKm", "massKg", "dayLengthEarthDays", "moons", "type", "averageTemperatureC", "maximumTemperatureC", "minimumTemperatureC");
        addOptions(all, "science.units", "quantity", "name", "symbol", "siBase", "conversionFactor");
        addOptions(all, "science.measurements", "value", "quantity", "unit", "symbol");
        addOptions(all, "financials.currencies", "name", "code", "numericCode", "symbol", "minorUnits", "region", "centralBank");
        addOptions(all, "financials.fx", "pair", "baseCurrency", "baseCurrencyName", "quoteCurrency", "quoteCurrencyName", "rate", "inverseRate", "bid", "ask", "spread", "asOf");
        addOptions(all, "financials.markets", "name", "mic", "city", "country", "countryCode", "timezone", "currency", "benchmarkIndex");
        addOptions(all, "financials.equities", "company", "ticker", "isin", "sector", "industry", "exchange", "mic", "country", "currency", "previousClose", "open", "high", "low", "last", "change", "changePercent", "volume", "sharesOutstanding", "marketCap", "peRatio", "dividendYield", "asOf");
        addOptions(all, "financials.bonds", "isin", "issuer", "type", "currency", "faceValue", "couponRate", "issueDate", "maturityDate", "termYears", "creditRating", "yield", "price", "couponFrequency");
        addOptions(all, "financials.commodities", "name", "symbol", "category", "unit", "exchange", "currency", "price", "asOf");
        addOptions(all, "financials.crypto", "name", "symbol", "network", "consensus", "decimals", "maxSupply", "circulatingSupply", "currency", "price", "marketCap", "asOf");
        addOptions(all, "financials.transactions", "id", "type", "status", "direction", "amount", "fee", "netAmount", "currency", "account", "counterparty", "channel", "timestamp");
        addOptions(all, "financials.accounting", "entryId", "debitAccountCode", "debitAccountName", "debitAccountClass", "debitAmount", "creditAccountCode", "creditAccountName", "creditAccountClass", "creditAmount", "amount", "currency", "description", "postingDate", "period");
        addOptions(all, "financials.statements", "fiscalYear", "currency", "revenue", "costOfRevenue", "grossProfit", "operatingExpenses", "operatingIncome", "taxExpense", "netIncome", "assets", "liabilities", "equity", "operatingCashFlow", "investingCashFlow", "financingCashFlow", "netCashFlow", "asOf");
        // Objects.toString turns a null search into "", so null behaves like blank and returns the
        // full list.
        String q = Objects.toString(search, "").trim().toLowerCase();
        if (q.isBlank()) return all;
        List<String> filtered = all.stream().filter(Objects::nonNull).filter(s -> {
            String cmp = s.toLowerCase();
            // Plain substring containment: a search for "mac" keeps "@@device.mac", and "person.e"
            // keeps "@@person.email" and "@@person.employmentStatus".
            return cmp.contains(q) || cmp.contains("@@" + q);
        }).collect(Collectors.toList());
        return filtered;
    }

    private static void addOptions(List<String> options, String prefix, String... fields) {
        for (String field : fields) {
            options.add("@@" + prefix + "." + field);
        }
    }

    private static final class FirstPassState {
        // Stable within a single producer message: the same index yields the same GUID.
        private final Map<String, String> guidByIndex = new java.util.HashMap<>();
        // Fixed for the message so every timestamp placeholder resolves to the same moment.
        private final Instant now = Instant.now();
        /**
         * Unlike the other fields, this one is handed in and shared by every loop item of the same
         * resolve call.
         */
        private final UniqueChoiceState uniqueChoices;
        private PersonGenContext gen;
        private OrganizationGenContext organization;
        private AccountGenContext account;
        private SubscriptionGenContext subscription;
        private OrderGenContext order;
        private InvoiceGenContext invoice;
        private DeviceGenContext device;
        private TicketGenContext ticket;
        private PaymentGenContext payment;
        private ShipmentGenContext shipment;
        private ProductGenContext product;
        private ThingsGenContext things;

        /**
         * Only the unique-choice state is passed in; every other field starts empty or, for now,
         * at the construction instant.
         */
        private FirstPassState(UniqueChoiceState uniqueChoices) {
            this.uniqueChoices = uniqueChoices;
        }
    }

    /**
     * Public entry point. It allows 10,000 loop items in total across all nesting levels, and one
     * UniqueChoiceState covers the payload and every loop item.
     */
    public ResolvedPayload resolve(Map<String, String> headers, String key, String value) {
        return resolveWithLoops(headers, key, value, 0, new LoopBudget(10_000), new UniqueChoiceState());
    }

    private ResolvedPayload resolveWithLoops(
            Map<String, String> headers,
            String key,
            String value,
            int depth,
            LoopBudget budget,
            UniqueChoiceState uniqueChoices
    ) {
        // Top level is depth 0, so nested bodies up to depth 10 are accepted and an eleventh level
        // throws.
        if (depth > 10) {
            throw new IllegalArgumentException("@@forRnd nesting exceeds 10 levels");
        }

        // The loop bodies are cut out before any other resolution, so each item later resolves the
        // body's own placeholders independently instead of repeating one result.
        ProtectedLoops protectedLoops = protectLoops(Objects.toString(value, ""));
        // Headers and key are resolved only here; loop items reuse them as they are. The sentinel
        // is a quoted string, so the protected value stays valid JSON for @@m lookups.
        ResolvedPayload base = resolveWithoutLoops(headers, key, protectedLoops.text(), uniqueChoices);
        // With no loops, the single resolution is the whole result.
        if (protectedLoops.blocks().isEmpty()) {
            return base;
        }

        String expandedValue = base.value();
        for (LoopBlock block : protectedLoops.blocks()) {
            // The item count is uniform over 1..maxCount inclusive, e.g. @@forRnd(3) yields 1, 2
            // or 3 items and never zero.
            int count = ThreadLocalRandom.current().nextInt(1, block.maxCount() + 1);
            // Charged before building the items, and shared with nested loops, so a large
            // expansion fails before generating its contents.
            budget.consume(count);
            List<String> items = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // The body is resolved as if it were a message value, so nested @@forRnd tokens
                // inside it recurse. Its @@h/@@k references see the outer, already resolved
                // headers and key.
                items.add(resolveWithLoops(
                        base.headers(),
                        base.key(),
                        block.body(),
                        depth + 1,
                        budget,
                        uniqueChoices
                ).value());
            }
            // The quoted sentinel is replaced by an array of the item texts, e.g. body
            // {"id":"@@guid()"} with count 2 becomes [{"id":"…"},{"id":"…"}]. String.replace
            // substitutes every occurrence of the quoted sentinel.
            expandedValue = expandedValue.replace(
                    "\"" + block.sentinel() + "\"",
                    "[" + String.join(",", items) + "]"
            );
        }

        return new ResolvedPayload(base.headers(), base.key(), expandedValue);
    }

    /**
     * Resolves one payload with no loop handling, using a fresh FirstPassState and the given
     * unique-choice state.
     */
    private ResolvedPayload resolveWithoutLoops(
            Map<String, String> headers,
            String key,
            String value,
            UniqueChoiceState uniqueChoices
    ) {
        // New per call, which keeps GUID indexes, the timestamp and generator contexts local to
        // this payload or loop item.
        FirstPassState state = new FirstPassState(uniqueChoices);

        // Null inputs become an empty map or string, so the passes below never see null at the top
        // level.
        Map<String, String> safeHeaders = Objects.requireNonNullElse(headers, Map.of());
        String safeKey = Objects.requireNonNullElse(key, "");
        String safeValue = Objects.requireNonNullElse(value, "");

        // Resolve first-pass placeholders (@@guid/@@now/@@rnd/@@rndText/people tokens etc.) across headers/key/value.
        Map<String, String> headersFirst = new java.util.HashMap<>();
        // Headers are processed first, then key, then value, all with the same state. A generator
        // context created by a header placeholder is therefore reused in key and value; the order
        // among headers follows HashMap iteration.
        for (Map.Entry<String, String> e : safeHeaders.entrySet()) {
            String hk = e.getKey();
            // Entries with a null name are dropped, and null header values are treated as "".
            if (hk == null) continue;
            headersFirst.put(hk, resolveFirstPass(Objects.toString(e.getValue(), ""), state));
        }
        String keyFirst = resolveFirstPass(safeKey, state);
        String valueFirst = resolveFirstPass(safeValue, state);

        // Resolve references (@@h.*, @@k.*, @@m.*, @@keyRaw) against the first-pass results.
        ResolvedPayload ctx = new ResolvedPayload(headersFirst, keyFirst, valueFirst);
        // Headers are resolved against first-pass headers; resolveSecondPass recurses into header
        // values, so a header can point at another header.
        Map<String, String> headersSecond = new java.util.HashMap<>();
        for (Map.Entry<String, String> e : headersFirst.entrySet()) {
            headersSecond.put(e.getKey(), resolveSecondPass(e.getValue(), ctx));
        }
        // Key and value are resolved against the header values from the step above, not the raw
        // first-pass ones.
        ResolvedPayload ctxUpdated = new ResolvedPayload(headersSecond, keyFirst, valueFirst);
        String keySecond = resolveSecondPass(keyFirst, ctxUpdated);
        String valueSecond = resolveSecondPass(valueFirst, ctxUpdated);

        // Headers get one more round against the resolved key and value. For example, a header
        // "@@m.id" whose value field id held "@@k.id" ends up with the key's id rather than the
        // literal "@@k.id".
        ResolvedPayload ctxFinal = new ResolvedPayload(headersSecond, keySecond, valueSecond);
        Map<String, String> headersFinal = new java.util.HashMap<>();
        for (Map.Entry<String, String> e : headersSecond.entrySet()) {
            headersFinal.put(e.getKey(), resolveSecondPass(e.getValue(), ctxFinal));
        }
        // A final round for key and value against the final headers; each is resolved with the
        // same context built from headersFinal.
        ResolvedPayload base = new ResolvedPayload(headersFinal, resolveSecondPass(keySecond, new ResolvedPayload(headersFinal, keySecond, valueSecond)), resolveSecondPass(valueSecond, new ResolvedPayload(headersFinal, keySecond, valueSecond)));

        // @@if runs only after references are resolved, so its conditions can test fields such as
        // m.status that were themselves produced by placeholders.
        return resolveIfAndReResolve(base, state);
    }

    private static ProtectedLoops protectLoops(String input) {
        List<LoopBlock> blocks = new ArrayList<>();
        StringBuilder protectedText = new StringBuilder();
        int cursor = 0;
        while (cursor < input.length()) {
            // Each search restarts with the string flag cleared. This holds because cursor is
            // either the start of the input or the end of a complete JSON value, so it is never
            // inside a string.
            int tokenStart = findTokenOutsideString(input, cursor);
            if (tokenStart < 0) {
                protectedText.append(input.substring(cursor));
                break;
            }
            protectedText.append(input, cursor, tokenStart);
            // The region keeps match offsets absolute, and lookingAt anchors the match at the
            // token. "@@forRnd" without "(digits)" therefore throws instead of being skipped.
            Matcher matcher = FOR_RND_PATTERN.matcher(input);
            matcher.region(tokenStart, input.length());
            if (!matcher.lookingAt()) {
                throw new IllegalArgumentException("Invalid @@forRnd syntax at position " + tokenStart);
            }

            // A digit string beyond int range makes parseInt throw NumberFormatException, which is
            // itself an IllegalArgumentException.
            int maxCount = Integer.parseInt(matcher.group(1));
            // Allowed range is 1 to 1000 inclusive; @@forRnd(0) and @@forRnd(1001) are rejected.
            if (maxCount < 1 || maxCount > 1000) {
                throw new IllegalArgumentException("@@forRnd maximum must be between 1 and 1000");
            }

            int bodyStart = matcher.end();
            // Whitespace between the closing parenthesis and the body is skipped and is not kept
            // in the body text.
            while (bodyStart < input.length() && Character.isWhitespace(input.charAt(bodyStart))) {
                bodyStart++;
            }
            if (bodyStart >= input.length()) {
                throw new IllegalArgumentException("@@forRnd must be followed by a JSON value");
            }

            // Exclusive end index of the body, so substring(bodyStart, bodyEnd) is exactly the
            // JSON value.
            int bodyEnd = findJsonValueEnd(input, bodyStart);
            // Combines the block index with a random UUID's hex digits so the sentinel is very
            // unlikely to appear in template text, and so blocks of the same text differ.
            String sentinel = "__KSY_FOR_RND_" + blocks.size() + "_" + UUID.randomUUID().toString().replace("-", "") + "__";
            blocks.add(new LoopBlock(sentinel, maxCount, input.substring(bodyStart, bodyEnd)));
            // Quoting makes the sentinel a JSON string in place of the body, and it is this quoted
            // form that resolveWithLoops replaces later.
            protectedText.append('"').append(sentinel).append('"');
            cursor = bodyEnd;
        }
        // Immutable copy of the blocks in source order.
        return new ProtectedLoops(protectedText.toString(), List.copyOf(blocks));
    }

    private static int findTokenOutsideString(String input, int start) {
        boolean inString = false;
        boolean escaped = false;
        // The upper bound stops once fewer characters remain than the token's length, so
        // startsWith never reaches past the end.
        for (int i = Math.max(0, start); i <= input.length() - "@@forRnd".length(); i++) {
            char c = input.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
                continue;
            }
            if (input.startsWith("@@forRnd", i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the exclusive end index of the JSON value that begins at start (a non-whitespace
     * char). Strings end after their closing quote and honour escapes; primitives are matched by
     * JSON_PRIMITIVE_PATTERN; objects and arrays are tracked with a stack of expected closers.
     */
    private static int findJsonValueEnd(String input, int start) {
        char first = input.charAt(start);
        if (first == '"') {
            boolean escaped = false;
            for (int i = start + 1; i < input.length(); i++) {
                char c = input.charAt(i);
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    return i + 1;
                }
            }
            throw new IllegalArgumentException("Unterminated JSON string after @@forRnd");
        }

        // Anything other than '"', '{' or '[' must be a literal; for example "@@forRnd(2) 5" uses
        // body "5".
        if (first != '{' && first != '[') {
            Matcher primitive = JSON_PRIMITIVE_PATTERN.matcher(input);
            primitive.region(start, input.length());
            if (!primitive.lookingAt()) {
                throw new IllegalArgumentException("@@forRnd must be followed by a JSON object, array, string, number, boolean, or null");
            }
            return primitive.end();
        }

        // A stack of closers still owed. Brackets inside strings are ignored, so [1,{"a":"]"}]
        // ends only at the final ']'.
        List<Character> closing = new ArrayList<>();
        closing.add(first == '{' ? '}' : ']');
        boolean inString = false;
        boolean escaped = false;
        for (int i = start + 1; i < input.length(); i++) {
            char c = input.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '{') {
                closing.add('}');
            } else if (c == '[') {
                closing.add(']');
            } else if (c == '}' || c == ']') {
                int last = closing.size() - 1;
                // A closer that differs from the top of the stack, e.g. '}' closing a '[', aborts
                // instead of guessing the shape.
                if (last < 0 || closing.get(last) != c) {
                    throw new IllegalArgumentException("Mismatched JSON shape after @@forRnd");
                }
                closing.remove(last);
                // Returns as soon as the outermost opener is closed, so text after the body is
                // left for the outer scan.
                if (closing.isEmpty()) {
                    return i + 1;
                }
            }
        }
        throw new IllegalArgumentException("Unterminated JSON shape after @@forRnd");
    }

    /**
     * Text with sentinels substituted, plus the loop blocks in the order their sentinels were
     * inserted.
     */
    private record ProtectedLoops(String text, List<LoopBlock> blocks) {
    }

    /**
     * The sentinel, the inclusive upper bound for the item count, and the unresolved body text.
     */
    private record LoopBlock(String sentinel, int maxCount, String body) {
    }

    private static final class UniqueChoiceState {
        private final Map<String, List<String>> remainingBySpec = new java.util.HashMap<>();

        private String next(String[] rawItems) {
            // Duplicates are removed in first-seen order, so ('a','a','b') behaves like ('a','b').
            // With no items the result is "".
            List<String> uniqueItems = new ArrayList<>(new LinkedHashSet<>(List.of(rawItems)));
            if (uniqueItems.isEmpty()) {
                return "";
            }
            // The items are joined with the unit separator character into a map key. The same
            // items in a different order form a separate key with its own remaining list.
            String spec = String.join("\u001F", uniqueItems);
            List<String> remaining = remainingBySpec.get(spec);
            // A missing or exhausted list is refilled with every unique item, so draws cycle
            // instead of failing.
            if (remaining == null || remaining.isEmpty()) {
                remaining = new ArrayList<>(uniqueItems);
                remainingBySpec.put(spec, remaining);
            }
            // The picked item is removed, which is what prevents it repeating until the next
            // refill.
            int idx = ThreadLocalRandom.current().nextInt(remaining.size());
            return remaining.remove(idx);
        }
    }

    /**
     * Counts the loop items still allowed in one resolve call, shared across all nesting levels.
     */
    private static final class LoopBudget {
        private int remaining;

        private LoopBudget(int remaining) {
            this.remaining = remaining;
        }

        /**
         * Negative counts are charged as zero. Example: if an outer loop draws 100 and each of its
         * bodies draws another 100, consumption reaches 100 + 100×100 = 10,100 and throws.
         */
        private void consume(int count) {
            remaining -= Math.max(0, count);
            if (remaining < 0) {
                throw new IllegalArgumentException("@@forRnd expansion exceeds 10000 total items");
            }
        }
    }

    private ResolvedPayload resolveIfAndReResolve(ResolvedPayload base, FirstPassState state) {
        // @@if can depend on outputs from earlier templates (e.g., @@m.status). Evaluate it after the normal
        // resolution passes, then re-run second-pass resolution so any placeholders inside the chosen branch
        // are also resolved.
        ResolvedPayload current = base;
        for (int i = 0; i < 3; i++) {
            // Evaluate @@if across the payload using the current context.
            Map<String, String> headersIf = new java.util.HashMap<>();
            // Each header value is evaluated against the whole current payload, so a header
            // condition can test the message value.
            for (Map.Entry<String, String> e : Objects.requireNonNullElse(current.headers, Map.<String, String>of()).entrySet()) {
                headersIf.put(e.getKey(), resolveIfPass(Objects.toString(e.getValue(), ""), current, state));
            }
            String keyIf = resolveIfPass(Objects.toString(current.key, ""), current, state);
            String valueIf = resolveIfPass(Objects.toString(current.value, ""), current, state);

            // Re-run second-pass resolution on the updated payload (branch content may contain @@h.* / @@m.* etc).
            ResolvedPayload ctx0 = new ResolvedPayload(headersIf, keyIf, valueIf);
            Map<String, String> headersSecond = new java.util.HashMap<>();
            for (Map.Entry<String, String> e : headersIf.entrySet()) {
                headersSecond.put(e.getKey(), resolveSecondPass(e.getValue(), ctx0));
            }
            ResolvedPayload ctx1 = new ResolvedPayload(headersSecond, keyIf, valueIf);
            String keySecond = resolveSecondPass(keyIf, ctx1);
            ResolvedPayload ctx2 = new ResolvedPayload(headersSecond, keySecond, valueIf);
            String valueSecond = resolveSecondPass(valueIf, ctx2);
            ResolvedPayload ctx3 = new ResolvedPayload(headersSecond, keySecond, valueSecond);
            Map<String, String> headersFinal = new java.util.HashMap<>();
            for (Map.Entry<String, String> e : headersSecond.entrySet()) {
                headersFinal.put(e.getKey(), resolveSecondPass(e.getValue(), ctx3));
            }

            ResolvedPayload next = new ResolvedPayload(headersFinal, resolveSecondPass(keySecond, new ResolvedPayload(headersFinal, keySecond, valueSecond)), resolveSecondPass(valueSecond, new ResolvedPayload(headersFinal, keySecond, valueSecond)));

            // Stops at a fixed point; comparison covers key, value and headers, with null header
            // maps treated as empty.
            if (resolvedPayloadEquals(current, next)) {
                return next;
            }
            current = next;
        }
        return current;
    }

    /**
     * Value comparison of two payloads, treating null header maps as empty maps.
     */
    private static boolean resolvedPayloadEquals(ResolvedPayload left, ResolvedPayload right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        if (!Objects.equals(left.key, right.key)) return false;
        if (!Objects.equals(left.value, right.value)) return false;
        Map<String, String> leftHeaders = Objects.requireNonNullElse(left.headers, Map.of());
        Map<String, String> rightHeaders = Objects.requireNonNullElse(right.headers, Map.of());
        return Objects.equals(leftHeaders, rightHeaders);
    }

    private String resolveIfPass(String text, ResolvedPayload ctx, FirstPassState state) {
        if (text == null || text.isEmpty()) return text;

        String input = text;
        int guard = 0;
        while (guard++ < 25) {
            int start = input.indexOf(IF_PREFIX);
            if (start < 0) return input;

            int argsStart = start + IF_PREFIX.length();
            int end = findMatchingParen(input, argsStart);
            // With no closing parenthesis the text is returned as is, including this and any later
            // @@if.
            if (end < 0) return input; // leave unchanged if malformed

            String argRaw = input.substring(argsStart, end);
            List<String> args = splitTopLevelArgs(argRaw);
            // Fewer than three arguments removes the whole token, e.g. "@@if(m.a,'x')" disappears
            // from the text.
            if (args.size() < 3) {
                // Malformed @@if; remove the token and leave the rest intact
                input = input.substring(0, start) + input.substring(end + 1);
                continue;
            }

            String ref = args.get(0);
            String expectedRaw = args.get(1);
            String thenExprRaw = args.get(2);
            // A missing else branch selects "", so a failed condition removes the token.
            String elseExprRaw = args.size() >= 4 ? args.get(3) : "";

            String expected = unquoteIfWrapped(expectedRaw);
            // The result is null for unknown prefixes, missing fields or unparsable JSON, and null
            // always selects the else branch.
            String refValue = lookupRefValue(ref, ctx);

            boolean isMatch = refValue != null && matchesExpected(refValue, expected);
            String chosenRaw = isMatch ? thenExprRaw : elseExprRaw;
            String chosen = normalizeBranchExpression(unquoteIfWrapped(chosenRaw));
            // Example: @@if(m.status,'cancelled', rnd('a','b'), 'ok') with value
            // {"status":"cancelled"} selects rnd('a','b'). That becomes @@rnd('a','b') and
            // resolves through RND_TEXT_ALIAS_PATTERN to "a" or "b".
            String chosenResolved = resolveFirstPass(chosen, state);

            input = input.substring(0, start) + chosenResolved + input.substring(end + 1);
        }
        return input;
    }

    /**
     * Compares after trimming both sides. An empty expected value matches only an empty ref.
     * Without an operator prefix the test is exact string equality. With >=, <=, !=, ==, > or < it
     * compares as longs if both sides parse, else as ISO dates (YYYY-MM-DD), else it returns
     * false. That makes "!=x" against a plain word such as "ok" false. Example: ref "42", expected
     * ">=40" gives true.
     */
    private static boolean matchesExpected(String refValueRaw, String expectedRaw) {
        String refValue = Objects.toString(refValueRaw, "").trim();
        String expected = Objects.toString(expectedRaw, "").trim();

        if (expected.isEmpty()) {
            return refValue.isEmpty();
        }

        String op = null;
        // Two-character operators are tested first so ">=5" is not read as ">" followed by "=5".
        if (expected.startsWith(">=")) op = ">=";
        else if (expected.startsWith("<=")) op = "<=";
        else if (expected.startsWith("!=")) op = "!=";
        else if (expected.startsWith("==")) op = "==";
        else if (expected.startsWith(">")) op = ">";
        else if (expected.startsWith("<")) op = "<";

        if (op == null) {
            return Objects.equals(refValue, expected);
        }

        String rhs = expected.substring(op.length()).trim();
        // An operator with nothing after it, such as ">", never matches.
        if (rhs.isEmpty()) return false;

        // Try numeric compare first (supports ints/timestamps)
        try {
            long left = Long.parseLong(refValue);
            long right = Long.parseLong(rhs);
            return switch (op) {
                case ">" -> left > right;
                case ">=" -> left >= right;
                case "<" -> left < right;
                case "<=" -> left <= right;
                case "!=" -> left != right;
                case "==" -> left == right;
                default -> false;
            };
        } catch (Exception ignored) {
            // Try ISO-8601 date compare (YYYY-MM-DD)
        }

        try {
            // Reached only when either side is not a plain long, e.g. two values in YYYY-MM-DD
            // form; a timestamp with time parts fails here and ends in false.
            java.time.LocalDate left = java.time.LocalDate.parse(refValue);
            java.time.LocalDate right = java.time.LocalDate.parse(rhs);
            int cmp = left.compareTo(right);
            return switch (op) {
                case ">" -> cmp > 0;
                case ">=" -> cmp >= 0;
                case "<" -> cmp < 0;
                case "<=" -> cmp <= 0;
                case "!=" -> cmp != 0;
                case "==" -> cmp == 0;
                default -> false;
            };
        } catch (Exception ignored) {
            // fall through
        }

        return false;
    }

    private static int findMatchingParen(String input, int startIdx) {
        int depth = 0;
        Character quote = null;
        for (int i = startIdx; i < input.length(); i++) {
            char c = input.charAt(i);
            if (quote != null) {
                if (c == '\\' && i + 1 < input.length()) {
                    i++;
                    continue;
                }
                if (c == quote) {
                    quote = null;
                }
                continue;
            }
            if (c == '\'' || c == '"') {
                quote = c;
                continue;
            }
            if (c == '(') {
                depth++;
                continue;
            }
            if (c == ')') {
                if (depth == 0) return i;
                depth--;
            }
        }
        return -1;
    }

    /**
     * Splits on commas that are at parenthesis depth 0 and outside quotes. Quotes are kept in the
     * pieces and each piece is trimmed. Example: "m.a, 'x,y', rnd('a','b')" gives ["m.a", "'x,y'",
     * "rnd('a','b')"]. An empty input gives an empty list; "a," gives ["a", ""].
     */
    private static List<String> splitTopLevelArgs(String raw) {
        String s = raw == null ? "" : raw;
        ArrayList<String> out = new ArrayList<>();
        StringBuilder buf = new StringBuilder();

        int depth = 0;
        Character quote = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != null) {
                buf.append(c);
                if (c == '\\' && i + 1 < s.length()) {
                    buf.append(s.charAt(i + 1));
                    i++;
                    continue;
                }
                if (c == quote) {
                    quote = null;
                }
                continue;
            }

            if (c == '\'' || c == '"') {
                quote = c;
                buf.append(c);
                continue;
            }

            if (c == '(') {
                depth++;
                buf.append(c);
                continue;
            }
            if (c == ')') {
                if (depth > 0) depth--;
                buf.append(c);
                continue;
            }

            if (c == ',' && depth == 0) {
                out.add(buf.toString().trim());
                buf.setLength(0);
                continue;
            }

            buf.append(c);
        }
        String tail = buf.toString().trim();
        // A trailing empty piece is kept only when an earlier comma produced pieces, so a blank
        // argument list yields no arguments.
        if (!tail.isEmpty() || !out.isEmpty()) {
            out.add(tail);
        }
        return out;
    }

    /**
     * Strips one pair of matching outer quotes after trimming, e.g. "'ok'" gives "ok". Mixed
     * quotes such as 'ok" are left whole, and escapes inside are not processed.
     */
    private static String unquoteIfWrapped(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.length() >= 2) {
            char first = s.charAt(0);
            char last = s.charAt(s.length() - 1);
            if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * Only the "rnd(" shorthand gains the "@@" prefix; other bare function names stay literal
     * text.
     */
    private static String normalizeBranchExpression(String branch) {
        String s = branch == null ? "" : branch.trim();
        // Support chosen branches that reference functions without the @@ prefix, e.g. "rnd('a','b')".
        if (s.startsWith("rnd(")) return "@@" + s;
        return s;
    }

    /**
     * Accepts a reference with or without "@@". "h.name" reads a header, "k.path" reads the key
     * JSON and "m.path" reads the value JSON; any other prefix gives null.
     */
    private String lookupRefValue(String refRaw, ResolvedPayload ctx) {
        String ref = Objects.toString(refRaw, "").trim();
        if (ref.startsWith("@@")) ref = ref.substring(2);

        if (ref.startsWith("h.")) {
            String name = ref.substring(2);
            String v = ctx.headers == null ? null : ctx.headers.get(name);
            return v == null ? null : v;
        }
        if (ref.startsWith("k.")) {
            return lookupJsonPath(ctx.key, ref.substring(2));
        }
        if (ref.startsWith("m.")) {
            return lookupJsonPath(ctx.value, ref.substring(2));
        }
        return null;
    }

    /**
     * Parses the whole JSON text on each call and walks it one dotted segment at a time through
     * objects only. An array or scalar along the way, a missing field, a JSON null, or a parse
     * failure all give null, and null input is parsed as "{}". Scalars come back as their text,
     * e.g. 3 gives "3". An object or array leaf comes back as the Java collection's toString, such
     * as {a=1}, not as JSON.
     */
    private String lookupJsonPath(String json, String path) {
        String p = Objects.toString(path, "").trim();
        if (p.isEmpty()) return null;
        String[] parts = p.split("\\.");
        try {
            Object cur = objectMapper.readValue(Objects.toString(json, "{}"), Object.class);
            for (String part : parts) {
                if (!(cur instanceof Map<?, ?> map)) return null;
                cur = map.get(part);
                if (cur == null) return null;
            }
            return String.valueOf(cur);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Applies the first-pass replacements in a fixed order over one text. A later pattern sees the
     * output of earlier ones, so generated text can be matched again by a later pattern. The state
     * is shared with the other texts of the payload. Among generators the order is person/gen,
     * organization, order, invoice, account, device, ticket, subscription, payment, shipment,
     * product, things; each derived context can only copy from contexts that already exist when it
     * is created.
     */
    private String resolveFirstPass(String text, FirstPassState state) {
        String result = text;

        // @@guid / @@guid(n) / @@guid(n).toLower() / @@guidLower / @@guidUpper
        result = replaceAll(result, GUID_PATTERN, m -> {
            // The digit group may be empty or absent, so "@@guid" and "@@guid()" each give a fresh
            // UUID, while two "@@guid(1)" in the same state give the same one.
            String idxRaw = m.group(1);
            String idx = idxRaw == null ? "" : idxRaw.trim();
            String guid = idx.isEmpty()
                ? UUID.randomUUID().toString()
                : state.guidByIndex.computeIfAbsent(idx, _k -> UUID.randomUUID().toString());

            // A formatter only changes case; the indexed GUID stored in the map keeps the
            // lowercase form that UUID.toString returns.
            String formatter = m.group(2);
            if ("toUpper".equals(formatter)) return guid.toUpperCase();
            if ("toLower".equals(formatter)) return guid.toLowerCase();
            return guid;
        });

        // Back-compat aliases
        result = replaceAll(result, GUID_LOWER_ALIAS_PATTERN, _m -> UUID.randomUUID().toString().toLowerCase());
        result = replaceAll(result, GUID_UPPER_ALIAS_PATTERN, _m -> UUID.randomUUID().toString().toUpperCase());

        // @@rnd(n) or @@rnd(min,max), optional .toPadded(width)
        result = replaceAll(result, RND_PATTERN, m -> {
            try {
                String firstRaw = m.group(1);
                String secondRaw = m.group(2);
                // A second argument beyond long range throws here and is caught below.
                Long second = secondRaw == null ? null : Long.parseLong(secondRaw);

                long numeric;
                if (second == null) {
                    // With one argument the number counts digits: the value lies in [0, 10^digits)
                    // and is not padded, e.g. @@rnd(3) can give "7" or "999".
                    int digits = Integer.parseInt(firstRaw);
                    numeric = generateDigitsRandom(digits);
                } else {
                    // With two arguments the range is inclusive, and reversed bounds are swapped
                    // by generateRangeRandom.
                    long min = Long.parseLong(firstRaw);
                    long max = second;
                    numeric = generateRangeRandom(min, max);
                }

                String padRaw = m.group(3);
                if (padRaw == null) {
                    return Long.toString(numeric);
                }

                // Left-pads with zeros to the width and never truncates, e.g.
                // @@rnd(1,100).toPadded(3) turning 7 into "007", while 1234 with width 3 stays
                // "1234".
                int width = Math.max(0, Integer.parseInt(padRaw));
                return String.format("%1$" + width + "s", numeric).replace(' ', '0');
            } catch (Exception ex) {
                return m.group(0);
            }
        });

        // Legacy @@rand(n) / @@randPadded(n)
        result = replaceAll(result, LEGACY_RAND_PATTERN, m -> {
            try {
                // Same value range as the single-argument @@rnd(n).
                int digits = Integer.parseInt(m.group(1));
                return Long.toString(generateDigitsRandom(digits));
            } catch (Exception ex) {
                return m.group(0);
            }
        });

        result = replaceAll(result, LEGACY_RAND_PADDED_PATTERN, m -> {
            try {
                int digits = Integer.parseInt(m.group(1));
                long value = generateDigitsRandom(digits);
                // The width equals the digit count with a minimum of 1, e.g. @@randPadded(4) turns
                // 42 into "0042".
                int width = Math.max(1, digits);
                return String.format("%1$" + width + "s", value).replace(' ', '0');
            } catch (Exception ex) {
                return m.group(0);
            }
        });

        // @@now / @@now.toIsoDate() / @@now.toMillis() / @@now.toSeconds()
        result = replaceAll(result, NOW_PATTERN, m -> {
            String formatter = m.group(1);
            // Every @@now in the same state uses one instant, so millis, seconds and ISO text
            // describe the same moment.
            long nowMs = state.now.toEpochMilli();
            if ("toMillis".equals(formatter)) return Long.toString(nowMs);
            // floorDiv truncates toward negative infinity, e.g. 1,999 ms gives 1 second.
            if ("toSeconds".equals(formatter)) return Long.toString(java.lang.Math.floorDiv(nowMs, 1000));
            // ISO_INSTANT renders the instant in UTC with a trailing "Z".
            return DateTimeFormatter.ISO_INSTANT.format(state.now);
        });

        // Draws continue across loop items because uniqueChoices belongs to the whole resolve
        // call.
        result = replaceAll(result, RND_TEXT_UNIQUE_PATTERN, m -> {
            String[] items = splitQuotedCsvArgs(Objects.toString(m.group(1), ""));
            return state.uniqueChoices.next(items);
        });
        result = replaceAll(result, RND_TEXT_PATTERN, m -> {
            String argList = Objects.toString(m.group(1), "");
            String[] items = splitQuotedCsvArgs(argList);
            // "@@rndText()" with no arguments resolves to an empty string.
            if (items.length == 0) return "";
            int idx = ThreadLocalRandom.current().nextInt(items.length);
            return items[idx];
        });
        // Runs after the numeric RND_PATTERN, so only quoted-argument forms such as @@rnd('a','b')
        // reach this point.
        result = replaceAll(result, RND_TEXT_ALIAS_PATTERN, m -> {
            String argList = Objects.toString(m.group(1), "");
            String[] items = splitQuotedCsvArgs(argList);
            if (items.length == 0) return "";
            int idx = ThreadLocalRandom.current().nextInt(items.length);
            return items[idx];
        });
        // The first person placeholder creates the context; a field name the context does not know
        // leaves the token unchanged.
        result = replaceAll(result, PERSON_PATTERN, m -> {
            if (state.gen == null) state.gen = PersonGenContext.generate();
            String v = state.gen.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        // @@gen.<field> mirrors @@person.<field> and shares the same PersonGenContext so
        // both namespaces return coherent values for the same field within a message.
        result = replaceAll(result, GEN_PATTERN, m -> {
            if (state.gen == null) state.gen = PersonGenContext.generate();
            String v = state.gen.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        // Country fields come from the person context only if one already exists; otherwise the
        // generator is given empty strings.
        result = replaceAll(result, ORGANIZATION_PATTERN, m -> {
            if (state.organization == null) {
                String baseCountry = state.gen == null ? "" : Objects.toString(state.gen.valueForField("country"), "");
                String baseCountryCode = state.gen == null ? "" : Objects.toString(state.gen.valueForField("countryCode"), "");
                state.organization = OrganizationGenContext.generate(baseCountry, baseCountryCode);
            }
            String v = state.organization.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        // Order and invoice each take the person's country when a person context exists, so with
        // one person they share a country.
        result = replaceAll(result, ORDER_PATTERN, m -> {
            if (state.order == null) {
                if (state.gen == null) {
                    state.order = OrderGenContext.generate("", "");
                } else {
                    state.order = OrderGenContext.generate(
                            Objects.toString(state.gen.valueForField("country"), ""),
                            Objects.toString(state.gen.valueForField("countryCode"), "")
                    );
                }
            }
            String v = state.order.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        result = replaceAll(result, INVOICE_PATTERN, m -> {
            if (state.invoice == null) {
                if (state.gen == null) {
                    state.invoice = InvoiceGenContext.generate("", "");
                } else {
                    state.invoice = InvoiceGenContext.generate(
                            Objects.toString(state.gen.valueForField("country"), ""),
                            Objects.toString(state.gen.valueForField("countryCode"), "")
                    );
                }
            }
            String v = state.invoice.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        // Creates an organization first if none exists, so a later @@organization token reuses
        // that same one. The owner comes from the person context, if any.
        result = replaceAll(result, ACCOUNT_PATTERN, m -> {
            if (state.account == null) {
                if (state.organization == null) {
                    String baseCountry = state.gen == null ? "" : Objects.toString(state.gen.valueForField("country"), "");
                    String baseCountryCode = state.gen == null ? "" : Objects.toString(state.gen.valueForField("countryCode"), "");
                    state.organization = OrganizationGenContext.generate(baseCountry, baseCountryCode);
                }
                String ownerName = state.gen == null ? "" : Objects.toString(state.gen.valueForField("fullName"), "");
                String ownerEmail = state.gen == null ? "" : Objects.toString(state.gen.valueForField("email"), "");
                String orgName = state.organization == null ? "" : Objects.toString(state.organization.valueForField("name"), "");
                String orgId = state.organization == null ? "" : Objects.toString(state.organization.valueForField("id"), "");
                // Currency priority is invoice, then order, then organization, and "" if none
                // exists.
                String baseCurrency = state.invoice != null
                    ? Objects.toString(state.invoice.valueForField("currency"), "")
                    : state.order != null
                        ? Objects.toString(state.order.valueForField("currency"), "")
                        : state.organization != null ? Objects.toString(state.organization.valueForField("currency"), "") : "";
                state.account = AccountGenContext.generate(ownerName, ownerEmail, orgName, orgId, baseCurrency);
            }
            String v = state.account.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        // Device values do not depend on any other context.
        result = replaceAll(result, DEVICE_PATTERN, m -> {
            if (state.device == null) state.device = DeviceGenContext.generate();
            String v = state.device.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        // The reporter name and email come from the person context when it already exists.
        result = replaceAll(result, TICKET_PATTERN, m -> {
            if (state.ticket == null) {
                if (state.gen == null) {
                    state.ticket = TicketGenContext.generate("", "");
                } else {
                    state.ticket = TicketGenContext.generate(
                            Objects.toString(state.gen.valueForField("fullName"), ""),
                            Objects.toString(state.gen.valueForField("email"), "")
                    );
                }
            }
            String v = state.ticket.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        // Creates a missing account, and a missing organization for it, with the same rules as the
        // account handler. A subscription therefore always has an account number to copy.
        result = replaceAll(result, SUBSCRIPTION_PATTERN, m -> {
            if (state.subscription == null) {
                if (state.account == null) {
                    if (state.organization == null) {
                        String baseCountry = state.gen == null ? "" : Objects.toString(state.gen.valueForField("country"), "");
                        String baseCountryCode = state.gen == null ? "" : Objects.toString(state.gen.valueForField("countryCode"), "");
                        state.organization = OrganizationGenContext.generate(baseCountry, baseCountryCode);
                    }
                    String ownerName = state.gen == null ? "" : Objects.toString(state.gen.valueForField("fullName"), "");
                    String ownerEmail = state.gen == null ? "" : Objects.toString(state.gen.valueForField("email"), "");
                    String orgName = state.organization == null ? "" : Objects.toString(state.organization.valueForField("name"), "");
                    String orgId = state.organization == null ? "" : Objects.toString(state.organization.valueForField("id"), "");
                    String baseCurrency = state.invoice != null
                        ? Objects.toString(state.invoice.valueForField("currency"), "")
                        : state.order != null
                            ? Objects.toString(state.order.valueForField("currency"), "")
                            : state.organization != null ? Objects.toString(state.organization.valueForField("currency"), "") : "";
                    state.account = AccountGenContext.generate(ownerName, ownerEmail, orgName, orgId, baseCurrency);
                }

                String accountNumber = state.account == null ? "" : Objects.toString(state.account.valueForField("number"), "");
                // The organization name is read from the account, which may have taken it from the
                // organization context.
                String orgName = state.account != null
                    ? Objects.toString(state.account.valueForField("organizationName"), "")
                    : state.organization != null ? Objects.toString(state.organization.valueForField("name"), "") : "";
                // Currency priority is invoice, order, account, then organization.
                String baseCurrency = state.invoice != null
                    ? Objects.toString(state.invoice.valueForField("currency"), "")
                    : state.order != null
                        ? Objects.toString(state.order.valueForField("currency"), "")
                        : state.account != null
                        ? Objects.toString(state.account.valueForField("currency"), "")
                        : state.organization != null ? Objects.toString(state.organization.valueForField("currency"), "") : "";
                state.subscription = SubscriptionGenContext.generate(accountNumber, orgName, baseCurrency);
            }
            String v = state.subscription.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        // The payer comes from the person context. The base amount prefers the invoice totalGross,
        // then the order totalGross, then the subscription amount.
        result = replaceAll(result, PAYMENT_PATTERN, m -> {
            if (state.payment == null) {
                String payerName = state.gen == null ? "" : Objects.toString(state.gen.valueForField("fullName"), "");
                String payerEmail = state.gen == null ? "" : Objects.toString(state.gen.valueForField("email"), "");
                String baseCurrency = state.invoice != null
                    ? Objects.toString(state.invoice.valueForField("currency"), "")
                    : state.order != null
                        ? Objects.toString(state.order.valueForField("currency"), "")
                        : state.subscription != null
                            ? Objects.toString(state.subscription.valueForField("currency"), "")
                            : state.account != null ? Objects.toString(state.account.valueForField("currency"), "") : "";
                String baseAmount = state.invoice != null
                    ? Objects.toString(state.invoice.valueForField("totalGross"), "")
                    : state.order != null
                        ? Objects.toString(state.order.valueForField("totalGross"), "")
                        : state.subscription != null ? Objects.toString(state.subscription.valueForField("amount"), "") : "";
                // Country code priority is invoice, order, organization, then person.
                String baseCountryCode = state.invoice != null
                    ? Objects.toString(state.invoice.valueForField("countryCode"), "")
                    : state.order != null
                        ? Objects.toString(state.order.valueForField("countryCode"), "")
                        : state.organization != null
                            ? Objects.toString(state.organization.valueForField("countryCode"), "")
                            : state.gen != null ? Objects.toString(state.gen.valueForField("countryCode"), "") : "";
                state.payment = PaymentGenContext.generate(payerName, payerEmail, baseCurrency, baseAmount, baseCountryCode);
            }
            String v = state.payment.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        // The destination prefers the order, then the invoice, organization and person. Currency
        // comes only from the order or invoice, and is "" otherwise.
        result = replaceAll(result, SHIPMENT_PATTERN, m -> {
            if (state.shipment == null) {
                String destinationCountry = state.order != null
                    ? Objects.toString(state.order.valueForField("country"), "")
                    : state.invoice != null
                        ? Objects.toString(state.invoice.valueForField("country"), "")
                        : state.organization != null
                            ? Objects.toString(state.organization.valueForField("country"), "")
                            : state.gen != null ? Objects.toString(state.gen.valueForField("country"), "") : "";
                String destinationCountryCode = state.order != null
                    ? Objects.toString(state.order.valueForField("countryCode"), "")
                    : state.invoice != null
                        ? Objects.toString(state.invoice.valueForField("countryCode"), "")
                        : state.organization != null
                            ? Objects.toString(state.organization.valueForField("countryCode"), "")
                            : state.gen != null ? Objects.toString(state.gen.valueForField("countryCode"), "") : "";
                String baseCurrency = state.order != null
                    ? Objects.toString(state.order.valueForField("currency"), "")
                    : state.invoice != null
                        ? Objects.toString(state.invoice.valueForField("currency"), "")
                        : "";
                state.shipment = ShipmentGenContext.generate(destinationCountry, destinationCountryCode, baseCurrency);
            }
            String v = state.shipment.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        // Currency falls back through invoice, order, subscription, account and organization, in
        // that order.
        result = replaceAll(result, PRODUCT_PATTERN, m -> {
            if (state.product == null) {
                String baseCurrency = state.invoice != null
                    ? Objects.toString(state.invoice.valueForField("currency"), "")
                    : state.order != null
                        ? Objects.toString(state.order.valueForField("currency"), "")
                        : state.subscription != null
                            ? Objects.toString(state.subscription.valueForField("currency"), "")
                            : state.account != null
                                ? Objects.toString(state.account.valueForField("currency"), "")
                                : state.organization != null ? Objects.toString(state.organization.valueForField("currency"), "") : "";
                String baseCountryCode = state.invoice != null
                    ? Objects.toString(state.invoice.valueForField("countryCode"), "")
                    : state.order != null
                        ? Objects.toString(state.order.valueForField("countryCode"), "")
                        : state.organization != null
                            ? Objects.toString(state.organization.valueForField("countryCode"), "")
                            : state.gen != null ? Objects.toString(state.gen.valueForField("countryCode"), "") : "";
                state.product = ProductGenContext.generate(baseCurrency, baseCountryCode);
            }
            String v = state.product.valueForField(m.group(1));
            return v == null ? m.group(0) : v;
        });

        // One ThingsGenContext serves every category in the message; the category and dotted path
        // are handed over as captured.
        result = replaceAll(result, THINGS_PATTERN, m -> {
            if (state.things == null) state.things = ThingsGenContext.generate();
            String v = state.things.valueFor(m.group(1), m.group(2));
            return v == null ? m.group(0) : v;
        });

        // @@rndChars(n) and @@rndAlphas(n) with optional case formatting.
        result = replaceAll(result, RND_CHARS_PATTERN, m -> {
            int len = Math.max(0, Integer.parseInt(m.group(1)));
            String fmt = m.group(2);
            String raw = randomChars(len);
            return applyCaseFormat(raw, fmt);
        });
        result = replaceAll(result, RND_ALPHAS_PATTERN, m -> {
            int len = Math.max(0, Integer.parseInt(m.group(1)));
            String fmt = m.group(2);
            String raw = randomAlphas(len);
            return applyCaseFormat(raw, fmt);
        });

        return result;
    }

    private String resolveSecondPass(String text, ResolvedPayload ctx) {
        String result = text;

        // Inserts the context key exactly as it is, including any JSON text, before the @@k paths
        // are looked at.
        result = replaceAll(result, KEY_RAW_PATTERN, _m -> Objects.toString(ctx.key, ""));

        result = replaceAll(result, HEADER_REF_PATTERN, m -> {
            String name = m.group(1);
            String v = ctx.headers == null ? null : ctx.headers.get(name);
            // A missing header leaves "@@h.name" in the output, where a later round with updated
            // headers may resolve it.
            if (v == null) return m.group(0);
            // Allow header values to contain further references.
            return resolveSecondPass(v, ctx);
        });

        result = replaceAll(result, KEY_JSON_REF_PATTERN, m -> {
            String path = m.group(1);
            String v = lookupJsonPath(ctx.key, path);
            if (v == null) return m.group(0);
            return resolveSecondPass(v, ctx);
        });

        result = replaceAll(result, MESSAGE_JSON_REF_PATTERN, m -> {
            String path = m.group(1);
            String v = lookupJsonPath(ctx.value, path);
            if (v == null) return m.group(0);
            return resolveSecondPass(v, ctx);
        });

        return result;
    }

    /**
     * Returns 10^digits, treating digits below 1 as 1. It returns Long.MAX_VALUE once another
     * multiply would overflow: 3 gives 1000, while 19 or more gives Long.MAX_VALUE because 10^18
     * already exceeds Long.MAX_VALUE / 10.
     */
    private static long pow10Capped(int digits) {
        int safeDigits = Math.max(1, digits);
        long out = 1L;
        for (int i = 0; i < safeDigits; i++) {
            if (out > Long.MAX_VALUE / 10) {
                return Long.MAX_VALUE;
            }
            out *= 10;
        }
        return out;
    }

    /**
     * The result lies in [0, bound) with bound at least 1; digits 0 or negative give 0..9 because
     * pow10Capped treats them as 1.
     */
    private static long generateDigitsRandom(int digits) {
        long max = pow10Capped(digits);
        long bound = Math.max(1, java.lang.Math.min(Long.MAX_VALUE, max));
        if (bound == Long.MAX_VALUE) {
            return ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
        }
        return ThreadLocalRandom.current().nextLong(bound);
    }

    /**
     * Inclusive range with bounds swapped if reversed, e.g. (100, 1) and (1, 100) both give
     * 1..100; equal bounds return that value directly.
     */
    private static long generateRangeRandom(long min, long max) {
        long low = java.lang.Math.min(min, max);
        long high = java.lang.Math.max(min, max);
        if (low == high) {
            return low;
        }
        // Avoid overflowing high + 1 when high is Long.MAX_VALUE.
        if (high == Long.MAX_VALUE) {
            // The candidate lies in [low, Long.MAX_VALUE), and Long.MAX_VALUE itself is added by
            // the coin flip below.
            long candidate = ThreadLocalRandom.current().nextLong(low, Long.MAX_VALUE);
            // Flip an extra coin so LONG_MAX has a chance.
            return ThreadLocalRandom.current().nextBoolean() ? Long.MAX_VALUE : candidate;
        }
        // high + 1 turns nextLong's exclusive upper bound into an inclusive one.
        return ThreadLocalRandom.current().nextLong(low, high + 1);
    }

    /**
     * Splits a function's argument text into values. Quoted items drop their quotes and honour
     * backslash escapes; unquoted items run to the next comma and are trimmed, and empty unquoted
     * items are skipped. Example: "'a', b ,\"c\\\"d\"" gives [a, b, c"d]. A quoted '' yields an
     * empty string, and an unterminated quote takes the rest of the text.
     */
    private static String[] splitQuotedCsvArgs(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return new String[0];
        ArrayList<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) break;
            char quote = s.charAt(i);
            if (quote != '\'' && quote != '"') {
                // allow unquoted argument until comma
                int j = i;
                while (j < s.length() && s.charAt(j) != ',') j++;
                String token = s.substring(i, j).trim();
                if (!token.isEmpty()) out.add(token);
                // Moves past the comma; at the end of the text this jumps beyond the length and
                // ends the loop.
                i = j + 1;
                continue;
            }
            i++; // skip opening quote
            StringBuilder buf = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    buf.append(s.charAt(i + 1));
                    i += 2;
                    continue;
                }
                if (c == quote) {
                    i++;
                    break;
                }
                buf.append(c);
                i++;
            }
            out.add(buf.toString());
            // seek next comma
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            // Text between a closing quote and the next comma, other than whitespace, is read as
            // the start of the next item.
            if (i < s.length() && s.charAt(i) == ',') i++;
        }
        return out.toArray(new String[0]);
    }

    /**
     * 64 symbols: digits, lowercase, uppercase, '-' and '_'.
     */
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
    /**
     * 62 symbols: digits plus lowercase and uppercase letters.
     */
    private static final String ALPHAS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Picks each character uniformly from CHARS; zero or negative lengths give "".
     */
    private static String randomChars(int n) {
        if (n <= 0) return "";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            int idx = ThreadLocalRandom.current().nextInt(CHARS.length());
            sb.append(CHARS.charAt(idx));
        }
        return sb.toString();
    }

    /**
     * Same as randomChars but over the 62-symbol ALPHAS set.
     */
    private static String randomAlphas(int n) {
        if (n <= 0) return "";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            int idx = ThreadLocalRandom.current().nextInt(ALPHAS.length());
            sb.append(ALPHAS.charAt(idx));
        }
        return sb.toString();
    }

    /**
     * A null or unknown formatter returns the text unchanged.
     */
    private static String applyCaseFormat(String raw, String fmt) {
        if (fmt == null || fmt.isBlank()) return raw;
        if ("toUpper".equals(fmt)) return raw.toUpperCase();
        if ("toLower".equals(fmt)) return raw.toLowerCase();
        if ("toMixed".equals(fmt)) return toMixedCase(raw);
        return raw;
    }

    /**
     * Each letter independently gets a random case; digits, '-' and '_' pass through unchanged.
     */
    private static String toMixedCase(String raw) {
        if (raw == null || raw.isEmpty()) return raw;
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (!Character.isLetter(c)) {
                sb.append(c);
                continue;
            }
            boolean upper = ThreadLocalRandom.current().nextBoolean();
            sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /**
     * Calls replacement for each match and copies the surrounding text unchanged. quoteReplacement
     * makes '$' and '\' in generated values literal instead of group references. Null or empty
     * input and input with no match are returned as the same string.
     */
    private static String replaceAll(String input, Pattern pattern, Function<Matcher, String> replacement) {
        if (input == null || input.isEmpty()) return input;
        Matcher m = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        while (m.find()) {
            found = true;
            String repl = replacement.apply(m);
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        if (!found) return input;
        m.appendTail(sb);
        return sb.toString();
    }
}
