/*
 * Stand-in for the host platform: the base data use range of an organization. The plain host
 * keeps no use-range assignments, so every base data record may be used by every organization:
 * getBaseDataFilter answers null (no restriction).
 */
package kd.bos.basedata.service.internal;

import kd.bos.orm.query.QFilter;

public class BaseDataOrgUseRangAdapter {

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return null;
    }
}
