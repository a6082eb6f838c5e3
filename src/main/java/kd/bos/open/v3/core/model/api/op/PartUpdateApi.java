/*
 * Runs FullUpdateApi's single-record update, but answers true to isPartUpdateApi so it behaves as
 * a partial update.
 */
package kd.bos.open.v3.core.model.api.op;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 修改一条（局部更新）
 */
public class PartUpdateApi extends FullUpdateApi {

    public PartUpdateApi(DynamicObject cfg) {
        super(cfg);
    }

    @Override
    protected boolean isPartUpdateApi() {
        return true;
    }

}
