/*
 * Produces one fake payment record that keeps any caller-supplied payer name, email, currency or
 * amount and randomizes everything else, then returns values by field alias. generate fills the
 * gaps in order: payer name, an email derived from that name, currency from the explicit value or
 * the country code, a positive amount, then status, method and a provider that matches the method,
 * then timestamps, fee and net, and identifiers. All results are stored as formatted strings in an
 * immutable instance. valueForField maps lowercase aliases onto them and returns null for unknown
 * names. Each private helper is stateless and takes the current thread's ThreadLocalRandom.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

public final class PaymentGenContext {

    private static final String[] STATUSES = {
        "authorized", "captured", "settled", "pending", "failed", "refunded", "chargeback", "voided"
    };

    private static final String[] METHODS = {
        "card", "bank_transfer", "wallet", "direct_debit", "invoice", "real_time_payment"
    };

    private static final String[] CARD_PROVIDERS = {
        "Stripe", "Adyen", "Checkout.com", "Worldpay", "Braintree", "Fiserv"
    };

    private static final String[] BANK_TRANSFER_PROVIDERS = {
        "SEPA", "BACS", "ACH", "Wire", "Faster Payments", "SWIFT"
    };

    private static final String[] WALLET_PROVIDERS = {
        "PayPal", "Apple Pay", "Google Pay", "Amazon Pay", "Shop Pay"
    };

    private static final String[] DIRECT_DEBIT_PROVIDERS = {
        "GoCardless", "Stripe DD", "Adyen DD", "Chargebee DD"
    };

    /**
     * Fallback list used only when no currency is given and the country code is not GB, FR, DE or
     * US.
     */
    private static final String[] DEFAULT_CURRENCIES = {
        "GBP", "EUR", "USD", "CAD"
    };

    private static final String[] PAYER_NAMES = {
        "Amelia Carter", "Harper Collins", "Noah Bennett", "Mason Brooks", "Sofia Turner",
        "Ethan Hughes", "Olivia Morgan", "Liam Parker", "Grace Edwards", "Lucas Foster",
        "Camille Dubois", "Claire Moreau", "Miguel Garcia", "Javier Martinez", "Lucia Fernandez",
        "Lukas Weber", "Greta Andersson", "Linnea Karlsson", "Aino Korhonen", "Mikko Virtanen"
    };

    private final String paymentId;
    private final String createdAtIso;
    private final String processedAtIso;
    private final String status;
    private final String method;
    private final String provider;
    private final String currency;
    private final String amount;
    private final String feeAmount;
    private final String netAmount;
    private final String reference;
    private final String authorizationCode;
    private final String cardLast4;
    private final String maskedPan;
    private final String payerName;
    private final String payerEmail;

    private PaymentGenContext(String paymentId,
                              String createdAtIso,
                              String processedAtIso,
                              String status,
                              String method,
                              String provider,
                              String currency,
                              String amount,
                              String feeAmount,
                              String netAmount,
                              String reference,
                              String authorizationCode,
                              String cardLast4,
                              String maskedPan,
                              String payerName,
                              String payerEmail) {
        this.paymentId = paymentId;
        this.createdAtIso = createdAtIso;
        this.processedAtIso = processedAtIso;
        this.status = status;
        this.method = method;
        this.provider = provider;
        this.currency = currency;
        this.amount = amount;
        this.feeAmount = feeAmount;
        this.netAmount = netAmount;
        this.reference = reference;
        this.authorizationCode = authorizationCode;
        this.cardLast4 = cardLast4;
        this.maskedPan = maskedPan;
        this.payerName = payerName;
        this.payerEmail = payerEmail;
    }

    public static PaymentGenContext generate(String requestedPayerName,
                                             String requestedPayerEmail,
                                             String requestedCurrency,
                                             String requestedAmount,
                                             String requestedCountryCode) {
        final ThreadLocalRandom r = ThreadLocalRandom.current();
        final Instant now = Instant.now();

        // Null becomes empty and the name is trimmed. A blank name falls back to a random sample
        // name, which then also drives the derived email.
        String payerName = Objects.toString(requestedPayerName, "").trim();
        if (payerName.isBlank()) {
            payerName = pick(r, PAYER_NAMES);
        }

        String payerEmail = Objects.toString(requestedPayerEmail, "").trim();
        if (payerEmail.isBlank()) {
            String base = payerName.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]+", ".")
                    .replaceAll("\\.+", ".")
                    .replaceAll("^\\.|\\.$", "");
            if (base.isBlank()) base = "payer";
            payerEmail = base + "@example.com";
        }

        String currency = resolveCurrency(requestedCurrency, requestedCountryCode, r);

        // Blank, unparseable, zero and negative inputs are all replaced by a random amount from
        // 10.00 up to but excluding 5000.00. A valid input such as "12.345" is rounded half-up to
        // 12.35.
        BigDecimal amount = parseMoney(requestedAmount);
        if (amount == null || amount.signum() <= 0) {
            amount = BigDecimal.valueOf(r.nextDouble(10.00, 5000.00)).setScale(2, RoundingMode.HALF_UP);
        }

        // Status and method are drawn independently, so any status can pair with any method.
        String status = pick(r, STATUSES);
        String method = pick(r, METHODS);
        String provider = pickProvider(r, method);

        // createdAt falls between 60 seconds and just under 21 days before now. processedAt falls
        // 30 seconds to just under 3 days after createdAt, so it always follows createdAt but can
        // lie after now.
        Instant createdAt = now.minusSeconds(r.nextLong(60, 21L * 24L * 60L * 60L));
        Instant processedAt = createdAt.plusSeconds(r.nextLong(30, 3L * 24L * 60L * 60L));

        // The fee rate ranges from 0.35% to 3.5%. For example, 100.00 at 0.029 gives a fee of 2.90
        // and a net of 97.10. On 0.01, the fee rounds to 0.00.
        BigDecimal feeRate = BigDecimal.valueOf(r.nextDouble(0.0035, 0.0350));
        BigDecimal feeAmount = amount.multiply(feeRate).setScale(2, RoundingMode.HALF_UP);
        BigDecimal netAmount = amount.subtract(feeAmount).setScale(2, RoundingMode.HALF_UP);
        if (netAmount.signum() < 0) {
            netAmount = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }

        // The id has the form PAY-, then the eight-digit UTC date of now (not of createdAt), then
        // a hyphen and a six-digit zero-padded random number.
        String paymentId = "PAY-" + DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT)
                .withZone(ZoneOffset.UTC)
                .format(now) + '-' + String.format(Locale.ROOT, "%06d", r.nextInt(0, 1_000_000));

        String reference = "REF-" + String.format(Locale.ROOT, "%08d", r.nextInt(0, 100_000_000));

        // Pending payments get an empty authorization code, and every other status gets six
        // characters.
        String authorizationCode = switch (status) {
            case "pending" -> "";
            default -> randomUpperAlnum(r, 6);
        };

        // Only the card method gets last-four digits, zero-padded (a draw of 7 gives "0007"). The
        // masked PAN is empty whenever these are empty.
        String cardLast4 = "card".equals(method)
                ? String.format(Locale.ROOT, "%04d", r.nextInt(0, 10_000))
                : "";

        String maskedPan = cardLast4.isBlank() ? "" : "**** **** **** " + cardLast4;

        return new PaymentGenContext(
                paymentId,
                DateTimeFormatter.ISO_INSTANT.format(createdAt),
                DateTimeFormatter.ISO_INSTANT.format(processedAt),
                status,
                method,
                provider,
                currency,
                money(amount),
                money(feeAmount),
                money(netAmount),
                reference,
                authorizationCode,
                cardLast4,
                maskedPan,
                payerName,
                payerEmail
        );
    }

    /**
     * Same normalization as the field names elsewhere: null becomes empty, then trimming and
     * lowercasing. Note that "number" returns the payment id and "date" returns the creation time.
     */
    public String valueForField(String rawField) {
        final String f = Objects.toString(rawField, "").trim().toLowerCase(Locale.ROOT);
        if (f.isEmpty()) return null;

        return switch (f) {
            case "id", "paymentid", "payment_id", "number" -> paymentId;
            case "createdat", "created_at", "date" -> createdAtIso;
            case "processedat", "processed_at", "settledat", "settled_at", "capturedat", "captured_at" -> processedAtIso;
            case "status", "state" -> status;
            case "method", "paymentmethod", "payment_method" -> method;
            case "provider", "gateway" -> provider;
            case "currency" -> currency;
            case "amount", "grossamount", "gross_amount", "total" -> amount;
            case "fee", "feeamount", "fee_amount" -> feeAmount;
            case "netamount", "net_amount" -> netAmount;
            case "reference", "paymentreference", "payment_reference" -> reference;
            case "authcode", "authorizationcode", "authorization_code", "authorisationcode", "authorisation_code" -> authorizationCode;
            case "cardlast4", "card_last4", "last4" -> cardLast4;
            case "maskedpan", "masked_pan", "cardnumbermasked", "card_number_masked" -> maskedPan;
            case "payername", "payer_name", "customername", "customer_name" -> payerName;
            case "payeremail", "payer_email", "customeremail", "customer_email" -> payerEmail;
            default -> null;
        };
    }

    /**
     * An explicit currency wins over the country code and is uppercased without validation. For
     * example, a null currency with code " de " gives "EUR".
     */
    private static String resolveCurrency(String requestedCurrency, String requestedCountryCode, ThreadLocalRandom r) {
        String currency = Objects.toString(requestedCurrency, "").trim().toUpperCase(Locale.ROOT);
        if (!currency.isBlank()) return currency;
        String code = Objects.toString(requestedCountryCode, "").trim().toUpperCase(Locale.ROOT);
        return switch (code) {
            case "GB" -> "GBP";
            case "FR", "DE" -> "EUR";
            case "US" -> "USD";
            default -> pick(r, DEFAULT_CURRENCIES);
        };
    }

    /**
     * Any parse failure, such as "12,50" or "abc", returns null, and so does blank input. Parsed
     * values are rounded half-up to two decimals.
     */
    private static BigDecimal parseMoney(String value) {
        final String raw = Objects.toString(value, "").trim();
        if (raw.isBlank()) return null;
        try {
            return new BigDecimal(raw).setScale(2, RoundingMode.HALF_UP);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Invoice always gets "Net Terms". "real_time_payment" and any other value fall to "RTP
     * Network".
     */
    private static String pickProvider(ThreadLocalRandom r, String method) {
        return switch (Objects.toString(method, "").trim().toLowerCase(Locale.ROOT)) {
            case "card" -> pick(r, CARD_PROVIDERS);
            case "bank_transfer" -> pick(r, BANK_TRANSFER_PROVIDERS);
            case "wallet" -> pick(r, WALLET_PROVIDERS);
            case "direct_debit" -> pick(r, DIRECT_DEBIT_PROVIDERS);
            case "invoice" -> "Net Terms";
            default -> "RTP Network";
        };
    }

    private static String randomUpperAlnum(ThreadLocalRandom r, int len) {
        final char[] alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(alphabet[r.nextInt(alphabet.length)]);
        }
        return sb.toString();
    }

    /**
     * Rescales to two decimals and uses toPlainString so the text never switches to exponent
     * notation.
     */
    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Uniform pick. It needs a non-empty array, which every array in this class satisfies.
     */
    private static String pick(ThreadLocalRandom r, String[] values) {
        return values[r.nextInt(values.length)];
    }
}
