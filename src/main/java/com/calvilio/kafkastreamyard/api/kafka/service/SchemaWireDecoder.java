/*
 * Turns Confluent schema-registry framed Kafka bytes into readable text. decodeMagicAndId checks
 * the zero magic byte, reads the 4-byte schema id and returns the rest. The caller then passes
 * that rest to the decoder for the schema's format. JSON is read as UTF-8, and Avro is read with
 * the given schema and re-encoded as Avro JSON. Protobuf first skips the message-index prefix,
 * then builds a descriptor from the first message in the .proto text. Every method is static and
 * keeps no state.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import com.github.os72.protobuf.dynamic.DynamicSchema;
import com.github.os72.protobuf.dynamic.MessageDefinition;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;

public final class SchemaWireDecoder {
    public record Decoded(int schemaId, byte[] payload) {
    }

    public record ProtobufDecoded(List<Integer> messageIndexes, byte[] messageBytes) {
    }

    private SchemaWireDecoder() {
    }

    /**
     * Needs at least five bytes: for {0,0,0,0,7,9} the id is 7 and the payload is {9}, and exactly
     * five bytes give an empty payload.
     */
    public static Decoded decodeMagicAndId(byte[] bytes) {
        if (bytes == null || bytes.length < 5 || bytes[0] != 0x00) {
            throw new IllegalArgumentException("Not a Confluent schema-framed payload");
        }
        // ByteBuffer reads big-endian by default, so bytes 00 00 01 00 give 256.
        int id = ByteBuffer.wrap(bytes, 1, 4).getInt();
        byte[] payload = new byte[bytes.length - 5];
        System.arraycopy(bytes, 5, payload, 0, payload.length);
        return new Decoded(id, payload);
    }

    /**
     * Does not check or strip any framing; a null input gives null.
     */
    public static String decodeJsonPayloadUtf8(byte[] bytes) {
        if (bytes == null) return null;
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * rawSchema serves as both writer and reader schema. Only one datum is read, and bytes after
     * it are not checked. Any parse or read failure comes back as IllegalArgumentException.
     */
    public static String decodeAvroPayloadJson(String rawSchema, byte[] payload) {
        if (payload == null) return null;
        try {
            Schema schema = new Schema.Parser().parse(rawSchema);
            BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(payload, null);
            DatumReader<Object> reader = new GenericDatumReader<>(schema);
            Object record = reader.read(null, decoder);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Encoder encoder = EncoderFactory.get().jsonEncoder(schema, out);
            DatumWriter<Object> writer = new GenericDatumWriter<>(schema);
            writer.write(record, encoder);
            // The JSON encoder buffers its output, so without this flush the stream could still be
            // empty or partial.
            encoder.flush();
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Avro decoding error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Expects the bytes after the 5-byte header, which start with the message-index prefix.
     */
    public static String decodeProtobufPayloadJson(String rawProto, byte[] payloadWithMessageIndexes) {
        if (payloadWithMessageIndexes == null) return null;
        try {
            // Confluent Protobuf framing includes message indexes after magic+id (zigzag varint-encoded, unknown length).
            ProtobufDecoded decoded = decodeConfluentProtobufMessageIndexes(payloadWithMessageIndexes);
            // The indexes only locate where the message starts; the schema always comes from the
            // first message declared in the text.
            byte[] messageBytes = decoded.messageBytes();

            // The name and the field list both come from the first "message X {" match, so they
            // describe the same block.
            String messageName = extractMessageName(rawProto);
            List<FieldDef> fields = extractFieldDefs(firstMessageBody(rawProto));
            // Field lines with bracketed options or non-word types don't match the field pattern,
            // so a message made only of such lines ends here.
            if (messageName == null || fields.isEmpty()) {
                throw new IllegalArgumentException("Invalid .proto format or empty message");
            }

            MessageDefinition.Builder msgBuilder = MessageDefinition.newBuilder(messageName);
            for (FieldDef f : fields) {
                // Every field not marked repeated is added as "optional", whatever label the text
                // gave it.
                msgBuilder.addField(f.repeated() ? "repeated" : "optional", f.type(), f.name(), f.tag());
            }
            // Only this one message definition is added, so types that the fields name from other
            // messages or imports are not part of the schema.
            DynamicSchema schema = DynamicSchema.newBuilder()
                    .setName("auto.proto")
                    .addMessageDefinition(msgBuilder.build())
                    .build();

            Descriptors.Descriptor descriptor = schema.getMessageDescriptor(messageName);
            DynamicMessage msg = DynamicMessage.parseFrom(descriptor, messageBytes);
            // The protobuf JSON printer leaves out fields that hold their default values by
            // default.
            return JsonFormat.printer().print(msg);
        } catch (InvalidProtocolBufferException ex) {
            throw new IllegalArgumentException("Protobuf decoding error: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Protobuf decoding error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The prefix is a zigzag varint count followed by that many zigzag varints. Byte 0x00 means
     * count 0, read as [0], with the message starting at offset 1. Bytes 0x02 0x04 give count 1
     * and index 2, with the message from offset 2.
     */
    private static ProtobufDecoded decodeConfluentProtobufMessageIndexes(byte[] bytes) throws Exception {
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        int count = in.readSInt32();
        List<Integer> indexes = new ArrayList<>();
        if (count == 0) {
            indexes.add(0);
        } else {
            // A negative count, such as from byte 0x01 giving -1, skips the loop and leaves the
            // list empty.
            for (int i = 0; i < count; i++) {
                indexes.add(in.readSInt32());
            }
        }
        // The number of bytes consumed by the prefix is the offset where the message bytes begin.
        int pos = in.getTotalBytesRead();
        if (pos < 0 || pos > bytes.length) throw new IllegalArgumentException("Invalid protobuf message-index framing");
        byte[] messageBytes = new byte[bytes.length - pos];
        System.arraycopy(bytes, pos, messageBytes, 0, messageBytes.length);
        return new ProtobufDecoded(indexes, messageBytes);
    }

    // Minimal regex-based .proto parser (best effort).
    private record FieldDef(boolean repeated, String type, String name, int tag) {}

    private static String extractMessageName(String proto) {
        // Takes the first textual match, which is normally the outer block, since nested messages
        // appear after it.
        Pattern messagePattern = Pattern.compile("message\\s+(\\w+)\\s*\\{");
        Matcher matcher = messagePattern.matcher(proto);
        if (matcher.find()) return matcher.group(1);
        return null;
    }

    /**
     * The text inside the first message block, without the message and enum blocks nested in it,
     * so that only that message's own fields are read. A oneof's fields are kept.
     */
    static String firstMessageBody(String proto) {
        Matcher start = Pattern.compile("message\\s+\\w+\\s*\\{").matcher(proto);
        if (!start.find()) return "";
        StringBuilder body = new StringBuilder();
        int depth = 1;
        // The depth inside a nested message or enum block, 0 when outside one.
        int nestedDepth = 0;
        int statementStart = start.end();
        // Stops after the brace that closes the first message; that closing brace is appended too.
        for (int i = start.end(); i < proto.length() && depth > 0; i++) {
            char c = proto.charAt(i);
            // A brace opens a nested block only when the text since the last '{', '}' or ';' ends
            // in "message Name" or "enum Name". Oneof braces don't match, so their fields stay in
            // the body.
            if (c == '{' && nestedDepth == 0
                    && proto.substring(statementStart, i).matches("(?s).*\\b(message|enum)\\s+\\w+\\s*")) {
                // depth + 1 is the depth once this brace is counted. For "message A { message B {
                // int32 y = 1; } }", nestedDepth becomes 2.
                nestedDepth = depth + 1;
            }
            if (c == '{') depth++;
            if (c == '}') depth--;
            // Because this runs before the reset, the nested block's own closing brace is also
            // left out.
            if (nestedDepth == 0) body.append(c);
            if (depth < nestedDepth) nestedDepth = 0;
            if (c == '{' || c == '}' || c == ';') statementStart = i + 1;
        }
        return body.toString();
    }

    private static List<FieldDef> extractFieldDefs(String proto) {
        List<FieldDef> result = new ArrayList<>();
        // required int32 id = 1;
        Pattern fieldPattern = Pattern.compile("\\s*(?:\\b(repeated)\\s+)?(\\w+)\\s+(\\w+)\\s*=\\s*(\\d+);");
        Matcher matcher = fieldPattern.matcher(proto);
        while (matcher.find()) {
            String typeStr = matcher.group(2);
            String name = matcher.group(3);
            // A tag too large for an int throws NumberFormatException, which the caller wraps.
            int tag = Integer.parseInt(matcher.group(4));
            // String => ProtoBuf library expects type names like "int32", "string", etc.
            result.add(new FieldDef(matcher.group(1) != null, typeStr, name, tag));
        }
        // Fields come back in textual order.
        return result;
    }
}
