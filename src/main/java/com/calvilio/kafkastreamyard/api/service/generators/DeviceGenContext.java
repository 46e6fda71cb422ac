/*
 * Builds one random IT device record whose fields agree with each other, then serves those fields
 * by name. generate picks a device profile first, and the profile's type drives the rest: which
 * IPv4 is primary, whether IMEI, rack and datacenter are filled, the location format and which
 * network interfaces are built. The subnet, gateway and interface addresses are all derived from
 * the same private IPv4, so they stay on one /24. Every value is computed once into final fields,
 * and valueForField only looks them up, building the JSON for the inventory block and the
 * interface list on each call. Randomness comes from the calling thread's ThreadLocalRandom.
 */
package com.calvilio.kafkastreamyard.api.service.generators;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generates random, cross-field consistent IT device fields.
 */
public final class DeviceGenContext {

	/**
	 * Identity fields taken from the chosen profile or built by its generators; type is one of the
	 * profile types and decides the other type-dependent fields.
	 */
	private final String type;
	private final String vendor;
	private final String model;
	private final String osName;
	private final String osVersion;
	private final String hostname;
	private final String domain;
	private final String fqdn;

	/**
	 * Network fields; ipv4 is a copy of either ipv4Private or ipv4Public, and subnetCidr and
	 * gatewayIpv4 are derived from ipv4Private.
	 */
	private final String mac;
	private final String ipv4Private;
	private final String ipv4Public;
	private final String ipv4;
	private final String ipv6;
	private final String subnetCidr;
	private final String gatewayIpv4;

	/**
	 * Port is kept as text, like the other numeric fields below, so valueForField can return a
	 * String for every name.
	 */
	private final String protocol;
	private final String port;

	/**
	 * For non-phone devices imei holds the empty string rather than null, so a lookup of "imei"
	 * still returns a value.
	 */
	private final String serialNumber;
	private final String assetTag;
	private final String imei;

	private final String cpuModel;
	private final String cpuCores;
	private final String memoryGb;
	private final String storageGb;
	/**
	 * Rack and datacenter are the empty string unless type is "server".
	 */
	private final String rack;
	private final String datacenter;

	/**
	 * Nested inventory and interface data, turned into JSON text only when asked for through
	 * valueForField.
	 */
	private final RelatedInfo relatedInfo;
	private final InterfaceInfo[] interfaces;

	/**
	 * Only generate calls this; the interfaces array is stored as given, without a copy.
	 */
	private DeviceGenContext(
			String type,
			String vendor,
			String model,
			String osName,
			String osVersion,
			String hostname,
			String domain,
			String fqdn,
			String mac,
			String ipv4Private,
			String ipv4Public,
			String ipv4,
			String ipv6,
			String subnetCidr,
			String gatewayIpv4,
			String protocol,
			String port,
			String serialNumber,
			String assetTag,
			String imei,
			String cpuModel,
			String cpuCores,
			String memoryGb,
			String storageGb,
			String rack,
			String datacenter,
			RelatedInfo relatedInfo,
			InterfaceInfo[] interfaces) {
		this.type = type;
		this.vendor = vendor;
		this.model = model;
		this.osName = osName;
		this.osVersion = osVersion;
		this.hostname = hostname;
		this.domain = domain;
		this.fqdn = fqdn;
		this.mac = mac;
		this.ipv4Private = ipv4Private;
		this.ipv4Public = ipv4Public;
		this.ipv4 = ipv4;
		this.ipv6 = ipv6;
		this.subnetCidr = subnetCidr;
		this.gatewayIpv4 = gatewayIpv4;
		this.protocol = protocol;
		this.port = port;
		this.serialNumber = serialNumber;
		this.assetTag = assetTag;
		this.imei = imei;
		this.cpuModel = cpuModel;
		this.cpuCores = cpuCores;
		this.memoryGb = memoryGb;
		this.storageGb = storageGb;
		this.rack = rack;
		this.datacenter = datacenter;
		this.relatedInfo = relatedInfo;
		this.interfaces = interfaces;
	}

