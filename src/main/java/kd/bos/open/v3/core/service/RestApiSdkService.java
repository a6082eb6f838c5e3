/*
 * Declares removing entry rows from a stored entity, with operation options passed as strings.
 */
package kd.bos.open.v3.core.service;

import java.util.Map;

public interface RestApiSdkService {
    Map<String, Object> deleteEntry(String entityNumber, Object pk, String entryKey, Object formatBody,
        Map<String, String> option);
}
