/*
 * Produces one random order with a consistent set of lines and totals, readable afterwards as
 * strings by field name. generate takes the country, code and currency from GeneratorSupport's
 * seed, maps the code to a VAT rate, draws an order date and number, and lets LineItem build one
 * to five lines whose rounded amounts feed the subtotal, VAT and gross totals. Everything is
 * turned into text at construction, so valueForField is a pure lookup over fixed values.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Generates complete order data including line items with calculations.
 */
public final class OrderGenContext {

    /**
     * Unlike an invoice, an order has a single date and no due date; amounts are kept as
     * two-decimal strings.
     */
    private final String orderNumber;
    private final String orderDateIso;
    private final String country;
    private final String countryCode;
    private final String currency;
    private final String vatRate;
    private final String linesJson;
    private final String subtotalNet;
    private final String totalVat;
    private final String totalGross;

    private OrderGenContext(
        String orderNumber, String orderDateIso,
        String country, String countryCode, String currency, String vatRate,
        String linesJson, String subtotalNet, String totalVat, String totalGross
    ) {
        this.orderNumber = orderNumber;
        this.orderDateIso = orderDateIso;
        this.country = country;
        this.countryCode = countryCode;
        this.currency = currency;
        this.vatRate = vatRate;
        this.linesJson = linesJson;
        this.subtotalNet = subtotalNet;
        this.totalVat = totalVat;
        this.totalGross = totalGross;
    }

    public static OrderGenContext generate(String country, String countryCode) {
        ThreadLocalRandom r = ThreadLocalRandom.current();

        String resolvedCountry = Objects.toString(country, "").trim();
        String resolvedCountryCode = Objects.toString(countryCode, "").trim();

        // The seed overrides the trimmed arguments, so the stored country, code and currency
        // always come from GeneratorSupport, even when non-empty inputs were given.
        GeneratorSupport.CountrySeed seed = GeneratorSupport.resolveCountrySeed(
            resolvedCountry, resolvedCountryCode, r);
        resolvedCountry = seed.country();
        resolvedCountryCode = seed.code();
        String currency = seed.currency();

        // VAT rates by country
        BigDecimal vatRate = switch (resolvedCountryCode.toUpperCase(Locale.ROOT)) {
            // Matching is on the upper-cased code; anything unlisted falls back to 0.20, FI uses
            // three decimals (0.255) and US gives zero VAT on every line.
            case "GB", "FR" -> new BigDecimal("0.20");
            case "DE" -> new BigDecimal("0.19");
            case "IT" -> new BigDecimal("0.22");
            case "ES", "NL" -> new BigDecimal("0.21");
            case "SE" -> new BigDecimal("0.25");
            case "FI" -> new BigDecimal("0.255");
            case "US" -> BigDecimal.ZERO;
            default -> new BigDecimal("0.20");
        };

        // The order date is 0 to 29 days before today, since the upper bound of nextInt is
        // exclusive.
        LocalDate orderDate = LocalDate.now().minusDays(r.nextInt(0, 30));

        // Format ORD-yyyyMMdd-nnnnnn, the last part a random value below one million padded with
        // zeros, so 7 becomes 000007.
        String orderNumber = String.format(Locale.ROOT, "ORD-%s-%06d",
            orderDate.format(DateTimeFormatter.BASIC_ISO_DATE), r.nextInt(0, 1_000_000));

        // Generate line items
        int lineCount = r.nextInt(1, 6);
        // lineCount lies between 1 and 5; the builder collects line JSON objects into one array
        // string.
        StringBuilder lines = new StringBuilder();
        lines.append('[');

        BigDecimal subtotalNet = BigDecimal.ZERO;
        BigDecimal totalVat = BigDecimal.ZERO;

        for (int i = 1; i <= lineCount; i++) {
            LineItem li = LineItem.generate(i, vatRate);
            if (i > 1) lines.append(',');
            lines.append(li.toJson());
            // Summing rounded line values means totalVat equals the sum of the VAT shown on the
            // lines, which can differ by a cent from the subtotal times the rate.
            subtotalNet = subtotalNet.add(li.netAmount);
            totalVat = totalVat.add(li.vatAmount);
        }
        lines.append(']');

        // Gross is the summed net plus summed VAT, which matches the sum of line gross values
        // because each line gross is its own net plus VAT.
        BigDecimal totalGross = subtotalNet.add(totalVat);

        return new OrderGenContext(
            orderNumber,
            orderDate.toString(),
            resolvedCountry,
            resolvedCountryCode.toUpperCase(Locale.ROOT),
            currency,
            vatRate.toPlainString(),
            lines.toString(),
            money(subtotalNet),
            money(totalVat),
            money(totalGross)
        );
    }