	/**
	 * Draws every field in one pass and returns a new, fully populated instance; each call is
	 * independent and no state is kept between calls.
	 */
	public static DeviceGenContext generate() {
		ThreadLocalRandom r = ThreadLocalRandom.current();

		// Profiles are picked uniformly, so with 3 phone, 3 computer, 2 server and 2 router
		// profiles a device is a phone 3 times in 10 and a server 2 times in 10.
		DeviceProfile profile = pick(r, DEVICE_PROFILES);
		String type = profile.type;
		String vendor = profile.vendor;
		// The model always comes from the chosen profile's own list, so vendor and model never
		// mismatch.
		String model = pick(r, profile.models);

		String osName = profile.osName;
		String osVersion = profile.osVersionGenerator.generate(r);

		String hostname = profile.hostnameGenerator.generate(r);
		String domain = pick(r, DOMAINS);
		// The fqdn is assembled here from the same hostname and domain that generateRelatedInfo
		// later joins again, so both fqdn values match.
		String fqdn = hostname + "." + domain;

		// MAC is locally administered + unicast.
		String mac = randomMac(r);

		// Servers use the public address as primary; everything else the private one.
		String ipv4Private = randomPrivateIpv4(r);
		// Both addresses are always generated, even though only one becomes the primary ipv4, so
		// the private and public lookups work for every device type.
		String ipv4Public = randomPublicIpv4(r);
		String ipv4 = choosePrimaryIpv4(type, ipv4Private, ipv4Public);

		String ipv6 = randomIpv6(r);

		// The subnet comes from the private address, not the primary one, so for a server the cidr
		// and gateway describe its LAN side rather than its public ipv4.
		SubnetInfo subnet = deriveSubnet(ipv4Private);

		String protocol = r.nextBoolean() ? "tcp" : "udp";
		// The port is drawn without regard to the protocol, so a pairing such as udp with 443 can
		// occur.
		int port = COMMON_PORTS[r.nextInt(COMMON_PORTS.length)];

		String serialNumber = profile.serialGenerator.generate(r);
		// Zero-padded to six digits, e.g. 4321 becomes "AT-004321".
		String assetTag = "AT-" + String.format(Locale.ROOT, "%06d", r.nextInt(0, 1_000_000));

		// Only generate IMEI for phones.
		String imei = "phone".equalsIgnoreCase(type) ? generateImei(r) : "";

		String cpuModel = pick(r, CPU_MODELS);
		// The upper bounds are exclusive, so cores range 2 to 32, memory 2 to 256 GB and storage
		// 64 to 8192 GB.
		int cpuCores = r.nextInt(2, 33);
		int memoryGb = r.nextInt(2, 257);
		int storageGb = r.nextInt(64, 8193);

		// Rack number is 1 to 20 and unit 1 to 42, e.g. "R7-U33"; other device types get empty
		// strings.
		String rack = "server".equalsIgnoreCase(type) ? ("R" + r.nextInt(1, 21) + "-U" + r.nextInt(1, 43)) : "";
		String datacenter = "server".equalsIgnoreCase(type) ? pick(r, DATACENTERS) : "";

		// Receives the empty datacenter for non-servers; the location only uses it when the type
		// is "server".
		RelatedInfo relatedInfo = generateRelatedInfo(r, type, vendor, model, serialNumber, assetTag, hostname, domain, datacenter);
		// Interfaces reuse the primary private IPv4's first three octets and the device's IPv6, so
		// they stay consistent with the top-level address fields.
		InterfaceInfo[] interfaces = generateInterfaces(r, type, ipv4Private, ipv6);

		return new DeviceGenContext(
				type,
				vendor,
				model,
				osName,
				osVersion,
				hostname,
				domain,
				fqdn,
				mac,
				ipv4Private,
				ipv4Public,
				ipv4,
				ipv6,
				subnet.cidr,
				subnet.gateway,
				protocol,
				Integer.toString(port),
				serialNumber,
				assetTag,
				imei,
				cpuModel,
				Integer.toString(cpuCores),
				Integer.toString(memoryGb),
				Integer.toString(storageGb),
				rack,
				datacenter,
				relatedInfo,
				interfaces);
	}

