/*
 * The HTTP status codes that the engine answers with, each with its number and reason phrase.
 */
package kd.bos.open.v3.common.http;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each of the 51 constants pairs a distinct status number with its reason phrase, so a number maps
 * to at most one constant.
 */
public enum HttpStatusCode {

    CONTINUE(100, "Continue"),
    SWITCHING_PROTOCOLS(101, "Switching Protocols"),
    OK(200, "OK"),
    CREATED(201, "Created"),
    ACCEPTED(202, "Accepted"),
    NON_AUTHORITATIVE_INFORMATION(203, "Non-Authoritative Information"),
    NO_CONTENT(204, "No Content"),
    RESET_CONTENT(205, "Reset Content"),
    PARTIAL_CONTENT(206, "Partial Content"),
    MULTI_STATUS(207, "Multi-Status"),
    MULTIPLE_CHOICES(300, "Multiple Choices"),
    MOVED_PERMANENTLY(301, "Moved Permanently"),
    FOUND(302, "Found"),
    SEE_OTHER(303, "See Other"),
    NOT_MODIFIED(304, "Not Modified"),
    TEMPORARY_REDIRECT(307, "Temporary Redirect"),
    PERMANENT_REDIRECT(308, "Permanent Redirect"),
    BAD_REQUEST(400, "Bad Request"),
    UNAUTHORIZED(401, "Unauthorized"),
    PAYMENT_REQUIRED(402, "Payment Required"),
    FORBIDDEN(403, "Forbidden"),
    NOT_FOUND(404, "Not Found"),
    METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
    NOT_ACCEPTABLE(406, "Not Acceptable"),
    PROXY_AUTHENTICATION_REQUIRED(407, "Proxy Authentication Required"),
    REQUEST_TIMEOUT(408, "Request Timeout"),
    CONFLICT(409, "Conflict"),
    GONE(410, "Gone"),
    LENGTH_REQUIRED(411, "Length Required"),
    PRECONDITION_FAILED(412, "Precondition Failed"),
    PAYLOAD_TOO_LARGE(413, "Payload Too Large"),
    URI_TOO_LONG(414, "URI Too Long"),
    UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),
    REQUESTED_RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
    EXPECTATION_FAILED(417, "Expectation Failed"),
    I_AM_A_TEAPOT(418, "I'm a teapot"),
    UNPROCESSABLE_ENTITY(422, "Unprocessable Entity"),
    LOCKED(423, "Locked"),
    FAILED_DEPENDENCY(424, "Failed Dependency"),
    TOO_EARLY(425, "Too Early"),
    UPGRADE_REQUIRED(426, "Upgrade Required"),
    PRECONDITION_REQUIRED(428, "Precondition Required"),
    TOO_MANY_REQUESTS(429, "Too Many Requests"),
    REQUEST_HEADER_FIELDS_TOO_LARGE(431, "Request Header Fields Too Large"),
    UNAVAILABLE_FOR_LEGAL_REASONS(451, "Unavailable For Legal Reasons"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
    NOT_IMPLEMENTED(501, "Not Implemented"),
    BAD_GATEWAY(502, "Bad Gateway"),
    SERVICE_UNAVAILABLE(503, "Service Unavailable"),
    GATEWAY_TIMEOUT(504, "Gateway Timeout"),
    HTTP_VERSION_NOT_SUPPORTED(505, "HTTP Version not supported");

    /**
     * The numeric status that get matches on and that the is2xx, is4xx and is5xx checks divide by
     * 100.
     */
    private final int value;
    private final String description;

    HttpStatusCode(int value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * @return the status of this number
     * @throws IllegalArgumentException naming the value, when no status has this number
     */
    public static HttpStatusCode get(int value) {
        // A linear scan over all constants: get(404) returns NOT_FOUND, while get(299) matches
        // nothing and falls through to the exception below.
        for (HttpStatusCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        // The message is loaded through ResManager under key HttpStatusCode_0 and its %s is filled
        // with the rejected number.
        String tips = ResManager.loadKDString("无效的HTTP状态码：%s", "HttpStatusCode_0", "bos-open-v3-core");
        throw new IllegalArgumentException(String.format(tips, value));
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Integer division keeps the hundreds digit, so 204 / 100 is 2 and NO_CONTENT counts as
     * successful. The 1xx and 3xx codes, such as 302, pass none of the three checks.
     */
    public boolean is2xxSuccessful() {
        return value / 100 == 2;
    }

    /**
     * 451 / 100 is 4, so UNAVAILABLE_FOR_LEGAL_REASONS is a client error, and so is I_AM_A_TEAPOT
     * (418).
     */
    public boolean is4xxClientError() {
        return value / 100 == 4;
    }

    /**
     * 503 / 100 is 5, so SERVICE_UNAVAILABLE is a server error; 505 is the highest code here.
     */
    public boolean is5xxServerError() {
        return value / 100 == 5;
    }
}
