/* Stand-in for the host platform: the creator field of a record (a user field). */
package kd.bos.entity.property;

import java.util.List;

public class CreaterProp extends UserProp {

    public CreaterProp(String name, String baseEntityId, List<String> refProps) {
        super(name, baseEntityId, refProps);
    }
}
