/*
 * Stand-in for the host platform: the privacy center's desensitizing of field values. This plain
 * stand-in desensitizes nothing: every value is returned as it was given.
 */
package kd.bos.servicehelper.privacy;

public class PrivacyCenterServiceHelper {

    public static Object getDesensitizeValue(String formId, String fieldName, String localeId, String source,
                                             Object extParam, Object value) {
        return value;
    }
}
