/*
 * Limits the length of string input with optional inclusive "min_length" and "max_length" from
 * extConfig. It builds example strings of random lowercase letters that meet those limits. check
 * throws InvalidRequestException naming the schema's full name and the violated length.
 */
package kd.bos.open.v3.core.model.ext;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.core.model.schema.StringSchema;

public class StringConstraint implements Constraint<String> {
    private final StringSchema stringSchema;
    private final Integer minLength;
    private final Integer maxLength;

    public StringConstraint(StringSchema stringSchema, Map<String, Object> extConfig) {
        this.stringSchema = stringSchema;

        Object minLength = extConfig.get("min_length");
        this.minLength = minLength != null ? D.i(minLength) : null;

        Object maxLength = extConfig.get("max_length");
        this.maxLength = maxLength != null ? D.i(maxLength) : null;
    }

    @Override
    public void check(String value) throws RestApiException {
        // Length counts UTF-16 code units and is taken before any bound test, so a null value
        // always throws NullPointerException.
        int length = value.length();

        // 字段【%1$s】的高级设置限制，传入的字符串长度应大于等于%2$s
        if (minLength != null && length < minLength) {
            String tips = ResManager.loadKDString("字段【%1$s】的高级设置限制，传入的字符串长度应大于等于%2$s", "StringLengthConstraint_1", "bos-open-v3-core");
            throw new InvalidRequestException(String.format(tips, stringSchema.getFullName(), minLength));
        }

        // 字段【%1$s】的高级设置限制，传入的字符串长度应小于等于%2$s
        if (maxLength != null && length > maxLength) {
            String tips = ResManager.loadKDString("字段【%1$s】的高级设置限制，传入的字符串长度应小于等于%2$s", "StringLengthConstraint_2", "bos-open-v3-core");
            throw new InvalidRequestException(String.format(tips, stringSchema.getFullName(), maxLength));
        }
    }

    @Override
    public String generateExample() {
        if (minLength == null && maxLength == null) {
            return "Example";
        }
        // minLength wins when both bounds are set: min 3 with max 10 yields exactly three letters.
        if (minLength != null) {
            return genarateValidString(minLength);
        }
        // Only a maximum is set here. The example is capped at six letters, so max 3 gives three
        // letters and max 50 gives six.
        int length = Math.min(maxLength, 6);
        return genarateValidString(length);
    }

    private static String genarateValidString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // The upper argument is exclusive, hence 'z' + 1 so that 'z' can appear.
            sb.append((char) ThreadLocalRandom.current().nextInt('a', 'z' + 1));
        }
        return sb.toString();
    }
}
