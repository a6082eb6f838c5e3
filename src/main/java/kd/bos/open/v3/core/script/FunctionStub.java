/*
 * Names of HTTP and web-service script functions that are registered only as always-throwing
 * stubs.
 */
package kd.bos.open.v3.core.script;

public enum FunctionStub {

    HttpPost,
    HttpGet,
    HttpAccess,
    HttpInvoke,
    HttpUploadFile,
    HttpDownloadFile,
    CallWebService;

    public UnsupportedFunction getUnsupportedFunction(){
        return new UnsupportedFunction(this.name());
    }
}