	/**
	 * Resolves a field name or one of its aliases to this device's value; the name is trimmed and
	 * lower-cased first, so " MAC_Address " matches "mac_address".
	 */
	public String valueForField(String field) {
		// A null field becomes the empty string here, so null and blank input both return null
		// instead of throwing.
		String f = Objects.toString(field, "").trim().toLowerCase(Locale.ROOT);
		if (f.isEmpty()) {
			return null;
		}

		return switch (f) {
			case "type", "devicetype", "device_type", "category" -> type;
			case "vendor", "manufacturer", "make", "brand" -> vendor;
			case "model" -> model;
			case "os", "osname", "os_name" -> osName;
			case "osversion", "os_version" -> osVersion;
			case "hostname", "host", "name" -> hostname;
			case "domain" -> domain;
			case "fqdn" -> fqdn;
			case "mac", "macaddress", "mac_address" -> mac;
			case "ip", "ipv4" -> ipv4;
			case "ipv4private", "privateip", "private_ip", "lanip", "lan_ip" -> ipv4Private;
			case "ipv4public", "publicip", "public_ip", "wanip", "wan_ip" -> ipv4Public;
			case "ipv6" -> ipv6;
			case "subnet", "subnetcidr", "subnet_cidr", "cidr" -> subnetCidr;
			case "gateway", "gatewayip", "gateway_ip" -> gatewayIpv4;
			case "protocol" -> protocol;
			case "port" -> port;
			case "serial", "serialnumber", "serial_number" -> serialNumber;
			case "assettag", "asset_tag", "asset" -> assetTag;
			case "imei" -> imei;
			case "cpu", "cpumodel", "cpu_model" -> cpuModel;
			case "cores", "cpucores", "cpu_cores" -> cpuCores;
			case "memorygb", "memory_gb", "ramgb", "ram_gb" -> memoryGb;
			case "storagegb", "storage_gb", "diskgb", "disk_gb" -> storageGb;
			case "rack" -> rack;
			case "datacenter", "dc" -> datacenter;
			// These two cases build new JSON text on every call instead of returning a stored
			// string.
			case "related", "relatedinfo", "related_info", "inventory" -> relatedInfoToJson(relatedInfo);
			case "interfaces", "networkinterfaces", "network_interfaces", "nics" -> interfacesToJson(interfaces);
			// Unknown names return null, which is also what blank input returns, so callers cannot
			// tell the two apart.
			default -> null;
		};
	}

	/**
	 * Inventory metadata for the device; serialNumber, assetTag and fqdn repeat top-level values
	 * so the JSON block stands on its own.
	 */
	private record RelatedInfo(
			String inventoryId,
			String environment,
			String location,
			String owner,
			String managedBy,
			String lifecycle,
			String purchaseDate,
			String warrantyExpires,
			String lastSeen,
			String displayName,
			String serialNumber,
			String assetTag,
			String fqdn,
			String[] tags) {
	}

	/**
	 * One network interface as emitted in the "interfaces" JSON; kind decides which ranges the
	 * other fields take.
	 */
	private record InterfaceInfo(
			String name,
			String kind,
			String mac,
			String ipv4,
			String ipv6,
			int mtu,
			int speedMbps,
			String duplex,
			boolean enabled,
			int vlan,
			long rxBytes,
			long txBytes,
			int rxErrors,
			int txErrors,
			String[] allowedCommands) {
	}

	/**
	 * Name and kind of an interface before random values are filled in.
	 */
	private record InterfaceTemplate(String name, String kind) {
	}

	/**
	 * Builds the inventory block: random environment, site, owner, management tool, lifecycle and
	 * tags, plus dates counted back from today and identity fields copied from the device.
	 */
	private static RelatedInfo generateRelatedInfo(
			ThreadLocalRandom r,
			String type,
			String vendor,
			String model,
			String serialNumber,
			String assetTag,
			String hostname,
			String domain,
			String datacenter) {

		String environment = pick(r, ENVIRONMENTS);
		String site = pick(r, SITES);
		String owner = pick(r, OWNERS);
		String managedBy = pick(r, MANAGED_BY);
		String lifecycle = pick(r, LIFECYCLE_STATES);

		LocalDate now = LocalDate.now();
		// Purchase is 30 to 2189 days before today, since the upper bound 365 * 6 is exclusive.
		LocalDate purchasedAt = now.minusDays(r.nextInt(30, 365 * 6));
		// Warranty runs a whole number of 365-day years, 1 to 5, after purchase, so it may already
		// have expired.
		LocalDate warrantyUntil = purchasedAt.plusDays(365L * r.nextInt(1, 6));
		// Last seen is 0 to 59 days ago; all three dates depend on the system clock and default
		// time zone through LocalDate.now().
		LocalDate lastSeenAt = now.minusDays(r.nextInt(0, 60));

		// Eight zero-padded digits, e.g. 12345 becomes "INV-00012345".
		String inventoryId = "INV-" + String.format(Locale.ROOT, "%08d", r.nextInt(0, 100_000_000));
		String purchaseDate = DateTimeFormatter.ISO_LOCAL_DATE.format(purchasedAt);
		String warrantyExpires = DateTimeFormatter.ISO_LOCAL_DATE.format(warrantyUntil);
		String lastSeen = DateTimeFormatter.ISO_LOCAL_DATE.format(lastSeenAt);

		// One to four distinct tags, since the upper bound 5 is exclusive.
		String[] tags = pickSomeDistinct(r, DEVICE_TAGS, r.nextInt(1, 5));
		// Servers get "site/datacenter", e.g. "fra1/onprem-dc1"; every other type gets the bare
		// site.
		String location = "server".equalsIgnoreCase(type) ? (site + "/" + Objects.toString(datacenter, "")) : site;

		return new RelatedInfo(
				inventoryId,
				environment,
				location,
				owner,
				managedBy,
				lifecycle,
				purchaseDate,
				warrantyExpires,
				lastSeen,
				vendor + " " + model,
				serialNumber,
				assetTag,
				hostname + "." + domain,
				tags);
	}

