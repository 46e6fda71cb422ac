/*
 * Builds one random shipment record per call, with a tracking-event timeline that matches its
 * status, and exposes fields as strings by name. generate settles destination country, code and
 * currency first, partly through GeneratorSupport.resolveCountrySeed. It then draws carrier,
 * service, status, timestamps and costs, and derives IDs and the warehouse code from those.
 * Carrier choice drives both the service list and the tracking-number format. Status decides which
 * events buildEventsJson emits, and their times are offsets from the ship and estimated-delivery
 * instants.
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

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShipmentGenContext {

	/**
	 * Used only when both the destination country and its code are blank.
	 */
	private static final String[] COUNTRIES = {
			"United Kingdom", "France", "Germany", "United States", "Spain", "Finland", "Sweden", "Netherlands", "Italy" };

	/**
	 * Drawn uniformly and independently of the timestamps, so a delivered shipment may have an
	 * estimated delivery in the future.
	 */
	private static final String[] CURRENT_STATUSES = {
			"label_created", "picked_up", "in_transit", "out_for_delivery", "delivered", "exception", "customs_hold", "returned" };
	private static final String[] CARRIERS = { "DHL", "UPS", "FedEx", "DPD", "GLS", "USPS" };

	private final String shipmentId;
	private final String trackingNumber;
	private final String carrier;
	private final String service;
	private final String status;
	private final String shippedAtIso;
	private final String estimatedDeliveryAtIso;
	private final String destinationCountry;
	private final String destinationCountryCode;
	private final String warehouseCode;
	private final String packageCount;
	private final String weightKg;
	private final String shippingCost;
	private final String currency;
	private final String eventsJson;

	private ShipmentGenContext(
			String shipmentId,
			String trackingNumber,
			String carrier,
			String service,
			String status,
			String shippedAtIso,
			String estimatedDeliveryAtIso,
			String destinationCountry,
			String destinationCountryCode,
			String warehouseCode,
			String packageCount,
			String weightKg,
			String shippingCost,
			String currency,
			String eventsJson) {
		this.shipmentId = shipmentId;
		this.trackingNumber = trackingNumber;
		this.carrier = carrier;
		this.service = service;
		this.status = status;
		this.shippedAtIso = shippedAtIso;
		this.estimatedDeliveryAtIso = estimatedDeliveryAtIso;
		this.destinationCountry = destinationCountry;
		this.destinationCountryCode = destinationCountryCode;
		this.warehouseCode = warehouseCode;
		this.packageCount = packageCount;
		this.weightKg = weightKg;
		this.shippingCost = shippingCost;
		this.currency = currency;
		this.eventsJson = eventsJson;
	}

	/**
	 * A single Instant now is captured once, so the shipment ID date and the time offsets all
	 * refer to the same moment.
	 */
	public static ShipmentGenContext generate(String destinationCountry, String destinationCountryCode, String currency) {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		Instant now = Instant.now();
		String resolvedCountry = Objects.toString(destinationCountry, "").trim();
		String resolvedCountryCode = Objects.toString(destinationCountryCode, "").trim().toUpperCase(Locale.ROOT);
		// A code alone, or a name alone, is passed through unchanged, and the random country is
		// chosen only when both are blank.
		if (resolvedCountry.isBlank() && resolvedCountryCode.isBlank()) {
			resolvedCountry = COUNTRIES[random.nextInt(COUNTRIES.length)];
		}
		// Country, code and default currency all come from the returned seed, replacing the
		// trimmed inputs. An explicit currency still overrides the seed's.
		GeneratorSupport.CountrySeed seed = GeneratorSupport.resolveCountrySeed(resolvedCountry, resolvedCountryCode, random);
		resolvedCountry = seed.country();
		resolvedCountryCode = seed.code();
		String resolvedCurrency = Objects.toString(currency, "").trim().toUpperCase(Locale.ROOT);
		if (resolvedCurrency.isBlank()) {
			resolvedCurrency = seed.currency();
		}
		String carrier = CARRIERS[random.nextInt(CARRIERS.length)];
		String service = pickService(random, carrier);
		String status = CURRENT_STATUSES[random.nextInt(CURRENT_STATUSES.length)];
		// Shipped between 2 hours and just under 12 days before now, or 7200 to 1036799 seconds.
		Instant shippedAt = now.minusSeconds(random.nextLong(2L * 60L * 60L, 12L * 24L * 60L * 60L));
		// Estimated delivery falls 1 to 7 days after shipping and may already be past. For
		// example, shipped 10 days ago plus 2 days gives 8 days ago.
		Instant estimatedDeliveryAt = shippedAt.plusSeconds(random.nextLong(24L * 60L * 60L, 7L * 24L * 60L * 60L));
		int packageCount = random.nextInt(1, 6);
		BigDecimal weightKg = BigDecimal.valueOf(random.nextDouble(0.25d, 35.0d)).setScale(2, RoundingMode.HALF_UP);
		// Cost uses the same numeric range whatever the resolved currency.
		BigDecimal shippingCost = BigDecimal.valueOf(random.nextDouble(4.5d, 120.0d)).setScale(2, RoundingMode.HALF_UP);
		// Built from the resolved code, for example WH-GB-07, with the suffix running from 01 to
		// 14.
		String warehouseCode = "WH-" + resolvedCountryCode + "-" + String.format(Locale.ROOT, "%02d", random.nextInt(1, 15));
		// Pattern SHP-yyyyMMdd-NNNNNN, with the date taken from now in UTC so it does not depend
		// on the server's zone.
		String shipmentId = "SHP-" + DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT).withZone(ZoneOffset.UTC).format(now)
				+ "-" + String.format(Locale.ROOT, "%06d", random.nextInt(0, 1_000_000));
		String trackingNumber = randomTrackingNumber(random, carrier);
		return new ShipmentGenContext(
				shipmentId,
				trackingNumber,
				carrier,
				service,
				status,
				DateTimeFormatter.ISO_INSTANT.format(shippedAt),
				DateTimeFormatter.ISO_INSTANT.format(estimatedDeliveryAt),
				resolvedCountry,
				resolvedCountryCode,
				warehouseCode,
				Integer.toString(packageCount),
				money(weightKg),
				money(shippingCost),
				resolvedCurrency,
				buildEventsJson(shippedAt, estimatedDeliveryAt, status, carrier, warehouseCode, resolvedCountryCode));
	}

	/**
	 * Names are trimmed and lower-cased before matching. Null, blank or unknown names return null.
	 */
	public String valueForField(String field) {
		String normalizedField = Objects.toString(field, "").trim().toLowerCase(Locale.ROOT);
		if (normalizedField.isEmpty()) {
			return null;
		}
		return switch (normalizedField) {
			case "id", "shipmentid", "shipment_id", "number" -> shipmentId;
			case "tracking", "trackingnumber", "tracking_number" -> trackingNumber;
			case "carrier" -> carrier;
			case "service", "shippingservice", "shipping_service" -> service;
			case "status", "state" -> status;
			case "shippedat", "shipped_at", "dispatchat", "dispatch_at" -> shippedAtIso;
			case "estimateddeliveryat", "estimated_delivery_at", "eta" -> estimatedDeliveryAtIso;
			case "destinationcountry", "destination_country", "country" -> destinationCountry;
			case "destinationcountrycode", "destination_country_code", "countrycode", "country_code" -> destinationCountryCode;
			case "warehouse", "warehousecode", "warehouse_code", "origin" -> warehouseCode;
			case "packagecount", "package_count", "packages" -> packageCount;
			case "weightkg", "weight_kg", "weight" -> weightKg;
			case "shippingcost", "shipping_cost", "cost" -> shippingCost;
			case "currency" -> currency;
			case "events", "trackingevents", "tracking_events" -> eventsJson;
			default -> null;
		};
	}

	/**
	 * Upper-casing lets FedEx match FEDEX. DHL, and any carrier without its own case, uses the
	 * default list.
	 */
	private static String pickService(ThreadLocalRandom random, String carrier) {
		String normalizedCarrier = Objects.toString(carrier, "").trim().toUpperCase(Locale.ROOT);
		String[] options = switch (normalizedCarrier) {
			case "UPS" -> new String[] { "Standard", "Express Saver", "Worldwide Expedited" };
			case "FEDEX" -> new String[] { "International Priority", "Ground", "Express" };
			case "DPD" -> new String[] { "Classic", "Express", "Next Day" };
			case "GLS" -> new String[] { "Business Parcel", "Euro Business", "Express Parcel" };
			case "USPS" -> new String[] { "Priority Mail", "Priority Mail Express", "Ground Advantage" };
			default -> new String[] { "Express Worldwide", "Parcel Connect", "Economy Select" };
		};
		return options[random.nextInt(options.length)];
	}

	/**
	 * Lengths are 18 characters for UPS (1Z plus 16), 12 digits for FedEx, 14 for DPD and 22 for
	 * USPS (94 plus 20). DHL and GLS get 10 digits.
	 */
	private static String randomTrackingNumber(ThreadLocalRandom random, String carrier) {
		String normalizedCarrier = Objects.toString(carrier, "").trim().toUpperCase(Locale.ROOT);
		return switch (normalizedCarrier) {
			case "UPS" -> "1Z" + randomUpperAlnum(random, 16);
			case "FEDEX" -> randomDigits(random, 12);
			case "DPD" -> randomDigits(random, 14);
			case "USPS" -> "94" + randomDigits(random, 20);
			default -> randomDigits(random, 10);
		};
	}

	/**
	 * label_created is always emitted, 2 hours before shipping, and each later status adds the
	 * milestones before it. label_created, customs_hold and returned therefore yield only the
	 * first event. Because estimated delivery is at least 24 hours after shipping, times rise in
	 * array order: -2h, 0, +10h, then at least +20h for exception, +21h for out for delivery and
	 * +23.5h for delivered. Exception never appears alongside out_for_delivery or delivered.
	 */
	private static String buildEventsJson(
			Instant shippedAt,
			Instant estimatedDeliveryAt,
			String status,
			String carrier,
			String warehouseCode,
			String destinationCountryCode) {
		JSONArray events = new JSONArray();
		events.put(event(shippedAt.minusSeconds(2 * 60 * 60), "label_created", warehouseCode, carrier + " label created"));
		String normalizedStatus = Objects.toString(status, "").trim().toLowerCase(Locale.ROOT);
		if ("picked_up".equals(normalizedStatus) || "in_transit".equals(normalizedStatus)
				|| "out_for_delivery".equals(normalizedStatus) || "delivered".equals(normalizedStatus)
				|| "exception".equals(normalizedStatus)) {
			events.put(event(shippedAt, "picked_up", warehouseCode, "Parcel collected by " + carrier));
		}
		if ("in_transit".equals(normalizedStatus) || "out_for_delivery".equals(normalizedStatus)
				|| "delivered".equals(normalizedStatus) || "exception".equals(normalizedStatus)) {
			events.put(event(shippedAt.plusSeconds(10 * 60 * 60), "in_transit", "HUB-" + destinationCountryCode, "Shipment in transit"));
		}
		if ("out_for_delivery".equals(normalizedStatus) || "delivered".equals(normalizedStatus)) {
			events.put(event(estimatedDeliveryAt.minusSeconds(3 * 60 * 60), "out_for_delivery", "LOCAL-" + destinationCountryCode, "Courier out for delivery"));
		}
		if ("delivered".equals(normalizedStatus)) {
			events.put(event(estimatedDeliveryAt.minusSeconds(30 * 60), "delivered", "DEST-" + destinationCountryCode, "Shipment delivered"));
		}
		if ("exception".equals(normalizedStatus)) {
			events.put(event(estimatedDeliveryAt.minusSeconds(4 * 60 * 60), "exception", "HUB-" + destinationCountryCode, "Delivery delayed due to customs review"));
		}
		return events.toString();
	}

	/**
	 * Times are written in ISO-8601 UTC form via ISO_INSTANT.
	 */
	private static JSONObject event(Instant time, String status, String location, String message) {
		return new JSONObject()
				.put("time", DateTimeFormatter.ISO_INSTANT.format(time))
				.put("status", status)
				.put("location", location)
				.put("message", message);
	}

	private static String randomDigits(ThreadLocalRandom random, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * The 32-symbol alphabet leaves out I, O, 0 and 1.
	 */
	private static String randomUpperAlnum(ThreadLocalRandom random, int len) {
		char[] alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(alphabet[random.nextInt(alphabet.length)]);
		}
		return sb.toString();
	}

	/**
	 * Rounds to cents and prints without exponent notation, for example 12.50.
	 */
	private static String money(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
