/*
 * Holds one request's native servlet request and response. On first access it builds a single
 * HttpServletRequestWrapper or HttpServletResponseWrapper around them, and every later call reuses
 * that same instance. The header, query and body getters delegate to the request wrapper, and both
 * write methods delegate to the response wrapper. Whatever state those wrappers keep is therefore
 * shared by every caller that holds the same context.
 */
package kd.bos.open.v3.core.engine;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.open.v3.common.http.RestApiResponse;

/**
 * 针对单个请求的源请求或对应响应的上下文包装器{@code WebContext}封装了原生的
 * {@link javax.servlet.http.HttpServletRequest} {@code request}和{@link HttpServletResponse} {@code response}。
 * 提供了一种便捷的方式来访问和操作请求和响应参数。
 */
public class WebContext {

    /**
     * Rest API网关内的原生{@link HttpServletRequest}实例，
     * 用于始终持有原始{@link HttpServletRequest}实例
     */
    private final HttpServletRequest nativeHttpServletRequest;
    /**
     * Rest API网关内的原生{@link HttpServletResponse}实例，
     * 用于始终持有原始{@link HttpServletResponse}实例
     */
    private final HttpServletResponse nativeHttpServletResponse;

    /**
     * 原生{@link HttpServletRequest}的包装，首次使用时创建
     */
    private HttpServletRequestWrapper httpServletRequestWrapper;
    /**
     * 原生{@link HttpServletResponse}的包装，首次使用时创建
     */
    private HttpServletResponseWrapper httpServletResponseWrapper;

    /**
     * The constructor only stores the native objects. No wrapper is built until something asks for
     * one, so a request that is never read never gets a request wrapper.
     */
    public WebContext(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        this.nativeHttpServletRequest = httpServletRequest;
        this.nativeHttpServletResponse = httpServletResponse;
    }


    /**
     * 返回请求的标头，由{@link HttpServletRequestWrapper}提供
     *
     * @return 请求头的Map
     */
    public Map<String, Object> getRequestHeaders() {
        return getHttpServletRequestWrapper().getReqHeaders();
    }


    /**
     * 返回请求的查询参数，由{@link HttpServletRequestWrapper}提供
     *
     * @return 查询参数
     */
    public Map<String, Object> getQueryParams() {
        return getHttpServletRequestWrapper().getQueryParams();
    }

    /**
     * 获取请求的Body内容，由{@link HttpServletRequestWrapper}提供
     *
     * @return body
     */
    public Object getRequestBody() {
        return getHttpServletRequestWrapper().getRequestBody();
    }


    public HttpServletRequestWrapper getHttpServletRequestWrapper() {
        // The check-then-create means the first caller builds the wrapper and every later getter
        // returns that same object.
        if (httpServletRequestWrapper == null) {
            httpServletRequestWrapper = new HttpServletRequestWrapper(nativeHttpServletRequest);
        }
        return httpServletRequestWrapper;
    }

    public HttpServletResponseWrapper getHttpServletResponseWrapper() {
        if (httpServletResponseWrapper == null) {
            httpServletResponseWrapper = new HttpServletResponseWrapper(nativeHttpServletResponse);
        }
        return httpServletResponseWrapper;
    }

    /**
     * The success and error accessors both return the one lazily created response wrapper. There
     * is no separate object for error output.
     */
    public HttpServletResponseWrapper getSuccessResponseWrapper() {
        return getHttpServletResponseWrapper();
    }

    public HttpServletResponseWrapper getErrorResponseWrapper() {
        return getHttpServletResponseWrapper();
    }

    /**
     * 写入到响应内容，本方法将调用{@link HttpServletResponseWrapper#writeResponse(RestApiResponse)}
     *
     * @param restApiResponse 要写入的响应
     * @see #getHttpServletResponseWrapper()
     */
    public void writeResponse(RestApiResponse<Object> restApiResponse) throws IOException {
        // writeResponse and writeException write through the same response wrapper, so both reach
        // the same native response.
        getHttpServletResponseWrapper().writeResponse(restApiResponse);
    }

    /**
     * 将异常写入响应流，本方法将调用{@link HttpServletResponseWrapper#writeException(Throwable)}
     *
     * @param throwable RestApi内部执行业务逻辑中产生的异常
     * @throws IOException 写入响应时发生I/O错误
     */
    public void writeException(Throwable throwable) throws IOException {
        getHttpServletResponseWrapper().writeException(throwable);
    }

}