	/**
	 * Picks an interface set by device type, then keeps a random subset of it and fills each kept
	 * interface with kind-specific random values.
	 */
	private static InterfaceInfo[] generateInterfaces(ThreadLocalRandom r, String typeRaw, String primaryIpv4Private, String primaryIpv6) {
		// Type is normalized here so the equals checks below match regardless of case or
		// surrounding spaces.
		String type = Objects.toString(typeRaw, "").trim().toLowerCase(Locale.ROOT);

		InterfaceTemplate[] templates;
		if ("router".equals(type)) {
			templates = new InterfaceTemplate[] {
				new InterfaceTemplate("GigabitEthernet0/0", "ethernet"),
				new InterfaceTemplate("GigabitEthernet0/1", "ethernet"),
				new InterfaceTemplate("Loopback0", "loopback"),
				new InterfaceTemplate("Tunnel0", "tunnel")
			};
		} else if ("phone".equals(type)) {
			templates = new InterfaceTemplate[] {
				new InterfaceTemplate("wlan0", "wifi"),
				new InterfaceTemplate("rmnet_data0", "cellular"),
				new InterfaceTemplate("lo", "loopback")
			};
		} else if ("computer".equals(type)) {
			templates = new InterfaceTemplate[] {
				new InterfaceTemplate("eth0", "ethernet"),
				new InterfaceTemplate("wlan0", "wifi"),
				new InterfaceTemplate("lo", "loopback")
			};
		} else if ("server".equals(type)) {
			templates = new InterfaceTemplate[] {
				new InterfaceTemplate("eth0", "ethernet"),
				new InterfaceTemplate("eth1", "ethernet"),
				new InterfaceTemplate("lo", "loopback")
			};
		} else {
			templates = new InterfaceTemplate[] {
				new InterfaceTemplate("eth0", "ethernet"),
				new InterfaceTemplate("lo", "loopback")
			};
		}

		// Keeps 1 to 4 interfaces and never more than the template set holds; e.g. a computer has
		// 3 templates, so r.nextInt(1, 4) yields 1 to 3.
		int count = Math.min(templates.length, r.nextInt(1, Math.min(templates.length, 4) + 1));
		// Shuffling before taking the first count entries makes the kept set a random subset, so a
		// loopback may or may not be present.
		shuffle(r, templates);

		InterfaceInfo[] out = new InterfaceInfo[count];
		for (int i = 0; i < count; i++) {
			InterfaceTemplate t = templates[i];
			// Each interface gets its own fresh MAC, unrelated to the device's top-level mac.
			String mac = randomMac(r);

			String ipv4 = "loopback".equals(t.kind) ? "127.0.0.1" : bumpLastOctet(primaryIpv4Private, r.nextInt(2, 254));
			String ipv6 = "loopback".equals(t.kind) ? "::1" : primaryIpv6;
			// Tunnels get a smaller MTU of 1400; every other kind, including loopback, gets 1500.
			int mtu = "tunnel".equals(t.kind) ? 1400 : 1500;
			// Ethernet is either 1000 or 10000 Mbps; loopback falls to the default and reports 0.
			int speedMbps = switch (t.kind) {
				case "ethernet" -> (r.nextBoolean() ? 1000 : 10000);
				case "wifi" -> r.nextInt(54, 2401);
				case "cellular" -> r.nextInt(10, 501);
				case "tunnel" -> r.nextInt(50, 2001);
				default -> 0;
			};
			// Only ethernet reports a duplex; other kinds get the empty string.
			String duplex = "ethernet".equals(t.kind) ? (r.nextBoolean() ? "full" : "half") : "";
			// Non-tunnel interfaces are always enabled; tunnels are enabled half the time.
			boolean enabled = !"tunnel".equals(t.kind) || r.nextBoolean();
			// Half of ethernet interfaces get a VLAN from 1 to 4094; all others report 0.
			int vlan = ("ethernet".equals(t.kind) && r.nextBoolean()) ? r.nextInt(1, 4095) : 0;

			long rxBytes = r.nextLong(0, 10_000_000_000L);
			long txBytes = r.nextLong(0, 10_000_000_000L);
			int rxErrors = r.nextInt(0, 10_000);
			int txErrors = r.nextInt(0, 10_000);

			// Each kind draws 2 to 5 commands from its own list, capped at the list length by
			// pickSomeDistinct; loopback uses the generic list.
			String[] allowedCommands = switch (t.kind) {
				case "ethernet" -> pickSomeDistinct(r, INTERFACE_COMMANDS_ETHERNET, r.nextInt(2, 6));
				case "wifi" -> pickSomeDistinct(r, INTERFACE_COMMANDS_WIFI, r.nextInt(2, 6));
				case "cellular" -> pickSomeDistinct(r, INTERFACE_COMMANDS_CELLULAR, r.nextInt(2, 6));
				case "tunnel" -> pickSomeDistinct(r, INTERFACE_COMMANDS_TUNNEL, r.nextInt(2, 6));
				default -> pickSomeDistinct(r, INTERFACE_COMMANDS_GENERIC, r.nextInt(2, 6));
			};

			out[i] = new InterfaceInfo(
					t.name,
					t.kind,
					mac,
					ipv4,
					ipv6,
					mtu,
					speedMbps,
					duplex,
					enabled,
					vlan,
					rxBytes,
					txBytes,
					rxErrors,
					txErrors,
					allowedCommands);
		}

		return out;
	}

