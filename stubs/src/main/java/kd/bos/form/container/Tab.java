/* Stand-in for the host platform: a tab control of a form view (only what designer form plug-ins call). */
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

public interface Tab {

    /** Adds tab pages described by maps such as TabPageAp.createControl() gives. */
    void addControls(List<Map<String, Object>> items);
}
