/*
 * Builds one random snapshot of financial data at construction and hands back its values as
 * strings for a requested path. The private constructor is reached only through generate(). It
 * draws one row from each static table and derives FX quotes, an equity trading day, a bond,
 * commodity and crypto prices, a bank transaction, a balanced journal entry and a yearly
 * statement. Every figure is formatted into a final field at that point. valueForPath normalizes
 * the path, routes on its first segment to one switch per area, and returns null for any unknown
 * area or field. Nothing is drawn after construction, so repeated lookups on one instance give
 * identical text.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Immutable, coherent financial market and accounting attributes looked up by dotted path.
 */
public final class FinancialGenContext {

    /**
     * Each row ends with the value of one unit in US dollars. The constructor divides the base
     * row's value by the quote row's value to get the FX rate, so every cross rate comes from this
     * single column. The minor-unit column is only returned as text and never used to round any
     * amount, since money always formats to two places.
     */
    private static final CurrencyProfile[] CURRENCIES = {
            new CurrencyProfile("United States dollar", "USD", "840", "$", "2", "United States", "Federal Reserve", 1.0000),
            new CurrencyProfile("Euro", "EUR", "978", "€", "2", "Eurozone", "European Central Bank", 1.1600),
            new CurrencyProfile("Pound sterling", "GBP", "826", "£", "2", "United Kingdom", "Bank of England", 1.3500),
            new CurrencyProfile("Japanese yen", "JPY", "392", "¥", "0", "Japan", "Bank of Japan", 0.0067),
            new CurrencyProfile("Swiss franc", "CHF", "756", "CHF", "2", "Switzerland", "Swiss National Bank", 1.2500),
            new CurrencyProfile("Canadian dollar", "CAD", "124", "C$", "2", "Canada", "Bank of Canada", 0.7200),
            new CurrencyProfile("Australian dollar", "AUD", "036", "A$", "2", "Australia", "Reserve Bank of Australia", 0.6500),
            new CurrencyProfile("New Zealand dollar", "NZD", "554", "NZ$", "2", "New Zealand", "Reserve Bank of New Zealand", 0.6000),
            new CurrencyProfile("Chinese yuan", "CNY", "156", "¥", "2", "China", "People's Bank of China", 0.1390),
            new CurrencyProfile("Hong Kong dollar", "HKD", "344", "HK$", "2", "Hong Kong", "Hong Kong Monetary Authority", 0.1280),
            new CurrencyProfile("Singapore dollar", "SGD", "702", "S$", "2", "Singapore", "Monetary Authority of Singapore", 0.7800),
            new CurrencyProfile("Indian rupee", "INR", "356", "₹", "2", "India", "Reserve Bank of India", 0.0114),
            new CurrencyProfile("South Korean won", "KRW", "410", "₩", "0", "South Korea", "Bank of Korea", 0.0007300),
            new CurrencyProfile("Swedish krona", "SEK", "752", "kr", "2", "Sweden", "Sveriges Riksbank", 0.1050),
            new CurrencyProfile("Norwegian krone", "NOK", "578", "kr", "2", "Norway", "Norges Bank", 0.0990),
            new CurrencyProfile("Danish krone", "DKK", "208", "kr", "2", "Denmark", "Danmarks Nationalbank", 0.1550),
            new CurrencyProfile("Polish złoty", "PLN", "985", "zł", "2", "Poland", "National Bank of Poland", 0.2740),
            new CurrencyProfile("Czech koruna", "CZK", "203", "Kč", "2", "Czech Republic", "Czech National Bank", 0.0470),
            new CurrencyProfile("Hungarian forint", "HUF", "348", "Ft", "2", "Hungary", "Hungarian National Bank", 0.0030),
            new CurrencyProfile("Romanian leu", "RON", "946", "lei", "2", "Romania", "National Bank of Romania", 0.2300),
            new CurrencyProfile("Brazilian real", "BRL", "986", "R$", "2", "Brazil", "Central Bank of Brazil", 0.1900),
            new CurrencyProfile("Mexican peso", "MXN", "484", "Mex$", "2", "Mexico", "Bank of Mexico", 0.0540),
            new CurrencyProfile("South African rand", "ZAR", "710", "R", "2", "South Africa", "South African Reserve Bank", 0.0570),
            new CurrencyProfile("UAE dirham", "AED", "784", "د.إ", "2", "United Arab Emirates", "Central Bank of the UAE", 0.2723),
            new CurrencyProfile("Saudi riyal", "SAR", "682", "﷼", "2", "Saudi Arabia", "Saudi Central Bank", 0.2667),
            new CurrencyProfile("Israeli new shekel", "ILS", "376", "₪", "2", "Israel", "Bank of Israel", 0.3100),
            new CurrencyProfile("Turkish lira", "TRY", "949", "₺", "2", "Türkiye", "Central Bank of the Republic of Türkiye", 0.0240),
            new CurrencyProfile("Thai baht", "THB", "764", "฿", "2", "Thailand", "Bank of Thailand", 0.0310),
            new CurrencyProfile("Indonesian rupiah", "IDR", "360", "Rp", "2", "Indonesia", "Bank Indonesia", 0.0000600),
            new CurrencyProfile("Malaysian ringgit", "MYR", "458", "RM", "2", "Malaysia", "Central Bank of Malaysia", 0.2400),
            new CurrencyProfile("Philippine peso", "PHP", "608", "₱", "2", "Philippines", "Bangko Sentral ng Pilipinas", 0.0170),
            new CurrencyProfile("Vietnamese đồng", "VND", "704", "₫", "0", "Vietnam", "State Bank of Vietnam", 0.0000380),
            new CurrencyProfile("Nigerian naira", "NGN", "566", "₦", "2", "Nigeria", "Central Bank of Nigeria", 0.0006700),
            new CurrencyProfile("Kenyan shilling", "KES", "404", "KSh", "2", "Kenya", "Central Bank of Kenya", 0.0077000),
            new CurrencyProfile("Egyptian pound", "EGP", "818", "E£", "2", "Egypt", "Central Bank of Egypt", 0.0210000),
            new CurrencyProfile("Chilean peso", "CLP", "152", "CLP$", "0", "Chile", "Central Bank of Chile", 0.0011000),
            new CurrencyProfile("Colombian peso", "COP", "170", "COL$", "2", "Colombia", "Bank of the Republic", 0.0002600),
            new CurrencyProfile("Argentine peso", "ARS", "032", "AR$", "2", "Argentina", "Central Bank of Argentina", 0.0007000),
            new CurrencyProfile("Icelandic króna", "ISK", "352", "kr", "0", "Iceland", "Central Bank of Iceland", 0.0080000),
            new CurrencyProfile("New Taiwan dollar", "TWD", "901", "NT$", "2", "Taiwan", "Central Bank of the Republic of China", 0.0320000),
            new CurrencyProfile("Pakistani rupee", "PKR", "586", "₨", "2", "Pakistan", "State Bank of Pakistan", 0.0036000),
            new CurrencyProfile("Bangladeshi taka", "BDT", "050", "৳", "2", "Bangladesh", "Bangladesh Bank", 0.0082000),
            new CurrencyProfile("West African CFA franc", "XOF", "952", "CFA", "0", "West African Economic and Monetary Union", "Central Bank of West African States", 0.0017700),
            new CurrencyProfile("Central African CFA franc", "XAF", "950", "FCFA", "0", "Central African Economic and Monetary Community", "Bank of Central African States", 0.0017700),
            new CurrencyProfile("Moroccan dirham", "MAD", "504", "د.م.", "2", "Morocco", "Bank Al-Maghrib", 0.1080000),
            new CurrencyProfile("Qatari riyal", "QAR", "634", "﷼", "2", "Qatar", "Qatar Central Bank", 0.2747000),
            new CurrencyProfile("Kuwaiti dinar", "KWD", "414", "د.ك", "3", "Kuwait", "Central Bank of Kuwait", 3.2500000),
            new CurrencyProfile("Bahraini dinar", "BHD", "048", "د.ب", "3", "Bahrain", "Central Bank of Bahrain", 2.6500000),
            new CurrencyProfile("Omani rial", "OMR", "512", "ر.ع.", "3", "Oman", "Central Bank of Oman", 2.6000000),
            new CurrencyProfile("Jordanian dinar", "JOD", "400", "د.ا", "3", "Jordan", "Central Bank of Jordan", 1.4100000)
    };

