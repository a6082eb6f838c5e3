/* Stand-in for the host platform: the designer description of a tab page; createControl gives the map a Tab takes to add it. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;

public class TabPageAp {

    private String id;

    private String key;

    private String parentId;

    private LocaleString name;

    private List<DropdownItem> tabPageOperationItems = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setTabPageOperationItems(List<DropdownItem> items) {
        this.tabPageOperationItems = items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", "tabpage");
        map.put("id", id);
        map.put("key", key);
        map.put("parentId", parentId);
        map.put("name", name == null ? null : name.getLocaleValue());
        List<Map<String, Object>> items = new ArrayList<>();
        for (DropdownItem item : tabPageOperationItems) {
            items.add(item.toMap());
        }
        map.put("operationItems", items);
        return map;
    }
}
