/*
 * Handles the business draft inventory bill list. The "tblnew" button opens a modal range-setting
 * form, and when that form closes under ACTIONKEY, closedCallBack opens the returned bill in a new
 * tab. The submit and unsubmit buttons accept one selected bill and query its receivable and
 * payable difference amounts. If either amount is nonzero, a confirmation appears, and
 * confirmCallBack resumes through callSubmitOp; otherwise callSubmitOp runs at once. Clicking the
 * report hyperlink looks up the focused bill's linked result report and opens it read-only.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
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
 * 单据清查列表插件
 */
public class BussinessDraftsInventoryList extends AbstractTmcBillBaseList {
    /**
     * Callback id shared by the range form opened in beforeItemClick and the check in
     * closedCallBack; both must carry the same value for the returned bill to be opened.
     */
    private static final String ACTIONKEY = "cdm_billinventory_back";
    private static final Log logger = LogFactory.getLog(BussinessDraftsInventoryList.class);

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        IListView listview = (IListView) this.getView();
        // The selection is read before the switch but is only used by the submit and unsubmit
        // branches.
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        switch (itemKey) {
            case "tblnew":
                //票据清查范围设置
                FormShowParameter para = new FormShowParameter();
                para.setFormId("cdm_billinventoryrange");
                // Registers this plugin to receive the range form's return data in closedCallBack.
                para.setCloseCallBack(new CloseCallBack(this, ACTIONKEY));
                para.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(para);
                break;
            case "tblsubmit":
            case "tblunsubmit":
                // With nothing selected, no query or prompt runs and the click is not cancelled.
                if (EmptyUtil.isNoEmpty(selectedRows)) {
                    Set<Object> dataSet = selectedRows.parallelStream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                    // Distinct primary keys are counted, so selecting rows for ids 1 and 2 gives
                    // size 2, which cancels the click and shows the tip.
                    if (dataSet.size() > 1) {
                        evt.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BussinessDraftsInventoryList_1", "tmc-cdm-formplugin", new Object[0]));
                        return;
                    }
                    Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                    QFilter idFilter = new QFilter("id", "in", idsSet);
                    DynamicObjectCollection inventoryBillList = QueryServiceHelper.query("cdm_businessnventory",
                            "id,billno,recdiffereamount,paydiffereamount", new QFilter[]{idFilter});
                    // A bill counts as differing when either amount is nonzero. compareTo ignores
                    // scale, so 0.00 is treated as zero.
                    Set<String> differentBillSet = inventoryBillList.stream().filter(e -> BigDecimal.ZERO.compareTo(e.getBigDecimal("recdiffereamount")) != 0
                            || BigDecimal.ZERO.compareTo(e.getBigDecimal("paydiffereamount")) != 0).map(e -> e.getString("billno")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(differentBillSet) && differentBillSet.size() > 0) {
                        // The set of bill numbers is inserted into %s through the set's string
                        // form, which lists the numbers in square brackets.
                        this.getView().showConfirm(String.format(ResManager.loadKDString("单据编号 %s 票据盘点存在差异，是否继续?", "BussinessInventoryEdit_2", "tmc-cdm-formplugin", new Object[0]), differentBillSet),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(itemKey, this));
                    } else {
                        // Without any difference, the operation runs with no prompt.
                        this.callSubmitOp(itemKey);
                    }
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (StringUtils.equals(ACTIONKEY, actionId)) {
            // Assumes the range form returns a ParamMap whose "inventoryBillId" entry is a String;
            // the id is used as the primary key of the bill to open.
            ParamMap dataMap = (ParamMap) returnData;
            //判断为空防止空指针
            if (EmptyUtil.isNoEmpty(dataMap) && EmptyUtil.isNoEmpty(dataMap.get("inventoryBillId"))) {
                String inventoryBillId = (String) dataMap.get("inventoryBillId");
                BillShowParameter parameter = new BillShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setPkId(inventoryBillId);
                parameter.setFormId("cdm_businessnventory");
                this.getView().showForm(parameter);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes answer for one of the two submit keys continues; No leaves the bill
        // unchanged.
        if (("tblsubmit".equals(callBackId) || "tblunsubmit".equals(callBackId)) && e.getResult() == MessageBoxResult.Yes) {
            this.callSubmitOp(callBackId);
        }
    }

    /**
     * Maps list toolbar keys to the "submit" or "unsubmit" operation using a case-insensitive
     * match; any other key does nothing.
     */
    private void callSubmitOp(String callBackId) {
        if ("tblsubmit".equalsIgnoreCase(callBackId)) {
            OperateOption op = OperateOption.create();
            this.getView().invokeOperation("submit", op);
        }
        if ("tblunsubmit".equalsIgnoreCase(callBackId)) {
            OperateOption op = OperateOption.create();
            this.getView().invokeOperation("unsubmit", op);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // 跳转 票据清查结果上报单
        if ("draftinventoryreport".equals(fieldName)) {
            // Cancels the default hyperlink handling so that only the result report form is
            // opened.
            args.setCancel(true);
            BillList list = this.getControl("billlistap");
            Object focusRowPkId = list.getFocusRowPkId();
            // The report id is stored on the inventory bill itself, so it is read for the focused
            // row's primary key.
            DynamicObjectCollection inventoryDyColl = QueryServiceHelper.query("cdm_businessnventory",
                    "id,draftinventoryreportid",
                    new QFilter[]{new QFilter("id", "=", focusRowPkId)});
            // Assumes the query found the focused bill, because only the first result row is read.
            long draftinventoryReportId = inventoryDyColl.get(0).getLong("draftinventoryreportid");
            if (EmptyUtil.isNoEmpty(Long.valueOf(draftinventoryReportId))) {
                BillShowParameter showParameter = new BillShowParameter();
                // VIEW status opens the report read-only.
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setFormId("cdm_inventoryresult");
                showParameter.setPkId(draftinventoryReportId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }
}