    /**
     * Rows are keyed by the identifier code in the second column, which marketByMic scans for. The
     * country-code column seeds equity ISINs, and the currency column becomes the equity's quote
     * currency.
     */
    private static final MarketProfile[] MARKETS = {
            new MarketProfile("New York Stock Exchange", "XNYS", "New York", "United States", "US", "America/New_York", "USD", "S&P 500"),
            new MarketProfile("Nasdaq Stock Market", "XNAS", "New York", "United States", "US", "America/New_York", "USD", "Nasdaq-100"),
            new MarketProfile("London Stock Exchange", "XLON", "London", "United Kingdom", "GB", "Europe/London", "GBP", "FTSE 100"),
            new MarketProfile("Euronext Paris", "XPAR", "Paris", "France", "FR", "Europe/Paris", "EUR", "CAC 40"),
            new MarketProfile("Xetra", "XETR", "Frankfurt", "Germany", "DE", "Europe/Berlin", "EUR", "DAX"),
            new MarketProfile("SIX Swiss Exchange", "XSWX", "Zurich", "Switzerland", "CH", "Europe/Zurich", "CHF", "Swiss Market Index"),
            new MarketProfile("Japan Exchange Group", "XTKS", "Tokyo", "Japan", "JP", "Asia/Tokyo", "JPY", "Nikkei 225"),
            new MarketProfile("Hong Kong Exchanges and Clearing", "XHKG", "Hong Kong", "Hong Kong", "HK", "Asia/Hong_Kong", "HKD", "Hang Seng Index"),
            new MarketProfile("Shanghai Stock Exchange", "XSHG", "Shanghai", "China", "CN", "Asia/Shanghai", "CNY", "SSE Composite"),
            new MarketProfile("National Stock Exchange of India", "XNSE", "Mumbai", "India", "IN", "Asia/Kolkata", "INR", "NIFTY 50"),
            new MarketProfile("Australian Securities Exchange", "XASX", "Sydney", "Australia", "AU", "Australia/Sydney", "AUD", "S&P/ASX 200"),
            new MarketProfile("Toronto Stock Exchange", "XTSE", "Toronto", "Canada", "CA", "America/Toronto", "CAD", "S&P/TSX Composite"),
            new MarketProfile("Nasdaq Helsinki", "XHEL", "Helsinki", "Finland", "FI", "Europe/Helsinki", "EUR", "OMX Helsinki 25"),
            new MarketProfile("Nasdaq Stockholm", "XSTO", "Stockholm", "Sweden", "SE", "Europe/Stockholm", "SEK", "OMX Stockholm 30"),
            new MarketProfile("Oslo Børs", "XOSL", "Oslo", "Norway", "NO", "Europe/Oslo", "NOK", "OBX"),
            new MarketProfile("Singapore Exchange", "XSES", "Singapore", "Singapore", "SG", "Asia/Singapore", "SGD", "Straits Times Index"),
            new MarketProfile("B3", "BVMF", "São Paulo", "Brazil", "BR", "America/Sao_Paulo", "BRL", "Ibovespa"),
            new MarketProfile("Johannesburg Stock Exchange", "XJSE", "Johannesburg", "South Africa", "ZA", "Africa/Johannesburg", "ZAR", "FTSE/JSE All Share")
    };

    /**
     * The fifth column must name an identifier code present in MARKETS, because that row decides
     * the equity's exchange, country, currency and ISIN prefix. The last column, a share count, is
     * multiplied by the generated last price to give market capitalisation.
     */
    private static final EquityProfile[] EQUITIES = {
            new EquityProfile("Aster Dynamics", "ASTD", "Industrials", "Aerospace systems", "XNAS", 420_000_000L),
            new EquityProfile("Bluehaven Bank", "BHBK", "Financials", "Commercial banking", "XNYS", 780_000_000L),
            new EquityProfile("Cedar Health", "CDHL", "Healthcare", "Clinical services", "XLON", 310_000_000L),
            new EquityProfile("Delta Grid", "DLTG", "Utilities", "Electric transmission", "XETR", 640_000_000L),
            new EquityProfile("Evergreen Foods", "EVGF", "Consumer staples", "Packaged foods", "XTSE", 255_000_000L),
            new EquityProfile("Fjord Robotics", "FJRD", "Technology", "Industrial automation", "XOSL", 175_000_000L),
            new EquityProfile("Granite Cloud", "GRCL", "Technology", "Cloud infrastructure", "XNAS", 910_000_000L),
            new EquityProfile("Harbour Logistics", "HBRL", "Industrials", "Freight transport", "XSES", 360_000_000L),
            new EquityProfile("Ion Battery", "IONB", "Industrials", "Energy storage", "XHKG", 1_150_000_000L),
            new EquityProfile("Juniper Telecom", "JNPT", "Communication services", "Telecommunications", "XASX", 530_000_000L),
            new EquityProfile("Kestrel Software", "KSTR", "Technology", "Enterprise software", "XHEL", 205_000_000L),
            new EquityProfile("Lumen Materials", "LUMN", "Materials", "Advanced materials", "XSWX", 188_000_000L),
            new EquityProfile("Meridian Mobility", "MRDM", "Consumer discretionary", "Electric vehicles", "XPAR", 745_000_000L),
            new EquityProfile("Northline Retail", "NRTL", "Consumer discretionary", "Specialty retail", "XSTO", 292_000_000L),
            new EquityProfile("Orchid Biotech", "ORCB", "Healthcare", "Biotechnology", "XTKS", 470_000_000L),
            new EquityProfile("Prairie Renewables", "PRRN", "Energy", "Renewable generation", "XTSE", 612_000_000L),
            new EquityProfile("Quantum Devices", "QNTD", "Technology", "Semiconductors", "XSHG", 1_320_000_000L),
            new EquityProfile("Redwood Construction", "RWDC", "Industrials", "Commercial construction", "XNYS", 340_000_000L),
            new EquityProfile("Solstice Finance", "SLFN", "Financials", "Asset management", "XLON", 225_000_000L),
            new EquityProfile("Terra Agriculture", "TRAG", "Consumer staples", "Agricultural products", "BVMF", 880_000_000L),
            new EquityProfile("Unity Payments", "UNIP", "Financials", "Payment processing", "XNSE", 695_000_000L),
            new EquityProfile("Vertex Security", "VRSY", "Technology", "Cybersecurity", "XNAS", 385_000_000L),
            new EquityProfile("Willow Insurance", "WINS", "Financials", "General insurance", "XJSE", 450_000_000L)
    };

