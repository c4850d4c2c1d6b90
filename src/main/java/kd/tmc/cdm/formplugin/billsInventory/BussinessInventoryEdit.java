/*
 * Runs on the inventory bill's edit form. Submit and unsubmit check the model's payable and
 * receivable difference amounts, showing a confirmation when either is nonzero and running the
 * operation directly otherwise. Draft generation is allowed only when the receivable difference is
 * positive. After confirmation it runs "autoinventory" and then, only if that succeeds,
 * "gendraftbills". confirmCallBack links each prompt back to its action through callback ids, and
 * afterDoOperation refreshes the form after a successful "cancelinventory" or "autoinventory".
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 票据盘点单编辑插件
 */
public class BussinessInventoryEdit extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    //单击事件监听方法
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Both amounts are read on every click and may be null, which is why the branches below
        // check them with EmptyUtil first.
        BigDecimal paydiffereAmount = (BigDecimal) this.getModel().getValue("paydiffereamount");
        BigDecimal recdiffereAmount = (BigDecimal) this.getModel().getValue("recdiffereamount");
        switch (itemKey) {
            case "bar_submit":
            case "bar_unsubmit":
                // A null amount is treated as no difference; compareTo ignores scale, so 0.00
                // counts as zero.
                boolean isNotNullPayDiffAmount = EmptyUtil.isNoEmpty(paydiffereAmount) && BigDecimal.ZERO.compareTo(paydiffereAmount) != 0;
                boolean isNotNullRecDiffAmount = EmptyUtil.isNoEmpty(recdiffereAmount) && BigDecimal.ZERO.compareTo(recdiffereAmount) != 0;
                if (isNotNullRecDiffAmount || isNotNullPayDiffAmount) {
                    // The toolbar key becomes the callback id, and confirmCallBack passes it on to
                    // callSubmitOp.
                    this.getView().showConfirm(ResManager.loadKDString(
                                    "票据盘点存在差异，是否继续?", "BussinessInventoryEdit_1", "tmc-cdm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener(itemKey, this));
                } else {
                    this.callSubmitOp(itemKey);
                }
                break;
            case "bar_gendraftbills":
                // Only a strictly positive receivable difference passes. For example, 3 proceeds,
                // while 0, -3 or null show the tip and cancel the click.
                boolean isNeedGenRecDrafts = EmptyUtil.isNoEmpty(recdiffereAmount) && recdiffereAmount.compareTo(BigDecimal.ZERO) > 0;
                if (!isNeedGenRecDrafts) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("只能处理银行票据数据多于司库票据的情况。", "BussinessInventoryEdit_3", "tmc-cdm-formplugin", new Object[0]), 2000);
                    evt.setCancel(true);
                    return;
                }
                // The callback id is "gendraftbills" rather than the toolbar key, and
                // confirmCallBack matches on that value.
                this.getView().showConfirm(ResManager
                                .loadKDString("银行票据数据多于司库的票据时，按照银行票据生成司库票据，是否继续？", "BussinessInventoryEdit_4", "tmc-cdm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("gendraftbills", this)
                );
                break;
        }

    }

    /**
     * "gendraftbills" runs only after "autoinventory" succeeds, and both calls share the same
     * option object; if "autoinventory" fails, no drafts are generated.
     */
    private void genDraftBills() {
        OperateOption op = OperateOption.create();
        OperationResult autoinventoryResult = this.getView().invokeOperation("autoinventory", op);
        if (autoinventoryResult.isSuccess()) {
            this.getView().invokeOperation("gendraftbills", op);
        }
    }

    /**
     * Same mapping as the list plugin but for the form's "bar_" keys, matched case-insensitively;
     * any other key does nothing.
     */
    private void callSubmitOp(String itemKey) {
        if ("bar_submit".equalsIgnoreCase(itemKey)) {
            OperateOption op = OperateOption.create();
            this.getView().invokeOperation("submit", op);
        }
        if ("bar_unsubmit".equalsIgnoreCase(itemKey)) {
            OperateOption op = OperateOption.create();
            this.getView().invokeOperation("unsubmit", op);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Refreshes the form only after these two operations succeed, so that it shows the bill as
        // it stands after the operation.
        if (("cancelinventory".equals(operateKey) || "autoinventory".equals(operateKey))
                && e.getOperationResult().isSuccess()) {
            this.getView().updateView();
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (("bar_submit".equals(callBackId) || "bar_unsubmit".equals(callBackId))
                && e.getResult() == MessageBoxResult.Yes) {
            this.callSubmitOp(callBackId);
        }
        // Draft generation starts only on Yes; any other answer does nothing.
        if ("gendraftbills".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            this.genDraftBills();
        }
    }
}
