/*
 * Runs the edit form of a cheque inventory bill. Before submit or unsubmit, it reads the
 * blank-count difference and the filled-amount difference on the bill. If either is non-zero it
 * asks for a yes/no confirmation, and confirmCallBack runs the operation on Yes; otherwise the
 * operation runs at once. After either load operation succeeds, it opens a modal generation form
 * with the bill id and inventory date, and closedCallBack refreshes the view when that form
 * closes. Deleting rows from the two ncd entries recomputes the actual counts, the actual amount
 * and the differences against the book values already on the bill.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 票据盘点单表单插件
 */
public class ChequeInventoryEdit extends AbstractTmcBillEdit {

    /**
     * Only delegates to the base class; no listeners are added here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    /**
     * 关闭弹窗回调事件标识
     */
    public static String ACTIONKEY = "cdm_blankactualgen_callback";

    /**
     * 工具栏点击事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // 空白票据盘点差异数及已填开票据盘点金额差异额
        int blankDiffCount = (Integer) this.getModel().getValue("blankdifferecount");
        BigDecimal filleddiffereAmount = (BigDecimal) this.getModel().getValue("filleddiffamount");

        switch (itemKey) {
            case "bar_submit":
            case "bar_unsubmit":
                // 空白票据盘点以及已填开票据盘点存在差异，是否继续？
                boolean isNotNullBlankDifCount = blankDiffCount != 0;
                // A filled difference counts only when it is non-null and numerically non-zero.
                // compareTo is used so that 0 and 0.00 both mean no difference, which
                // BigDecimal.equals would not treat alike.
                boolean isNotNullFilledDiffAmount = EmptyUtil.isNoEmpty(filleddiffereAmount) && BigDecimal.ZERO.compareTo(filleddiffereAmount) != 0;
                // The four combinations pick one of three prompt texts or no prompt. For example,
                // a blank difference of 2 with a filled difference of 0.00 gives the blank-only
                // prompt. The listener carries itemKey as its callback id so confirmCallBack knows
                // which operation to run.
                if (isNotNullBlankDifCount && isNotNullFilledDiffAmount) {
                    this.getView().showConfirm(ResManager.loadKDString("空白票据盘点以及已填开票据盘点存在差异，是否继续?", "ChequeInventoryEdit_1", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(itemKey, this));
                }
                // 空白票据盘点存在差异，
                else if (isNotNullBlankDifCount && !isNotNullFilledDiffAmount) {
                    this.getView().showConfirm(ResManager.loadKDString("空白票据盘点存在差异，是否继续?", "ChequeInventoryEdit_2", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(itemKey, this));
                }
                // 已填开票据盘点存在差异,
                else if (!isNotNullBlankDifCount && isNotNullFilledDiffAmount) {
                    this.getView().showConfirm(ResManager.loadKDString("已填开票据盘点存在差异，是否继续?", "ChequeInventoryEdit_3", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(itemKey, this));
                }
                // 无差异
                else {
                    // With both differences zero, the operation runs without any prompt.
                    this.callSubmitOp(itemKey);
                }
                break;
            case "bar_ncd_addfillentry":
                // Opens cdm_cheque_purch modally with this bill's id. Its close id is ACTIONKEY,
                // whose value closedCallBack handles with a refresh.
                FormShowParameter para = new FormShowParameter();
                para.setCustomParam("isfromchequelist", this.getModel().getDataEntity().getString("id"));
                para.setFormId("cdm_cheque_purch");
                para.setCloseCallBack(new CloseCallBack(this, ACTIONKEY));
                para.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(para);
                break;
        }
    }

    /**
     * Maps the toolbar key to a form operation: bar_submit invokes submit, bar_unsubmit invokes
     * unsubmit, and any other key does nothing. It is reached directly when there is no difference
     * and from confirmCallBack after Yes.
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

    /**
     * 操作前的实际处理事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 操作后的实际处理方法
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Each dialog opens only after its load operation reports success, so a failed load leaves
        // the form as it was.
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "loadaddchequeop":  // 空白赋值
                if (e.getOperationResult().isSuccess()) {
                    FormShowParameter para = new FormShowParameter();
                    para.setCustomParam("isfromchequelist", this.getModel().getDataEntity().getString("id"));
                    // 传入本次票据盘点单的盘点日期
                    Date inventoryDate = (Date) this.getModel().getValue("inventorydate");
                    // The inventory date goes into the custom parameters as a yyyy-MM-dd string,
                    // not as a Date.
                    para.setCustomParam("inventorydate", DateUtils.formatString(inventoryDate, "yyyy-MM-dd"));
                    para.setFormId("cdm_blankactualgen");
                    // This callback id has the same value as ACTIONKEY, so closing the blank
                    // generation form triggers the refresh in closedCallBack.
                    para.setCloseCallBack(new CloseCallBack(this, "cdm_blankactualgen_callback"));
                    para.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(para);
                }
                break;
            case "loadaddfillactualop":  // 已填开赋值
                if (e.getOperationResult().isSuccess()) {
                    FormShowParameter para = new FormShowParameter();
                    para.setCustomParam("isfromchequelist", this.getModel().getDataEntity().getString("id"));
                    // 传入本次票据盘点单的盘点日期
                    Date inventoryDate = (Date) this.getModel().getValue("inventorydate");
                    para.setCustomParam("inventorydate", DateUtils.formatString(inventoryDate, "yyyy-MM-dd"));
                    para.setFormId("cdm_filledactualge");
                    // cdm_filledactualgen_callback is the second id on which closedCallBack
                    // refreshes the view.
                    para.setCloseCallBack(new CloseCallBack(this, "cdm_filledactualgen_callback"));
                    para.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(para);
                }
                break;
            // On success of either operation, the view is refreshed to show the reloaded bill. A
            // failed result changes nothing.
            case "autoinventory":
            case "cancelinventory":
                if (e.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
        }
    }

    /**
     * 确认框回调
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only the submit and unsubmit confirmations are acted on, and only on Yes. Answering No
        // leaves the bill untouched.
        if ("bar_submit".equals(callBackId) || "bar_unsubmit".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.callSubmitOp(callBackId);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Closing either generation form, or the cdm_cheque_purch form that shares ACTIONKEY's
        // value, ends in a refresh. Other action ids are ignored, and the return data is not read.
        switch (actionId){
            case "cdm_blankactualgen_callback":
            case "cdm_filledactualgen_callback":
                // 刷新当前页面
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    /**
     * 删除行
     *
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only deletions in the two ncd entries trigger a recount. The cd entries are read for
        // their sizes, but deleting from them is not handled here.
        String key = e.getEntryProp().getName();
        switch (key) {
            case "blankactual_ncd_entry":
                DynamicObjectCollection blank_ncd_entrys = this.getModel().getEntryEntity("blankactual_ncd_entry");
                DynamicObjectCollection blank_cd_entrys = this.getModel().getEntryEntity("blankactual_cd_entry");
                // blankchequecount is the book count, and the difference is actual minus book. For
                // example, 3 ncd rows plus 2 cd rows against a book count of 4 give an actual
                // count of 5 and a difference of 1.
                int blankChequeCount = (Integer) this.getModel().getValue("blankchequecount");
                int blank_cd_Size = blank_cd_entrys.size();  //电票[系统]
                // With no ncd rows left, only the cd size counts. For example, 0 ncd rows and 2 cd
                // rows against a book count of 4 give an actual count of 2 and a difference of -2.
                if (EmptyUtil.isNoEmpty(blank_ncd_entrys)) {
                    int blankEntrySize = blank_ncd_entrys.size();  //非电票[人工]
                    int blankCount = blankEntrySize + blank_cd_Size;
                    // 空白票据实盘量
                    this.getModel().setValue("blankactualcount", blankCount);
                    // 空白票据盘点差异数
                    this.getModel().setValue("blankdifferecount", blankCount - blankChequeCount);
                } else {
                    this.getModel().setValue("blankactualcount", blank_cd_Size);
                    // 空白票据盘点差异数
                    this.getModel().setValue("blankdifferecount", blank_cd_Size - blankChequeCount);
                }
                break;
            case "filledactual_ncd_entry":
                DynamicObjectCollection filled_ncd_entrys = this.getModel().getEntryEntity("filledactual_ncd_entry");
                DynamicObjectCollection filled_cd_entrys = this.getModel().getEntryEntity("filledactual_cd_entry");
                // Rows whose referenced bill is null add nothing to the amount, but they still
                // count in the row total below. The payamount values are summed starting from
                // zero.
                BigDecimal fillncdAmountSum = filled_ncd_entrys.stream().filter(e1 -> null != e1.getDynamicObject("e_ncd_fiillactual")).map(e1 -> (e1.getDynamicObject("e_ncd_fiillactual")).getBigDecimal("payamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal fillcdAmountSum = filled_cd_entrys.stream().filter(e2 -> null != e2.getDynamicObject("e_cd_filledactual")).map(e2 -> (e2.getDynamicObject("e_cd_filledactual")).getBigDecimal("payamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // filledchequeamount is the book amount that the actual amount is compared
                // against.
                BigDecimal fillChequeAmount = (BigDecimal) this.getModel().getValue("filledchequeamount");
                int filled_cd_entrysSize = filled_cd_entrys.size();
                // 已填开票据实盘金额
                BigDecimal fillAmountSum = fillncdAmountSum.add(fillcdAmountSum);
                // For example, an ncd sum of 100 and a cd sum of 50 against a book amount of 120
                // give an actual amount of 150 and a difference of 30. In the else branch the ncd
                // sum is zero, so using the cd sum alone gives the same figures.
                if (EmptyUtil.isNoEmpty(filled_ncd_entrys)) {
                    int filled_ncd_EntrySize = filled_ncd_entrys.size();
                    int actualCount = filled_ncd_EntrySize + filled_cd_entrysSize;
                    // 已填开票据实盘数
                    this.getModel().setValue("filledactualcount", actualCount);
                    // 已填开票据实盘金额
                    this.getModel().setValue("filledacutaiamount", fillAmountSum);
                    // 已填开票据盘点金额差异额
                    this.getModel().setValue("filleddiffamount", fillAmountSum.subtract(fillChequeAmount));
                } else {
                    // 已填开票据实盘数
                    this.getModel().setValue("filledactualcount", filled_cd_entrysSize);
                    // 已填开票据实盘金额
                    this.getModel().setValue("filledacutaiamount", fillcdAmountSum);
                    // 已填开票据盘点金额差异额
                    this.getModel().setValue("filleddiffamount", fillcdAmountSum.subtract(fillChequeAmount));
                }
                break;
        }
    }

}
