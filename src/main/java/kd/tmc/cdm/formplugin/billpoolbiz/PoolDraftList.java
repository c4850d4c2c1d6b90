/*
 * Drives the list of pool draft bills. Rows are limited to bills with a bill pool and a company
 * the current user is authorized for, and the bill-pool filter offers only authorized pools.
 * Locking runs in two steps: the tbllock button opens a modal picker, then closedCallBack loads
 * the selected bills, stamps the current user and the picked object into their lock fields, and
 * runs pooldraftlock through a service helper. The pooldraftlock operation started from the list
 * itself is always cancelled in beforeDoOperation. After join, or a successful out,
 * afterDoOperation opens the pool business form in a new tab, and every operation ends with a list
 * refresh.
 */
package kd.tmc.cdm.formplugin.billpoolbiz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.cdm.common.helper.BillPoolHelper;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PoolDraftList extends AbstractListPlugin {
    /**
     * 过滤面板加载
     *
     * @param args 参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only common filter columns whose field path starts with billpool. get their combo items
        // replaced; other columns keep what the base class set.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("billpool.")) {
                // 设置票据池下拉框
                String appId = this.getView().getFormShowParameter().getAppId();
                Long userId = RequestContext.get().getCurrUserId();
                // Orgs are resolved here against cdm_pooldraftbill_query, while setFilter resolves
                // them with a different helper against cdm_pooldraftbill.
                List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgIdList(userId, appId, "cdm_pooldraftbill_query", "47150e89000000ac");
                Map<Long, String> billPools = BillPoolHelper.getAuthorizedBillPool(authOrgIds);
                // When no pool is authorized, the combo is left as it was rather than emptied.
                if (EmptyUtil.isNoEmpty(billPools)) {
                    commonFilterColumn.setComboItems(BillPoolHelper.initBillPoolList(billPools));
                }
            }
        }
    }

    /**
     * 操作执行前事件
     *
     * @param args 参数
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Out works on one bill at a time. afterDoOperation opens the follow-up form with only the
        // first succeeded primary key, so selecting more than one row cancels the operation with a
        // tip.
        if (operateKey.equals("out")) {// 票据池调出
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理！", "AbstractTmcListPlugin_1", "tmc-fbp-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        // Cancelled unconditionally, so the list's own lock operation never runs. Locking happens
        // in closedCallBack, which invokes pooldraftlock through OperateServiceHelper instead.
        if (operateKey.equals("pooldraftlock")) {
            args.setCancel(true);
        }
    }

    /**
     * 工具栏按钮事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取当前的列表控件（按钮的列表行数据包）
        IListView listview = (IListView) this.getView();
        // 获取当前列表选中的行数据包
        listview.getSelectedRows();
        // 获取当前需要执行的操作按钮Key
        String itemKey = evt.getItemKey();
        // Only tbllock is handled; every other item key falls through to the base behaviour
        // already run by super.itemClick.
        switch (itemKey) {
            case "tbllock":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cdm_lockbilluser_select");
                // The callback action id equals the form id, which is how closedCallBack
                // recognizes this picker's result.
                showParameter.setCloseCallBack(new CloseCallBack(this, "cdm_lockbilluser_select"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Returns silently at each step when the picker gives back no map, no lockBillUser entry,
        // or there is no selection. In the last case getSelectedIdList has already shown a tip.
        if ("cdm_lockbilluser_select".equals(actionId)) {
            Map<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
            if (returnData == null) {
                return;
            }
            DynamicObject lockBillUser = (DynamicObject) returnData.get("lockBillUser");
            if (lockBillUser == null) {
                return;
            }

            // 批量加锁
            List<Long> selectIds = this.getSelectedIdList();
            if (selectIds.isEmpty()) {
                return;
            }
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_pooldraftbill");
            // Loads full bill objects so the lock fields can be set on them before the operation
            // runs.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectIds.toArray(), type);
            for (DynamicObject dyobj : dynamicObjects) {
                // Each bill records the current user as lockbilluser and the object chosen in the
                // picker as poollockorg.
                Long userPK = Long.valueOf(RequestContext.get().getUserId());
                dyobj.set("lockbilluser", userPK);
                dyobj.set("poollockorg", lockBillUser);
            }
            // The success and failure counts in the title come from the operation's succeeded
            // primary keys.
            OperationResult execOperate = OperateServiceHelper.executeOperate("pooldraftlock", "cdm_pooldraftbill", dynamicObjects, OperateOption.create());
            // For example, 5 loaded bills with 3 succeeded keys give a title reading a total of 5,
            // 3 succeeded and 2 failed.
            String title = String.format(ResManager.loadKDString("共%1$s张单据，加锁成功%2$s张，失败%3$s张", "PoolDraft_2", "tmc-cdm-formplugin", new Object[0]), dynamicObjects.length, execOperate.getSuccessPkIds().size(), dynamicObjects.length - execOperate.getSuccessPkIds().size());
            // On failure, the modal bos_operationresult form shows the title and the decoded
            // per-bill error messages. Otherwise only a success notification is shown and the list
            // is refreshed.
            if (execOperate != null && !execOperate.isSuccess()) {
                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("bos_operationresult");
                parameters.setShowTitle(false);
                parameters.setCustomParam("operateName", "");
                parameters.setCustomParam("title", title);
                parameters.setCustomParam("errorMsg", TmcOperateServiceHelper.decodeMultiErrorMsg(execOperate));
                execOperate.setSuccess(true);
                this.getView().showForm(parameters);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("加锁成功。", "PoolDraft_0", "tmc-cdm-formplugin", new Object[0]));
                BillList billList = getControl("billlistap");
                billList.refresh();
            }
        }
    }

    /**
     * Reads the primary keys of the rows selected in billlistap, casting each to Long. With no
     * selection it shows a tip and returns an empty list, which closedCallBack treats as a stop.
     */
    protected List<Long> getSelectedIdList() {
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> idList = new ArrayList<>(selectedRows.size());
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "AbstractTmcListPlugin_0", "tmc-fbp-formplugin", new Object[0]));
        } else {
            for (ListSelectedRow listSelectedRowValue : selectedRows) {
                idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
            }
        }
        return idList;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();

        // Lock and unlock only add a success notification; nothing extra is shown here when they
        // fail.
        if (operateKey.equals("pooldraftlock")) {// 加锁
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("加锁成功。", "PoolDraft_0", "tmc-cdm-formplugin", new Object[0]));
            }
        } else if (operateKey.equals("pooldraftunlock")) {// 解锁
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "PoolDraft_1", "tmc-cdm-formplugin", new Object[0]));
            }
        } else if (operateKey.equals("join")) {// 业务受理
            // Join opens a new business bill with no draft id, whether or not the operation
            // succeeded.
            this.showPoolBizBill(BizBusinessTypeEnum.JOIN, OperationStatus.ADDNEW, null);
        } else if (operateKey.equals("out") && operationResult.isSuccess()) {// 票据池调出
            // Uses the first succeeded key; beforeDoOperation has already limited out to a single
            // selected row.
            List<Object> pkValues = operationResult.getSuccessPkIds();
            this.showPoolBizBill(BizBusinessTypeEnum.OUT, OperationStatus.ADDNEW, pkValues.get(0));
        }
        // The refresh runs after every operation, including keys not matched above.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 打开业务受理
     */
    private void showPoolBizBill(BizBusinessTypeEnum bizBusinessTypeEnum, OperationStatus operationStatus, Object pkValue) {
        // Opens cdm_billpoolbiz in a new main tab in the given status. pkId is null, so the form
        // is not tied to an existing bill. The business type value and the draft id reach the form
        // as the custom parameters businesstype and poolDraftId, and the enum's name becomes the
        // caption.
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setAppId("cdm");
        parameter.setStatus(operationStatus);
        parameter.setFormId("cdm_billpoolbiz");
        parameter.setCustomParam("businesstype", bizBusinessTypeEnum.getValue());
        parameter.setCustomParam("poolDraftId", pkValue);
        parameter.setCaption(bizBusinessTypeEnum.getName());
        parameter.setPkId(null);
        this.getView().showForm(parameter);
    }

    /**
     * Replaces the list query with one custom filter: billpool greater than 0, and the bill's own
     * company among the orgs the user is authorized for under cdm_pooldraftbill.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filterList = new ArrayList<>();
        QFilter filter = new QFilter("billpool", ">", 0);
        String appId = this.getView().getFormShowParameter().getAppId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "cdm_pooldraftbill", "47150e89000000ac");
        filter.and(new QFilter("company", "in", authOrgIds));
        filterList.add(filter);
        e.setCustomQFilters(filterList);
    }
}