    /**
     * Names are trimmed and lower-cased before matching the aliases; blank, null and unrecognised
     * names all yield null.
     */
    public String valueForField(String field) {
        String f = Objects.toString(field, "").trim().toLowerCase(Locale.ROOT);
        if (f.isEmpty()) return null;

        return switch (f) {
            case "number", "ordernumber", "order_number", "id" -> orderNumber;
            case "date", "orderdate", "order_date" -> orderDateIso;
            case "country" -> country;
            case "countrycode", "country_code" -> countryCode;
            case "currency" -> currency;
            case "vatrate", "vat_rate" -> vatRate;
            case "lines" -> linesJson;
            case "subtotalnet", "subtotal_net" -> subtotalNet;
            case "totalvat", "total_vat" -> totalVat;
            case "totalgross", "total_gross", "total" -> totalGross;
            default -> null;
        };
    }

    /**
     * One order line carrying a SKU as well as a description, with every amount computed once in
     * generate.
     */
    private static final class LineItem {
        private final int lineNo;
        private final String sku;
        private final String description;
        private final int qty;
        private final BigDecimal unitPrice;
        private final BigDecimal netAmount;
        private final BigDecimal vatRate;
        private final BigDecimal vatAmount;
        private final BigDecimal grossAmount;

        private LineItem(int lineNo, String sku, String description, int qty, BigDecimal unitPrice,
                         BigDecimal netAmount, BigDecimal vatRate, BigDecimal vatAmount, BigDecimal grossAmount) {
            this.lineNo = lineNo;
            this.sku = sku;
            this.description = description;
            this.qty = qty;
            this.unitPrice = unitPrice;
            this.netAmount = netAmount;
            this.vatRate = vatRate;
            this.vatAmount = vatAmount;
            this.grossAmount = grossAmount;
        }

        static LineItem generate(int lineNo, BigDecimal vatRate) {
            ThreadLocalRandom r = ThreadLocalRandom.current();

            String[] products = {
                "Consulting Services", "Software License", "Cloud Hosting", "Support Subscription",
                "Hardware Accessory", "Training Session", "Managed Firewall", "Endpoint Protection",
                "Network Installation", "Analytics Add-on", "Backup Storage"
            };
            String[] skus = {"SKU-1001", "SKU-2002", "SKU-3003", "SKU-4004", "SKU-5005",
                "SKU-6006", "SKU-7007", "SKU-8008", "SKU-9009", "SKU-1010", "SKU-1111", "SKU-1212"};

            // qty runs 1 to 10 and the unit price is drawn from [5.0, 250.0) and rounded to cents
            // first, so net equals unit times qty: 12.34 times 3 gives 37.02.
            int qty = r.nextInt(1, 11);
            BigDecimal unit = BigDecimal.valueOf(r.nextDouble(5.0, 250.0)).setScale(2, RoundingMode.HALF_UP);
            BigDecimal net = unit.multiply(BigDecimal.valueOf(qty)).setScale(2, RoundingMode.HALF_UP);
            // Half-up rounding per line: at 0.21, net 37.02 gives 7.7742, stored as 7.77, and
            // gross 44.79.
            BigDecimal vat = net.multiply(vatRate).setScale(2, RoundingMode.HALF_UP);
            BigDecimal gross = net.add(vat).setScale(2, RoundingMode.HALF_UP);

            // The same index picks both arrays, so each product is always paired with the SKU at
            // its position.
            int idx = r.nextInt(products.length);
            return new LineItem(lineNo, skus[idx], products[idx], qty, unit, net, vatRate, vat, gross);
        }

        /**
         * SKU and description are quoted and escaped; quantities and amounts are bare JSON
         * numbers.
         */
        String toJson() {
            return "{" +
                "\"lineNo\":" + lineNo + "," +
                "\"sku\":\"" + escapeJson(sku) + "\"," +
                "\"description\":\"" + escapeJson(description) + "\"," +
                "\"qty\":" + qty + "," +
                "\"unitPrice\":" + money(unitPrice) + "," +
                "\"netAmount\":" + money(netAmount) + "," +
                "\"vatRate\":" + vatRate.toPlainString() + "," +
                "\"vatAmount\":" + money(vatAmount) + "," +
                "\"grossAmount\":" + money(grossAmount) +
                "}";
        }
    }

    /**
     * Rounds half-up to cents and prints without exponent notation.
     */
    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Null becomes an empty string; backslashes are escaped first so the backslashes added for
     * quotes are not doubled.
     */
    private static String escapeJson(String s) {
        String raw = Objects.toString(s, "");
        return raw.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
