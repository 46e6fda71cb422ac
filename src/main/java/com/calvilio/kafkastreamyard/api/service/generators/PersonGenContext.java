/*
 * Builds one random but internally consistent fake person and then answers field lookups from it.
 * generate() picks a sex, which selects the title and forename lists. It then picks one address
 * profile, which drives the city, region, postcode, phone, coordinates, country code and every
 * country-formatted identifier. It also derives a birth date and an age-dependent employment
 * history, serialized as JSON text. All randomness comes from the calling thread's
 * ThreadLocalRandom, passed down to each helper as r. The resulting instance is immutable, and
 * valueForField maps a normalized name or alias to one stored string, so several fields read from
 * the same instance describe the same person.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Generates a coherent set of person-related fields so related values can be derived
 * from the same underlying “person”.
 *
 * Example: forename/surname/title/gender tend to agree.
 */
public final class PersonGenContext {
    /**
     * Sex decides only which title and forename lists are used and what "gender" returns;
     * surnames, hobbies, address and career are drawn from lists that are shared by both values.
     */
    public enum Sex {
        FEMALE,
        MALE
    }

    /**
     * Kept so that valueForField can answer "gender" with the lowercase words "female" or "male"
     * rather than the enum constant name.
     */
    private final Sex sex;

    private final String forename;
    private final String surname;
    private final String title;
    private final String fullName;

    /**
     * hobby is the first hobby added to the set in generate(), so it always appears first in the
     * hobbies text as well.
     */
    private final String hobby;
    /**
     * Stored as one string joined with ", " rather than as a collection, so it can be returned
     * directly as a field value.
     */
    private final String hobbies;

    /**
     * profession and employmentStatus describe the current or final position chosen by the
     * timeline generators, and employmentHistoryJson holds the JSON array text of every entry
     * those generators recorded.
     */
    private final String profession;
    private final String employmentStatus;
    private final String employmentHistoryJson;

    private final String address1;
    /**
     * address2, county and state can be empty strings, because they come from pickOptional and
     * address2's option list contains "".
     */
    private final String address2;
    private final String city;
    private final String county;
    private final String state;
    private final String postcode;
    private final String country;
    /**
     * countryCode is empty when no country seed matches the profile's country name.
     */
    private final String countryCode;
    private final String phone;

    /**
     * Coordinates are stored as strings already formatted to six decimals by formatCoord, not as
     * doubles.
     */
    private final String latitude;
    private final String longitude;

    private final String email;
    private final String username;

    /**
     * dateOfBirthIso uses LocalDate.toString (yyyy-MM-dd), and ageYears is the whole-year age as a
     * decimal string, both computed against the same "today".
     */
    private final String dateOfBirthIso;
    private final String ageYears;

    /**
     * The five identifiers are formatted per country by the generate* helpers, with a generic
     * prefix used for countries those helpers do not list.
     */
    private final String nationalId;
    private final String driverLicense;
    private final String passportNumber;
    private final String vatNumber;
    private final String taxNumber;

    /**
     * Only generate() calls this constructor, and it copies each argument into the field of the
     * same name. Because 29 of the 30 parameters are Strings, swapping two arguments at the call
     * site would still compile, so the argument order in generate() must follow this parameter
     * list exactly.
     */
    private PersonGenContext(
            Sex sex,
            String forename,
            String surname,
            String title,
            String fullName,
            String hobby,
            String hobbies,
            String profession,
            String employmentStatus,
            String employmentHistoryJson,
            String address1,
            String address2,
            String city,
            String county,
            String state,
            String postcode,
            String country,
            String countryCode,
            String phone,
            String latitude,
            String longitude,
            String email,
            String username,
            String dateOfBirthIso,
            String ageYears,
            String nationalId,
            String driverLicense,
            String passportNumber,
            String vatNumber,
            String taxNumber) {
        this.sex = sex;
        this.forename = forename;
        this.surname = surname;
        this.title = title;
        this.fullName = fullName;
        this.hobby = hobby;
        this.hobbies = hobbies;
        this.profession = profession;
        this.employmentStatus = employmentStatus;
        this.employmentHistoryJson = employmentHistoryJson;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.county = county;
        this.state = state;
        this.postcode = postcode;
        this.country = country;
        this.countryCode = countryCode;
        this.phone = phone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.email = email;
        this.username = username;
        this.dateOfBirthIso = dateOfBirthIso;
        this.ageYears = ageYears;
        this.nationalId = nationalId;
        this.driverLicense = driverLicense;
        this.passportNumber = passportNumber;
        this.vatNumber = vatNumber;
        this.taxNumber = taxNumber;
    }

    /**
     * Draws every attribute in one pass so that later values can depend on earlier ones. The sex
     * chooses the name lists, the address profile chooses the location and identifier formats, the
     * computed age chooses the career branch, and the names feed the email and username. One
     * ThreadLocalRandom instance for the current thread is fetched once and handed to every
     * helper.
     */
    public static PersonGenContext generate() {
        ThreadLocalRandom r = ThreadLocalRandom.current();

        // nextBoolean gives an even split between FEMALE and MALE.
        Sex sex = r.nextBoolean() ? Sex.FEMALE : Sex.MALE;

        String title = sex == Sex.FEMALE
                ? pick(r, FEMALE_TITLES)
                : pick(r, MALE_TITLES);

        String forename = sex == Sex.FEMALE
                ? pick(r, FEMALE_FORENAMES)
                : pick(r, MALE_FORENAMES);

        String surname = pick(r, SURNAMES);
        // The full name is the title, forename and surname joined by single spaces, so it always
        // agrees with the separate title, forename and surname fields.
        String fullName = title + " " + forename + " " + surname;

        String hobby = pick(r, HOBBIES);
        // A LinkedHashSet discards duplicate draws and keeps insertion order, so the first hobby
        // stays first in the joined text. The loop ends because HOBBIES has 17 distinct entries,
        // which is more than the largest target of 5.
        Set<String> hobbies = new LinkedHashSet<>();
        hobbies.add(hobby);
        // nextInt(1, 6) excludes its bound, so the target is 1 to 5 hobbies. With a target of 3
        // and draws A, A, B after the seed C, the set grows C, then C,A, then C,A,B and the text
        // becomes "C, A, B".
        int hobbiesCount = r.nextInt(1, 6);
        while (hobbies.size() < hobbiesCount) {
            hobbies.add(pick(r, HOBBIES));
        }
        String hobbiesCsv = String.join(", ", hobbies);

        // This one profile is the shared source for city, county, state, postcode, phone,
        // coordinates, country, country code and all identifier formats, and that is what keeps
        // those values consistent with each other.
        AddressProfile address = pick(r, ADDRESS_PROFILES);
        // The house number is 1 to 249 because the bound is exclusive, and the street is drawn
        // from the shared STREET_NAMES list rather than from the profile.
        String house = Integer.toString(r.nextInt(1, 250));
        String street = pick(r, STREET_NAMES);
        String address1 = house + " " + street;

        // ADDRESS2_OPTIONS has ten entries and one of them is "", so roughly one person in ten
        // gets an empty second address line.
        String address2 = pickOptional(r, ADDRESS2_OPTIONS);
        String city = pick(r, address.cities);
        String county = pickOptional(r, address.counties);
        String state = pickOptional(r, address.states);

        String postcode = address.generatePostcode(r);
        String phone = address.generatePhone(r);
        // Looked up by the profile's country name; see countryCodeForCountry for the empty-string
        // case.
        String countryCode = countryCodeForCountry(address.country);

        // Each coordinate is uniform inside the profile's bounding box, and nextDouble(min, max)
        // excludes max, so latMax and lonMax themselves are never produced.
        String latitude = formatCoord(r.nextDouble(address.latMin, address.latMax));
        String longitude = formatCoord(r.nextDouble(address.lonMin, address.lonMax));

        String email = (sanitize(forename) + "." + sanitize(surname) + "@example.com").toLowerCase(java.util.Locale.ROOT);
        // The username appends a number from 10 to 999, for example forename X and surname Y give
        // something like xy42, which makes collisions between two generated people with the same
        // name less likely.
        String username = (sanitize(forename) + sanitize(surname) + r.nextInt(10, 1000)).toLowerCase(java.util.Locale.ROOT);

        // today comes from the system clock in the default time zone. The same value is used for
        // the birth date, the age and every timeline date, so they all agree with one another.
        LocalDate today = LocalDate.now();
        // age is 18 to 80 and extraDays is 0 to 364. Subtracting extra days moves the birthday to
        // a random point in the year while keeping it less than one full extra year back; for
        // example, age 30 with 100 extra days gives a birth date 30 years and 100 days ago and a
        // computed age of 30.
        int age = r.nextInt(18, 81);
        int extraDays = r.nextInt(0, 365);
        LocalDate dob = today.minusYears(age).minusDays(extraDays);
        // The age is recomputed from the actual dates with Period, so ageYears is whatever the
        // date of birth implies as of today.
        int computedAge = Period.between(dob, today).getYears();
        String dateOfBirthIso = dob.toString();
        String ageYears = Integer.toString(computedAge);

        // The timeline receives computedAge rather than age, so the branch chosen (young adult or
        // established) matches the reported age.
        EmploymentTimeline employmentTimeline = generateEmploymentTimeline(r, computedAge, dob, today);

        // All five identifiers are keyed on the profile's country name, which uses the same
        // spellings the generate* helpers compare against.
        String nationalId = generateNationalId(r, address.country);
        String driverLicense = generateDriverLicense(r, address.country);
        String passportNumber = generatePassport(r, address.country);
        String vatNumber = generateVatNumber(r, address.country);
        String taxNumber = generateTaxNumber(r, address.country);

        return new PersonGenContext(
                sex,
                forename,
                surname,
                title,
                fullName,
                hobby,
                hobbiesCsv,
                employmentTimeline.profession(),
                employmentTimeline.employmentStatus(),
                employmentTimeline.employmentHistoryJson(),
                address1,
                address2,
                city,
                county,
                state,
                postcode,
                address.country,
                countryCode,
                phone,
                latitude,
                longitude,
                email,
                username,
                dateOfBirthIso,
                ageYears,
                nationalId,
                driverLicense,
                passportNumber,
                vatNumber,
                taxNumber
        );
    }

