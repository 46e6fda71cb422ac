/*
 * Supplies static helpers shared by the data generators in this package: uniform picks from
 * arrays, two-decimal money text, random digit and letter strings, cleanup of free text into
 * tokens or domain labels, and lookups in a fixed country table. The random-based helpers take the
 * caller's ThreadLocalRandom as an argument. The only state is the constant country table, which
 * resolveCountrySeed, currencyForCountryCode and countrySeeds read and phoneForCountry extends
 * with random digits.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

final class GeneratorSupport {

    private GeneratorSupport() {
    }

    /**
     * Uniform choice; an empty array makes nextInt(0) throw IllegalArgumentException.
     */
    static <T> T pick(ThreadLocalRandom r, T[] values) {
        return values[r.nextInt(values.length)];
    }

    /**
     * Rounds half-up to two places and never uses exponent notation: 12.345 gives "12.35" and 7
     * gives "7.00".
     */
    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A zero or negative length yields an empty string.
     */
    static String randomDigits(ThreadLocalRandom r, int len) {
        StringBuilder sb = new StringBuilder(Math.max(0, len));
        for (int i = 0; i < len; i++) {
            sb.append(r.nextInt(10));
        }
        return sb.toString();
    }

    static String randomUpperAlnum(ThreadLocalRandom r, int len) {
        char[] alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
        StringBuilder sb = new StringBuilder(Math.max(0, len));
        for (int i = 0; i < len; i++) {
            sb.append(alphabet[r.nextInt(alphabet.length)]);
        }
        return sb.toString();
    }

    /**
     * Keeps case, turns each run of other characters into one hyphen and trims edge hyphens, so "
     * Top & Co. " becomes "Top-Co"; only empty input maps to "value", while input made only of
     * symbols gives an empty string.
     */
    static String sanitizeToken(String raw) {
        String v = Objects.toString(raw, "").trim();
        if (v.isEmpty()) return "value";
        return v.replaceAll("[^a-zA-Z0-9]+", "-")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "");
    }

    /**
     * Same cleanup but lowercased, and any empty result falls back to "example": "My Shop!"
     * becomes "my-shop" and "!!!" becomes "example".
     */
    static String sanitizeDomain(String raw) {
        String v = Objects.toString(raw, "").trim().toLowerCase(Locale.ROOT);
        if (v.isEmpty()) return "example";
        String s = v.replaceAll("[^a-z0-9]+", "-")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "");
        return s.isEmpty() ? "example" : s;
    }

    static CountrySeed resolveCountrySeed(String countryRaw, String codeRaw, ThreadLocalRandom r) {
        String country = Objects.toString(countryRaw, "").trim();
        String code = Objects.toString(codeRaw, "").trim().toUpperCase(Locale.ROOT);

        // Each seed is tested on code and then on country, in table order, so the first seed
        // matching either input wins: code "DE" with country "France" returns France, because
        // France precedes Germany in the table.
        for (CountrySeed seed : COUNTRY_SEEDS) {
            if (!code.isBlank() && seed.code().equalsIgnoreCase(code)) return seed;
            if (!country.isBlank() && seed.country().equalsIgnoreCase(country)) return seed;
        }

        // With no match, or with both inputs blank, a random seed is returned.
        return COUNTRY_SEEDS[r.nextInt(COUNTRY_SEEDS.length)];
    }

    static String currencyForCountryCode(String countryCode) {
        String code = Objects.toString(countryCode, "").trim().toUpperCase(Locale.ROOT);
        for (CountrySeed seed : COUNTRY_SEEDS) {
            if (seed.code().equalsIgnoreCase(code)) return seed.currency();
        }
        // Blank or unknown codes fall back to EUR.
        return "EUR";
    }

    static String phoneForCountry(CountrySeed seed, ThreadLocalRandom r) {
        // No separator is placed between prefix and digits, e.g. "+33" followed by nine random
        // digits for France.
        return seed.phonePrefix() + randomDigits(r, seed.localPhoneDigits());
    }

    static CountrySeed[] countrySeeds() {
        // Returns the table array itself, not a copy, so callers must not write into it.
        return COUNTRY_SEEDS;
    }

    /**
     * localPhoneDigits is the number of digits that follow phonePrefix; cities and timezones hold
     * the candidate names for that country.
     */
    record CountrySeed(
            String country,
            String code,
            String currency,
            String[] cities,
            String[] timezones,
            String phonePrefix,
            int localPhoneDigits
    ) {
    }

    /**
     * Row order decides which seed resolveCountrySeed returns when code and country point to
     * different rows; the United States and Canada share the "+1" prefix.
     */
    private static final CountrySeed[] COUNTRY_SEEDS = new CountrySeed[] {
            new CountrySeed("United Kingdom", "GB", "GBP", new String[] {"London", "Manchester", "Leeds", "Bristol", "Edinburgh", "Liverpool", "Cardiff", "Belfast", "Glasgow", "Nottingham"}, new String[] {"Europe/London"}, "+44", 10),
            new CountrySeed("France", "FR", "EUR", new String[] {"Paris", "Lyon", "Marseille", "Toulouse", "Nice", "Bordeaux", "Lille", "Nantes", "Strasbourg", "Montpellier"}, new String[] {"Europe/Paris"}, "+33", 9),
            new CountrySeed("Germany", "DE", "EUR", new String[] {"Berlin", "Munich", "Hamburg", "Cologne", "Frankfurt", "Stuttgart", "Dusseldorf", "Leipzig", "Dresden", "Bremen"}, new String[] {"Europe/Berlin"}, "+49", 10),
            new CountrySeed("United States", "US", "USD", new String[] {"New York", "Austin", "Chicago", "Seattle", "Atlanta", "Boston", "Denver", "San Francisco", "Miami", "Dallas"}, new String[] {"America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles", "America/Phoenix"}, "+1", 10),
            new CountrySeed("Canada", "CA", "CAD", new String[] {"Toronto", "Vancouver", "Montreal", "Calgary", "Ottawa", "Edmonton", "Winnipeg", "Quebec City", "Halifax", "Victoria"}, new String[] {"America/Toronto", "America/Winnipeg", "America/Edmonton", "America/Vancouver", "America/Halifax"}, "+1", 10),
            new CountrySeed("Japan", "JP", "JPY", new String[] {"Tokyo", "Osaka", "Yokohama", "Nagoya", "Sapporo", "Fukuoka", "Kyoto", "Kobe", "Sendai", "Hiroshima"}, new String[] {"Asia/Tokyo"}, "+81", 10),
            new CountrySeed("South Korea", "KR", "KRW", new String[] {"Seoul", "Busan", "Incheon", "Daegu", "Daejeon", "Gwangju", "Suwon", "Ulsan", "Seongnam", "Jeonju"}, new String[] {"Asia/Seoul"}, "+82", 10),
            new CountrySeed("Spain", "ES", "EUR", new String[] {"Madrid", "Barcelona", "Valencia", "Seville", "Bilbao", "Malaga", "Zaragoza", "Palma", "Alicante", "Granada"}, new String[] {"Europe/Madrid"}, "+34", 9),
            new CountrySeed("Finland", "FI", "EUR", new String[] {"Helsinki", "Espoo", "Tampere", "Turku", "Oulu", "Vantaa", "Jyvaskyla", "Kuopio", "Lahti", "Vaasa"}, new String[] {"Europe/Helsinki"}, "+358", 9),
            new CountrySeed("Sweden", "SE", "SEK", new String[] {"Stockholm", "Gothenburg", "Malmo", "Uppsala", "Vasteras", "Orebro", "Linkoping", "Helsingborg", "Jonkoping", "Lund"}, new String[] {"Europe/Stockholm"}, "+46", 9),
            new CountrySeed("Netherlands", "NL", "EUR", new String[] {"Amsterdam", "Rotterdam", "The Hague", "Utrecht", "Eindhoven", "Groningen", "Tilburg", "Almere", "Breda", "Nijmegen"}, new String[] {"Europe/Amsterdam"}, "+31", 9),
            new CountrySeed("Italy", "IT", "EUR", new String[] {"Rome", "Milan", "Naples", "Turin", "Bologna", "Florence", "Venice", "Palermo", "Genoa", "Bari"}, new String[] {"Europe/Rome"}, "+39", 10)
    };
}
