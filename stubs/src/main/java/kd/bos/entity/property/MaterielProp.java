/* Stand-in for the host platform: a material field (base data with a master id, optionally filtered by a use organisation field). */
package kd.bos.entity.property;

import java.util.List;

public class MaterielProp extends BasedataProp {

    private String orgProp;

    public MaterielProp(String name, String baseEntityId, List<String> refProps) {
        super(name, baseEntityId, refProps);
    }

    /** Name of the organisation field of the same record that limits the usable materials, or null. */
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }
}
