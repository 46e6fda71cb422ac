/*
 * Builds one randomly drawn set of appliance, clothing, country, bank, industry, science and
 * identifier values per instance, then answers dotted-path lookups against it, so repeated lookups
 * on the same instance return the same answer. The constructor picks one row from each static
 * catalogue and generates all random identifiers up front. It derives their check digits with
 * mod-97, GS1, routing-number and container-code arithmetic. valueFor normalizes the namespace and
 * path, then routes to a per-namespace resolver that strips optional prefixes and switches on the
 * final field name; unknown namespaces, categories or fields give null. A few values, such as the
 * SNOMED-style number, tracking number and HS code, are recomputed on each lookup by hashing a
 * stored string, which keeps them stable for the instance.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Session context for consumer-good and real-world object value sources.
 *
 * <p>The context keeps related fields thematically coherent: an appliance can
 * expose a compatible brand, model and specification, while reference data such
 * as banks, ISO codes, scientific facts and business classifications are drawn
 * from consistent static catalogues or deterministic identifier calculations.
 */
public final class ThingsGenContext {

    /**
     * Fridge catalogue in record order: manufacturer, model, type, capacity in litres, freezer
     * litres, energy rating, finish, feature, width in cm and origin. The constructor picks one
     * row per context and refrigeratorValue reads its columns. Numbers are stored as text so
     * lookups return them verbatim without any formatting step.
     */
    private static final RefrigeratorProfile[] REFRIGERATORS = {
            new RefrigeratorProfile("SMEG", "FAB28", "Single-door refrigerator", "270", "26", "D", "Pastel Blue", "Right hinged", "60", "Italy"),
            new RefrigeratorProfile("Bosch", "Series 6 KGN86AIDP", "French-door fridge freezer", "631", "152", "D", "Stainless Steel", "MultiAirflow", "86", "Germany"),
            new RefrigeratorProfile("Samsung", "Bespoke RB38C7B6AS9", "Bottom-freezer fridge", "390", "114", "A", "Clean Black", "No Frost", "60", "South Korea"),
            new RefrigeratorProfile("LG", "InstaView GMX945MC9F", "American-style fridge freezer", "638", "220", "E", "Matte Black", "Door-in-Door", "91", "South Korea"),
            new RefrigeratorProfile("Miele", "KFN 4898 AD", "Bottom-freezer fridge", "362", "103", "A", "Black Steel", "PerfectFresh Active", "60", "Germany"),
            new RefrigeratorProfile("Liebherr", "CBNsda 5753", "Bottom-freezer fridge", "360", "103", "A", "Steel Finish", "BioFresh", "60", "Germany"),
            new RefrigeratorProfile("Fisher & Paykel", "RF610ADX6", "French-door fridge freezer", "569", "152", "E", "Stainless Steel", "ActiveSmart", "90", "New Zealand"),
            new RefrigeratorProfile("Whirlpool", "WQ9I FO1BX", "Four-door fridge freezer", "591", "207", "F", "Inox", "6th Sense", "91", "United States")
    };

    /**
     * Washing machine rows in record order: manufacturer, model, type, load in kg, spin rpm,
     * energy rating, colour, feature and origin. Only one row is chosen per context, so every
     * washingmachine field asked of the same context describes the same machine.
     */
    private static final WashingMachineProfile[] WASHING_MACHINES = {
            new WashingMachineProfile("Miele", "WEG365 WCS", "Front-loading", "9", "1400", "A", "Lotus White", "TwinDos", "Germany"),
            new WashingMachineProfile("Bosch", "Series 8 WGB256A1GB", "Front-loading", "10", "1600", "A", "White", "i-DOS", "Germany"),
            new WashingMachineProfile("Samsung", "Bespoke AI WW11DB8B95GB", "Front-loading", "11", "1400", "A", "Black", "AI Wash", "South Korea"),
            new WashingMachineProfile("LG", "TurboWash F4Y511GBLA1", "Front-loading", "11", "1400", "A", "Slate Grey", "Steam", "South Korea"),
            new WashingMachineProfile("AEG", "9000 Series LFR95146WS", "Front-loading", "10", "1400", "A", "White", "AbsoluteCare", "Germany"),
            new WashingMachineProfile("Electrolux", "PerfectCare 800 EW8F8669Q8", "Front-loading", "9", "1600", "A", "White", "UltraCare", "Sweden")
    };

    /**
     * Oven rows; the fourth and sixth columns are capacity in litres and maximum temperature in
     * Celsius, kept as strings like every other column so ovenValue can return them directly.
     */
    private static final OvenProfile[] OVENS = {
            new OvenProfile("Neff", "N 90 B69VY7MY0", "Built-in single oven", "71", "Electric", "300", "Graphite Grey", "Slide & Hide", "Germany"),
            new OvenProfile("Bosch", "Series 8 HBG7741B1", "Built-in single oven", "71", "Electric", "300", "Black", "Pyrolytic cleaning", "Germany"),
            new OvenProfile("Miele", "H 7860 BP", "Built-in single oven", "76", "Electric", "300", "Obsidian Black", "Moisture Plus", "Germany"),
            new OvenProfile("SMEG", "SFP9395X1", "Built-in single oven", "115", "Electric", "280", "Stainless Steel", "Vapor Clean", "Italy"),
            new OvenProfile("AGA", "eR7 100", "Heat-storage range cooker", "160", "Electric", "240", "British Racing Green", "Five ovens", "United Kingdom"),
            new OvenProfile("Fisher & Paykel", "OB60SDPTDX2", "Built-in single oven", "85", "Electric", "280", "Stainless Steel", "Guided cooking", "New Zealand")
    };

    /**
     * Vacuum rows; bagless is the text true or false, not a boolean, and the runtime column is 0
     * for rows whose bagless value is false. Both are passed through unchanged by vacuumValue.
     */
    private static final VacuumProfile[] VACUUMS = {
            new VacuumProfile("Dyson", "Gen5detect Absolute", "Cordless stick", "752", "true", "70", "Purple and Iron", "United Kingdom"),
            new VacuumProfile("Miele", "Complete C3 Cat & Dog", "Bagged cylinder", "890", "false", "0", "Obsidian Black", "Germany"),
            new VacuumProfile("Shark", "Detect Pro IW3611", "Cordless stick", "240", "true", "60", "White and Brass", "United States"),
            new VacuumProfile("iRobot", "Roomba Combo j9+", "Robot vacuum and mop", "75", "true", "120", "Black", "United States"),
            new VacuumProfile("Numatic", "Henry HVR160", "Bagged cylinder", "620", "false", "0", "Red", "United Kingdom"),
            new VacuumProfile("Roborock", "S8 MaxV Ultra", "Robot vacuum and mop", "60", "true", "180", "Black", "China")
    };

    /**
     * Coffee maker rows; pressure in bar and water capacity in litres are text, and a pressure of
     * 0 on the filter entry is returned as-is.
     */
    private static final CoffeeMakerProfile[] COFFEE_MAKERS = {
            new CoffeeMakerProfile("De'Longhi", "La Specialista Maestro", "Bean-to-cup espresso", "19", "2.5", "Stainless Steel", "Integrated grinder", "Italy"),
            new CoffeeMakerProfile("Sage", "Barista Express Impress", "Semi-automatic espresso", "15", "2.0", "Brushed Steel", "Assisted tamping", "Australia"),
            new CoffeeMakerProfile("Jura", "J8 twin", "Bean-to-cup espresso", "15", "1.9", "Diamond Black", "Dual grinder", "Switzerland"),
            new CoffeeMakerProfile("Nespresso", "Vertuo Creatista", "Capsule coffee", "19", "2.0", "Stainless Steel", "Steam wand", "Switzerland"),
            new CoffeeMakerProfile("Moccamaster", "KBG Select", "Filter coffee", "0", "1.25", "Polished Silver", "Copper heating element", "Netherlands"),
            new CoffeeMakerProfile("Gaggia", "Classic Evo Pro", "Semi-automatic espresso", "15", "2.1", "Lobster Red", "Commercial steam wand", "Italy")
    };

    /**
     * Jeans rows share GarmentProfile with jackets; waist and inseam are not stored here but drawn
     * per context, and garmentValue adds them only when asked for jeans.
     */
    private static final GarmentProfile[] JEANS = {
            new GarmentProfile("Levi's", "501 Original", "Straight", "Cotton denim", "Dark Indigo", "Unisex", "United States"),
            new GarmentProfile("Lee", "Rider", "Slim", "Stretch denim", "Mid Stone", "Unisex", "United States"),
            new GarmentProfile("Wrangler", "13MWZ Cowboy Cut", "Regular", "Heavyweight denim", "Rigid Indigo", "Men", "United States"),
            new GarmentProfile("Nudie Jeans", "Grim Tim", "Slim straight", "Organic cotton denim", "Dry Selvage", "Unisex", "Sweden"),
            new GarmentProfile("G-Star RAW", "3301", "Tapered", "Recycled cotton denim", "Worn In Azure", "Unisex", "Netherlands"),
            new GarmentProfile("Diesel", "D-Strukt", "Slim", "Stretch denim", "Medium Blue", "Men", "Italy"),
            new GarmentProfile("Calvin Klein", "90s Straight", "Straight", "Cotton denim", "Light Blue", "Women", "United States"),
            new GarmentProfile("Pepe Jeans", "Hatch", "Straight", "Cotton blend denim", "Dark Used", "Men", "United Kingdom")
    };

    /**
     * Jacket rows use the same GarmentProfile columns as jeans; jacket sizing comes from the
     * letter size drawn in the constructor.
     */
    private static final GarmentProfile[] JACKETS = {
            new GarmentProfile("Barbour", "Bedale", "Regular", "Waxed cotton", "Sage", "Men", "United Kingdom"),
            new GarmentProfile("The North Face", "Nuptse 1996", "Relaxed", "Recycled nylon and down", "Recycled Black", "Unisex", "United States"),
            new GarmentProfile("Patagonia", "Nano Puff", "Regular", "Recycled polyester", "Forge Grey", "Unisex", "United States"),
            new GarmentProfile("Schott NYC", "Perfecto 618", "Regular", "Steerhide leather", "Black", "Men", "United States"),
            new GarmentProfile("Arc'teryx", "Beta AR", "Regular", "GORE-TEX Pro", "Black Sapphire", "Unisex", "Canada"),
            new GarmentProfile("Fjällräven", "Greenland Jacket", "Regular", "G-1000 cotton blend", "Deep Forest", "Unisex", "Sweden")
    };

    /**
     * Shoe rows carry no size; the EU size is drawn separately in the constructor and returned by
     * shoeValue for the size aliases.
     */
    private static final ShoeProfile[] SHOES = {
            new ShoeProfile("Nike", "Air Max 90", "Lifestyle trainer", "Mesh and leather", "White and Black", "United States"),
            new ShoeProfile("Adidas", "Samba OG", "Lifestyle trainer", "Leather and suede", "Cloud White", "Germany"),
            new ShoeProfile("Dr. Martens", "1460", "Eight-eye boot", "Smooth leather", "Black", "United Kingdom"),
            new ShoeProfile("New Balance", "990v6", "Running-inspired trainer", "Mesh and suede", "Grey", "United States"),
            new ShoeProfile("Salomon", "XT-6", "Trail trainer", "Synthetic mesh", "Vanilla Ice", "France"),
            new ShoeProfile("Red Wing", "Iron Ranger 8111", "Work boot", "Harness leather", "Amber", "United States")
    };

