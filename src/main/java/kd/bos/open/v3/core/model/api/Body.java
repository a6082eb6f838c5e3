/*
 * Pairs a content type with the schema that describes a request or response body, and serves the
 * schema's example as the body example.
 */
package kd.bos.open.v3.core.model.api;

import kd.bos.open.v3.core.model.schema.Schema;

public class Body {
    // 请求/响应内容类型
    private String contentType;
    // schema类型
    private Schema schema;

    public Body(String contentType, Schema schema) {
        this.contentType = contentType;
        this.schema = schema;
    }

    /**
     * Delegates to the schema, so a Body built with a null schema throws here.
     */
    public Object getExample() {
        return schema.getExample();
    }

    /**
     * 获取Content-Type
     *
     * @return Content-Type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * 获取schema
     *
     * @return schema
     */
    public Schema getSchema() {
        return schema;
    }
}