    /**
     * The term column is a string that the constructor parses with Integer.parseInt to add whole
     * years to the issue date, so it must hold a plain integer. The country code becomes the first
     * two characters of the bond ISIN.
     */
    private static final BondProfile[] BONDS = {
            new BondProfile("Northstar Treasury", "Sovereign", "AAA", "US", "USD", "5", "Semi-annual"),
            new BondProfile("European Infrastructure Agency", "Supranational", "AAA", "LU", "EUR", "10", "Annual"),
            new BondProfile("Bluehaven Bank", "Senior unsecured", "A", "GB", "GBP", "7", "Semi-annual"),
            new BondProfile("Delta Grid", "Green bond", "A-", "DE", "EUR", "8", "Annual"),
            new BondProfile("Prairie Renewables", "Green bond", "BBB+", "CA", "CAD", "12", "Semi-annual"),
            new BondProfile("Harbour Logistics", "Corporate", "BBB", "SG", "SGD", "6", "Semi-annual"),
            new BondProfile("Aster Dynamics", "Corporate", "BBB+", "US", "USD", "10", "Semi-annual"),
            new BondProfile("Fjord Municipal Finance", "Municipal", "AA", "NO", "NOK", "15", "Annual")
    };

    /**
     * The two trailing numbers bound a uniform price draw, with the minimum inclusive and the
     * maximum exclusive. Each row needs its minimum below its maximum, or nextDouble throws
     * IllegalArgumentException during construction.
     */
    private static final CommodityProfile[] COMMODITIES = {
            new CommodityProfile("Gold", "GC", "Precious metal", "troy ounce", "COMEX", "USD", 1_800.0, 3_200.0),
            new CommodityProfile("Silver", "SI", "Precious metal", "troy ounce", "COMEX", "USD", 18.0, 60.0),
            new CommodityProfile("Copper", "HG", "Industrial metal", "pound", "COMEX", "USD", 2.5, 8.0),
            new CommodityProfile("Platinum", "PL", "Precious metal", "troy ounce", "NYMEX", "USD", 700.0, 1_800.0),
            new CommodityProfile("WTI crude oil", "CL", "Energy", "barrel", "NYMEX", "USD", 40.0, 150.0),
            new CommodityProfile("Brent crude oil", "BZ", "Energy", "barrel", "ICE Futures Europe", "USD", 45.0, 155.0),
            new CommodityProfile("Natural gas", "NG", "Energy", "MMBtu", "NYMEX", "USD", 1.5, 12.0),
            new CommodityProfile("Wheat", "ZW", "Agriculture", "bushel", "Chicago Board of Trade", "USD", 350.0, 1_200.0),
            new CommodityProfile("Corn", "ZC", "Agriculture", "bushel", "Chicago Board of Trade", "USD", 250.0, 900.0),
            new CommodityProfile("Coffee", "KC", "Soft commodity", "pound", "ICE Futures US", "USD", 100.0, 450.0),
            new CommodityProfile("Cocoa", "CC", "Soft commodity", "metric tonne", "ICE Futures US", "USD", 1_800.0, 12_000.0),
            new CommodityProfile("Cotton", "CT", "Soft commodity", "pound", "ICE Futures US", "USD", 50.0, 160.0)
    };

    /**
     * The two longs bound the circulating-supply draw, both ends included, and the two doubles
     * bound the USD price draw. The decimals and max-supply columns are only returned as text and
     * never parsed, which is why a value such as Unlimited is allowed there.
     */
    private static final CryptoProfile[] CRYPTO_ASSETS = {
            new CryptoProfile("Bitcoin", "BTC", "Bitcoin", "Proof of Work", "8", "21000000", 19_000_000L, 21_000_000L, 20_000.0, 180_000.0),
            new CryptoProfile("Ether", "ETH", "Ethereum", "Proof of Stake", "18", "Unlimited", 115_000_000L, 140_000_000L, 1_000.0, 12_000.0),
            new CryptoProfile("Solana", "SOL", "Solana", "Proof of Stake and Proof of History", "9", "Unlimited", 400_000_000L, 800_000_000L, 20.0, 800.0),
            new CryptoProfile("Cardano", "ADA", "Cardano", "Proof of Stake", "6", "45000000000", 30_000_000_000L, 45_000_000_000L, 0.10, 5.0),
            new CryptoProfile("Polkadot", "DOT", "Polkadot", "Nominated Proof of Stake", "10", "Unlimited", 1_000_000_000L, 2_500_000_000L, 2.0, 80.0),
            new CryptoProfile("Avalanche", "AVAX", "Avalanche", "Proof of Stake", "18", "720000000", 300_000_000L, 720_000_000L, 5.0, 250.0),
            new CryptoProfile("Chainlink", "LINK", "Ethereum", "Oracle network", "18", "1000000000", 500_000_000L, 1_000_000_000L, 5.0, 120.0),
            new CryptoProfile("Stellar lumen", "XLM", "Stellar", "Stellar Consensus Protocol", "7", "50000000000", 20_000_000_000L, 50_000_000_000L, 0.05, 2.0)
    };

    /**
     * The chart of accounts that accountByCode searches by code. Every debit and credit code used
     * in JOURNALS has to appear here, or construction fails with IllegalArgumentException.
     */
    private static final AccountProfile[] ACCOUNTS = {
            new AccountProfile("1000", "Cash and cash equivalents", "Asset"),
            new AccountProfile("1100", "Trade receivables", "Asset"),
            new AccountProfile("1200", "Inventory", "Asset"),
            new AccountProfile("1500", "Property, plant and equipment", "Asset"),
            new AccountProfile("2000", "Trade payables", "Liability"),
            new AccountProfile("2100", "Accrued expenses", "Liability"),
            new AccountProfile("2500", "Long-term debt", "Liability"),
            new AccountProfile("3000", "Share capital", "Equity"),
            new AccountProfile("3100", "Retained earnings", "Equity"),
            new AccountProfile("4000", "Product revenue", "Revenue"),
            new AccountProfile("4100", "Service revenue", "Revenue"),
            new AccountProfile("5000", "Cost of sales", "Expense"),
            new AccountProfile("6100", "Payroll expense", "Expense"),
            new AccountProfile("6200", "Technology expense", "Expense"),
            new AccountProfile("6300", "Marketing expense", "Expense")
    };

