/*
 * Predicts which partition a message key would land in for a given partition count and partition
 * calculator. It returns either a partition number with a label such as "p3" or a null partition
 * with a reason label. Producer partitioners that choose a partition without using the key
 * short-circuit to "indeterministic". Otherwise the calculator name, matched case-insensitively,
 * selects Java hashCode, numeric modulus, CRC32, FNV-1a or, by default, Kafka's murmur2 scheme.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.CalculatePartitionRequest;
import com.calvilio.kafkastreamyard.api.dto.CalculatePartitionResponse;
import com.calvilio.kafkastreamyard.api.kafka.partitioner.CRC32Partitioner;
import com.calvilio.kafkastreamyard.api.kafka.partitioner.Fnv1aPartitioner;
import com.calvilio.kafkastreamyard.api.kafka.partitioner.JavaHashPartitioner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.kafka.common.utils.Utils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/partition")
@CrossOrigin(origins = "*")
public class PartitionController {
    @PostMapping("/calculate")
    public CalculatePartitionResponse calculate(@RequestBody CalculatePartitionRequest request) {
        if (request == null) throw new IllegalArgumentException("Missing request body");

        int count = request.partitionCount();
        // Zero or negative counts are answered with a label instead of an exception, because every
        // branch below takes a value modulo count.
        if (count <= 0) {
            return new CalculatePartitionResponse(null, "invalid partition count");
        }

        String pClass = Objects.toString(request.producerPartitioner(), "").trim();
        if (pClass.endsWith("RoundRobinPartitioner") || pClass.endsWith("RandomPartitioner")) {
            return new CalculatePartitionResponse(null, "indeterministic");
        }

        String calc = Objects.toString(request.partitionCalculator(), "").trim();
        // A blank calculator name selects the default murmur2 path, and any unrecognised name also
        // ends up there.
        if (calc.isEmpty()) calc = "KafkaHash";

        if (calc.equalsIgnoreCase("None")) {
            return new CalculatePartitionResponse(null, "none");
        }

        if (calc.equalsIgnoreCase("Random")) {
            return new CalculatePartitionResponse(null, "indeterministic");
        }

        // The key is trimmed before every calculation, so surrounding whitespace never changes the
        // result.
        String key = Objects.toString(request.key(), "").trim();

        if (calc.equalsIgnoreCase("JavaHash")) {
            int p = JavaHashPartitioner.partitionForKey(key, count);
            return new CalculatePartitionResponse(p, "p" + p);
        }

        if (calc.equalsIgnoreCase("PartitionModulus") || calc.equalsIgnoreCase("Modulus")) {
            // The key is read as an integer of any size. BigInteger.mod never returns a negative
            // value, so key "-7" with 3 partitions gives 2. A non-numeric key such as "abc" yields
            // a null partition labelled "auto".
            try {
                BigInteger n = new BigInteger(key);
                BigInteger c = BigInteger.valueOf(count);
                BigInteger mod = n.mod(c);
                if (mod.signum() < 0) mod = mod.add(c);
                int p = mod.intValue();
                return new CalculatePartitionResponse(p, "p" + p);
            } catch (Exception ignored) {
                return new CalculatePartitionResponse(null, "auto");
            }
        }

        // An empty key is hashed as a zero-length array rather than being treated as absent.
        byte[] bytes = key.isEmpty() ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);

        if (calc.equalsIgnoreCase("CRC32")) {
            int p = CRC32Partitioner.partitionForKey(bytes, count);
            return new CalculatePartitionResponse(p, "p" + p);
        }

        if (calc.equalsIgnoreCase("FNV1a") || calc.equalsIgnoreCase("FNV-1a") || calc.equalsIgnoreCase("FNV_1a") || calc.equalsIgnoreCase("FNV1A")) {
            int p = Fnv1aPartitioner.partitionForKey(bytes, count);
            return new CalculatePartitionResponse(p, "p" + p);
        }

        // Utils.toPositive clears the sign bit of the murmur2 hash, so the remainder always falls
        // between 0 and count minus 1.
        int h = Utils.murmur2(bytes);
        int p = Utils.toPositive(h) % count;
        return new CalculatePartitionResponse(p, "p" + p);
    }
}