	private static String bumpLastOctet(String ipv4, int lastOctet) {
		String ip = Objects.toString(ipv4, "").trim();
		String[] parts = ip.split("\\.");
		// Input that does not split into four parts is returned trimmed and unchanged; null comes
		// back as the empty string.
		if (parts.length != 4) {
			return ip;
		}
		return parts[0] + "." + parts[1] + "." + parts[2] + "." + lastOctet;
	}

	/**
	 * Fisher-Yates shuffle in place: each position i, from the end down, swaps with a random index
	 * 0..i, so the caller's array is reordered.
	 */
	private static <T> void shuffle(ThreadLocalRandom r, T[] items) {
		for (int i = items.length - 1; i > 0; i--) {
			int j = r.nextInt(i + 1);
			T tmp = items[i];
			items[i] = items[j];
			items[j] = tmp;
		}
	}

	/**
	 * Serializes the inventory block as a JSON object; the serial number goes out under the key
	 * "serial", and null info yields "{}".
	 */
	private static String relatedInfoToJson(RelatedInfo info) {
		if (info == null) {
			return "{}";
		}
		JSONObject o = new JSONObject();
		o.put("inventoryId", info.inventoryId).put("environment", info.environment).put("location", info.location)
			.put("owner", info.owner).put("managedBy", info.managedBy).put("lifecycle", info.lifecycle)
			.put("purchaseDate", info.purchaseDate).put("warrantyExpires", info.warrantyExpires)
			.put("lastSeen", info.lastSeen).put("displayName", info.displayName)
			.put("serial", info.serialNumber).put("assetTag", info.assetTag).put("fqdn", info.fqdn)
			.put("tags", new JSONArray(info.tags));
		return o.toString();
	}

	/**
	 * Serializes interfaces as a JSON array, skipping null entries; a null array yields "[]".
	 */
	private static String interfacesToJson(InterfaceInfo[] interfaces) {
		JSONArray arr = new JSONArray();
		if (interfaces != null) {
			for (InterfaceInfo itf : interfaces) {
				if (itf == null) {
					continue;
				}
				JSONObject o = new JSONObject();
				o.put("name", itf.name)
					.put("kind", itf.kind)
					.put("mac", itf.mac)
					.put("ipv4", itf.ipv4)
					.put("ipv6", itf.ipv6)
					.put("mtu", itf.mtu)
					.put("speedMbps", itf.speedMbps)
					.put("duplex", itf.duplex)
					.put("enabled", itf.enabled)
					.put("vlan", itf.vlan)
					.put("rxBytes", itf.rxBytes)
					.put("txBytes", itf.txBytes)
					.put("rxErrors", itf.rxErrors)
					.put("txErrors", itf.txErrors)
					.put("allowedCommands", new JSONArray(itf.allowedCommands));
				arr.put(o);
			}
		}
		return arr.toString();
	}

	/**
	 * Returns count distinct-position elements in random order, leaving the input array untouched
	 * because only a clone is shuffled.
	 */
	private static String[] pickSomeDistinct(ThreadLocalRandom r, String[] items, int countRaw) {
		if (items == null || items.length == 0) {
			return new String[0];
		}
		// Count is clamped to 1..items.length, e.g. 9 on a 5-item list gives 5 and 0 gives 1;
		// empty or null input returns an empty array.
		int count = Math.max(1, Math.min(items.length, countRaw));
		String[] copy = items.clone();
		shuffle(r, copy);
		String[] out = new String[count];
		System.arraycopy(copy, 0, out, 0, count);
		return out;
	}

