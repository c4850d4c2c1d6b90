/*
 * Fills in extra columns on each page of a list after the base query has loaded it: the joined
 * draft numbers, the claim bill status name, the credit amount in use and the remaining surety
 * amount. beforeCreateListDataProvider installs GetListDataProvider, whose getData first checks
 * which of the three supplemented columns the row type declares. Only then does it gather row ids
 * and claim notice bill numbers. It runs batched "in" queries against the payable bill, credit
 * use, surety bill and claim bill entities, and groups the results into maps keyed by bill id or
 * bill number. A final pass writes the matched values into each row.
 */
package kd.tmc.cdm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.ClaimStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
* <p>列表插件，补充列表行的票据号、索赔单状态、占用信用额度及保证金余额
*/
public class GenerateVoucherPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(GenerateVoucherPlugin.class);
    /**
     * Property keys whose presence on the page's row type decides which lookups run.
     */
    private static final String CLAIMNOTICEBILLNO ="claimnoticebillno";
    private static final String SURETYREMAINAMOUNT="suretyremainamount";
    private static final String AMOUNTOFCREDIT="amountofcredit";
    private static final String CLAIMBLLSTATUS="claimbllstatus";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider is swapped in before the list is built, so every page fetch goes through
        // the overriding getData below.
        args.setListDataProvider(new GetListDataProvider());
    }
    /**
     * 重写grid数据
     */
    class GetListDataProvider extends ListDataProvider {
        /**
         * Enriches the page in place and returns the same collection the base provider produced;
         * startRow and pageSize pass through unchanged.
         */
        @Override
        public DynamicObjectCollection getData(final int startRow, final int pageSize) {
            final DynamicObjectCollection rows = super.getData(startRow, pageSize);
            // An empty page is returned at once, which also keeps the rows.get(0) call below from
            // running on an empty collection.
            if (rows.isEmpty()) {
                return rows;
            }
            // All rows of one page share an entity type, so the first row's properties tell which
            // columns the whole page carries.
            final DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
            final List<Object> ids = new ArrayList<>(rows.size());
            final Set<String> claimBillnos = new HashSet<>(rows.size());
            boolean isContainClaim =false;
            boolean isContainSurety =false;
            boolean isContainCredit =false;
            //判断列表是否包含需要补充的列
            if (properties.containsKey(CLAIMNOTICEBILLNO)) {
                isContainClaim =true;
            }
            if (properties.containsKey(SURETYREMAINAMOUNT)) {
                isContainSurety =true;
            }
            if (properties.containsKey(AMOUNTOFCREDIT)) {
                isContainCredit =true;
            }
            logger.info("isContainCredit is:"+isContainCredit+",isContainSurety:"+isContainSurety+",isContainClaim:"+isContainClaim);
            // When none of the three columns is present the page comes back untouched, and
            // settletnumber is not filled either, because that step sits inside this block.
            if(isContainCredit || isContainSurety || isContainClaim){
                // The lambda below needs an effectively final copy of the flag.
                final boolean finalIsContainClaim = isContainClaim;
                rows.forEach(row -> {
                    // Every row's id is collected whether or not it later gets a match, so the
                    // "in" filters below cover the whole page.
                    ids.add(row.getLong("id"));
                    //如果存在claimnoticebillno字段
                    if(finalIsContainClaim){
                        String claimnoticeBillno = row.getString(CLAIMNOTICEBILLNO);
                        if(EmptyUtil.isNoEmpty(claimnoticeBillno)){
                            claimBillnos.add(claimnoticeBillno);
                        }

                    }
                });

                if (ids.size() == 0) {
                    return rows;
                }

                //查询信用占用信息 cfm_credituse
                Map<Long, List<DynamicObject>> draftIdAndCreditMap =new HashMap<>(8);
                Map<Long, List<DynamicObject>> draftIdAndSuretyMap =new HashMap<>(8);
                // One payable bill query serves both the credit and the surety lookups. Its rptype
                // filter means ids of other bill types find no match and their rows stay
                // unchanged.
                if(isContainCredit || isContainSurety){
                    //查询该批id对应的单据是否有授信、保证金等。
                    DynamicObjectCollection payDraftList = QueryServiceHelper.query("cdm_payablebill", "id,creditlimit,paybilltype",
                            new QFilter[]{new QFilter("id", "in", ids),new QFilter("rptype", "=", "paybill")});
                    if(isContainCredit){
                        //如果单据已被应用了授信；
                        Set<Long> hasCreditPayDraftIdSet = payDraftList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getLong("creditlimit"))).map(x -> x.getLong("id")).collect(Collectors.toSet());
                        // Only bills whose creditlimit EmptyUtil treats as non-empty reach the
                        // credit use query; with none, the credit map stays empty.
                        if(EmptyUtil.isNoEmpty(hasCreditPayDraftIdSet)){
                            //源单id
                            QFilter source_qFilter = new QFilter("sourcebillid", "in", hasCreditPayDraftIdSet);
                            // 不为误发布数据
                            QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
                            // Credit uses count only when isrelease is "0" and billstatus is "C";
                            // rows matching no such record keep their value.
                            QFilter status_qFilter = new QFilter("billstatus", "=", "C");

                            DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse", "sourcebillentryid,sourcebillid, realamt",
                                    new QFilter[]{source_qFilter,isrele_qFilter,status_qFilter});

                            if(EmptyUtil.isNoEmpty(creditUses)){
                                // Grouping by sourcebillid lets the write loop find a row's credit
                                // records by the row id.
                                draftIdAndCreditMap = creditUses.stream().collect(Collectors.groupingBy(e->e.getLong("sourcebillid")));
                            }
                        }
                    }
                    // A bill qualifies for the surety lookup when its paybilltype text contains
                    // "guarantee" anywhere in the string.
                    if(isContainSurety){
                        //如果单据已被应用了保证金；
                        Set<Long> hasSuretyPayDraftIdSet = payDraftList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getString("paybilltype")) &&
                                        e.getString("paybilltype").contains("guarantee")).map(x -> x.getLong("id")).collect(Collectors.toSet());
                        if(EmptyUtil.isNoEmpty(hasSuretyPayDraftIdSet)){

                            QFilter source_qFilter = new QFilter("entry.debtbillid", "in", hasSuretyPayDraftIdSet);
                            DynamicObjectCollection suretybills = QueryServiceHelper.query("fbd_suretybill", "entry.debtbillid,surplusamount,id",
                                    new QFilter[]{source_qFilter});

                            if(EmptyUtil.isNoEmpty(suretybills)){
                                // Surety bills are grouped by the debt bill id on their entry,
                                // which is the payable bill id from the page.
                                draftIdAndSuretyMap = suretybills.stream().collect(Collectors.groupingBy(e->e.getLong("entry.debtbillid")));
                            }
                        }
                    }
                }

                //查询索赔单信息 cas_claimcenterbill
                 Map<String, String> claimBillNoAndStatusMap=new HashMap<>(8);
                // The claim bill query runs only if at least one row had a non-empty claim notice
                // bill number.
                if(EmptyUtil.isNoEmpty(claimBillnos)){
                    //查询索赔单
                    final QFilter claimFilter = new QFilter("billno", "in",claimBillnos);
                    final DynamicObjectCollection claimBills = QueryServiceHelper.query("cas_claimcenterbill", "id,billno,claimstatus,sourceid",
                            new QFilter[]{claimFilter});
                    // Two claim bills sharing one billno keep the first in query order, rather
                    // than failing the whole page.
                    claimBillNoAndStatusMap = claimBills.stream().collect(Collectors.toMap(e -> e.getString("billno"), e -> e.getString("claimstatus"), (first, second) -> first));
                }
                // Second pass: writes the looked-up values into each row, using the maps built
                // above.
                for (DynamicObject row : rows) {
                    // The draft bill numbers are joined with commas. An entry with no base data
                    // adds an empty string so positions stay aligned, e.g. drafts A, none, C give
                    // "A,,C".
                    if(properties.containsKey("draftbill")){
                        DynamicObjectCollection draftbills = row.getDynamicObjectCollection("draftbill");
                        List<String> draftNo = new ArrayList<>(20);
                        if(draftbills !=null && draftbills.size()>0){
                            for (DynamicObject draftbill : draftbills) {
                                DynamicObject draft = draftbill.getDynamicObject("fbasedataid");
                                draftNo.add(draft != null ? draft.getString("draftbillno") : "");
                            }
                        }
                        String draftNoStr = String.join(",", draftNo);
                        // A string of 2000 characters or more is cut to its first 1999 characters
                        // before it is stored.
                        draftNoStr = draftNoStr != null && draftNoStr.length() >= 2000 ? draftNoStr.substring(0, 1999) : draftNoStr;
                        row.set("settletnumber", draftNoStr);
                    }

                    //索赔单状态
                    if(isContainClaim){
                        String claimnoticeBillno = row.getString("claimnoticebillno");
                        if(EmptyUtil.isNoEmpty(claimnoticeBillno)){
                            // The stored status code is turned into a display name through
                            // ClaimStatusEnum. Rows whose bill number found no claim bill keep
                            // their current value.
                            String claimStatusStr = claimBillNoAndStatusMap.get(claimnoticeBillno);
                            if(EmptyUtil.isNoEmpty(claimStatusStr)){
                                String name = ClaimStatusEnum.getName(claimStatusStr);
                                row.set("claimbllstatus", name);
                            }
                        }
                    }
                    //占用信用额度
                    if(isContainCredit && EmptyUtil.isNoEmpty(draftIdAndCreditMap) && draftIdAndCreditMap.size()>0){
                        long draftBillId = row.getLong("id");
                        List<DynamicObject> creditDyList = draftIdAndCreditMap.get(draftBillId);
                        if(EmptyUtil.isNoEmpty(creditDyList)){
                            // When a bill has several credit uses, only the first in query order
                            // supplies realamt.
                            DynamicObject creditDy = creditDyList.get(0);
                            BigDecimal realamt = creditDy.getBigDecimal("realamt");
                            row.set("amountofcredit", realamt);
                        }
                    }
                    //信用保证金信息
                    if(isContainSurety && EmptyUtil.isNoEmpty(draftIdAndSuretyMap) && draftIdAndSuretyMap.size()>0){
                        long draftBillId = row.getLong("id");
                        List<DynamicObject> suretyDyList = draftIdAndSuretyMap.get(draftBillId);
                        if(EmptyUtil.isNoEmpty(suretyDyList)){
                            DynamicObject suretyDy = suretyDyList.get(0);
                            BigDecimal surplusamount = suretyDy.getBigDecimal("surplusamount");
                            row.set("suretyremainamount", surplusamount);
                        }

                    }
                }
            }

            return rows;
        }
    }
}
