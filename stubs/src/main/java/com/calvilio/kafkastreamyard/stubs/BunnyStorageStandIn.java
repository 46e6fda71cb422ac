/*
 * Unlike Bunny, one access key opens every storage zone, DELETE gets a 400 instead of removing the
 * file, and listing entries carry only the five fields set in list, without Guid, Path or
 * DateCreated.
 */
package com.calvilio.kafkastreamyard.stubs;

import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for Bunny Edge Storage (a remote service). Files are kept in memory under
 * /{zone}/{folder}/{file}; PUT stores one, GET reads one, and GET on a path ending in "/" lists
 * that folder's direct children as Bunny does (ObjectName, IsDirectory, Checksum as upper-case
 * SHA-256 hex, Length, LastChanged). Every call must carry the AccessKey given at start, else 401.
 */
final class BunnyStorageStandIn extends StandIn {
    private record StoredFile(byte[] content, String checksum, String lastChanged) {
    }

    private final String accessKey;
    private final ConcurrentSkipListMap<String, StoredFile> files = new ConcurrentSkipListMap<>();

    BunnyStorageStandIn(String accessKey) {
        this.accessKey = accessKey;
    }

    @Override
    Reply answer(Call c) throws Exception {
        if (!accessKey.equals(c.header("AccessKey"))) return message(401, "Unauthorized");
        String key = String.join("/", c.path());
        boolean folder = c.rawPath().endsWith("/");
        if (c.method().equals("PUT") && !folder && c.path().size() >= 2) {
            String checksum = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(c.body()));
            String now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS).toString();
            files.put(key, new StoredFile(c.body(), checksum, now));
            return message(201, "File uploaded.");
        }
        if (c.method().equals("GET") && folder && !c.path().isEmpty()) return reply(200, list(key + "/").values());
        if (c.method().equals("GET") && !folder) {
            StoredFile file = files.get(key);
            return file == null ? message(404, "Object Not Found") : reply(200, file.content());
        }
        return message(400, "Unsupported call " + c.method() + " " + c.rawPath());
    }

    /** Files directly in the folder, and one directory entry per deeper first segment. */
    private Map<String, Map<String, Object>> list(String prefix) {
        Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
        for (Map.Entry<String, StoredFile> e : files.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            String rest = e.getKey().substring(prefix.length());
            int slash = rest.indexOf('/');
            StoredFile f = e.getValue();
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("ObjectName", slash < 0 ? rest : rest.substring(0, slash));
            entry.put("IsDirectory", slash >= 0);
            entry.put("Checksum", slash < 0 ? f.checksum() : null);
            entry.put("Length", slash < 0 ? f.content().length : 0);
            entry.put("LastChanged", f.lastChanged());
            entries.putIfAbsent((slash < 0 ? "f:" : "d:") + entry.get("ObjectName"), entry);
        }
        return entries;
    }

    private static Reply message(int status, String message) {
        return reply(status, Map.of("HttpCode", status, "Message", message));
    }
}
