/* Stand-in for the host platform: an open form as form plug-ins see it (only what designer form plug-in helpers call; the host's designer is not part of this stand-in). */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IPageCache getPageCache();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    /** The control with this key, of the caller's expected type. */
    <T> T getControl(String key);

    /** Sends the control's current state to the client. */
    void updateView(String key);
}
