/*
 * Stand-in for the host platform: the result of a v3 batch save: its summary and one result entry
 * per record, in the order of the request.
 */
package kd.bos.openapi.common.result.v3;

import java.util.List;
import java.util.Map;

public class OpenApiV3SaveResult {

    private final OpenApiV3SaveSummary summary;
    private final List<Map<String, Object>> data;

    public OpenApiV3SaveResult(OpenApiV3SaveSummary summary, List<Map<String, Object>> data) {
        this.summary = summary;
        this.data = data;
    }

    public OpenApiV3SaveSummary getSummary() {
        return summary;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }
}