	/**
	 * A /24 network in CIDR form and its gateway; both are empty strings when the input is not a
	 * dotted IPv4.
	 */
	private record SubnetInfo(String cidr, String gateway) {
	}

	/**
	 * One vendor's device line: a fixed type, vendor and OS name, a model list, and generators for
	 * OS version, hostname and serial number.
	 */
	private record DeviceProfile(
			String type,
			String vendor,
			String[] models,
			String osName,
			OsVersionGenerator osVersionGenerator,
			HostnameGenerator hostnameGenerator,
			SerialGenerator serialGenerator) {
	}

	/**
	 * The three generator interfaces share the same shape and are implemented by the lambdas in
	 * DEVICE_PROFILES.
	 */
	private interface OsVersionGenerator {
		String generate(ThreadLocalRandom r);
	}

	private interface HostnameGenerator {
		String generate(ThreadLocalRandom r);
	}

	private interface SerialGenerator {
		String generate(ThreadLocalRandom r);
	}

	/**
	 * Servers use the public address as primary; any other type, including null, uses the private
	 * one, compared case-insensitively.
	 */
	private static String choosePrimaryIpv4(String type, String ipv4Private, String ipv4Public) {
		String t = Objects.toString(type, "").trim().toLowerCase(Locale.ROOT);
		if ("server".equals(t)) {
			return ipv4Public;
		}
		return ipv4Private;
	}

	private static SubnetInfo deriveSubnet(String ipv4Private) {
		// Assume a /24 subnet with the gateway at .1.
		String ip = Objects.toString(ipv4Private, "").trim();
		String[] parts = ip.split("\\.");
		if (parts.length != 4) {
			return new SubnetInfo("", "");
		}
		String cidr = parts[0] + "." + parts[1] + "." + parts[2] + ".0/24";
		String gateway = parts[0] + "." + parts[1] + "." + parts[2] + ".1";
		return new SubnetInfo(cidr, gateway);
	}

	/**
	 * Chooses one of the three private ranges with equal chance; the last octet is 2 to 254, so it
	 * never equals the .0 network or the .1 gateway that deriveSubnet assigns.
	 */
	private static String randomPrivateIpv4(ThreadLocalRandom r) {
		int scheme = r.nextInt(0, 3);
		if (scheme == 0) {
			return "10." + r.nextInt(0, 256) + "." + r.nextInt(0, 256) + "." + r.nextInt(2, 255);
		}
		if (scheme == 1) {
			return "172." + r.nextInt(16, 32) + "." + r.nextInt(0, 256) + "." + r.nextInt(2, 255);
		}
		return "192.168." + r.nextInt(0, 256) + "." + r.nextInt(2, 255);
	}

	/**
	 * The last octet is 1 to 254 appended to a three-octet prefix, e.g. "198.51.100." plus 37.
	 */
	private static String randomPublicIpv4(ThreadLocalRandom r) {
		String prefix = pick(r, PUBLIC_IPV4_PREFIXES);
		return prefix + r.nextInt(1, 255);
	}

	private static String randomIpv6(ThreadLocalRandom r) {
		// Random address inside the 2001:db8::/32 documentation prefix.
		return String.format(
				Locale.ROOT,
				"2001:db8:%x:%x:%x:%x:%x:%x",
				r.nextInt(0, 0x10000),
				r.nextInt(0, 0x10000),
				r.nextInt(0, 0x10000),
				r.nextInt(0, 0x10000),
				r.nextInt(0, 0x10000),
				r.nextInt(0, 0x10000));
	}

