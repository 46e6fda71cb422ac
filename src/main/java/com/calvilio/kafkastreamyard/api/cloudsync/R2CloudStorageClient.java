/*
 * Implements CloudStorageClient against an S3-compatible endpoint through AWS SDK v2, using the R2
 * settings in CloudSyncProperties. Each list, get and put builds a fresh S3Client through the
 * factory and closes it afterwards, so changed credentials or endpoints apply to the next call.
 * Folders and file names become slash-separated keys, checked one segment at a time. Runtime SDK
 * failures inside the client block are rewrapped as IOException naming the operation. Uploads
 * store the body's SHA-256 in object metadata, and list reads it back as the remote checksum.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;

public final class R2CloudStorageClient implements CloudStorageClient {

    private final CloudSyncProperties properties;
    /**
     * The factory is called once per operation and its client is closed by try-with-resources. The
     * public constructor supplies buildClient.
     */
    private final Function<CloudSyncProperties, S3Client> clientFactory;

    public R2CloudStorageClient(CloudSyncProperties properties) {
        this(properties, R2CloudStorageClient::buildClient);
    }

    R2CloudStorageClient(CloudSyncProperties properties, Function<CloudSyncProperties, S3Client> clientFactory) {
        this.properties = Objects.requireNonNull(properties, "properties");
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
    }

    @Override
    public List<RemoteObject> list(String folder) throws IOException {
        // The bucket check and folder parsing run outside the try, so their IllegalStateException
        // or IllegalArgumentException propagates unwrapped. Missing credentials fail inside
        // clientFactory.apply and therefore arrive wrapped as IOException.
        String bucket = required(properties.getR2Bucket(), "Cloudflare R2 bucket");
        String prefix = folderPrefix(folder);
        List<RemoteObject> objects = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        String continuationToken = null;
        try (S3Client client = clientFactory.apply(properties)) {
            do {
                // The "/" delimiter limits listing to one level: direct objects come back as
                // contents and deeper paths as common prefixes.
                ListObjectsV2Response response = client.listObjectsV2(ListObjectsV2Request.builder()
                    .bucket(bucket)
                    .prefix(prefix)
                    .delimiter("/")
                    .continuationToken(continuationToken)
                    .build());
                for (S3Object object : response.contents()) {
                    // A placeholder key equal to the prefix reduces to an empty name and is
                    // skipped. For example, with prefix "a/b/", key "a/b/" gives "" and key
                    // "a/b/x.json" gives "x.json".
                    String fileName = relativeName(prefix, object.key());
                    // Each listed file costs an extra HEAD request to fetch its checksum. The
                    // "file:" and "directory:" tags let a file and a folder with the same name
                    // both appear while duplicates across pages are dropped.
                    if (!fileName.isEmpty() && seen.add("file:" + fileName)) {
                        objects.add(new RemoteObject(
                            fileName,
                            remoteChecksum(client, bucket, object.key()),
                            false));
                    }
                }
                for (CommonPrefix commonPrefix : response.commonPrefixes()) {
                    // A common prefix "a/b/c/" under prefix "a/b/" becomes the directory "c".
                    String directoryName = relativeName(prefix, commonPrefix.prefix());
                    if (!directoryName.isEmpty() && seen.add("directory:" + directoryName)) {
                        objects.add(new RemoteObject(directoryName, null, true));
                    }
                }
                // isTruncated is a boxed Boolean, and null counts as not truncated. Paging also
                // stops on a blank token.
                continuationToken = Boolean.TRUE.equals(response.isTruncated())
                    ? response.nextContinuationToken()
                    : null;
            } while (continuationToken != null && !continuationToken.isBlank());
            // Within each page, files come before directories.
            return List.copyOf(objects);
        } catch (RuntimeException error) {
            throw storageFailure("list", error);
        }
    }

    @Override
    public byte[] get(String folder, String fileName) throws IOException {
        String bucket = required(properties.getR2Bucket(), "Cloudflare R2 bucket");
        String key = objectKey(folder, fileName);
        try (S3Client client = clientFactory.apply(properties)) {
            // The whole object is held in memory. A missing key makes the SDK throw a runtime
            // exception, which becomes an IOException.
            return client.getObjectAsBytes(GetObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .build()).asByteArray();
        } catch (RuntimeException error) {
            throw storageFailure("download", error);
        }
    }

    @Override
    public void put(String folder, String fileName, byte[] json) throws IOException {
        Objects.requireNonNull(json, "json");
        String bucket = required(properties.getR2Bucket(), "Cloudflare R2 bucket");
        String key = objectKey(folder, fileName);
        try (S3Client client = clientFactory.apply(properties)) {
            // The metadata checksum is computed over exactly the uploaded bytes, matching what
            // JsonDatasetFileManager computes locally.
            client.putObject(PutObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .contentType("application/json")
                .metadata(Map.of("sha256", JsonDatasetFileManager.sha256(json)))
                .build(), RequestBody.fromBytes(json));
        } catch (RuntimeException error) {
            throw storageFailure("upload", error);
        }
    }

    private static String remoteChecksum(S3Client client, String bucket, String key) {
        try {
            // The SDK returns user metadata keys without their header prefix, hence "sha256".
            String checksum = client.headObject(HeadObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .build()).metadata().get("sha256");
            // Missing metadata cleans to "", which fails the pattern. Uppercase hex is lowercased
            // and accepted, while a wrong length gives null. Any SDK failure also gives null, so
            // list still succeeds without a checksum.
            String normalized = clean(checksum).toLowerCase(Locale.ROOT);
            return normalized.matches("[0-9a-f]{64}") ? normalized : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static S3Client buildClient(CloudSyncProperties properties) {
        String accessKeyId = required(properties.getR2AccessKeyId(), "Cloudflare R2 Access Key ID");
        String secretAccessKey = required(properties.getR2SecretAccessKey(), "Cloudflare R2 Secret Access Key");
        // The region "auto" and path-style access place the bucket in the URL path rather than the
        // host name. Blank credentials throw IllegalStateException.
        return S3Client.builder()
            .region(Region.of("auto"))
            .endpointOverride(endpoint(properties.getR2Endpoint()))
            .credentialsProvider(StaticCredentialsProvider.create(
                AwsBasicCredentials.create(accessKeyId, secretAccessKey)))
            .serviceConfiguration(S3Configuration.builder()
                .pathStyleAccessEnabled(true)
                .build())
            .build();
    }

    static URI endpoint(String value) {
        String clean = required(value, "Cloudflare R2 endpoint");
        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        URI endpoint = URI.create(clean);
        String scheme = endpoint.getScheme() == null ? "" : endpoint.getScheme().toLowerCase(Locale.ROOT);
        String path = endpoint.getPath() == null ? "" : endpoint.getPath();
        if (!scheme.equals("http")
            && !scheme.equals("https")
            || endpoint.getHost() == null
            || endpoint.getUserInfo() != null
            || endpoint.getQuery() != null
            || endpoint.getFragment() != null
            || !(path.isEmpty() || path.equals("/"))) {
            throw new IllegalArgumentException("Cloudflare R2 endpoint must be an absolute HTTP(S) URL without a bucket path, credentials, query, or fragment");
        }
        return endpoint;
    }

    /**
     * For example, folder "a" and file " x.json " yield "a/x.json". The name is trimmed and may
     * not contain a slash or backslash.
     */
    static String objectKey(String folder, String fileName) {
        String prefix = folderPrefix(folder);
        String name = required(fileName, "Cloudflare R2 file name");
        validateSegment(name, "file name");
        return prefix + name;
    }

    /**
     * Backslashes become slashes, runs of slashes collapse, segments are trimmed, and empty ones
     * are dropped. For example, "\\team//data/" becomes "team/data/". A null or blank folder gives
     * "", meaning the bucket root, and "." or ".." throws.
     */
    static String folderPrefix(String folder) {
        String normalized = clean(folder).replace('\\', '/');
        if (normalized.isEmpty()) {
            return "";
        }
        StringBuilder prefix = new StringBuilder();
        for (String raw : normalized.split("/+")) {
            String segment = raw.trim();
            if (segment.isEmpty()) {
                continue;
            }
            validateSegment(segment, "folder");
            if (!prefix.isEmpty()) {
                prefix.append('/');
            }
            prefix.append(segment);
        }
        return prefix.isEmpty() ? "" : prefix + "/";
    }

    /**
     * The prefix is removed only when the key starts with it; trailing slashes are then trimmed.
     */
    private static String relativeName(String prefix, String key) {
        String normalized = clean(key);
        if (!prefix.isEmpty() && normalized.startsWith(prefix)) {
            normalized = normalized.substring(prefix.length());
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Segments arrive already trimmed, and this rejects an empty segment, ".", "..", and any
     * separator.
     */
    private static void validateSegment(String value, String label) {
        if (value.isEmpty()
            || value.equals(".")
            || value.equals("..")
            || value.indexOf('/') >= 0
            || value.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid Cloudflare R2 " + label);
        }
    }

    /**
     * When the message is missing or blank, the exception's class name is used instead, and the
     * original exception is kept as the cause.
     */
    private static IOException storageFailure(String operation, RuntimeException error) {
        String message = error.getMessage();
        if (message == null || message.isBlank()) {
            message = error.getClass().getSimpleName();
        }
        return new IOException("Cloudflare R2 " + operation + " failed: " + message, error);
    }

    /**
     * Returns the trimmed value. A null or blank value throws IllegalStateException naming the
     * missing setting.
     */
    private static String required(String value, String label) {
        String clean = clean(value);
        if (clean.isEmpty()) {
            throw new IllegalStateException(label + " is not configured");
        }
        return clean;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