    /**
     * Each template pairs a debit code with a credit code and a memo. One template is drawn per
     * snapshot and both of its codes are resolved against ACCOUNTS, so the entry names two
     * existing accounts.
     */
    private static final JournalProfile[] JOURNALS = {
            new JournalProfile("1100", "4000", "Customer product invoice"),
            new JournalProfile("1100", "4100", "Customer service invoice"),
            new JournalProfile("1000", "1100", "Customer payment received"),
            new JournalProfile("1200", "2000", "Inventory purchased on credit"),
            new JournalProfile("2000", "1000", "Supplier payment"),
            new JournalProfile("6100", "1000", "Payroll payment"),
            new JournalProfile("1500", "1000", "Property and equipment purchase"),
            new JournalProfile("6200", "2100", "Technology expense accrual"),
            new JournalProfile("6300", "2000", "Marketing services invoice"),
            new JournalProfile("1000", "2500", "Long-term borrowing proceeds"),
            new JournalProfile("1000", "3000", "Share capital issued"),
            new JournalProfile("5000", "1200", "Inventory cost recognised")
    };

    /**
     * Drawn independently of the FX pair. It is the currency reported for currencies paths,
     * transactions, the journal entry and the statement.
     */
    private final CurrencyProfile currency;
    /**
     * Base and quote serve only the fx paths. The constructor keeps redrawing the quote until its
     * code differs from the base, so a pair never quotes a currency against itself.
     */
    private final CurrencyProfile baseCurrency;
    private final CurrencyProfile quoteCurrency;
    /**
     * Answers markets and exchanges paths and is drawn separately from the equity. It may
     * therefore differ from the exchange returned under equities, which is resolved from the
     * equity row's own identifier code.
     */
    private final MarketProfile market;
    private final EquityProfile equity;
    private final BondProfile bond;
    private final CommodityProfile commodity;
    private final CryptoProfile crypto;
    private final AccountProfile debitAccount;
    private final AccountProfile creditAccount;
    /**
     * Numeric results are stored as preformatted strings with a fixed scale, so lookups do no
     * arithmetic and always return the same text.
     */
    private final String fxRate;
    private final String fxInverseRate;
    private final String fxBid;
    private final String fxAsk;
    private final String fxSpread;
    private final String equityIsin;
    private final String equityPreviousClose;
    private final String equityOpen;
    private final String equityHigh;
    private final String equityLow;
    private final String equityLast;
    private final String equityChange;
    private final String equityChangePercent;
    private final String equityVolume;
    private final String equityMarketCap;
    private final String equityPeRatio;
    private final String equityDividendYield;
    private final String bondIsin;
    private final String bondFaceValue;
    private final String bondCouponRate;
    private final String bondIssueDate;
    private final String bondMaturityDate;
    private final String bondYield;
    private final String bondPrice;
    private final String commodityPrice;
    private final String cryptoPrice;
    private final String cryptoCirculatingSupply;
    private final String cryptoMarketCap;
    private final String transactionId;
    private final String transactionType;
    private final String transactionStatus;
    private final String transactionDirection;
    private final String transactionAmount;
    private final String transactionFee;
    private final String transactionNetAmount;
    private final String transactionAccount;
    private final String transactionCounterparty;
    private final String transactionChannel;
    private final String transactionTimestamp;
    private final String journalEntryId;
    private final String journalAmount;
    private final String journalDescription;
    private final String journalPostingDate;
    private final String journalPeriod;
    /**
     * Holds every statement line already formatted, built by generateStatement with the same
     * currency code that transactions and the journal report.
     */
    private final StatementValues statement;
    /**
     * Read once from the clock during construction and returned as the as-of timestamp for fx,
     * equity, commodity and crypto paths.
     */
    private final String asOf;

    /**
     * Order matters only where one value feeds another: the base currency is drawn before the
     * quote loop, open before last, and the transaction instant before the journal fields that
     * reuse it. Every random draw uses the supplied generator, which generate() takes from the
     * calling thread.
     */
    private FinancialGenContext(ThreadLocalRandom random) {
        this.currency = pick(random, CURRENCIES);
        this.baseCurrency = pick(random, CURRENCIES);
        CurrencyProfile selectedQuote = pick(random, CURRENCIES);
        // Redraws while the codes match. With fifty currency rows, each draw has a one-in-fifty
        // chance of hitting the base again, so the loop ends after a few tries in practice.
        while (selectedQuote.code.equals(baseCurrency.code)) {
            selectedQuote = pick(random, CURRENCIES);
        }
        this.quoteCurrency = selectedQuote;
        this.market = pick(random, MARKETS);
        this.equity = pick(random, EQUITIES);
        this.bond = pick(random, BONDS);
        this.commodity = pick(random, COMMODITIES);
        this.crypto = pick(random, CRYPTO_ASSETS);

        // The rate is quote units per base unit, taken from the two USD values and kept at ten
        // places. For example, EUR at 1.16 over USD at 1.00 gives 1.1600000000, and USD over EUR
        // gives 0.8620689655.
        final BigDecimal rate = BigDecimal.valueOf(baseCurrency.usdValue / quoteCurrency.usdValue)
                .setScale(10, RoundingMode.HALF_UP);
        // The spread is a random fraction of the rate between 0.005% and 0.25%, so it scales with
        // the pair. At a rate of 1.16 and a fraction of 0.001 it is 0.00116.
        final BigDecimal spread = rate.multiply(BigDecimal.valueOf(random.nextDouble(0.00005d, 0.0025d)))
                .setScale(10, RoundingMode.HALF_UP);
        this.fxRate = decimal(rate, 10);
        // The inverse is computed from the already rounded rate rather than from the USD values,
        // so the rate times its inverse is only approximately one.
        this.fxInverseRate = decimal(BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP), 10);
        this.fxSpread = decimal(spread, 10);
        // Bid and ask sit half the spread below and above the mid rate, so their difference equals
        // the spread apart from rounding the halved value at ten places. With a rate of 1.16 and a
        // spread of 0.00116, bid is 1.15942 and ask is 1.16058.
        this.fxBid = decimal(rate.subtract(spread.divide(BigDecimal.valueOf(2), 10, RoundingMode.HALF_UP)), 10);
        this.fxAsk = decimal(rate.add(spread.divide(BigDecimal.valueOf(2), 10, RoundingMode.HALF_UP)), 10);

