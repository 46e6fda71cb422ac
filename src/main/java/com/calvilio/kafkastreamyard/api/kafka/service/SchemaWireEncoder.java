/*
 * Turns a JSON text payload into registry-framed bytes for one of three schema formats. encode
 * picks the format from the type string, and each encoder checks or converts the data against the
 * given schema. It then writes the shared five-byte header through writeMagicAndId and appends the
 * format's body. Avro data is re-encoded as Avro binary, JSON Schema data is validated and copied
 * as its original UTF-8 text, and Protobuf data is parsed into a message built from a regex
 * reading of the .proto text. Every failure surfaces as IllegalArgumentException.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import com.github.os72.protobuf.dynamic.DynamicSchema;
import com.github.os72.protobuf.dynamic.MessageDefinition;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;

public final class SchemaWireEncoder {
    private SchemaWireEncoder() {}

    public static byte[] encode(int schemaId, String schemaType, String schema, String data) {
        // Null becomes "". Trimming and upper-casing make " json_schema " reach the JSON branch,
        // and an empty result falls back to Avro below.
        String t = Objects.toString(schemaType, "").trim().toUpperCase();

        if (t.isEmpty()) t = "AVRO"; // default

        return switch (t) {
            case "AVRO" -> encodeAsAvro(schemaId, schema, data);
            case "JSON", "JSON_SCHEMA", "JSONSCHEMA" -> encodeAsJsonSchema(schemaId, schema, data);
            case "PROTOBUF" -> encodeAsProtobuf(schemaId, schema, data);
            // The message quotes schemaType as passed, not the normalized form.
            default -> throw new IllegalArgumentException("Unsupported schema type: " + schemaType);
        };
    }

    /**
     * The data must be in Avro's JSON encoding, where a non-null union value is wrapped in an
     * object named after its branch. The record read from it is written back with the same schema
     * in Avro binary, so the body carries no field names.
     */
    private static byte[] encodeAsAvro(int schemaId, String rawSchema, String data) {
        try{
            Schema schema = new Schema.Parser().parse(rawSchema);
            DecoderFactory decoderFactory = DecoderFactory.get();
            Decoder decoder = decoderFactory.jsonDecoder(schema, data);

            DatumReader<Object> reader = new GenericDatumReader<>(schema);
            Object record = reader.read(null, decoder);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeMagicAndId(out, schemaId);

            BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
            DatumWriter<Object> writer = new GenericDatumWriter<>(schema);
            writer.write(record, encoder);
            // The binary encoder buffers, so without this flush toByteArray below could return
            // only the header.
            encoder.flush();

            return out.toByteArray();

        } catch (Exception ex) {
            throw new IllegalArgumentException("Avro encoding error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Schema and data must both parse as JSON objects, so a top-level array or scalar payload
     * fails before validation.
     */
    private static byte[] encodeAsJsonSchema(int schemaId, String rawSchema, String data) {
        try{
            JSONObject schemaJson = new JSONObject(rawSchema);
            JSONObject jsonData = new JSONObject(data);

            SchemaLoader loader = SchemaLoader.builder()
                    .schemaJson(schemaJson)
                    .draftV7Support()
                    .build();

            org.everit.json.schema.Schema schema = loader.load().build();
            // A mismatch throws ValidationException, which the first catch turns into a message
            // that tells validation errors apart from parse errors.
            schema.validate(jsonData);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeMagicAndId(out, schemaId);
            // The body is the caller's original text, not a re-serialization of jsonData, so its
            // whitespace and key order are kept exactly.
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        } catch (ValidationException ve) {
            throw new IllegalArgumentException("JSON Schema validation error: " + ve.getMessage(), ve);
        } catch (Exception ex) {
            throw new IllegalArgumentException("JSON Schema encoding error: " + ex.getMessage(), ex);
        }
    }

    private static byte[] encodeAsProtobuf(int schemaId, String rawProto, String data) {
        try {
            // The .proto text is read with regexes, not a proto parser. The name comes from the
            // first message, and every "type name = tag;" line of that message's own block
            // becomes one of its fields.
            String messageName = extractMessageName(rawProto);
            List<FieldDef> fields = extractFieldDefs(SchemaWireDecoder.firstMessageBody(rawProto));

            // This exception is itself caught below and re-wrapped with the "Protobuf encoding
            // error" prefix.
            if (messageName == null || fields.isEmpty()) {
                throw new IllegalArgumentException("Invalid .proto format or empty message");
            }

            MessageDefinition.Builder msgBuilder = MessageDefinition.newBuilder(messageName);
            for (FieldDef f : fields) {
                // Every field not marked repeated is declared required, so build() below fails when
                // the JSON leaves such a field out.
                msgBuilder.addField(f.repeated ? "repeated" : "required", f.type, f.name, f.tag);
            }

            DynamicSchema schema = DynamicSchema.newBuilder()
                    .setName("auto.proto")
                    .addMessageDefinition(msgBuilder.build())
                    .build();

            Descriptors.Descriptor descriptor = schema.getMessageDescriptor(messageName);
            DynamicMessage.Builder messageBuilder = DynamicMessage.newBuilder(descriptor);

            // Parse JSON to proto
            JsonFormat.parser().ignoringUnknownFields().merge(data, messageBuilder);
            // merge drops unknown JSON keys instead of failing, so a misspelled key shows up only
            // as a missing required field here.
            DynamicMessage message = messageBuilder.build();

            // Encode as wire format
            byte[] payload = message.toByteArray();

            // The output is the header, then one zero byte, then the payload; for schema id 7 it
            // starts 00 00 00 00 07 00.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeMagicAndId(out, schemaId);
            out.write(0);  // message index = 0
            out.write(payload);
            return out.toByteArray();

        } catch (Exception ex) {
            throw new IllegalArgumentException("Protobuf encoding error: " + ex.getMessage(), ex);
        }
    }

    // Write: 1 byte magic + 4 bytes schema ID
    private static void writeMagicAndId(ByteArrayOutputStream out, int schemaId) {
        out.write(0); // magic byte
        // ByteBuffer writes big-endian, so id 258 becomes 00 00 01 02 after the magic zero.
        out.writeBytes(ByteBuffer.allocate(4).putInt(schemaId).array());
    }

    private record FieldDef(boolean repeated, String type, String name, int tag) {}

    private static String extractMessageName(String proto) {
        // Takes the first "message Name {" anywhere in the text, and returns null when there is
        // none.
        Pattern messagePattern = Pattern.compile("message\\s+(\\w+)\\s*\\{");
        Matcher matcher = messagePattern.matcher(proto);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private static List<FieldDef> extractFieldDefs(String proto) {
        List<FieldDef> result = new ArrayList<>();
        // Of the labels only "repeated" is captured. Any field with options between the tag and
        // ';' is not matched at all.
        Pattern fieldPattern = Pattern.compile("\\s*(?:\\b(repeated)\\s+)?(\\w+)\\s+(\\w+)\\s*=\\s*(\\d+);");
        Matcher matcher = fieldPattern.matcher(proto);
        while (matcher.find()) {
            String type = matcher.group(2);
            String name = matcher.group(3);
            // A tag too large for int throws NumberFormatException, which encodeAsProtobuf wraps
            // like any other error.
            int tag = Integer.parseInt(matcher.group(4));

            result.add(new FieldDef(matcher.group(1) != null, type, name, tag));
        }
        return result;
    }
}