    /**
     * Country rows in record order: name, capital, two- and three-letter codes, continent,
     * currency name and code, calling code, language, top-level domain, population as plain
     * digits, and a time-zone ID in region/city form.
     */
    private static final CountryProfile[] COUNTRIES = {
            new CountryProfile("United Kingdom", "London", "GB", "GBR", "Europe", "Pound sterling", "GBP", "+44", "English", ".uk", "68700000", "Europe/London"),
            new CountryProfile("Finland", "Helsinki", "FI", "FIN", "Europe", "Euro", "EUR", "+358", "Finnish", ".fi", "5600000", "Europe/Helsinki"),
            new CountryProfile("Sweden", "Stockholm", "SE", "SWE", "Europe", "Swedish krona", "SEK", "+46", "Swedish", ".se", "10600000", "Europe/Stockholm"),
            new CountryProfile("Norway", "Oslo", "NO", "NOR", "Europe", "Norwegian krone", "NOK", "+47", "Norwegian", ".no", "5600000", "Europe/Oslo"),
            new CountryProfile("Denmark", "Copenhagen", "DK", "DNK", "Europe", "Danish krone", "DKK", "+45", "Danish", ".dk", "6000000", "Europe/Copenhagen"),
            new CountryProfile("Germany", "Berlin", "DE", "DEU", "Europe", "Euro", "EUR", "+49", "German", ".de", "84600000", "Europe/Berlin"),
            new CountryProfile("France", "Paris", "FR", "FRA", "Europe", "Euro", "EUR", "+33", "French", ".fr", "68600000", "Europe/Paris"),
            new CountryProfile("Italy", "Rome", "IT", "ITA", "Europe", "Euro", "EUR", "+39", "Italian", ".it", "58900000", "Europe/Rome"),
            new CountryProfile("Spain", "Madrid", "ES", "ESP", "Europe", "Euro", "EUR", "+34", "Spanish", ".es", "49100000", "Europe/Madrid"),
            new CountryProfile("Netherlands", "Amsterdam", "NL", "NLD", "Europe", "Euro", "EUR", "+31", "Dutch", ".nl", "18100000", "Europe/Amsterdam"),
            new CountryProfile("Switzerland", "Bern", "CH", "CHE", "Europe", "Swiss franc", "CHF", "+41", "German", ".ch", "9000000", "Europe/Zurich"),
            new CountryProfile("United States", "Washington, D.C.", "US", "USA", "North America", "United States dollar", "USD", "+1", "English", ".us", "341000000", "America/New_York"),
            new CountryProfile("Canada", "Ottawa", "CA", "CAN", "North America", "Canadian dollar", "CAD", "+1", "English", ".ca", "41500000", "America/Toronto"),
            new CountryProfile("Mexico", "Mexico City", "MX", "MEX", "North America", "Mexican peso", "MXN", "+52", "Spanish", ".mx", "130000000", "America/Mexico_City"),
            new CountryProfile("Brazil", "Brasília", "BR", "BRA", "South America", "Brazilian real", "BRL", "+55", "Portuguese", ".br", "212000000", "America/Sao_Paulo"),
            new CountryProfile("Argentina", "Buenos Aires", "AR", "ARG", "South America", "Argentine peso", "ARS", "+54", "Spanish", ".ar", "47000000", "America/Argentina/Buenos_Aires"),
            new CountryProfile("Japan", "Tokyo", "JP", "JPN", "Asia", "Japanese yen", "JPY", "+81", "Japanese", ".jp", "124000000", "Asia/Tokyo"),
            new CountryProfile("South Korea", "Seoul", "KR", "KOR", "Asia", "South Korean won", "KRW", "+82", "Korean", ".kr", "51700000", "Asia/Seoul"),
            new CountryProfile("India", "New Delhi", "IN", "IND", "Asia", "Indian rupee", "INR", "+91", "Hindi", ".in", "1428000000", "Asia/Kolkata"),
            new CountryProfile("Singapore", "Singapore", "SG", "SGP", "Asia", "Singapore dollar", "SGD", "+65", "English", ".sg", "6000000", "Asia/Singapore"),
            new CountryProfile("Australia", "Canberra", "AU", "AUS", "Oceania", "Australian dollar", "AUD", "+61", "English", ".au", "27600000", "Australia/Sydney"),
            new CountryProfile("New Zealand", "Wellington", "NZ", "NZL", "Oceania", "New Zealand dollar", "NZD", "+64", "English", ".nz", "5300000", "Pacific/Auckland"),
            new CountryProfile("South Africa", "Pretoria", "ZA", "ZAF", "Africa", "South African rand", "ZAR", "+27", "English", ".za", "63000000", "Africa/Johannesburg"),
            new CountryProfile("Kenya", "Nairobi", "KE", "KEN", "Africa", "Kenyan shilling", "KES", "+254", "Swahili", ".ke", "55500000", "Africa/Nairobi")
    };

    /**
     * Bank rows: country, country code, name, BIC, bank code and an IBAN layout key. The last
     * column selects the BBAN layout in generateIban; the gb and nl layouts prepend the bank code,
     * while the de and fi rows leave it empty because those layouts never read it.
     */
    private static final BankProfile[] BANKS = {
            new BankProfile("United Kingdom", "GB", "Barclays", "BARCGB22", "BARC", "gb"),
            new BankProfile("United Kingdom", "GB", "HSBC UK", "HBUKGB4B", "HBUK", "gb"),
            new BankProfile("Germany", "DE", "Deutsche Bank", "DEUTDEFF", "", "de"),
            new BankProfile("Germany", "DE", "Commerzbank", "COBADEFF", "", "de"),
            new BankProfile("Finland", "FI", "Nordea Finland", "NDEAFIHH", "", "fi"),
            new BankProfile("Finland", "FI", "OP Financial Group", "OKOYFIHH", "", "fi"),
            new BankProfile("Netherlands", "NL", "ING Bank", "INGBNL2A", "INGB", "nl"),
            new BankProfile("Netherlands", "NL", "ABN AMRO", "ABNANL2A", "ABNA", "nl")
    };

    /**
     * Industry rows tie a name and sector to SIC, NAICS and NACE codes plus a product, process,
     * input, occupation and metric name. The NACE column is also the key for isicForNace, so a row
     * added with a NACE code missing from that switch reports an ISIC of 0000.
     */
    private static final IndustryProfile[] INDUSTRIES = {
            new IndustryProfile("Automotive manufacturing", "Manufacturing", "Motor vehicles", "3711", "336110", "C29.10", "Passenger vehicles", "Robotic assembly", "Steel and aluminium", "Production engineer", "vehiclesPerDay"),
            new IndustryProfile("Aerospace manufacturing", "Manufacturing", "Aircraft and parts", "3721", "336411", "C30.30", "Commercial aircraft", "Precision assembly", "Aluminium and composites", "Aerospace engineer", "aircraftDelivered"),
            new IndustryProfile("Semiconductor fabrication", "Technology", "Electronic components", "3674", "334413", "C26.11", "Integrated circuits", "Photolithography", "Silicon wafers", "Process engineer", "waferYieldPercent"),
            new IndustryProfile("Software publishing", "Technology", "Enterprise software", "7372", "513210", "J58.29", "Software subscriptions", "Continuous delivery", "Source code", "Software engineer", "monthlyActiveUsers"),
            new IndustryProfile("Commercial banking", "Financial services", "Depository credit", "6021", "522110", "K64.19", "Loans and deposits", "Credit underwriting", "Capital", "Risk analyst", "netInterestMargin"),
            new IndustryProfile("Insurance underwriting", "Financial services", "General insurance", "6331", "524126", "K65.12", "Insurance policies", "Actuarial pricing", "Risk capital", "Actuary", "combinedRatio"),
            new IndustryProfile("Hospital services", "Healthcare", "Acute care", "8062", "622110", "Q86.10", "Clinical care", "Patient treatment", "Medical supplies", "Registered nurse", "bedOccupancyPercent"),
            new IndustryProfile("Pharmaceutical manufacturing", "Healthcare", "Medicinal products", "2834", "325412", "C21.20", "Prescription medicines", "Batch manufacturing", "Active ingredients", "Pharmacologist", "batchReleaseDays"),
            new IndustryProfile("Electric power generation", "Energy", "Renewable generation", "4911", "221115", "D35.11", "Electricity", "Power generation", "Wind and solar resources", "Power systems engineer", "capacityFactorPercent"),
            new IndustryProfile("Oil and gas extraction", "Energy", "Upstream production", "1311", "211120", "B06.10", "Crude oil and natural gas", "Drilling and separation", "Hydrocarbons", "Petroleum engineer", "barrelsPerDay"),
            new IndustryProfile("Crop farming", "Agriculture", "Cereal production", "0111", "111140", "A01.11", "Grain", "Cultivation and harvesting", "Seed and fertiliser", "Agronomist", "yieldTonnesPerHectare"),
            new IndustryProfile("Food processing", "Consumer goods", "Prepared foods", "2099", "311999", "C10.89", "Packaged food", "Mixing and packaging", "Food ingredients", "Food technologist", "unitsPerHour"),
            new IndustryProfile("Freight transport", "Transportation", "Road freight", "4213", "484121", "H49.41", "Freight delivery", "Line-haul logistics", "Fuel and vehicles", "Logistics coordinator", "onTimeDeliveryPercent"),
            new IndustryProfile("Telecommunications", "Communications", "Wireless carriers", "4812", "517112", "J61.20", "Mobile connectivity", "Radio access networking", "Spectrum and fibre", "Network engineer", "networkAvailabilityPercent"),
            new IndustryProfile("Construction", "Built environment", "Commercial buildings", "1542", "236220", "F41.20", "Completed buildings", "Design and build", "Concrete and steel", "Civil engineer", "projectsCompleted")
    };