        // The listing market is resolved from the equity row itself, so the ISIN prefix, exchange
        // and currency agree with the chosen company and not with the separately drawn market
        // field.
        final MarketProfile equityMarket = marketByMic(equity.marketMic);
        this.equityIsin = generateIsin(random, equityMarket.countryCode);
        // Prices chain from the previous close. Open moves within 3% of it and last within 4% of
        // open. The range is then widened around both, so low sits at or below the smaller of open
        // and last, and high at or above the larger.
        final BigDecimal previousClose = randomMoney(random, 8.00d, 650.00d);
        final BigDecimal open = previousClose.multiply(BigDecimal.valueOf(random.nextDouble(0.97d, 1.03d)))
                .setScale(2, RoundingMode.HALF_UP);
        final BigDecimal last = open.multiply(BigDecimal.valueOf(random.nextDouble(0.96d, 1.04d)))
                .setScale(2, RoundingMode.HALF_UP);
        final BigDecimal low = open.min(last).multiply(BigDecimal.valueOf(random.nextDouble(0.96d, 0.999d)))
                .setScale(2, RoundingMode.HALF_UP);
        final BigDecimal high = open.max(last).multiply(BigDecimal.valueOf(random.nextDouble(1.001d, 1.04d)))
                .setScale(2, RoundingMode.HALF_UP);
        // Change is measured against the previous close, not the open. For a previous close of
        // 50.00 and a last of 51.00, change is 1.00 and the percentage is 1.00 × 100 / 50.00 =
        // 2.00.
        final BigDecimal change = last.subtract(previousClose).setScale(2, RoundingMode.HALF_UP);
        final BigDecimal changePercent = change.multiply(BigDecimal.valueOf(100))
                .divide(previousClose, 2, RoundingMode.HALF_UP);
        this.equityPreviousClose = money(previousClose);
        this.equityOpen = money(open);
        this.equityHigh = money(high);
        this.equityLow = money(low);
        this.equityLast = money(last);
        this.equityChange = money(change);
        this.equityChangePercent = decimal(changePercent, 2);
        // The upper bound is exclusive, so volume runs from 10,000 to 25,000,000 shares inclusive.
        final long volume = random.nextLong(10_000L, 25_000_001L);
        this.equityVolume = Long.toString(volume);
        // Market cap uses the rounded last price; for example 100.00 × 420,000,000 shares =
        // 42000000000.00. money prints this in plain notation without an exponent.
        this.equityMarketCap = money(last.multiply(BigDecimal.valueOf(equity.sharesOutstanding)));
        // The P/E ratio and dividend yield are independent draws and are not derived from the
        // generated price.
        this.equityPeRatio = decimal(BigDecimal.valueOf(random.nextDouble(5.0d, 60.0d)), 2);
        this.equityDividendYield = decimal(BigDecimal.valueOf(random.nextDouble(0.0d, 6.0d)), 2);

        this.bondIsin = generateIsin(random, bond.countryCode);
        // The coupon lies between 1.2% and 8.5% at three decimals, and the yield is that coupon
        // shifted by between −1.0 and +1.5 points.
        final BigDecimal coupon = BigDecimal.valueOf(random.nextDouble(1.2d, 8.5d)).setScale(3, RoundingMode.HALF_UP);
        final BigDecimal yield = coupon.add(BigDecimal.valueOf(random.nextDouble(-1.0d, 1.5d)))
                .max(BigDecimal.ZERO)
                .setScale(3, RoundingMode.HALF_UP);
        // Price per 100 moves opposite to yield relative to coupon. With a coupon of 4.000, a
        // yield of 4.500 and a multiplier of 5, price is 100 + (−0.5 × 5) = 97.500. With a yield
        // of 3.500 it would be 102.500.
        final BigDecimal bondMarketPrice = BigDecimal.valueOf(100)
                .add(coupon.subtract(yield).multiply(BigDecimal.valueOf(random.nextDouble(2.0d, 7.0d))))
                .setScale(3, RoundingMode.HALF_UP);
        // The issue date falls 30 to 1,459 days before today in the default time zone, since the
        // upper bound is exclusive. Maturity adds the row's whole-year term, so a 5-year bond
        // matures five calendar years after issue.
        final LocalDate issueDate = LocalDate.now().minusDays(random.nextInt(30, 1_460));
        this.bondFaceValue = "1000.00";
        this.bondCouponRate = decimal(coupon, 3);
        this.bondIssueDate = issueDate.toString();
        // Integer.parseInt throws NumberFormatException if a row's term is not a plain integer,
        // which would abort construction.
        this.bondMaturityDate = issueDate.plusYears(Integer.parseInt(bond.termYears)).toString();
        this.bondYield = decimal(yield, 3);
        this.bondPrice = decimal(bondMarketPrice, 3);

        // Drawn uniformly inside the commodity row's bounds, expressed in that row's unit and
        // currency.
        this.commodityPrice = money(randomMoney(random, commodity.minPrice, commodity.maxPrice));
        final BigDecimal generatedCryptoPrice = randomMoney(random, crypto.minPrice, crypto.maxPrice);
        this.cryptoPrice = money(generatedCryptoPrice);
        // Adding one to the maximum makes the upper supply limit reachable, because nextLong
        // excludes its bound. Every table maximum is far below Long.MAX_VALUE, so the increment
        // cannot overflow.
        final long circulatingUnits = random.nextLong(crypto.minCirculatingSupply,
                crypto.maxCirculatingSupply + 1L);
        this.cryptoCirculatingSupply = Long.toString(circulatingUnits);
        // Multiplies the exact price by the supply count; for example 50000.00 × 19,500,000 =
        // 975000000000.00.
        this.cryptoMarketCap = money(generatedCryptoPrice.multiply(BigDecimal.valueOf(circulatingUnits)));

        // The amount runs from 1.00 to just under 100,000.00, and the fee is up to 2.5% of it,
        // rounded to cents.
        final BigDecimal amount = randomMoney(random, 1.00d, 100_000.00d);
        final BigDecimal fee = amount.multiply(BigDecimal.valueOf(random.nextDouble(0.0d, 0.025d)))
                .setScale(2, RoundingMode.HALF_UP);
        // The 16 characters after the prefix come from an alphabet without I, O, Q, 0 and 1.
        this.transactionId = "TXN-" + randomUpperAlnum(random, 16);
        // Type, status, direction, counterparty and channel are drawn independently, so any
        // combination can occur, such as a declined refund.
        this.transactionType = pick(random, new String[]{"card_payment", "bank_transfer", "direct_debit",
                "cash_withdrawal", "refund", "fee", "interest", "foreign_exchange"});
        this.transactionStatus = pick(random, new String[]{"pending", "booked", "settled", "reversed", "declined"});
        this.transactionDirection = pick(random, new String[]{"debit", "credit"});
        this.transactionAmount = money(amount);
        this.transactionFee = money(fee);
        // A credit nets the fee out and a debit adds it on. For an amount of 200.00 and a fee of
        // 2.00, a credit nets to 198.00 and a debit to 202.00.
        this.transactionNetAmount = money("credit".equals(transactionDirection)
                ? amount.subtract(fee) : amount.add(fee));
        // Twelve independent decimal digits, so the account number may start with zero.
        this.transactionAccount = "ACC-" + randomDigits(random, 12);
        this.transactionCounterparty = pick(random, new String[]{"Aster Dynamics", "Bluehaven Bank",
                "Cedar Health", "Harbour Logistics", "Northline Retail", "Vertex Security"});
        this.transactionChannel = pick(random, new String[]{"mobile", "web", "branch", "atm", "api", "point_of_sale"});
        // The transaction instant lies up to 31,535,999 seconds before now, just under 365 days.
        // It is reused below for the journal ID year, posting date and period, so those three
        // always agree with each other.
        final Instant generatedAt = Instant.now().minusSeconds(random.nextLong(0L, 31_536_000L));
        this.transactionTimestamp = generatedAt.toString();
        // Read from the clock separately from the transaction instant, so it is not tied to it.
        this.asOf = Instant.now().toString();

