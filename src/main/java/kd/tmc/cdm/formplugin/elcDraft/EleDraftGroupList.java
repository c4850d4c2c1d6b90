/*
 * Shows an upper card list of bills and a lower list of records tied to the selected card row, and
 * keeps the two lists in step. A search or refresh rebuilds the card filter from the company and
 * bill-number fast filters through refreshCard, which reloads the card list and selects its first
 * row. The lower list is then narrowed by the time filter and by a sourceid filter holding the
 * selected card row's key. Clicking a card row reloads the lower list, a bill number link opens
 * the electronic bill, and a double-click or the message operation opens a bank log.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.formplugin.elcDraft.provider.GetListDataProvider;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

import org.apache.commons.lang3.StringUtils;

public class EleDraftGroupList extends AbstractTmcDataBaseList {

    private static final Log logger = LogFactory.getLog(EleDraftGroupList.class);

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        // Either filter is null when the search has no company or time condition; refreshCard and
        // the time step below both accept null.
        QFilter commonFilter = args.getQFilter("company.id");
        QFilter timeFilter = args.getQFilter("time");

        List<QFilter> fastFilters = args.getFastQFilters();
        //fastFilters 将字段替换为billno
        for (QFilter qFilter : fastFilters) {
            // The value is cast to String, so it must be text; the card list searches on billno
            // where the lower list uses sourcebillno, so the field name is swapped inside the
            // value.
            String text = (String) qFilter.getValue();
            qFilter.__setValue(text.replaceAll("sourcebillno", "billno"));
        }
        //重新获取单据列表数据
        // The card list gets copies, so changing the fast filters back below leaves its filter as searched.
        refreshCard(commonFilter, fastFilters.stream().map(QFilter::copy).collect(Collectors.toList()));

        //还原为sourcebillno
        for (QFilter qFilter : fastFilters) {
            // This runs only after refreshCard, because the card list must first be given the
            // billno form.
            String text = (String) qFilter.getValue();
            qFilter.__setValue(text.replaceAll("billno", "sourcebillno"));
        }

        List<Map<String, List<Object>>> fastFilterValues = args.getFastFilterValues();
        if (fastFilterValues != null) {
            fastFilterValues.clear();
        }
        BillList cardBillList = this.getControl("cardbilllist");
        BillList billlistap = this.getControl("billlistap");
        // The time filter applies only to the lower list, not to the card list. The time and
        // source filters of an earlier search are replaced, not added to.
        billlistap.getDataPermQFilters().removeIf(f -> "time".equals(f.getProperty()) || "sourceid".equals(f.getProperty()));
        if (timeFilter != null) {
            billlistap.getDataPermQFilters().add(timeFilter);
        }
        // The lower list is filtered to records whose sourceid equals the selected card row's key
        // as a string, so a key of 123 gives sourceid = "123".
        ListSelectedRow currentSelectedRowInfo = cardBillList.getCurrentSelectedRowInfo();//获取选中行信息
        if (currentSelectedRowInfo != null) {
            billlistap.getDataPermQFilters().add(new QFilter("sourceid", "=", String.valueOf(currentSelectedRowInfo.getPrimaryKeyValue())));
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billListAp = this.getControl("billlistap");
        BillList cardBillList = this.getControl("cardbilllist");
        // Without the card list there is nothing to select and nothing to drive the lower list.
        if (EmptyUtil.isEmpty(cardBillList)) {
            return;
        }
        ListSelectedRowCollection currentListAllRowCollection = cardBillList.getCurrentListAllRowCollection();
        // When the card list has rows but none is selected, the first row is selected so the lower
        // list has a source row. When there are no card rows, the lower list is emptied rather
        // than left showing records of an earlier source.
        if (currentListAllRowCollection != null && currentListAllRowCollection.size() > 0) {
            ListSelectedRowCollection currentListSelectedRows = cardBillList.getCurrentListAllRowCollection();
            if (currentListSelectedRows != null) {
                ListSelectedRow currentSelectedRowInfo = cardBillList.getCurrentSelectedRowInfo();//获取选中行信息
                if (currentSelectedRowInfo == null) {
                    cardBillList.selectRows(0);
                }
            }
        } else {
            billListAp.clearData();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        logger.info("点票交易查询-初始化注册列表");
        super.registerListener(e);
        BillList billListAp = this.getControl("billlistap");
        BillList cardBillList = this.getControl("cardbilllist");
        // Listeners are registered only when both lists exist, since they link one list to the
        // other.
        if (EmptyUtil.isEmpty(cardBillList) || EmptyUtil.isEmpty(billListAp)) {
            return;
        }

        cardBillList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
                if (selectedRow != null) {
                    // The old selection, and the source filter of an earlier search, are dropped
                    // before the lower list reloads for the new card row.
                    billListAp.clearSelection();   //清除选中的行数据
                    billListAp.getDataPermQFilters().removeIf(f -> "sourceid".equals(f.getProperty()));
                    billListAp.refreshData();   //刷新页面
                }
            }
        });
        billListAp.addSetFilterListener(setFilterEvent -> {
            // Every load of the lower list is limited to records whose source bill type is
            // cdm_electronicbill. When a card row is selected, the load is also limited to that
            // row's key as sourceid, using the first selected row.
            setFilterEvent.addCustomQFilter(new QFilter("sourcebilltype", "=", "cdm_electronicbill"));
            if (cardBillList.getSelectedRows() != null && !cardBillList.getSelectedRows().isEmpty()) {
                Object primaryKey = cardBillList.getSelectedRows().get(0).getPrimaryKeyValue();
                setFilterEvent.addCustomQFilter(new QFilter("sourceid", "=", String.valueOf(primaryKey)));
            }
        });

        cardBillList.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            BaseShowParameter showParameter = new BaseShowParameter();
            // The key comes from the list that raised the click, which is the focused card row.
            Object focusRowPkId = ((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId();
            // Only the billno link opens a form, and it opens the bill read-only in a new main
            // tab; other link fields do nothing.
            if ("billno".equals(fieldName)) {
                showParameter.setFormId("cdm_electronicbill");
                showParameter.setPkId(focusRowPkId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); //设置打开模式
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        });

        billListAp.addListRowDoubleClickListener(new ListRowClickListener() {
            @Override
            public void listRowDoubleClick(ListRowClickEvent evt) {
                ListRowClickListener.super.listRowDoubleClick(evt);
                ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
                if (selectedRow != null) {
                    // The double-clicked row's own key is passed to openBankLog.
                    Object focusRowPkId = selectedRow.getPrimaryKeyValue();
                    openBankLog(focusRowPkId);
                }
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the message operation is handled here; its source is cast to Donothing to reach the
        // list focus row, whose key opens the bank log.
        if ("message".equals(operateKey)) {
            Donothing source = (Donothing) args.getSource();
            openBankLog(source.getListFocusRow().getPrimaryKeyValue());
        }
    }

    /**
     * Opens the bei_banklog form for the given key in a new main tab in edit status, unlike the
     * read-only bill view; both the double-click and the message operation call it.
     */
    public void openBankLog(Object focusRowPkId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bei_banklog");
        showParameter.setPkId(focusRowPkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every list load of this form goes through GetListDataProvider.
        args.setListDataProvider(new GetListDataProvider());
    }

    /**
     * 检索刷新列表
     */
    private void refreshCard(QFilter commonFilter, List<QFilter> fastFilters) {
        BillList cardBillList = this.getControl("cardbilllist");

        // An AtomicReference holds the filter because the lambda below cannot assign a local
        // variable.
        AtomicReference<QFilter> qFilter = new AtomicReference<>();
        if (fastFilters != null) {
            // Fast filters are joined with or into the first one, and the company filter is then
            // joined with and. Filters A, B and company C give A or B, then and C; with no fast
            // filters the company filter is used alone.
            fastFilters.forEach(fastFilter -> {
                if (qFilter.get() != null) {
                    qFilter.get().or(fastFilter);
                } else {
                    qFilter.set(fastFilter);
                }
            });
        }
        if (commonFilter != null) {
            if (qFilter.get() != null) {
                qFilter.get().and(commonFilter);
            } else {
                qFilter.set(commonFilter);
            }
        }
        // Replaces the filter of an earlier search or refresh; none when neither is set.
        cardBillList.setFilter(qFilter.get());
        cardBillList.refreshData();
        // After reloading, the first card row is selected so the lower list has a source row.
        cardBillList.selectRows(0);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // The source is cast to FormOperate, so every operation reaching this method must come
        // from one.
        FormOperate formOperate = (FormOperate) args.getSource();
        // On refresh there are no search args, so the card filter is rebuilt from the control
        // filters in the same shape the search produces.
        if ("refresh".equals(formOperate.getOperateKey())) {
            List<Object> sourceBillNos = getControlFilters().getFastFilter("sourcebillno");//获取快速过滤条件
            Map<String, ControlFilter> filters = getControlFilters().getFilters();
            List<Object> companys = getControlFilters().getFilter("company.id");//公司字段
            List<QFilter> fastFilters = null;
            if (sourceBillNos != null && sourceBillNos.size() != 0) {
                fastFilters = new ArrayList<>(filters.size());
                List<QFilter> finalFastFilters = fastFilters;
                sourceBillNos.forEach(s -> {
                    // Each bill-number value becomes its own ftlike filter with "billno#" put
                    // before it, and refreshCard later joins these filters with or.
                    QFilter fastFilter = new QFilter("1", "ftlike ", "billno#".concat((String) s));
                    finalFastFilters.add(fastFilter);
                });
            }

            QFilter commonFilter = null;
            // One non-blank company id gives an equality filter and several ids give an in filter,
            // so "100" and "200" give company.id in [100, 200]. No ids, or a single blank one,
            // give no company filter. Ids are parsed with Long.valueOf, so a non-numeric id throws
            // NumberFormatException.
            if (companys != null && companys.size() == 1 && StringUtils.isNotBlank((String) companys.get(0))) {
                commonFilter = new QFilter("company.id", "=", Long.valueOf((String) companys.get(0)));
            } else if (companys != null && companys.size() > 1) {
                List<Long> companyIds = companys.stream().map(x -> Long.valueOf((String) x)).collect(Collectors.toList());
                commonFilter = new QFilter("company.id", "in", companyIds);
            }
            refreshCard(commonFilter, fastFilters);
        }
    }
}
