/*
 * Long counterpart of the integer bound check. Optional inclusive "minimum" and "maximum" from
 * extConfig gate values that LongSchema has already converted, and the same bounds steer the
 * example. A violation throws InvalidRequestException carrying the schema's full name and the
 * broken bound.
 */
package kd.bos.open.v3.core.model.ext;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.core.model.schema.LongSchema;

public class LongConstraint implements Constraint<Long> {
    private final LongSchema longSchema;
    private final Long minimum;
    private final Long maximum;

    public LongConstraint(LongSchema longSchema, Map<String, Object> extConfig) {
        this.longSchema = longSchema;
        Object minimum = extConfig.get("minimum");
        // An absent key gives null, meaning no limit on that side.
        this.minimum = minimum != null ? D.l(minimum) : null;

        Object maximum = extConfig.get("maximum");
        this.maximum = maximum != null ? D.l(maximum) : null;
    }

    /**
     * The bounds are inclusive: with minimum 10, the value 10 passes and 9 throws.
     */
    @Override
    public void check(Long value) throws RestApiException {
        // 字段【%1$s】的高级设置限制，传入的长整数应大于等于%2$s
        if (minimum != null && value < minimum) {
            String tips = ResManager.loadKDString("字段【%1$s】的高级设置限制，传入的长整数应大于等于%2$s", "LongLengthConstraint_1", "bos-open-v3-core");
            throw new InvalidRequestException(String.format(tips, longSchema.getFullName(), minimum));
        }

        // 字段【%1$s】的高级设置限制，传入的长整数应小于等于%2$s
        if (maximum != null && value > maximum) {
            String tips = ResManager.loadKDString("字段【%1$s】的高级设置限制，传入的长整数应小于等于%2$s", "LongLengthConstraint_2", "bos-open-v3-core");
            throw new InvalidRequestException(String.format(tips, longSchema.getFullName(), maximum));
        }
    }

    @Override
    public Long generateExample() {
        if(minimum != null && maximum != null) {
            // Adding 1 lets nextLong, whose bound is exclusive, reach maximum itself.
            // Long.MAX_VALUE is kept as the bound because +1 would overflow to Long.MIN_VALUE.
            // nextLong throws IllegalArgumentException if minimum is not below the bound.
            long bound = maximum == Long.MAX_VALUE ? Long.MAX_VALUE : maximum + 1;
            return ThreadLocalRandom.current().nextLong(minimum, bound);
        }
        if (minimum != null) {
            return minimum;
        }
        if (maximum != null) {
            return maximum;
        }
        // With no bounds, the example is drawn from 0 to 99.
        return ThreadLocalRandom.current().nextLong(0, 100);
    }

}
