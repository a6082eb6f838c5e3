/*
 * Holds one route match: the REST API id and the path variables captured by RouteRegistry. The API
 * object is fetched from RestApiUtil on the first getRestApi call and then kept.
 */
package kd.bos.open.v3.core.engine;

import java.util.Collections;
import java.util.Map;

import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.cache.RestApiUtil;

/**
 * 描述：表示API执行对象，与路由进行绑定
 */
public class MatchHandler {

    private long restApiId;

    private AbstractRestApi restApi;

    private Map<String, Object> pathVariables;

    public MatchHandler(long restApiId, Map<String, Object> pathVariables) {
        this.restApiId = restApiId;
        this.pathVariables = pathVariables;
    }

    public Map<String, Object> getPathVariables() {
        // Returns a read-only view over the map given to the constructor, not a copy.
        return Collections.unmodifiableMap(pathVariables);
    }

    public AbstractRestApi getRestApi() {
        //延迟加载
        if (restApi == null) {
            restApi = RestApiUtil.get(restApiId);
        }
        return restApi;
    }

}
