/*
 * Stand-in for the host platform: temporary files kept in memory under a generated url.
 * saveAsUrl stores a file and returns its url; getInputStream reads it back. A "file:" url names
 * a local file and is read from disk. Any other unknown url is an error.
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    public String saveAsUrl(String fileName, InputStream in) {
        try {
            String url = "tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
            files.put(url, in.readAllBytes());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) throws IOException {
        byte[] data = files.get(url);
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        if (url != null && url.startsWith("file:")) {
            return Files.newInputStream(Paths.get(URI.create(url)));
        }
        throw new IOException("No temporary file for url: " + url);
    }
}
