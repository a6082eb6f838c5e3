/* Stand-in for the host platform: the last modifier field of a record (a user field). */
package kd.bos.entity.property;

import java.util.List;

public class ModifierProp extends UserProp {

    public ModifierProp(String name, String baseEntityId, List<String> refProps) {
        super(name, baseEntityId, refProps);
    }
}
