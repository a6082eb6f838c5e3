/*
 * Stand-in for the host platform: a business error with a user message (a KDBizException).
 */
package kd.bos.isc.util.except;

import kd.bos.exception.KDBizException;

public class IscBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public IscBizException(String message) {
        super(message);
    }
}
