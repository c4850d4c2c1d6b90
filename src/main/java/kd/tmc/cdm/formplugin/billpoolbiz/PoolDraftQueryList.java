/*
 * Lists pool draft bills for querying. setFilter limits rows to bills that have a bill pool whose
 * owning company is among the orgs where the user holds the cdm_pooldraftbill_query permission.
 * filterContainerInit fills the bill-pool combo with the pools of those same orgs. When
 * relationtrackdown succeeds, it looks up the electronic signature record whose sourceid is the
 * first succeeded primary key and opens it in view mode in a new tab, or shows a tip when none is
 * found.
 */
package kd.tmc.cdm.formplugin.billpoolbiz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.helper.BillPoolHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 池票据业务
 *
 */
public class PoolDraftQueryList extends AbstractTmcBillBaseList {

    /**
     * 过滤面板加载
     *
     * @param args 参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only billpool. columns get their combo items replaced, and only when at least one
            // authorized pool is found.
            if (fieldName.startsWith("billpool.")) {
                String appId = this.getView().getFormShowParameter().getAppId();
                Long userId = RequestContext.get().getCurrUserId();
                // 获取当前用户对当前应用有 票据池票查询权限("cdm_pooldraftbill_query") 的业务单元
                List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgIdList(userId, appId, "cdm_pooldraftbill_query", "47150e89000000ac");
                // 首先获取可以查询的票据池
                Map<Long, String> billPools = BillPoolHelper.getAuthorizedBillPool(authOrgIds);
                if (EmptyUtil.isNoEmpty(billPools)) {
                    commonFilterColumn.setComboItems(BillPoolHelper.initBillPoolList(billPools));
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filterList = new ArrayList<>();
        // billpool greater than 0 keeps only rows whose pool reference is set.
        QFilter filter = new QFilter("billpool", ">", 0);
        String appId = this.getView().getFormShowParameter().getAppId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 获取当前用户对当前应用有 票据池票查询权限("cdm_pooldraftbill_query") 的业务单元
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "cdm_pooldraftbill_query", "47150e89000000ac");
        // 票据池的所属组织
        filter.and(new QFilter("billpool.company", "in", authOrgIds));
        // The org restriction applies to the pool's company (billpool.company), not to the bill's
        // own company field.
        filterList.add(filter);
        e.setCustomQFilters(filterList);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only relationtrackdown gets extra handling here; other keys keep the base class
        // behaviour from super.afterDoOperation.
        switch (operateKey) {
            case "relationtrackdown":
                this.relationTrackDown(operationResult);
                break;
            default:
                break;
        }
    }

    /**
     * 联查列表
     */
    private void relationTrackDown(OperationResult opResult) {
        // Does nothing when the result is null, failed, or has no succeeded keys. Otherwise only
        // the first key is tracked; for example, with keys [101, 102] the lookup is for sourceid
        // 101.
        if (opResult != null && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
            Object pkValue = opResult.getSuccessPkIds().get(0);
            // 查询出签章记录
            QFilter sourceIdFilter = new QFilter("sourceid", "=", pkValue);
            // Loads only id and sourceid, which is enough to check the match and open the record.
            DynamicObject[] electronicSignDeal = TmcDataServiceHelper.load("cdm_electronic_sign_deal", "id,sourceid", new QFilter[]{sourceIdFilter});
            // The record is opened only when at least one was found and the first one's sourceid
            // is above 0; every other case shows the no-data tip.
            if (!EmptyUtil.isEmpty(electronicSignDeal)
                    && EmptyUtil.isNoEmpty(electronicSignDeal[0].getLong("sourceid")) && electronicSignDeal[0].getLong("sourceid") > 0) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setAppId("cdm");
                parameter.setFormId("cdm_electronic_sign_deal");
                // Opens the first matching record by its own id, not by the tracked draft key.
                parameter.setPkId(electronicSignDeal[0].getLong("id"));
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有联查数据。", "CdmBizResource_167", "tmc-cdm-common"));
            }
        }
    }
}