        // One template is drawn and both of its codes are resolved, which keeps the debit and
        // credit sides a valid pair.
        final JournalProfile journal = pick(random, JOURNALS);
        this.debitAccount = accountByCode(journal.debitAccountCode);
        this.creditAccount = accountByCode(journal.creditAccountCode);
        // The year in the entry ID comes from the UTC date of the transaction instant, the same
        // zone used for the posting date and the period.
        this.journalEntryId = "JE-" + generatedAt.atZone(ZoneOffset.UTC).getYear()
                + "-" + randomDigits(random, 8);
        this.journalAmount = money(randomMoney(random, 10.00d, 250_000.00d));
        this.journalDescription = journal.description;
        this.journalPostingDate = generatedAt.atZone(ZoneOffset.UTC).toLocalDate().toString();
        // The month is formatted with two digits under the root locale, so month 3 becomes 03 and
        // the period takes the form of a year, a hyphen and that month.
        this.journalPeriod = generatedAt.atZone(ZoneOffset.UTC).getYear() + "-"
                + String.format(Locale.ROOT, "%02d", generatedAt.atZone(ZoneOffset.UTC).getMonthValue());
        // The statement is built last and shares only the currency code with the rest of the
        // snapshot.
        this.statement = generateStatement(random, currency.code);
    }

    /**
     * Each call uses the calling thread's ThreadLocalRandom, so threads calling it at the same
     * time do not share a generator.
     */
    public static FinancialGenContext generate() {
        return new FinancialGenContext(ThreadLocalRandom.current());
    }

    /**
     * Returns null for an unknown first segment, for an unknown field within a known area, and for
     * a bare area name with nothing after it. Matching ignores case, underscores and hyphens, so
     * stocks.Previous_Close and equities.previousclose return the same string. Only the text after
     * the first dot reaches the area switch, so a deeper path such as fx.bid.extra matches no
     * case.
     */
    public String valueForPath(final String pathRaw) {
        final String path = normalizePath(pathRaw);
        // Each prefix includes its dot. As a result, cryptoassets paths never fall into the crypto
        // branch, and the statements and financialstatements prefixes cannot shadow each other.
        if (path.startsWith("currencies.")) return currencyValue(afterFirstDot(path));
        if (path.startsWith("fx.")) return fxValue(afterFirstDot(path));
        if (path.startsWith("markets.") || path.startsWith("exchanges.")) return marketValue(afterFirstDot(path));
        if (path.startsWith("equities.") || path.startsWith("stocks.")) return equityValue(afterFirstDot(path));
        if (path.startsWith("bonds.")) return bondValue(afterFirstDot(path));
        if (path.startsWith("commodities.")) return commodityValue(afterFirstDot(path));
        if (path.startsWith("crypto.") || path.startsWith("cryptoassets.")) return cryptoValue(afterFirstDot(path));
        if (path.startsWith("transactions.")) return transactionValue(afterFirstDot(path));
        if (path.startsWith("accounting.")) return accountingValue(afterFirstDot(path));
        if (path.startsWith("statements.") || path.startsWith("financialstatements.")) return statementValue(afterFirstDot(path));
        return null;
    }

    private String currencyValue(final String field) {
        // Field names arrive lowercased with separators removed, so every case label is written in
        // that form. Several labels mapping to one value act as aliases.
        return switch (field) {
            case "name" -> currency.name;
            case "code", "alphabeticcode", "iso4217" -> currency.code;
            case "numericcode" -> currency.numericCode;
            case "symbol" -> currency.symbol;
            case "minorunits", "decimalplaces" -> currency.minorUnits;
            case "region", "country" -> currency.region;
            case "centralbank", "issuer" -> currency.centralBank;
            default -> null;
        };
    }

    private String fxValue(final String field) {
        return switch (field) {
            // The pair is written base first and quote second, for example EUR/USD, matching a
            // rate given in quote units per base unit.
            case "pair", "symbol" -> baseCurrency.code + "/" + quoteCurrency.code;
            case "basecurrency", "base" -> baseCurrency.code;
            case "basecurrencyname" -> baseCurrency.name;
            case "quotecurrency", "quote" -> quoteCurrency.code;
            case "quotecurrencyname" -> quoteCurrency.name;
            case "rate", "mid" -> fxRate;
            case "inverserate", "inverse" -> fxInverseRate;
            case "bid" -> fxBid;
            case "ask", "offer" -> fxAsk;
            case "spread" -> fxSpread;
            case "asof", "timestamp" -> asOf;
            default -> null;
        };
    }

    private String marketValue(final String field) {
        return switch (field) {
            case "name", "exchange" -> market.name;
            case "mic", "code" -> market.mic;
            case "city" -> market.city;
            case "country" -> market.country;
            case "countrycode" -> market.countryCode;
            case "timezone" -> market.timezone;
            case "currency", "currencycode" -> market.currencyCode;
            case "benchmarkindex", "index" -> market.benchmarkIndex;
            default -> null;
        };
    }

    private String equityValue(final String field) {
        // Resolves the listing market on each call rather than storing it. The scan covers
        // eighteen rows and finds a match for every equity in the table.
        final MarketProfile equityMarket = marketByMic(equity.marketMic);
        return switch (field) {
            case "company", "companyname", "issuer", "name" -> equity.company;
            case "ticker", "symbol" -> equity.ticker;
            case "isin" -> equityIsin;
            case "sector" -> equity.sector;
            case "industry" -> equity.industry;
            case "exchange", "exchangename" -> equityMarket.name;
            case "mic" -> equityMarket.mic;
            case "country" -> equityMarket.country;
            case "currency", "currencycode" -> equityMarket.currencyCode;
            case "previousclose" -> equityPreviousClose;
            case "open" -> equityOpen;
            case "high" -> equityHigh;
            case "low" -> equityLow;
            case "last", "price", "close" -> equityLast;
            case "change" -> equityChange;
            case "changepercent", "percentchange" -> equityChangePercent;
            case "volume" -> equityVolume;
            // Formatted on request from the table's long, without grouping separators.
            case "sharesoutstanding" -> Long.toString(equity.sharesOutstanding);
            case "marketcap", "marketcapitalization" -> equityMarketCap;
            case "peratio", "priceearningsratio" -> equityPeRatio;
            case "dividendyield", "dividendyieldpercent" -> equityDividendYield;
            case "asof", "timestamp" -> asOf;
            default -> null;
        };
    }

    private String bondValue(final String field) {
        return switch (field) {
            case "isin", "id" -> bondIsin;
            case "issuer", "name" -> bond.issuer;
            case "type" -> bond.type;
            case "currency", "currencycode" -> bond.currencyCode;
            case "facevalue", "parvalue" -> bondFaceValue;
            case "couponrate", "couponpercent" -> bondCouponRate;
            case "issuedate" -> bondIssueDate;
            case "maturitydate", "maturity" -> bondMaturityDate;
            case "termyears", "term" -> bond.termYears;
            case "creditrating", "rating" -> bond.creditRating;
            case "yield", "yieldpercent", "yieldtomaturity" -> bondYield;
            case "price" -> bondPrice;
            case "couponfrequency", "frequency" -> bond.couponFrequency;
            default -> null;
        };
    }

    private String commodityValue(final String field) {
        return switch (field) {
            case "name" -> commodity.name;
            case "symbol", "ticker" -> commodity.symbol;
            case "category", "type" -> commodity.category;
            case "unit" -> commodity.unit;
            case "exchange", "market" -> commodity.exchange;
            case "currency", "currencycode" -> commodity.currencyCode;
            case "price", "last" -> commodityPrice;
            case "asof", "timestamp" -> asOf;
            default -> null;
        };
    }

    private String cryptoValue(final String field) {
        return switch (field) {
            case "name" -> crypto.name;
            case "symbol", "ticker" -> crypto.symbol;
            case "network", "blockchain" -> crypto.network;
            case "consensus", "consensusmechanism" -> crypto.consensus;
            case "decimals", "decimalplaces" -> crypto.decimals;
            case "maxsupply" -> crypto.maxSupply;
            case "circulatingsupply", "supply" -> cryptoCirculatingSupply;
            // Crypto prices are always in US dollars, whatever the snapshot currency is.
            case "currency", "quotecurrency" -> "USD";
            case "price", "last" -> cryptoPrice;
            case "marketcap" -> cryptoMarketCap;
            case "asof", "timestamp" -> asOf;
            default -> null;
        };
    }

    private String transactionValue(final String field) {
        return switch (field) {
            case "id", "transactionid" -> transactionId;
            case "type", "transactiontype" -> transactionType;
            case "status" -> transactionStatus;
            case "direction", "debitcredit" -> transactionDirection;
            case "amount", "grossamount" -> transactionAmount;
            case "fee", "feeamount" -> transactionFee;
            case "netamount" -> transactionNetAmount;
            // Transactions report the snapshot currency drawn at construction.
            case "currency", "currencycode" -> currency.code;
            case "account", "accountnumber" -> transactionAccount;
            case "counterparty", "merchant" -> transactionCounterparty;
            case "channel" -> transactionChannel;
            case "timestamp", "bookedat", "createdat" -> transactionTimestamp;
            default -> null;
        };
    }

    private String accountingValue(final String field) {
        return switch (field) {
            case "entryid", "id" -> journalEntryId;
            // Debit fields come from the account resolved for the template's debit code, and
            // credit fields from its credit code.
            case "debitaccountcode" -> debitAccount.code;
            case "debitaccountname" -> debitAccount.name;
            case "debitaccountclass" -> debitAccount.accountClass;
            // The debit amount, credit amount and plain amount all return the same value, which is
            // what keeps the entry balanced.
            case "debitamount" -> journalAmount;
            case "creditaccountcode" -> creditAccount.code;
            case "creditaccountname" -> creditAccount.name;
            case "creditaccountclass" -> creditAccount.accountClass;
            case "creditamount" -> journalAmount;
            case "amount" -> journalAmount;
            case "currency", "currencycode" -> currency.code;
            case "description", "memo" -> journalDescription;
            case "postingdate", "date" -> journalPostingDate;
            case "period", "accountingperiod" -> journalPeriod;
            default -> null;
        };
    }

    private String statementValue(final String field) {
        return switch (field) {
            // The fiscal year and the period-end date come from the same year-end date, so they
            // always match.
            case "fiscalyear", "year" -> statement.fiscalYear;
            case "currency", "currencycode" -> statement.currencyCode;
            case "revenue" -> statement.revenue;
            case "costofrevenue", "costofsales" -> statement.costOfRevenue;
            case "grossprofit" -> statement.grossProfit;
            case "operatingexpenses", "opex" -> statement.operatingExpenses;
            case "operatingincome", "ebit" -> statement.operatingIncome;
            case "taxexpense", "tax" -> statement.taxExpense;
            case "netincome", "profit" -> statement.netIncome;
            case "assets", "totalassets" -> statement.assets;
            case "liabilities", "totalliabilities" -> statement.liabilities;
            case "equity", "totalequity" -> statement.equity;
            case "operatingcashflow" -> statement.operatingCashFlow;
            case "investingcashflow" -> statement.investingCashFlow;
            case "financingcashflow" -> statement.financingCashFlow;
            case "netcashflow", "changeincash" -> statement.netCashFlow;
            case "asof", "periodend" -> statement.periodEnd;
            default -> null;
        };
    }

    /**
     * Builds a simplified income statement, balance sheet and cash-flow summary from one revenue
     * draw, with each later line a random fraction of an earlier one. Every fraction is below one,
     * so gross profit, operating income and net income are always positive. For example, revenue
     * of 1000000000.00 with a cost fraction of 0.5, an opex fraction of 0.4 and a tax fraction of
     * 0.2 gives gross profit of 500000000.00, operating income of 300000000.00 and net income of
     * 240000000.00.
     */
    private static StatementValues generateStatement(final ThreadLocalRandom random, final String currencyCode) {
        final BigDecimal revenue = randomMoney(random, 10_000_000.0d, 5_000_000_000.0d);
        final BigDecimal cost = revenue.multiply(BigDecimal.valueOf(random.nextDouble(0.25d, 0.72d)))
                .setScale(2, RoundingMode.HALF_UP);
        // Both operands are already at scale two, so the difference needs no further rounding and
        // the subtotals add up to the cent.
        final BigDecimal grossProfit = revenue.subtract(cost);
        final BigDecimal operatingExpenses = grossProfit.multiply(BigDecimal.valueOf(random.nextDouble(0.25d, 0.78d)))
                .setScale(2, RoundingMode.HALF_UP);
        final BigDecimal operatingIncome = grossProfit.subtract(operatingExpenses);
        final BigDecimal tax = operatingIncome.multiply(BigDecimal.valueOf(random.nextDouble(0.12d, 0.30d)))
                .setScale(2, RoundingMode.HALF_UP);
        final BigDecimal netIncome = operatingIncome.subtract(tax);
        final BigDecimal assets = revenue.multiply(BigDecimal.valueOf(random.nextDouble(0.7d, 2.8d)))
                .setScale(2, RoundingMode.HALF_UP);
        final BigDecimal liabilities = assets.multiply(BigDecimal.valueOf(random.nextDouble(0.18d, 0.72d)))
                .setScale(2, RoundingMode.HALF_UP);
        // Equity is exactly assets minus liabilities, so the balance-sheet identity holds to the
        // cent.
        final BigDecimal equity = assets.subtract(liabilities);
        final BigDecimal operatingCashFlow = netIncome.multiply(BigDecimal.valueOf(random.nextDouble(0.8d, 1.5d)))
                .setScale(2, RoundingMode.HALF_UP);
        // Always an outflow: the fraction is negated before multiplying, giving between −25% and
        // −3% of revenue.
        final BigDecimal investingCashFlow = revenue.multiply(BigDecimal.valueOf(-random.nextDouble(0.03d, 0.25d)))
                .setScale(2, RoundingMode.HALF_UP);
        // Financing can go either way, from −12% to just under +12% of revenue.
        final BigDecimal financingCashFlow = revenue.multiply(BigDecimal.valueOf(random.nextDouble(-0.12d, 0.12d)))
                .setScale(2, RoundingMode.HALF_UP);
        // The exact sum of the three sections, so the cash lines reconcile.
        final BigDecimal netCashFlow = operatingCashFlow.add(investingCashFlow).add(financingCashFlow)
                .setScale(2, RoundingMode.HALF_UP);
        // The last day of a year one to three years before the current one, since nextInt excludes
        // 4. The fiscal-year string is taken from this same date.
        final LocalDate periodEnd = LocalDate.of(LocalDate.now().getYear() - random.nextInt(1, 4), 12, 31);
        return new StatementValues(Integer.toString(periodEnd.getYear()), currencyCode,
                money(revenue), money(cost), money(grossProfit), money(operatingExpenses),
                money(operatingIncome), money(tax), money(netIncome), money(assets),
                money(liabilities), money(equity), money(operatingCashFlow),
                money(investingCashFlow), money(financingCashFlow), money(netCashFlow),
                periodEnd.toString());
    }

    // Luhn check digit computed over the body with letters expanded to two-digit numbers.
    private static String generateIsin(final ThreadLocalRandom random, final String countryCode) {
        // The body is the two-letter country code plus nine characters from the restricted
        // alphabet, so with the check digit the ISIN is twelve characters long.
        final String body = countryCode + randomUpperAlnum(random, 9);
        // A placeholder zero is appended where the check digit will go. It sits in the undoubled
        // position, so the loop doubles every second digit, starting with the last real digit.
        final String numeric = lettersToDigits(body) + "0";
        int sum = 0;
        boolean doubleDigit = false;
        // For example, if the expanded digits were 3028, scanning 30280 from the right gives 0,
        // then 8 doubled to 16 and reduced to 7, then 2, then 0 doubled, then 3, for a sum of 12.
        for (int i = numeric.length() - 1; i >= 0; i--) {
            int digit = numeric.charAt(i) - '0';
            if (doubleDigit) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
            doubleDigit = !doubleDigit;
        }
        // The outer modulo turns a sum already divisible by ten into check digit 0 instead of 10.
        // For a sum of 12 the digit is 8.
        final int checkDigit = (10 - (sum % 10)) % 10;
        return body + checkDigit;
    }

    private static String lettersToDigits(final String value) {
        final StringBuilder out = new StringBuilder();
        // The input is uppercased first. Each letter then becomes its position plus ten, from A as
        // 10 to Z as 35, so the country code US expands to 3028; digits pass through unchanged.
        for (char c : value.toUpperCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetter(c)) {
                out.append(c - 'A' + 10);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * A linear search over the fifteen accounts. An unknown code throws IllegalArgumentException
     * rather than returning null, so construction stops at once on a bad journal template.
     */
    private static AccountProfile accountByCode(final String code) {
        for (final AccountProfile account : ACCOUNTS) {
            if (account.code.equals(code)) return account;
        }
        throw new IllegalArgumentException("Unknown account code: " + code);
    }

    /**
     * Falls back to the first market row when no identifier matches, so callers always get a
     * non-null profile.
     */
    private static MarketProfile marketByMic(final String mic) {
        for (final MarketProfile candidate : MARKETS) {
            if (candidate.mic.equals(mic)) return candidate;
        }
        return MARKETS[0];
    }

    private static String normalizePath(final String value) {
        // A null path becomes an empty string, which matches no prefix and so yields null. Runs of
        // dots collapse, and empty segments, including a leading one, are dropped. For example, "
        // .FX..Inverse-Rate " becomes fx.inverserate. Spaces inside a segment are kept, so fx. bid
        // does not match.
        final String[] parts = Objects.toString(value, "").trim().toLowerCase(Locale.ROOT).split("\\.+");
        final StringBuilder out = new StringBuilder();
        for (final String part : parts) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append('.');
            out.append(part.replace("_", "").replace("-", ""));
        }
        return out.toString();
    }

    private static String afterFirstDot(final String value) {
        // valueForPath only calls this on a path that begins with an area prefix and its dot, so
        // from there the dotless empty-string case never arises.
        final int dot = value.indexOf('.');
        return dot < 0 ? "" : value.substring(dot + 1);
    }

    private static BigDecimal randomMoney(final ThreadLocalRandom random, final double min, final double max) {
        // Draws from min inclusive to max exclusive and then rounds to cents. A draw just below
        // max, such as 649.996, therefore rounds up to 650.00.
        return BigDecimal.valueOf(random.nextDouble(min, max)).setScale(2, RoundingMode.HALF_UP);
    }

    private static String money(final BigDecimal value) {
        // Always gives two decimals in plain notation, so large values such as market caps never
        // appear in scientific form, and negative flows keep their minus sign.
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String decimal(final BigDecimal value, final int scale) {
        return value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    private static <T> T pick(final ThreadLocalRandom random, final T[] values) {
        // A uniform choice. An empty array would make nextInt throw, but every table and inline
        // list here has entries.
        return values[random.nextInt(values.length)];
    }

    private static String randomDigits(final ThreadLocalRandom random, final int length) {
        final StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            out.append(random.nextInt(10));
        }
        return out.toString();
    }

    private static String randomUpperAlnum(final ThreadLocalRandom random, final int length) {
        // The alphabet has 31 symbols: 23 letters without I, O and Q, plus the digits 2 to 9.
        final String alphabet = "ABCDEFGHJKLMNPRSTUVWXYZ23456789";
        final StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    /**
     * usdValue is US dollars per unit and feeds only the FX rate calculation.
     */
    private record CurrencyProfile(String name, String code, String numericCode, String symbol,
                                   String minorUnits, String region, String centralBank,
                                   double usdValue) {}

    private record MarketProfile(String name, String mic, String city, String country,
                                 String countryCode, String timezone, String currencyCode,
                                 String benchmarkIndex) {}

    /**
     * marketMic links the equity to a MARKETS row, and sharesOutstanding feeds market
     * capitalisation.
     */
    private record EquityProfile(String company, String ticker, String sector, String industry,
                                 String marketMic, long sharesOutstanding) {}

    /**
     * termYears is parsed to an int to compute the maturity date; the other components are
     * returned as text.
     */
    private record BondProfile(String issuer, String type, String creditRating, String countryCode,
                               String currencyCode, String termYears, String couponFrequency) {}

    private record CommodityProfile(String name, String symbol, String category, String unit,
                                    String exchange, String currencyCode, double minPrice,
                                    double maxPrice) {}

    /**
     * maxSupply is display text only, while the two circulating-supply longs bound the random
     * supply count.
     */
    private record CryptoProfile(String name, String symbol, String network, String consensus,
                                 String decimals, String maxSupply, long minCirculatingSupply,
                                 long maxCirculatingSupply, double minPrice, double maxPrice) {}

    private record AccountProfile(String code, String name, String accountClass) {}

    /**
     * Both codes must exist among the ACCOUNTS rows for accountByCode to resolve them.
     */
    private record JournalProfile(String debitAccountCode, String creditAccountCode, String description) {}

    /**
     * Every money figure is stored already formatted at two decimals. fiscalYear and periodEnd
     * come from the same year-end date.
     */
    private record StatementValues(String fiscalYear, String currencyCode, String revenue,
                                   String costOfRevenue, String grossProfit, String operatingExpenses,
                                   String operatingIncome, String taxExpense, String netIncome,
                                   String assets, String liabilities, String equity,
                                   String operatingCashFlow, String investingCashFlow,
                                   String financingCashFlow, String netCashFlow, String periodEnd) {}
}
