/* Stand-in for the host platform: how a form was opened (only what designer form plug-in helpers call). */
package kd.bos.form;

import kd.bos.bill.OperationStatus;

public interface FormShowParameter {

    OperationStatus getStatus();
}
