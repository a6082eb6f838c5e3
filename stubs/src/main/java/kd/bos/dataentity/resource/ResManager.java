/*
 * Stand-in for the host platform: resolves a user message. There are no translation bundles, so the
 * given text is the message; with arguments it is String.format-ted with them.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
