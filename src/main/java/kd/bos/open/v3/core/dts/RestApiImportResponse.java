/*
 * Import result for one RestApiDtsSymbol that adds the symbol's reference flag to the shared
 * ImportResponse. The flag is copied once, at construction, so later changes to the symbol do not
 * alter it.
 */
package kd.bos.open.v3.core.dts;

import kd.bos.isc.service.dts.bean.ImportResponse;
import kd.bos.isc.service.dts.bean.ImportStatus;

public class RestApiImportResponse extends ImportResponse {

    private final boolean isRef;

    /**
     * Every constructor reads isRef from the symbol, so a null symbol cannot be used.
     */
    public RestApiImportResponse(RestApiDtsSymbol iscDtsSymbol) {
        super(iscDtsSymbol);
        this.isRef = iscDtsSymbol.isRef();
    }

    public RestApiImportResponse(Throwable err, RestApiDtsSymbol iscDtsSymbol) {
        super(err, iscDtsSymbol);
        this.isRef = iscDtsSymbol.isRef();
    }

    public RestApiImportResponse(ImportStatus status, RestApiDtsSymbol iscDtsSymbol) {
        super(status, iscDtsSymbol);
        this.isRef = iscDtsSymbol.isRef();
    }

    public boolean isRef() {
        return isRef;
    }

    /**
     * Only the status goes to the superclass; the message is applied afterwards through
     * setMessage, once the superclass constructor has run.
     */
    public RestApiImportResponse(ImportStatus status, String message, RestApiDtsSymbol iscDtsSymbol) {
        super(status, iscDtsSymbol);
        this.isRef = iscDtsSymbol.isRef();
        this.setMessage(message);
    }
}
