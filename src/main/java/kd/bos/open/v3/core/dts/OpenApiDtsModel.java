/*
 * Carries one item into the list form of RestApiImport.doImport: the dts string, an entry id, a
 * reference flag, and an import mode. The mode defaults to OVERWRITE, so an item whose mode is
 * never set replaces existing data.
 */
package kd.bos.open.v3.core.dts;

public class OpenApiDtsModel {

    private String entryId;

    private String dts;

    private RestApiImportMode model = RestApiImportMode.OVERWRITE;

    private boolean isRef;

    public String getDts() {
        return dts;
    }

    public void setDts(String dts) {
        this.dts = dts;
    }

    public RestApiImportMode getModel() {
        return model;
    }

    public void setModel(RestApiImportMode model) {
        this.model = model;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public boolean isRef() {
        return isRef;
    }

    public void setRef(boolean ref) {
        isRef = ref;
    }
}
