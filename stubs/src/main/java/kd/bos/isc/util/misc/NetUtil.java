/*
 * Stand-in for the host platform: reads a whole stream as UTF-8 text and closes it. A read failure
 * raises UncheckedIOException.
 */
package kd.bos.isc.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class NetUtil {

    public static String readText(InputStream in) {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
