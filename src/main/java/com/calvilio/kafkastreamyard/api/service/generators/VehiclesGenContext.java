/*
 * Generates one random set of fictional vehicle data and answers lookups into it by field name.
 * generate picks a car from the fixed catalogue and derives its model year, a VIN with check
 * digit, odometer reading, condition, registration, colour and power in kW. It passes them to the
 * private constructor, which also draws one aircraft, motorcycle, boat, train and bicycle profile
 * plus their registrations or serials. The instance never changes after that: valueForPath
 * normalizes a "category.field" path and dispatches to one per-category switch, and
 * valueForCarField also accepts a bare car field name. Unknown categories or fields yield null.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.time.Year;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

public final class VehiclesGenContext {

    /**
     * Letters and digits used for random VIN positions and for every random registration or serial
     * suffix. I, O and Q are absent, so generated identifiers never contain them, and vinValue
     * maps every letter here to a nonzero value.
     */
    private static final char[] VIN_CHARACTERS = "ABCDEFGHJKLMNPRSTUVWXYZ0123456789".toCharArray();
    /**
     * One weight per VIN position, 17 in all, multiplied by the transliterated character values in
     * generateVin. The 0 at index 8 means the check-digit slot itself never affects the sum.
     */
    private static final int[] VIN_WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
    /**
     * Picked uniformly for each generated context, independently of the chosen car profile.
     */
    private static final String[] COLOURS = {
            "Alpine White", "Atlantic Blue", "Graphite Grey", "Midnight Black", "Racing Red",
            "Silver Metallic", "Forest Green", "Pearl White", "Copper Bronze", "Navy Blue"
    };
    /**
     * Fixed car catalogue. generate relies on each wmi having at least three characters, since
     * they are copied into the VIN, on each powerHp parsing as an int, and on firstModelYear being
     * the earliest model year the random draw may produce.
     */
    private static final CarProfile[] CAR_PROFILES = {
            new CarProfile("Volkswagen", "Golf GTI", "Autobahn", "Hatchback", "Compact car", "Germany", "WVW",
                    "2.0L TSI turbo inline-four", "Internal combustion engine", "2.0", "4", "245", "370",
                    "Petrol", "7-speed DSG automatic", "Front-wheel drive", "", "", "5", "5", 2021),
            new CarProfile("Volkswagen", "ID.4 Pro", "Pro", "SUV", "Compact crossover", "Germany", "WVG",
                    "Permanent-magnet electric motor", "Battery electric", "", "", "282", "545",
                    "Electric", "Single-speed reduction gear", "Rear-wheel drive", "77.0", "550", "5", "5", 2023),
            new CarProfile("Toyota", "Corolla Hybrid", "Design", "Hatchback", "Compact car", "Japan", "JTN",
                    "1.8L hybrid inline-four", "Full hybrid", "1.8", "4", "140", "142",
                    "Petrol hybrid", "e-CVT", "Front-wheel drive", "1.3", "", "5", "5", 2023),
            new CarProfile("Ford", "Mustang GT", "GT", "Coupe", "Sports car", "United States", "1FA",
                    "5.0L Ti-VCT V8", "Internal combustion engine", "5.0", "8", "480", "567",
                    "Petrol", "10-speed automatic", "Rear-wheel drive", "", "", "2", "4", 2024),
            new CarProfile("Ford", "F-150 Lightning", "Lariat", "Pickup truck", "Full-size pickup", "United States", "1FT",
                    "Dual electric motors", "Battery electric", "", "", "580", "1050",
                    "Electric", "Single-speed reduction gear", "All-wheel drive", "131.0", "515", "4", "5", 2022),
            new CarProfile("BMW", "330i", "M Sport", "Saloon", "Compact executive car", "Germany", "WBA",
                    "2.0L TwinPower Turbo inline-four", "Internal combustion engine", "2.0", "4", "255", "400",
                    "Petrol", "8-speed automatic", "Rear-wheel drive", "", "", "4", "5", 2022),
            new CarProfile("BMW", "i4 eDrive40", "eDrive40", "Liftback", "Compact executive car", "Germany", "WBY",
                    "Electrically excited synchronous motor", "Battery electric", "", "", "335", "430",
                    "Electric", "Single-speed reduction gear", "Rear-wheel drive", "81.1", "590", "5", "5", 2022),
            new CarProfile("Mercedes-Benz", "C 300", "AMG Line", "Saloon", "Compact executive car", "Germany", "W1K",
                    "2.0L turbo mild-hybrid inline-four", "Mild hybrid", "2.0", "4", "255", "400",
                    "Petrol mild hybrid", "9-speed automatic", "Rear-wheel drive", "0.9", "", "4", "5", 2022),
            new CarProfile("Audi", "A4 40 TFSI quattro", "S line", "Saloon", "Compact executive car", "Germany", "WAU",
                    "2.0L TFSI turbo inline-four", "Internal combustion engine", "2.0", "4", "201", "320",
                    "Petrol", "7-speed S tronic automatic", "All-wheel drive", "", "", "4", "5", 2021),
            new CarProfile("Volvo", "XC60 B5 AWD", "Plus", "SUV", "Mid-size crossover", "Sweden", "YV1",
                    "2.0L turbo mild-hybrid inline-four", "Mild hybrid", "2.0", "4", "247", "350",
                    "Petrol mild hybrid", "8-speed automatic", "All-wheel drive", "0.4", "", "5", "5", 2022),
            new CarProfile("Hyundai", "Tucson Hybrid", "Ultimate", "SUV", "Compact crossover", "South Korea", "KMH",
                    "1.6L turbo hybrid inline-four", "Full hybrid", "1.6", "4", "226", "350",
                    "Petrol hybrid", "6-speed automatic", "All-wheel drive", "1.5", "", "5", "5", 2022),
            new CarProfile("Hyundai", "IONIQ 5 AWD", "Ultimate", "SUV", "Compact crossover", "South Korea", "KM8",
                    "Dual permanent-magnet electric motors", "Battery electric", "", "", "320", "605",
                    "Electric", "Single-speed reduction gear", "All-wheel drive", "77.4", "507", "5", "5", 2022),
            new CarProfile("Porsche", "911 Carrera", "Carrera", "Coupe", "Sports car", "Germany", "WP0",
                    "3.0L twin-turbo flat-six", "Internal combustion engine", "3.0", "6", "379", "450",
                    "Petrol", "8-speed PDK automatic", "Rear-wheel drive", "", "", "2", "4", 2021),
            new CarProfile("Honda", "Civic e:HEV", "Sport", "Hatchback", "Compact car", "Japan", "SHH",
                    "2.0L hybrid inline-four", "Full hybrid", "2.0", "4", "181", "315",
                    "Petrol hybrid", "e-CVT", "Front-wheel drive", "1.1", "", "5", "5", 2022),
            new CarProfile("Kia", "EV6 GT", "GT", "SUV", "Compact crossover", "South Korea", "KNA",
                    "Dual permanent-magnet electric motors", "Battery electric", "", "", "576", "740",
                    "Electric", "Single-speed reduction gear", "All-wheel drive", "77.4", "424", "5", "5", 2022),
            new CarProfile("Mazda", "MX-5 RF", "Homura", "Convertible", "Sports car", "Japan", "JM1",
                    "2.0L naturally aspirated inline-four", "Internal combustion engine", "2.0", "4", "181", "205",
                    "Petrol", "6-speed manual", "Rear-wheel drive", "", "", "2", "2", 2022)
    };

    /**
     * Aircraft catalogue. countryOfOrigin also decides the registration format in
     * randomAircraftRegistration, so a new country string gets the default N-number form unless a
     * matching case is added there.
     */
    private static final AircraftProfile[] AIRCRAFT_PROFILES = {
            new AircraftProfile("Airbus", "A320neo", "Narrow-body airliner", "CFM International", "LEAP-1A", "Turbofan", "2", "240", "156", "6100", "840", "12100", "39.5", "35.8", "France"),
            new AircraftProfile("Airbus", "A321neo", "Narrow-body airliner", "Pratt & Whitney", "PW1133G-JM", "Geared turbofan", "2", "294", "244", "7400", "840", "12000", "44.5", "35.8", "France"),
            new AircraftProfile("Airbus", "A350-900", "Wide-body airliner", "Rolls-Royce", "Trent XWB-84", "Turbofan", "2", "748", "325", "15000", "903", "43100", "66.8", "64.8", "France"),
            new AircraftProfile("Boeing", "737 MAX 8", "Narrow-body airliner", "CFM International", "LEAP-1B", "Turbofan", "2", "260", "178", "6570", "840", "41000", "39.5", "35.9", "United States"),
            new AircraftProfile("Boeing", "787-9 Dreamliner", "Wide-body airliner", "General Electric", "GEnx-1B", "Turbofan", "2", "640", "296", "14140", "903", "43100", "62.8", "60.1", "United States"),
            new AircraftProfile("Boeing", "777-300ER", "Wide-body airliner", "General Electric", "GE90-115B", "Turbofan", "2", "1026", "396", "13650", "905", "43100", "73.9", "64.8", "United States"),
            new AircraftProfile("Embraer", "E195-E2", "Regional jet", "Pratt & Whitney", "PW1900G", "Geared turbofan", "2", "204", "146", "4890", "870", "41000", "41.5", "33.7", "Brazil"),
            new AircraftProfile("ATR", "72-600", "Regional turboprop", "Pratt & Whitney Canada", "PW127XT-M", "Turboprop", "2", "", "78", "1528", "510", "25000", "27.2", "27.1", "France and Italy"),
            new AircraftProfile("Cessna", "172 Skyhawk", "Single-engine light aircraft", "Lycoming", "IO-360-L2A", "Piston", "1", "", "4", "1185", "226", "14000", "8.3", "11.0", "United States"),
            new AircraftProfile("Gulfstream", "G700", "Business jet", "Rolls-Royce", "Pearl 700", "Turbofan", "2", "162", "19", "13890", "956", "51000", "33.5", "31.4", "United States")
    };

    /**
     * Drawn uniformly in the constructor, independently of the chosen car, as are the boat, train
     * and bicycle catalogues below.
     */
    private static final MotorcycleProfile[] MOTORCYCLE_PROFILES = {
            new MotorcycleProfile("Harley-Davidson", "Fat Boy 117", "Cruiser", "Milwaukee-Eight V-twin", "1923", "2", "103", "168", "6-speed manual", "18.9", "317", "675", "United States"),
            new MotorcycleProfile("Honda", "CBR1000RR-R Fireblade", "Supersport", "Liquid-cooled inline-four", "1000", "4", "214", "113", "6-speed manual", "16.1", "201", "830", "Japan"),
            new MotorcycleProfile("Kawasaki", "Ninja ZX-10R", "Supersport", "Liquid-cooled inline-four", "998", "4", "200", "115", "6-speed manual", "17.0", "207", "835", "Japan"),
            new MotorcycleProfile("Yamaha", "MT-07", "Naked", "CP2 parallel-twin", "689", "2", "73", "67", "6-speed manual", "14.0", "184", "805", "Japan"),
            new MotorcycleProfile("Ducati", "Panigale V4", "Supersport", "Desmosedici Stradale V4", "1103", "4", "216", "121", "6-speed manual", "17.0", "198", "850", "Italy"),
            new MotorcycleProfile("BMW", "R 1300 GS", "Adventure", "Boxer twin", "1300", "2", "145", "149", "6-speed manual", "19.0", "237", "850", "Germany"),
            new MotorcycleProfile("Triumph", "Tiger 900 GT", "Adventure", "Inline-triple", "888", "3", "106", "90", "6-speed manual", "20.0", "219", "820", "United Kingdom"),
            new MotorcycleProfile("KTM", "890 Duke R", "Naked", "LC8c parallel-twin", "889", "2", "121", "99", "6-speed manual", "14.0", "180", "834", "Austria")
    };

    private static final BoatProfile[] BOAT_PROFILES = {
            new BoatProfile("Boston Whaler", "280 Dauntless", "Centre-console motorboat", "Fibreglass deep-V", "8.51", "2.74", "Mercury Verado outboard", "2", "600", "12", "757", "United States"),
            new BoatProfile("Sea Ray", "SLX 350", "Bowrider", "Fibreglass modified-V", "10.67", "3.20", "MerCruiser sterndrive", "2", "760", "18", "606", "United States"),
            new BoatProfile("Axopar", "37 XC Cross Cabin", "Adventure motorboat", "Fibreglass twin-stepped hull", "11.50", "3.35", "Mercury outboard", "2", "700", "12", "730", "Finland"),
            new BoatProfile("Nimbus", "T11", "Commuter motorboat", "Fibreglass stepped hull", "12.40", "3.46", "Mercury outboard", "2", "800", "12", "850", "Sweden"),
            new BoatProfile("Princess Yachts", "V50", "Sports yacht", "Fibreglass deep-V", "15.49", "4.11", "Volvo Penta D8", "2", "1200", "10", "1550", "United Kingdom"),
            new BoatProfile("Sunseeker", "Manhattan 55", "Flybridge motor yacht", "Fibreglass planing hull", "17.21", "4.87", "Volvo Penta D13", "2", "1600", "12", "2200", "United Kingdom"),
            new BoatProfile("Beneteau", "Oceanis 46.1", "Sailing yacht", "Fibreglass monohull", "14.60", "4.50", "Yanmar inboard diesel", "1", "80", "10", "200", "France"),
            new BoatProfile("Yamaha", "255XD", "Jet boat", "Fibreglass semi-V", "7.62", "2.59", "Yamaha marine jet", "2", "500", "12", "420", "Japan")
    };

    private static final TrainProfile[] TRAIN_PROFILES = {
            new TrainProfile("Siemens Mobility", "Vectron MS", "Electric locomotive", "Electric", "6400", "200", "320", "Bo'Bo'", "18.98", "87", "Multi-system AC/DC", "Germany"),
            new TrainProfile("Alstom", "Traxx Universal", "Electric locomotive", "Electric", "6400", "200", "300", "Bo'Bo'", "18.90", "86", "Multi-system AC/DC", "France"),
            new TrainProfile("Stadler Rail", "EURO9000", "Electric locomotive", "Electric", "9000", "120", "500", "Co'Co'", "23.00", "120", "Multi-system AC/DC", "Switzerland"),
            new TrainProfile("Siemens Mobility", "Mireo Plus B", "Battery electric multiple unit", "Battery electric", "2600", "160", "180", "Bo'2'2'Bo'", "46.56", "105", "15 kV AC and battery", "Germany"),
            new TrainProfile("Alstom", "Coradia iLint", "Hydrogen multiple unit", "Hydrogen fuel cell", "700", "140", "120", "Bo'2'2'Bo'", "54.27", "107", "Hydrogen-electric", "France"),
            new TrainProfile("Hitachi Rail", "Class 800", "Bi-mode intercity train", "Electric and diesel", "3500", "200", "200", "Bo'Bo'", "130.00", "243", "25 kV AC and diesel", "Japan"),
            new TrainProfile("Bombardier Transportation", "Zefiro 380", "High-speed electric multiple unit", "Electric", "20000", "380", "360", "Bo'Bo'", "215.00", "495", "25 kV AC", "Germany"),
            new TrainProfile("CRRC", "Fuxing CR400AF", "High-speed electric multiple unit", "Electric", "10000", "350", "300", "Bo'Bo'", "209.00", "460", "25 kV AC", "China")
    };

    private static final BicycleProfile[] BICYCLE_PROFILES = {
            new BicycleProfile("Trek", "Domane SLR 7", "Endurance road", "Carbon fibre", "700C", "32", "Shimano Ultegra Di2", "Hydraulic disc", "7.6", "24", "United States"),
            new BicycleProfile("Specialized", "S-Works Tarmac SL8", "Race road", "Carbon fibre", "700C", "28", "SRAM RED AXS", "Hydraulic disc", "6.6", "24", "United States"),
            new BicycleProfile("Giant", "TCR Advanced SL 0", "Race road", "Carbon fibre", "700C", "28", "Shimano Dura-Ace Di2", "Hydraulic disc", "6.8", "24", "Taiwan"),
            new BicycleProfile("Canyon", "Ultimate CFR", "Race road", "Carbon fibre", "700C", "28", "Shimano Dura-Ace Di2", "Hydraulic disc", "6.6", "24", "Germany"),
            new BicycleProfile("Pinarello", "Dogma F", "Race road", "Carbon fibre", "700C", "28", "Shimano Dura-Ace Di2", "Hydraulic disc", "7.0", "24", "Italy"),
            new BicycleProfile("Santa Cruz", "Megatower", "Enduro mountain", "Carbon fibre", "29 inch", "64", "SRAM Eagle Transmission", "Hydraulic disc", "15.4", "12", "United States"),
            new BicycleProfile("Brompton", "C Line Explore", "Folding city", "Steel", "16 inch", "35", "Brompton 12-speed", "Rim brake", "12.1", "12", "United Kingdom"),
            new BicycleProfile("Riese & Müller", "Load4 75", "Electric cargo", "Aluminium", "20 inch", "55", "Enviolo hub", "Hydraulic disc", "38.5", "Continuous", "Germany")
    };

    /**
     * Car profile chosen by generate; the derived car values in the following fields are computed
     * from it in generate, not in the constructor.
     */
    private final CarProfile car;
    private final String id;
    /**
     * Model year, power and odometer are kept as decimal strings so that every lookup can return a
     * String without converting.
     */
    private final String modelYear;
    private final String fullName;
    private final String powerKw;
    /**
     * Always 17 characters; id is built from its last eight.
     */
    private final String vin;
    private final String registration;
    private final String colour;
    private final String odometerKm;
    private final String condition;
    /**
     * The non-car profiles are picked inside the constructor, so each instance pairs the car data
     * passed in with an independent random draw of every other vehicle kind.
     */
    private final AircraftProfile aircraft;
    private final MotorcycleProfile motorcycle;
    private final BoatProfile boat;
    private final TrainProfile train;
    private final BicycleProfile bicycle;
    /**
     * Registrations and serials for the non-car vehicles are generated once, so repeated lookups
     * of an id or registration return the same text.
     */
    private final String aircraftRegistration;
    private final String motorcycleRegistration;
    private final String boatRegistration;
    private final String trainNumber;
    private final String bicycleSerial;

    /**
     * Called only by generate. It stores the car values as given and then draws the remaining
     * profiles and identifiers.
     */
    private VehiclesGenContext(CarProfile car, String id, String modelYear, String fullName,
                               String powerKw, String vin, String registration, String colour,
                               String odometerKm, String condition) {
        this.car = car;
        this.id = id;
        this.modelYear = modelYear;
        this.fullName = fullName;
        this.powerKw = powerKw;
        this.vin = vin;
        this.registration = registration;
        this.colour = colour;
        this.odometerKm = odometerKm;
        this.condition = condition;
        // The generator is fetched here rather than stored, so each thread that builds a context
        // uses its own ThreadLocalRandom.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        this.aircraft = AIRCRAFT_PROFILES[random.nextInt(AIRCRAFT_PROFILES.length)];
        this.motorcycle = MOTORCYCLE_PROFILES[random.nextInt(MOTORCYCLE_PROFILES.length)];
        this.boat = BOAT_PROFILES[random.nextInt(BOAT_PROFILES.length)];
        this.train = TRAIN_PROFILES[random.nextInt(TRAIN_PROFILES.length)];
        this.bicycle = BICYCLE_PROFILES[random.nextInt(BICYCLE_PROFILES.length)];
        // Must run after this.aircraft is assigned, because the registration format depends on
        // that profile's country.
        this.aircraftRegistration = randomAircraftRegistration(random, aircraft.countryOfOrigin);
        // The five-character "MOTO-" prefix matters: valueForMotorcycleField removes exactly five
        // characters when it builds the id.
        this.motorcycleRegistration = "MOTO-" + randomUpperAlnum(random, 7);
        this.boatRegistration = "VESSEL-" + randomUpperAlnum(random, 8);
        this.trainNumber = "TRN-" + randomDigits(random, 6);
        this.bicycleSerial = "BIKE-" + randomUpperAlnum(random, 10);
    }

    /**
     * Factory for a fully populated context; each call produces a new, independent random set.
     */
    public static VehiclesGenContext generate() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        CarProfile car = CAR_PROFILES[random.nextInt(CAR_PROFILES.length)];
        // Model years run one past the calendar year, so the newest car may carry next year's
        // model year.
        int currentModelYear = Year.now().getValue() + 1;
        // nextInt's upper bound is exclusive, hence the +1: years fall in
        // firstModelYear..currentModelYear inclusive. Math.max keeps the bound above the origin,
        // so the call cannot throw if firstModelYear is later than next year; firstModelYear is
        // then the only choice.
        int year = random.nextInt(car.firstModelYear, Math.max(car.firstModelYear + 1, currentModelYear + 1));
        String vin = generateVin(random, car.wmi, year);
        // Age counts whole calendar years since the model year. A model year equal to the current
        // year or the next one both give 0.
        int age = Math.max(0, Year.now().getValue() - year);
        // A zero-age car reads 10 to 15,000 km. An older car reads 500 up to age*35,000+15,000 km;
        // for example, age 2 gives nextInt(500, 85,001), so 500 to 85,000. The Math.max guard
        // keeps the bound above 500.
        int odometer = age == 0
                ? random.nextInt(10, 15_001)
                : random.nextInt(500, Math.max(501, age * 35_000 + 15_001));
        // Condition follows the reading alone. Under 1,000 km is "new" whatever the age, so a
        // zero-age car counts as used once its random reading reaches 1,000.
        String condition = odometer < 1_000 ? "new" : "used";
        String registration = "REG-" + randomUpperAlnum(random, 7);
        // substring(9) keeps the last eight VIN characters, beginning with the model year code, so
        // the id shares that suffix with the VIN.
        String id = "CAR-" + vin.substring(9);
        // Built from year, make, model and trim; for example, "2022 BMW 330i M Sport".
        String fullName = year + " " + car.manufacturer + " " + car.model + " " + car.trim;
        // Converts mechanical horsepower to kilowatts, rounded to the nearest whole number; for
        // example, 245 × 0.7457 = 182.70, which gives 183. Integer.parseInt throws
        // NumberFormatException if a profile's powerHp is not an integer string.
        int powerKw = (int) Math.round(Integer.parseInt(car.powerHp) * 0.7457);
        return new VehiclesGenContext(car, id, Integer.toString(year), fullName, Integer.toString(powerKw), vin,
                registration, COLOURS[random.nextInt(COLOURS.length)], Integer.toString(odometer), condition);
    }

    /**
     * Accepts a bare car field name in any case, with surrounding whitespace allowed; null, blank
     * or unknown names give null. Several spellings map to each value, including underscore forms
     * for direct callers. Through valueForPath the underscores are already stripped, so only the
     * joined spellings match there.
     */
    public String valueForCarField(String field) {
        String normalized = Objects.toString(field, "").trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return null;
        return switch (normalized) {
            case "id", "vehicleid", "vehicle_id", "carid", "car_id" -> id;
            case "name", "fullname", "full_name", "displayname", "display_name" -> fullName;
            case "manufacturer", "make", "brand" -> car.manufacturer;
            case "model" -> car.model;
            case "trim", "variant" -> car.trim;
            case "modelyear", "model_year", "year" -> modelYear;
            case "bodystyle", "body_style", "body" -> car.bodyStyle;
            case "vehicleclass", "vehicle_class", "class", "category" -> car.vehicleClass;
            case "countryoforigin", "country_of_origin", "origin" -> car.countryOfOrigin;
            case "engine", "powertrain" -> car.engine;
            case "enginetype", "engine_type", "powertraintype", "powertrain_type" -> car.engineType;
            case "displacementlitres", "displacement_litres", "displacementliters", "displacement_liters", "displacement" -> car.displacementLitres;
            case "cylinders", "cylindercount", "cylinder_count" -> car.cylinders;
            case "powerhp", "power_hp", "horsepower", "hp" -> car.powerHp;
            // Returns the kW value computed in generate, not a catalogue field.
            case "powerkw", "power_kw", "kw" -> powerKw;
            case "torquenm", "torque_nm", "torque" -> car.torqueNm;
            case "fueltype", "fuel_type", "fuel" -> car.fuelType;
            case "transmission", "gearbox" -> car.transmission;
            case "drivetrain", "drive" -> car.drivetrain;
            case "batterycapacitykwh", "battery_capacity_kwh", "batterykwh", "battery_kwh" -> car.batteryCapacityKwh;
            case "electricrangekm", "electric_range_km", "rangekm", "range_km" -> car.electricRangeKm;
            case "doors", "doorcount", "door_count" -> car.doors;
            case "seats", "seatcount", "seat_count" -> car.seats;
            case "vin", "vehicleidentificationnumber", "vehicle_identification_number" -> vin;
            case "registration", "registrationnumber", "registration_number", "numberplate", "number_plate" -> registration;
            case "colour", "color", "paint" -> colour;
            case "odometerkm", "odometer_km", "mileagekm", "mileage_km", "odometer", "mileage" -> odometerKm;
            case "condition" -> condition;
            default -> null;
        };
    }

    /**
     * Resolves paths such as "Cars.Model_Year" or "bike.tyre-width-mm": after normalizePath, the
     * text before the first dot picks the category and the rest is the field. A path without a dot
     * returns null. So does a field that still contains a dot: "car.engine.type" yields the field
     * "engine.type", which no switch matches.
     */
    public String valueForPath(String pathRaw) {
        String path = normalizePath(pathRaw);
        int dot = path.indexOf('.');
        if (dot < 0) return null;
        String category = path.substring(0, dot);
        String field = path.substring(dot + 1);
        return switch (category) {
            // The car lookup normalizes the field again, which has no effect because it is already
            // trimmed and lower-cased.
            case "car", "cars" -> valueForCarField(field);
            case "aircraft", "airplane", "airplanes", "aeroplane", "aeroplanes" -> valueForAircraftField(field);
            case "motorcycle", "motorcycles", "motorbike", "motorbikes" -> valueForMotorcycleField(field);
            case "boat", "boats", "vessel", "vessels" -> valueForBoatField(field);
            case "train", "trains", "rail" -> valueForTrainField(field);
            case "bicycle", "bicycles", "bike", "bikes" -> valueForBicycleField(field);
            default -> null;
        };
    }

    /**
     * Expects a field already lower-cased and stripped of '_' and '-' by normalizePath. Being
     * private, this method is reached only through valueForPath, as are the other per-category
     * lookups below.
     */
    private String valueForAircraftField(String field) {
        return switch (field) {
            // Strips the registration's separators: "F-AB12" becomes "AIR-FAB12" and "PR-XY7"
            // becomes "AIR-PRXY7".
            case "id" -> "AIR-" + aircraftRegistration.replaceAll("[^A-Z0-9]", "");
            // Display names are concatenated on each call rather than stored. The result is the
            // same every time because the profile never changes.
            case "name", "fullname", "displayname" -> aircraft.manufacturer + " " + aircraft.model;
            case "manufacturer", "make", "brand" -> aircraft.manufacturer;
            case "model" -> aircraft.model;
            case "type", "aircrafttype", "class", "category" -> aircraft.type;
            case "enginemanufacturer", "enginebrand" -> aircraft.engineManufacturer;
            case "engine", "enginemodel" -> aircraft.engineModel;
            case "enginetype" -> aircraft.engineType;
            case "enginecount", "engines" -> aircraft.engineCount;
            case "totalthrustkn", "thrustkn", "thrust" -> aircraft.totalThrustKn;
            case "passengers", "capacity", "maxpassengers" -> aircraft.passengers;
            case "rangekm", "range" -> aircraft.rangeKm;
            case "cruisespeedkph", "cruisingspeedkph", "speedkph" -> aircraft.cruiseSpeedKph;
            case "serviceceilingft", "ceilingft", "ceiling" -> aircraft.serviceCeilingFt;
            case "lengthmetres", "lengthmeters", "lengthm", "length" -> aircraft.lengthMetres;
            case "wingspanmetres", "wingspanmeters", "wingspanm", "wingspan" -> aircraft.wingspanMetres;
            case "countryoforigin", "origin", "country" -> aircraft.countryOfOrigin;
            case "registration", "tailnumber", "tail" -> aircraftRegistration;
            default -> null;
        };
    }

    private String valueForMotorcycleField(String field) {
        return switch (field) {
            // Drops the five-character "MOTO-" prefix, so "MOTO-AB12CD3" yields
            // "MOTORCYCLE-AB12CD3".
            case "id" -> "MOTORCYCLE-" + motorcycleRegistration.substring(5);
            case "name", "fullname", "displayname" -> motorcycle.manufacturer + " " + motorcycle.model;
            case "manufacturer", "make", "brand" -> motorcycle.manufacturer;
            case "model" -> motorcycle.model;
            case "type", "category", "class" -> motorcycle.category;
            case "engine", "enginetype" -> motorcycle.engine;
            case "displacementcc", "displacement" -> motorcycle.displacementCc;
            case "cylinders", "cylindercount" -> motorcycle.cylinders;
            case "powerhp", "horsepower", "hp" -> motorcycle.powerHp;
            case "torquenm", "torque" -> motorcycle.torqueNm;
            case "transmission", "gearbox" -> motorcycle.transmission;
            case "fuelcapacitylitres", "fuelcapacityliters", "fuelcapacity" -> motorcycle.fuelCapacityLitres;
            case "weightkg", "weight" -> motorcycle.weightKg;
            case "seatheightmm", "seatheight" -> motorcycle.seatHeightMm;
            case "countryoforigin", "origin", "country" -> motorcycle.countryOfOrigin;
            case "registration", "numberplate" -> motorcycleRegistration;
            default -> null;
        };
    }

    private String valueForBoatField(String field) {
        return switch (field) {
            // Unlike the aircraft and motorcycle ids, the boat id is the registration itself,
            // "VESSEL-" prefix included.
            case "id" -> boatRegistration;
            case "name", "fullname", "displayname" -> boat.manufacturer + " " + boat.model;
            case "manufacturer", "make", "brand" -> boat.manufacturer;
            case "model" -> boat.model;
            case "type", "boattype", "category", "class" -> boat.type;
            case "hull", "hulltype", "hullmaterial" -> boat.hull;
            case "lengthmetres", "lengthmeters", "lengthm", "length" -> boat.lengthMetres;
            case "beammetres", "beammeters", "beamm", "beam", "widthmetres" -> boat.beamMetres;
            case "engine", "enginemodel", "enginetype" -> boat.engine;
            case "enginecount", "engines" -> boat.engineCount;
            case "powerhp", "horsepower", "hp" -> boat.powerHp;
            case "capacity", "maxcapacity", "passengers" -> boat.capacity;
            case "fuelcapacitylitres", "fuelcapacityliters", "fuelcapacity" -> boat.fuelCapacityLitres;
            case "countryoforigin", "origin", "country" -> boat.countryOfOrigin;
            case "registration", "registrationnumber" -> boatRegistration;
            default -> null;
        };
    }

    private String valueForTrainField(String field) {
        return switch (field) {
            // Trains have no separate registration; id and number both return the "TRN-" string
            // built in the constructor.
            case "id", "number", "trainnumber" -> trainNumber;
            case "name", "fullname", "displayname" -> train.manufacturer + " " + train.model;
            case "manufacturer", "make", "brand" -> train.manufacturer;
            case "model" -> train.model;
            case "type", "traintype", "locomotivetype", "category" -> train.type;
            case "powertype", "powersource", "fueltype" -> train.powerType;
            // Returns the catalogue's own kW figure, whereas the car's kW is converted from
            // horsepower in generate.
            case "powerkw", "power" -> train.powerKw;
            case "maxspeedkph", "maximumspeedkph", "speedkph" -> train.maxSpeedKph;
            case "tractiveeffortkn", "tractiveeffort" -> train.tractiveEffortKn;
            case "wheelarrangement", "axlearrangement" -> train.wheelArrangement;
            case "lengthmetres", "lengthmeters", "lengthm", "length" -> train.lengthMetres;
            case "weighttonnes", "weight" -> train.weightTonnes;
            case "voltagesystem", "voltage" -> train.voltageSystem;
            case "countryoforigin", "origin", "country" -> train.countryOfOrigin;
            default -> null;
        };
    }

    private String valueForBicycleField(String field) {
        return switch (field) {
            case "id", "serial", "serialnumber" -> bicycleSerial;
            case "name", "fullname", "displayname" -> bicycle.manufacturer + " " + bicycle.model;
            case "manufacturer", "make", "brand" -> bicycle.manufacturer;
            case "model" -> bicycle.model;
            case "type", "bicycletype", "category", "class" -> bicycle.category;
            case "framematerial", "frame" -> bicycle.frameMaterial;
            case "wheelsize", "wheelsizeinches" -> bicycle.wheelSize;
            case "tirewidthmm", "tyrewidthmm", "tirewidth", "tyrewidth" -> bicycle.tireWidthMm;
            // Here "drivetrain" returns the groupset, whereas for cars the same key returns the
            // drive layout.
            case "groupset", "drivetrain" -> bicycle.groupset;
            case "brakes", "braketype" -> bicycle.brakes;
            case "weightkg", "weight" -> bicycle.weightKg;
            case "gears", "gearcount" -> bicycle.gears;
            case "countryoforigin", "origin", "country" -> bicycle.countryOfOrigin;
            default -> null;
        };
    }

    // Lower-cases the path, collapses repeated dots and strips '_' and '-' from each segment.
    private static String normalizePath(String value) {
        // split drops trailing empty segments, and a leading dot leaves an empty first segment
        // that the isBlank check skips. For example, " .Car..Model_Year. " becomes
        // "car.modelyear".
        String[] parts = Objects.toString(value, "").trim().toLowerCase(Locale.ROOT).split("\\.+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append('.');
            // Only '_' and '-' are removed. Spaces inside a segment stay, so a segment such as "
            // model" matches no case.
            out.append(part.replace("_", "").replace("-", ""));
        }
        return out.toString();
    }

    /**
     * The prefix follows the aircraft's country string. Either French entry gets "F-" plus four
     * characters, Brazil gets "PR-" plus three, and any other country gets "N" plus five digits,
     * which covers the United States entries.
     */
    private static String randomAircraftRegistration(ThreadLocalRandom random, String country) {
        return switch (country) {
            case "France", "France and Italy" -> "F-" + randomUpperAlnum(random, 4);
            case "Brazil" -> "PR-" + randomUpperAlnum(random, 3);
            default -> "N" + randomDigits(random, 5);
        };
    }

    // Builds a random VIN with the given WMI prefix, model year code at position 10 and a valid check digit at position 9.
    private static String generateVin(ThreadLocalRandom random, String wmi, int modelYear) {
        // Fills every position at random first. Indices 3 to 7 and 10 to 16 keep these random
        // characters; the WMI, the year code and the check digit overwrite the rest.
        char[] vin = new char[17];
        for (int i = 0; i < vin.length; i++) {
            vin[i] = VIN_CHARACTERS[random.nextInt(VIN_CHARACTERS.length)];
        }
        for (int i = 0; i < 3; i++) {
            vin[i] = wmi.charAt(i);
        }
        vin[9] = modelYearCode(modelYear);
        // Placeholder before summing. Weight 0 at index 8 means this value does not change the
        // total anyway.
        vin[8] = '0';
        int total = 0;
        for (int i = 0; i < vin.length; i++) {
            total += vinValue(vin[i]) * VIN_WEIGHTS[i];
        }
        // A remainder from 0 to 9 becomes that digit and 10 becomes 'X', so the check character is
        // always one of eleven symbols.
        int remainder = total % 11;
        vin[8] = remainder == 10 ? 'X' : Character.forDigit(remainder, 10);
        return new String(vin);
    }

    // Model year codes repeat every 30 years starting with 'A' for 1980.
    private static char modelYearCode(int year) {
        String codes = "ABCDEFGHJKLMNPRSTVWXY123456789";
        // floorMod keeps years before 1980 in range. For example, 2021 − 1980 = 41 and 41 mod 30 =
        // 11, which gives 'M'; 2051 produces the same code.
        return codes.charAt(Math.floorMod(year - 1980, codes.length()));
    }

    // Transliteration value of a VIN character for the check digit calculation.
    private static int vinValue(char value) {
        // Digits count at face value.
        if (Character.isDigit(value)) return value - '0';
        return switch (value) {
            case 'A', 'J' -> 1;
            case 'B', 'K', 'S' -> 2;
            case 'C', 'L', 'T' -> 3;
            case 'D', 'M', 'U' -> 4;
            case 'E', 'N', 'V' -> 5;
            case 'F', 'W' -> 6;
            case 'G', 'P', 'X' -> 7;
            case 'H', 'Y' -> 8;
            case 'R', 'Z' -> 9;
            // Any character not listed, including I, O and Q, contributes nothing to the sum.
            default -> 0;
        };
    }

    /**
     * Each position is an independent digit from 0 to 9, and leading zeros are kept, so the result
     * always has exactly length characters.
     */
    private static String randomDigits(ThreadLocalRandom random, int length) {
        StringBuilder value = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            value.append(random.nextInt(10));
        }
        return value.toString();
    }

    /**
     * Reuses the VIN alphabet, so registrations and serials never contain I, O or Q either.
     */
    private static String randomUpperAlnum(ThreadLocalRandom random, int length) {
        StringBuilder value = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            value.append(VIN_CHARACTERS[random.nextInt(VIN_CHARACTERS.length)]);
        }
        return value.toString();
    }

    /**
     * Catalogue entry for a car. Lookups return its string attributes verbatim; firstModelYear is
     * used only to bound the random model year in generate.
     */
    private record CarProfile(String manufacturer, String model, String trim, String bodyStyle,
                              String vehicleClass, String countryOfOrigin, String wmi, String engine,
                              String engineType, String displacementLitres, String cylinders,
                              String powerHp, String torqueNm, String fuelType, String transmission,
                              String drivetrain, String batteryCapacityKwh, String electricRangeKm,
                              String doors, String seats, int firstModelYear) {
    }

    /**
     * Aircraft catalogue entry; lookups return its values verbatim, and countryOfOrigin also
     * selects the registration format.
     */
    private record AircraftProfile(String manufacturer, String model, String type, String engineManufacturer,
                                   String engineModel, String engineType, String engineCount,
                                   String totalThrustKn, String passengers, String rangeKm,
                                   String cruiseSpeedKph, String serviceCeilingFt,
                                   String lengthMetres, String wingspanMetres, String countryOfOrigin) {
    }

    private record MotorcycleProfile(String manufacturer, String model, String category, String engine,
                                     String displacementCc, String cylinders, String powerHp,
                                     String torqueNm, String transmission, String fuelCapacityLitres,
                                     String weightKg, String seatHeightMm, String countryOfOrigin) {
    }

    private record BoatProfile(String manufacturer, String model, String type, String hull,
                               String lengthMetres, String beamMetres, String engine, String engineCount,
                               String powerHp, String capacity, String fuelCapacityLitres, String countryOfOrigin) {
    }

    private record TrainProfile(String manufacturer, String model, String type, String powerType,
                                String powerKw, String maxSpeedKph, String tractiveEffortKn,
                                String wheelArrangement, String lengthMetres, String weightTonnes,
                                String voltageSystem, String countryOfOrigin) {
    }

    /**
     * gears holds either a count or a word such as "Continuous", so callers cannot assume it
     * parses as a number.
     */
    private record BicycleProfile(String manufacturer, String model, String category,
                                  String frameMaterial, String wheelSize, String tireWidthMm,
                                  String groupset, String brakes, String weightKg, String gears,
                                  String countryOfOrigin) {
    }
}
