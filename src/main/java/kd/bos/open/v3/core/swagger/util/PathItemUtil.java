/*
 * Wraps a Swagger Operation in a new PathItem, placed in the slot that matches the given HTTP
 * method.
 */
package kd.bos.open.v3.core.swagger.util;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;

import kd.bos.open.v3.common.http.HttpMethod;

public class PathItemUtil {

    /**
     * 根据Http方法创建PathItem
     *
     * @param method Http方法
     * @param operation 接口信息
     * @return PathItem
     */
    public static PathItem getPathItem(HttpMethod method, Operation operation) {
        // GET, POST, PUT, PATCH and DELETE are supported; any other constant throws
        // IllegalArgumentException, and a null method throws NullPointerException from the switch
        // itself.
        switch (method){
            case GET: return new PathItem().get(operation);
            case POST: return new PathItem().post(operation);
            case PUT: return new PathItem().put(operation);
            case PATCH: return new PathItem().patch(operation);
            case DELETE: return new PathItem().delete(operation);
            default: throw new IllegalArgumentException("Invalid HttpMethod: " + method);
        }
    }

}
