/* Stand-in for the host platform: an item of a drop-down menu (such as a tab page's operation items). */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

public class DropdownItem {

    private final String key;

    private final String text;

    private final String imageKey;

    private final String operationKey;

    private final String groupKey;

    public DropdownItem(String key, String text, String imageKey, String operationKey, String groupKey) {
        this.key = key;
        this.text = text;
        this.imageKey = imageKey;
        this.operationKey = operationKey;
        this.groupKey = groupKey;
    }

    /** The item as a control description map. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        map.put("text", text);
        map.put("imageKey", imageKey);
        map.put("operationKey", operationKey);
        map.put("groupKey", groupKey);
        return map;
    }
}
