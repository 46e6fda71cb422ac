/*
 * Builds one random, internally consistent product record per call and exposes its fields as
 * strings looked up by name. generate picks a catalogue profile, then draws brand, model, price,
 * stock and status and derives tax rate, SKU and tags from those draws. Currency comes from the
 * caller's currency, then the country code, then a random default. The finished instance is
 * immutable, and valueForField maps many alias spellings onto each stored value.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public final class ProductGenContext {

	private static final String[] DEFAULT_CURRENCIES = { "GBP", "EUR", "USD", "CAD" };

	/**
	 * Brand and model are drawn independently from a profile, so any brand may pair with any model
	 * of that profile. A brand listed twice, as Cisco is under Networking, is drawn twice as
	 * often.
	 */
	private static final ProductProfile[] PROFILES = {
			new ProductProfile("LAP", "Computers", "Laptop",
					new String[] { "Latitude 7450", "EliteBook 860", "ThinkPad X1 Carbon", "MacBook Pro 14", "ZBook Firefly", "Surface Laptop 6" },
					new String[] { "Dell", "HP", "Lenovo", "Apple", "Microsoft" }, 699.00d, 2499.00d),
			new ProductProfile("MON", "Displays", "Monitor",
					new String[] { "UltraSharp 27", "ProDisplay 5K", "ThinkVision P32", "Odyssey G7", "Smart Monitor M8", "ErgoView 34" },
					new String[] { "Dell", "Apple", "Lenovo", "Samsung", "LG" }, 149.00d, 1299.00d),
			new ProductProfile("NET", "Networking", "Switch",
					new String[] { "Catalyst 9200", "Aruba CX 6100", "UniFi Pro Max 24", "Nexus 3550", "Juniper EX4400", "Meraki MS130" },
					new String[] { "Cisco", "Aruba", "Ubiquiti", "Cisco", "Juniper", "Meraki" }, 249.00d, 4999.00d),
			new ProductProfile("SEC", "Security", "Camera",
					new String[] { "Flex Cam", "Indoor Dome", "Spotlight Pro", "PTZ Secure", "Thermal Guard", "Vision Bullet X" },
					new String[] { "Axis", "Arlo", "Bosch", "Hikvision", "Hanwha" }, 89.00d, 899.00d),
			new ProductProfile("SFT", "Software", "Subscription",
					new String[] { "Analytics Suite", "Endpoint Shield", "Ops Console", "Support Plan", "Compliance Hub", "Workflow Studio" },
					new String[] { "Brightforge", "Microsoft", "Datadog", "Atlassian", "Cloudflare", "Okta" }, 19.00d, 799.00d)
	};

	private final String sku;
	private final String name;
	private final String category;
	private final String subcategory;
	private final String brand;
	private final String status;
	private final String currency;
	private final String price;
	private final String taxRate;
	private final String inventoryLevel;
	private final String reorderLevel;
	private final String warehouseBin;
	private final String barcode;
	private final String tagsJson;

	private ProductGenContext(
			String sku,
			String name,
			String category,
			String subcategory,
			String brand,
			String status,
			String currency,
			String price,
			String taxRate,
			String inventoryLevel,
			String reorderLevel,
			String warehouseBin,
			String barcode,
			String tagsJson) {
		this.sku = sku;
		this.name = name;
		this.category = category;
		this.subcategory = subcategory;
		this.brand = brand;
		this.status = status;
		this.currency = currency;
		this.price = price;
		this.taxRate = taxRate;
		this.inventoryLevel = inventoryLevel;
		this.reorderLevel = reorderLevel;
		this.warehouseBin = warehouseBin;
		this.barcode = barcode;
		this.tagsJson = tagsJson;
	}

	/**
	 * Uses ThreadLocalRandom.current(), so concurrent callers each draw from their own generator
	 * without sharing state.
	 */
	public static ProductGenContext generate(String currency, String countryCode) {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		ProductProfile profile = PROFILES[random.nextInt(PROFILES.length)];
		String brand = profile.pickBrand(random);
		String model = profile.pickModel(random);
		String resolvedCurrency = resolveCurrency(currency, countryCode, random);
		// Draws uniformly in [minPrice, maxPrice) and rounds HALF_UP to cents, so 742.3456 becomes
		// 742.35. A draw just under the bound, such as 2498.996, can round up to exactly maxPrice.
		BigDecimal price = BigDecimal.valueOf(random.nextDouble(profile.minPrice, profile.maxPrice)).setScale(2, RoundingMode.HALF_UP);
		// Keyed on the resolved currency, so CAD and any caller-supplied code other than GBP, EUR
		// or USD fall to 0.15.
		String taxRate = switch (resolvedCurrency) {
			case "GBP", "EUR" -> "0.20";
			case "USD" -> "0.07";
			default -> "0.15";
		};
		// Both bounds are exclusive at the top: reorder level is 5 to 60 and inventory is 0 to
		// 500.
		int reorderLevel = random.nextInt(5, 61);
		int inventoryLevel = random.nextInt(0, 501);
		String status;
		// The roughly 1-in-18 discontinued check runs first, so it overrides every stock-based
		// status and redraws inventory to 0–20. Otherwise, for example, inventory 30 with reorder
		// level 45 gives low_stock. Only items above their reorder level can become featured, at
		// about 1 in 5.
		if (random.nextInt(18) == 0) {
			status = "discontinued";
			inventoryLevel = random.nextInt(0, 21);
		} else if (inventoryLevel == 0) {
			status = "out_of_stock";
		} else if (inventoryLevel <= reorderLevel) {
			status = "low_stock";
		} else if (random.nextInt(5) == 0) {
			status = "featured";
		} else {
			status = "active";
		}
		// Five zero-padded digits, for example LAP-00042. Draws are independent, so two calls can
		// produce the same SKU.
		String sku = profile.skuPrefix + "-" + String.format(Locale.ROOT, "%05d", random.nextInt(0, 100_000));
		String warehouseBin = randomWarehouseBin(random);
		String barcode = randomDigits(random, 13);
		// LinkedHashSet keeps insertion order for the JSON output and collapses a repeated slug
		// into one tag.
		Set<String> tags = new LinkedHashSet<>();
		tags.add(slug(profile.category));
		tags.add(slug(profile.subcategory));
		tags.add(slug(status));
		tags.add(slug(brand));
		if ("Software".equals(profile.category)) {
			tags.add("saas");
		}
		if ("Networking".equals(profile.category)) {
			tags.add("infrastructure");
		}
		return new ProductGenContext(
				sku,
				brand + " " + model,
				profile.category,
				profile.subcategory,
				brand,
				status,
				resolvedCurrency,
				money(price),
				taxRate,
				Integer.toString(inventoryLevel),
				Integer.toString(reorderLevel),
				warehouseBin,
				barcode,
				toJsonArray(tags));
	}

	/**
	 * Matching ignores case and surrounding spaces. Null, blank or unknown names return null, and
	 * every known name returns a string, with numbers already formatted.
	 */
	public String valueForField(String field) {
		String normalizedField = Objects.toString(field, "").trim().toLowerCase(Locale.ROOT);
		if (normalizedField.isEmpty()) {
			return null;
		}
		return switch (normalizedField) {
			case "sku", "id", "productid", "product_id" -> sku;
			case "name", "title" -> name;
			case "category" -> category;
			case "subcategory", "sub_category", "type" -> subcategory;
			case "brand", "vendor", "manufacturer" -> brand;
			case "status", "availability" -> status;
			case "currency" -> currency;
			case "price", "unitprice", "unit_price", "listprice", "list_price" -> price;
			case "taxrate", "tax_rate", "vatrate", "vat_rate" -> taxRate;
			case "inventorylevel", "inventory_level", "stock", "onhand", "on_hand" -> inventoryLevel;
			case "reorderlevel", "reorder_level", "reorderpoint", "reorder_point" -> reorderLevel;
			case "warehousebin", "warehouse_bin", "bin", "location" -> warehouseBin;
			case "barcode", "ean", "gtin" -> barcode;
			case "tags", "tagsjson", "tags_json" -> tagsJson;
			default -> null;
		};
	}

	/**
	 * A non-blank currency wins after trimming and upper-casing and is not checked against any
	 * list. The country code is consulted only when the currency is blank, and unmapped codes get
	 * a random default.
	 */
	private static String resolveCurrency(String currency, String countryCode, ThreadLocalRandom random) {
		String resolvedCurrency = Objects.toString(currency, "").trim().toUpperCase(Locale.ROOT);
		if (!resolvedCurrency.isBlank()) {
			return resolvedCurrency;
		}
		String normalizedCode = Objects.toString(countryCode, "").trim().toUpperCase(Locale.ROOT);
		return switch (normalizedCode) {
			case "GB" -> "GBP";
			case "FR", "DE" -> "EUR";
			case "US" -> "USD";
			default -> DEFAULT_CURRENCIES[random.nextInt(DEFAULT_CURRENCIES.length)];
		};
	}

	/**
	 * Aisle is A–H, row is 01–24 and slot is 01–39, for example C-07-15.
	 */
	private static String randomWarehouseBin(ThreadLocalRandom random) {
		char aisle = (char) ('A' + random.nextInt(0, 8));
		return aisle + "-" + String.format(Locale.ROOT, "%02d", random.nextInt(1, 25)) + "-" + String.format(Locale.ROOT, "%02d", random.nextInt(1, 40));
	}

	/**
	 * Each digit is drawn independently, so leading zeros are kept and the length is always len.
	 */
	private static String randomDigits(ThreadLocalRandom random, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * Joins items as quoted strings separated by commas, for example
	 * ["computers","laptop","active","dell"]. An empty set gives [].
	 */
	private static String toJsonArray(Set<String> items) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		boolean first = true;
		for (String item : items) {
			if (!first) {
				sb.append(',');
			}
			sb.append('"').append(escapeJson(item)).append('"');
			first = false;
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Lower-cases the text, turns each run of non-alphanumerics into one hyphen and strips edge
	 * hyphens, so out_of_stock becomes out-of-stock. Null gives an empty string.
	 */
	private static String slug(String raw) {
		return Objects.toString(raw, "").trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("-+", "-").replaceAll("^-|-$", "");
	}

	/**
	 * toPlainString avoids scientific notation, so the value always prints as digits with two
	 * decimals.
	 */
	private static String money(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * Backslashes are doubled first so the backslashes added before quotes are not doubled again.
	 */
	private static String escapeJson(String raw) {
		return Objects.toString(raw, "").replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Each array must be non-empty, because nextInt with a zero bound throws
	 * IllegalArgumentException.
	 */
	private static final class ProductProfile {
		private final String skuPrefix;
		private final String category;
		private final String subcategory;
		private final String[] models;
		private final String[] brands;
		/**
		 * minPrice must be below maxPrice, because nextDouble(origin, bound) throws otherwise.
		 */
		private final double minPrice;
		private final double maxPrice;

		private ProductProfile(String skuPrefix, String category, String subcategory, String[] models, String[] brands, double minPrice, double maxPrice) {
			this.skuPrefix = skuPrefix;
			this.category = category;
			this.subcategory = subcategory;
			this.models = models;
			this.brands = brands;
			this.minPrice = minPrice;
			this.maxPrice = maxPrice;
		}

		private String pickModel(ThreadLocalRandom random) {
			return models[random.nextInt(models.length)];
		}

		private String pickBrand(ThreadLocalRandom random) {
			return brands[random.nextInt(brands.length)];
		}
	}
}
