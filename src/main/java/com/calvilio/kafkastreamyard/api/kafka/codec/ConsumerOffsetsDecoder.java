/*
 * Decodes the binary key and value of a consumer-offsets record into two JSON strings. decode
 * parses the key first with parseKey, whose leading version short selects offset_commit (0 or 1),
 * group_metadata (2) or unknown. That key type then steers parseValue to the matching value
 * parser. All reads go through the small read helpers over a big-endian ByteBuffer, so fields must
 * be consumed in exact wire order. Parse failures are caught in decode and turned into an error
 * marker plus the raw bytes in Base64, so the caller gets JSON back instead of an exception.
 */
package com.calvilio.kafkastreamyard.api.kafka.codec;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ConsumerOffsetsDecoder {

	private ConsumerOffsetsDecoder() {}

	/**
	 * Carries key and value as separate JSON text; either string can be a map's toString form if
	 * Jackson serialization fails in toJson.
	 */
	public record Decoded(String keyJson, String valueJson) {
	}

	/**
	 * type is offset_commit, group_metadata or unknown, and data keeps fields in read order so
	 * they merge into the output JSON in that order.
	 */
	private record OffsetsKey(String type, short version, Map<String, Object> data) {
	}

	/**
	 * version is -1 and tombstone is true only for a null value, which parseValue reports without
	 * reading any bytes.
	 */
	private record OffsetsValue(String type, short version, Map<String, Object> data, boolean tombstone) {
	}

	public static Decoded decode(ObjectMapper objectMapper, byte[] keyBytes, byte[] valueBytes) {
		Map<String, Object> keyJson = new LinkedHashMap<>();
		Map<String, Object> valueJson = new LinkedHashMap<>();

		// Without a key there is no type to choose a value layout, so the value is not parsed;
		// only its tombstone flag and Base64 form are reported.
		if (keyBytes == null) {
			keyJson.put("type", "unknown");
			keyJson.put("error", "missing_key");
			valueJson.put("type", "unknown");
			valueJson.put("tombstone", valueBytes == null);
			valueJson.put("valueBase64", valueBytes == null ? null : Base64.getEncoder().encodeToString(valueBytes));
			return new Decoded(toJson(objectMapper, keyJson), toJson(objectMapper, valueJson));
		}

		OffsetsKey key;
		try {
			key = parseKey(keyBytes);
			keyJson.put("type", key.type());
			keyJson.put("version", (int) key.version());
			// Key fields are merged after type and version, so an offset commit reads type,
			// version, group, topic, partition.
			keyJson.putAll(key.data());
		} catch (Exception e) {
			keyJson.put("type", "unknown");
			keyJson.put("error", "decode_failed");
			keyJson.put("keyBase64", Base64.getEncoder().encodeToString(keyBytes));
			valueJson.put("type", "unknown");
			valueJson.put("tombstone", valueBytes == null);
			valueJson.put("valueBase64", valueBytes == null ? null : Base64.getEncoder().encodeToString(valueBytes));
			return new Decoded(toJson(objectMapper, keyJson), toJson(objectMapper, valueJson));
		}

		try {
			OffsetsValue value = parseValue(key, valueBytes);
			valueJson.put("type", value.type());
			valueJson.put("version", (int) value.version());
			valueJson.put("tombstone", value.tombstone());
			valueJson.putAll(value.data());
		} catch (Exception e) {
			valueJson.put("type", key.type());
			valueJson.put("tombstone", valueBytes == null);
			valueJson.put("error", "decode_failed");
			valueJson.put("valueBase64", valueBytes == null ? null : Base64.getEncoder().encodeToString(valueBytes));
		}

		return new Decoded(toJson(objectMapper, keyJson), toJson(objectMapper, valueJson));
	}

	/**
	 * The first two bytes are the key version; bytes 00 01, for example, give version 1 and the
	 * offset_commit layout: group string, topic string, four-byte partition.
	 */
	private static OffsetsKey parseKey(byte[] keyBytes) {
		ByteBuffer buf = ByteBuffer.wrap(keyBytes);
		short version = buf.getShort();

		if (version == 0 || version == 1) {
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("group", readString(buf));
			data.put("topic", readString(buf));
			data.put("partition", readInt(buf));
			return new OffsetsKey("offset_commit", version, data);
		}

		if (version == 2) {
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("group", readString(buf));
			return new OffsetsKey("group_metadata", version, data);
		}

		// An unrecognized key version is not an error: the raw key goes out in Base64 and
		// parseValue later echoes the value raw as well.
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("keyBase64", Base64.getEncoder().encodeToString(keyBytes));
		return new OffsetsKey("unknown", version, data);
	}

	private static OffsetsValue parseValue(OffsetsKey key, byte[] valueBytes) {
		// A null value is a deletion marker; it is handled before wrapping because ByteBuffer.wrap
		// would throw on null.
		if (valueBytes == null) {
			return new OffsetsValue(key.type(), (short) -1, Map.of(), true);
		}

		ByteBuffer buf = ByteBuffer.wrap(valueBytes);
		// The value carries its own version short, independent of the key version, consumed here
		// before the type-specific parser reads the rest.
		short version = buf.getShort();

		if (Objects.equals(key.type(), "offset_commit")) {
			return parseOffsetCommitValue(version, buf);
		}

		if (Objects.equals(key.type(), "group_metadata")) {
			return parseGroupMetadataValue(version, buf);
		}

		Map<String, Object> data = new LinkedHashMap<>();
		data.put("valueBase64", Base64.getEncoder().encodeToString(valueBytes));
		return new OffsetsValue(key.type(), version, data, false);
	}

	private static OffsetsValue parseOffsetCommitValue(short version, ByteBuffer buf) {
		Map<String, Object> data = new LinkedHashMap<>();

		// Versions outside 0 to 3 return only an error marker and leave the rest of the buffer
		// unread.
		if (version < 0 || version > 3) {
			data.put("error", "unknown_version");
			return new OffsetsValue("offset_commit", version, data, false);
		}

		// Versions 0 and 2 are offset, metadata, commit timestamp; 1 appends an expire timestamp;
		// 3 inserts leaderEpoch. A version 3 value with empty metadata is 2 + 8 + 4 + 2 + 8 = 24
		// bytes, version short included.
		long offset = readLong(buf);
		// leaderEpoch is present from version 3, between the offset and the metadata.
		Integer leaderEpoch = version >= 3 ? readInt(buf) : null;
		String metadata = readString(buf);
		long commitTimestamp = readLong(buf);

		data.put("offset", offset);
		data.put("metadata", metadata);
		data.put("commitTimestamp", commitTimestamp);

		if (version == 1) {
			long expireTimestamp = readLong(buf);
			data.put("expireTimestamp", expireTimestamp);
		}

		// Null means the version had no epoch field, so the key is omitted instead of being
		// written as JSON null.
		if (leaderEpoch != null) {
			data.put("leaderEpoch", leaderEpoch);
		}

		return new OffsetsValue("offset_commit", version, data, false);
	}

	private static OffsetsValue parseGroupMetadataValue(short version, ByteBuffer buf) {
		Map<String, Object> data = new LinkedHashMap<>();

		if (version < 0 || version > 3) {
			data.put("error", "unknown_version");
			return new OffsetsValue("group_metadata", version, data, false);
		}

		// Header fields are read in wire order: protocol type, generation, protocol, leader, then
		// from version 2 a state timestamp before the member array.
		String protocolType = readString(buf);
		int generation = readInt(buf);
		String protocol = readString(buf);
		String leader = readString(buf);

		data.put("protocolType", protocolType);
		data.put("generation", generation);
		data.put("protocol", protocol);
		data.put("leader", leader);

		if (version >= 2) {
			long currentStateTimestamp = readLong(buf);
			data.put("currentStateTimestamp", currentStateTimestamp);
		}

		// The count is a four-byte signed int; zero or a negative count gives an empty members
		// list, and memberCount reports the list size, not the raw count.
		int memberCount = readArrayLength(buf);
		List<Map<String, Object>> members = new ArrayList<>();
		if (memberCount > 0) {
			for (int i = 0; i < memberCount; i++) {
				Map<String, Object> member = new LinkedHashMap<>();
				member.put("memberId", readString(buf));
				// groupInstanceId is present from version 3, right after the member id.
				String groupInstanceId = version >= 3 ? readString(buf) : null;
				member.put("clientId", readString(buf));
				member.put("clientHost", readString(buf));

				// From version 1 the rebalance timeout comes before the session timeout. Version 0
				// has no separate rebalance timeout, so the session timeout is reported for both
				// fields.
				int rebalanceTimeoutMs = version == 0 ? -1 : readInt(buf);
				int sessionTimeoutMs = readInt(buf);
				if (version == 0) {
					rebalanceTimeoutMs = sessionTimeoutMs;
				}
				member.put("sessionTimeoutMs", sessionTimeoutMs);
				member.put("rebalanceTimeoutMs", rebalanceTimeoutMs);

				if (version >= 3) {
					member.put("groupInstanceId", groupInstanceId);
				}

				// Both are prefixed with a four-byte length; a negative length yields null,
				// written as JSON null instead of Base64.
				byte[] subscription = readBytes(buf);
				byte[] assignment = readBytes(buf);
				member.put("subscriptionBase64", subscription == null ? null : Base64.getEncoder().encodeToString(subscription));
				member.put("assignmentBase64", assignment == null ? null : Base64.getEncoder().encodeToString(assignment));
				members.add(member);
			}
		}

		data.put("members", members);
		data.put("memberCount", members.size());

		return new OffsetsValue("group_metadata", version, data, false);
	}

	private static short readShort(ByteBuffer buf) {
		try {
			return buf.getShort();
		} catch (BufferUnderflowException e) {
			throw e;
		}
	}

	private static int readInt(ByteBuffer buf) {
		return buf.getInt();
	}

	private static long readLong(ByteBuffer buf) {
		return buf.getLong();
	}

	/**
	 * A two-byte signed length comes first: negative means null, zero means empty, otherwise that
	 * many UTF-8 bytes follow; a length past the buffer end throws BufferUnderflowException, which
	 * decode catches.
	 */
	private static String readString(ByteBuffer buf) {
		short len = readShort(buf);
		if (len < 0) {
			return null;
		}
		if (len == 0) {
			return "";
		}
		byte[] bytes = new byte[len];
		buf.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static byte[] readBytes(ByteBuffer buf) {
		int len = readInt(buf);
		if (len < 0) {
			return null;
		}
		if (len == 0) {
			return new byte[0];
		}
		byte[] bytes = new byte[len];
		buf.get(bytes);
		return bytes;
	}

	private static int readArrayLength(ByteBuffer buf) {
		return readInt(buf);
	}

	/**
	 * If Jackson cannot serialize the map, its toString is returned, so decode does not fail at
	 * this step.
	 */
	private static String toJson(ObjectMapper objectMapper, Object value) {
		try {
			return objectMapper.writeValueAsString(value);
		} catch (Exception e) {
			return Objects.toString(value, "");
		}
	}
}
