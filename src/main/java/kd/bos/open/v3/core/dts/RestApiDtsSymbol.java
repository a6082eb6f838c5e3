/*
 * Extends the shared dts symbol, which the superclass builds from a JSON string, with three import
 * options. These are a cloud-origin flag (FALSE by default and boxed, so it can be set to null),
 * the import mode (OVERWRITE by default), and a reference flag that RestApiImportResponse copies
 * (read from the JSON, and replaced by the staged row's flag on that path).
 */
package kd.bos.open.v3.core.dts;

import kd.bos.isc.service.dts.bean.IscDtsSymbol;

public class RestApiDtsSymbol extends IscDtsSymbol {

    private Boolean isFromCloud = Boolean.FALSE;

    private RestApiImportMode importMode = RestApiImportMode.OVERWRITE;

    private boolean isRef;

    public RestApiDtsSymbol(String json) {
        super(json);
        this.isRef = super.isRef();
    }

    public RestApiImportMode getImportMode() {
        return importMode;
    }

    public void setImportMode(RestApiImportMode importMode) {
        this.importMode = importMode;
    }

    public Boolean getFromCloud() {
        return isFromCloud;
    }

    public void setFromCloud(Boolean fromCloud) {
        isFromCloud = fromCloud;
    }

    public boolean isRef() {
        return isRef;
    }

    public void setRef(boolean ref) {
        isRef = ref;
    }
}