	/**
	 * Clearing bit 0 and setting bit 1 of the first byte: e.g. 0xA5 becomes (0xA5 & 0xFE) | 0x02 =
	 * 0xA6.
	 */
	private static String randomMac(ThreadLocalRandom r) {
		int b0 = r.nextInt(0, 256);
		// Locally administered bit on, multicast bit off.
		b0 = (b0 & 0xFE) | 0x02;
		// The remaining five bytes are fully random; output is lower-case hex pairs joined by
		// colons.
		int[] bytes = new int[] {b0, r.nextInt(0, 256), r.nextInt(0, 256), r.nextInt(0, 256), r.nextInt(0, 256), r.nextInt(0, 256)};
		return String.format(Locale.ROOT, "%02x:%02x:%02x:%02x:%02x:%02x",
				bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
	}

	private static String generateImei(ThreadLocalRandom r) {
		// 13 random digits plus one random final digit (no Luhn check).
		long part1 = r.nextLong(1_000_000_000_000L, 9_999_999_999_999L); // 13 digits
		int checksum = r.nextInt(0, 10);
		return Long.toString(part1) + checksum;
	}

	/**
	 * Uniform choice from the array; an empty array makes nextInt throw IllegalArgumentException.
	 */
	private static <T> T pick(ThreadLocalRandom r, T[] items) {
		return items[r.nextInt(items.length)];
	}

	/**
	 * Lookup lists for the random picks; each must stay non-empty because pick does not guard
	 * against empty arrays.
	 */
	private static final String[] DOMAINS =
			{"example.internal", "corp.example", "lab.example", "example.net"};

	private static final String[] ENVIRONMENTS = {"dev", "qa", "uat", "prod", "dr", "sandbox"};
	private static final String[] SITES = {"lon1", "ams1", "fra1", "dub1", "nyc1", "sfo1", "chi1", "tor1", "sin1"};
	private static final String[] OWNERS = {
		"alice.smith", "bob.jones", "carol.taylor", "dan.brown", "erin.johnson",
		"frank.miller", "grace.evans", "harper.lee", "isaac.moore"
	};
	private static final String[] MANAGED_BY = {"intune", "jamf", "ansible", "puppet", "kubernetes", "none", "chef", "tanium", "workspace-one"};
	private static final String[] LIFECYCLE_STATES = {"in_service", "staging", "maintenance", "retired", "provisioning", "quarantine"};
	private static final String[] DEVICE_TAGS = {"pci", "pii", "edge", "core", "monitoring", "backup", "golden-image", "high-availability", "legacy", "dmz", "zero-trust", "vpn", "iot"};

	/**
	 * Per-kind command lists for interfaces; they may be shorter than 5, in which case
	 * pickSomeDistinct returns the whole shuffled list.
	 */
	private static final String[] INTERFACE_COMMANDS_GENERIC = {"show", "status", "restart", "enable", "disable"};
	private static final String[] INTERFACE_COMMANDS_ETHERNET = {"show interface", "show counters", "set mtu 1500", "set speed auto", "shutdown", "no shutdown", "set vlan", "clear counters"};
	private static final String[] INTERFACE_COMMANDS_WIFI = {"scan", "connect", "disconnect", "show wlan", "set roaming", "renew dhcp"};
	private static final String[] INTERFACE_COMMANDS_CELLULAR = {"signal", "apn show", "apn set", "radio reset", "carrier info"};
	private static final String[] INTERFACE_COMMANDS_TUNNEL = {"show tunnel", "set keepalive", "set mtu 1400", "reset tunnel", "show crypto"};

	private static final String[] PUBLIC_IPV4_PREFIXES =
			{"203.0.113.", "198.51.100.", "192.0.2."};

	/**
	 * Ports are drawn uniformly from this list, independent of device type.
	 */
	private static final int[] COMMON_PORTS =
			{22, 53, 80, 123, 443, 445, 3389, 8080, 8443, 9092, 9200, 5432, 6379, 27017, 3306, 1521};

	private static final String[] CPU_MODELS = {
		"Intel Xeon Silver", "Intel Xeon Gold", "AMD EPYC", "Intel Core i7", "Intel Core i9",
		"AMD Ryzen 7", "Apple M2", "Apple M3", "Intel Xeon Platinum", "AMD Ryzen 9"
	};

	private static final String[] DATACENTERS = {
		"aws-eu-west-1", "aws-eu-central-1", "aws-us-east-1", "gcp-europe-west1",
		"azure-westeurope", "onprem-dc1", "onprem-dc2", "azure-eastus", "gcp-us-central1",
	};

	/**
	 * Each profile's lambdas set the formats, e.g. a hostname prefix plus a zero-padded number
	 * such as "srv-0042"; the type strings here must match the lower-case checks in generate,
	 * generateInterfaces and choosePrimaryIpv4.
	 */
	private static final DeviceProfile[] DEVICE_PROFILES = new DeviceProfile[] {
		// Phones
		new DeviceProfile(
				"phone",
				"Apple",
				new String[] {"iPhone 15 Pro", "iPhone 14", "iPhone SE", "iPhone 15", "iPhone 15 Plus"},
				"iOS",
				r -> r.nextInt(15, 18) + "." + r.nextInt(0, 7),
				r -> "ph-" + String.format(Locale.ROOT, "%05d", r.nextInt(0, 100000)),
				r -> "APL" + String.format(Locale.ROOT, "%09d", r.nextInt(0, 1_000_000_000))),

		new DeviceProfile(
				"phone",
				"Samsung",
				new String[] {"Galaxy S24", "Galaxy S23", "Galaxy A54", "Galaxy Z Fold 6", "Galaxy S24 Ultra"},
				"Android",
				r -> r.nextInt(12, 16) + "." + r.nextInt(0, 6),
				r -> "ph-" + String.format(Locale.ROOT, "%05d", r.nextInt(0, 100000)),
				r -> "SAM" + String.format(Locale.ROOT, "%09d", r.nextInt(0, 1_000_000_000))),

		new DeviceProfile(
				"phone",
				"Google",
				new String[] {"Pixel 9", "Pixel 8", "Pixel 8a"},
				"Android",
				r -> r.nextInt(13, 16) + "." + r.nextInt(0, 6),
				r -> "px-" + String.format(Locale.ROOT, "%05d", r.nextInt(0, 100000)),
				r -> "GGL" + String.format(Locale.ROOT, "%09d", r.nextInt(0, 1_000_000_000))),

		// Computers
		new DeviceProfile(
				"computer",
				"Dell",
				new String[] {"OptiPlex 7010", "Latitude 7440", "Precision 5680", "XPS 15", "Latitude 5450"},
				"Windows",
				r -> "11." + r.nextInt(22000, 29000),
				r -> "pc-" + String.format(Locale.ROOT, "%04d", r.nextInt(0, 10000)),
				r -> "DL" + String.format(Locale.ROOT, "%010d", r.nextLong(0, 10_000_000_000L))),

		new DeviceProfile(
				"computer",
				"Apple",
				new String[] {"MacBook Pro", "MacBook Air", "iMac", "Mac mini", "Mac Studio"},
				"macOS",
				r -> r.nextInt(12, 15) + "." + r.nextInt(0, 7),
				r -> "mbp-" + String.format(Locale.ROOT, "%04d", r.nextInt(0, 10000)),
				r -> "C02" + String.format(Locale.ROOT, "%09d", r.nextInt(0, 1_000_000_000))),

		new DeviceProfile(
				"computer",
				"Lenovo",
				new String[] {"ThinkPad T14", "ThinkCentre M90", "Yoga Pro 9"},
				"Windows",
				r -> "11." + r.nextInt(22000, 29000),
				r -> "lnv-" + String.format(Locale.ROOT, "%04d", r.nextInt(0, 10000)),
				r -> "LNV" + String.format(Locale.ROOT, "%010d", r.nextLong(0, 10_000_000_000L))),

		// Servers
		new DeviceProfile(
				"server",
				"Dell",
				new String[] {"PowerEdge R650", "PowerEdge R740", "PowerEdge R750", "PowerEdge R760", "PowerEdge MX7000"},
				"Linux",
				r -> "Ubuntu " + r.nextInt(20, 26) + "." + (r.nextBoolean() ? "04" : "10"),
				r -> "srv-" + String.format(Locale.ROOT, "%04d", r.nextInt(0, 10000)),
				r -> "SRV" + String.format(Locale.ROOT, "%012d", r.nextLong(0, 1_000_000_000_000L))),

		new DeviceProfile(
				"server",
				"HPE",
				new String[] {"ProLiant DL360", "ProLiant DL380", "Apollo 4200"},
				"Linux",
				r -> "RHEL " + r.nextInt(8, 10) + "." + r.nextInt(0, 9),
				r -> "hpe-" + String.format(Locale.ROOT, "%04d", r.nextInt(0, 10000)),
				r -> "HPE" + String.format(Locale.ROOT, "%012d", r.nextLong(0, 1_000_000_000_000L))),

		// Routers
		new DeviceProfile(
				"router",
				"Cisco",
				new String[] {"ISR 4331", "ASR 1001", "Catalyst 8300", "Catalyst 8200", "ISR 4451"},
				"IOS-XE",
				r -> r.nextInt(15, 18) + "." + r.nextInt(0, 10),
				r -> "rtr-" + String.format(Locale.ROOT, "%04d", r.nextInt(0, 10000)),
				r -> "FTX" + String.format(Locale.ROOT, "%09d", r.nextInt(0, 1_000_000_000))),

		new DeviceProfile(
				"router",
				"Ubiquiti",
				new String[] {"UniFi Dream Machine", "EdgeRouter 4", "UniFi Security Gateway", "Dream Machine Pro", "EdgeRouter 12"},
				"UniFiOS",
				r -> r.nextInt(1, 4) + "." + r.nextInt(0, 20),
				r -> "gw-" + String.format(Locale.ROOT, "%04d", r.nextInt(0, 10000)),
				r -> "UBNT" + String.format(Locale.ROOT, "%08d", r.nextInt(0, 100_000_000))),
	};

}
