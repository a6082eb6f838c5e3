/* Stand-in for the host platform: the type of a base data entity; it may name a master id field and its kind (2 = master data shared across organisations). */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private String masteridPropName;

    private int masteridType;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getMasteridPropName() {
        return masteridPropName;
    }

    public void setMasteridPropName(String masteridPropName) {
        this.masteridPropName = masteridPropName;
    }

    public int getMasteridType() {
        return masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }
}
