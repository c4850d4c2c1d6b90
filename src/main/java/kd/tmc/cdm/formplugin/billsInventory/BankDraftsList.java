/*
 * List plugin for bank draft records that checks toolbar clicks and runs a two-step import. Before
 * modify or view runs, the clicked command is cancelled unless the selection comes down to one
 * bill. Modify is also cancelled when that bill has an entry whose inventory status is B. The
 * importbankdatas operation opens a modal parameter form tagged with ACTIONKEY. When that form
 * closes, closedCallBack matches the same key and either stores the returned parameters for the
 * current user and starts importdata, or just reports success.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 电票列表插件
 * <p>
 * 控制单据是否能够修改
 * <p>
 */
public class BankDraftsList extends AbstractTmcBillBaseList {

    /**
     * 动作标识：接收获取导入数据参数
     */
    private static final String ACTIONKEY = "cdm_importbankdata_back";

    /**
     * 缓存
     */
    private static IAppCache cache = TmcAppCache.get("cdm", "inventory", "bankdraftparam");

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // The selection is read before the switch, so every item key pays for the lookup even
        // though only two of them use it.
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        switch (itemKey) {
            case "tblmodify":
            case "tblview":
                // With nothing selected the checks are skipped and the click is not cancelled.
                if (EmptyUtil.isNoEmpty(selectedRows)) {
                    // Rows are reduced to distinct primary keys. Two selected rows that share one
                    // key count as a single bill and pass the check.
                    Set<Object> dataSet = selectedRows.parallelStream()
                            .map(ListSelectedRow::getPrimaryKeyValue)
                            .collect(Collectors.toSet());
                    if (dataSet.size() > 1) {
                        evt.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BankDraftsList_1", "tmc-cdm-formplugin", new Object[0]));
                        return;
                    }
                    if (itemKey.equals("tblmodify")) {
                        // The bill is filtered by its id and by entry status B. A single matching
                        // entry returns a row, so one such entry is enough to block modify.
                        DynamicObjectCollection bankDraftsInventoried = QueryServiceHelper.query("cdm_bankdrafts",
                                "id,bankaccount,datadate,bankdraftentry.e_inventorystatus",
                                new QFilter[]{new QFilter("id", "in", dataSet),
                                        new QFilter("bankdraftentry.e_inventorystatus", "=", "B")});
                        if (EmptyUtil.isNoEmpty(bankDraftsInventoried)) {
                            evt.setCancel(true);
                            getView().showTipNotification(ResManager.loadKDString("不能修改已盘点的数据。", "BankDraftsList_2", "tmc-cdm-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
            // Once the checks pass, control falls through to this empty default and the click goes
            // ahead.
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only closings of the form opened under ACTIONKEY in beforeDoOperation are handled here.
        if (StringUtils.equals(ACTIONKEY, actionId)) {
            ParamMap dataMap = (ParamMap) returnData;
            // A dialog closed without return data does nothing.
            if (null == dataMap) return;
            Object dataSource = dataMap.get("dataSource");
            if ("import".equals(dataSource)) {
                Map<String, Object> params = dataMap.getParams();
                // 按用户缓存导入参数
                String userId = RequestContext.get().getUserId();
                // For a user id of 1001 the key is importparam_1001. Because the cache is static
                // and shared, one user's parameters cannot overwrite another's.
                String keyStr = String.format("importparam_%s", userId);
                cache.put(keyStr,params);
                // The parameters are cached first, so they are already stored when importdata
                // starts.
                getView().invokeOperation("importdata");
            }else if("bei".equals(dataSource)){
                getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BankDraftsList_5", "tmc-cdm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Other operation keys pass through with no extra handling.
        switch (operateKey) {
            case "importbankdatas":
                //弹出导入的参数
                FormShowParameter para = new FormShowParameter();
                para.setFormId("cdm_importbankdata");
                // The callback carries ACTIONKEY so that closedCallBack can tell this dialog's
                // result apart from others.
                para.setCloseCallBack(new CloseCallBack(this, ACTIONKEY));
                para.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(para);
                break;
        }
    }
}