    /**
     * Element rows run in atomic-number order from 1 to 118: name, symbol, atomic number, atomic
     * weight, category, state, discovery year and discoverer. The year column is not always
     * numeric, so callers must treat discoveryyear as free text.
     */
    private static final ElementProfile[] ELEMENTS = {
            new ElementProfile("Hydrogen", "H", "1", "1.008", "Nonmetal", "Gas", "1766", "Henry Cavendish"),
            new ElementProfile("Helium", "He", "2", "4.0026", "Noble gas", "Gas", "1868", "Pierre Janssen"),
            new ElementProfile("Lithium", "Li", "3", "7.0", "Alkali metal", "Solid", "1817", "Johan August Arfwedson"),
            new ElementProfile("Beryllium", "Be", "4", "9.012183", "Alkaline earth metal", "Solid", "1798", "Louis Nicolas Vauquelin"),
            new ElementProfile("Boron", "B", "5", "10.81", "Metalloid", "Solid", "1808", "Joseph Louis Gay-Lussac"),
            new ElementProfile("Carbon", "C", "6", "12.011", "Nonmetal", "Solid", "Ancient", "Known since antiquity"),
            new ElementProfile("Nitrogen", "N", "7", "14.007", "Nonmetal", "Gas", "1772", "Daniel Rutherford"),
            new ElementProfile("Oxygen", "O", "8", "15.999", "Nonmetal", "Gas", "1774", "Joseph Priestley"),
            new ElementProfile("Fluorine", "F", "9", "18.99840316", "Halogen", "Gas", "1886", "Henri Moissan"),
            new ElementProfile("Neon", "Ne", "10", "20.18", "Noble gas", "Gas", "1898", "William Ramsay and Morris Travers"),
            new ElementProfile("Sodium", "Na", "11", "22.9897693", "Alkali metal", "Solid", "1807", "Humphry Davy"),
            new ElementProfile("Magnesium", "Mg", "12", "24.305", "Alkaline earth metal", "Solid", "1755", "Joseph Black"),
            new ElementProfile("Aluminium", "Al", "13", "26.981538", "Post-transition metal", "Solid", "1825", "Hans Christian Ørsted"),
            new ElementProfile("Silicon", "Si", "14", "28.085", "Metalloid", "Solid", "1824", "Jöns Jacob Berzelius"),
            new ElementProfile("Phosphorus", "P", "15", "30.973762", "Nonmetal", "Solid", "1669", "Hennig Brand"),
            new ElementProfile("Sulfur", "S", "16", "32.07", "Nonmetal", "Solid", "Ancient", "Known since antiquity"),
            new ElementProfile("Chlorine", "Cl", "17", "35.45", "Halogen", "Gas", "1774", "Carl Wilhelm Scheele"),
            new ElementProfile("Argon", "Ar", "18", "39.9", "Noble gas", "Gas", "1894", "Lord Rayleigh and William Ramsay"),
            new ElementProfile("Potassium", "K", "19", "39.0983", "Alkali metal", "Solid", "1807", "Humphry Davy"),
            new ElementProfile("Calcium", "Ca", "20", "40.08", "Alkaline earth metal", "Solid", "1808", "Humphry Davy"),
            new ElementProfile("Scandium", "Sc", "21", "44.95591", "Transition metal", "Solid", "1879", "Lars Fredrik Nilson"),
            new ElementProfile("Titanium", "Ti", "22", "47.867", "Transition metal", "Solid", "1791", "William Gregor"),
            new ElementProfile("Vanadium", "V", "23", "50.9415", "Transition metal", "Solid", "1801", "Andrés Manuel del Río"),
            new ElementProfile("Chromium", "Cr", "24", "51.996", "Transition metal", "Solid", "1797", "Louis Nicolas Vauquelin"),
            new ElementProfile("Manganese", "Mn", "25", "54.93804", "Transition metal", "Solid", "1774", "Johan Gottlieb Gahn"),
            new ElementProfile("Iron", "Fe", "26", "55.84", "Transition metal", "Solid", "Ancient", "Known since antiquity"),
            new ElementProfile("Cobalt", "Co", "27", "58.93319", "Transition metal", "Solid", "1735", "Georg Brandt"),
            new ElementProfile("Nickel", "Ni", "28", "58.693", "Transition metal", "Solid", "1751", "Axel Fredrik Cronstedt"),
            new ElementProfile("Copper", "Cu", "29", "63.55", "Transition metal", "Solid", "Ancient", "Known since antiquity"),
            new ElementProfile("Zinc", "Zn", "30", "65.4", "Transition metal", "Solid", "1746", "Andreas Sigismund Marggraf"),
            new ElementProfile("Gallium", "Ga", "31", "69.723", "Post-transition metal", "Solid", "1875", "Lecoq de Boisbaudran"),
            new ElementProfile("Germanium", "Ge", "32", "72.63", "Metalloid", "Solid", "1886", "Clemens Winkler"),
            new ElementProfile("Arsenic", "As", "33", "74.92159", "Metalloid", "Solid", "Ancient", "Known since antiquity"),
            new ElementProfile("Selenium", "Se", "34", "78.97", "Nonmetal", "Solid", "1817", "Jöns Jakob Berzelius"),
            new ElementProfile("Bromine", "Br", "35", "79.9", "Halogen", "Liquid", "1826", "Antoine Jérôme Balard"),
            new ElementProfile("Krypton", "Kr", "36", "83.8", "Noble gas", "Gas", "1898", "William Ramsay and Morris Travers"),
            new ElementProfile("Rubidium", "Rb", "37", "85.468", "Alkali metal", "Solid", "1861", "Robert Bunsen and Gustav Kirchhoff"),
            new ElementProfile("Strontium", "Sr", "38", "87.62", "Alkaline earth metal", "Solid", "1790", "William Cruickshank"),
            new ElementProfile("Yttrium", "Y", "39", "88.90584", "Transition metal", "Solid", "1794", "Johan Gadolin"),
            new ElementProfile("Zirconium", "Zr", "40", "91.22", "Transition metal", "Solid", "1789", "Martin Heinrich Klaproth"),
            new ElementProfile("Niobium", "Nb", "41", "92.90637", "Transition metal", "Solid", "1801", "Charles Hatchett"),
            new ElementProfile("Molybdenum", "Mo", "42", "95.95", "Transition metal", "Solid", "1778", "Carl Wilhelm Scheele"),
            new ElementProfile("Technetium", "Tc", "43", "96.90636", "Transition metal", "Solid", "1937", "Carlo Perrier and Emilio Segrè"),
            new ElementProfile("Ruthenium", "Ru", "44", "101.1", "Transition metal", "Solid", "1844", "Karl Ernst Claus"),
            new ElementProfile("Rhodium", "Rh", "45", "102.9055", "Transition metal", "Solid", "1803", "William Hyde Wollaston"),
            new ElementProfile("Palladium", "Pd", "46", "106.42", "Transition metal", "Solid", "1803", "William Hyde Wollaston"),
            new ElementProfile("Silver", "Ag", "47", "107.868", "Transition metal", "Solid", "Ancient", "Known since antiquity"),
            new ElementProfile("Cadmium", "Cd", "48", "112.41", "Transition metal", "Solid", "1817", "Friedrich Stromeyer"),
            new ElementProfile("Indium", "In", "49", "114.818", "Post-transition metal", "Solid", "1863", "Ferdinand Reich and Hieronymous Theodor Richter"),
            new ElementProfile("Tin", "Sn", "50", "118.71", "Post-transition metal", "Solid", "Ancient", "Known since antiquity"),
            new ElementProfile("Antimony", "Sb", "51", "121.76", "Metalloid", "Solid", "Ancient", "Known since antiquity"),
            new ElementProfile("Tellurium", "Te", "52", "127.6", "Metalloid", "Solid", "1782", "Franz-Joseph Müller von Reichenstein"),
            new ElementProfile("Iodine", "I", "53", "126.9045", "Halogen", "Solid", "1811", "Bernard Courtois"),
            new ElementProfile("Xenon", "Xe", "54", "131.29", "Noble gas", "Gas", "1898", "William Ramsay and Morris Travers"),
            new ElementProfile("Cesium", "Cs", "55", "132.905452", "Alkali metal", "Solid", "1860", "Robert Bunsen and Gustav Kirchhoff"),
            new ElementProfile("Barium", "Ba", "56", "137.33", "Alkaline earth metal", "Solid", "1772", "Carl Wilhelm Scheele"),
            new ElementProfile("Lanthanum", "La", "57", "138.9055", "Lanthanide", "Solid", "1839", "Carl Gustaf Mosander"),
            new ElementProfile("Cerium", "Ce", "58", "140.116", "Lanthanide", "Solid", "1803", "Martin Heinrich Klaproth, Jöns Jakob Berzelius and Wilhelm Hisinger"),
            new ElementProfile("Praseodymium", "Pr", "59", "140.90766", "Lanthanide", "Solid", "1885", "Carl Auer von Welsbach"),
            new ElementProfile("Neodymium", "Nd", "60", "144.24", "Lanthanide", "Solid", "1885", "Carl Auer von Welsbach"),
            new ElementProfile("Promethium", "Pm", "61", "144.91276", "Lanthanide", "Solid", "1945", "Jacob A. Marinsky, Lawrence E. Glendenin and Charles D. Coryell"),
            new ElementProfile("Samarium", "Sm", "62", "150.4", "Lanthanide", "Solid", "1879", "Lecoq de Boisbaudran"),
            new ElementProfile("Europium", "Eu", "63", "151.964", "Lanthanide", "Solid", "1901", "Eugène-Anatole Demarçay"),
            new ElementProfile("Gadolinium", "Gd", "64", "157.2", "Lanthanide", "Solid", "1880", "Jean Charles Galissard de Marignac"),
            new ElementProfile("Terbium", "Tb", "65", "158.92535", "Lanthanide", "Solid", "1843", "Carl Gustaf Mosander"),
            new ElementProfile("Dysprosium", "Dy", "66", "162.5", "Lanthanide", "Solid", "1886", "Lecoq de Boisbaudran"),
            new ElementProfile("Holmium", "Ho", "67", "164.93033", "Lanthanide", "Solid", "1878", "Per Teodor Cleve"),
            new ElementProfile("Erbium", "Er", "68", "167.26", "Lanthanide", "Solid", "1843", "Carl Gustaf Mosander"),
            new ElementProfile("Thulium", "Tm", "69", "168.93422", "Lanthanide", "Solid", "1879", "Per Teodor Cleve"),
            new ElementProfile("Ytterbium", "Yb", "70", "173.05", "Lanthanide", "Solid", "1878", "Jean Charles Galissard de Marignac"),
            new ElementProfile("Lutetium", "Lu", "71", "174.9668", "Lanthanide", "Solid", "1907", "Georges Urbain"),
            new ElementProfile("Hafnium", "Hf", "72", "178.49", "Transition metal", "Solid", "1923", "Dirk Coster and George de Hevesy"),
            new ElementProfile("Tantalum", "Ta", "73", "180.9479", "Transition metal", "Solid", "1802", "Anders Gustaf Ekeberg"),
            new ElementProfile("Tungsten", "W", "74", "183.84", "Transition metal", "Solid", "1783", "Juan José and Fausto Elhuyar"),
            new ElementProfile("Rhenium", "Re", "75", "186.207", "Transition metal", "Solid", "1925", "Walter Noddack, Ida Noddack and Otto Berg"),
            new ElementProfile("Osmium", "Os", "76", "190.2", "Transition metal", "Solid", "1803", "Smithson Tennant"),
            new ElementProfile("Iridium", "Ir", "77", "192.22", "Transition metal", "Solid", "1803", "Smithson Tennant"),
            new ElementProfile("Platinum", "Pt", "78", "195.08", "Transition metal", "Solid", "1735", "Antonio de Ulloa"),
            new ElementProfile("Gold", "Au", "79", "196.96657", "Transition metal", "Solid", "Ancient", "Known since antiquity"),
            new ElementProfile("Mercury", "Hg", "80", "200.59", "Transition metal", "Liquid", "Ancient", "Known since antiquity"),
            new ElementProfile("Thallium", "Tl", "81", "204.383", "Post-transition metal", "Solid", "1861", "William Crookes"),
            new ElementProfile("Lead", "Pb", "82", "207.0", "Post-transition metal", "Solid", "Ancient", "Known since antiquity"),
            new ElementProfile("Bismuth", "Bi", "83", "208.9804", "Post-transition metal", "Solid", "1753", "Claude François Geoffroy"),
            new ElementProfile("Polonium", "Po", "84", "208.98243", "Metalloid", "Solid", "1898", "Marie and Pierre Curie"),
            new ElementProfile("Astatine", "At", "85", "209.98715", "Halogen", "Solid", "1940", "Dale R. Corson, Kenneth Ross MacKenzie and Emilio Segrè"),
            new ElementProfile("Radon", "Rn", "86", "222.01758", "Noble gas", "Gas", "1900", "Friedrich Ernst Dorn"),
            new ElementProfile("Francium", "Fr", "87", "223.01973", "Alkali metal", "Solid", "1939", "Marguerite Perey"),
            new ElementProfile("Radium", "Ra", "88", "226.02541", "Alkaline earth metal", "Solid", "1898", "Marie and Pierre Curie"),
            new ElementProfile("Actinium", "Ac", "89", "227.02775", "Actinide", "Solid", "1899", "André-Louis Debierne"),
            new ElementProfile("Thorium", "Th", "90", "232.038", "Actinide", "Solid", "1828", "Jöns Jakob Berzelius"),
            new ElementProfile("Protactinium", "Pa", "91", "231.03588", "Actinide", "Solid", "1913", "Kasimir Fajans and Oswald Helmuth Göhring"),
            new ElementProfile("Uranium", "U", "92", "238.0289", "Actinide", "Solid", "1789", "Martin Heinrich Klaproth"),
            new ElementProfile("Neptunium", "Np", "93", "237.048172", "Actinide", "Solid", "1940", "Edwin McMillan and Philip Abelson"),
            new ElementProfile("Plutonium", "Pu", "94", "244.0642", "Actinide", "Solid", "1940", "Glenn T. Seaborg, Arthur Wahl, Joseph W. Kennedy and Edwin McMillan"),
            new ElementProfile("Americium", "Am", "95", "243.06138", "Actinide", "Solid", "1944", "Glenn T. Seaborg, Ralph A. James, Leon O. Morgan and Albert Ghiorso"),
            new ElementProfile("Curium", "Cm", "96", "247.07035", "Actinide", "Solid", "1944", "Glenn T. Seaborg, Ralph A. James and Albert Ghiorso"),
            new ElementProfile("Berkelium", "Bk", "97", "247.07031", "Actinide", "Solid", "1949", "Lawrence Berkeley National Laboratory"),
            new ElementProfile("Californium", "Cf", "98", "251.07959", "Actinide", "Solid", "1950", "Lawrence Berkeley National Laboratory"),
            new ElementProfile("Einsteinium", "Es", "99", "252.083", "Actinide", "Solid", "1952", "Lawrence Berkeley National Laboratory"),
            new ElementProfile("Fermium", "Fm", "100", "257.09511", "Actinide", "Solid", "1952", "Lawrence Berkeley National Laboratory"),
            new ElementProfile("Mendelevium", "Md", "101", "258.09843", "Actinide", "Solid", "1955", "Lawrence Berkeley National Laboratory"),
            new ElementProfile("Nobelium", "No", "102", "259.101", "Actinide", "Solid", "1966", "Joint Institute for Nuclear Research"),
            new ElementProfile("Lawrencium", "Lr", "103", "266.12", "Actinide", "Solid", "1961", "Lawrence Berkeley National Laboratory"),
            new ElementProfile("Rutherfordium", "Rf", "104", "267.122", "Transition metal", "Unknown", "1964", "Joint Institute for Nuclear Research"),
            new ElementProfile("Dubnium", "Db", "105", "268.126", "Transition metal", "Unknown", "1967", "Joint Institute for Nuclear Research"),
            new ElementProfile("Seaborgium", "Sg", "106", "269.128", "Transition metal", "Unknown", "1974", "Lawrence Berkeley National Laboratory"),
            new ElementProfile("Bohrium", "Bh", "107", "270.133", "Transition metal", "Unknown", "1981", "Gesellschaft für Schwerionenforschung"),
            new ElementProfile("Hassium", "Hs", "108", "269.1336", "Transition metal", "Unknown", "1984", "Gesellschaft für Schwerionenforschung"),
            new ElementProfile("Meitnerium", "Mt", "109", "277.154", "Transition metal", "Unknown", "1982", "Gesellschaft für Schwerionenforschung"),
            new ElementProfile("Darmstadtium", "Ds", "110", "282.166", "Transition metal", "Unknown", "1994", "Gesellschaft für Schwerionenforschung"),
            new ElementProfile("Roentgenium", "Rg", "111", "282.169", "Transition metal", "Unknown", "1994", "Gesellschaft für Schwerionenforschung"),
            new ElementProfile("Copernicium", "Cn", "112", "286.179", "Transition metal", "Unknown", "1996", "Gesellschaft für Schwerionenforschung"),
            new ElementProfile("Nihonium", "Nh", "113", "286.182", "Post-transition metal", "Unknown", "2004", "RIKEN"),
            new ElementProfile("Flerovium", "Fl", "114", "290.192", "Post-transition metal", "Unknown", "1998", "Joint Institute for Nuclear Research"),
            new ElementProfile("Moscovium", "Mc", "115", "290.196", "Post-transition metal", "Unknown", "2003", "Joint Institute for Nuclear Research"),
            new ElementProfile("Livermorium", "Lv", "116", "293.205", "Post-transition metal", "Unknown", "2000", "Joint Institute for Nuclear Research and Lawrence Livermore National Laboratory"),
            new ElementProfile("Tennessine", "Ts", "117", "294.211", "Halogen", "Unknown", "2010", "Joint Institute for Nuclear Research, Lawrence Livermore National Laboratory and Oak Ridge National Laboratory"),
            new ElementProfile("Oganesson", "Og", "118", "295.216", "Noble gas", "Unknown", "2006", "Joint Institute for Nuclear Research and Lawrence Livermore National Laboratory")
    };

