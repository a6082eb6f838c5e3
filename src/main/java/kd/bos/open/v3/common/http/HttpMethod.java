/*
 * The HTTP methods that an open API can be bound to. The names are the ones swagger's
 * PathItem.HttpMethod takes, and get turns a servlet or stored method name into one of them.
 */
package kd.bos.open.v3.common.http;

public enum HttpMethod {

    GET, POST, PUT, PATCH, DELETE;

    /**
     * @param name the method name, in any case
     * @return the method, or null when the name is null or not one of these (the route then answers 405)
     */
    public static HttpMethod get(String name) {
        if (name == null) {
            return null;
        }
        for (HttpMethod method : values()) {
            if (method.name().equalsIgnoreCase(name.trim())) {
                return method;
            }
        }
        return null;
    }
}
