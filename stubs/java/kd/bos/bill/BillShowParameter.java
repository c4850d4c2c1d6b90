// Stand-in for the host platform: what a bill form is opened with: its pk (none for a new bill) and status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        if (pkId != null && billStatus == BillOperationStatus.ADDNEW) {
            billStatus = BillOperationStatus.EDIT;
        }
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    @Override
    public void setStatus(OperationStatus status) {
        super.setStatus(status);
        if (status == OperationStatus.VIEW) {
            billStatus = BillOperationStatus.VIEW;
        } else if (status == OperationStatus.EDIT && pkId != null) {
            billStatus = BillOperationStatus.EDIT;
        }
    }
}