    /**
     * Species rows: common and scientific name, kingdom, class, habitat, diet, lifespan in years,
     * conservation status and range. Lifespan is text and may be a single number, a range such as
     * 60-70, or a word, so it cannot be parsed as a number without checks.
     */
    private static final SpeciesProfile[] SPECIES = {
            new SpeciesProfile("African bush elephant", "Loxodonta africana", "Animalia", "Mammalia", "Savanna and woodland", "Herbivore", "60-70", "Endangered", "Africa"),
            new SpeciesProfile("Blue whale", "Balaenoptera musculus", "Animalia", "Mammalia", "Open ocean", "Carnivore", "70-90", "Endangered", "Worldwide oceans"),
            new SpeciesProfile("Giant panda", "Ailuropoda melanoleuca", "Animalia", "Mammalia", "Temperate mountain forest", "Herbivore", "20", "Vulnerable", "Asia"),
            new SpeciesProfile("Peregrine falcon", "Falco peregrinus", "Animalia", "Aves", "Cliffs and urban landscapes", "Carnivore", "15", "Least Concern", "Worldwide"),
            new SpeciesProfile("Emperor penguin", "Aptenodytes forsteri", "Animalia", "Aves", "Antarctic sea ice", "Carnivore", "20", "Near Threatened", "Antarctica"),
            new SpeciesProfile("Green sea turtle", "Chelonia mydas", "Animalia", "Reptilia", "Tropical and subtropical seas", "Herbivore", "60-70", "Endangered", "Worldwide oceans"),
            new SpeciesProfile("Monarch butterfly", "Danaus plexippus", "Animalia", "Insecta", "Meadow and open woodland", "Herbivore", "0.5", "Endangered", "North America"),
            new SpeciesProfile("Western honey bee", "Apis mellifera", "Animalia", "Insecta", "Meadow, woodland and managed hives", "Herbivore", "0.1", "Data Deficient", "Worldwide"),
            new SpeciesProfile("Common octopus", "Octopus vulgaris", "Animalia", "Cephalopoda", "Coastal seabed", "Carnivore", "1-2", "Least Concern", "Worldwide oceans"),
            new SpeciesProfile("Axolotl", "Ambystoma mexicanum", "Animalia", "Amphibia", "Freshwater lakes and canals", "Carnivore", "10-15", "Critically Endangered", "North America"),
            new SpeciesProfile("Giant sequoia", "Sequoiadendron giganteum", "Plantae", "Pinopsida", "Montane coniferous forest", "Photosynthetic", "3000", "Endangered", "North America"),
            new SpeciesProfile("English oak", "Quercus robur", "Plantae", "Magnoliopsida", "Temperate deciduous forest", "Photosynthetic", "1000", "Least Concern", "Europe"),
            new SpeciesProfile("Sunflower", "Helianthus annuus", "Plantae", "Magnoliopsida", "Grassland and cultivated fields", "Photosynthetic", "1", "Least Concern", "North America"),
            new SpeciesProfile("Fly agaric", "Amanita muscaria", "Fungi", "Agaricomycetes", "Temperate and boreal forest", "Decomposer", "Seasonal", "Not Evaluated", "Northern Hemisphere"),
            new SpeciesProfile("Baker's yeast", "Saccharomyces cerevisiae", "Fungi", "Saccharomycetes", "Sugar-rich organic substrates", "Saprotroph", "Variable", "Not Evaluated", "Worldwide")
    };

    /**
     * Material rows: name, category, density, melting point, thermal conductivity, electrical
     * conductivity in e-notation text, hardness with its scale named in the text, and typical use,
     * with units given by the MaterialProfile component names. Some melting-point cells are empty
     * strings and are returned as such, not as null.
     */
    private static final MaterialProfile[] MATERIALS = {
            new MaterialProfile("Structural steel", "Metal alloy", "7850", "1370-1510", "50", "6.0e6", "4-8 Mohs", "Buildings, bridges and machinery"),
            new MaterialProfile("Aluminium 6061", "Metal alloy", "2700", "582-652", "167", "2.5e7", "2.75 Brinell equivalent", "Aircraft structures and extrusions"),
            new MaterialProfile("Copper", "Metal", "8960", "1084.6", "401", "5.96e7", "3 Mohs", "Electrical wiring and heat exchangers"),
            new MaterialProfile("Titanium Grade 5", "Metal alloy", "4430", "1604-1660", "6.7", "5.8e5", "36 HRC", "Aerospace and medical implants"),
            new MaterialProfile("Borosilicate glass", "Ceramic glass", "2230", "820", "1.2", "1.0e-11", "5.5 Mohs", "Laboratory glassware and cookware"),
            new MaterialProfile("Portland concrete", "Cementitious composite", "2400", "", "1.7", "0.01", "Variable", "Buildings and infrastructure"),
            new MaterialProfile("Silicon", "Metalloid", "2330", "1414", "149", "1.56e-3", "6.5 Mohs", "Semiconductors and solar cells"),
            new MaterialProfile("PTFE", "Fluoropolymer", "2200", "327", "0.25", "1.0e-16", "Shore D 50-65", "Low-friction coatings and seals"),
            new MaterialProfile("Carbon-fibre composite", "Fibre composite", "1600", "", "6", "1.0e4", "Variable", "Aircraft, bicycles and motorsport"),
            new MaterialProfile("Silicon carbide", "Technical ceramic", "3210", "2730", "120", "1.0e3", "9.5 Mohs", "Abrasives and power electronics"),
            new MaterialProfile("Oak", "Natural polymer composite", "700", "", "0.17", "1.0e-14", "3.7 Janka kN", "Furniture and flooring"),
            new MaterialProfile("Graphene", "Carbon nanomaterial", "2260", "3652", "3000", "1.0e8", "Very high", "Sensors, composites and research electronics")
    };

    /**
     * Star rows: name, spectral type, distance in light years, constellation, then mass and radius
     * relative to the Sun, surface temperature in kelvin and luminosity relative to the Sun, as
     * named by StarProfile.
     */
    private static final StarProfile[] STARS = {
            new StarProfile("Sun", "G2V", "0.0000158", "", "1.00", "1.00", "5772", "1.00"),
            new StarProfile("Sirius", "A1V", "8.60", "Canis Major", "2.06", "1.71", "9940", "25.4"),
            new StarProfile("Betelgeuse", "M1-2 Ia-ab", "642.5", "Orion", "16.5", "764", "3500", "126000"),
            new StarProfile("Rigel", "B8 Ia", "860", "Orion", "21", "78.9", "12100", "120000"),
            new StarProfile("Vega", "A0V", "25.0", "Lyra", "2.14", "2.36", "9602", "40.1"),
            new StarProfile("Proxima Centauri", "M5.5Ve", "4.25", "Centaurus", "0.122", "0.154", "3042", "0.0017"),
            new StarProfile("Polaris", "F7 Ib", "447.6", "Ursa Minor", "5.4", "37.5", "6015", "1260"),
            new StarProfile("Alpha Centauri A", "G2V", "4.37", "Centaurus", "1.08", "1.22", "5790", "1.52"),
            new StarProfile("Antares", "M1.5 Iab-Ib", "550", "Scorpius", "12", "680", "3660", "76000"),
            new StarProfile("TRAPPIST-1", "M8V", "40.7", "Aquarius", "0.089", "0.121", "2566", "0.00055")
    };

