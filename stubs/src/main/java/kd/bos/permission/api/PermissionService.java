/*
 * Stand-in for the host platform: the permission service. This plain stand-in allows everything:
 * it adds no permission or base-data control filter (an empty list) to any query.
 */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class PermissionService {

    public List<QFilter> getPermAndBdCtrlFilter(String appId, String entityNumber, Map<String, Object> customParams) {
        return new ArrayList<>();
    }
}
