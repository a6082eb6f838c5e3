/*
 * Holds optional inclusive integer bounds from a field's extension config. check rejects an
 * out-of-range value with InvalidRequestException naming the owning schema's full name, and
 * generateExample returns a value that check accepts. IntegerSchema builds one from its own
 * extConfig and calls check after converting each input.
 */
package kd.bos.open.v3.core.model.ext;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.core.model.schema.IntegerSchema;

public class IntegerConstraint implements Constraint<Integer> {
    private final IntegerSchema integerSchema;
    private final Integer minimum;
    private final Integer maximum;

    public IntegerConstraint(IntegerSchema integerSchema, Map<String, Object> extConfig) {
        this.integerSchema = integerSchema;
        Object minimum = extConfig.get("minimum");
        // A missing key leaves that side unbounded; extConfig itself must not be null.
        this.minimum = minimum != null ? D.i(minimum) : null;

        Object maximum = extConfig.get("maximum");
        this.maximum = maximum != null ? D.i(maximum) : null;
    }

    /**
     * The value is unboxed only when a bound is set, so a null value fails only then. A value
     * equal to a bound passes.
     */
    @Override
    public void check(Integer value) throws RestApiException {
        // 字段【%1$s】的高级设置限制，传入的整数应大于等于%2$s
        if (minimum != null && value < minimum) {
            String tips = ResManager.loadKDString("字段【%1$s】的高级设置限制，传入的整数应大于等于%2$s", "IntLengthConstraint_1", "bos-open-v3-core");
            throw new InvalidRequestException(String.format(tips, integerSchema.getFullName(), minimum));
        }

        // 字段【%1$s】的高级设置限制，传入的整数应小于等于%2$s
        if (maximum != null && value > maximum) {
            String tips = ResManager.loadKDString("字段【%1$s】的高级设置限制，传入的整数应小于等于%2$s", "IntLengthConstraint_2", "bos-open-v3-core");
            throw new InvalidRequestException(String.format(tips, integerSchema.getFullName(), maximum));
        }
    }

    @Override
    public Integer generateExample() {
        if(minimum != null && maximum != null) {
            // nextInt excludes its bound, so min 1 and max 5 give bound 6 and results from 1 to 5.
            // At Integer.MAX_VALUE the +1 would wrap negative, so the bound is kept and MAX_VALUE
            // itself is never drawn.
            int bound = maximum == Integer.MAX_VALUE ? Integer.MAX_VALUE : maximum + 1;
            return ThreadLocalRandom.current().nextInt(minimum, bound);
        }
        // With one bound, that bound itself is returned; check accepts it because the bounds are
        // inclusive.
        if (minimum != null) {
            return minimum;
        }
        if (maximum != null) {
            return maximum;
        }
        return ThreadLocalRandom.current().nextInt(0, 100);
    }
}
