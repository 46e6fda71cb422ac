/*
 * Builds one random but internally consistent invoice and serves its values as strings by field
 * name. generate resolves the country through GeneratorSupport, picks a VAT rate from the resolved
 * code, draws dates and a number, then has LineItem produce one to six lines whose rounded net and
 * VAT amounts are summed into the totals. All results are formatted to text at construction, so
 * valueForField only looks them up and an instance never changes.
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
 * Generates complete invoice data including line items with VAT calculations.
 */
public final class InvoiceGenContext {

    /**
     * Every value is stored as finished text: dates as ISO yyyy-MM-dd, amounts with exactly two
     * decimals, the VAT rate as a plain decimal such as 0.20 or 0.
     */
    private final String invoiceNumber;
    private final String invoiceDateIso;
    private final String dueDateIso;
    private final String country;
    private final String countryCode;
    private final String currency;
    private final String vatRate;
    private final String linesJson;
    private final String subtotalNet;
    private final String totalVat;
    private final String totalGross;

    private InvoiceGenContext(
        String invoiceNumber, String invoiceDateIso, String dueDateIso,
        String country, String countryCode, String currency, String vatRate,
        String linesJson, String subtotalNet, String totalVat, String totalGross
    ) {
        this.invoiceNumber = invoiceNumber;
        this.invoiceDateIso = invoiceDateIso;
        this.dueDateIso = dueDateIso;
        this.country = country;
        this.countryCode = countryCode;
        this.currency = currency;
        this.vatRate = vatRate;
        this.linesJson = linesJson;
        this.subtotalNet = subtotalNet;
        this.totalVat = totalVat;
        this.totalGross = totalGross;
    }

