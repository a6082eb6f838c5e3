/*
 * Describes the response body of one API for a given HTTP status and converts handler results into
 * plain objects ready for JSON. The body schema comes from the API configuration for status OK, or
 * for other statuses from a status entry that HttpStatusUtil builds out of a template; without
 * either it is an empty object schema. As with requests, an array root type wraps the object
 * schema in a list, which convertForJson unwraps before handing the result to
 * SchemaUtil.convertForJson.
 */
package kd.bos.open.v3.core.model.api;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.schema.ListSchema;
import kd.bos.open.v3.core.model.schema.ObjectSchema;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.open.v3.core.model.util.FieldCollectionMeta;
import kd.bos.open.v3.core.model.util.SchemaUtil;
import kd.bos.open.v3.core.util.HttpStatusUtil;

/**
 * @desc API响应结构
 **/
public class Response implements RestApiCommonConst {
    private DynamicObject cfg;
    /**
     * HTTP状态码
     */
    private HttpStatusCode httpStatusCode;
    /**
     * HTTP状态码描述
     */
    private String desc;


    /**
     * 响应体
     */
    private Body body;

    /**
     * The constructors chain down to the three-argument form: the default status is OK and the
     * default template is null.
     */
    public Response(DynamicObject cfg) {
        this(cfg, HttpStatusCode.OK);
    }

    public Response(DynamicObject cfg, HttpStatusCode statusCode) {
        this(cfg, statusCode, null);
    }

    public Response(DynamicObject cfg, HttpStatusCode statusCode, Map<String, Object> respTemplate) {
        this.cfg = cfg;
        this.httpStatusCode = statusCode;
        // The description is read from the status code, so statusCode must not be null.
        this.desc = httpStatusCode.getDescription();
        this.body = this.initBody(respTemplate);
    }

    private Body initBody(Map<String, Object> respTemplate) {
        Map<String, Schema> schemaMap = Collections.emptyMap();
        // OK always reads RESPONSE_BODY entries from cfg and ignores respTemplate; any other
        // status uses the template only when one is given, otherwise the body schema has no
        // children.
        if (this.httpStatusCode == HttpStatusCode.OK) {
            schemaMap = FieldCollectionMeta.RESPONSE_BODY.generateSchemaFromEntries(cfg);
        } else if (null != respTemplate) {
            DynamicObjectCollection entries = HttpStatusUtil.buildStatusEntry(httpStatusCode, cfg, respTemplate);
            schemaMap = FieldCollectionMeta.RESPONSE_BODY_OTHER.generateSchemaFromEntries(entries);
        }
        ObjectSchema bodySchema = (ObjectSchema) SchemaType.OBJECT.builder("response body", "response body").build();
        for (Map.Entry<String, Schema> entry : schemaMap.entrySet()) {
            bodySchema.addChild(entry.getValue());
        }
        // The root type is read from cfg for every status, so an error status on an array API also
        // gets a list body.
        boolean isArray = "array".equals(cfg.getString("resp_body_root_type"));
        if (isArray) {
            return new Body("application/json", new ListSchema(bodySchema));
        } else {
            return new Body("application/json", bodySchema);
        }
    }

    /**
     * 获取HTTP状态码
     *
     * @return HTTP状态码类型
     */
    public HttpStatusCode getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * 获取响应体
     *
     * @return 响应体
     */
    public Body getBody() {
        return body;
    }

    /**
     * 获取HTTP描述
     *
     * @return HTTP描述
     */
    public String getDesc() {
        return desc;
    }

    /**
     * 将REST API处理结果的上下文数据先按照Schema结构化后，
     * 再转换为JSON格式的基础对象以方便序列化
     *
     * @param ctx 结果的上下文数据
     * @return 结构化后再转换为JSON格式的对象
     */
    public Object convertForJson(Object ctx) {
        try {
            if (ctx == null) {
                return null;
            }
            Schema schema = body.getSchema();
            ObjectSchema objectSchema;
            // For an array body the element schema is handed on, and ctx goes to
            // SchemaUtil.convertForJson unchanged; any failure is reported as an
            // InvalidRequestException with a localized response-body message.
            if (schema instanceof ListSchema) {
                objectSchema = (ObjectSchema) ((ListSchema) schema).getElementSchema();
            } else {
                objectSchema = (ObjectSchema) schema;
            }
            return SchemaUtil.convertForJson(objectSchema, ctx);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("响应体参数解析发生异常：", "Response_1", "bos-open-v3-core");
            throw new InvalidRequestException(msg, e);
        }
    }

}
