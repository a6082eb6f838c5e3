/*
 * Stand-in for the host platform: the result of importing one transferred record: its status,
 * a message, the error of a failed import, and the record's entity name, entity title, id and
 * number taken from its symbol. The error itself is left out of the JSON form.
 */
package kd.bos.isc.service.dts.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ImportResponse {

    private ImportStatus status;

    private String message;

    private Throwable err;

    private final String entityName;

    private final String entityTitle;

    private final Object id;

    private final String number;

    public ImportResponse(IscDtsSymbol symbol) {
        this(ImportStatus.SUCCESS, symbol);
    }

    /** A failed import; the message is the error's message, or the error's text when it has none. */
    public ImportResponse(Throwable err, IscDtsSymbol symbol) {
        this(ImportStatus.FAILED, symbol);
        this.err = err;
        if (err != null) {
            this.message = err.getMessage() != null ? err.getMessage() : err.toString();
        }
    }

    public ImportResponse(ImportStatus status, IscDtsSymbol symbol) {
        this.status = status;
        this.entityName = symbol.getEntityName();
        this.entityTitle = symbol.getEntityTitle();
        this.id = symbol.getId();
        this.number = symbol.getNumber();
    }

    public ImportStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @JsonIgnore
    public Throwable getErr() {
        return err;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityTitle() {
        return entityTitle;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
