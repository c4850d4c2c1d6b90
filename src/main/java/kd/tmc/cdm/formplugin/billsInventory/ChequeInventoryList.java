/*
 * Runs the cheque inventory bill list. The New item opens a modal range form, and if that form
 * returns a bill id other than "0", the bill opens in a new main tab. Submit and unsubmit act only
 * when one distinct bill is selected. They query that bill's stored differences and, like the edit
 * form, ask for confirmation when either is non-zero; the operation then runs directly or through
 * confirmCallBack. A click on the report hyperlink opens the linked inventory result bill in view
 * status.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 票据盘点单列表插件
 */
public class ChequeInventoryList extends AbstractTmcBillBaseList {
    private static final Log logger = LogFactory.getLog(BussinessDraftsInventoryList.class);
    /**
     * 关闭弹窗回调事件标识
     */
    private static final String ACTIONKEY = "cdm_chequeinventory_back";

    /**
     * 工具栏点击事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // The view is cast to IListView to read the selected rows, which are collected before the
        // switch for every item.
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        switch (itemKey) {
            case "tblnew":
                FormShowParameter para = new FormShowParameter();
                // The range form gets the flag "y" under this key, whereas the edit form passes a
                // bill id under the same key.
                para.setCustomParam("isfromchequelist", "y");
                para.setFormId("cdm_chequeinventoryrange");
                para.setCloseCallBack(new CloseCallBack(this, ACTIONKEY));
                para.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(para);
                break;
            case "tblsubmit":
            case "tblunsubmit":
                // An empty selection skips both the check and the operation.
                if (EmptyUtil.isNoEmpty(selectedRows)) {
                    // Primary keys are collected into a set, so several selected rows of one bill
                    // count once. Two or more distinct bills cancel the click and show a tip.
                    Set<Object> dataSet = selectedRows.parallelStream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                    if (dataSet.size() > 1) {
                        evt.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BussinessDraftsInventoryList_1", "tmc-cdm-formplugin", new Object[0]));
                        return;
                    }
                    Set<Object> idsSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                    QFilter idFilter = new QFilter("id", "in", idsSet);
                    // The differences come from a query on cdm_chequeinventory for the selected
                    // id, not from the grid values.
                    DynamicObjectCollection inventoryBillList = QueryServiceHelper.query("cdm_chequeinventory", "id,billno,blankdifferecount,filleddiffamount", new QFilter[]{idFilter});

                    //空白票据盘点差异数的盘点id
                    Set<Long> countCheckSet = new HashSet<>(16);
                    //已填开票据盘点金额差异额的盘点id
                    Set<Long> amountCheckSet = new HashSet<>(16);

                    // The sets record which bill ids differ. With one bill, each set holds at most
                    // one id, and only whether it is empty is tested below.
                    for (DynamicObject inventoryBill : inventoryBillList) {
                        int blankDiffCount = inventoryBill.getInt("blankdifferecount");
                        BigDecimal filleddiffereAmount = inventoryBill.getBigDecimal("filleddiffamount");
                        long id = inventoryBill.getLong("id");
                        boolean isNotNullBlankDifCount = blankDiffCount != 0;
                        // compareTo treats 0 and 0.00 alike as no difference; a null amount also
                        // counts as no difference.
                        boolean isNotNullFilledDiffAmount = EmptyUtil.isNoEmpty(filleddiffereAmount) && BigDecimal.ZERO.compareTo(filleddiffereAmount) != 0;
                        if (isNotNullBlankDifCount) {
                            countCheckSet.add(id);
                        }
                        if (isNotNullFilledDiffAmount) {
                            amountCheckSet.add(id);
                        }
                    }

                    boolean countNotMatch = countCheckSet.size() > 0;
                    boolean amountNotMatch = amountCheckSet.size() > 0;

                    // Uses the same prompt keys as the edit form. For example, a stored
                    // blankdifferecount of 0 and a filleddiffamount of -5 give the filled-only
                    // prompt. itemKey travels as the callback id.
                    if (countNotMatch && amountNotMatch) {
                        this.getView().showConfirm(ResManager.loadKDString("空白票据盘点以及已填开票据盘点存在差异，是否继续?", "ChequeInventoryEdit_1", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(itemKey, this));
                    }
                    // 空白票据盘点存在差异，
                    else if (countNotMatch && !amountNotMatch) {
                        this.getView().showConfirm(ResManager.loadKDString("空白票据盘点存在差异，是否继续?", "ChequeInventoryEdit_2", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(itemKey, this));
                    }
                    // 已填开票据盘点存在差异,
                    else if (!countNotMatch && amountNotMatch) {
                        this.getView().showConfirm(ResManager.loadKDString("已填开票据盘点存在差异，是否继续?", "ChequeInventoryEdit_3", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(itemKey, this));
                    }
                    // 无差异
                    else {
                        this.callSubmitOrUnSubmit(itemKey);
                    }
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The return data is cast to ParamMap, and inventoryBillId is read as a String. A missing
        // id or the value "0" opens nothing.
        Object returnData = closedCallBackEvent.getReturnData();
        if (StringUtils.equals(ACTIONKEY, actionId)) {
            ParamMap dataMap = (ParamMap) returnData;
            if (EmptyUtil.isNoEmpty(dataMap) && EmptyUtil.isNoEmpty(dataMap.get("inventoryBillId"))) {
                String inventoryBillId = (String) dataMap.get("inventoryBillId");
                if (!"0".equals(inventoryBillId)) {
                    BillShowParameter parameter = new BillShowParameter();
                    // The returned id is opened as cdm_chequeinventory in a new main tab.
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setPkId(inventoryBillId);
                    parameter.setFormId("cdm_chequeinventory");
                    this.getView().showForm(parameter);
                }
            }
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
        // Any Yes is forwarded, because callSubmitOrUnSubmit itself ignores callback ids other
        // than the two toolbar keys.
        if (e.getResult() == MessageBoxResult.Yes) {
            //提交或者反提交操作
            this.callSubmitOrUnSubmit(callBackId);
        }
    }

    /**
     * The outer check limits this to tblsubmit and tblunsubmit. The inner checks then invoke
     * submit or unsubmit on the list view.
     */
    private void callSubmitOrUnSubmit(String callBackId) {
        if ("tblsubmit".equals(callBackId) || "tblunsubmit".equals(callBackId)) {
            if ("tblsubmit".equalsIgnoreCase(callBackId)) {
                OperateOption op = OperateOption.create();
                this.getView().invokeOperation("submit", op);
            }
            if ("tblunsubmit".equalsIgnoreCase(callBackId)) {
                OperateOption op = OperateOption.create();
                this.getView().invokeOperation("unsubmit", op);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        //盘点结果报告单-超链接
        if ("draftinventoryreport".equals(fieldName)) {
            // The default hyperlink action is cancelled and replaced by opening the report bill.
            args.setCancel(true);
            BillList list = this.getControl("billlistap");
            Object focusRowPkId = list.getFocusRowPkId();
            // The report id is looked up by the focused row's primary key, and the first result
            // row is used.
            DynamicObjectCollection chequeDyColl = QueryServiceHelper.query("cdm_chequeinventory", "id,draftinventoryreportid", new QFilter[]{new QFilter("id", "=", focusRowPkId)});
            long draftinventoryReportId = chequeDyColl.get(0).getLong("draftinventoryreportid");
            // The report opens only when EmptyUtil reports the id as non-empty. It is shown in
            // VIEW status in a new main tab.
            if (EmptyUtil.isNoEmpty(draftinventoryReportId)) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setFormId("cdm_inventoryresult");
                showParameter.setPkId(draftinventoryReportId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }

    }
}
