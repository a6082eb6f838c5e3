/*
 * Builds the request definition of one API from its configuration object: path, query and header
 * parameter schemas, plus a JSON body schema for every method except GET. At request time the
 * format methods convert incoming values against these schemas through SchemaUtil.convertForRead,
 * and turn any failure into an InvalidRequestException with a localized message naming the part
 * that failed. The body schema is always an object schema, wrapped in a list schema when the
 * configured root type is array, and formatBody unwraps that list again before converting.
 */
package kd.bos.open.v3.core.model.api;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.core.model.schema.ListSchema;
import kd.bos.open.v3.core.model.schema.ObjectSchema;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.open.v3.core.model.util.FieldCollectionMeta;
import kd.bos.open.v3.core.model.util.SchemaUtil;

/**
 * @desc API请求定义
 **/
public class Request implements RestApiCommonConst {
    private DynamicObject cfg;
    /**
     * Path参数项
     */
    private Map<String, Schema> path;
    /**
     * 请求头项
     */
    private Map<String, Schema> head;
    /**
     * Query参数项
     */
    private Map<String, Schema> query;
    /**
     * 请求体
     */
    private Body body;

    /**
     * All schemas are built once here from cfg and never rebuilt; for GET the body stays null, so
     * getBody returns null and formatBody returns null.
     */
    public Request(HttpMethod httpMethod, DynamicObject cfg) {
        this.cfg = cfg;
        this.path = this.initPathParams();
        this.query = this.initQueryParams();
        this.head = this.initHeaders();
        if (httpMethod != HttpMethod.GET) {
            // get请求无body参数
            this.body = this.initBody();
        }
    }

    /**
     * 初始化body参数
     */
    private Body initBody() {
        // Each configured body entry becomes a child of one object schema named request body.
        Map<String, Schema> schemaMap = FieldCollectionMeta.REQUEST_BODY.generateSchemaFromEntries(cfg);
        ObjectSchema bodySchema = (ObjectSchema) SchemaType.OBJECT.builder("request body", "request body").build();
        for (Map.Entry<String, Schema> entry : schemaMap.entrySet()) {
            bodySchema.addChild(entry.getValue());
        }
        // Only the exact value array on req_body_root_type wraps the object in a ListSchema; any
        // other value, including null, keeps a plain object body.
        boolean isArray = "array".equals(cfg.getString("req_body_root_type"));
        if (isArray) {
            return new Body("application/json", new ListSchema(bodySchema));
        } else {
            return new Body("application/json", bodySchema);
        }
    }

    /**
     * 初始化Path参数
     */
    private Map<String, Schema> initPathParams() {
        return FieldCollectionMeta.PATH.generateSchemaFromEntries(cfg);
    }

    /**
     * 初始化Query参数
     */
    private Map<String, Schema> initQueryParams() {
        return FieldCollectionMeta.QUERY.generateSchemaFromEntries(cfg);
    }

    /**
     * 初始化Header参数
     */
    private Map<String, Schema> initHeaders() {
        return FieldCollectionMeta.HEAD.generateSchemaFromEntries(cfg);
    }

    /**
     * 获取Path参数项
     *
     * @return 参数项
     */
    public Map<String, Schema> getPath() {
        // Read-only view over the stored map, so callers cannot add or remove parameter schemas.
        return Collections.unmodifiableMap(path);
    }

    /**
     * 获取请求头项
     *
     * @return 请求头项
     */
    public Map<String, Schema> getHead() {
        return Collections.unmodifiableMap(head);
    }

    /**
     * 获取Query参数项
     *
     * @return 参数项
     */
    public Map<String, Schema> getQuery() {
        return Collections.unmodifiableMap(query);
    }

    /**
     * 获取请求体
     *
     * @return 请求体
     */
    public Body getBody() {
        return body;
    }

    /**
     * 将Query项参数进行格式化
     *
     * @param ctx 引用参数
     * @return 格式化后的参数
     */
    public Map<String, Object> formatQueryParam(Map<String, Object> ctx) {
        try {
            // Unlike the path and header formats, query conversion passes the extra "*" argument
            // to SchemaUtil.convertForRead.
            return SchemaUtil.convertForRead(query, ctx, "*");
        } catch (Exception e) {
            String msg = ResManager.loadKDString("Query参数解析发生异常：", "Request_1", "bos-open-v3-core");
            throw new InvalidRequestException(msg, e);
        }
    }

    /**
     * 将请求头参数进行格式化
     *
     * @param ctx 引用参数
     * @return 格式化后的参数
     */
    public Map<String, Object> formatHeaders(Map<String, Object> ctx) {
        try {
            return SchemaUtil.convertForRead(head, ctx);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("请求头参数解析发生异常：", "Request_2", "bos-open-v3-core");
            throw new InvalidRequestException(msg, e);
        }
    }

    /**
     * 将Path项参数进行格式化
     *
     * @param ctx 引用参数
     * @return 格式化后的参数
     */
    public Map<String, Object> formatPath(Map<String, Object> ctx) {
        try {
            return SchemaUtil.convertForRead(path, ctx);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("Path参数解析发生异常：", "Request_3", "bos-open-v3-core");
            throw new InvalidRequestException(msg, e);
        }
    }

    /**
     * 将请求体参数进行格式化
     *
     * @param ctx 引用参数
     * @return 格式化后的参数
     */
    public Object formatBody(Object ctx) {
        try {
            // A null input or a request without a body yields null and skips conversion.
            if (ctx == null) {
                return null;
            }
            if (body == null) {
                return null;
            }
            Schema schema = body.getSchema();
            // An array body is converted with its element schema; the ObjectSchema cast holds
            // because initBody always builds an object schema, either alone or inside the list.
            if (schema instanceof ListSchema) {
                schema = ((ListSchema) schema).getElementSchema();
            }
            return SchemaUtil.convertForRead((ObjectSchema) schema, ctx);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("请求体参数解析发生异常：", "Request_4", "bos-open-v3-core");
            throw new InvalidRequestException(msg, e);
        }
    }
}