    /**
     * Planet rows: distance from the Sun in AU, diameter in km, mass in kg as e-notation text, day
     * length in Earth days, moon count, type, and average, maximum and minimum temperature in °C.
     */
    private static final PlanetProfile[] PLANETS = {
            new PlanetProfile("Mercury", "0.387", "4879", "3.30e23", "58.6", "0", "Terrestrial", "167", "430", "-180"),
            new PlanetProfile("Venus", "0.723", "12104", "4.87e24", "243", "0", "Terrestrial", "464", "465", "465"),
            new PlanetProfile("Earth", "1.000", "12742", "5.97e24", "0.997", "1", "Terrestrial", "15", "58", "-89"),
            new PlanetProfile("Mars", "1.524", "6779", "6.42e23", "1.026", "2", "Terrestrial", "-65", "20", "-153"),
            new PlanetProfile("Jupiter", "5.203", "139820", "1.90e27", "0.414", "95", "Gas giant", "-110", "-108", "-160"),
            new PlanetProfile("Saturn", "9.537", "116460", "5.68e26", "0.444", "146", "Gas giant", "-140", "-139", "-189"),
            new PlanetProfile("Uranus", "19.191", "50724", "8.68e25", "0.718", "28", "Ice giant", "-195", "-197", "-224"),
            new PlanetProfile("Neptune", "30.069", "49244", "1.02e26", "0.671", "16", "Ice giant", "-200", "-201", "-218")
    };

    /**
     * SI unit rows: quantity, unit name, symbol, expression in base units and conversion factor.
     * Every row has factor 1, so conversionfactor lookups answer 1 for whichever unit is picked.
     */
    private static final UnitProfile[] UNITS = {
            new UnitProfile("Length", "metre", "m", "metre", "1"),
            new UnitProfile("Mass", "kilogram", "kg", "kilogram", "1"),
            new UnitProfile("Time", "second", "s", "second", "1"),
            new UnitProfile("Electric current", "ampere", "A", "ampere", "1"),
            new UnitProfile("Temperature", "kelvin", "K", "kelvin", "1"),
            new UnitProfile("Amount of substance", "mole", "mol", "mole", "1"),
            new UnitProfile("Luminous intensity", "candela", "cd", "candela", "1"),
            new UnitProfile("Force", "newton", "N", "kg·m·s⁻²", "1"),
            new UnitProfile("Pressure", "pascal", "Pa", "kg·m⁻¹·s⁻²", "1"),
            new UnitProfile("Energy", "joule", "J", "kg·m²·s⁻²", "1"),
            new UnitProfile("Power", "watt", "W", "kg·m²·s⁻³", "1"),
            new UnitProfile("Frequency", "hertz", "Hz", "s⁻¹", "1"),
            new UnitProfile("Electric charge", "coulomb", "C", "A·s", "1"),
            new UnitProfile("Voltage", "volt", "V", "kg·m²·s⁻³·A⁻¹", "1"),
            new UnitProfile("Resistance", "ohm", "Ω", "kg·m²·s⁻³·A⁻²", "1")
    };

    /**
     * Each context builds its own vehicle and financial contexts when it is created, and valueFor
     * forwards those namespaces to them with the normalized path.
     */
    private final VehiclesGenContext vehicles = VehiclesGenContext.generate();
    private final FinancialGenContext financials = FinancialGenContext.generate();

    /**
     * Every selection below is fixed at construction and all fields are final, so a context
     * answers the same value for the same path for its whole life.
     */
    private final RefrigeratorProfile refrigerator;
    private final WashingMachineProfile washingMachine;
    private final OvenProfile oven;
    private final VacuumProfile vacuum;
    private final CoffeeMakerProfile coffeeMaker;
    private final GarmentProfile jeans;
    private final GarmentProfile jacket;
    private final ShoeProfile shoes;
    /**
     * Waist and inseam are drawn once, so the jeans size, waist and inseam lookups stay consistent
     * with each other.
     */
    private final String jeansWaist;
    private final String jeansInseam;
    /**
     * Letter size from XS to XXL, used as the size of the jacket.
     */
    private final String clothingSize;
    private final String shoeSizeEu;

    /**
     * One row of each reference catalogue; bank and industry also feed the codes namespace.
     */
    private final CountryProfile country;
    private final BankProfile bank;
    private final IndustryProfile industry;
    private final ElementProfile element;
    private final SpeciesProfile species;
    private final MaterialProfile material;
    private final StarProfile star;
    private final PlanetProfile planet;
    private final UnitProfile unit;

    /**
     * Generated identifiers; iban is built from accountNumber and sortCode, and several codes
     * lookups derive further numbers by hashing sku, lei, icd10 and containerCode.
     */
    private final String iban;
    private final String accountNumber;
    private final String sortCode;
    private final String routingNumber;
    private final String ean13;
    private final String upc;
    private final String isbn13;
    private final String sku;
    private final String lei;
    private final String duns;
    private final String containerCode;
    private final String icd10;
    /**
     * Plain decimal text with at most three fractional digits, drawn without regard to the chosen
     * unit.
     */
    private final String measurementValue;
    /**
     * VAT numbers keyed by lower-case country name and two-letter key, plus selected,
     * selectedcountry and selectedcountrycode entries built in generateVatNumbers.
     */
    private final Map<String, String> vatNumbers;

    /**
     * Draws every value once from the given generator; no seed is stored, so two contexts are
     * unrelated and a context cannot be regenerated later.
     */
    private ThingsGenContext(ThreadLocalRandom random) {
        this.refrigerator = pick(random, REFRIGERATORS);
        this.washingMachine = pick(random, WASHING_MACHINES);
        this.oven = pick(random, OVENS);
        this.vacuum = pick(random, VACUUMS);
        this.coffeeMaker = pick(random, COFFEE_MAKERS);
        this.jeans = pick(random, JEANS);
        this.jacket = pick(random, JACKETS);
        this.shoes = pick(random, SHOES);
        // nextInt with two bounds excludes the upper one, so waist is 26 to 42, inseam 28 to 36
        // and EU shoe size 36 to 47.
        this.jeansWaist = Integer.toString(random.nextInt(26, 43));
        this.jeansInseam = Integer.toString(random.nextInt(28, 37));
        // The letter-size array is built afresh for each construction; only jackets read the
        // result.
        this.clothingSize = pick(random, new String[] {"XS", "S", "M", "L", "XL", "XXL"});
        this.shoeSizeEu = Integer.toString(random.nextInt(36, 48));

        // Reference rows are picked independently of each other and of the product rows, so the
        // chosen country need not match the bank's country or any product's origin.
        this.country = pick(random, COUNTRIES);
        this.bank = pick(random, BANKS);
        this.industry = pick(random, INDUSTRIES);
        this.element = pick(random, ELEMENTS);
        this.species = pick(random, SPECIES);
        this.material = pick(random, MATERIALS);
        this.star = pick(random, STARS);
        this.planet = pick(random, PLANETS);
        this.unit = pick(random, UNITS);

        // Account number and sort code must exist before generateIban slices them into the BBAN,
        // and bank must be picked first because its layout key chooses that slicing.
        this.accountNumber = randomDigits(random, 10);
        this.sortCode = randomDigits(random, 6);
        // The routing number is drawn independently of the bank row; only its own check digit ties
        // its digits together.
        this.routingNumber = generateRoutingNumber(random);
        this.iban = generateIban(random, bank, accountNumber, sortCode);
        // Each GS1 code is its data digits plus one computed check digit: 12 digits to 13 for EAN,
        // 11 to 12 for UPC, and 978 plus nine digits to 13 for ISBN.
        this.ean13 = appendGs1CheckDigit(randomDigits(random, 12));
        this.upc = appendGs1CheckDigit(randomDigits(random, 11));
        this.isbn13 = appendGs1CheckDigit("978" + randomDigits(random, 9));
        // The SKU suffix uses the reduced alphabet from randomUpperAlnum; productCodeValue later
        // hashes this whole string to pick an HS code.
        this.sku = "SKU-" + randomUpperAlnum(random, 10);
        // The LEI also seeds the company-number lookup, and the container code seeds the tracking
        // and SSCC lookups, so those derived values follow these stored strings.
        this.lei = generateLei(random);
        // DUNS is nine independent random digits with no check digit.
        this.duns = randomDigits(random, 9);
        this.containerCode = generateContainerCode(random);
        // The ICD-10 code comes from a fixed list; the medical lookup derives its SNOMED-style
        // number from this string, so both stay paired for the context.
        this.icd10 = pick(random, new String[] {
                "A09", "B34.9", "E11.9", "I10", "J45.909",
                "K21.9", "M54.5", "R51.9", "S93.409A", "Z00.00"});
        // The upper bound 10_000 is exclusive. Rounding to three places, stripping trailing zeros
        // and printing plainly: 1234.5678 gives 1234.568, while 100.0004 rounds to 100.000, strips
        // to 1E+2, and toPlainString prints 100 rather than scientific notation.
        this.measurementValue = BigDecimal.valueOf(random.nextDouble(0.001, 10_000))
                .setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        this.vatNumbers = generateVatNumbers(random);
    }

    /** Creates one immutable, session-consistent context. */
    public static ThingsGenContext generate() {
        // Uses the calling thread's ThreadLocalRandom; the instance keeps no reference to it
        // because all drawing happens inside the constructor.
        return new ThingsGenContext(ThreadLocalRandom.current());
    }

    /** Resolves a path such as {@code appliances.refrigerator.brand} within a namespace. */
    public String valueFor(String namespaceRaw, String pathRaw) {
        // Both inputs are normalized before matching, so valueFor("Household",
        // "Appliances..Refrigerator.Energy_Rating") becomes household and
        // appliances.refrigerator.energyrating and returns the fridge's energy rating. A null
        // namespace becomes an empty string and falls to the default branch.
        var namespace = normalizeSegment(namespaceRaw);
        var path = normalizePath(pathRaw);
        return switch (namespace) {
            case "vehicles" -> vehicles.valueForPath(path);
            // finance is accepted as an alias of financials and reaches the same context.
            case "financials", "finance" -> financials.valueForPath(path);
            case "household" -> householdValue(path);
            case "people" -> peopleValue(path);
            case "countries" -> countryValue(path);
            case "codes" -> codesValue(path);
            case "industries" -> industryValue(path);
            case "science" -> scienceValue(path);
            // Unknown namespaces yield null rather than an exception, leaving any fallback to the
            // caller.
            default -> null;
        };
    }

    /**
     * Strips at most one optional leading category prefix, then matches the appliance segment.
     * Each check includes the trailing dot, so a bare appliance name without a field returns null.
     * For appliances.oven.fueltype the prefix strip leaves oven.fueltype, and afterFirstDot leaves
     * fueltype for ovenValue.
     */
    private String householdValue(String pathRaw) {
        // Paths that start directly with the appliance name resolve the same way, because
        // stripPrefix returns them unchanged.
        var path = stripPrefix(pathRaw, "appliances.", "applicances.", "appliance.");
        if (path.startsWith("refrigerator.") || path.startsWith("refrigerators.")) {
            return refrigeratorValue(afterFirstDot(path));
        }
        if (path.startsWith("washingmachine.") || path.startsWith("washingmachines.")) {
            return washingMachineValue(afterFirstDot(path));
        }
        if (path.startsWith("oven.") || path.startsWith("ovens.")) {
            return ovenValue(afterFirstDot(path));
        }
        if (path.startsWith("vacuum.") || path.startsWith("vacuumcleaner.")
                || path.startsWith("vacuumcleaners.")) {
            return vacuumValue(afterFirstDot(path));
        }
        if (path.startsWith("coffeemaker.") || path.startsWith("coffeemakers.")
                || path.startsWith("coffee.") || path.startsWith("coffeemachine.")) {
            return coffeeMakerValue(afterFirstDot(path));
        }
        return null;
    }

