/*
 * Stand-in for the host platform: a file store over one local folder. A path names a file under
 * that folder (a leading "/" is ignored); a path leading out of the folder is refused, a missing
 * file raises UncheckedIOException.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileService {

    private final Path root;

    FileService(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public long getFileSize(String path) {
        try {
            return Files.size(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path resolve(String path) {
        String relative = path == null ? "" : path.replaceFirst("^[/\\\\]+", "");
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new IllegalArgumentException("Not a file of the file service: " + path);
        }
        return file;
    }
}
