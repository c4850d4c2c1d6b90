/*
 * Handles two toolbar items on the payable apply bill list and replaces the list's data provider.
 * For "tblsuretybill" and "submitdraft", beforeItemClick checks the selected bills against
 * cdm_payablebill_ap_manual and fbd_suretybill. It then either invokes the follow-up operation
 * directly or cancels the click and shows a confirmation. confirmCallBack runs the matching
 * operation when the user answers Yes, using the callback id ("surety_in" or "confirm_close") to
 * link the two steps. GetListDataProvider overwrites the credit-used and surety-remaining columns
 * of each loaded page with figures from cfm_credituse and fbd_suretybill.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class PayableApplyBillBatchList extends AbstractTmcBillBaseList {

    private static final Log logger = LogFactory.getLog(PayableApplyBillBatchList.class);
    /**
     * Row property keys that GetListDataProvider fills. A key is filled only when the list's row
     * type actually contains that property.
     */
    private static final String SURETYREMAINAMOUNT = "entryentity.entry_suretyremainamount";
	private static final String AMOUNTOFCREDIT = "entryentity.entry_creditamount";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        String itemKey = evt.getItemKey();

        // Primary keys are cast to Long. This set feeds the "in" filters of both branches below.
        Set<Long> idsSet = selectedRows.stream().map(e -> ((Long) e.getPrimaryKeyValue())).collect(Collectors.toSet());
        // Only "submitdraft" and "tblsuretybill" get extra checks. Any other item key passes
        // through after the base class handling.
        if(!"submitdraft".equals(itemKey)) {
            if("tblsuretybill".equals(itemKey)) {
                // Checked only in this branch. The submitdraft branch runs its queries even with
                // nothing selected, and getEntrySurety then returns an empty map.
                if(selectedRows.size() <= 0) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!","AbstractTmcListPlugin_0", "tmc-fbp-formplugin", new Object[0]));
                    return;
                }
                DynamicObject[] payBillApList = TmcDataServiceHelper.load("cdm_payablebill_ap_manual", "id,billingtype,entry_surety.suretybill,entryentity.entry_suretyamount", new QFilter[]{new QFilter("id", "in", idsSet)});
                boolean isSuretyIng = false;
                int payBillApCount = payBillApList.length;

                // For guarantee bills, isSuretyIng becomes true once any linked surety bill has a
                // bizstatus other than "surety_ing". The break only leaves the inner loop, so the
                // remaining bills are still checked for their amounts.
                for(int index = 0; index < payBillApCount; ++index) {
                    DynamicObject payBillAp = payBillApList[index];
                    String billingType = payBillAp.getString("billingtype");
                    if(StringUtils.contains(billingType, "guarantee")) {
                        DynamicObjectCollection suretyBills = payBillAp.getDynamicObjectCollection("entry_surety");
                        Iterator<DynamicObject> suretyBillIterator = suretyBills.iterator();

                        while(suretyBillIterator.hasNext()) {
                            DynamicObject suretyBill = suretyBillIterator.next();
                            DynamicObject suretyBillBo = suretyBill.getDynamicObject("suretybill");
                            if(!"surety_ing".equals(suretyBillBo.getString("bizstatus"))) {
                                isSuretyIng = true;
                                break;
                            }
                        }

                        DynamicObjectCollection entryEntity = payBillAp.getDynamicObjectCollection("entryentity");
                        // Sums entry_suretyamount over all entries of one bill. For example,
                        // entries of 0 and 0 give 0.
                        BigDecimal suretyMoney = entryEntity.stream().map((o) -> {
                            return o.getBigDecimal("entry_suretyamount");
                        }).reduce(BigDecimal.ZERO, BigDecimal::add);
                        // A total of zero or less cancels the click, shows a tip and returns at
                        // once. No confirmation is shown and later bills are not checked.
                        if(BigDecimal.ZERO.compareTo(suretyMoney) >= 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先维护保证金金额后再存入保证金。","PayableBillList_7", "tmc-cdm-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
                }

                // When flagged, the click is cancelled and the "surety_in" confirmation decides in
                // confirmCallBack whether suretyconfigm runs. Otherwise suretyconfigm is invoked
                // right away.
                if(isSuretyIng) {
                    this.getView().showConfirm(ResManager.loadKDString("已经存在保证金存入记录，是否继续存入保证金？","PayableApplyBillBatchList_2", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("surety_in", this));
                    evt.setCancel(true);
                } else {
                    this.getView().invokeOperation("suretyconfigm");
                }
            }
        } else {
            // includeGuarantee becomes true when any selected guarantee bill has no surety bill
            // pointing to it through entry.debtbillid.
            boolean includeGuarantee = false;
            Map<Long, Long> entrySurety = getEntrySurety(idsSet);
            DataSet ds = QueryServiceHelper.queryDataSet("queryData", "cdm_payablebill_ap_manual", "id,billingtype", new QFilter[]{new QFilter("id", "in", idsSet)}, (String)null);
            // The try/catch/finally closes the DataSet in the same way try-with-resources would. A
            // close failure is added as suppressed when the loop has already thrown.
            Throwable primaryError = null;

            try {
                while(ds.hasNext()) {
                    Row row = ds.next();
                    String billingType = row.getString("billingtype");
                    if(StringUtils.contains(billingType, "guarantee") && entrySurety.get(row.getLong("id")) == null) {
                        includeGuarantee = true;
                    }
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if(ds != null) {
                    if(primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            // On "confirm_close", afterpush runs only after a Yes. Without any uncovered guarantee
            // bill, it runs directly.
            if(includeGuarantee) {
                this.getView().showConfirm(ResManager.loadKDString("开票申请有未缴存的保证金，提交开票登记后只能在开票登记单据内操作存入保证金，是否继续？","PayableApplyBillBatchList_1", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirm_close", this));
                evt.setCancel(true);
            } else {
                this.getView().invokeOperation("afterpush");
            }
        }

    }

    /**
     * Maps each debt bill id to a surety bill id taken from fbd_suretybill entry rows. If several
     * surety rows reference one debt bill, put keeps the last row read. An empty id set returns an
     * empty map without querying.
     */
    private Map<Long, Long> getEntrySurety(Set<Long> idsSet) {
        Map<Long, Long> entryids = new HashMap<>(16);
        if(EmptyUtil.isEmpty(idsSet)) {
            return entryids;
        } else {
            QFilter[] filters = new QFilter[]{new QFilter("entry.debtbillid", "in", idsSet)};
            DataSet ds = QueryServiceHelper.queryDataSet("querySuretyBill", "fbd_suretybill", "id, entry.debtbillid", filters, (String)null);
            Throwable primaryError = null;

            try {
                while(ds.hasNext()) {
                    Row row = ds.next();
                    entryids.put(row.getLong("entry.debtbillid"), row.getLong("id"));
                }

                return entryids;
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if(ds != null) {
                    if(primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }
        }
    }

    /**
     * Dispatches on the callback id set in beforeItemClick. A No answer, or an unknown id, does
     * nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if("confirm_close".equals(callBackId)) {
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("afterpush");
            }
        } else if("surety_in".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getView().invokeOperation("suretyconfigm");
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Every page load of this list now goes through GetListDataProvider.getData.
        args.setListDataProvider(new GetListDataProvider());
    }
    
    static class GetListDataProvider extends ListDataProvider {
    	
    	@Override
    	public DynamicObjectCollection getData(int startRow, int pageSize) {
    		
    		// The page comes from the base provider first. An empty page is returned as it is.
    		DynamicObjectCollection rows = super.getData(startRow, pageSize);//页面中重新查询的集合
    		if(rows.isEmpty()) return rows;
    		List<Object> ids = new ArrayList<>(rows.size());
    		boolean isContainSurety = false;
    		boolean isContainCredit = false;
    		// Column availability is read from the first row's entity type and then applied to the
    		// whole page.
    		DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
    		if(properties.containsKey(SURETYREMAINAMOUNT))
    			isContainSurety = true;
    		if(properties.containsKey(AMOUNTOFCREDIT))
    			isContainCredit = true;
    		logger.info("isContainCredit is:" + isContainCredit + "," + "isContainSurety:" + isContainSurety);
    		if(isContainCredit || isContainSurety) {
    			// Ids of the page rows. The queries below are limited to these ids.
    			rows.forEach(row -> ids.add(row.getLong("id")));//从查询结果提取id
    			if(ids.size() == 0) return rows;
    			Map<Long, List<DynamicObject>> draftIdAndCreditMap = new HashMap<>(8);
    			Map<Long, List<DynamicObject>> draftIdAndSuretyMap = new HashMap<>(8);
    			if(isContainCredit || isContainSurety) {
    				// One query loads creditlimit and billingtype for every bill on the page.
    				DynamicObjectCollection payDraftList = QueryServiceHelper.query("cdm_payablebill_ap_manual", "id,creditlimit,billingtype", new QFilter[] {new QFilter("id", "in" ,ids)});
        			if(isContainCredit) {
        				// Only bills with a non-empty creditlimit are looked up in cfm_credituse.
        				Set<Long> hasCreditPayDraftIdSet = payDraftList.stream()
        						.filter(e -> EmptyUtil.isNoEmpty(e.getLong("creditlimit")))
        						.map(x -> x.getLong("id")).collect(Collectors.toSet());
        				if(EmptyUtil.isNoEmpty(hasCreditPayDraftIdSet)) {
        					// Credit uses are matched by sourcebillid and limited to isrelease "0"
        					// and billstatus "C". They are grouped by source bill id.
        					QFilter source_qFilter = new QFilter("sourcebillid", "in", hasCreditPayDraftIdSet);
        					QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
        					QFilter status_qFilter = new QFilter("billstatus", "=", "C");
        					DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse", 
        							"sourcebillentryid,sourcebillid, realamt", 
        							new QFilter[] {source_qFilter, isrele_qFilter, status_qFilter});
        					if(EmptyUtil.isNoEmpty(creditUses))
        						draftIdAndCreditMap = creditUses.stream().collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));
        				}
        			}
        			if(isContainSurety) {
        				// Only bills whose billingtype contains "guarantee" are looked up in
        				// fbd_suretybill. The matches are grouped by entry.debtbillid.
        				Set<Long> hasSuretyPayDraftIdSet = payDraftList.stream()
        						.filter(e -> EmptyUtil.isNoEmpty(e.getString("billingtype")) && e.getString("billingtype").contains("guarantee"))
        						.map(x -> x.getLong("id")).collect(Collectors.toSet());
        				if(EmptyUtil.isNoEmpty(hasSuretyPayDraftIdSet)) {
        					QFilter source_qFilter = new QFilter("entry.debtbillid", "in", hasSuretyPayDraftIdSet);
        					DynamicObjectCollection suretybills = QueryServiceHelper.query("fbd_suretybill", 
        							"entry.debtbillid,surplusamount,id", new QFilter[] {source_qFilter});
        					if(EmptyUtil.isNoEmpty(suretybills))
        						draftIdAndSuretyMap = suretybills.stream().collect(Collectors.groupingBy(e -> e.getLong("entry.debtbillid")));
        				}
        			}
    			}
    			// Each flag is true only when its column exists and its lookup found something, so
    			// the row loop is skipped when neither holds.
    			boolean isNeedCalCredit = isContainCredit && EmptyUtil.isNoEmpty(draftIdAndCreditMap) && draftIdAndCreditMap.size() > 0;
    			boolean isNeedCalSurety = isContainSurety && EmptyUtil.isNoEmpty(draftIdAndSuretyMap) && draftIdAndSuretyMap.size() > 0;
    			if(isNeedCalCredit || isNeedCalSurety) {
    				for(DynamicObject row : rows) {
    					if(isNeedCalCredit) {
    						long draftBillId = row.getLong("id");
    						List<DynamicObject> creditDyList = draftIdAndCreditMap.get(draftBillId);
    						if(EmptyUtil.isNoEmpty(creditDyList)) {
    							// Only the first record in query order is used. For example, two
    							// credit uses of 50 and 30 for one bill show as 50, not 80.
    							DynamicObject creditDy = creditDyList.get(0);
    							BigDecimal realamt = creditDy.getBigDecimal("realamt");
    							// Rows without a match keep the value the base provider loaded.
    							row.set(AMOUNTOFCREDIT, realamt);
    						}
    					}
    					if(isNeedCalSurety) {
    						long draftBillId = row.getLong("id");
    						List<DynamicObject> suretyDyList = draftIdAndSuretyMap.get(draftBillId);
    						if(EmptyUtil.isNoEmpty(suretyDyList)) {
    							// Same rule as for credit: the first matching surety bill's
    							// surplusamount fills the column, and rows without a match are
    							// left unchanged.
    							DynamicObject suretyDy = suretyDyList.get(0);
    							BigDecimal surplusamount = suretyDy.getBigDecimal("surplusamount");
    							row.set(SURETYREMAINAMOUNT, surplusamount);
    						}
    					}
    				}
    			}
    		}
    		return rows;
    	}
    	
    }
}
