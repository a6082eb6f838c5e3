/*
 * Integer field schema that converts numbers, booleans and text to int and rejects values outside
 * the int range. It then applies the IntegerConstraint built from the same extConfig. Examples
 * also come from that constraint.
 */
package kd.bos.open.v3.core.model.schema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.core.model.ext.IntegerConstraint;

// 整数
public class IntegerSchema extends Schema{
    private static final BigInteger INTEGER_MIN = BigInteger.valueOf(Integer.MIN_VALUE);
    private static final BigInteger INTEGER_MAX = BigInteger.valueOf(Integer.MAX_VALUE);

    private IntegerConstraint constraint;

    protected IntegerSchema(String name, String desc, SchemaType type, boolean isRequired, String defaultValue, String example, Map<String, Object> extConfig) {
        super(name, desc, type, isRequired, defaultValue, example, extConfig);
        this.constraint = new IntegerConstraint(this, extConfig);
    }

    @Override
    protected Object generateExample() {
        return constraint.generateExample();
    }

    @Override
    protected Object forRead(Object value) {
        // Null skips both conversion and the constraint, so bounds apply only to values that are
        // supplied.
        if(value == null) return null;
        int result = toInt(value);
        this.constraint.check(result);
        return result;
    }

    private int toInt(Object value) {
        if(value instanceof Number) {
            return checkedIntValue((Number)value);
        }
        if(value instanceof Boolean) {
            return ((Boolean)value) ? 1 : 0;
        }
        // Any other value is read through its trimmed toString, so " 42 " gives 42.
        return parseInt(value.toString().trim());
    }

    private int checkedIntValue(Number number) {
        BigInteger bigInt = null;
        if(number instanceof BigInteger) {
            bigInt = (BigInteger)number;
        } else if(number instanceof  BigDecimal) {
            // toBigInteger drops the fraction toward zero, so 3.9 becomes 3 and -3.9 becomes -3
            // before the range test.
            bigInt = ((BigDecimal)number).toBigInteger();
        } else if(number instanceof Long) {
            bigInt = BigInteger.valueOf(number.longValue());
        } else if(number instanceof Double) {
            bigInt = BigDecimal.valueOf(number.doubleValue()).toBigInteger();
        }
        // Only BigInteger, BigDecimal, Long and Double are range-tested; other Number types go
        // straight to intValue.
        if (bigInt != null && (bigInt.compareTo(INTEGER_MIN) < 0 || bigInt.compareTo(INTEGER_MAX) > 0)) {
            // 整数的范围应该是（-2147483648~2147483647）
            throw new InvalidRequestException(String.format(ResManager.loadKDString("整数的范围应该是（-2147483648~2147483647）", "IntegerSchema_2", "bos-open-v3-core")));
        }
        return number.intValue();
    }

    private int parseInt(String s) {
        // The length test screens text before Integer.parseInt. Text of ten characters or fewer is
        // always tried, and text of eleven only with a leading '-', as in "-2147483648". Text that
        // passes the screen but is not a valid int, such as "9999999999", throws
        // NumberFormatException from Integer.parseInt.
        if (s.length() < 11) {
            return Integer.parseInt(s);
        } else if (s.length() == 11 && s.charAt(0) == '-') {
            return Integer.parseInt(s);
        }
        // 字符串（%s）表示的整数值太大。
        throw new InvalidRequestException(String.format(ResManager.loadKDString("字符串（%s）表示的整数值太大。", "IntegerSchema_1", "bos-open-v3-core"), s));
    }

}
