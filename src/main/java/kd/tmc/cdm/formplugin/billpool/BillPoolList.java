/*
 * Drives a bill-pool list page with two linked lists: a card list (cardbilllist) and a detail list
 * (billlistap). Rows, and the company and bank filter-column choices, are limited to companies
 * returned by the authorization helper for the current user and app. After binding, the card list
 * shows the detail list's rows. Clicking a card narrows the detail list to that record's id, and a
 * name hyperlink opens the record for editing. The card operations carddelete, carddisable and
 * cardenable each act on the first selected card; delete runs only after a confirm dialog answered
 * in confirmCallBack.
 */
package kd.tmc.cdm.formplugin.billpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class BillPoolList extends AbstractTmcBillBaseList {
    /**
     * Callback id shared by the confirm dialog opened in afterDoOperation and the check in
     * confirmCallBack; the two values must stay equal or the delete never runs.
     */
    public static final String DELETE_CONFIRM_ACTION = "deleteConfirmAction";
    public static final String BILLLISTAP = "billlistap";
    public static final String CARDBILLLIST = "cardbilllist";
    /**
     * Resource project name passed to ResManager for this plugin's notification texts.
     */
    public static final String TMC_CDM_FORMPLUGIN = "tmc-cdm-formplugin";
    private static final Log log = LogFactory.getLog(BillPoolList.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        log.info("setFilter start");
        List<QFilter> filterList = new ArrayList<>();
        Object isfrompoolselect = this.getView().getFormShowParameter().getCustomParam("isfrompoolselect");
        // When opened for pool selection, no authorization filter is added here at all.
        if (EmptyUtil.isNoEmpty(isfrompoolselect)) {
            return;
        }
        List<Long> authCompanyOrgId = this.getAuthorizedBankOrgId();
        QFilter filter = new QFilter("company", "in", authCompanyOrgId);
        Object isFromCommonFilterColumn = this.getView().getFormShowParameter().getCustomParam("isFromCommonFilterColumn");
        // Opened with isFromCommonFilterColumn true, a row also qualifies when one of its
        // entryentity rows has an authorized e_company, even if the header company does not.
        if (isFromCommonFilterColumn != null && (Boolean) isFromCommonFilterColumn) {
            filter.or("entryentity.e_company", "in", authCompanyOrgId);
        }
        filterList.add(filter);
        // 设置过滤条件
        e.getCustomQFilters().addAll(filterList);
        log.info("setFilter end");
    }

    private List<Long> getAuthorizedBankOrgId() {
        List<Long> accountList = new ArrayList<>();
        // Called afresh by setFilter and by both filter-column helpers, so each asks the helper
        // again with the current user, the app of this form, the cdm_billpool entity and a fixed
        // identifier string.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = this.getView().getFormShowParameter().getAppId();
        accountList = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "cdm_billpool", "47150e89000000ac");
        log.info("accountList is:" + SerializationUtils.toJsonString(accountList));
        return accountList;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billListap = this.getControl(BILLLISTAP);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        // Listeners are attached only when both lists exist on the form; with either missing,
        // cards have no click behaviour.
        if (billListap == null) {
            return;
        }
        if (null == cardBillList) {
            return;
        }
        cardBillList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                ListSelectedRow selectedCard = evt.getCurrentListSelectedRow();
                if (null != selectedCard) {
                    Object primaryKey = selectedCard.getPrimaryKeyValue();
                    // Narrowing the detail list to the clicked card's key with an id filter is
                    // also what makes afterBindData skip re-syncing the card list afterwards.
                    billListap.setFilter(new QFilter("id", "=", primaryKey));
                    billListap.clearSelection();
                    billListap.refresh();
                }
            }
        });
        cardBillList.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            BaseShowParameter showParameter = new BaseShowParameter();
            BillList sourceList = (BillList) hyperLinkClickEvent.getSource();
            Object selectRowPkValue = sourceList.getFocusRowPkId();
            // Any hyperlink narrows the detail list to the focused card, but only the name field
            // opens the pool record in a new main tab in edit state.
            billListap.setFilter(new QFilter("id", "=", selectRowPkValue));
            billListap.refresh();
            if ("name".equals(fieldName)) {
                showParameter.setFormId("cdm_billpool");
                showParameter.setAppId("cdm");
                showParameter.setPkId(selectRowPkValue);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
            }
        });
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        log.info("filterColumnSetFilter start");
        super.filterColumnSetFilter(args);
        CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
        // Only lookup columns whose field name starts with company. or bank. get the extra
        // restriction; other columns keep the base filters.
        if (StringUtils.startsWith(filterCol.getFieldName(), "company.")) {
            args.getQFilters().addAll(getCompanyFilter());
        }
        if (StringUtils.startsWith(filterCol.getFieldName(), "bank.")) {
            args.getQFilters().addAll(getBankFilter());
        }
        log.info("filterColumnSetFilter end");
    }

    private List<QFilter> getCompanyFilter() {
        DynamicObject[] load = BusinessDataServiceHelper.load("cdm_billpool",
                "company",
                new QFilter("company.id", "in", getAuthorizedBankOrgId()).toArray());
        // Collects the distinct companies actually used by pool records of authorized companies.
        // For example, records for companies 10, 10 and 20 yield {10, 20}, so the lookup offers
        // just those two.
        Set<Long> companyIds = Arrays.stream(load).filter(d -> d.getDynamicObject("company") != null)
                .map(d -> d.getDynamicObject("company").getPkValue())
                .map(pkValue -> (Long) pkValue).collect(Collectors.toSet());
        log.info("getCompanyFilter companyIds:" + SerializationUtils.toJsonString(companyIds));
        return Collections.singletonList(new QFilter("id", "in", companyIds));
    }

    private List<QFilter> getBankFilter() {
        QFilter companyFilter = new QFilter("company", "in", getAuthorizedBankOrgId());
        DynamicObject[] load = BusinessDataServiceHelper.load("cdm_billpool",
                "bank",
                companyFilter.and(new QFilter("bank.id", "!=", 0)).toArray());
        Set<Long> bankIds = Arrays.stream(load).filter(d -> d.getDynamicObject("bank") != null)
                .map(d -> d.getDynamicObject("bank").getPkValue())
                .map(pkValue -> (Long) pkValue).collect(Collectors.toSet());
        log.info("getBankFilter bankIds:" + SerializationUtils.toJsonString(bankIds));
        return Collections.singletonList(new QFilter("id", "in", bankIds));
    }

    /**
     * 界面加载完之后
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        BillList billListap = this.getControl(BILLLISTAP);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        if (billListap == null) {
            return;
        }
        if (null == cardBillList) {
            return;
        }
        List<String> propertyList = this.getFilterProperties(e);
        log.info("propertyList is:" + SerializationUtils.toJsonString(propertyList));
        // An id filter on the event source means the detail list was narrowed by a card click or
        // hyperlink. The card list is then left as it is, so a card click does not collapse the
        // cards to that one record.
        if (propertyList.contains("id")) {
            return;
        }

        // Otherwise the cards are limited to the primary keys currently in the detail list,
        // refreshed, and the first card is selected.
        Object[] primaryKeyValues = billListap.getCurrentListAllRowCollection().getPrimaryKeyValues();
        log.info("primaryKeyValues is:" + SerializationUtils.toJsonString(primaryKeyValues));
        cardBillList.setFilter(new QFilter("id", "in", primaryKeyValues));
        cardBillList.refresh();
        cardBillList.selectRows(0);
    }

    private List<String> getFilterProperties(EventObject e) {
        // Gives an empty list when the source is not a bill list or has no filter parameter, which
        // lets afterBindData go on to sync the cards.
        List<String> propertyList = new ArrayList<>();
        Object source = e.getSource();
        if (source instanceof BillList) {
            BillList billListap = (BillList) source;
            IListModel listModel = billListap.getListModel();
            ListModel model = (ListModel) listModel;
            FilterParameter filterParameter = model.getFilterParameter();
            if (null != filterParameter) {
                List<QFilter> qFilters = filterParameter.getQFilters();
                propertyList = qFilters.stream().map(QFilter::getProperty).collect(Collectors.toList());
            }
        }
        return propertyList;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        log.info("filterContainerSearchClick start:");
        super.filterContainerSearchClick(args);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        if (Objects.nonNull(cardBillList)) {
            // After a new search the card selection is reset to the first row, so a stale
            // selection does not remain.
            cardBillList.clearSelection();
            cardBillList.selectRows(0);
        }
        log.info("filterContainerSearchClick end:");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("refresh", formOperate.getOperateKey())) {
            BillList cardBillList = this.getControl(CARDBILLLIST);
            if (Objects.nonNull(cardBillList)) {
                // Clearing before the refresh operation runs means card operations do not target a
                // row picked before the refresh.
                cardBillList.clearSelection();
            }
        }
    }

    /**
     * 操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        BillList billListap = this.getControl(BILLLISTAP);
        // Card operations act on the first selected card only; with no selection, or no card list,
        // they do nothing.
        ListSelectedRowCollection selectedRows = cardBillList == null ? null : cardBillList.getSelectedRows();
        if (Objects.equals(evt.getOperateKey(), "carddelete")) {
            if (!CollectionUtils.isEmpty(selectedRows)) {
                // Only the confirm dialog is shown here; the delete itself waits for a Yes in
                // confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "BillPoolList_0", TMC_CDM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleteConfirmAction", this));
            }
            return;
        } else if (Objects.equals(evt.getOperateKey(), "carddisable")) {
            if (!CollectionUtils.isEmpty(selectedRows)) {
                Object primaryKey = selectedRows.get(0).getPrimaryKeyValue();
                // A failed disable or enable leaves both lists as they were and shows nothing from
                // this method; a success refreshes both lists so the new status appears.
                OperationResult disableResult = TmcOperateServiceHelper.execOperate("disable", "cdm_billpool", new Object[]{primaryKey}, OperateOption.create());
                if (disableResult.isSuccess()) {
                    billListap.refresh();
                    cardBillList.refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "BillPoolList_1", TMC_CDM_FORMPLUGIN, new Object[0]));
                }
            }
            return;
        } else if (Objects.equals(evt.getOperateKey(), "cardenable")) {
            if (!CollectionUtils.isEmpty(selectedRows)) {
                Object primaryKey = selectedRows.get(0).getPrimaryKeyValue();
                OperationResult enableResult = TmcOperateServiceHelper.execOperate("enable", "cdm_billpool", new Object[]{primaryKey}, OperateOption.create());
                if (enableResult.isSuccess()) {
                    billListap.refresh();
                    cardBillList.refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "BillPoolList_2", TMC_CDM_FORMPLUGIN, new Object[0]));
                }
            }
        }
    }

    /**
     * 提示弹窗确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(callBackId, DELETE_CONFIRM_ACTION) && MessageBoxResult.Yes == result) {
            BillList cardBillList = this.getControl(CARDBILLLIST);
            // The selection is read again when the dialog is answered, so the first card selected
            // at that moment is the one deleted.
            Object primaryKeyValue = cardBillList.getSelectedRows().get(0).getPrimaryKeyValue();
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete", "cdm_billpool", new Object[]{primaryKeyValue}, OperateOption.create());
            if (operationResult.isSuccess()) {
                // The view's refresh operation first clears the card selection through
                // beforeDoOperation; the card list is then refreshed and its first row reselected.
                this.getView().invokeOperation("refresh");
                cardBillList.refresh();
                cardBillList.selectRows(0);
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BillPoolList_3", TMC_CDM_FORMPLUGIN, new Object[0]));
            }
        }
    }

}
