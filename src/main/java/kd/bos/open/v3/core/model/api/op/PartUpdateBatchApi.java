/*
 * Reuses FullUpdateBatchApi and answers true to isPartUpdateApi, so its batch update runs as a
 * partial update.
 */
package kd.bos.open.v3.core.model.api.op;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 修改多条（局部更新）
 */
public class PartUpdateBatchApi extends FullUpdateBatchApi {

    public PartUpdateBatchApi(DynamicObject cfg) {
        super(cfg);
    }


    @Override
    protected boolean isPartUpdateApi() {
        return true;
    }
}
