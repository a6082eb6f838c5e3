/* Stand-in for the host platform: a user field (base data referencing bos_user). */
package kd.bos.entity.property;

import java.util.List;

public class UserProp extends BasedataProp {

    public UserProp(String name, String baseEntityId, List<String> refProps) {
        super(name, baseEntityId, refProps);
    }
}