    /**
     * Same scheme as householdValue for clothing: an optional clothes, clothing or apparel prefix,
     * then jeans, jacket(s) or shoe(s). Jeans pass true so garmentValue adds denim sizing, and
     * jackets pass false.
     */
    private String peopleValue(String pathRaw) {
        var path = stripPrefix(pathRaw, "clothes.", "clothing.", "apparel.");
        // Jeans is matched only in this spelling, while jacket and shoe also accept plural
        // segments.
        if (path.startsWith("jeans.")) {
            return garmentValue(jeans, afterFirstDot(path), true);
        }
        if (path.startsWith("jacket.") || path.startsWith("jackets.")) {
            return garmentValue(jacket, afterFirstDot(path), false);
        }
        if (path.startsWith("shoe.") || path.startsWith("shoes.")) {
            return shoeValue(afterFirstDot(path));
        }
        return null;
    }

    /**
     * Field names arrive lower-cased with underscores and hyphens removed, so each case lists
     * squashed spellings such as capacitylitres for capacity_litres. Unknown fields give null; the
     * other resolvers follow the same pattern.
     */
    private String refrigeratorValue(String field) {
        return switch (field) {
            case "manufacturer", "manufaturer", "brand", "make" -> refrigerator.manufacturer;
            case "model", "name" -> refrigerator.model;
            case "type", "style" -> refrigerator.type;
            case "capacitylitres", "capacityliters", "capacity" -> refrigerator.capacityLitres;
            case "freezercapacitylitres", "freezercapacityliters", "freezercapacity" -> refrigerator.freezerCapacityLitres;
            case "energyrating", "energyclass" -> refrigerator.energyRating;
            case "colour", "color", "finish" -> refrigerator.finish;
            case "feature", "features" -> refrigerator.feature;
            case "widthcm", "width" -> refrigerator.widthCm;
            case "countryoforigin", "origin", "country" -> refrigerator.countryOfOrigin;
            default -> null;
        };
    }

    /**
     * Capacity here means load in kg, unlike the fridge and oven resolvers where capacity means
     * litres.
     */
    private String washingMachineValue(String field) {
        return switch (field) {
            case "manufacturer", "manufaturer", "brand", "make" -> washingMachine.manufacturer;
            case "model", "name" -> washingMachine.model;
            case "type", "style" -> washingMachine.type;
            case "loadkg", "capacitykg", "capacity" -> washingMachine.loadKg;
            case "spinrpm", "spinspeedrpm", "spinspeed" -> washingMachine.spinRpm;
            case "energyrating", "energyclass" -> washingMachine.energyRating;
            case "colour", "color", "finish" -> washingMachine.colour;
            case "feature", "features" -> washingMachine.feature;
            case "countryoforigin", "origin", "country" -> washingMachine.countryOfOrigin;
            default -> null;
        };
    }

    /**
     * maxtempc and the longer temperature aliases all return the same Celsius text from the chosen
     * oven row.
     */
    private String ovenValue(String field) {
        return switch (field) {
            case "manufacturer", "manufaturer", "brand", "make" -> oven.manufacturer;
            case "model", "name" -> oven.model;
            case "type", "style" -> oven.type;
            case "capacitylitres", "capacityliters", "capacity" -> oven.capacityLitres;
            case "fueltype", "fuel", "powersource" -> oven.fuelType;
            case "maximumtemperaturec", "maxtemperaturec", "maxtempc" -> oven.maximumTemperatureC;
            case "colour", "color", "finish" -> oven.finish;
            case "feature", "features" -> oven.feature;
            case "countryoforigin", "origin", "country" -> oven.countryOfOrigin;
            default -> null;
        };
    }

    /**
     * bagless returns the catalogue text true or false, and runtime is returned exactly as stored.
     */
    private String vacuumValue(String field) {
        return switch (field) {
            case "manufacturer", "manufaturer", "brand", "make" -> vacuum.manufacturer;
            case "model", "name" -> vacuum.model;
            case "type", "style" -> vacuum.type;
            case "powerwatts", "powerw", "power" -> vacuum.powerWatts;
            case "bagless" -> vacuum.bagless;
            case "runtimeminutes", "runtime" -> vacuum.runtimeMinutes;
            case "colour", "color", "finish" -> vacuum.colour;
            case "countryoforigin", "origin", "country" -> vacuum.countryOfOrigin;
            default -> null;
        };
    }

    /**
     * Pressure and water capacity come back as catalogue text, with the unit implied by the longer
     * alias names.
     */
    private String coffeeMakerValue(String field) {
        return switch (field) {
            case "manufacturer", "manufaturer", "brand", "make" -> coffeeMaker.manufacturer;
            case "model", "name" -> coffeeMaker.model;
            case "type", "style" -> coffeeMaker.type;
            case "pressurebar", "pressure" -> coffeeMaker.pressureBar;
            case "watercapacitylitres", "watercapacityliters", "watercapacity" -> coffeeMaker.waterCapacityLitres;
            case "colour", "color", "finish" -> coffeeMaker.colour;
            case "feature", "features" -> coffeeMaker.feature;
            case "countryoforigin", "origin", "country" -> coffeeMaker.countryOfOrigin;
            default -> null;
        };
    }

    /**
     * Shared by jeans and jackets. With denim sizing, size combines the drawn waist and inseam, so
     * waist 32 and inseam 34 give W32 L34; without it, size is the letter size. Waist and inseam
     * return an empty string for jackets, not null, so a known but inapplicable field stays
     * distinguishable from an unknown one.
     */
    private String garmentValue(GarmentProfile garment, String field, boolean includeDenimSizing) {
        return switch (field) {
            case "manufacturer", "manufaturer", "brand", "make" -> garment.manufacturer;
            case "model", "name" -> garment.model;
            case "fit", "style" -> garment.fit;
            case "material", "fabric" -> garment.material;
            case "colour", "color", "wash" -> garment.colour;
            case "gender" -> garment.gender;
            case "countryoforigin", "origin", "country" -> garment.countryOfOrigin;
            case "size" -> includeDenimSizing ? "W" + jeansWaist + " L" + jeansInseam : clothingSize;
            case "waistinches", "waist" -> includeDenimSizing ? jeansWaist : "";
            case "inseaminches", "inseam", "leglength" -> includeDenimSizing ? jeansInseam : "";
            default -> null;
        };
    }

    /**
     * Size aliases return the drawn EU size, not a catalogue value, so the same shoe row can carry
     * different sizes in different contexts.
     */
    private String shoeValue(String field) {
        return switch (field) {
            case "manufacturer", "manufaturer", "brand", "make" -> shoes.manufacturer;
            case "model", "name" -> shoes.model;
            case "type", "style" -> shoes.type;
            case "material" -> shoes.material;
            case "colour", "color" -> shoes.colour;
            case "sizeeu", "eusize", "size" -> shoeSizeEu;
            case "countryoforigin", "origin", "country" -> shoes.countryOfOrigin;
            default -> null;
        };
    }

    /**
     * The country namespace has no sub-category, so the whole normalized path is the field name: a
     * path of currency_code becomes currencycode and returns the currency code, while any dotted
     * path matches nothing and yields null.
     */
    private String countryValue(String field) {
        return switch (field) {
            case "name", "country" -> country.name;
            case "capital", "capitalcity" -> country.capital;
            case "code", "countrycode", "alpha2", "iso2" -> country.alpha2;
            case "alpha3", "iso3" -> country.alpha3;
            case "continent" -> country.continent;
            case "currency", "currencyname" -> country.currency;
            case "currencycode" -> country.currencyCode;
            case "callingcode", "diallingcode", "dialingcode" -> country.callingCode;
            case "language", "officiallanguage" -> country.language;
            case "domain", "tld" -> country.domain;
            case "population" -> country.population;
            case "timezone" -> country.timezone;
            default -> null;
        };
    }

    /**
     * Dispatches on the first path segment. For vat, number and vatnumber return the selected
     * country's number, and country and countrycode return its name and prefix; any other field is
     * looked up directly, so vat.de or vat.germany return the German number and an unknown key
     * gives null from the map.
     */
    private String codesValue(String path) {
        if (path.startsWith("vat.")) {
            var field = afterFirstDot(path);
            if (field.equals("number") || field.equals("vatnumber")) return vatNumbers.get("selected");
            if (field.equals("country")) return vatNumbers.get("selectedcountry");
            if (field.equals("countrycode")) return vatNumbers.get("selectedcountrycode");
            return vatNumbers.get(field);
        }
        if (path.startsWith("bank.")) return bankCodeValue(afterFirstDot(path));
        if (path.startsWith("industry.")) return industryCodeValue(afterFirstDot(path));
        if (path.startsWith("product.")) return productCodeValue(afterFirstDot(path));
        if (path.startsWith("business.")) return businessCodeValue(afterFirstDot(path));
        if (path.startsWith("logistics.")) return logisticsCodeValue(afterFirstDot(path));
        // The SNOMED-style value is nine digits hashed from the stored ICD-10 code, so it is
        // recomputed on every call yet stays identical for this context.
        if (path.startsWith("medical.") || path.startsWith("healthcare.")) {
            return switch (afterFirstDot(path)) {
                case "icd10", "diagnosis" -> icd10;
                case "snomed", "snomedct" -> randomStableNumeric(icd10, 9);
                default -> null;
            };
        }
        return null;
    }

    /**
     * Name, country and BIC come from the chosen bank row, while account number, sort code and
     * routing number are generated values; account number and sort code are the same ones embedded
     * in the IBAN.
     */
    private String bankCodeValue(String field) {
        return switch (field) {
            case "name", "bankname" -> bank.name;
            case "country" -> bank.country;
            case "countrycode" -> bank.countryCode;
            case "iban" -> iban;
            case "bic", "swift", "swiftbic" -> bank.bic;
            case "accountnumber", "account" -> accountNumber;
            case "sortcode" -> sortCode;
            case "routingnumber", "abaroutingnumber" -> routingNumber;
            case "sic" -> industry.sic;
            default -> null;
        };
    }

    /**
     * isic is derived on demand from the stored NACE code through isicForNace; the other codes
     * read the industry row directly.
     */
    private String industryCodeValue(String field) {
        return switch (field) {
            case "sic" -> industry.sic;
            case "naics" -> industry.naics;
            case "nace" -> industry.nace;
            case "isic" -> isicForNace(industry.nace);
            default -> null;
        };
    }

    /** Maps the catalogue's NACE codes to ISIC classes; unknown codes give {@code 0000}. */
    private static String isicForNace(String nace) {
        // Each case maps one NACE value present in INDUSTRIES; for example the automotive row's
        // C29.10 gives 2910.
        return switch (nace) {
            case "C29.10" -> "2910";
            case "C30.30" -> "3030";
            case "C26.11" -> "2610";
            case "J58.29" -> "5820";
            case "K64.19" -> "6419";
            case "K65.12" -> "6512";
            case "Q86.10" -> "8610";
            case "C21.20" -> "2100";
            case "D35.11" -> "3510";
            case "B06.10" -> "0610";
            case "A01.11" -> "0111";
            case "C10.89" -> "1079";
            case "H49.41" -> "4923";
            case "J61.20" -> "6120";
            case "F41.20" -> "4100";
            default -> "0000";
        };
    }