    /**
     * Resolves a requested field name to one of this person's stored values. Different names for
     * the same concept return the same value, so a record that asks for both "zip" and "postcode"
     * gets identical text.
     */
    public String valueForField(String field) {
        // Null becomes "", then the name is trimmed and lowercased, so " First_Name " and
        // "FIRSTNAME" both match. Hyphenated or space-separated names such as "first-name" do not
        // match any case and fall through to null.
        String f = Objects.toString(field, "").trim().toLowerCase(java.util.Locale.ROOT);
        if (f.isEmpty()) {
            // Blank input returns null, the same result as an unrecognised name, so callers cannot
            // tell the two apart.
            return null;
        }

        return switch (f) {
            case "forename", "firstname", "first_name", "first" -> forename;
            case "surname", "lastname", "last_name", "last" -> surname;
            case "title" -> title;
            case "fullname", "full_name", "name" -> fullName;
            // Derived from the enum on each call instead of being stored, giving lowercase
            // "female" or "male".
            case "gender" -> sex == Sex.FEMALE ? "female" : "male";
            case "hobby" -> hobby;
            case "hobbies" -> hobbies;
            case "profession", "job", "occupation" -> profession;
            case "employmentstatus", "employment_status", "employment" -> employmentStatus;
            // Returns the JSON array as text, not a parsed structure.
            case "employmenthistory", "employment_history", "workhistory", "work_history", "careerhistory", "career_history" -> employmentHistoryJson;
            case "address1", "address_line1", "line1", "street" -> address1;
            case "address2", "address_line2", "line2" -> address2;
            case "city", "town" -> city;
            case "county", "region" -> county;
            case "state", "province" -> state;
            case "postcode", "postal", "zip" -> postcode;
            case "country" -> country;
            case "countrycode", "country_code" -> countryCode;
            case "phone", "phone_number" -> phone;
            case "lat", "latitude" -> latitude;
            case "long", "lng", "longitude" -> longitude;
            case "email" -> email;
            case "username", "user", "login" -> username;
            case "dob", "dateofbirth", "date_of_birth" -> dateOfBirthIso;
            case "age", "ageyears", "age_years" -> ageYears;
            case "nationalid", "national_id", "ssn" -> nationalId;
            case "driverlicense", "driver_license", "drivinglicense", "driving_license" -> driverLicense;
            case "passport", "passportnumber", "passport_number" -> passportNumber;
            case "vat", "vatnumber", "vat_number" -> vatNumber;
            case "tax", "taxnumber", "tax_number", "taxid", "tax_id" -> taxNumber;
            // Unknown names give null rather than an empty string, so a caller can detect that the
            // field is unsupported.
            default -> null;
        };
    }

    /**
     * Looks the country name up in GeneratorSupport's seed list, trimming the input first and
     * comparing without regard to case. It returns the code of the first seed whose country
     * matches.
     */
    private static String countryCodeForCountry(String country) {
        String c = Objects.toString(country, "").trim();
        for (GeneratorSupport.CountrySeed seed : GeneratorSupport.countrySeeds()) {
            if (seed.country().equalsIgnoreCase(c)) {
                return seed.code();
            }
        }
        // Returns an empty string, not null, when no seed matches, so the countryCode field is
        // never null.
        return "";
    }