    /**
     * Null or blank arguments go on as empty strings; the seed returned by GeneratorSupport then
     * supplies the country name, code and currency actually used, replacing the trimmed inputs.
     */
    public static InvoiceGenContext generate(String country, String countryCode) {
        ThreadLocalRandom r = ThreadLocalRandom.current();

        String resolvedCountry = Objects.toString(country, "").trim();
        String resolvedCountryCode = Objects.toString(countryCode, "").trim();

        GeneratorSupport.CountrySeed seed = GeneratorSupport.resolveCountrySeed(
            resolvedCountry, resolvedCountryCode, r);
        resolvedCountry = seed.country();
        resolvedCountryCode = seed.code();
        String currency = seed.currency();

        // VAT rates by country
        BigDecimal vatRate = switch (resolvedCountryCode.toUpperCase(Locale.ROOT)) {
            // The code is upper-cased with Locale.ROOT so lower-case codes match; unlisted codes,
            // including an empty one, fall back to 0.20, and US gives zero, so every VAT amount
            // becomes 0.00.
            case "GB", "FR" -> new BigDecimal("0.20");
            case "DE" -> new BigDecimal("0.19");
            case "IT" -> new BigDecimal("0.22");
            case "ES", "NL" -> new BigDecimal("0.21");
            case "SE" -> new BigDecimal("0.25");
            case "FI" -> new BigDecimal("0.255");
            case "US" -> BigDecimal.ZERO;
            default -> new BigDecimal("0.20");
        };

        // nextInt excludes its upper bound, so the invoice date is 0 to 59 days before today and
        // the due date 7 to 45 days after it.
        LocalDate invoiceDate = LocalDate.now().minusDays(r.nextInt(0, 60));
        LocalDate dueDate = invoiceDate.plusDays(r.nextInt(7, 46));

        // The result is INV-, the invoice date as yyyyMMdd, then a value from 0 to 999999 padded
        // to six digits, so 42 becomes 000042.
        String invoiceNumber = String.format(Locale.ROOT, "INV-%s-%06d",
            invoiceDate.format(DateTimeFormatter.BASIC_ISO_DATE), r.nextInt(0, 1_000_000));

        // Generate line items
        int lineCount = r.nextInt(1, 7);
        // lineCount is 1 to 6; the builder holds JSON array text, with a comma added before every
        // element except the first.
        StringBuilder lines = new StringBuilder();
        lines.append('[');

        BigDecimal subtotalNet = BigDecimal.ZERO;
        BigDecimal totalVat = BigDecimal.ZERO;

        for (int i = 1; i <= lineCount; i++) {
            LineItem li = LineItem.generate(i, vatRate);
            if (i > 1) lines.append(',');
            lines.append(li.toJson());
            // Totals add per-line amounts that were already rounded: at 0.19, two lines of net
            // 10.03 each carry VAT 1.91, giving totalVat 3.82, whereas 20.06 times 0.19 would
            // round to 3.81.
            subtotalNet = subtotalNet.add(li.netAmount);
            totalVat = totalVat.add(li.vatAmount);
        }
        lines.append(']');

        BigDecimal totalGross = subtotalNet.add(totalVat);

        return new InvoiceGenContext(
            invoiceNumber,
            invoiceDate.toString(),
            dueDate.toString(),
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
     * Lookup is trimmed and case-insensitive with several aliases per value; null, blank or
     * unknown names return null, and lines returns the JSON array text.
     */
    public String valueForField(String field) {
        String f = Objects.toString(field, "").trim().toLowerCase(Locale.ROOT);
        if (f.isEmpty()) return null;

        return switch (f) {
            case "number", "invoicenumber", "invoice_number", "id" -> invoiceNumber;
            case "date", "invoicedate", "invoice_date" -> invoiceDateIso;
            case "duedate", "due_date" -> dueDateIso;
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

    private static final class LineItem {
        private final int lineNo;
        private final String description;
        private final int qty;
        private final BigDecimal unitPrice;
        private final BigDecimal netAmount;
        private final BigDecimal vatRate;
        private final BigDecimal vatAmount;
        private final BigDecimal grossAmount;

        private LineItem(int lineNo, String description, int qty, BigDecimal unitPrice,
                         BigDecimal netAmount, BigDecimal vatRate, BigDecimal vatAmount, BigDecimal grossAmount) {
            this.lineNo = lineNo;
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

            String[] services = {
                "Professional Services", "Implementation", "Managed Support", "Monthly Subscription",
                "Hardware", "Delivery", "Premium Support", "Migration Services", "On-site Installation",
                "Security Review", "Compliance Workshop", "Data Retention Package"
            };

            // qty is 1 to 10 and the unit price comes from [10.0, 500.0), rounded to cents before
            // multiplying, so net is exactly unit times qty.
            int qty = r.nextInt(1, 11);
            BigDecimal unit = BigDecimal.valueOf(r.nextDouble(10.0, 500.0)).setScale(2, RoundingMode.HALF_UP);
            BigDecimal net = unit.multiply(BigDecimal.valueOf(qty)).setScale(2, RoundingMode.HALF_UP);
            // VAT is rounded half-up per line: at 0.255, net 10.05 gives 2.56275, kept as 2.56.
            BigDecimal vat = net.multiply(vatRate).setScale(2, RoundingMode.HALF_UP);
            BigDecimal gross = net.add(vat).setScale(2, RoundingMode.HALF_UP);

            String desc = services[r.nextInt(services.length)];

            return new LineItem(lineNo, desc, qty, unit, net, vatRate, vat, gross);
        }

        /**
         * Amounts are written as unquoted JSON numbers with two decimals; only the description is
         * a quoted string.
         */
        String toJson() {
            return "{" +
                "\"lineNo\":" + lineNo + "," +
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
     * toPlainString avoids exponent notation, and the fixed scale turns zero into 0.00.
     */
    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the reverse order the backslash
     * inserted before each quote would itself be doubled.
     */
    private static String escapeJson(String s) {
        String raw = Objects.toString(s, "");
        return raw.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
