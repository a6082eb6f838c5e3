/*
 * Wraps an incoming servlet request for the REST engine. The constructor resolves the HTTP method,
 * copies headers and query parameters into read-only maps, and rejects a declared content type
 * that is not UTF-8 JSON, so a bad request fails before routing. The body is read only when
 * getRequestBody is called: GET is skipped, the declared length is checked against
 * HttpUtil.getMaxPayloadSize, the request encoding is defaulted and the stream is parsed with
 * Jackson. Headers and parameters are captured once, so later changes to the underlying request do
 * not show in getReqHeaders or getQueryParams.
 */
package kd.bos.open.v3.core.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.open.v3.core.util.rest.HttpUtil;
import kd.bos.openapi.common.util.LinkedCaseInsensitiveMap;

/**
 * 描述：封装 HTTP Servlet
 */
public class HttpServletRequestWrapper {

    private final HttpServletRequest httpServletRequest;

    /**
     * Used both as the default request encoding and as the charset for decoding the body stream.
     */
    private String charsetName = StandardCharsets.UTF_8.name();

    private Map<String, Object> reqHeaders;

    private Map<String, Object> queryParams;

    private HttpMethod httpMethod;

    public HttpServletRequestWrapper(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
        this.httpMethod = HttpMethod.get(httpServletRequest.getMethod());
        this.reqHeaders = Collections.unmodifiableMap(initRequestHeaders(httpServletRequest));
        this.queryParams = Collections.unmodifiableMap(initParameterMap(httpServletRequest));

        String contentType = httpServletRequest.getContentType();
        checkContentTypeAndCharset(contentType);
    }

    /**
     * A request with no Content-Type passes unchecked. The charset is tested before the media
     * type, so a non-UTF-8 charset fails first with 406, while "text/plain; charset=UTF-8" passes
     * that test and then fails with 415. The json test is a substring match, so any type
     * containing "json" is accepted.
     */
    private void checkContentTypeAndCharset(String contentType) {
        if (contentType != null) {
            String parseCharset = HttpUtil.parseCharset(contentType);
            if (!StandardCharsets.UTF_8.name().equalsIgnoreCase(parseCharset)) {
                throw new RestApiException("Only UTF-8 is supported, Unsupported content-type charset :" + parseCharset, HttpStatusCode.NOT_ACCEPTABLE);
            }
            if (!contentType.contains("json")) {
                throw new RestApiException("Only application/json is supported,Unsupported Media Type :" + contentType, HttpStatusCode.UNSUPPORTED_MEDIA_TYPE);
            }
        }
    }

    /**
     * QueryString 默认由容器处理，携带
     */
    private Map<String, Object> initParameterMap(HttpServletRequest httpServletRequest) {
        Map<String, Object> parameterMap = new LinkedHashMap<>();
        Enumeration<String> parameterNames = httpServletRequest.getParameterNames();
        if (parameterNames != null) {
            while (parameterNames.hasMoreElements()) {
                String name = parameterNames.nextElement();
                String[] values = httpServletRequest.getParameterValues(name);

                // Example: ?a=1&a=2&b=3 stores a as the String array {"1","2"} and b as the plain
                // String "3"; a name with no values maps to null.
                if (values == null || values.length == 0) {
                    parameterMap.put(name, null);
                } else if (values.length > 1) {
                    parameterMap.put(name, values);
                } else {
                    parameterMap.put(name, values[0]);
                }
            }
        }
        return parameterMap;
    }

    /**
     * 检查 Body 大小
     */
    private void checkBodySize() {
        // This compares the declared Content-Length, which the servlet API reports as -1 when
        // unknown, not the bytes actually read. Example: a declared 2000000 against a maximum of
        // 1048576 throws 413 with both numbers in the message.
        long length = httpServletRequest.getContentLengthLong();
        long maxPayloadSize = HttpUtil.getMaxPayloadSize();
        if (length > maxPayloadSize) {
            String msg = ResManager.loadKDString("当前请求报文大小：%1$s字节，已超过最大允许报文大小：%2$s字节",
                "HttpServletRequestWrapper_1", "bos-open-v3-core");
            throw new RestApiException(String.format(msg, length, maxPayloadSize), HttpStatusCode.PAYLOAD_TOO_LARGE);
        }
    }

    /**
     * 确保能够正确处理 Request 中的 Body
     */
    private void setEncoding() {
        try {
            // An encoding the request already carries is kept; only a missing one is set to
            // charsetName.
            if (httpServletRequest.getCharacterEncoding() == null) {
                httpServletRequest.setCharacterEncoding(charsetName);
            }
        } catch (UnsupportedEncodingException e) {
            throw new InvalidRequestException(e);
        }
    }

    private Map<String, Object> initRequestHeaders(HttpServletRequest httpServletRequest) {
        // Headers are kept in arrival order in a LinkedCaseInsensitiveMap; getHeader returns only
        // the first value of a repeated header.
        Map<String, Object> reqHeaders = new LinkedCaseInsensitiveMap();

        Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                reqHeaders.put(headerName, httpServletRequest.getHeader(headerName));
            }
        }
        return reqHeaders;
    }

    /**
     * 获取RequestBody体
     */
    public Object getRequestBody() {
        // A GET body is never read, even when the client sends one.
        if (HttpMethod.GET == httpMethod) {
            return null;
        }

        return readBody();
    }

    /**
     * 读取请求体，空请求体返回 null
     */
    private Object readBody() {
        // 验证 请求的 content-length
        checkBodySize();
        // 请求体编码设置
        setEncoding();

        try (InputStream inputStream = new SizeLimitInputStream(httpServletRequest.getInputStream());
             InputStreamReader isr = new InputStreamReader(inputStream,charsetName);
             BufferedReader reader = new BufferedReader(isr)) {
            // One character is peeked to detect an empty body. At EOF the method returns null
            // instead of passing an empty stream to Jackson; otherwise reset rewinds the reader so
            // Jackson parses from the first character.
            reader.mark(1);
            if (reader.read() == -1) {
                return null;
            } else {
                reader.reset();
                return JacksonHelper.readValue(reader, Object.class);
            }
        } catch (IOException e) {
            // An IOException from reading or parsing becomes InvalidRequestException;
            // try-with-resources closes all three streams either way.
            throw new InvalidRequestException(e);
        }
    }

    public HttpServletRequest getHttpServletRequest() {
        return this.httpServletRequest;
    }

    public Map<String, Object> getReqHeaders() {
        return this.reqHeaders;
    }

    public Map<String, Object> getQueryParams() {
        return this.queryParams;
    }

}
