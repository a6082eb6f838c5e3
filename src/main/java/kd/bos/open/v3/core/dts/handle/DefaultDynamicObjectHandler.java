/*
 * Concrete handler that keeps all base-class behavior for one entity.
 */
package kd.bos.open.v3.core.dts.handle;

public class DefaultDynamicObjectHandler extends AbstractDynamicObjectHandler {

    public DefaultDynamicObjectHandler(String entityNumber) {
        super(entityNumber);
    }
}