    /**
     * hscode picks one of eight six-digit codes by hashing the SKU, so it is stable for the
     * context but chosen without reference to any product catalogue.
     */
    private String productCodeValue(String field) {
        return switch (field) {
            case "ean", "ean13", "gtin13" -> ean13;
            case "upc", "upca", "gtin12" -> upc;
            case "isbn", "isbn13" -> isbn13;
            case "sku" -> sku;
            case "hscode", "harmonizedcode" -> pickStable(sku,
                    new String[] {"020130", "090121", "420221", "610910", "847130",
                            "851713", "870323", "940360"});
            default -> null;
        };
    }

    /**
     * The company number is CO- plus eight digits hashed from the LEI, so it tracks this context's
     * LEI on every call.
     */
    private String businessCodeValue(String field) {
        return switch (field) {
            case "lei" -> lei;
            case "duns", "dunsnumber" -> duns;
            case "companynumber", "registrationnumber" -> "CO-" + randomStableNumeric(lei, 8);
            default -> null;
        };
    }

    /**
     * Tracking is TRK plus 15 digits hashed from the container code, and the SSCC is 17 hashed
     * digits plus a GS1 check digit. Both come from the same hash sequence cut to different
     * lengths, so the SSCC's first 15 digits equal the tracking digits.
     */
    private String logisticsCodeValue(String field) {
        return switch (field) {
            case "container", "containercode", "biccontainer" -> containerCode;
            case "tracking", "trackingnumber" -> "TRK" + randomStableNumeric(containerCode, 15);
            case "sscc", "sscc18" -> appendGs1CheckDigit(randomStableNumeric(containerCode, 17));
            default -> null;
        };
    }

    /**
     * Direct industry lookup by field name; unlike codes.industry it has no isic alias.
     */
    private String industryValue(String field) {
        return switch (field) {
            case "name", "industry" -> industry.name;
            case "sector" -> industry.sector;
            case "subsector" -> industry.subSector;
            case "sic" -> industry.sic;
            case "naics" -> industry.naics;
            case "nace" -> industry.nace;
            case "product", "output" -> industry.product;
            case "process" -> industry.process;
            case "material", "input" -> industry.material;
            case "occupation", "profession", "role" -> industry.occupation;
            case "metric", "kpi" -> industry.metric;
            default -> null;
        };
    }

    /** Accepts both singular and plural path aliases. */
    private String scienceValue(String path) {
        // Cuts everything up to the second dot to leave the field: in chemistry.element.symbol the
        // first dot is at index 9 and the second at 17, leaving symbol. The startsWith checks
        // guarantee both dots exist before indexOf is used.
        if (path.startsWith("chemistry.element.") || path.startsWith("chemistry.elements.")) {
            return elementValue(path.substring(path.indexOf('.', path.indexOf('.') + 1) + 1));
        }
        // biology.species. is the only prefix matched for species fields; other spellings fall
        // through to null.
        if (path.startsWith("biology.species.")) {
            return speciesValue(path.substring(path.indexOf('.', path.indexOf('.') + 1) + 1));
        }
        // Materials accepts two shapes, materials.material.density and materials.density. The
        // longer prefix is tested first in the ternary because afterFirstDot alone would leave
        // material.density, which materialValue does not match.
        if (path.startsWith("materials.material.") || path.startsWith("materials.")) {
            var field = path.startsWith("materials.material.")
                    ? path.substring("materials.material.".length())
                    : afterFirstDot(path);
            return materialValue(field);
        }
        // Stars and planets use the same second-dot cut as elements and accept singular or plural
        // segments.
        if (path.startsWith("astronomy.star.") || path.startsWith("astronomy.stars.")) {
            return starValue(path.substring(path.indexOf('.', path.indexOf('.') + 1) + 1));
        }
        if (path.startsWith("astronomy.planet.") || path.startsWith("astronomy.planets.")) {
            return planetValue(path.substring(path.indexOf('.', path.indexOf('.') + 1) + 1));
        }
        // units and measurement paths read the same unit row, so a measurement's unit, symbol and
        // quantity always match the units lookups in this context; only the numeric value is
        // separate.
        if (path.startsWith("units.")) return unitValue(afterFirstDot(path));
        if (path.startsWith("measurement.") || path.startsWith("measurements.")) {
            return switch (afterFirstDot(path)) {
                case "value" -> measurementValue;
                case "quantity" -> unit.quantity;
                case "unit", "unitname" -> unit.name;
                case "symbol" -> unit.symbol;
                default -> null;
            };
        }
        return null;
    }

    /**
     * number is an alias of atomicnumber and group an alias of category; every field returns
     * catalogue text.
     */
    private String elementValue(String field) {
        return switch (field) {
            case "name" -> element.name;
            case "symbol" -> element.symbol;
            case "atomicnumber", "number" -> element.atomicNumber;
            case "atomicweight", "weight" -> element.atomicWeight;
            case "category", "group" -> element.category;
            case "state", "phase" -> element.state;
            case "discoveryyear", "discovered" -> element.discoveryYear;
            case "discoveredby", "discoverer" -> element.discoveredBy;
            default -> null;
        };
    }

    /**
     * range returns the continent column and status the conservation status, both as stored text.
     */
    private String speciesValue(String field) {
        return switch (field) {
            case "commonname", "name" -> species.commonName;
            case "scientificname", "binomial" -> species.scientificName;
            case "kingdom" -> species.kingdom;
            case "class", "taxonomicclass" -> species.taxonomicClass;
            case "habitat" -> species.habitat;
            case "diet" -> species.diet;
            case "lifespanyears", "lifespan" -> species.lifespanYears;
            case "conservationstatus", "status" -> species.conservationStatus;
            case "continent", "range" -> species.continent;
            default -> null;
        };
    }

    /**
     * Long aliases carry the unit in the name, such as densitykgm3 from density_kg_m3 after
     * normalization; the short aliases return the same text.
     */
    private String materialValue(String field) {
        return switch (field) {
            case "name" -> material.name;
            case "category", "type" -> material.category;
            case "densitykgm3", "density" -> material.densityKgM3;
            case "meltingpointc", "meltingpoint" -> material.meltingPointC;
            case "thermalconductivitywmk", "thermalconductivity" -> material.thermalConductivityWmK;
            case "electricalconductivitysm", "electricalconductivity" -> material.electricalConductivitySm;
            case "hardness" -> material.hardness;
            case "commonuse", "use", "application" -> material.commonUse;
            default -> null;
        };
    }

    /**
     * type is an alias of spectraltype and distance of distancely; values are unparsed catalogue
     * text.
     */
    private String starValue(String field) {
        return switch (field) {
            case "name" -> star.name;
            case "spectraltype", "type" -> star.spectralType;
            case "distancely", "distance" -> star.distanceLy;
            case "constellation" -> star.constellation;
            case "masssolar", "mass" -> star.massSolar;
            case "radiussolar", "radius" -> star.radiusSolar;
            case "temperaturek", "temperature" -> star.temperatureK;
            case "luminositysolar", "luminosity" -> star.luminositySolar;
            default -> null;
        };
    }

    /**
     * type and category both give the planet type; temperature fields return Celsius text as
     * stored.
     */
    private String planetValue(String field) {
        return switch (field) {
            case "name" -> planet.name;
            case "distancefromsunau", "distanceau" -> planet.distanceFromSunAu;
            case "diameterkm", "diameter" -> planet.diameterKm;
            case "masskg", "mass" -> planet.massKg;
            case "daylengthearthdays", "daylength" -> planet.dayLengthEarthDays;
            case "moons", "mooncount" -> planet.moons;
            case "type", "category" -> planet.type;
            case "averagetemperaturec", "avgtempc" -> planet.averageTemperatureC;
            case "maximumtemperaturec", "maxtempc" -> planet.maximumTemperatureC;
            case "minimumtemperaturec", "mintempc" -> planet.minimumTemperatureC;
            default -> null;
        };
    }

    /**
     * definition, sibase and baseunit all return the base-unit expression, such as kg·m·s⁻² for
     * the newton row.
     */
    private String unitValue(String field) {
        return switch (field) {
            case "quantity", "dimension" -> unit.quantity;
            case "name", "unit" -> unit.name;
            case "symbol" -> unit.symbol;
            case "sibase", "baseunit", "definition" -> unit.siBase;
            case "conversionfactor", "factor" -> unit.conversionFactor;
            default -> null;
        };
    }

    /**
     * Builds one number per listed country and stores it under both its long name and its
     * two-letter key, so either lookup returns the identical string. Layouts differ by country:
     * nine digits for GB and DE, two reduced-alphabet characters plus nine digits for FR, eight
     * digits for FI, ten digits plus 01 for SE, nine digits, B and two digits for NL, eleven
     * digits for IT, and a letter plus eight digits for ES.
     */
    private static Map<String, String> generateVatNumbers(ThreadLocalRandom random) {
        var values = new LinkedHashMap<String, String>();
        values.put("uk", "GB" + randomDigits(random, 9));
        values.put("unitedkingdom", values.get("uk"));
        values.put("germany", "DE" + randomDigits(random, 9));
        values.put("de", values.get("germany"));
        values.put("france", "FR" + randomUpperAlnum(random, 2) + randomDigits(random, 9));
        values.put("fr", values.get("france"));
        values.put("finland", "FI" + randomDigits(random, 8));
        values.put("fi", values.get("finland"));
        values.put("sweden", "SE" + randomDigits(random, 10) + "01");
        values.put("se", values.get("sweden"));
        values.put("netherlands", "NL" + randomDigits(random, 9) + "B" + randomDigits(random, 2));
        values.put("nl", values.get("netherlands"));
        values.put("italy", "IT" + randomDigits(random, 11));
        values.put("it", values.get("italy"));
        values.put("spain", "ES" + randomLetters(random, 1) + randomDigits(random, 8));
        values.put("es", values.get("spain"));

        // One of the eight long-name keys becomes the selected entry; choices and the switch below
        // must list the same names, because the default branch labels any unmatched key as Spain.
        var choices = new String[] {"uk", "germany", "france", "finland", "sweden", "netherlands", "italy", "spain"};
        var selected = choices[random.nextInt(choices.length)];
        values.put("selected", values.get(selected));
        values.put("selectedcountry", switch (selected) {
            case "uk" -> "United Kingdom";
            case "germany" -> "Germany";
            case "france" -> "France";
            case "finland" -> "Finland";
            case "sweden" -> "Sweden";
            case "netherlands" -> "Netherlands";
            case "italy" -> "Italy";
            default -> "Spain";
        });
        // The country code is the first two characters of the chosen number, so it always agrees
        // with the number's prefix, for example GB for the uk entry.
        values.put("selectedcountrycode", values.get(selected).substring(0, 2));
        return values;
    }

    /**
     * Assembles a country-specific BBAN, then prefixes the country code and two check digits. gb
     * uses the bank code, the six-digit sort code and the first eight account digits; de uses
     * eight random digits plus the ten-digit account; fi uses six random digits plus eight account
     * digits; nl uses the bank code plus the full account. The default branch handles any other
     * layout key with 18 random characters.
     */
    private static String generateIban(
            ThreadLocalRandom random, BankProfile bank, String accountNumber, String sortCode) {
        var bban = switch (bank.ibanKind) {
            case "gb" -> bank.bankCode + sortCode + accountNumber.substring(0, 8);
            case "de" -> randomDigits(random, 8) + accountNumber;
            case "fi" -> randomDigits(random, 6) + accountNumber.substring(0, 8);
            case "nl" -> bank.bankCode + accountNumber;
            default -> randomUpperAlnum(random, 18);
        };
        // The check follows the mod-97 scheme: the BBAN is followed by the country code and 00,
        // letters become two-digit numbers (the GB part becomes 1611), and the check is 98 minus
        // the remainder. The remainder is 0 to 96, so the check is 2 to 98, and %02d pads a single
        // digit, printing 2 as 02.
        var rearranged = lettersToDigits(bban + bank.countryCode + "00");
        var check = 98 - mod97(rearranged);
        return bank.countryCode + String.format(Locale.ROOT, "%02d", check) + bban;
    }

