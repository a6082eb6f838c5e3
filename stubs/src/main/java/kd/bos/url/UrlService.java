/*
 * Stand-in for the host platform: the public address of this server, from the system property
 * "domain.contextUrl"; when unset, http://127.0.0.1 with the port of the "server.port" property
 * (default 8080). No trailing slash.
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        String url = System.getProperty("domain.contextUrl");
        if (url == null || url.isEmpty()) {
            url = "http://127.0.0.1:" + System.getProperty("server.port", "8080");
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
