/*
 * Writes REST engine results to the servlet response as UTF-8 JSON. writeResponse copies the
 * status, headers and body from a RestApiResponse and serializes the body through a size-limited
 * stream. writeException resets the response if it is still uncommitted and writes an error body
 * built by RestApiUtil, without that wrapper.
 */
package kd.bos.open.v3.core.engine;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.open.v3.core.util.rest.HttpUtil;

/**
 * 描述：包装 HTTP Servlet Response
 */
public class HttpServletResponseWrapper {

    private final HttpServletResponse httpServletResponse;

    private String contentType = "application/json";

    private String charset = StandardCharsets.UTF_8.name();

    public HttpServletResponseWrapper(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    /**
     * 封装 RestApiResponse 模型
     */
    public void writeResponse(RestApiResponse<Object> restApiResponse) throws IOException {
        // 设置响应体编码
        httpServletResponse.setCharacterEncoding(charset);
        // 设置 ContentType
        httpServletResponse.setContentType(HttpUtil.buildContentType(contentType, charset));
        // 设置 状态码
        httpServletResponse.setStatus(restApiResponse.getStatus().getValue());
        // 设置 响应头
        Map<String, Object> headers = restApiResponse.getHeaders();
        for (Map.Entry<String, Object> head : headers.entrySet()) {
            Object headVal = head.getValue();
            // A null header value is sent as an empty string rather than skipped.
            httpServletResponse.setHeader(head.getKey(), headVal != null ? headVal.toString() : "");
        }

        // 设置 响应体
        if (restApiResponse.getBody() == null) {
            // A null body sends Content-Length 0 and writes no JSON, so the client never receives
            // a literal "null".
            httpServletResponse.setContentLength(0);
        } else {
            output(restApiResponse.getBody(), true);
        }
    }

    private void output(Object body, boolean withLimit) throws IOException {
        // Closing the writer also closes the servlet output stream, so this must be the last write
        // to the response.
        try (OutputStreamWriter writer = getWriter(withLimit)) {
            JacksonHelper.writeValue(writer, body);
        }
    }

    private OutputStreamWriter getWriter(boolean withLimit) throws IOException {
        if (withLimit) {
            return new OutputStreamWriter(new SizeLimitOutputStream(httpServletResponse.getOutputStream()), charset);
        } else {
            return new OutputStreamWriter(httpServletResponse.getOutputStream(), charset);
        }
    }

    public void writeException(Throwable e) throws IOException {
        final boolean committed = httpServletResponse.isCommitted();
        // reset clears the buffer, status and headers, including any that writeResponse set before
        // it failed. Once the response is committed these can no longer change, so the error JSON
        // is appended after what was already sent and the earlier status stays.
        if (!committed) {
            httpServletResponse.reset();
            // 设置编码 contentType
            httpServletResponse.setCharacterEncoding(charset);
            httpServletResponse.setContentType(HttpUtil.buildContentType(contentType, charset));
            // 设置状态码
            httpServletResponse.setStatus(RestApiUtil.determineStatusCode(e).getValue());
        }
        Map<String, Object> errorBody = RestApiUtil.constructErrorBody(e);
        // The limit flag is false, so the error body skips the SizeLimitOutputStream wrapper used
        // for normal bodies.
        output(errorBody, false);
    }

}
