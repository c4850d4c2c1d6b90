/*
 * Drives toolbar actions on cdm_electicdirconset records: setting or cancelling the default flag
 * istransbank, switching isnewgenerbill between the old and new interface, and toggling
 * islockedsplit. beforeItemClick checks the selection for the default and interface actions and
 * cancels the click when a check fails. itemClick then loads the selected records by primary key,
 * changes the flag, saves through SaveServiceHelper and refreshes the list. Setting a default also
 * clears the flag on all other records of the same companies, so each affected company ends up
 * with only the selected record as its default.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银企直联-业务账户维护 列表插件
 *
 */
public class ElectricTicDirConSetList extends AbstractListPlugin {

    /**
     * Field names on cdm_electicdirconset used in load field lists and set calls.
     */
    private static final String COMPANY = "company";
    private static final String ISTRANSBANK = "istransbank";
    private static final String ISNEWGENERBILL = "isnewgenerbill";
    /**
     * Toolbar item keys; the switch statements in beforeItemClick and itemClick compare against
     * these.
     */
    private static final String TBLSETDEFAULT= "tblsetdefault";
    private static final String TBLCANCELDEFAULT= "tblcanceldefault";
    private static final String SWITCHOLDINTER= "switcholdinter";
    private static final String SWITCHNEWINTER= "switchnewinter";
    private static final String SWITCHNEWSPLIT= "switchnewsplit";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IListView listview = (IListView) getView();
        // Only the primary keys of these selected rows are used in the checks below.
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case TBLSETDEFAULT:
                if (EmptyUtil.isEmpty(selectedRows)) {
                    getView().showTipNotification(ResManager.loadKDString("请选定需要设为默认的账户", "ElectricTicDirConSetList_1", "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                } else {
                    // The selected records' companies are loaded so a selection with two records
                    // from the same company can be rejected, because a company may have only one
                    // default. For example, records of companies 1, 2 and 1 fail on the third
                    // record, and the click is cancelled before itemClick runs.
                    Set<Object> idsSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                    QFilter qFilterId = new QFilter("id", "in", idsSet);
                    DynamicObject[] cdmEleSetList = BusinessDataServiceHelper.load("cdm_electicdirconset", "id," + COMPANY, new QFilter[]{qFilterId});
                    // If none of the selected ids load, the click is not cancelled.
                    if (EmptyUtil.isNoEmpty(cdmEleSetList)) {
                        Set<Long> companyIdSet = new HashSet<>(8);
                        for (DynamicObject cdmEleSet : cdmEleSetList) {
                            long companyId = cdmEleSet.getDynamicObject(COMPANY).getLong("id");
                            if (companyIdSet.contains(companyId)) {
                                getView().showTipNotification(ResManager.loadKDString("资金组织只能设置一个默认账户。", "ElectricTicDirConSetList_2", "tmc-cdm-formplugin", new Object[0]));
                                evt.setCancel(true);
                                return;
                            }
                            companyIdSet.add(companyId);
                        }
                    }
                }
                break;
            case TBLCANCELDEFAULT:
                if (EmptyUtil.isEmpty(selectedRows)) {
                    getView().showTipNotification(ResManager.loadKDString("请选定需要取消的默认账户。", "ElectricTicDirConSetList_3", "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                } else {
                    Set<Object> idsSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                    QFilter qFilterId = new QFilter("id", "in", idsSet);
                    // Only records already flagged as default are counted. The click goes ahead
                    // when at least one selected record is a default, even if others are not.
                    QFilter qFilterIsDefault = new QFilter(ISTRANSBANK, "=", '1');
                    DynamicObjectCollection cdmEleSetList = QueryServiceHelper.query("cdm_electicdirconset", "id," + ISTRANSBANK, new QFilter[]{qFilterId, qFilterIsDefault});
                    if (EmptyUtil.isEmpty(cdmEleSetList)) {
                        getView().showTipNotification(ResManager.loadKDString("只有默认账户才能取消默认。", "ElectricTicDirConSetList_4", "tmc-cdm-formplugin", new Object[0]));
                        evt.setCancel(true);
                    }
                }
                break;
            // Both interface switches need only a non-empty selection; SWITCHNEWSPLIT is not
            // checked here.
            case SWITCHOLDINTER:
            case SWITCHNEWINTER:
                if (EmptyUtil.isEmpty(selectedRows)) {
                    getView().showTipNotification(ResManager.loadKDString("请选定数据。", "ElectricTicDirConSetList_3_1", "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            default:
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        // The selected records are loaded for every toolbar item before the key is examined, so a
        // key not handled below causes only this load.
        Set<Object> idsSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        QFilter qFilterId = new QFilter("id", "in", idsSet);
        DynamicObject[] eleDirConSetList = BusinessDataServiceHelper.load("cdm_electicdirconset", "id," + COMPANY + "," + ISTRANSBANK + "," + ISNEWGENERBILL + ",islockedsplit",
                new QFilter[]{qFilterId});
        switch (itemKey) {
            case TBLSETDEFAULT:
                Set<Long> companyIdSet = new HashSet<>(8);
                List<DynamicObject> allEleDireAccList = new ArrayList<>(8);
                // Each selected record is flagged default and its company collected, so that every
                // other record of those companies can be unset with a single load.
                for (DynamicObject eleDirConSet : eleDirConSetList) {
                    eleDirConSet.set(ISTRANSBANK, "1");
                    companyIdSet.add(eleDirConSet.getDynamicObject(COMPANY).getLong("id"));
                    allEleDireAccList.add(eleDirConSet);
                }
                QFilter qFilterCompanyId = new QFilter("company", "in", companyIdSet);
                // Excluding the selected ids keeps the records just flagged from being loaded
                // again and reset to "0".
                QFilter qFilterOtherId = new QFilter("id", "not in", idsSet);
                DynamicObject[] otherEleDirConSetList = BusinessDataServiceHelper.load("cdm_electicdirconset", "id," + COMPANY + "," + ISTRANSBANK,
                        new QFilter[]{qFilterCompanyId, qFilterOtherId});
                for (DynamicObject otherEleDirConSet : otherEleDirConSetList) {
                    otherEleDirConSet.set(ISTRANSBANK, "0");
                    allEleDireAccList.add(otherEleDirConSet);
                }
                // The selected and the unset records are saved in one call, and the list is then
                // refreshed to show the new flags.
                SaveServiceHelper.save(allEleDireAccList.toArray(new DynamicObject[0]));
                this.getView().invokeOperation("refresh");
                break;
            case TBLCANCELDEFAULT:
                // Every selected record is unset, including records that were not default;
                // beforeItemClick requires only that at least one was.
                for (DynamicObject eleDirConSet : eleDirConSetList) {
                    eleDirConSet.set(ISTRANSBANK, "0");
                }
                SaveServiceHelper.save(eleDirConSetList);
                this.getView().invokeOperation("refresh");
                break;
            case SWITCHNEWINTER:
                updateNewGenBill(eleDirConSetList, "1");
                break;
            case SWITCHOLDINTER:
                updateNewGenBill(eleDirConSetList, "0");
                break;
            case SWITCHNEWSPLIT:
                switchNewSplit(eleDirConSetList);
                break;
            default:

        }
    }
    /**
     * Writes the same value, "1" for the new interface or "0" for the old, to every selected
     * record, saves them together and refreshes the list.
     */
    private void updateNewGenBill(DynamicObject[] eleDirConSetList, String value) {
        for (DynamicObject eleDirConSet : eleDirConSetList) {
            eleDirConSet.set(ISNEWGENERBILL, value);
        }
        SaveServiceHelper.save(eleDirConSetList);
        this.getView().invokeOperation("refresh");
    }

    /**
     * Each record's islockedsplit is inverted separately, so a mixed selection swaps each state
     * rather than setting one value. For example, true and false become false and true.
     */
    private void switchNewSplit(DynamicObject[] eleDirConSetList) {
        for (DynamicObject eleDirConSet : eleDirConSetList) {
            boolean isLockedSplit = eleDirConSet.getBoolean("islockedsplit");
            eleDirConSet.set("islockedsplit", isLockedSplit ? Boolean.FALSE : Boolean.TRUE);
        }
        SaveServiceHelper.save(eleDirConSetList);
        this.getView().invokeOperation("refresh");
    }
}