    /**
     * Produces a country-prefixed VAT-style string. Each branch compares the trimmed name without
     * regard to case and draws a fixed number of digits. nextLong's upper bound is exclusive, so
     * 100_000_000 to 999_999_999 always yields exactly nine digits; for example, the Netherlands
     * branch gives "NL" followed by nine digits and then "B01".
     */
    private static String generateVatNumber(ThreadLocalRandom r, String country) {
        String c = Objects.toString(country, "").trim();

        if ("United Kingdom".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000L, 999_999_999L);
            return "GB" + n;
        }
        if ("France".equalsIgnoreCase(c)) {
            // The France branch inserts two characters, each drawn from the 36 digits and
            // uppercase letters, between the prefix and the nine-digit number.
            String letters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            char a = letters.charAt(r.nextInt(letters.length()));
            char b = letters.charAt(r.nextInt(letters.length()));
            long siren = r.nextLong(100_000_000L, 999_999_999L);
            return "FR" + a + b + siren;
        }
        if ("Germany".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000L, 999_999_999L);
            return "DE" + n;
        }
        // The country name matches either the full name or one of the listed short forms. The
        // profiles pass full names, for example "United States".
        if ("United States".equalsIgnoreCase(c) || "USA".equalsIgnoreCase(c) || "US".equalsIgnoreCase(c)) {
            long n = r.nextLong(10_000_000L, 99_999_999L);
            return "US" + n;
        }
        if ("Canada".equalsIgnoreCase(c) || "CA".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000L, 999_999_999L);
            return "CA" + n;
        }
        if ("Japan".equalsIgnoreCase(c) || "JP".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000_000L, 999_999_999_999L);
            return "JP" + n;
        }
        if ("South Korea".equalsIgnoreCase(c)
                || "Korea, Republic of".equalsIgnoreCase(c)
                || "Republic of Korea".equalsIgnoreCase(c)
                || "KR".equalsIgnoreCase(c)
                || "SK".equalsIgnoreCase(c)) {
            long n = r.nextLong(1_000_000_000L, 9_999_999_999L);
            return "KR" + n;
        }
        if ("Spain".equalsIgnoreCase(c)) {
            long n = r.nextLong(10_000_000L, 99_999_999L);
            return "ES" + n;
        }
        if ("Finland".equalsIgnoreCase(c)) {
            long n = r.nextLong(10_000_000L, 99_999_999L);
            return "FI" + n;
        }
        if ("Sweden".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000_000L, 999_999_999_999L);
            return "SE" + n;
        }
        if ("Netherlands".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000L, 999_999_999L);
            return "NL" + n + "B01";
        }
        if ("Italy".equalsIgnoreCase(c)) {
            long n = r.nextLong(10_000_000_000L, 99_999_999_999L);
            return "IT" + n;
        }

        // Any country not listed gets "VAT" followed by nine digits.
        long n = r.nextLong(100_000_000L, 999_999_999L);
        return "VAT" + n;
    }

    /**
     * Follows the same country matching as generateVatNumber. Each country has a fixed letter
     * prefix followed by a digit run of fixed length, and any country not listed gets "TAX"
     * followed by ten digits.
     */
    private static String generateTaxNumber(ThreadLocalRandom r, String country) {
        String c = Objects.toString(country, "").trim();

        if ("United Kingdom".equalsIgnoreCase(c)) {
            long utr = r.nextLong(1_000_000_000L, 9_999_999_999L);
            return "UTR" + utr;
        }
        if ("France".equalsIgnoreCase(c)) {
            long n = r.nextLong(1_000_000_000_000L, 9_999_999_999_999L);
            return "TINFR" + n;
        }
        if ("Germany".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000_000L, 999_999_999_999L);
            return "TINDE" + n;
        }
        if ("United States".equalsIgnoreCase(c) || "USA".equalsIgnoreCase(c) || "US".equalsIgnoreCase(c)) {
            long n = r.nextLong(1_000_000_000L, 9_999_999_999L);
            return "EINUS" + n;
        }
        if ("Canada".equalsIgnoreCase(c) || "CA".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000L, 999_999_999L);
            return "SINCA" + n;
        }
        if ("Japan".equalsIgnoreCase(c) || "JP".equalsIgnoreCase(c)) {
            long n = r.nextLong(1_000_000_000_000L, 9_999_999_999_999L);
            return "MYJP" + n;
        }
        if ("South Korea".equalsIgnoreCase(c)
                || "Korea, Republic of".equalsIgnoreCase(c)
                || "Republic of Korea".equalsIgnoreCase(c)
                || "KR".equalsIgnoreCase(c)
                || "SK".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000_000L, 999_999_999_999L);
            return "RRNKR" + n;
        }
        if ("Spain".equalsIgnoreCase(c)) {
            long n = r.nextLong(10_000_000L, 99_999_999L);
            return "NIFES" + n;
        }
        if ("Finland".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000L, 999_999_999L);
            return "TINFI" + n;
        }
        if ("Sweden".equalsIgnoreCase(c)) {
            long n = r.nextLong(1_000_000_000L, 9_999_999_999L);
            return "TINSE" + n;
        }
        if ("Netherlands".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000L, 999_999_999L);
            return "TINNL" + n;
        }
        if ("Italy".equalsIgnoreCase(c)) {
            long n = r.nextLong(1_000_000_000L, 9_999_999_999L);
            return "CFIT" + n;
        }

        long n = r.nextLong(1_000_000_000L, 9_999_999_999L);
        return "TAX" + n;
    }

    /**
     * Builds a national identifier. The United Kingdom branch has a letter-digit layout; every
     * other listed country gets "NID-", its two-letter code and a hyphen, followed by a fixed
     * number of digits.
     */
    private static String generateNationalId(ThreadLocalRandom r, String country) {
        String c = Objects.toString(country, "").trim();

        if ("United Kingdom".equalsIgnoreCase(c)) {
            // The two leading letters and the suffix are each drawn independently from this
            // 19-letter alphabet.
            String letters = "ABCEGHJKLMNPRSTWXYZ";
            char a = letters.charAt(r.nextInt(letters.length()));
            char b = letters.charAt(r.nextInt(letters.length()));
            int n = r.nextInt(0, 1_000_000);
            char suffix = letters.charAt(r.nextInt(letters.length()));
            // %06d zero-pads the number so the middle block is always six digits, giving a layout
            // such as NINO-AB001234C.
            return "NINO-" + a + b + String.format(java.util.Locale.ROOT, "%06d", n) + suffix;
        }

        if ("France".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000_000L, 999_999_999_999L);
            return "NID-FR-" + n;
        }

        if ("Germany".equalsIgnoreCase(c)) {
            long n = r.nextLong(10_000_000_000L, 99_999_999_999L);
            return "NID-DE-" + n;
        }

        if ("United States".equalsIgnoreCase(c) || "USA".equalsIgnoreCase(c) || "US".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000L, 999_999_999L);
            return "NID-US-" + n;
        }

        if ("Canada".equalsIgnoreCase(c) || "CA".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000L, 999_999_999L);
            return "NID-CA-" + n;
        }

        if ("Japan".equalsIgnoreCase(c) || "JP".equalsIgnoreCase(c)) {
            long n = r.nextLong(1_000_000_000_000L, 9_999_999_999_999L);
            return "NID-JP-" + n;
        }

        if ("South Korea".equalsIgnoreCase(c)
                || "Korea, Republic of".equalsIgnoreCase(c)
                || "Republic of Korea".equalsIgnoreCase(c)
                || "KR".equalsIgnoreCase(c)
                || "SK".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000_000L, 999_999_999_999L);
            return "NID-KR-" + n;
        }

        if ("Spain".equalsIgnoreCase(c)) {
            long n = r.nextLong(10_000_000L, 99_999_999L);
            return "NID-ES-" + n;
        }

        if ("Finland".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000L, 999_999_999L);
            return "NID-FI-" + n;
        }

        if ("Sweden".equalsIgnoreCase(c)) {
            long n = r.nextLong(1_000_000_000L, 9_999_999_999L);
            return "NID-SE-" + n;
        }

        if ("Netherlands".equalsIgnoreCase(c)) {
            long n = r.nextLong(100_000_000L, 999_999_999L);
            return "NID-NL-" + n;
        }

        if ("Italy".equalsIgnoreCase(c)) {
            long n = r.nextLong(1_000_000_000L, 9_999_999_999L);
            return "NID-IT-" + n;
        }

        // Any country not listed gets "NID-" followed by ten digits, with no country code.
        long n = r.nextLong(1_000_000_000L, 9_999_999_999L);
        return "NID-" + n;
    }

    /**
     * Sets a prefix with independent if statements rather than else-if. The conditions do not
     * overlap, so at most one of them changes the prefix; a country that matches none keeps "DL".
     * A ten-digit number is then appended after a hyphen, as in DL-DE-1234567890.
     */
    private static String generateDriverLicense(ThreadLocalRandom r, String country) {
        String c = Objects.toString(country, "").trim();
        String prefix = "DL";

        if ("United Kingdom".equalsIgnoreCase(c)) {
            prefix = "DL-UK";
        }
        if ("France".equalsIgnoreCase(c)) {
            prefix = "DL-FR";
        }
        if ("Germany".equalsIgnoreCase(c)) {
            prefix = "DL-DE";
        }
        if ("United States".equalsIgnoreCase(c) || "USA".equalsIgnoreCase(c) || "US".equalsIgnoreCase(c)) {
            prefix = "DL-US";
        }
        if ("Canada".equalsIgnoreCase(c) || "CA".equalsIgnoreCase(c)) {
            prefix = "DL-CA";
        }
        if ("Japan".equalsIgnoreCase(c) || "JP".equalsIgnoreCase(c)) {
            prefix = "DL-JP";
        }
        if ("South Korea".equalsIgnoreCase(c)
                || "Korea, Republic of".equalsIgnoreCase(c)
                || "Republic of Korea".equalsIgnoreCase(c)
                || "KR".equalsIgnoreCase(c)
                || "SK".equalsIgnoreCase(c)) {
            prefix = "DL-KR";
        }
        if ("Spain".equalsIgnoreCase(c)) {
            prefix = "DL-ES";
        }
        if ("Finland".equalsIgnoreCase(c)) {
            prefix = "DL-FI";
        }
        if ("Sweden".equalsIgnoreCase(c)) {
            prefix = "DL-SE";
        }
        if ("Netherlands".equalsIgnoreCase(c)) {
            prefix = "DL-NL";
        }
        if ("Italy".equalsIgnoreCase(c)) {
            prefix = "DL-IT";
        }

        long n = r.nextLong(1_000_000_000L, 9_999_999_999L);
        return prefix + "-" + n;
    }

    /**
     * Uses the same prefix scheme as generateDriverLicense, with "P" as the default, and appends
     * an eight-digit number after a hyphen. For example, France gives P-FR-12345678.
     */
    private static String generatePassport(ThreadLocalRandom r, String country) {
        String c = Objects.toString(country, "").trim();
        String prefix = "P";

        if ("United Kingdom".equalsIgnoreCase(c)) {
            prefix = "P-GB";
        }
        if ("France".equalsIgnoreCase(c)) {
            prefix = "P-FR";
        }
        if ("Germany".equalsIgnoreCase(c)) {
            prefix = "P-DE";
        }
        if ("United States".equalsIgnoreCase(c) || "USA".equalsIgnoreCase(c) || "US".equalsIgnoreCase(c)) {
            prefix = "P-US";
        }
        if ("Canada".equalsIgnoreCase(c) || "CA".equalsIgnoreCase(c)) {
            prefix = "P-CA";
        }
        if ("Japan".equalsIgnoreCase(c) || "JP".equalsIgnoreCase(c)) {
            prefix = "P-JP";
        }
        if ("South Korea".equalsIgnoreCase(c)
                || "Korea, Republic of".equalsIgnoreCase(c)
                || "Republic of Korea".equalsIgnoreCase(c)
                || "KR".equalsIgnoreCase(c)
                || "SK".equalsIgnoreCase(c)) {
            prefix = "P-KR";
        }
        if ("Spain".equalsIgnoreCase(c)) {
            prefix = "P-ES";
        }
        if ("Finland".equalsIgnoreCase(c)) {
            prefix = "P-FI";
        }
        if ("Sweden".equalsIgnoreCase(c)) {
            prefix = "P-SE";
        }
        if ("Netherlands".equalsIgnoreCase(c)) {
            prefix = "P-NL";
        }
        if ("Italy".equalsIgnoreCase(c)) {
            prefix = "P-IT";
        }

        long n = r.nextLong(10_000_000L, 99_999_999L);
        return prefix + "-" + n;
    }

    /**
     * Ages up to and including 25 get the short study-led history, and older ages get the
     * multi-job career history.
     */
    private static EmploymentTimeline generateEmploymentTimeline(ThreadLocalRandom r, int age, LocalDate dob, LocalDate today) {
        if (age <= 25) {
            return generateYoungAdultEmploymentTimeline(r, age, dob, today);
        }
        return generateEstablishedEmploymentTimeline(r, age, dob, today);
    }

    /**
     * Builds a history for a person aged 18 to 25. It records an education entry from the 18th
     * birthday, then either part-time jobs during study (when study runs to today) or jobs after
     * graduation. It ends with the current position: studying, unemployed or working.
     */
    private static EmploymentTimeline generateYoungAdultEmploymentTimeline(ThreadLocalRandom r, int age, LocalDate dob, LocalDate today) {
        LocalDate adultStart = dob.plusYears(18);
        // adultStart equals today only when the 18th birthday is today. Moving it three months
        // back gives the study and job ranges at least some length.
        if (!adultStart.isBefore(today)) {
            adultStart = today.minusMonths(3);
        }

        List<EmploymentEntry> entries = new ArrayList<>();
        LocalDate studyEnd;
        // Anyone aged 22 or younger is treated as still studying, so the education entry runs to
        // today.
        if (age <= 22) {
            studyEnd = today;
        } else {
            // For older young adults the study end is placed 6 to monthsBeforeToday months ago,
            // where monthsBeforeToday is half the months since age 18, clamped between 6 and 36.
            // For example, 70 months since age 18 gives 35, so study ended 6 to 35 months ago.
            long monthsSinceAdult = Math.max(18, ChronoUnit.MONTHS.between(adultStart, today));
            long monthsBeforeToday = Math.min(36, Math.max(6, monthsSinceAdult / 2));
            studyEnd = today.minusMonths(randomMonths(r, 6, monthsBeforeToday));
            // Study lasts at least 18 months from the 18th birthday, but never ends after today.
            // The today check comes second, so it wins if both limits conflict.
            LocalDate minimumStudyEnd = adultStart.plusMonths(18);
            if (studyEnd.isBefore(minimumStudyEnd)) {
                studyEnd = minimumStudyEnd;
            }
            if (studyEnd.isAfter(today)) {
                studyEnd = today;
            }
        }
        // Education entries carry no employer type and use salary -1 with salary period "unknown",
        // the same placeholders that the gap, leave and retirement entries use.
        addEmploymentHistoryEntry(entries, "education", "student", adultStart, studyEnd,
                pick(r, STUDY_FIELDS) + " Student", pick(r, EDUCATION_PROVIDERS), "", "unknown", -1);

        String lastProfession = "";
        String lastEmploymentStatus = "";
        LocalDate lastWorkEnd = adultStart;
        // Ages up to 20 get one job, and older ages get one or two.
        int jobCount = age <= 20 ? 1 : 1 + r.nextInt(2);
        // While still studying, jobs are placed inside the study period, so they overlap the
        // education entry instead of following it.
        if (studyEnd.equals(today)) {
            for (int i = 0; i < jobCount; i++) {
                // Job i starts about 4 + 8i months after the 18th birthday plus 0 to 5 months of
                // jitter, capped at latestOffset. For example, 30 months since age 18 gives
                // latestOffset 29, so the first job starts 4 to 9 months after adultStart.
                long latestOffset = Math.max(4, ChronoUnit.MONTHS.between(adultStart, today) - 1);
                long offsetBase = 4 + (i * 8L);
                long offset = Math.min(latestOffset, offsetBase + r.nextInt(0, 6));
                LocalDate jobStart = adultStart.plusMonths(Math.max(1, offset));
                // Stops adding jobs once a start date would not fall before today, which can
                // happen soon after the 18th birthday.
                if (!jobStart.isBefore(today)) {
                    break;
                }
                long maxDuration = Math.max(4, ChronoUnit.MONTHS.between(jobStart, today));
                // Each job lasts 4 to at most 12 months and is cut off at today, so a job may
                // still be running.
                LocalDate jobEnd = minDate(today, jobStart.plusMonths(randomMonths(r, 4, Math.min(12, maxDuration))));
                String title = pick(r, ENTRY_LEVEL_PROFESSIONS);
                String status = pick(r, YOUTH_EMPLOYMENT_STATUSES);
                CompensationDetails compensation = compensationForEmployment(r, title, status, age);
                addEmploymentHistoryEntry(entries, "employment", status, jobStart, jobEnd, title,
                        workplaceForStatus(r, status), compensation.employmentType(), compensation.salaryPeriod(), compensation.salary());
                lastProfession = title;
                lastEmploymentStatus = status;
                lastWorkEnd = maxDate(lastWorkEnd, jobEnd);
            }
            // Only when the latest job reaches today and a job actually exists does a 1-in-4 roll
            // report that job as current; otherwise the person is reported as a student.
            if (lastWorkEnd.equals(today) && !lastProfession.isBlank() && r.nextInt(4) == 0) {
                return new EmploymentTimeline(lastProfession, lastEmploymentStatus, toEmploymentHistoryJson(entries));
            }
            return new EmploymentTimeline("Student", "student", toEmploymentHistoryJson(entries));
        }

        // The graduated path starts looking for work two weeks after study ends, and each job
        // starts from the end of the previous job or gap.
        LocalDate cursor = studyEnd.plusWeeks(2);
        for (int i = 0; i < jobCount; i++) {
            // The first job starts 0 to 3 months after the cursor, and later jobs start 1 to 3
            // months after it, because nextInt's upper bound is exclusive.
            LocalDate jobStart = cursor.plusMonths(r.nextInt(i == 0 ? 0 : 1, 4));
            if (!jobStart.isBefore(today)) {
                break;
            }
            // Job length is capped by the months left until today, clamped to between 6 and 24,
            // and the end date is then cut off at today.
            long maxDuration = Math.max(6, Math.min(24, ChronoUnit.MONTHS.between(jobStart, today)));
            LocalDate jobEnd = minDate(today, jobStart.plusMonths(randomMonths(r, 6, maxDuration)));
            String title = pick(r, ENTRY_LEVEL_PROFESSIONS);
            String status = pick(r, YOUTH_EMPLOYMENT_STATUSES);
            CompensationDetails compensation = compensationForEmployment(r, title, status, age);
            addEmploymentHistoryEntry(entries, "employment", status, jobStart, jobEnd, title,
                    workplaceForStatus(r, status), compensation.employmentType(), compensation.salaryPeriod(), compensation.salary());
            lastProfession = title;
            lastEmploymentStatus = status;
            lastWorkEnd = maxDate(lastWorkEnd, jobEnd);
            cursor = jobEnd;

            // Between jobs, with at least four months to spare, there is a 35 percent chance of a
            // 1 to 4 month unemployment gap that starts a week after the job ends and moves the
            // cursor forward.
            if (i < jobCount - 1 && cursor.isBefore(today.minusMonths(4)) && r.nextInt(100) < 35) {
                LocalDate gapStart = cursor.plusWeeks(1);
                LocalDate gapEnd = minDate(today, gapStart.plusMonths(randomMonths(r, 1, 4)));
                addEmploymentHistoryEntry(entries, "gap", "unemployed", gapStart, gapEnd, "", "", "", "unknown", -1);
                cursor = gapEnd;
                lastWorkEnd = maxDate(lastWorkEnd, gapEnd);
            }
        }

        // If the last job or gap ended more than a month ago, a 1-in-5 roll makes the person
        // currently unemployed, with an open gap from a week after that end up to today.
        if (lastWorkEnd.isBefore(today.minusMonths(1)) && r.nextInt(5) == 0) {
            LocalDate unemploymentStart = lastWorkEnd.plusWeeks(1);
            addEmploymentHistoryEntry(entries, "gap", "unemployed", unemploymentStart, today, "", "", "", "unknown", -1);
            return new EmploymentTimeline(lastProfession.isBlank() ? pick(r, ENTRY_LEVEL_PROFESSIONS) : lastProfession,
                    "unemployed", toEmploymentHistoryJson(entries));
        }

        // The current title and status fall back to random entry-level values only when no job was
        // created in the loop.
        String currentTitle = lastProfession.isBlank() ? pick(r, ENTRY_LEVEL_PROFESSIONS) : lastProfession;
        String currentStatus = lastEmploymentStatus.isBlank() ? pick(r, YOUTH_EMPLOYMENT_STATUSES) : lastEmploymentStatus;
        // After a long break, the current job starts a week after the last activity; otherwise it
        // starts 2 to 14 months ago, but not earlier than two weeks after study ended.
        LocalDate currentStart = lastWorkEnd.isBefore(today.minusMonths(1)) ? lastWorkEnd.plusWeeks(1)
                : maxDate(studyEnd.plusWeeks(2), today.minusMonths(randomMonths(r, 2, 14)));
        CompensationDetails currentCompensation = compensationForEmployment(r, currentTitle, currentStatus, age);
        // minDate keeps the entry's start from falling after today.
        addEmploymentHistoryEntry(entries, "employment", currentStatus, minDate(currentStart, today), today,
                currentTitle, workplaceForStatus(r, currentStatus), currentCompensation.employmentType(),
                currentCompensation.salaryPeriod(), currentCompensation.salary());
        return new EmploymentTimeline(currentTitle, currentStatus, toEmploymentHistoryJson(entries));
    }

    /**
     * Builds a career for ages over 25. It records optional education, then a run of consecutive
     * jobs with occasional breaks inside a career window, and ends with retirement, unemployment,
     * leave or a current job. Entries are added in time order because the cursor only moves
     * forward.
     */
    private static EmploymentTimeline generateEstablishedEmploymentTimeline(ThreadLocalRandom r, int age, LocalDate dob, LocalDate today) {
        LocalDate adultStart = dob.plusYears(18);
        if (!adultStart.isBefore(today)) {
            adultStart = today.minusMonths(3);
        }

        List<EmploymentEntry> entries = new ArrayList<>();
        LocalDate cursor = adultStart;
        // Everyone aged 35 or younger gets an education entry, and older people get one 55 percent
        // of the time.
        if (age <= 35 || r.nextInt(100) < 55) {
            // Education lasts 2 to 5 years plus 0 to 9 months. It is capped at six months before
            // today and then raised to at least 12 months after age 18, so the lower bound wins if
            // the two conflict.
            LocalDate educationEnd = adultStart.plusYears(r.nextInt(2, 6)).plusMonths(r.nextInt(0, 10));
            if (educationEnd.isAfter(today.minusMonths(6))) {
                educationEnd = today.minusMonths(6);
            }
            if (educationEnd.isBefore(adultStart.plusMonths(12))) {
                educationEnd = adultStart.plusMonths(12);
            }
            addEmploymentHistoryEntry(entries, "education", "student", adultStart, educationEnd,
                    pick(r, STUDY_FIELDS) + " Student", pick(r, EDUCATION_PROVIDERS), "", "unknown", -1);
            // The first job starts 0 to 3 months after education ends, or at age 18 if there was
            // no education entry.
            cursor = educationEnd.plusMonths(r.nextInt(0, 4));
        }

        boolean retired = isRetiredAtAge(r, age);
        int targetJobs = targetJobCountForAge(r, age);
        String lastProfession = "";
        // Retired people's careers stop 6 to 48 months ago, or 6 to 120 months ago from age 70,
        // while everyone else's window runs to today.
        LocalDate careerWindowEnd = retired ? today.minusMonths(randomMonths(r, 6, age >= 70 ? 120 : 48)) : today;
        // If the window does not end after the cursor, it is pushed to six months past the cursor,
        // but not beyond today, so the loop condition decides whether any job fits.
        if (!careerWindowEnd.isAfter(cursor)) {
            careerWindowEnd = minDate(today, cursor.plusMonths(6));
        }

        int jobsCreated = 0;
        // Jobs are added only while at least six months of window remain before the window end, so
        // the number of jobs can be lower than targetJobs.
        while (jobsCreated < targetJobs && cursor.isBefore(careerWindowEnd.minusMonths(6))) {
            long monthsRemaining = ChronoUnit.MONTHS.between(cursor, careerWindowEnd);
            int jobsRemaining = targetJobs - jobsCreated;
            // Ten months are reserved for each job still to come after this one, and the
            // remainder, clamped to 6 to 84 months, caps this job's length. For example, 120
            // months left with 4 jobs to go reserves 30 months, leaving 90, which is capped to 84,
            // so this job lasts 12 to 84 months.
            long reserveMonths = Math.max(0, (jobsRemaining - 1) * 10L);
            long maxDuration = Math.max(6, Math.min(84, monthsRemaining - reserveMonths));
            int durationMonths = randomMonths(r, Math.min(12, maxDuration), maxDuration);
            LocalDate jobEnd = minDate(careerWindowEnd, cursor.plusMonths(durationMonths));
            // Guarantees a job ends after it starts, trying a one-month job but still respecting
            // the window end.
            if (!jobEnd.isAfter(cursor)) {
                jobEnd = minDate(careerWindowEnd, cursor.plusMonths(1));
            }

            String status = pick(r, ACTIVE_EMPLOYMENT_STATUSES);
            String title = pick(r, PROFESSIONS);
            CompensationDetails compensation = compensationForEmployment(r, title, status, age);
            addEmploymentHistoryEntry(entries, "employment", status, cursor, jobEnd, title,
                    workplaceForStatus(r, status), compensation.employmentType(), compensation.salaryPeriod(), compensation.salary());
            lastProfession = title;
            // The next job starts on the date this one ends, so consecutive job entries share that
            // date.
            cursor = jobEnd;
            jobsCreated++;

            // A 30 percent chance of a 1 to 8 month break applies only when more jobs are planned
            // and at least three months of window remain. An "unemployed" break is recorded with
            // type "gap", and any other break is recorded with type "leave".
            if (jobsCreated < targetJobs && cursor.isBefore(careerWindowEnd.minusMonths(3)) && r.nextInt(100) < 30) {
                String breakStatus = pick(r, CAREER_BREAK_STATUSES);
                LocalDate breakStart = cursor.plusWeeks(1);
                LocalDate breakEnd = minDate(careerWindowEnd, breakStart.plusMonths(randomMonths(r, 1, 8)));
                addEmploymentHistoryEntry(entries, historyTypeForStatus(breakStatus), breakStatus, breakStart, breakEnd,
                        "", "", "", "unknown", -1);
                cursor = breakEnd;
            }
        }

        // Guarantees a profession for the result and for the retirement entry even if no job fit
        // inside the window.
        if (lastProfession.isBlank()) {
            lastProfession = pick(r, PROFESSIONS);
        }

        if (retired) {
            // The retirement entry starts where the career ended and runs to today, keeping the
            // last job title.
            addEmploymentHistoryEntry(entries, "retirement", "retired", minDate(cursor, today), today, lastProfession, "", "", "unknown", -1);
            return new EmploymentTimeline(lastProfession, "retired", toEmploymentHistoryJson(entries));
        }

        // Non-retired people are unemployed on rolls 0 to 13 (14 percent), on leave on rolls 14 to
        // 21 (8 percent), and working otherwise (78 percent).
        int statusRoll = r.nextInt(100);
        if (statusRoll < 14) {
            addEmploymentHistoryEntry(entries, "gap", "unemployed", minDate(cursor, today), today, "", "", "", "unknown", -1);
            return new EmploymentTimeline(lastProfession, "unemployed", toEmploymentHistoryJson(entries));
        }
        if (statusRoll < 22) {
            String leaveStatus = pick(r, CURRENT_LEAVE_STATUSES);
            String currentTitle = lastProfession;
            // Leave started 1 to 12 months ago, but not more months ago than have passed since the
            // cursor; a cursor less than a month before today still allows one month.
            long availableLeaveMonths = Math.max(1, Math.min(12, ChronoUnit.MONTHS.between(cursor, today)));
            LocalDate leaveStart = today.minusMonths(randomMonths(r, 1, availableLeaveMonths));
            // If more than a month separates the cursor from the leave start, an "employed" job
            // fills the time up to the day before leave begins.
            if (cursor.isBefore(leaveStart.minusMonths(1))) {
                CompensationDetails employedCompensation = compensationForEmployment(r, currentTitle, "employed", age);
                addEmploymentHistoryEntry(entries, "employment", "employed", cursor, leaveStart.minusDays(1), currentTitle,
                        workplaceForStatus(r, "employed"), employedCompensation.employmentType(),
                        employedCompensation.salaryPeriod(), employedCompensation.salary());
            }
            // The history entry records the specific leave kind, while the returned status is the
            // generic "on_leave".
            addEmploymentHistoryEntry(entries, "leave", leaveStatus, maxDate(cursor, leaveStart), today, currentTitle, workplaceForStatus(r, "employed"), "", "unknown", -1);
            return new EmploymentTimeline(currentTitle, "on_leave", toEmploymentHistoryJson(entries));
        }

        // Over 60, a third of working people are reported as part-time; everyone else gets a
        // random active status.
        String currentStatus = age > 60 && r.nextInt(3) == 0 ? "part-time" : pick(r, ACTIVE_EMPLOYMENT_STATUSES);
        // One time in four the current job has a new title instead of continuing the last
        // profession.
        String currentTitle = r.nextInt(4) == 0 ? pick(r, PROFESSIONS) : lastProfession;
        CompensationDetails currentCompensation = compensationForEmployment(r, currentTitle, currentStatus, age);
        addEmploymentHistoryEntry(entries, "employment", currentStatus, minDate(cursor, today), today,
                currentTitle, workplaceForStatus(r, currentStatus), currentCompensation.employmentType(),
                currentCompensation.salaryPeriod(), currentCompensation.salary());
        return new EmploymentTimeline(currentTitle, currentStatus, toEmploymentHistoryJson(entries));
    }

    /**
     * Age 70 and over is always retired; ages 65 to 69 are retired four times in five; ages 61 to
     * 64 are retired 35 percent of the time; age 60 and below is never retired.
     */
    private static boolean isRetiredAtAge(ThreadLocalRandom r, int age) {
        if (age >= 70) {
            return true;
        }
        if (age >= 65) {
            return r.nextInt(5) != 0;
        }
        if (age > 60) {
            return r.nextInt(100) < 35;
        }
        return false;
    }

    /**
     * Planned job counts are 2 to 3 up to age 35, 3 to 5 up to 50, 4 to 6 up to 60, and 4 to 7
     * above that, since each upper bound is exclusive.
     */
    private static int targetJobCountForAge(ThreadLocalRandom r, int age) {
        if (age <= 35) {
            return r.nextInt(2, 4);
        }
        if (age <= 50) {
            return r.nextInt(3, 6);
        }
        if (age <= 60) {
            return r.nextInt(4, 7);
        }
        return r.nextInt(4, 8);
    }

    /**
     * Appends one history entry with ISO date strings. Callers pass salary -1 and period "unknown"
     * for unpaid entries such as education, gaps, leave and retirement.
     */
    private static void addEmploymentHistoryEntry(List<EmploymentEntry> entries, String type, String status,
                                                  LocalDate from, LocalDate to, String title, String organization,
                                                  String employmentType, String salaryPeriod, int salary) {
        // A null end falls back to the start and a null start to the end, so both being null
        // leaves safeFrom null and isAfter then throws NullPointerException.
        LocalDate safeTo = to == null ? from : to;
        LocalDate safeFrom = from == null ? safeTo : from;
        // A reversed range is collapsed to a single day at the end date rather than rejected.
        if (safeFrom.isAfter(safeTo)) {
            safeFrom = safeTo;
        }
        // Null text fields become "", except salaryPeriod, which becomes "unknown".
        entries.add(new EmploymentEntry(type, status, safeFrom.toString(), safeTo.toString(),
                Objects.toString(title, ""), Objects.toString(organization, ""),
                Objects.toString(employmentType, ""), Objects.toString(salaryPeriod, "unknown"), salary));
    }

    /**
     * Picks a pay figure by adjusting a range step by step. It starts from an annual full-time
     * band, lowers it for entry-level titles, raises it for senior keywords and age 45 and over,
     * trims it for age 25 and under, and then converts it to hourly or monthly for part-time,
     * contract and self-employed statuses. For example, an entry-level title at age 22 employed
     * gives 20,000 to 34,000 a year.
     */
    private static CompensationDetails compensationForEmployment(ThreadLocalRandom r, String title, String status, int age) {
        String normalizedTitle = Objects.toString(title, "").trim().toLowerCase(java.util.Locale.ROOT);
        String normalizedStatus = Objects.toString(status, "").trim().toLowerCase(java.util.Locale.ROOT);

        String employmentType = "full-time";
        String salaryPeriod = "annual";
        int min = 26_000;
        int max = 72_000;

        // The title is compared in lowercase, so ENTRY_LEVEL_TITLE_SET must list lowercase forms
        // of ENTRY_LEVEL_PROFESSIONS.
        if (ENTRY_LEVEL_TITLE_SET.contains(normalizedTitle)) {
            min = 20_000;
            max = 42_000;
        }

        // The keyword bump adds to whatever band is in place. For example, an engineer title at
        // age 30 gives 44,000 to 110,000, and at 45 or over it gives 52,000 to 128,000.
        if (normalizedTitle.contains("manager")
                || normalizedTitle.contains("architect")
                || normalizedTitle.contains("engineer")
                || normalizedTitle.contains("consultant")) {
            min += 18_000;
            max += 38_000;
        }

        if (age >= 45) {
            min += 8_000;
            max += 18_000;
        } else if (age <= 25) {
            max -= 8_000;
        }

        // Part-time work is paid hourly or monthly with equal chance. The hourly band ignores the
        // annual band built above, while the monthly band scales it down.
        if ("part-time".equals(normalizedStatus)) {
            employmentType = "part-time";
            salaryPeriod = r.nextBoolean() ? "hourly" : "monthly";
            if ("hourly".equals(salaryPeriod)) {
                min = 14;
                max = 45;
                if (!ENTRY_LEVEL_TITLE_SET.contains(normalizedTitle)) {
                    max += 10;
                }
                if (age >= 45) {
                    max += 5;
                }
            } else {
                // Monthly part-time pay is 45 to 65 percent of a twelfth of the annual band. For
                // example, a 26,000 to 72,000 band gives 975, raised to the 1,200 floor, up to
                // 3,900.
                min = Math.max(1_200, (int) Math.round((min / 12.0) * 0.45));
                max = Math.max(min + 300, (int) Math.round((max / 12.0) * 0.65));
            }
        } else if ("contractor".equals(normalizedStatus)) {
            employmentType = "contract";
            salaryPeriod = r.nextBoolean() ? "hourly" : "monthly";
            if ("hourly".equals(salaryPeriod)) {
                min = 35;
                max = 120;
                if (ENTRY_LEVEL_TITLE_SET.contains(normalizedTitle)) {
                    min = 22;
                    max = 65;
                }
            } else {
                // Contract monthly pay is 115 to 145 percent of a twelfth of the annual band. For
                // example, a 44,000 to 110,000 band gives 4,217 to 13,292 after rounding.
                min = Math.max(3_000, (int) Math.round((min / 12.0) * 1.15));
                max = Math.max(min + 800, (int) Math.round((max / 12.0) * 1.45));
            }
        } else if ("self-employed".equals(normalizedStatus) || "freelancer".equals(normalizedStatus)) {
            employmentType = "contract";
            // Self-employed and freelance work is paid hourly 70 percent of the time. Monthly pay
            // is 100 to 125 percent of a twelfth of the annual band, with a floor of 2,500.
            salaryPeriod = r.nextInt(100) < 70 ? "hourly" : "monthly";
            if ("hourly".equals(salaryPeriod)) {
                min = 28;
                max = 95;
                if (ENTRY_LEVEL_TITLE_SET.contains(normalizedTitle)) {
                    min = 18;
                    max = 50;
                }
            } else {
                min = Math.max(2_500, (int) Math.round((min / 12.0)));
                max = Math.max(min + 500, (int) Math.round((max / 12.0) * 1.25));
            }
        }

        // If an adjustment ever leaves max no higher than min, widening the band keeps nextInt's
        // origin below its bound.
        if (max <= min) {
            max = min + 1_000;
        }

        // Adding 1 to the bound makes max itself a possible salary.
        int salary = r.nextInt(min, max + 1);
        return new CompensationDetails(employmentType, salaryPeriod, salary);
    }

    /**
     * Self-employed and freelance statuses get a self-employment workplace name, and every other
     * status, including blank or null, gets an employer name.
     */
    private static String workplaceForStatus(ThreadLocalRandom r, String status) {
        String normalized = Objects.toString(status, "").trim().toLowerCase(java.util.Locale.ROOT);
        if ("self-employed".equals(normalized) || "freelancer".equals(normalized)) {
            return pick(r, SELF_EMPLOYED_WORKPLACES);
        }
        return pick(r, EMPLOYERS);
    }

    /**
     * Only "unemployed" maps to a "gap" entry; every other break status is recorded as "leave".
     */
    private static String historyTypeForStatus(String status) {
        return "unemployed".equalsIgnoreCase(Objects.toString(status, "")) ? "gap" : "leave";
    }

    /**
     * Writes the entries as a JSON array of objects with a fixed key order, with salary as a bare
     * number and every other value quoted. An empty list gives "[]".
     */
    private static String toEmploymentHistoryJson(List<EmploymentEntry> entries) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        boolean first = true;
        for (EmploymentEntry entry : entries) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append('{')
                    .append("\"type\":\"").append(escapeJson(entry.type())).append("\",")
                    .append("\"status\":\"").append(escapeJson(entry.status())).append("\",")
                    .append("\"fromDate\":\"").append(escapeJson(entry.fromDate())).append("\",")
                    .append("\"toDate\":\"").append(escapeJson(entry.toDate())).append("\",")
                    .append("\"title\":\"").append(escapeJson(entry.title())).append("\",")
                    .append("\"organization\":\"").append(escapeJson(entry.organization())).append("\",")
                    .append("\"employmentType\":\"").append(escapeJson(entry.employmentType())).append("\",")
                    .append("\"salaryPeriod\":\"").append(escapeJson(entry.salaryPeriod())).append("\",")
                    .append("\"salary\":").append(entry.salary())
                    .append('}');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Escapes only backslashes and double quotes. Backslashes are replaced first so that the
     * backslashes added for quotes are not doubled again.
     */
    private static String escapeJson(String raw) {
        return Objects.toString(raw, "")
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    /**
     * Returns a whole number of months in an inclusive range. The lower end is raised to at least
     * 1 and the upper end to at least the lower end, so randomMonths(r, 6, 3) returns 6 instead of
     * failing.
     */
    private static int randomMonths(ThreadLocalRandom r, long minInclusive, long maxInclusive) {
        long min = Math.max(1, minInclusive);
        long max = Math.max(min, maxInclusive);
        return (int) (min == max ? min : r.nextLong(min, max + 1));
    }

    /**
     * When the two dates are equal, minDate and maxDate both return right, which is the same date.
     */
    private static LocalDate minDate(LocalDate left, LocalDate right) {
        return left.isBefore(right) ? left : right;
    }

    private static LocalDate maxDate(LocalDate left, LocalDate right) {
        return left.isAfter(right) ? left : right;
    }

    /**
     * Trims the text, returns "user" for null or blank input, and otherwise removes every run of
     * characters that are not ASCII letters or digits, so hyphens, apostrophes and accented
     * letters are dropped.
     */
    private static String sanitize(String s) {
        String raw = Objects.toString(s, "").trim();
        if (raw.isEmpty()) {
            return "user";
        }
        return raw.replaceAll("[^a-zA-Z0-9]+", "");
    }

    /**
     * Locale.ROOT forces a dot as the decimal separator, whatever the default locale.
     */
    private static String formatCoord(double v) {
        return String.format(java.util.Locale.ROOT, "%.6f", v);
    }

    /**
     * Picks uniformly; an empty array makes nextInt(0) throw IllegalArgumentException, so every
     * list passed here must be non-empty.
     */
    private static <T> T pick(ThreadLocalRandom r, T[] items) {
        return items[r.nextInt(items.length)];
    }

    /**
     * Unlike pick, a null or empty array and a null element all give "", so optional address parts
     * are never null.
     */
    private static String pickOptional(ThreadLocalRandom r, String[] items) {
        if (items == null || items.length == 0) {
            return "";
        }
        String s = items[r.nextInt(items.length)];
        return s == null ? "" : s;
    }

    /**
     * Groups everything tied to one country: its cities, counties and states, a latitude and
     * longitude box, and the postcode and phone formats. generate() draws all location fields from
     * one instance, so they match.
     */
    private record AddressProfile(
            String country,
            String[] cities,
            String[] counties,
            String[] states,
            double latMin,
            double latMax,
            double lonMin,
            double lonMax,
            PostcodeGenerator postcodeGenerator,
            PhoneGenerator phoneGenerator
    ) {
        String generatePostcode(ThreadLocalRandom r) {
            return postcodeGenerator.generate(r);
        }

        String generatePhone(ThreadLocalRandom r) {
            return phoneGenerator.generate(r);
        }
    }

    /**
     * Supplied as lambdas in ADDRESS_PROFILES, each producing a postcode in its country's layout
     * from the shared random source.
     */
    private interface PostcodeGenerator {
        String generate(ThreadLocalRandom r);
    }

    /**
     * Supplied as lambdas in ADDRESS_PROFILES, each producing a country-prefixed phone string from
     * the shared random source.
     */
    private interface PhoneGenerator {
        String generate(ThreadLocalRandom r);
    }

    /**
     * Result of the timeline generators: the current title, the current status and the serialized
     * history, which generate() unpacks into three fields.
     */
    private record EmploymentTimeline(
            String profession,
            String employmentStatus,
            String employmentHistoryJson
    ) {
    }

    /**
     * employmentType and salaryPeriod tell how salary is read; salary is a whole amount per that
     * period.
     */
    private record CompensationDetails(
            String employmentType,
            String salaryPeriod,
            int salary
    ) {
    }

    /**
     * One object in the history JSON; dates are already ISO strings and salary is -1 for unpaid
     * entries.
     */
    private record EmploymentEntry(
            String type,
            String status,
            String fromDate,
            String toDate,
            String title,
            String organization,
            String employmentType,
            String salaryPeriod,
            int salary
    ) {
    }

    private static final String[] MALE_TITLES = {"Mr", "Dr", "Prof", "Sir"};
    private static final String[] FEMALE_TITLES = {"Ms", "Mrs", "Dr", "Prof", "Lady"};

    private static final String[] MALE_FORENAMES = {
            "James", "John", "Robert", "Michael", "William", "David", "Thomas", "Daniel", "Benjamin", "Samuel",
            "Oliver", "Henry", "Lucas", "Alexander", "Nathan", "Matthew", "Leo", "Isaac", "George", "Jack",
            "Luca", "Hugo", "Jules", "Matteo", "Carlos", "Miguel", "Javier", "Sergio", "Andreas", "Lukas",
            "Felix", "Jonas", "Mikael", "Erik", "Oskar", "Antti", "Mikko", "Jari", "Henrik"
    };
    private static final String[] FEMALE_FORENAMES = {
            "Emily", "Sarah", "Jessica", "Laura", "Sophie", "Emma", "Hannah", "Anna", "Olivia", "Grace",
            "Chloe", "Ella", "Amelia", "Mia", "Charlotte", "Ava", "Lily", "Isla", "Ruby", "Zoe",
            "Sofia", "Camille", "Claire", "Elise", "Ana", "Lucia", "Maria", "Carmen", "Heidi", "Greta",
            "Lena", "Maja", "Linnea", "Freja", "Aino", "Liisa", "Sari", "Emilia", "Johanna"
    };
    private static final String[] SURNAMES = {
            "Smith", "Jones", "Brown", "Taylor", "Wilson", "Davies", "Evans", "Miller", "Clark", "Walker",
            "Robinson", "Hall", "Young", "King", "Wright", "Green", "Baker", "Turner", "Campbell", "Parker",
            "Hughes", "Edwards", "Morgan", "Bennett", "Dubois", "Moreau", "Lefevre", "Garcia", "Martinez", "Lopez",
            "Fernandez", "Schmidt", "Weber", "Muller", "Wagner", "Andersson", "Johansson", "Karlsson", "Lindberg",
            "Korhonen", "Virtanen", "Makinen", "Heikkinen"
    };

    private static final String[] HOBBIES = {
            "hiking", "reading", "cooking", "photography", "gaming", "gardening", "cycling", "music", "running", "swimming",
            "painting", "travel", "woodworking", "yoga", "podcasting", "birdwatching", "baking"
    };

    /**
     * Used for established careers; titles containing manager, architect, engineer or consultant
     * get the higher pay band.
     */
    private static final String[] PROFESSIONS = {
            "Software Engineer", "Accountant", "Teacher", "Nurse", "Electrician", "Sales Manager", "Analyst", "Designer",
            "Project Manager", "Data Engineer", "Pharmacist", "Paramedic", "Architect", "Consultant",
            "Operations Manager", "Marketing Specialist", "Civil Engineer"
    };

    private static final String[] EMPLOYMENT_STATUSES = {
            "employed", "self-employed", "unemployed", "student", "retired", "contractor", "part-time", "freelancer", "on_leave"
    };

    /**
     * Statuses for established jobs; each one maps to a pay type in compensationForEmployment, and
     * "employed" keeps the annual full-time band.
     */
    private static final String[] ACTIVE_EMPLOYMENT_STATUSES = {
            "employed", "self-employed", "contractor", "part-time", "freelancer"
    };

    /**
     * Statuses for jobs of people aged 25 and under, drawn with the entry-level titles.
     */
    private static final String[] YOUTH_EMPLOYMENT_STATUSES = {
            "part-time", "contractor", "freelancer", "employed"
    };

    /**
     * "unemployed" is recorded as a "gap" entry, and the other three as "leave".
     */
    private static final String[] CAREER_BREAK_STATUSES = {
            "unemployed", "sabbatical", "sick_leave", "parental_leave"
    };

    /**
     * Leave kinds for a current leave; the returned status is "on_leave" whichever is picked.
     */
    private static final String[] CURRENT_LEAVE_STATUSES = {
            "sabbatical", "sick_leave", "parental_leave"
    };

    private static final String[] STUDY_FIELDS = {
            "Computer Science", "Business Administration", "Marketing", "Economics", "Nursing",
            "Education", "Design", "Engineering", "Data Analytics", "Communications"
    };

    private static final String[] EDUCATION_PROVIDERS = {
            "Metropolitan University", "City College", "Northern Institute of Technology", "Central Business School",
            "Riverside University", "Nordic Applied Sciences", "Western Polytechnic", "South Coast College"
    };

    /**
     * Titles for young adults; each must have a lowercase copy in ENTRY_LEVEL_TITLE_SET to get the
     * lower pay band.
     */
    private static final String[] ENTRY_LEVEL_PROFESSIONS = {
            "Intern", "Sales Assistant", "Junior Analyst", "Service Desk Agent", "Retail Associate",
            "Teaching Assistant", "Administrative Assistant", "Warehouse Operative", "Junior Developer",
            "Customer Support Agent"
    };

    /**
     * Lowercase mirror of ENTRY_LEVEL_PROFESSIONS used by the pay lookups; a title added to one
     * list and not the other would be paid at the general band.
     */
    private static final Set<String> ENTRY_LEVEL_TITLE_SET = Set.of(
            "intern", "sales assistant", "junior analyst", "service desk agent", "retail associate",
            "teaching assistant", "administrative assistant", "warehouse operative",
            "junior developer", "customer support agent"
    );

    private static final String[] EMPLOYERS = {
            "Northstar Systems", "Bluewave Retail", "Nimbus Health", "Prime Logistics", "Aurora Analytics",
            "Atlas Commerce", "Evergreen Networks", "Silverline Energy", "Cobalt Security",
            "Clearwater Media", "Polar Foods", "Summit Services"
    };

    private static final String[] SELF_EMPLOYED_WORKPLACES = {
            "Independent Consulting", "Freelance Practice", "Self-Employed Studio", "Independent Contractor",
            "Personal Advisory", "Solo Services"
    };

    private static final String[] STREET_NAMES = {
            "High Street", "Station Road", "Church Lane", "Main Street", "Park Avenue", "London Road", "Victoria Road",
            "Mill Lane", "Manor Road", "Queens Road", "Kingsway", "Bridge Street", "Oak Avenue", "Cedar Close", "Maple Drive",
            "Meadow Lane", "Riverside Way", "Rue de la Paix", "Avenue Victor Hugo", "Calle Mayor", "Calle de Alcala",
            "Via Roma", "Via Milano", "Kungsgatan", "Storgatan", "Mannerheimintie", "Aleksanterinkatu",
            "Damrak", "Keizersgracht", "Broadway", "Yonge Street", "Shibuya Avenue", "Gangnam-daero"
    };

    private static final String[] ADDRESS2_OPTIONS = {
            "", "Apt 2", "Flat 4", "Suite 3", "Unit B", "Building C", "Floor 2", "Annex", "Office 5", "Block D"
    };

    /**
     * Each profile's country string must match a name the identifier helpers and the country seeds
     * compare against, or those fields fall back to generic formats and an empty country code.
     */
    private static final AddressProfile[] ADDRESS_PROFILES = {
            new AddressProfile(
                    "United Kingdom",
                    new String[]{"London", "Manchester", "Birmingham", "Leeds", "Bristol", "Liverpool", "Newcastle", "Nottingham", "Cardiff", "Edinburgh"},
                    new String[]{"Greater London", "West Midlands", "Greater Manchester", "West Yorkshire", "Bristol", "Merseyside", "Tyne and Wear", "Nottinghamshire", "South Glamorgan", "Lothian"},
                    new String[]{"England", "Scotland", "Wales"},
                    49.9, 58.7, -7.6, 1.8,
                    r -> {
                        // Builds a layout such as LS12 4AB: an area prefix, a district from 1 to
                        // 29, a space, one digit and two letters.
                        String[] areas = {"SW", "SE", "NW", "NE", "W", "E", "B", "M", "L", "LS"};
                        String area = areas[r.nextInt(areas.length)];
                        int district = r.nextInt(1, 30);
                        char sector = (char) ('A' + r.nextInt(0, 26));
                        char unit = (char) ('A' + r.nextInt(0, 26));
                        int in = r.nextInt(0, 10);
                        return area + district + " " + in + sector + unit;
                    },
                    r -> {
                        // The range yields ten digits beginning with 7, appended directly after
                        // the prefix without spaces.
                        long a = r.nextLong(7_000_000_000L, 7_999_999_999L);
                        return "+44" + a;
                    }
            ),
            new AddressProfile(
                    "France",
                    new String[]{"Paris", "Lyon", "Marseille", "Toulouse", "Nice", "Bordeaux", "Lille", "Nantes", "Strasbourg", "Montpellier"},
                    new String[]{"Ile-de-France", "Auvergne-Rhone-Alpes", "Provence-Alpes-Cote d'Azur", "Occitanie", "Nouvelle-Aquitaine", "Hauts-de-France", "Pays de la Loire", "Grand Est"},
                    new String[]{"France"},
                    42.3, 50.9, -4.9, 7.8,
                    r -> String.format(java.util.Locale.ROOT, "%05d", r.nextInt(1000, 99000)),
                    r -> {
                        // Nine digits beginning with 6 follow the prefix.
                        long n = r.nextLong(600_000_000L, 699_999_999L);
                        return "+33" + n;
                    }
            ),
            new AddressProfile(
                    "Germany",
                    new String[]{"Berlin", "Munich", "Hamburg", "Cologne", "Frankfurt", "Stuttgart", "Dusseldorf", "Leipzig", "Dresden", "Bremen"},
                    new String[]{"Berlin", "Bavaria", "Hamburg", "North Rhine-Westphalia", "Hesse", "Baden-Wurttemberg", "Saxony", "Bremen"},
                    new String[]{"Germany"},
                    47.2, 54.9, 5.9, 15.1,
                    r -> String.format(java.util.Locale.ROOT, "%05d", r.nextInt(1000, 99000)),
                    r -> {
                        // Ten digits beginning with 15 follow the prefix.
                        long n = r.nextLong(1_500_000_000L, 1_599_999_999L);
                        return "+49" + n;
                    }
            ),
            new AddressProfile(
                    "United States",
                    new String[]{"New York", "Austin", "Chicago", "Seattle", "Atlanta", "Boston", "Denver", "San Francisco", "Miami", "Dallas"},
                    new String[]{"New York", "Texas", "Illinois", "Washington", "Georgia", "Massachusetts", "Colorado", "California", "Florida"},
                    new String[]{"NY", "TX", "IL", "WA", "GA", "MA", "CO", "CA", "FL"},
                    25.8, 47.9, -122.8, -71.0,
                    r -> String.format(java.util.Locale.ROOT, "%05d", r.nextInt(1000, 99950)),
                    r -> {
                        // Ten digits from 2000000000 to 9899999998 follow the prefix; the same
                        // range is used for Canada.
                        long n = r.nextLong(2_000_000_000L, 9_899_999_999L);
                        return "+1" + n;
                    }
            ),
            new AddressProfile(
                    "Canada",
                    new String[]{"Toronto", "Vancouver", "Montreal", "Calgary", "Ottawa", "Edmonton", "Winnipeg", "Quebec City", "Halifax", "Victoria"},
                    new String[]{"Ontario", "British Columbia", "Quebec", "Alberta", "Manitoba", "Nova Scotia"},
                    new String[]{"ON", "BC", "QC", "AB", "MB", "NS"},
                    43.0, 60.5, -123.5, -63.0,
                    r -> {
                        // Alternates letters and digits, giving a layout such as A1B 2C3.
                        char a = (char) ('A' + r.nextInt(0, 26));
                        int b = r.nextInt(0, 10);
                        char c = (char) ('A' + r.nextInt(0, 26));
                        int d = r.nextInt(0, 10);
                        char e = (char) ('A' + r.nextInt(0, 26));
                        int f = r.nextInt(0, 10);
                        return String.format(java.util.Locale.ROOT, "%c%d%c %d%c%d", a, b, c, d, e, f);
                    },
                    r -> {
                        // Uses the same ten-digit range as the United States profile.
                        long n = r.nextLong(2_000_000_000L, 9_899_999_999L);
                        return "+1" + n;
                    }
            ),
            new AddressProfile(
                    "Japan",
                    new String[]{"Tokyo", "Osaka", "Yokohama", "Nagoya", "Sapporo", "Fukuoka", "Kyoto", "Kobe", "Sendai", "Hiroshima"},
                    new String[]{"Tokyo", "Osaka", "Kanagawa", "Aichi", "Hokkaido", "Fukuoka", "Kyoto", "Hyogo", "Miyagi", "Hiroshima"},
                    new String[]{"Japan"},
                    33.5, 43.2, 130.9, 141.6,
                    r -> String.format(java.util.Locale.ROOT, "%03d-%04d", r.nextInt(100, 999), r.nextInt(0, 10000)),
                    r -> {
                        // Ten digits from 7000000000 to 9099999998 follow the prefix.
                        long n = r.nextLong(7_000_000_000L, 9_099_999_999L);
                        return "+81" + n;
                    }
            ),
            new AddressProfile(
                    "South Korea",
                    new String[]{"Seoul", "Busan", "Incheon", "Daegu", "Daejeon", "Gwangju", "Suwon", "Ulsan", "Seongnam", "Jeonju"},
                    new String[]{"Seoul", "Busan", "Incheon", "Daegu", "Daejeon", "Gwangju", "Gyeonggi", "Ulsan", "Jeollabuk-do"},
                    new String[]{"South Korea"},
                    34.4, 37.9, 126.6, 129.4,
                    r -> String.format(java.util.Locale.ROOT, "%05d", r.nextInt(10000, 63999)),
                    r -> {
                        // Ten digits beginning with 10 follow the prefix.
                        long n = r.nextLong(1_000_000_000L, 1_099_999_999L);
                        return "+82" + n;
                    }
            ),
            new AddressProfile(
                    "Spain",
                    new String[]{"Madrid", "Barcelona", "Valencia", "Seville", "Bilbao", "Malaga", "Zaragoza", "Palma", "Alicante", "Granada"},
                    new String[]{"Community of Madrid", "Catalonia", "Valencian Community", "Andalusia", "Basque Country", "Aragon", "Balearic Islands"},
                    new String[]{"Spain"},
                    36.0, 43.9, -9.5, 3.4,
                    r -> String.format(java.util.Locale.ROOT, "%05d", r.nextInt(1000, 53000)),
                    r -> {
                        // Nine digits beginning with 6 or 7 follow the prefix.
                        long n = r.nextLong(600_000_000L, 799_999_999L);
                        return "+34" + n;
                    }
            ),
            new AddressProfile(
                    "Finland",
                    new String[]{"Helsinki", "Espoo", "Tampere", "Turku", "Oulu", "Vantaa", "Jyvaskyla", "Kuopio", "Lahti", "Vaasa"},
                    new String[]{"Uusimaa", "Pirkanmaa", "Southwest Finland", "North Ostrobothnia", "Central Finland", "Pohjois-Savo", "Paijat-Hame", "Ostrobothnia"},
                    new String[]{"Finland"},
                    59.7, 70.1, 20.5, 31.8,
                    r -> String.format(java.util.Locale.ROOT, "%05d", r.nextInt(1000, 99000)),
                    r -> {
                        // Nine digits beginning with 4 or 5 follow the prefix.
                        long n = r.nextLong(400_000_000L, 599_999_999L);
                        return "+358" + n;
                    }
            ),
            new AddressProfile(
                    "Sweden",
                    new String[]{"Stockholm", "Gothenburg", "Malmo", "Uppsala", "Vasteras", "Orebro", "Linkoping", "Helsingborg", "Jonkoping", "Lund"},
                    new String[]{"Stockholm County", "Vastra Gotaland", "Skane", "Uppsala County", "Orebro County", "Ostergotland", "Jonkoping County"},
                    new String[]{"Sweden"},
                    55.2, 69.1, 11.0, 24.2,
                    r -> String.format(java.util.Locale.ROOT, "%03d %02d", r.nextInt(100, 990), r.nextInt(10, 99)),
                    r -> {
                        // Nine digits beginning with 7 or 8 follow the prefix.
                        long n = r.nextLong(700_000_000L, 899_999_999L);
                        return "+46" + n;
                    }
            ),
            new AddressProfile(
                    "Netherlands",
                    new String[]{"Amsterdam", "Rotterdam", "The Hague", "Utrecht", "Eindhoven", "Groningen", "Tilburg", "Almere", "Breda", "Nijmegen"},
                    new String[]{"North Holland", "South Holland", "Utrecht", "North Brabant", "Groningen", "Flevoland", "Gelderland"},
                    new String[]{"Netherlands"},
                    50.7, 53.6, 3.3, 7.3,
                    r -> {
                        // Four digits from 1000 to 9998, a space and two uppercase letters, as in
                        // 1234 AB.
                        int digits = r.nextInt(1000, 9999);
                        char a = (char) ('A' + r.nextInt(0, 26));
                        char b = (char) ('A' + r.nextInt(0, 26));
                        return String.format(java.util.Locale.ROOT, "%04d %c%c", digits, a, b);
                    },
                    r -> {
                        // Nine digits beginning with 6 follow the prefix.
                        long n = r.nextLong(600_000_000L, 699_999_999L);
                        return "+31" + n;
                    }
            ),
            new AddressProfile(
                    "Italy",
                    new String[]{"Rome", "Milan", "Naples", "Turin", "Bologna", "Florence", "Venice", "Palermo", "Genoa", "Bari"},
                    new String[]{"Lazio", "Lombardy", "Campania", "Piedmont", "Emilia-Romagna", "Tuscany", "Veneto", "Sicily", "Liguria", "Apulia"},
                    new String[]{"Italy"},
                    36.6, 47.1, 6.6, 18.6,
                    r -> String.format(java.util.Locale.ROOT, "%05d", r.nextInt(1000, 98000)),
                    r -> {
                        // Ten digits beginning with 3 follow the prefix.
                        long n = r.nextLong(3_000_000_000L, 3_999_999_999L);
                        return "+39" + n;
                    }
            )
    };
}
