/*
 * Long field schema that converts supplied values to long, guarding big-number input against
 * overflow. It then runs the LongConstraint built from the same extConfig. Examples come from that
 * constraint.
 */
package kd.bos.open.v3.core.model.schema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.core.model.ext.LongConstraint;

// 长整数
public class LongSchema extends Schema {
    private static final BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE);
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private LongConstraint constraint;

    protected LongSchema(String name, String desc, SchemaType type, boolean isRequired, String defaultValue, String example, Map<String, Object> extConfig) {
        super(name, desc, type, isRequired, defaultValue, example, extConfig);
        this.constraint = new LongConstraint(this, extConfig);
    }

    @Override
    protected Object generateExample() {
        return constraint.generateExample();
    }

    @Override
    protected Object forRead(Object value) {
        // A null value is returned before conversion, so the constraint never sees it.
        if (value == null) return null;
        long result = toLong(value);
        constraint.check(result);
        return result;
    }

    private long toLong(Object value) {
        // Long is handled before the general Number branch because it needs no range test.
        if(value instanceof Long) {
            return (Long)value;
        }
        if(value instanceof Number) {
            return checkedLongValue((Number)value);
        }
        if(value instanceof Boolean) {
            return ((Boolean)value) ? 1L : 0L;
        }
        // Dates, including java.sql.Date and Timestamp, convert to epoch milliseconds.
        if(value instanceof Date) {
            return ((Date)value).getTime();
        }

        return parseLong(value.toString().trim());
    }

    private static long parseLong(String s) {
        // Text of nineteen characters or fewer goes to Long.parseLong, and text of twenty only
        // with a leading '-', such as "-9223372036854775808"; anything longer throws
        // InvalidRequestException. Text like "9999999999999999999" passes the length test and
        // fails in Long.parseLong with NumberFormatException.
        if (s.length() < 20) {
            return Long.parseLong(s);
        } else if (s.length() == 20 && s.charAt(0) == '-') {
            return Long.parseLong(s);
        } else {
            // 字符串（%s）表示的长整数值太大。
            throw new InvalidRequestException(String.format(ResManager.loadKDString("字符串（%s）表示的长整数值太大。", "LongSchema_1", "bos-open-v3-core"), s));
        }
    }

    private long checkedLongValue(Number number) {
        BigInteger bigInt = null;
        if (number instanceof BigInteger) {
            bigInt = (BigInteger) number;
        } else if (number instanceof BigDecimal) {
            // The fraction is truncated toward zero before the range test, so 12.7 gives 12.
            bigInt = ((BigDecimal) number).toBigInteger();
        } else if (number instanceof Double) {
            bigInt = BigDecimal.valueOf(number.doubleValue()).toBigInteger();
        }
        // Integer, Short and other Number types skip the range test and rely on longValue.
        if (bigInt != null && (bigInt.compareTo(LONG_MIN) < 0 || bigInt.compareTo(LONG_MAX) > 0)) {
            // 长整数的范围应该是（-9223372036854775808~9223372036854775807）
            throw new InvalidRequestException(String.format(ResManager.loadKDString("长整数的范围应该是（-9223372036854775808~9223372036854775807）", "LongSchema_2", "bos-open-v3-core")));
        }
        return number.longValue();
    }
}