    /**
     * Folds the decimal string one digit at a time and keeps only the remainder, so strings far
     * longer than a long can hold never overflow; the running value stays below 970. Input must
     * contain digits only, which lettersToDigits ensures. For 1611 the remainders run 1, 16, 64,
     * then 641 mod 97 = 59.
     */
    private static int mod97(String value) {
        var remainder = 0;
        for (var index = 0; index < value.length(); index++) {
            remainder = (remainder * 10 + (value.charAt(index) - '0')) % 97;
        }
        return remainder;
    }

    /**
     * Upper-cases with the root locale, then replaces each letter with its alphabet position plus
     * 10 (A=10, Z=35), appended as two decimal digits; digits pass through unchanged. G becomes 16
     * and B becomes 11, so GB becomes 1611.
     */
    private static String lettersToDigits(String value) {
        var out = new StringBuilder();
        for (var c : value.toUpperCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetter(c)) out.append(c - 'A' + 10);
            else out.append(c);
        }
        return out.toString();
    }

    /**
     * Eighteen reduced-alphabet characters plus two mod-97 check digits computed like the IBAN
     * check over the base followed by 00, giving a 20-character identifier.
     */
    private static String generateLei(ThreadLocalRandom random) {
        var base = randomUpperAlnum(random, 18);
        var check = 98 - mod97(lettersToDigits(base + "00"));
        return base + String.format(Locale.ROOT, "%02d", check);
    }

    /**
     * Eight random digits weighted 3, 7, 1 repeating, plus a ninth digit that brings the weighted
     * total, with weight 1 on that digit, to a multiple of 10. For 12345678 the sum is
     * 3+14+3+12+35+6+21+56 = 150, so the check is (10 - 0) % 10 = 0; the outer % 10 turns a
     * would-be 10 into 0.
     */
    private static String generateRoutingNumber(ThreadLocalRandom random) {
        var firstEight = randomDigits(random, 8);
        var sum = 0;
        var weights = new int[] {3, 7, 1, 3, 7, 1, 3, 7};
        for (var index = 0; index < firstEight.length(); index++) {
            sum += (firstEight.charAt(index) - '0') * weights[index];
        }
        return firstEight + ((10 - sum % 10) % 10);
    }

    /**
     * Three random letters, the letter U, six digits and a check digit. Each of the ten characters
     * gets a value and is weighted by 2 to the power of its position, 1 through 512, and the sum
     * mod 11 mod 10 becomes the last digit. For AAAU000000 the sum is 10·1 + 10·2 + 10·4 + 32·8 =
     * 326, and 326 mod 11 = 7, giving AAAU0000007; a remainder of 10 is written as 0.
     */
    private static String generateContainerCode(ThreadLocalRandom random) {
        var ownerAndCategory = randomLetters(random, 3) + "U";
        var serial = randomDigits(random, 6);
        var base = ownerAndCategory + serial;
        var sum = 0;
        for (var index = 0; index < base.length(); index++) {
            var value = Character.isDigit(base.charAt(index))
                    ? base.charAt(index) - '0'
                    : containerLetterValue(base.charAt(index));
            sum += value * (1 << index);
        }
        return base + (sum % 11 % 10);
    }

    /**
     * Numbers letters from 10 upward but skips each multiple of 11: A is 10, B is 12, K is 20 + 1
     * = 21, U is 30 + 2 = 32 and Z is 35 + 3 = 38. It is only called for letters A to Z.
     */
    private static int containerLetterValue(char c) {
        var value = c - 'A' + 10;
        return value + (value - 1) / 10;
    }

    /**
     * Weights alternate 3 and 1 starting from the rightmost data digit, and the check digit raises
     * the sum to a multiple of 10. For 12 the sum is 2·3 + 1·1 = 7, so the result is 123. Starting
     * from the right makes the same method correct for 11-, 12- and 17-digit inputs. Input must be
     * ASCII digits only.
     */
    private static String appendGs1CheckDigit(String digits) {
        var sum = 0;
        var weightThree = true;
        for (var index = digits.length() - 1; index >= 0; index--) {
            var digit = digits.charAt(index) - '0';
            sum += digit * (weightThree ? 3 : 1);
            weightThree = !weightThree;
        }
        return digits + ((10 - sum % 10) % 10);
    }

    /**
     * Builds a deterministic digit string of the requested length from the seed's hashCode. The
     * hash is widened to an unsigned value, then repeatedly stepped as value·1103515245 + 12345 in
     * wrapping 64-bit arithmetic, appending each unsigned decimal form until enough digits exist,
     * and the result is cut to length. A hash of 1 first gives 1103527590, so a length of 4 yields
     * 1103. A null seed is treated as an empty string.
     */
    private static String randomStableNumeric(String seed, int length) {
        var value = Integer.toUnsignedLong(Objects.toString(seed, "").hashCode());
        var out = new StringBuilder(length);
        while (out.length() < length) {
            value = value * 1103515245L + 12345L;
            out.append(Long.toUnsignedString(value));
        }
        return out.substring(0, length);
    }

    private static String pickStable(String seed, String[] values) {
        // floorMod keeps the index non-negative even when hashCode is negative, which the plain %
        // operator would not.
        var index = Math.floorMod(Objects.toString(seed, "").hashCode(), values.length);
        return values[index];
    }

    /**
     * Lower-cases with the root locale, splits on runs of dots, drops blank segments, normalizes
     * each and rejoins them with single dots. Thus " Appliances..Refrigerator.Energy_Rating "
     * becomes appliances.refrigerator.energyrating, and leading or trailing dots vanish. A null
     * value becomes an empty path.
     */
    private static String normalizePath(String value) {
        var parts = Objects.toString(value, "").trim().toLowerCase(Locale.ROOT).split("\\.+");
        var out = new StringBuilder();
        for (var part : parts) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append('.');
            out.append(normalizeSegment(part));
        }
        return out.toString();
    }

    /**
     * Removes only underscores and hyphens; inner spaces and other punctuation survive, so such
     * names match no case. The root locale keeps lower-casing free of locale-specific rules such
     * as the Turkish dotless i.
     */
    private static String normalizeSegment(String value) {
        return Objects.toString(value, "").trim().toLowerCase(Locale.ROOT)
                .replace("_", "").replace("-", "");
    }

    /**
     * Removes only the first listed prefix that matches and returns the input unchanged if none
     * match, letting callers accept paths with or without a category segment.
     */
    private static String stripPrefix(String value, String... prefixes) {
        for (var prefix : prefixes) {
            if (value.startsWith(prefix)) return value.substring(prefix.length());
        }
        return value;
    }

    /**
     * Returns the text after the first dot, or an empty string when there is none; an empty field
     * then matches no switch case, so the lookup yields null.
     */
    private static String afterFirstDot(String value) {
        var dot = value.indexOf('.');
        return dot < 0 ? "" : value.substring(dot + 1);
    }

    /**
     * Uniform choice over the array; the array must be non-empty, since nextInt(0) throws
     * IllegalArgumentException.
     */
    private static <T> T pick(ThreadLocalRandom random, T[] values) {
        return values[random.nextInt(values.length)];
    }

    /**
     * Digits are drawn independently, so leading zeros occur, and the result must stay a string
     * rather than be parsed as a number.
     */
    private static String randomDigits(ThreadLocalRandom random, int length) {
        var out = new StringBuilder(length);
        for (var index = 0; index < length; index++) out.append(random.nextInt(10));
        return out.toString();
    }

    /**
     * The alphabet leaves out I, O, Q, 0 and 1, giving 31 symbols; its letters are still converted
     * by lettersToDigits when the LEI check digits are computed.
     */
    private static String randomUpperAlnum(ThreadLocalRandom random, int length) {
        var alphabet = "ABCDEFGHJKLMNPRSTUVWXYZ23456789";
        var out = new StringBuilder(length);
        for (var index = 0; index < length; index++) {
            out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    /**
     * Full 26-letter alphabet, used where any capital letter is allowed, such as the container
     * owner letters and the Spanish VAT prefix letter.
     */
    private static String randomLetters(ThreadLocalRandom random, int length) {
        var alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        var out = new StringBuilder(length);
        for (var index = 0; index < length; index++) {
            out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    /**
     * Catalogue rows are string-only records, so resolvers return stored text directly; component
     * order must match the argument order used in the tables above.
     */
    private record RefrigeratorProfile(
            String manufacturer, String model, String type, String capacityLitres,
            String freezerCapacityLitres, String energyRating, String finish,
            String feature, String widthCm, String countryOfOrigin) {}

    private record WashingMachineProfile(
            String manufacturer, String model, String type, String loadKg, String spinRpm,
            String energyRating, String colour, String feature, String countryOfOrigin) {}

    private record OvenProfile(
            String manufacturer, String model, String type, String capacityLitres,
            String fuelType, String maximumTemperatureC, String finish,
            String feature, String countryOfOrigin) {}

    private record VacuumProfile(
            String manufacturer, String model, String type, String powerWatts,
            String bagless, String runtimeMinutes, String colour, String countryOfOrigin) {}

    private record CoffeeMakerProfile(
            String manufacturer, String model, String type, String pressureBar,
            String waterCapacityLitres, String colour, String feature, String countryOfOrigin) {}

    /**
     * Shared by jeans and jackets; it has no size component because sizes are drawn per context.
     */
    private record GarmentProfile(
            String manufacturer, String model, String fit, String material,
            String colour, String gender, String countryOfOrigin) {}

    private record ShoeProfile(
            String manufacturer, String model, String type, String material,
            String colour, String countryOfOrigin) {}

    private record CountryProfile(
            String name, String capital, String alpha2, String alpha3, String continent,
            String currency, String currencyCode, String callingCode, String language,
            String domain, String population, String timezone) {}

    /**
     * ibanKind must be one of the keys generateIban switches on, and bankCode is read only by the
     * gb and nl layouts.
     */
    private record BankProfile(
            String country, String countryCode, String name, String bic, String bankCode, String ibanKind) {}

    /**
     * nace also serves as the lookup key for isicForNace.
     */
    private record IndustryProfile(
            String name, String sector, String subSector, String sic, String naics,
            String nace, String product, String process, String material,
            String occupation, String metric) {}

    private record ElementProfile(
            String name, String symbol, String atomicNumber, String atomicWeight,
            String category, String state, String discoveryYear, String discoveredBy) {}

    private record SpeciesProfile(
            String commonName, String scientificName, String kingdom, String taxonomicClass,
            String habitat, String diet, String lifespanYears, String conservationStatus,
            String continent) {}

    private record MaterialProfile(
            String name, String category, String densityKgM3, String meltingPointC,
            String thermalConductivityWmK, String electricalConductivitySm,
            String hardness, String commonUse) {}

    private record StarProfile(
            String name, String spectralType, String distanceLy, String constellation,
            String massSolar, String radiusSolar, String temperatureK,
            String luminositySolar) {}

    private record PlanetProfile(
            String name, String distanceFromSunAu, String diameterKm, String massKg,
            String dayLengthEarthDays, String moons, String type,
            String averageTemperatureC, String maximumTemperatureC,
            String minimumTemperatureC) {}

    /**
     * siBase holds the base-unit expression returned by the sibase, baseunit and definition
     * lookups.
     */
    private record UnitProfile(
            String quantity, String name, String symbol, String siBase, String conversionFactor) {}
}
