/*
 * Drives the edit form of a payable draft application whose header holds company, currency, draft
 * bill type, billing type and totals, and whose entry grid holds one draft per row. Almost every
 * field edit reaches propertyChanged, which dispatches to helpers that fill linked fields,
 * recompute row credit and surety splits and re-sum header totals. A one-shot skip flag, read and
 * cleared there, lets code write a watched field without rerunning that linkage. A draft-type
 * change is confirmed through a dialog whose answer and previous type sit in the page cache until
 * the callback or the next change event consumes them. Credit-limit selection and entry import
 * each open a form whose closed callback writes the results back into the model.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.cdm.common.bean.CreditLimitUseBean;
import kd.tmc.cdm.common.enums.BillTypeUnitEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 应付票据开票申请编辑界面插件
 */
public class PayableApplyBillBatchEdit extends AbstractTmcBillEdit {

    private static final Log logger = LogFactory.getLog(PayableApplyBillBatchEdit.class);

    /**
     * Key of the draft entry grid; nearly every row read and write goes through it, though a few
     * calls still spell the same key out literally.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Shared one-shot guard. Code sets it just before writing one of the watched fields, so that
     * propertyChanged drops the change event caused by that write instead of rerunning linked
     * recalculation or showing a tip again.
     */
    private boolean skip = false;


    /**
     * Fills defaults on a new bill: the expiry date of the current row, the company's base
     * currency, the drawer name on every row, the payable flag and start draft numbers, a required
     * receiver, and accept-date handling for the draft type. Returns at once when the context
     * variable asks for the model reload to be ignored.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        //若IGNORE_RELOADDATAMODEL 为 true，不进行下面的操作
        Object obj = getModel().getContextVariable("IGNORE_RELOADDATAMODEL");
        // The variable is cast straight to boolean, so when it is present it must hold a Boolean;
        // a value of any other type would throw here.
        if (null != obj && (boolean) obj) {
            return;
        }

        // Runs first, while the draft type from the template is already on the model, so the
        // current row gets its default expiry date before anything else reads it.
        issuedateChange();
        DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
        if (!EmptyUtil.isEmpty(companyDO)) {
            // The company primary key is cast to Long, so the helper is always handed the numeric
            // organisation id; an empty base currency leaves the currency field as it was.
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
            if (EmptyUtil.isNoEmpty(baseCurrency)) {
                this.getModel().setValue("currency", baseCurrency.getPkValue());
            }

            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            // The drawer name is written to each row by index, so rows that already came with the
            // template also show the applying company.
            for(int i = 0; i < collection.size(); ++i) {
                this.getModel().setValue("drawername", companyDO.getString("name"), i);
            }
        }

        // Also resets the payable flag on every row and looks up start draft numbers, which need
        // the currency set just above; calling it before the currency is set would leave
        // basedraftbillno empty.
        getDefaultDraftNo();

        ((FieldEdit) this.getView().getControl("receiver")).setMustInput(true);
        // Header draft type; when it is empty, the accept-date and acceptor-account defaults below
        // are skipped entirely.
        DynamicObject draftBillType = (DynamicObject) getModel().getValue("draftbilltype");
        if(EmptyUtil.isNoEmpty(draftBillType)){
            String settlementType = draftBillType.getString("settlementtype");
            // For bank acceptance, an empty acceptor account gets the literal "0"; an account
            // already set is kept.
            if(SettleMentTypeEnum.BANK.getValue().equals(settlementType)){
                Object accepterAcc = getModel().getValue("accepteraccount");
                if(EmptyUtil.isEmpty(accepterAcc)){
                    getModel().setValue("accepteraccount", "0");
                }
            } else if(SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)){
            }
            // Also copies each row's issue date into its accept date when the settlement type is
            // bank or business acceptance.
            setAcceptDateMust(draftBillType);
        }
    }

    /**
     * Switches the surety input between per-row editing and a header total. When editing is on,
     * each row's entry_suretyamount is enabled and the header suretymoney is hidden and cleared.
     * When it is off, the rows are locked and suretymoney is recomputed from the header.
     */
    private void setDefaultSuretyMoney() {
        // The cast to boolean requires the field to hold a value; a null here would throw on
        // unboxing.
        boolean isEditSuretyAmount = (boolean) getModel().getValue("iseditsuretyamount");
        DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRY_ENTITY);
        if(isEditSuretyAmount) {
            for(int i=0; i < entrys.size(); i++){
                this.getView().setEnable(true, i, new String[]{"entry_suretyamount"});
            }
            this.getView().setVisible(false, new String[]{"suretymoney"});
            this.getModel().setValue("suretymoney", null);
        } else {
            for(int i=0; i < entrys.size(); i++){
                this.getView().setEnable(false, i, new String[]{"entry_suretyamount"});
            }
            //设置保证金 && 是否可编辑 变化时，存入保证金 分录也会变化
            BigDecimal promisRate = (BigDecimal) getModel().getValue("promisrate");
            // Example: amounttotal 1000 and promisrate 20 give 20 / 100 = 0.2 and a surety of 200.
            // Dividing by 100 always gives an exact result, so no rounding mode is needed.
            BigDecimal amountTotal = (BigDecimal) getModel().getValue("amounttotal");
            //开票总金额 * 保证金比例 = 存入保证金
            BigDecimal suretyMoney = amountTotal.multiply(promisRate.divide(new BigDecimal(100)));
            this.getView().setVisible(true, new String[]{"suretymoney"});
            //设置存入保证金 值
            this.getModel().setValue("suretymoney", suretyMoney);
        }
    }

    /**
     * Runs after the model is bound to the view. It restores visibility for the stored draft type,
     * reloads any credit usage already booked for this bill, recomputes surety on brand-new bills
     * and enables the guarantee panels from the billing type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only toggles acceptdate visibility; unlike setAcceptDateMust it leaves the row accept
        // dates alone, so reopening a saved bill does not overwrite them.
        setAcceptDate();
        Object draftbilltype = getModel().getValue("draftbilltype");
        // Uses the layout-only variant, so binding an existing bill does not reset its expiry
        // dates, acceptor account or drawer company the way a user-made type change does.
        draftbilltypeChangeNew(draftbilltype);

        Object creditlimit = getModel().getValue("creditlimit");
        // Credit usage is only looked up when a credit limit is selected; otherwise creditcurrency
        // and amountofcredit keep their bound values.
        if (EmptyUtil.isNoEmpty(creditlimit)) {
            long billId = this.getModel().getDataEntity().getLong("id");
            loadCreditUse(billId);
        }

        // 当单据状态=新增状态时，“是否可编辑”变化时，存入保证金 分录也会变化
        if(BillOperationStatus.ADDNEW.equals(((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus())){
            // Runs only in add-new status, so the surety of a bill opened for edit or view is
            // never recomputed on load.
            setDefaultSuretyMoney();
        }

        Object billingType = getModel().getValue("billingtype");
        // Recomputes the enabled state of the surety and guarantee panels and rewrites the
        // guarantee code string from the stored billing type.
        setCreditEnableAndValue(billingType);
    }
    /**
     * Loads credit-usage records whose source bill is this bill and whose isrelease is "0", then
     * copies the currency and real amount of the first one returned into the header. With no
     * match, both fields keep their current values.
     */
    private void loadCreditUse(Long sourceBillId) {
        if (EmptyUtil.isEmpty(sourceBillId)) {
            return;
        }
        // Both filters are combined, so usage records that have already been released are
        // excluded.
        QFilter source_qFilter = new QFilter("sourcebillid", QCP.equals, sourceBillId);
        QFilter isrele_qFilter = new QFilter("isrelease", QCP.equals, "0");
        DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse", "sourcebillentryid, currency, realamt", new QFilter[]{source_qFilter, isrele_qFilter});
        // The load sets no order, so when several records match, whichever comes back first
        // supplies the values.
        if (EmptyUtil.isNoEmpty(creditUses)) {
            DynamicObject creditUse = creditUses[0];
            Long currency = creditUse.getDynamicObject("currency").getLong("id");
            BigDecimal realamt = creditUse.getBigDecimal("realamt");
            this.getModel().setValue("creditcurrency", currency);
            this.getModel().setValue("amountofcredit", realamt);
        }
    }

    /**
     * Shows acceptdate only for the bank and business acceptance settlement types and hides it for
     * any other type. Without a draft type the visibility is left unchanged.
     */
    private void setAcceptDate() {
        DynamicObject draftBillType = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (!EmptyUtil.isEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            if (!StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) && !StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                this.getView().setVisible(false, new String[]{"acceptdate"});
            } else {
                this.getView().setVisible(true, new String[]{"acceptdate"});
            }
        }

    }

    /**
     * Same visibility rule as setAcceptDate, with acceptdate made optional in both branches. For
     * bank and business acceptance, each row's accept date is overwritten with that row's issue
     * date, so a row whose issue date is null ends with a null accept date.
     */
    private void setAcceptDateMust(DynamicObject draftBillType) {
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            if (!StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) && !StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                this.getView().setVisible(false, new String[]{"acceptdate"});
                ((DateEdit) this.getView().getControl("acceptdate")).setMustInput(false);
            } else {
                this.getView().setVisible(true, new String[]{"acceptdate"});
                ((DateEdit) this.getView().getControl("acceptdate")).setMustInput(false);

                // The loop goes by row index, so each row gets its own issue date, not the current
                // row's.
                DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
                if (!EmptyUtil.isEmpty(entrys)) {
                    for (int i = 0; i < entrys.size(); i++) {
                        Date issueDate = (Date) this.getModel().getValue("issuedate", i);
                        this.getModel().setValue("acceptdate", issueDate, i);
                    }
                }
            }

        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A null bill status is read as an empty string so that the comparison below cannot throw.
        String billstatus = this.getModel().getValue("billstatus") == null ? "" : this.getModel().getValue("billstatus").toString();
        if (StringUtils.equals(billstatus, BillStatusEnum.DISCARD.getValue())) {
            // A discarded bill hides the delete, save, submit, audit, draft-submit, track, print
            // and refresh buttons, leaving the form effectively read-only from the toolbar.
            this.getView().setVisible(false, new String[]{"bar_del", "bar_save", "bar_submit", "bar_audit", "submitdraft", "bar_track", "bar_print", "bar_refresh"});
        }

    }

    /**
     * Handles three entry operations after they run: newentry fills defaults on the added row,
     * invalidnetry voids selected rows and persists the bill at once, and deleteentry re-sums the
     * header totals.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The same defaults that afterCreateNewData applies to the whole grid are applied here to
        // the grid's current row only.
        if (operateKey.equals("newentry")) {
            issuedateChange();//出票日期变化时修改原默认的到期日
            DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
            if (!EmptyUtil.isEmpty(companyDO)) {
                // setValue without a row index targets the grid's current row, so only that row
                // gets the applying company's name.
                this.getModel().setValue("drawername", companyDO.getString("name"));
            }
            // Resets the payable flag on every row, not just the new one, before looking up the
            // start draft number.
            getDefaultDraftNo();

            ((FieldEdit)this.getView().getControl("receiver")).setMustInput(true);
            //添加行时，承兑日期默认取出票日期
            int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            // The accept date of the current row starts equal to its issue date; a null issue date
            // leaves it null.
            Date issueDate = (Date)this.getModel().getValue("issuedate", index);
            this.getModel().setValue("acceptdate", issueDate, index);

        }

        if (operateKey.equals("invalidnetry")) {
            // Voiding only proceeds when the operation itself succeeded; a failed result leaves
            // every row untouched.
            if (args.getOperationResult().isSuccess()) {
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                // Any surety bill whose entry references this bill's id blocks the whole void,
                // whichever rows are selected.
                if (selectRows != null && selectRows.length > 0) {
                    // 已关联保证金不可作废
                    Long id = (Long) getModel().getValue("id");
                    QFilter debtBillIdFilter = new QFilter("entry.debtbillid", QCP.equals, id);
                    DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", "id", new QFilter[]{debtBillIdFilter});
                    if (!EmptyUtil.isEmpty(suretyBills)) {
                        getView().showTipNotification(ResManager.loadKDString("只能对开票登记为否且作废为否且存入保证金为否的分录操作作废", "PayableApplyBillBatchEdit_15", "tmc-cdm-formplugin", new Object[0]));
                        return;
                    }
                    // The flag ends true as soon as one selected row is already registered as
                    // payable or already invalid. The loop then stops, and the whole selection is
                    // rejected with no row changed.
                    boolean hasPayable = false;
                    for(int selectRow : selectRows) {
                        hasPayable = entity.get(selectRow).getBoolean("payable") || entity.get(selectRow).getBoolean("invalid");
                        if (hasPayable) {
                            break;
                        }
                    }

                    if (hasPayable) {
                        getView().showTipNotification(ResManager.loadKDString("只能作废开票登记为“否”且作废为“否”的数据。", "PayableApplyBillBatchEdit_3_4", "tmc-cdm-formplugin", new Object[0]));
                    } else {
                        //作废选中数据，置为invalid为true
                        for(int selectRow : selectRows) {
                            // The flag is set on the row object directly, not through setValue, so
                            // no propertyChanged event fires for the voided rows.
                            DynamicObject dynamicObject = entity.get(selectRow);
                            dynamicObject.set("invalid", true);
                        }
                        // The credit limit and bill status are read before the save and refresh
                        // below, so the credit check afterwards sees the values the bill had when
                        // voiding started.
                        DynamicObject creditlimit = (DynamicObject)this.getModel().getValue("creditlimit");
                        String billstatus = (String)this.getModel().getValue("billstatus");
                        // With a credit limit chosen, creditamount is re-summed over the rows
                        // still valid. Example: rows of 100, 200 (now voided) and 300 give 400,
                        // releasing the voided row's share.
                        if (EmptyUtil.isNoEmpty(creditlimit)) {
                            //重新计算汇总字段
                            BigDecimal allAmountofcredit = this.getModel().getEntryEntity(ENTRY_ENTITY)
                                .stream().filter(o -> !o.getBoolean("invalid"))
                                .map(v -> v.getBigDecimal("entry_amountofcredit"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                            this.getModel().setValue("creditamount", allAmountofcredit);
                        }
                        // amounttotal is always re-summed over the non-invalid rows, whether or
                        // not a credit limit exists.
                        BigDecimal amounttotal = this.getModel().getEntryEntity(ENTRY_ENTITY)
                            .stream().filter(o -> !o.getBoolean("invalid"))
                            .map(v -> v.getBigDecimal("amount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                        this.getModel().setValue("amounttotal", amounttotal);
                        // Voiding is saved to the database immediately rather than on the next
                        // Save, then the form is refreshed from what was stored.
                        SaveServiceHelper.save(new DynamicObject[] { this.getModel().getDataEntity() });
                        getView().invokeOperation("refresh");
                        // Credit usage is only updated for submitted or audited bills, with
                        // creditamount read after the refresh; draft bills keep their credit
                        // booking until submitted.
                        if(EmptyUtil.isNoEmpty(creditlimit)&&(BillStatusEnum.SUBMIT.getValue().equals(billstatus)||BillStatusEnum.AUDIT.getValue().equals(billstatus))){
                            BigDecimal creditamount = (BigDecimal) this.getModel().getValue("creditamount");
                            Long pk =  (Long) this.getModel().getValue("id");
                            CreditLimitServiceHelper.updateCreditLimitUse("cdm_payablebill_ap_manual",pk,creditamount,true);
                        }
                        getView().showSuccessNotification(ResManager.loadKDString("作废成功", "PayableApplyBillBatchEdit_3_3", "tmc-cdm-formplugin", new Object[0]));
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择要作废的开票申请明细", "PayableApplyBillBatchEdit_3_2", "tmc-cdm-formplugin", new Object[0]));
                }

            }
        }
        // After rows are deleted the header totals are re-summed over the remaining non-invalid
        // rows; an empty or missing grid sets both totals to zero.
        if("deleteentry".equals(operateKey)){
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
            if (entrys != null && entrys.size() >= 1) {
                //重新计算汇总字段
                BigDecimal amounttotal = this.getModel().getEntryEntity(ENTRY_ENTITY)
                        .stream().filter(o -> !o.getBoolean("invalid"))
                        .map(v -> v.getBigDecimal("amount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getModel().setValue("amounttotal", amounttotal);

                BigDecimal allAmountofcredit = this.getModel().getEntryEntity(ENTRY_ENTITY)
                        .stream().filter(o -> !o.getBoolean("invalid"))
                        .map(v -> v.getBigDecimal("entry_amountofcredit"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getModel().setValue("creditamount", allAmountofcredit);
            }else {
                this.getModel().setValue("amounttotal", BigDecimal.ZERO);
                this.getModel().setValue("creditamount", BigDecimal.ZERO);
            }

        }

    }

    /**
     * Resets every row's payable flag to the char '0', then fills basedraftbillno from the
     * smallest available cheque number for the draft type, drawer account and currency. If the
     * model reports an empty current row, every row is refilled; otherwise only the current one
     * is.
     */
    private void getDefaultDraftNo() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for(int i = 0; i < collection.size(); ++i) {
            // The flag is written as a char, not a string or boolean, and is written to each row
            // on every call, including calls made from field changes.
            this.getModel().setValue("payable", '0', i);
        }
        //根据票据币种，票据类型，出票人账户匹配起始票号，赋值
        this.getModel().getValue("draftbilltype");
        DynamicObject dataEntity= this.getModel().getEntryRowEntity(ENTRY_ENTITY,this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        //dataEntity为空时循环处理所有分录；否则单行赋值
        if(EmptyUtil.isEmpty(dataEntity)){
            // Each row uses its own drawer account but the shared header currency and draft type,
            // so rows with different accounts can get different start numbers.
            for(int i = 0; i < collection.size(); ++i) {
                dataEntity = collection.get(i);
                DynamicObject acct = dataEntity.getDynamicObject("draweraccount");
                DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
                DynamicObject billType = (DynamicObject)this.getModel().getValue("draftbilltype");
                // The start number is cleared before the lookup, so a row whose account, currency
                // or type is missing ends with no stale number.
                this.getModel().setValue("basedraftbillno", (Object)null, i);
                // A start number is only looked up when the row has a drawer account and the
                // header has a currency and a draft bill type. Otherwise it stays cleared.
                if(acct!=null && currency!= null && billType != null){
                    // Whatever the lookup returns, null included, is written as the row's start
                    // number.
                    Object id = ChequeHelper.getMinChequeNoBy(billType.getString("id"), acct.getLong("id"), currency.getLong("id"));
                    this.getModel().setValue("basedraftbillno",id,i);
                }
            }
        }else {
            DynamicObject acct = dataEntity.getDynamicObject("draweraccount");
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            DynamicObject billType = (DynamicObject)this.getModel().getValue("draftbilltype");
            // Without a row index both writes target the current row, matching the single-row
            // branch.
            this.getModel().setValue("basedraftbillno", (Object)null);
            if(acct!=null && currency!= null && billType != null){
                Object id = ChequeHelper.getMinChequeNoBy(billType.getString("id"), acct.getLong("id"), currency.getLong("id"));
                this.getModel().setValue("basedraftbillno",id);
            }
        }

    }

    /**
     * Sets the current row's expiry date from the draft type's default term, but only when the row
     * has no expiry date yet or its date is later than the default; an earlier date chosen by the
     * user is kept. It expects a current entry row to exist.
     */
    private void issuedateChange() {
        Date draftBillExpireDate = this.getDraftBillDefaultExpireDate();//获取票据类型得到默认到期日
        // The index comes from the grid's current row, so only that row is checked, even when the
        // issue date on another row changed.
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        Date date = entryentity.get(index).getDate("draftbillexpiredate");
        // && binds tighter than ||, so this reads: (no date and a default exists) or (both exist
        // and the row date is after the default).
        if (date == null && draftBillExpireDate != null || draftBillExpireDate != null && date != null && date.after(draftBillExpireDate)) {
            this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
        }
    }

    /**
     * Computes the latest allowed expiry date from the draft type's validitytime and unit, counted
     * from the current row's issue date. Returns null when there is no draft type, no issue date,
     * or a unit that is neither month nor day.
     */
    private Date getDraftBillExpireDate() {
        DynamicObject draftbilltypeDO = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            // getInt gives 0 for an unset term, which yields an expiry date equal to the issue
            // date.
            int validitytime = draftbilltypeDO.getInt("validitytime");
            String unit = draftbilltypeDO.getString("unit");
            Date issueDate = (Date)this.getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issueDate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issueDate, validitytime);
                // When adding months changes the day of the month, the date is shifted by minus
                // its own day number. Example: a result on day 3 is shifted by -3, which lands on
                // the last day of the preceding month when getNextDay adds days.
                if (draftbillexpiredate.getDate() != issueDate.getDate()) {
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issueDate != null) {
                // Day terms are added straight to the issue date with no end-of-month correction.
                draftbillexpiredate = DateUtils.getNextDay(issueDate, validitytime);
            }

            return draftbillexpiredate;
        } else {
            return null;
        }
    }

    /**
     * Same calculation as getDraftBillExpireDate but driven by defaulttime and defaultunit, so it
     * gives the suggested expiry date instead of the latest allowed one; callers use it to prefill
     * rows.
     */
    private Date getDraftBillDefaultExpireDate() {
        DynamicObject draftbilltypeDO = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int validitytime = draftbilltypeDO.getInt("defaulttime");
            String unit = draftbilltypeDO.getString("defaultunit");
            Date issuedate = (Date)this.getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
                if (draftbillexpiredate.getDate() != issuedate.getDate()) {
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextDay(issuedate, validitytime);
            }

            return draftbillexpiredate;
        } else {
            return null;
        }
    }

    /**
     * Validates a user edit of a row's expiry date against two bounds: not after the draft type's
     * latest allowed date, and strictly after the row's issue date. A violation shows an error and
     * resets the current row to the latest allowed date.
     */
    private void draftbillexpiredateChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Date newValue = (Date)changeSet[0].getNewValue();
        Date oldValue = (Date)changeSet[0].getOldValue();
        // Setting a first value or clearing the field is not checked, so a row's first expiry date
        // is accepted unvalidated.
        if (oldValue == null || newValue == null) {
            return;
        }

        // Taken from the current row's issue date and the draft type; when it is null, both checks
        // below are skipped.
        Date draftBillExpiredate = getDraftBillExpireDate();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // The lower bound is checked against the issue date of the row that was edited.
        Date issuedate = entryentity.get(changeSet[0].getRowIndex()).getDate("issuedate");

        // Example: with a latest allowed date one month after issue, entering a date two months
        // after issue triggers this branch and resets the row to the one-month date.
        if (draftBillExpiredate != null && newValue.after(draftBillExpiredate)) {
            this.getView().showErrorNotification((new CdmBizResource()).getRbDraftBillExpiredateCheck());
            this.getModel().setValue("draftbillexpiredate", draftBillExpiredate);//不大于票据类型的最大到期日
        } else if (draftBillExpiredate != null && issuedate != null && !newValue.after(issuedate)) {
            this.getView().showErrorNotification((new CdmBizResource()).getRbDraftBillExpiredateCheck2());
            this.getModel().setValue("draftbillexpiredate", draftBillExpiredate);//不小于出票日期
        }

    }



    /**
     * Applies field defaults tied to the settlement type: bank acceptance keeps an existing
     * acceptor account or writes "0", any other type clears the account to "", and the acceptor
     * bank name and number are enabled for every type except business acceptance.
     */
    private void draftBillTypeDefault(Object draftBillType) {
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            DynamicObject draftBillTypeDy = (DynamicObject) draftBillType;
            String settlementType = draftBillTypeDy.getString("settlementtype");
            //收款承兑人账号
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                Object accepterAcc = getModel().getValue("accepteraccount");
                if (EmptyUtil.isEmpty(accepterAcc)) {
                    getModel().setValue("accepteraccount", "0");
                }
            } else {
                // Uses an empty string rather than null, so the accepteraccount change event sees
                // an empty value and also clears accepteraccountid.
                getModel().setValue("accepteraccount", "");
            }
            // setEnable takes the condition directly: true for every settlement type except
            // business acceptance.
            this.getView().setEnable((!StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())), "accepterbankname", "accepterbankno");

        }
    }

    /**
     * Applies a confirmed draft-type change: refreshes the current row's default expiry date, sets
     * the field layout for the settlement type and medium, refreshes start numbers for promissory
     * notes, and re-links rows to the header company. It finishes by dropping the cached confirm
     * answer so the next change prompts again.
     */
    private void draftbilltypeChange(Object draftbilltype) {
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            // A null default, from a missing issue date or unsupported unit, leaves the existing
            // expiry date in place.
            Date draftBillExpireDate = getDraftBillDefaultExpireDate();
            if (draftBillExpireDate != null) {
                this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
            }
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            String billMedium = draftbilltypeDO.getString("billmedium");
            // A billmedium of "1" picks the paper layout; any other value, null included, picks
            // the electronic one.
            if(StringUtils.equals(settlementtype,SettleMentTypeEnum.BANK.getValue())){
                if("1".equals(billMedium)){
                    setBankPaperVisibleMustInput();
                }else {
                    setBankEleVisibleMustInput();
                }
            }else if(StringUtils.equals(settlementtype,SettleMentTypeEnum.BUSINESS.getValue())){
                if("1".equals(billMedium)){
                    setBusinessPaperVisibleMustInput();
                }else {
                    setBusinessEleVisibleMustInput();
                }
            }else if(StringUtils.equals(settlementtype,SettleMentTypeEnum.CHECK.getValue())){
                setCheckVisibleMustInput();
            }else if(StringUtils.equals(settlementtype,SettleMentTypeEnum.PROMISSORY.getValue())){
                setPromissoryVisibleMustInput();
                // Only promissory notes refresh start draft numbers here, since the layout for
                // that type makes the drawer account required.
                getDefaultDraftNo();
            }

            this.getModel().setValue("draftbilltype",draftbilltypeDO.getPkValue());

            // For every type except cheque, drawercompany is first cleared and then set to the
            // header company, so the second write is always a real change and fires
            // propertyChanged. That runs companyChange and the start-number lookup for the current
            // row.
            if(!StringUtils.equals(settlementtype,SettleMentTypeEnum.CHECK.getValue())){
                Object value = this.getModel().getValue("company");
                DynamicObjectCollection entryentitys = getModel().getEntryEntity(ENTRY_ENTITY);
                if(EmptyUtil.isNoEmpty(entryentitys)&&entryentitys.size()>0){
                    this.getModel().setValue("drawercompany",null);
                    this.getModel().setValue("drawercompany",value);
                }
            }

            // This runs after the layout helpers, so company ends up visible for every settlement
            // type, including those whose helper hid it.
            this.getView().setVisible(Boolean.TRUE, new String[]{"company"});
            // Removing the cached answer means the next draftbilltype change event finds no result
            // and shows the confirm dialog again.
            this.getPageCache().remove("draftbilltype_confirm");
        }

    }
    /**
     * Layout-only counterpart of draftbilltypeChange, used on data binding: it applies the same
     * visibility and required flags by settlement type and medium, but writes no field values and
     * leaves the page cache alone.
     */
    private void draftbilltypeChangeNew(Object draftbilltype) {
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            String billMedium = draftbilltypeDO.getString("billmedium");
            if(StringUtils.equals(settlementtype,SettleMentTypeEnum.BANK.getValue())){
                if("1".equals(billMedium)){
                    setBankPaperVisibleMustInput();
                }else {
                    setBankEleVisibleMustInput();
                }
            }else if(StringUtils.equals(settlementtype,SettleMentTypeEnum.BUSINESS.getValue())){
                if("1".equals(billMedium)){
                    setBusinessPaperVisibleMustInput();
                }else {
                    setBusinessEleVisibleMustInput();
                }
            }else if(StringUtils.equals(settlementtype,SettleMentTypeEnum.CHECK.getValue())){
                setCheckVisibleMustInput();
            }else if(StringUtils.equals(settlementtype,SettleMentTypeEnum.PROMISSORY.getValue())){
                setPromissoryVisibleMustInput();
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"company"});
        }

    }

    /**
     * Bank acceptance on paper: shows the applying company and the bank acceptor fields, hides the
     * corporate acceptor, drawer org and drawer name fields, and requires drawer company, drawer
     * account, drawer bank name and receiver bank. It differs from the electronic layout only in
     * leaving receiveraccount optional.
     */
    private void setBankPaperVisibleMustInput(){
        this.getView().setVisible(false, new String[]{"acceptercompany"});
        this.getView().setVisible(false, new String[]{"drawerorg"});
        this.getView().setVisible(false, new String[]{"drawername"});
        this.getView().setVisible(false, new String[]{"draweraccountname"});

        this.getView().setVisible(true, new String[]{"company"});
        this.getView().setVisible(true, new String[]{"accepterfinorg"});
        this.getView().setVisible(true, new String[]{"accepteraccount"});
        this.getView().setVisible(true, new String[]{"accepterbankname"});
        this.getView().setVisible(true, new String[]{"accepterbankno"});
        this.getView().setVisible(true, new String[]{"drawercompany"});
        this.getView().setVisible(true, new String[]{"draweraccount"});
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(true);
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(true);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(false);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }
    /**
     * Bank acceptance, electronic: same visibility as the paper layout, with receiveraccount also
     * required.
     */
    private void setBankEleVisibleMustInput(){
        this.getView().setVisible(false, new String[]{"acceptercompany"});
        this.getView().setVisible(false, new String[]{"drawerorg"});
        this.getView().setVisible(false, new String[]{"drawername"});
        this.getView().setVisible(false, new String[]{"draweraccountname"});

        this.getView().setVisible(true, new String[]{"company"});
        this.getView().setVisible(true, new String[]{"accepterfinorg"});
        this.getView().setVisible(true, new String[]{"accepteraccount"});
        this.getView().setVisible(true, new String[]{"accepterbankname"});
        this.getView().setVisible(true, new String[]{"accepterbankno"});
        this.getView().setVisible(true, new String[]{"drawercompany"});
        this.getView().setVisible(true, new String[]{"draweraccount"});
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(true);
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(true);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(true);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }
    /**
     * Business acceptance on paper: hides the applying company and the acceptor financial org,
     * shows the corporate acceptor with its account and bank fields, and requires acceptor
     * company, drawer company and account, drawer bank name, payee type, receiver account and
     * bank. It differs from the electronic layout only in hiding company.
     */
    private void setBusinessPaperVisibleMustInput(){
        this.getView().setVisible(false, new String[]{"company"});
        this.getView().setVisible(false, new String[]{"accepterfinorg"});
        this.getView().setVisible(false, new String[]{"drawerorg"});
        this.getView().setVisible(false, new String[]{"drawername"});
        this.getView().setVisible(false, new String[]{"draweraccountname"});

        this.getView().setVisible(true, new String[]{"acceptercompany"});
        this.getView().setVisible(true, new String[]{"accepteraccount"});
        this.getView().setVisible(true, new String[]{"accepterbankname"});
        this.getView().setVisible(true, new String[]{"accepterbankno"});
        this.getView().setVisible(true, new String[]{"drawercompany"});
        this.getView().setVisible(true, new String[]{"draweraccount"});
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(true);
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(true);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(true);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }
    /**
     * Business acceptance, electronic: same required fields as the paper layout, with the applying
     * company left visible.
     */
    private void setBusinessEleVisibleMustInput(){
        this.getView().setVisible(false, new String[]{"drawerorg"});
        this.getView().setVisible(false, new String[]{"drawername"});
        this.getView().setVisible(false, new String[]{"draweraccountname"});
        this.getView().setVisible(false, new String[]{"accepterfinorg"});

        this.getView().setVisible(true, new String[]{"acceptercompany"});
        this.getView().setVisible(true, new String[]{"company"});
        this.getView().setVisible(true, new String[]{"accepteraccount"});
        this.getView().setVisible(true, new String[]{"accepterbankname"});
        this.getView().setVisible(true, new String[]{"accepterbankno"});
        this.getView().setVisible(true, new String[]{"drawercompany"});
        this.getView().setVisible(true, new String[]{"draweraccount"});
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(true);
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(true);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(true);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }
    /**
     * Cheque layout: hides every acceptor field and the drawer company, name and account, shows
     * the drawer org with the drawer account name and bank name, and makes drawer org and payee
     * type the only required fields here. Receiver account and bank become optional.
     */
    private void setCheckVisibleMustInput(){
        this.getView().setVisible(false, new String[]{"acceptercompany"});
        this.getView().setVisible(false, new String[]{"accepterfinorg"});
        this.getView().setVisible(false, new String[]{"accepteraccount"});
        this.getView().setVisible(false, new String[]{"accepterbankname"});
        this.getView().setVisible(false, new String[]{"accepterbankno"});
        this.getView().setVisible(false, new String[]{"drawercompany"});
        this.getView().setVisible(false, new String[]{"drawername"});
        this.getView().setVisible(false, new String[]{"draweraccount"});

        this.getView().setVisible(true, new String[]{"company"});
        this.getView().setVisible(true, new String[]{"drawerorg"});
        this.getView().setVisible(true, new String[]{"draweraccountname"});
        this.getView().setVisible(true, new String[]{"drawerbankname"});
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(true);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(false);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(false);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(false);
    }
    /**
     * Promissory-note layout: hides the applying company, every acceptor field, the drawer org,
     * drawer name and drawer account name, and shows only the drawer company and account, both
     * required along with drawer bank name and payee type.
     */
    private void setPromissoryVisibleMustInput(){
        this.getView().setVisible(false, new String[]{"company"});
        this.getView().setVisible(false, new String[]{"acceptercompany"});
        this.getView().setVisible(false, new String[]{"accepterfinorg"});
        this.getView().setVisible(false, new String[]{"accepteraccount"});
        this.getView().setVisible(false, new String[]{"accepterbankname"});
        this.getView().setVisible(false, new String[]{"accepterbankno"});
        this.getView().setVisible(false, new String[]{"drawerorg"});
        this.getView().setVisible(false, new String[]{"drawername"});
        this.getView().setVisible(false, new String[]{"draweraccountname"});

        this.getView().setVisible(true, new String[]{"drawercompany"});
        this.getView().setVisible(true, new String[]{"draweraccount"});
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(true);
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(true);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(false);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }

    /**
     * Gates operations before they run: save and submit are cancelled without a draft type,
     * entryimport opens the import dialog, and addsuretyentry is cancelled when the currency or
     * the current row's amount is empty.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String opKey = operate.getOperateKey();
        // Operation keys other than save, submit, entryimport and addsuretyentry pass through with
        // only the base class check.
        if (!"save".equals(opKey) && !"submit".equals(opKey)) {
            if ("entryimport".equals(opKey)) {
                entryImportStart();
            } else if ("addsuretyentry".equals(opKey)) {
                // amount is an entry field read without a row index, so only the current row's
                // amount is checked.
                if (EmptyUtil.isEmpty(this.getModel().getValue("currency")) || EmptyUtil.isEmpty(this.getModel().getValue("amount"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("币种，开票金额不能为空", "PayableApplyBillBatchEdit_0", "tmc-cdm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        } else {
            // Only a missing draft type is checked here; every other required field is left to the
            // form's own validation.
            DynamicObject draftbilltype = (DynamicObject)this.getModel().getValue("draftbilltype");
            if (EmptyUtil.isEmpty(draftbilltype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择票据类型", "PayableApplyBillBatchEdit_3_1", "tmc-cdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

    }

    /**
     * Handles clicks registered in registerListener. Clicking accepteraccount on a
     * business-acceptance bill opens the accepteraccountid lookup filtered to the acceptor
     * company's normal accounts; other settlement types and keys do nothing.
     */
    @Override
    public void click(EventObject evt) {
        String btnKey = ((Control)evt.getSource()).getKey();
        DynamicObject draftBillType = (DynamicObject) getModel().getValue("draftbilltype");
        if(EmptyUtil.isNoEmpty(draftBillType)){
            String settlementType = draftBillType.getString("settlementtype");
            // Both the key and the settlement type must match; for bank acceptance the
            // accepteraccount click is ignored.
            if("accepteraccount".equals(btnKey)&&SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)){
                BasedataEdit baseData = (BasedataEdit)this.getControl("accepteraccountid");//收款承兑银行账号
                // The filter is built inside the listener, so it uses the acceptor company current
                // when the lookup opens.
                baseData.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    Long accepterCompanyId = getModel().getValue("acceptercompany")==null ? null :((DynamicObject)getModel().getValue("acceptercompany")).getLong("id");
                    // With no acceptor company the id is null and the filter compares company with
                    // null.
                    QFilter qFilter = new QFilter("company", QCP.equals, accepterCompanyId).and("acctstatus",QCP.equals,"normal");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                });
                // Opens the lookup from code, as if the user had clicked the accepteraccountid
                // button.
                baseData.click();
            }
        }
    }

    /**
     * After a bill is copied, drops the copied credit limit, marks the credit as internal,
     * refreshes start draft numbers, re-sums both totals over the rows still valid and clears each
     * row's suretyinput flag, so the copy starts with no credit booking and no surety deposited.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        getDefaultDraftNo();
        // Clearing creditlimit fires its change event, which also clears creditcurrency and
        // amountofcredit.
        this.getModel().setValue("creditlimit", null);
        // The copy always starts with internal credit, whatever the source bill used.
        this.getModel().setValue("innercreditlimit", true);
        DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRY_ENTITY);
        if (entrys != null && entrys.size() >= 1) {
            //重新计算汇总字段
            BigDecimal amounttotal = this.getModel().getEntryEntity(ENTRY_ENTITY)
                    .stream().filter(o -> !o.getBoolean("invalid"))
                    .map(v -> v.getBigDecimal("amount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            this.getModel().setValue("amounttotal", amounttotal);

            BigDecimal allAmountofcredit = this.getModel().getEntryEntity(ENTRY_ENTITY)
                    .stream().filter(o -> !o.getBoolean("invalid"))
                    .map(v -> v.getBigDecimal("entry_amountofcredit"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            this.getModel().setValue("creditamount", allAmountofcredit);
            // Every copied row is marked as having no surety deposited, including rows that were
            // voided in the source.
            for (int i = 0; i < entrys.size(); i++) {
                this.getModel().setValue("suretyinput", false, i);
            }
        }else {
            this.getModel().setValue("amounttotal", BigDecimal.ZERO);
            this.getModel().setValue("creditamount", BigDecimal.ZERO);
        }
    }

    /**
     * Opens the generic entry-import dialog modally, passing this bill's entity name and entry
     * key. The dialog's return data comes back through closedCallBack under the callback id
     * "cas_entryimport", which then calls entryImportDataHandler.
     */
    private void entryImportStart() {
        // The cache key is set before the dialog opens and removed by closedCallBack after
        // imported rows are handled.
        this.getPageCache().put("cdm_entryimportCache", "true");
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("cas_entryimport");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        String billFormId = this.getModel().getDataEntityType().getName();
        logger.info("billFormId: " + billFormId);
        // The dialog reads BillFormId and BillEntryId from these custom parameters to know which
        // grid to import into.
        Map<String, Object> customData = new HashMap(8);
        customData.put("BillFormId", billFormId);
        customData.put("BillEntryId", ENTRY_ENTITY);
        showForm.setCustomParams(customData);
        showForm.setCloseCallBack(new CloseCallBack(this, "cas_entryimport"));
        this.getView().showForm(showForm);
    }

    /**
     * Intercepts two toolbar items. submitdraft asks for confirmation when a guarantee billing
     * type has no surety rows, and otherwise starts afterpush. bar_del on a bill not registered by
     * hand asks before deleting.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch(itemKey) {
            case "submitdraft":
                boolean includeGuarantee = false;
                String billingType = this.getModel().getDataEntity().getString("billingtype");
                // billingtype can hold several comma-separated values, so contains matches
                // "guarantee" anywhere in the list.
                if (EmptyUtil.isNoEmpty(billingType) && StringUtils.contains(billingType, "guarantee")) {
                    EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entry_surety");
                    int size = entryGrid.getEntryData().getDataEntitys().length;
                    if (size < 1) {
                        includeGuarantee = true;
                    }
                }

                // Example: billing type "guarantee" with an empty entry_surety grid cancels the
                // click and shows the dialog, and afterpush only runs if confirmCallBack receives
                // Yes under "confirm_close".
                if (includeGuarantee) {
                    this.getView().showConfirm(ResManager.loadKDString("开票申请有未缴存的保证金，提交开票登记后只能在开票登记单据内操作存入保证金，是否继续？", "PayableApplyBillBatchEdit_3", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirm_close", this));
                    evt.setCancel(true);
                } else {
                    // The click is not cancelled in this branch, so the item's own action
                    // continues after afterpush is invoked.
                    this.getView().invokeOperation("afterpush");
                }
                break;
            case "bar_del":
                // source must hold a value, as toString is called on it directly.
                String source = this.getModel().getValue("source").toString();
                // Hand-registered bills fall through without a prompt, so their delete runs
                // normally.
                if (!StringUtils.equals(source, SourceEnum.HANDREGISTER.getValue())) {
                    String message = String.format((new CdmBizResource()).getRbSourceCheck(), SourceEnum.getName(source));
                    this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delete", this));
                    evt.setCancel(true);
                }
            // bar_del falls through into an empty default, so reaching it changes nothing more.
            default:
        }
    }

    /**
     * Routes dialog answers by callback id: "delete" and Yes runs the delete operation;
     * "draftbilltype_confirm" applies or reverts a draft-type change; "confirm_close" and Yes runs
     * afterpush. Any other answer does nothing here.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // A No to the delete prompt needs no action because the toolbar click was already
        // cancelled.
        if (StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("delete");
        } else if (StringUtils.equals("draftbilltype_confirm", messageBoxClosedEvent.getCallBackId())) {
            // The answer is cached before any model write, so the draftbilltype change events
            // fired by the writes below see it and do not prompt again.
            this.getPageCache().put("draftbilltype_confirm", String.valueOf(messageBoxClosedEvent.getResult().getValue()));
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                Object draftbilltype = this.getModel().getValue("draftbilltype");
                draftbilltypeChange(draftbilltype);
                draftBillTypeDefault(draftbilltype);
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);

                // Each row's amount is zeroed with the skip flag around it. skip is cleared right
                // after because a row already at zero produces no event to consume it.
                for(int i = 0; i < entryentity.size(); ++i) {
                    skip = true;//票据类型变化设置默认开票金额时，跳过计算剩余授信额度、存入保证金
                    this.getModel().setValue("amount", BigDecimal.ZERO, i);
                    skip = false;
                }
                // Zeroing amounttotal is not skipped, so its change event recomputes suretymoney,
                // which becomes zero.
                this.getModel().setValue("amounttotal", BigDecimal.ZERO);//重置开票总金额
                this.getPageCache().remove("draftbilltype");
            } else {
                // Answer No: the previous type saved by propertyChanged is restored. That write
                // fires a change event which finds the cached No result and only clears it, so no
                // second prompt appears.
                String oldDraftBillTypeId = this.getPageCache().get("draftbilltype");
                if (StringUtils.isEmpty(oldDraftBillTypeId)) {
                    this.getModel().setValue("draftbilltype", null);
                } else {
                    // An empty cached id means the bill had no type before, so the field is
                    // cleared; otherwise the stored id is parsed back to a Long primary key.
                    this.getModel().setValue("draftbilltype", Long.parseLong(oldDraftBillTypeId));
                }
            }
        } else if (StringUtils.equals("confirm_close", messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getView().invokeOperation("afterpush");
        }

    }

    /**
     * Central dispatcher for field changes. It reads only the first entry of the change set, with
     * its new value, old value and row index, then runs the linkage for that field key. Many
     * branches write other fields, and each write re-enters this method unless the skip flag
     * swallows it.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object draftbilltype = this.getModel().getValue("draftbilltype");
        // Only changeData[0] is used, so a change set holding several rows is handled as if only
        // its first row had changed.
        ChangeData[] changeData = e.getChangeSet();
        Object propValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = changeData[0].getRowIndex();

        // The skip flag is a one-shot guard: when set before a programmatic setValue on one of
        // these seven fields, the next change event for any of them is swallowed and the flag is
        // cleared. Every place that sets skip must be followed by exactly one setValue on one of
        // these keys, and clears skip itself where that setValue may leave the value unchanged
        // (no event then), or a later change in the same request will be ignored.
        if(skip && (key.equals("payeetype") || key.equals("receiver") || key.equals("amount") || key.equals("amounttotal")|| key.equals("entry_suretyamount") || key.equals("entry_amountofcredit") || key.equals("accepteraccountid"))) {
            skip = false; //跳过由代码赋值触发的一次联动
            return;
        }

        // Keys with no case here, and keys swallowed by skip, cause no linkage.
        switch(key) {
            case "receiver":
                receiverChange();
                break;
            case "payeetype":
                // Each clear targets the current row and fires its own change event; clearing
                // receiver, for example, re-enters receiverChange.
                this.getModel().setValue("receiver", null);
                this.getModel().setValue("receivername", null);
                this.getModel().setValue("receiveraccount", null);
                this.getModel().setValue("receiverbank", null);
                this.getModel().setValue("receiverbankno", null);
                this.getView().updateView(ENTRY_ENTITY, this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                // Payee type "other" means a free-text receiver name instead of a picked receiver,
                // so the required flags swap between the two fields.
                if ("other".equals(propValue)) {
                    ((TextEdit) this.getControl("receivername")).setMustInput(true);
                    ((BasedataEdit) this.getControl("receiver")).setMustInput(false);
                    return;
                }
                ((TextEdit) this.getControl("receivername")).setMustInput(false);
                ((BasedataEdit) this.getControl("receiver")).setMustInput(true);
                break;
            case "amount":
                // A non-zero amount re-sums amounttotal over the valid rows, which fires
                // setSuretyMoney. It then clears the credit limit and recomputes this row's credit
                // share and surety split. Example: rows of 400 and 600 give amounttotal 1000.
                if (propValue != null && BigDecimal.ZERO.compareTo((BigDecimal)propValue) != 0)
                {
                    BigDecimal amounttotal = this.getModel().getEntryEntity(ENTRY_ENTITY)
                            .stream().filter(o -> !o.getBoolean("invalid"))
                            .map(v -> v.getBigDecimal("amount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    this.getModel().setValue("amounttotal", amounttotal);
                    // Any amount change invalidates the selected credit limit; the creditlimit
                    // change event then clears creditcurrency and amountofcredit.
                    this.getModel().setValue("creditlimit", null);//更改开票金额，授信额度置空
                    // This write is not skipped, so the entry_amountofcredit branch runs too and
                    // re-sums creditamount.
                    this.fillEntryAmountofcreditByAmount(rowIndex);//第几个开票金额变化只会改变该行占用授信
                    setSuretyAmount(rowIndex);
                    return;
                }
                // A null or zero amount is refused: with skip set, the old value is written back
                // and the event from that write is dropped. Example: entering 0 over 500 restores
                // 500.
                skip = true;
                this.getModel().setValue("amount", oldValue, rowIndex);
                break;
            case "entry_suretyamount":
                BigDecimal suretyAmount = (BigDecimal)this.getModel().getValue("entry_suretyamount", rowIndex);
                BigDecimal entryAmount = (BigDecimal)this.getModel().getValue("amount", rowIndex);
                // A row whose amount is zero cannot carry surety; the tip names the row counting
                // from 1, and the old surety is restored.
                if(entryAmount.compareTo(BigDecimal.ZERO)==0){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请先填写第%1s行分录开票金额", "CdmBizResource_181", "tmc-cdm-formplugin", new Object[0]), (rowIndex + 1)), 2000);
                    skip = true;//setValue又会再次触发propertyChanged,避免再次显示提示
                    this.getModel().setValue("entry_suretyamount", oldValue, rowIndex);//重新赋值为原值
                }else if(suretyAmount.compareTo(BigDecimal.ZERO)<0||suretyAmount.compareTo(entryAmount)>0){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1s行分录保证金值范围为【0，%2s】", "CdmBizResource_179", "tmc-cdm-formplugin", new Object[0]), (rowIndex + 1), entryAmount), 2000);
                    skip = true;//setValue又会再次触发propertyChanged,避免再次显示提示
                    this.getModel().setValue("entry_suretyamount", oldValue, rowIndex);//重新赋值为原值
                }
                // Runs after any revert, so it works from the surety value now on the row.
                // Example: amount 1000 and surety 300 with a billing type containing "credit" give
                // a row credit of 700.
                setCreditAmount(rowIndex);
            // entry_suretyamount falls through to this case, which only breaks, so nothing else
            // runs after setCreditAmount.
            case "drawerbankname":
                break;
            case "acceptercompany":
                // The acceptor name is only filled when a company is chosen; clearing the company
                // leaves the old name in place.
                DynamicObject acceptercompanyDO = getModel().getDataEntity().getDynamicObject("acceptercompany");
                if(EmptyUtil.isNoEmpty(acceptercompanyDO)){
                    this.getModel().setValue("acceptername", acceptercompanyDO.getString("name"));
                }
                // The credit-limit company follows the acceptor company, null included, and its
                // change event clears any selected credit limit.
                this.getModel().setValue("creditlimitcompany",acceptercompanyDO);
                break;
            case "drawercompany":
                // companyChange clears the drawer fields and refills them from the rows' drawer
                // companies, then start numbers are looked up again for the new drawer.
                companyChange(draftbilltype);
                getDefaultDraftNo();
                DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
                // Clearing the drawer company stops after the reset, leaving the drawer fields
                // empty.
                if (newValue == null) {
                    return;
                }
                // Writes back the same primary key and fills the drawer name from the chosen
                // company on the current row.
                this.getModel().setValue("drawercompany", newValue.getPkValue());
                this.getModel().setValue("drawername", newValue.get("name"));
                break;
            case "draweraccount":
                draweraccountChange(draftbilltype);
                getDefaultDraftNo();
                break;
            case "drawerorg":
                drawerorgChange();
                break;
            case "draftbilltype":
                // The page cache holds the confirm answer while a change is being confirmed.
                // setAcceptDateMust runs after every branch, so accept-date visibility and row
                // accept dates follow the new type even before the dialog is answered.
                String result = this.getPageCache().get("draftbilltype_confirm");
                // This branch runs when the change was confirmed and the stored result value is
                // Yes's value. It applies the type-dependent layout and defaults directly, without a
                // second prompt.
                if (String.valueOf(MessageBoxResult.Yes.getValue()).equals(result)) {
                    this.draftbilltypeChange(draftbilltype);
                    this.draftBillTypeDefault(draftbilltype);
                } else if(EmptyUtil.isEmpty(result)) {
                    DynamicObject oldDraftBillType = (DynamicObject)e.getChangeSet()[0].getOldValue();
                    String oldDraftBillTypeId = EmptyUtil.isEmpty(oldDraftBillType) ? "" : String.valueOf(oldDraftBillType.getPkValue());
                    this.getPageCache().put("draftbilltype", oldDraftBillTypeId);
                    this.getView().showConfirm(ResManager.loadKDString("修改票据类型会恢复默认的开票金额，是否继续？", "PayableApplyBillBatchEdit_1", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("draftbilltype_confirm", this));
                } else {
                    // Any other cached answer is the No written by confirmCallBack; the revert has
                    // produced this event, so the answer is only cleared.
                    this.getPageCache().remove("draftbilltype_confirm");
                }
                // 根据票据类型设置承兑日期的显示及默认值
                setAcceptDateMust((DynamicObject) draftbilltype);
                break;
            // Changing the credit-limit org or company drops the chosen credit limit, since it was
            // picked against the old institution.
            case "creditlimitorg":
            case "creditlimitcompany":
                this.getModel().setValue("creditlimit", null);
                break;
            // Start draft numbers depend on currency, so every currency change looks them up
            // again.
            case "currency":
                getDefaultDraftNo();
                break;
            case "receiverbank":
                // The bank is read from the current row, which is taken to be the row that
                // changed.
                DynamicObject dataEntity= this.getModel().getEntryRowEntity(ENTRY_ENTITY,this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                DynamicObject receiverbankDO = dataEntity.getDynamicObject("receiverbank");
                if (EmptyUtil.isNoEmpty(receiverbankDO)) {//自动赋值收款银行行号
                    // The chosen bank is reloaded as bd_bebank by its primary key to read
                    // union_number; clearing the bank leaves the old number in place.
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(receiverbankDO.getPkValue(),"bd_bebank");
                    this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                }
                break;
            case "accepterfinorg":
                // The new value comes from the change set; a chosen org fills acceptor name, bank
                // name and bank number, and clearing it clears all three.
                DynamicObject accepterFinOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (accepterFinOrg != null) {
                    this.getModel().setValue("acceptername", accepterFinOrg.get("name"));//收款承兑人名称
                    this.getModel().setValue("accepterbankname", accepterFinOrg.get("name"));
                    this.getModel().setValue("accepterbankno", accepterFinOrg.getString("union_number"));
                } else {
                    this.getModel().setValue("acceptername", null);
                    this.getModel().setValue("accepterbankname", null);
                    this.getModel().setValue("accepterbankno", null);
                }
                // The credit-limit org always follows the acceptor org, and its change event
                // clears any selected credit limit.
                this.getModel().setValue("creditlimitorg",accepterFinOrg);
                break;
            case "accepteraccountid":
                // A cleared account changes nothing here; the accepteraccount branch handles
                // clearing in the other direction.
                DynamicObject bankAccount = (DynamicObject) this.getModel().getValue("accepteraccountid");
                if (EmptyUtil.isNoEmpty(bankAccount)) {
                    this.getModel().setValue("accepteraccount", bankAccount.getString("number"));
                    if(bankAccount.getDynamicObject("bank")!=null){
                        this.getModel().setValue("accepterbankname", bankAccount.getDynamicObject("bank").getString("name"));//收款承兑银行名称
                        // The account's bank is reloaded as bd_finorginfo by its primary key to
                        // find the bank number.
                        DynamicObject finOrgInfo = TmcDataServiceHelper.loadSingle(bankAccount.getDynamicObject("bank").getPkValue(),"bd_finorginfo");
                        // Bank number order: the financial org's own union_number when it has no
                        // linked bank branch, otherwise the branch's union_number, falling back to
                        // the branch number when that is empty.
                        if(finOrgInfo.getDynamicObject("bebank")==null){//没有银行联行号
                            this.getModel().setValue("accepterbankno", finOrgInfo.getString("union_number"));
                        }else {
                            DynamicObject beBank = TmcDataServiceHelper.loadSingle(finOrgInfo.getDynamicObject("bebank").getPkValue(),"bd_bebank");
                            String union_number = beBank.getString("union_number");
                            if(StringUtils.isEmpty(union_number)){
                                this.getModel().setValue("accepterbankno", beBank.getString("number"));
                            }else {
                                this.getModel().setValue("accepterbankno", union_number);
                            }
                        }
                    }
                }
                break;
            case "creditlimit":
                // Only clearing the credit limit is handled here; a chosen credit limit's currency
                // and amounts are written by closedCallBack.
                if (propValue == null) {
                    this.getModel().setValue("creditcurrency", null);//授信币种
                    this.getModel().setValue("amountofcredit", null);//实际授信金额/可用授信额度
                }
                break;
            case "billingtype":
                // A billing-type change refills the credit share of every row, then resets the
                // surety and guarantee panels and the guarantee code string for the new value.
                fillEntryAmountofcredit();
                if (EmptyUtil.equals(key, "promisrate")) {
                    setSuretyMoney();
                }
                setCreditEnableAndValue(propValue);
                break;
            case "promisrate":
                // A new surety rate refills every row's credit share and recomputes the header
                // suretymoney from amounttotal.
                fillEntryAmountofcredit();
                // 保证金比例变化时，存入保证金也会相应变化
                if (EmptyUtil.equals(key, "promisrate")) {
                    setSuretyMoney();
                }
                break;
            case "amounttotal":
                // Keeps suretymoney equal to amounttotal times promisrate percent whenever the
                // total changes, including when the total is re-summed by code.
                setSuretyMoney();
                break;
            case "issuedate":
                issuedateChange();
                break;
            case "draftbillexpiredate":
                draftbillexpiredateChange(e);
                break;
            case "iseditsuretyamount":
                // Same switch as setDefaultSuretyMoney, run here for user toggles; the two copies
                // must be changed together.
                boolean iseditsuretyamount = (boolean) this.getModel().getValue("iseditsuretyamount");
                DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
                if(iseditsuretyamount) {
                    for(int i=0; i < entrys.size(); i++){
                        this.getView().setEnable(true, i, new String[]{"entry_suretyamount"});
                    }
                    this.getView().setVisible(false, new String[]{"suretymoney"});
                    this.getModel().setValue("suretymoney", null);
                } else {
                    for(int i=0; i < entrys.size(); i++){
                        this.getView().setEnable(false, i, new String[]{"entry_suretyamount"});
                    }
                    //设置保证金 && 是否可编辑 变化时，存入保证金 分录也会变化
                    BigDecimal promisRate = (BigDecimal) this.getModel().getValue("promisrate");
                    BigDecimal amountTotal = (BigDecimal) this.getModel().getValue("amounttotal");
                    //开票总金额 * 保证金比例 = 存入保证金
                    BigDecimal suretyMoney = amountTotal.multiply(promisRate.divide(new BigDecimal(100)));
                    this.getView().setVisible(true, new String[]{"suretymoney"});
                    //设置存入保证金 值
                    this.getModel().setValue("suretymoney", suretyMoney);
                }
                break;
            case "entry_amountofcredit":
                //如果改了占用额度大于开票金额，提示并恢复原值
                BigDecimal entry_amountofcredit = (BigDecimal)propValue;
                // The row's amount is read from the changed row by index; the new credit share
                // must not exceed it.
                DynamicObject entity = this.getModel().getEntryRowEntity(ENTRY_ENTITY,rowIndex);
                BigDecimal amount = entity.getBigDecimal("amount");
                // Example: amount 1000 and a new credit of 1200 shows the tip and restores the old
                // value, say 800, with skip dropping the echo event.
                if(entry_amountofcredit.compareTo(amount)>0){
                    this.getView().showTipNotification(ResManager.loadKDString("占用授信额度必须小于等于开票金额。", "PayableApplyBillBatchEdit_4", "tmc-cdm-formplugin", new Object[0]));
                    skip = true;//setValue又会再次触发propertyChanged,避免再次显示提示
                    this.getModel().setValue("entry_amountofcredit", oldValue, rowIndex);//重新赋值为原值
                }
                //重新计算汇总字段
                BigDecimal allAmountofcredit = this.getModel().getEntryEntity(ENTRY_ENTITY)
                        .stream().filter(o -> !o.getBoolean("invalid"))
                        .map(v -> v.getBigDecimal("entry_amountofcredit"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // The re-sum runs after any revert, so creditamount always reflects the values now
                // on the rows; its own change event then checks it against amounttotal.
                this.getModel().setValue("creditamount", allAmountofcredit);
                // 占用授信总金额变化时，未占用授信额度的 存入保证金改变
                this.setSuretyAmount(rowIndex);
                break;
            case "creditamount":
                // creditamount must not exceed amounttotal; the new value is compared unboxed, so
                // it must be non-null.
                BigDecimal creditamount = (BigDecimal)propValue;
                BigDecimal totalamount = (BigDecimal) this.getModel().getValue("amounttotal");
                    if(creditamount.compareTo(totalamount)>0){//占用授信金额大于开票总金额，复原
                        this.getView().showTipNotification(ResManager.loadKDString("实际占用授信金额必须小于等于票据金额合计。", "PayableApplyBillBatchEdit_6", "tmc-cdm-formplugin", new Object[0]));
                        // An excess is reset to zero, not to the old value. Example: total 1000
                        // and credit 1100 leave creditamount at 0, and the zero passes the check
                        // on the re-entered event.
                        this.getModel().setValue("creditamount", (BigDecimal.ZERO));
                    }
                break;
            case "accepteraccount":
                // Clearing the acceptor account also clears the picked account record, with skip
                // set so that no accepteraccountid linkage runs.
                Object accepterAcc = getModel().getValue("accepteraccount");
                if (EmptyUtil.isEmpty(accepterAcc)) {
                    // skip is reset right after because an accepteraccountid that is already null
                    // produces no event to consume it.
                    skip = true;//setValue又会再次触发propertyChanged,避免再次显示提示
                    this.getModel().setValue("accepteraccountid", null);
                    skip = false;
                }
            // accepteraccount falls through into default, which only breaks.
            default:
                break;
        }

    }

    /**
     * Header surety deposit: amounttotal times promisrate divided by 100. Example: 2500 at 15
     * gives 2500 × 0.15 = 375. Both fields must be non-null, as they are used without a check.
     */
    private void setSuretyMoney() {
        BigDecimal promisRate = (BigDecimal) getModel().getValue("promisrate");
        BigDecimal amountTotal = (BigDecimal) getModel().getValue("amounttotal");
        BigDecimal suretyMoney = amountTotal.multiply(promisRate.divide(new BigDecimal(100)));
        this.getModel().setValue("suretymoney", suretyMoney);
    }

    /**
     * Refills every row's credit share when the draft type is bank or business acceptance. With
     * "guarantee" in the billing type the share is amount × (1 − rate / 100), otherwise the whole
     * amount. Each write is not skipped, so the entry_amountofcredit branch validates and re-sums
     * per row.
     */
    private void fillEntryAmountofcredit() {
        // 银行承兑、商业承兑时，按开票方式重新填充各分录的占用授信金额
        String billingType = this.getModel().getDataEntity().getString("billingtype");
        // An empty billing type leaves every row's credit share as it was.
        if (EmptyUtil.isEmpty(billingType)) return;
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        DynamicObject draftbilltype = (DynamicObject)this.getModel().getValue("draftbilltype");
        if (draftbilltype != null) {
            String settlementtype = draftbilltype.getString("settlementtype");
            // For cheques and promissory notes credit is never filled, and no draft type also
            // leaves the rows untouched.
            if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue()) && !StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                return;
            }
            if (StringUtils.contains(billingType, "guarantee")) {
                BigDecimal promisrate = (BigDecimal)this.getModel().getValue("promisrate");

                for(int i = 0; i < entryentity.size(); ++i) {
                    BigDecimal amount = entryentity.get(i).getBigDecimal("amount");
                    // Example: amount 1000 and promisrate 20 give 1 − 0.20 = 0.80 and a credit
                    // share of 800.
                    BigDecimal entry_amountofcredit = amount.multiply((new BigDecimal(1)).subtract(promisrate.multiply(new BigDecimal("0.01"))));
                    this.getModel().setValue("entry_amountofcredit", entry_amountofcredit, i);
                }
            } else {
                // Without a guarantee billing type the whole amount counts against credit, so each
                // row's credit equals its amount.
                for(int i = 0; i < entryentity.size(); ++i) {
                    BigDecimal amount = entryentity.get(i).getBigDecimal("amount");
                    this.getModel().setValue("entry_amountofcredit", amount, i);
                }
            }

        }
    }
    //根据第几行分录金额变化、更新该行未占用额度、存入保证金
    private void setSuretyAmount(int rowIndex) {
        // For a guarantee billing type, sets this row's surety to amount minus credit share. An
        // empty or zero credit share is replaced by amount × (1 − rate / 100) just for this
        // calculation. Any other billing type leaves the surety unchanged.
        String billingType = this.getModel().getDataEntity().getString("billingtype");
        if (EmptyUtil.isEmpty(billingType)) {
            return;
        }
        if (StringUtils.contains(billingType, "guarantee")) {
            BigDecimal promisrate = (BigDecimal)this.getModel().getValue("promisrate");
            BigDecimal amountOfCredit = (BigDecimal)this.getModel().getValue("entry_amountofcredit", rowIndex);
            BigDecimal entryAmount = (BigDecimal)this.getModel().getValue("amount", rowIndex);
            // Example: amount 1000, credit 0 and rate 30 compute a credit of 700 and a surety of
            // 300; with a stored credit of 600 the surety is 400.
            if(EmptyUtil.isEmpty(amountOfCredit)|| BigDecimal.ZERO.compareTo(amountOfCredit)==0){//此时amountOfCredit不一定被填充了，所以需要自己计算
                amountOfCredit = entryAmount.multiply((new BigDecimal(1)).subtract(promisrate.multiply(new BigDecimal("0.01"))));
            }
            BigDecimal suretyAmount = entryAmount.subtract(amountOfCredit);
            // skip keeps the surety write from running the range check and setCreditAmount again;
            // it is cleared explicitly in case an unchanged value produced no event.
            skip = true;
            this.getModel().setValue("entry_suretyamount", suretyAmount, rowIndex);
            skip = false;
        } else {
            return;
        }
    }

    /**
     * For a billing type containing "credit", sets this row's credit share to amount minus surety,
     * then re-sums creditamount over the valid rows. Other billing types change nothing.
     */
    private void setCreditAmount(int rowIndex) {
        String billingType = this.getModel().getDataEntity().getString("billingtype");
        if (EmptyUtil.isEmpty(billingType)) {
            return;
        }
        if (StringUtils.contains(billingType, "credit")) {
            BigDecimal entry_suretyamount = (BigDecimal)this.getModel().getValue("entry_suretyamount", rowIndex);
            BigDecimal entryAmount = (BigDecimal)this.getModel().getValue("amount", rowIndex);
            // Example: amount 1000 and surety 300 give a credit share of 700.
            BigDecimal amountOfCredit = entryAmount.subtract(entry_suretyamount);
            skip = true;
            this.getModel().setValue("entry_amountofcredit", amountOfCredit, rowIndex);
            skip = false;
            //重新计算汇总字段
            BigDecimal allAmountofcredit = this.getModel().getEntryEntity(ENTRY_ENTITY)
                    .stream().filter(o -> !o.getBoolean("invalid"))
                    .map(v -> v.getBigDecimal("entry_amountofcredit"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // This write is not skipped, so the creditamount branch checks the new sum against
            // amounttotal.
            this.getModel().setValue("creditamount", allAmountofcredit);
        } else {
            return;
        }
    }


    /**
     * Single-row version of fillEntryAmountofcredit, used when one row's amount changes: same
     * settlement-type gate and the same guarantee formula, applied only at rowindex. The write is
     * not skipped, so the entry_amountofcredit branch then re-sums creditamount.
     */
    private void fillEntryAmountofcreditByAmount(int rowindex) {
        // 银行承兑、商业承兑时，按开票方式重新填充指定分录的占用授信金额
        String billingType = this.getModel().getDataEntity().getString("billingtype");
        if (EmptyUtil.isEmpty(billingType)) return;
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        DynamicObject draftbilltype = (DynamicObject)this.getModel().getValue("draftbilltype");
        if (draftbilltype != null) {
            String settlementtype = draftbilltype.getString("settlementtype");
            if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue()) && !StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                return;
            }
            if (StringUtils.contains(billingType, "guarantee")) {
                BigDecimal promisrate = (BigDecimal)this.getModel().getValue("promisrate");
                BigDecimal amount = entryentity.get(rowindex).getBigDecimal("amount");
                BigDecimal entry_amountofcredit = amount.multiply((new BigDecimal(1)).subtract(promisrate.multiply(new BigDecimal("0.01"))));
                this.getModel().setValue("entry_amountofcredit", entry_amountofcredit, rowindex);
            } else {
                BigDecimal amount = entryentity.get(rowindex).getBigDecimal("amount");
                this.getModel().setValue("entry_amountofcredit", amount, rowindex);
            }

        }
    }


    /**
     * Copies the chosen drawer org's name and union_number into the current row's drawer bank
     * fields, or clears both when the org is removed.
     */
    private void drawerorgChange() {
        DynamicObject drawerorgDO = (DynamicObject)this.getModel().getValue("drawerorg");
        if (null != drawerorgDO) {
            this.getModel().setValue("drawerbankname", drawerorgDO.getString("name"));
            this.getModel().setValue("drawerbankno", drawerorgDO.getString("union_number"));
        } else {
            this.getModel().setValue("drawerbankname", null);
            this.getModel().setValue("drawerbankno", null);
        }

    }

    /**
     * Refills the current row's receiver fields after a receiver is picked. The old account, bank
     * and bank number are cleared first. For an employee, the default payee record fills them; for
     * an external supplier or customer, the default bank entry does. Internal suppliers or
     * customers and other receiver types get only the name.
     */
    private void receiverChange() {
        this.getModel().setValue("receiveraccount", (Object)null);
        this.getModel().setValue("receiverbank", (Object)null);
        this.getModel().setValue("receiverbankno", (Object)null);
        // Works on the grid's current row; the receiver is re-read from it rather than taken from
        // the change set.
        DynamicObject dataEntity= this.getModel().getEntryRowEntity(ENTRY_ENTITY,this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject receiverDO = dataEntity.getDynamicObject("receiver");
        if (EmptyUtil.isNoEmpty(receiverDO)) {
            this.getModel().setValue("receivername", receiverDO.getString("name"));
            String entityName = receiverDO.getDataEntityType().getName();
            DynamicObject innerOrg = null;
            //收款人为供应商、客户且为内部企业时，不带出默认银行账户
            if (!StringUtils.equals(entityName, "bd_supplier") && !StringUtils.equals(entityName, "bd_customer")) {
                // 职员取默认收款信息
                if (StringUtils.equals(entityName, "bos_user")) {
                    // Only a payee record flagged as default for this employee is used; with none,
                    // the three fields stay cleared.
                    DynamicObject payeerDO = TmcDataServiceHelper.loadSingle("er_payeer", "payerbank,payeraccount", new QFilter[]{new QFilter("payer.id", QCP.equals, receiverDO.getPkValue()), new QFilter("isdefault", QCP.equals, "1")});
                    if (EmptyUtil.isNoEmpty(payeerDO)) {
                        this.getModel().setValue("receiveraccount", payeerDO.getString("payeraccount"));
                        DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
                        this.getModel().setValue("receiverbank", payerbankDO.getPkValue());
                        DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(), payerbankDO.getDataEntityType().getName());
                        this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                    }
                }
            } else {
                // A supplier or customer that maps to an internal org gets no default bank, so the
                // user picks it through showBankInfo instead.
                innerOrg = BaseDataHelper.getInternalOrg(receiverDO);
                if (innerOrg == null) {
                    // Loads the receiver's bank entries with the default flag, account, bank and
                    // bank union number in one query.
                    DynamicObject bank = TmcDataServiceHelper.loadSingle(entityName, "entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.bank.union_number", new QFilter[]{new QFilter("id", QCP.equals, receiverDO.getPkValue())});
                    DynamicObjectCollection entryBanks = bank.getDynamicObjectCollection("entry_bank");

                    // Every entry flagged default writes the fields, so when several are flagged
                    // the last one in the list wins.
                    for (DynamicObject entryBank : entryBanks) {
                        Boolean isdefaultBank = entryBank.getBoolean("isdefault_bank");
                        if (isdefaultBank) {
                            String bankaccount = entryBank.getString("bankaccount");
                            DynamicObject bankDO = entryBank.getDynamicObject("bank");
                            //设置默认账号
                            this.getModel().setValue("receiveraccount", bankaccount);
                            if (!EmptyUtil.isEmpty(bankDO)) {
                                this.getModel().setValue("receiverbank", bankDO.getPkValue());
                                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(bankDO.getPkValue(), bankDO.getDataEntityType().getName());

                                if (!EmptyUtil.isEmpty(bdBebankDO)) {
                                    this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refills the current row's drawer account name, bank name and bank number after the drawer
     * account changes. Account maintenance records matched by bank account number come first; the
     * account's own bank, with the usual union-number fallback, is used when none match.
     */
    private void draweraccountChange(Object draftbilltype) {
        this.getModel().setValue("drawerbankname", (Object)null);
        this.getModel().setValue("drawerbankno", (Object)null);
        // The account is re-read from the current row, and the bank fields were cleared above even
        // if the account was removed.
        DynamicObject dataEntity= this.getModel().getEntryRowEntity(ENTRY_ENTITY,this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject drawerAccount = dataEntity.getDynamicObject("draweraccount");
        if (EmptyUtil.isNoEmpty(drawerAccount)) {
            this.getModel().setValue("draweraccountname", drawerAccount.getString("name"));
            // Without a draft type only the account name is filled and the bank fields stay empty.
            if(EmptyUtil.isEmpty(draftbilltype)) {
                return;
            }

            // Matches on the account number, so the first maintenance record with that number
            // supplies the bill bank.
            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", QCP.equals, drawerAccount.getString("bankaccountnumber"));
            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance", "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                accountmaintenances[0].getDynamicObject("billbank");
                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                    this.getModel().setValue("drawerbankname", accountmaintenances[0].getDynamicObject("billbank").getString("name"));
                }

                // The maintenance record's billbankname value goes into the bank-number field as
                // it is, even when billbank itself is empty.
                this.getModel().setValue("drawerbankno", accountmaintenances[0].getString("billbankname"));
                logger.info("PayableApplyBillBatchEdit accountmaintenances not empty,billbank is ："+accountmaintenances[0].getDynamicObject("billbank")+",billbankname is :"+accountmaintenances[0].getString("billbankname"));
            } else {
                // An account with no bank leaves both bank fields empty.
                if (EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank"))) {
                    return;
                }
                DynamicObject finOrgInfoDO = TmcDataServiceHelper.loadSingle(drawerAccount.getDynamicObject("bank").getPkValue(),"bd_finorginfo");
                this.getModel().setValue("drawerbankname", drawerAccount.getDynamicObject("bank").getString("name"));
                // Same order as for the acceptor account: financial org union_number, then branch
                // union_number, then branch number.
                if(finOrgInfoDO.getDynamicObject("bebank")==null){
                    this.getModel().setValue("drawerbankno", finOrgInfoDO.getString("union_number"));
                }else {
                    DynamicObject beBank = TmcDataServiceHelper.loadSingle(finOrgInfoDO.getDynamicObject("bebank").getPkValue(),"bd_bebank");
                    String union_number = beBank.getString("union_number");
                    if(StringUtils.isEmpty(union_number)){
                        this.getModel().setValue("drawerbankno", beBank.getString("number"));
                    }else {
                        this.getModel().setValue("drawerbankno", union_number);
                    }

                }
                logger.info("PayableApplyBillBatchEdit accountmaintenances is empty");
            }

        }
    }

    /**
     * Clears the drawer name, account, account name and bank fields on the current row, then walks
     * every row that has a drawer company. For each such row it writes that company's name, its
     * base currency and, for business acceptance, the acceptor company and name. Without a draft
     * type only the clearing happens.
     */
    private void companyChange(Object draftbilltype) {
        // These writes carry no row index, so they clear the current row; clearing draweraccount
        // also fires its change event.
        this.getModel().setValue("drawername", null);
        this.getModel().setValue("draweraccount", null);
        this.getModel().setValue("draweraccountname", null);
        this.getModel().setValue("drawerbankname", null);
        this.getModel().setValue("drawerbankno", null);
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            DynamicObject payableApplyBill = getModel().getDataEntity();
            DynamicObjectCollection entryentity= payableApplyBill.getDynamicObjectCollection("entryentity");
            // Each matching row writes to the current row and the header in turn, so the last row
            // with a drawer company leaves its values in place.
            for (DynamicObject entity : entryentity) {
                DynamicObject companyDO = entity.getDynamicObject("drawercompany");
                if(EmptyUtil.isNoEmpty(companyDO)){
                    this.getModel().setValue("drawername", companyDO.getString("name"));
                    // Under business acceptance the drawer company is also the acceptor, which in
                    // turn sets creditlimitcompany and clears any chosen credit limit.
                    if(StringUtils.equals(settlementtype,SettleMentTypeEnum.BUSINESS.getValue())){
                        this.getModel().setValue("acceptercompany", companyDO);
                        this.getModel().setValue("acceptername",companyDO.getString("name"));
                    }
                    // The primary key is cast to Long; an empty base currency keeps the currency
                    // already set.
                    DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long)companyDO.getPkValue());
                    if (!EmptyUtil.isEmpty(baseCurrency)) {
                        this.getModel().setValue("currency", baseCurrency.getPkValue());
                    }
                }
            }
        }


    }

    /**
     * Attaches the lookup hooks for company, drawer company, drawer account, receiver, receiver
     * bank, acceptor org and credit limit, the button hook for receiveraccount, and a click
     * listener for accepteraccount routed to click().
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.companyRegisterListener();
        this.drawerRegisterListener();
        this.draweraccountRegisterListener();
        this.receiveraccountRegisterListener();
        this.receiverbankRegisterListener();
        this.receiverRegisterListener();
        this.accepterFinOrgRegisterListener();
        this.creditlimitClick();

        // Makes clicks on accepteraccount reach click(), which opens the filtered acceptor-account
        // lookup.
        this.addClickListeners(new String[]{"accepteraccount"});
    }

    /**
     * Credit-limit lookups are routed to beforeF7Select, which validates the bill and prepares the
     * credit query; a missing control is skipped.
     */
    private void creditlimitClick(){
        logger.info("creditlimitClick is start that");
        BasedataEdit creditLimitEdit = (BasedataEdit)this.getControl("creditlimit");
        if(EmptyUtil.isNoEmpty(creditLimitEdit)){
            creditLimitEdit.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }
    /**
     * Collects every reason the credit-limit lookup cannot open yet: a row with no expiry date
     * (named from 1), a creditamount that is empty or zero, and a missing currency. The messages
     * are joined with no separator, and an empty result means the lookup may proceed.
     */
    private String creditLimitValidator(){
        StringBuilder message = new StringBuilder();
        DynamicObjectCollection entryentitys = getModel().getEntryEntity(ENTRY_ENTITY);
        if(EmptyUtil.isNoEmpty(entryentitys)){
            for (int i = 0; i < entryentitys.size(); i++) {
                DynamicObject entryentity = entryentitys.get(i);
                // Voided rows are checked too, so they also need an expiry date before a credit
                // limit can be chosen.
                if(EmptyUtil.isEmpty(entryentity.getDate("draftbillexpiredate"))){
                    message.append(ResManager.loadKDString("请先录入第 %s 行分录的票据到期日。", "PayableApplyBillBatchEdit_11_2", "tmc-cdm-formplugin", new Object[]{i + 1}));
                }

            }
        }
        // A credit amount of exactly zero counts as missing, just like an empty field.
        if (EmptyUtil.isEmpty(this.getModel().getValue("creditamount")) || ((BigDecimal)this.getModel().getValue("creditamount")).compareTo(BigDecimal.ZERO) == 0) {
            message.append(ResManager.loadKDString("请先录入分录的占用授信额度！", "PayableApplyBillBatchEdit_11", "tmc-cdm-formplugin", new Object[0]));
        }
        if (this.getModel().getValue("currency") == null) {
            message.append((new CdmBizResource()).getPbCurrencyChecknull());
        }

        return message.toString();
    }
    /**
     * The chosen acceptor org comes back through closedCallBack under "accepterfinorg", which sets
     * the field from the selected row's key.
     */
    private void accepterFinOrgRegisterListener() {
        BasedataEdit accepterFinOrg = this.getControl("accepterfinorg");
        accepterFinOrg.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "accepterfinorg"));
        });
    }

    /**
     * Limits the receiver lookup for organisation payees. The payee type is read once, when
     * listeners are registered, and captured by the listener, so the filter follows that value
     * rather than the one current when the lookup opens.
     */
    private void receiverRegisterListener() {
        if (this.getModel().getProperty("receiver") != null) {
            BasedataEdit receiver = (BasedataEdit)this.getControl("receiver");
            String payeetype = this.getModel().getValue("payeetype") == null ? "" : this.getModel().getValue("payeetype").toString();
            if (receiver != null) {
                receiver.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    // For organisation payees, a filter on fisbankroll "1" is added to the
                    // existing ones, and the orgFuncId custom parameter "08" is passed to the list
                    // as it is.
                    if (StringUtils.equals(payeetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                        QFilter filter = new QFilter("fisbankroll", QCP.equals, "1");
                        showParameter.setCustomParam("orgFuncId", "08");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                    }

                });
            }
        }

    }

    /**
     * Routes the receiver-bank selection to closedCallBack under "receiverbank", which also fills
     * the bank number.
     */
    private void receiverbankRegisterListener() {
        if (this.getModel().getProperty("receiverbank") != null) {
            BasedataEdit receiverbank = (BasedataEdit)this.getControl("receiverbank");
            if (receiverbank != null) {
                receiverbank.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "receiverbank");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * The button inside receiveraccount opens a bank-account list that depends on the receiver
     * type.
     */
    private void receiveraccountRegisterListener() {
        TextEdit receiveraccount = (TextEdit)this.getControl("receiveraccount");
        receiveraccount.addButtonClickListener(new ClickListener() {
            public void click(EventObject evt) {
                PayableApplyBillBatchEdit.this.showBankInfo();
            }
        });
    }

    /**
     * Writes lookup and dialog results back by action id: a credit-limit result as JSON, a chosen
     * start number, imported rows, and otherwise the first selected row of a list lookup for the
     * drawer, receiver, company or acceptor fields.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (StringUtils.equals("creditlimit", actionId)) {
            // A credit-limit result is only applied when the returned data is a string; closing
            // the lookup without a choice leaves the fields as they were.
            if (returnData instanceof String) {
                CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String)returnData, CreditLimitF7ResBean.class);
                Long creditLimitId = res.getCreditLimitId();
                // The credit limit is set first; being non-null, it leaves the linked credit
                // fields alone in its own change event.
                this.getModel().setValue("creditlimit", creditLimitId);//授信单据
                // The real business amount replaces creditamount and is then checked against
                // amounttotal by the creditamount branch.
                this.getModel().setValue("creditamount", res.getRealBizAmt());//实际占用授信金额
                this.getModel().setValue("creditcurrency", res.getTargetCurrencyId());//授信币种
                this.getModel().setValue("amountofcredit", res.getExchangeAmt());//实际授信金额/可用授信额度
            }
        } else if (StringUtils.equals("basedraftbillno", actionId) && null != returnData) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
            this.getModel().setValue("basedraftbillno", rows.get(0).getPrimaryKeyValue());//根据票号
        }else if(StringUtils.equals("cas_entryimport",actionId) && null != returnData){
            logger.info("EntryImport >> Data>> "+SerializationUtils.toJsonString(returnData));
            // The import data is expected as a map holding a rowDatas list; a null result skips
            // the import entirely.
            entryImportDataHandler((Map<String, Object>) returnData);
            this.getPageCache().remove("cdm_entryimportCache");
        }
        else {
            // All remaining action ids expect a list selection, and only its first row is used.
            ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
            if (rows != null) {
                ListSelectedRow row = rows.get(0);
                if (EmptyUtil.isNoEmpty(row)) {
                    switch(actionId) {
                        case "drawercompany":
                            drawercompanyCloseCallback(row);
                            break;
                        case "draweraccount":
                            draweraccountCloseCallback(row);
                            break;
                        case "receiveraccount":
                            this.receiveraccountCloseCallback(row, "receiver", "receiveraccount");
                            break;
                        case "receiverbank":
                            this.receiverbankCloseCallback(row);
                            break;
                        case "company":
                            this.companyCloseCallBack(row);
                            break;
                        // The last case needs no break because nothing follows it.
                        case "accepterfinorg":
                            this.getModel().setValue("accepterfinorg", row.getPrimaryKeyValue());
                    }
                }
            }
        }

    }

    /**
     * Sets the applying company from the selected row and switches the currency to that company's
     * base currency, when one exists.
     */
    private void companyCloseCallBack(ListSelectedRow row) {
        this.getModel().setValue("company", row.getPrimaryKeyValue());
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long)row.getPrimaryKeyValue());
        if (!EmptyUtil.isEmpty(baseCurrency)) {
            this.getModel().setValue("currency", baseCurrency.getPkValue());//组织切换，币种相应切换
        }

    }

    /**
     * Sets the current row's receiver bank and reloads it as bd_beBank to fill the bank number; an
     * unknown bank leaves the old number.
     */
    private void receiverbankCloseCallback(ListSelectedRow row) {
        this.getModel().setValue("receiverbank", row.getPrimaryKeyValue());
        DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_bebank");
        if(EmptyUtil.isNoEmpty(bdBebankDO)){
            this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));

        }
    }

    /**
     * The drawer name comes from the selected row's display name, not from a reload of the
     * organisation.
     */
    private void drawercompanyCloseCallback(ListSelectedRow row) {
        this.getModel().setValue("drawercompany", row.getPrimaryKeyValue());
        this.getModel().setValue("drawername", row.getName());
    }

    /**
     * The account number is written as the account name first; setting draweraccount then fires
     * draweraccountChange, which overwrites the name with the account's own name.
     */
    private void draweraccountCloseCallback(ListSelectedRow row) {
        this.getModel().setValue("draweraccountname", row.getNumber());
        this.getModel().setValue("draweraccount", row.getPrimaryKeyValue());

    }

    /**
     * Applies a bank account picked from showBankInfo's list to the current row. Suppliers or
     * customers with no internal org, or internal ones when the applying company is also internal,
     * are resolved through their own bank entries. Employees use the payee record, and everything
     * else uses the selected account-bank record.
     */
    private void receiveraccountCloseCallback(ListSelectedRow row, String user, String account) {
        // For supplier and customer lists the picked row is a bank entry, so its entry key
        // identifies the account.
        Object entryKey = row.getEntryPrimaryKeyValue();
        //从当前行分录取收款人
        DynamicObject dataEntity= this.getModel().getEntryRowEntity(ENTRY_ENTITY,this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject receiver = dataEntity.getDynamicObject(user);
        // The receiver must already be set, as it is dereferenced directly; showBankInfo only
        // opens the list when it is.
        String entityName = receiver.getDataEntityType().getName();
        DynamicObject innerOrg = null;
        boolean isInternalOrg = false;
        // The internal-org checks run only for suppliers and customers; the applying company is
        // checked only when filling the receiver.
        if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
            innerOrg = BaseDataHelper.getInternalOrg(receiver);
            IDataModel model = this.getModel();
            DynamicObject draftTradeBill = model.getDataEntity();
            //收款人时，判断申请公司是否为内部组织
            if (user.equalsIgnoreCase("receiver")) {
                isInternalOrg = BaseDataHelper.isInternalOrg(draftTradeBill.getDynamicObject("company"));
            }
        }

        // False only for a supplier or customer with no internal org, which goes to the else
        // branch below.
        if (!StringUtils.equals(entityName, "bd_supplier") && !StringUtils.equals(entityName, "bd_customer") || innerOrg != null) {
            // Internal supplier or customer with an internal applying company: the list came from
            // the supplier or customer's own bank entries.
            if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) && innerOrg != null && isInternalOrg) {
                this.dealSupplierOrCustomer(user, account, entryKey, receiver);
            } else if (StringUtils.equals(entityName, "bos_user")) {
                this.getModel().setValue(account, row.getNumber());
                if (user.equalsIgnoreCase("receiver")) {
                    this.fillUserData(row);
                }
            } else {
                // Organisations, and internal suppliers or customers picked while the company is
                // external, come from the account-bank list, so the row number is the account.
                this.getModel().setValue(account, row.getNumber());


                if (user.equalsIgnoreCase("receiver")) {
                    this.fillOther(row);
                }
            }
        } else {
            // External supplier or customer: the account is taken from the matching bank entry.
            this.dealSupplierOrCustomer(user, account, entryKey, receiver);
        }
    }

    /**
     * Loads the picked account-bank record, fills the bank number from its bank's union_number and
     * sets the receiver bank to that bank's linked branch, or clears it when there is none. A
     * record without a bank changes nothing.
     */
    private void fillOther(ListSelectedRow row) {
        DynamicObject accountbanksDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_accountbanks");
        if (!EmptyUtil.isEmpty(accountbanksDO)) {
            DynamicObject bankDO = accountbanksDO.getDynamicObject("bank");
            if (!EmptyUtil.isEmpty(bankDO)) {
                this.getModel().setValue("receiverbankno", bankDO.getString("union_number"));
                DynamicObject bebankDO = bankDO.getDynamicObject("bebank");
                if (!EmptyUtil.isEmpty(bebankDO)) {
                    this.getModel().setValue("receiverbank", bebankDO.getPkValue());
                } else {
                    this.getModel().setValue("receiverbank", null);
                }
            }
        }

    }

    /**
     * Loads the picked payee record and copies its bank and that bank's union_number to the
     * current row; the payee bank must be set, as it is dereferenced directly.
     */
    private void fillUserData(ListSelectedRow row) {
        DynamicObject payeerDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "er_payeer");
        if (EmptyUtil.isNoEmpty(payeerDO)) {
            DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
            this.getModel().setValue("receiverbank", payerbankDO);
            DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(), payerbankDO.getDataEntityType().getName());
            this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }

    }

    /**
     * Sets the receiver bank from a supplier or customer bank entry, null included, and fills the
     * bank number only when a bank is present.
     */
    private void fillSupplierOrCustomer(DynamicObject entry) {
        this.getModel().setValue("receiverbank", entry.getDynamicObject("bank"));
        if (EmptyUtil.isNoEmpty(entry.getDynamicObject("bank"))) {

            DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(entry.getDynamicObject("bank").getPkValue(), entry.getDynamicObject("bank").getDataEntityType().getName());
            this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));

        }

    }

    /**
     * Routes the company selection to closedCallBack under "company", which also switches the
     * currency.
     */
    private void companyRegisterListener() {
        if (this.getModel().getProperty("company") != null) {
            BasedataEdit company = (BasedataEdit)this.getControl("company");
            if (company != null) {
                company.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "company");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }

    }

    /**
     * Limits the drawer-company lookup to organisations the current user is authorised for in this
     * app and entity, through the range custom parameter; the fixed permission string is passed to
     * the helper unchanged.
     */
    private void drawerRegisterListener() {
        if(this.getModel().getProperty("drawercompany") != null) {
            BasedataEdit company = (BasedataEdit)this.getControl("drawercompany");
            if(company != null) {
                company.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    Long userPK = RequestContext.get().getCurrUserId();
                    String appId = this.getView().getFormShowParameter().getAppId();
                    String dataEntityName = this.getModel().getDataEntityType().getName();
                    // The list is computed each time the lookup opens, so permission changes take
                    // effect without reopening the form.
                    List<Long> orgIdSet = TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, dataEntityName, "47150e89000000ac");
                    showParameter.setCustomParam("range", orgIdSet);
                    CloseCallBack closeCallBack = new CloseCallBack(this, "drawercompany");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }

    }

    /**
     * Narrows the drawer-account lookup to normal accounts of the current row's drawer company and
     * always excludes virtual accounts. The selection returns through closedCallBack under
     * "draweraccount".
     */
    private void draweraccountRegisterListener() {
        if (this.getModel().getProperty("draweraccount") != null) {
            BasedataEdit draweraccount = (BasedataEdit)this.getControl("draweraccount");
            if (draweraccount != null) {
                draweraccount.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
                    DynamicObject dataEntity= this.getModel().getEntryRowEntity(ENTRY_ENTITY,this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                    DynamicObject drawercompanyDO = dataEntity.getDynamicObject("drawercompany");
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    if (EmptyUtil.isNoEmpty(drawercompanyDO)) {
                        // A drawer company with a null key falls back to the applying company's
                        // id.
                        long orgID = drawercompanyDO.getPkValue() == null ? Long.parseLong(companyDO.getPkValue().toString()) : Long.parseLong(drawercompanyDO.getPkValue().toString());
                        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
                        QFilter statusFilter = new QFilter("acctstatus", QCP.equals, "normal");//有效的
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        // The existing filters are cleared first, so only the organisation and
                        // status filters apply when a drawer company exists.
                        qfilter.clear();
                        qfilter.add(filter);
                        qfilter.add(statusFilter);
                    }
                    // Added in every case, so virtual accounts stay hidden even without a drawer
                    // company.
                    showParameter.getListFilterParameter().getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                    CloseCallBack closeCallBack = new CloseCallBack(this, "draweraccount");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }

    }

    /*去选择收款人将所选信息展现*/
    private void showBankInfo() {
        // Opens a bank-account list for the current row's receiver and picks the list by receiver
        // type. Suppliers and customers use their own bank entries unless they map to an internal
        // org while the applying company is external, in which case that org's account banks are
        // shown. Without a receiver, a tip asks for one.
        DynamicObject draftTradeBill = this.getModel().getEntryRowEntity(ENTRY_ENTITY,this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject receiver = draftTradeBill.getDynamicObject("receiver");
        if (EmptyUtil.isNoEmpty(receiver)) {
            String receiverEntityType = receiver.getDataEntityType().getName();
            Object receiverId = receiver.getPkValue();
            Object innerOrgId = null;
            // An external supplier or customer with no bank entries gets a tip and no list.
            if (StringUtils.equals(receiverEntityType, "bd_supplier") || StringUtils.equals(receiverEntityType, "bd_customer")) {
                DynamicObject innerOrg = BaseDataHelper.getInternalOrg(receiver);
                if (innerOrg == null) {
                    QFilter qFilter = new QFilter("id", QCP.equals, receiverId);
                    DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(receiverEntityType, "entry_bank", qFilter.toArray());
                    if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                        this.getView().showTipNotification((new CdmBizResource()).getTipCsNull());
                        return;
                    }
                } else {
                    innerOrgId = innerOrg.getPkValue();
                }
            }

            ListShowParameter lsp = new ListShowParameter();
            // Decides, for internal suppliers and customers, whether their own bank entries or the
            // internal org's account banks are listed.
            boolean isInternalOrg = BaseDataHelper.isInternalOrg(this.getModel().getDataEntity().getDynamicObject("company"));
            // A receiver type outside these four cases keeps the empty list parameter created
            // above and shows it as is.
            switch(receiverEntityType) {
                case "bd_supplier":
                    if (innerOrgId != null) {
                        if (isInternalOrg) {
                            lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                        } else {
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                        }
                    } else {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                    }
                    break;
                case "bd_customer":
                    if (innerOrgId != null) {
                        if (isInternalOrg) {
                            lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(receiverId);
                        } else {
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                        }
                    } else {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(receiverId);
                    }
                    break;
                case "bos_org":
                    lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(receiverId);
                    break;
                case "bos_user":
                    lsp = ListConstructorHelper.getPayeerInfoShowParameter(receiverId);
            }

            if (lsp != null) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "receiveraccount");
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
            }
        } else {
            // A payee type of "other" means a typed receiver name, so no tip is shown; a null or
            // any other type shows the tip.
            Object payeetypeObj = draftTradeBill.getString("payeetype");
            if (null != payeetypeObj) {
                String payeetype = payeetypeObj.toString();
                if (!StringUtils.equals(payeetype, PayeeTypeEnum.OTHER.getValue())) {
                    this.switchPromiser("receiver");
                }
            } else {
                this.switchPromiser("receiver");
            }
        }

    }

    /* 响应收款人账户 'please select' 的前台提示*/
    private void switchPromiser(String accountName) {
        // Only "receiver" shows the tip; any other name falls into the empty default and does
        // nothing.
        switch(accountName) {
            case "receiver":
                this.getView().showTipNotification(new CdmBizResource().getTipReceiverShort());
            default:
        }
    }

    /**
     * 将导入的数据插入到分录中
     *
     * @param returnData 行数据
     */
    private void entryImportDataHandler(Map<String, Object> returnData){
        // Removes rows with no amount, then adds one row per imported record through the newentry
        // operation and fills it field by field. A record that throws a KDBizException is logged,
        // its row is removed at the end, and one message lists every failure.
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Integer> deleteList = new ArrayList<>(10);
        // Rows whose amount is null or empty are collected first and deleted in one call, so
        // indexes stay valid while collecting.
        for(int i=0;i<entryEntitys.size();i++) {
            DynamicObject entrydy = entryEntitys.get(i);
            if(EmptyUtil.isEmpty(entrydy.getBigDecimal("amount"))){
                deleteList.add(i);
            }
        }
        int[] emptyRows = new int[deleteList.size()];
        for(int k=0;k<deleteList.size();k++){
            emptyRows[k]=deleteList.get(k).intValue();
        }
        this.getModel().deleteEntryRows(ENTRY_ENTITY,emptyRows);
        this.getView().updateView(ENTRY_ENTITY);

        // The same list is reused to hold the indexes of rows that fail during import.
        deleteList.clear();
        List<Map<String,String>> rowDatas = (List<Map<String,String>>)returnData.get("rowDatas");
        StringBuilder errorInfo = new StringBuilder(); //校验不通过提示信息
        boolean isdelete = false;
        // dealRow is incremented before each record is handled, so the first record is reported
        // with the number 5.
        int dealRow = 4;//导入的第一行为第5行
        for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
            Map<String,String> row = rowDatas.get(rowNum);//每一行数据
            // newentry also runs the afterDoOperation defaults for the added row before imported
            // values are written over them.
            this.getView().invokeOperation("newentry");//新增分录
            // The added row is the current row, so writes without an index in the linked handlers
            // also land on it.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            dealRow++;//处理的当前行
            try {
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    String key = entry.getKey();//PROP
                    String value = entry.getValue();//VALUE

                    //为空时不做处理
                    if(value==null||CasHelper.isEmpty(value)){
                        // An empty entryentity_id is skipped because the row gets its own id;
                        // other empty values go on to the switch unless handled below.
                        if("entryentity_id".equals(key)){//设置了自增长编码
                            continue;
                        }else if ("drawercompany.number".equals(key)||"drawercompany.name".equals(key)){//出票企业为空且结算方式非支票时取申请公司
                            String drawercompanyNumber = row.get("drawercompany.number");
                            String drawercompanyName = row.get("drawercompany.name");
                            // Only when both drawer company columns are empty, and the type is not
                            // cheque, does the row take the applying company; one filled column is
                            // handled by its own case. A missing draft type would throw here.
                            if(EmptyUtil.isEmpty(drawercompanyNumber)&&EmptyUtil.isEmpty(drawercompanyName)) {
                                DynamicObject draftTypeDy = (DynamicObject) this.getModel().getValue("draftbilltype");
                                String settlementtype = draftTypeDy.getString("settlementtype");
                                if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                                    Object company = this.getModel().getValue("company");
                                    if (null != company) {
                                        DynamicObject companyDy = (DynamicObject) company;
                                        this.getModel().setValue("drawercompany", companyDy.getLong("id"), rowIndex);
                                        this.getModel().setValue("drawername", companyDy.getString("name"), rowIndex);
                                    }
                                }
                                continue;
                            }
                        }
                    }
                    // Each column key selects how its text is resolved; lookups that find nothing
                    // leave the field untouched rather than failing the row.
                    switch (key){
                        //出票人账号
                        case "draweraccount.bankaccountnumber":
                            // The drawer account is looked up by bank account number; with no
                            // match, null is written and the row's account is cleared.
                            QFilter qFilter = new QFilter("bankaccountnumber", QCP.equals, value);
                            DynamicObject drawerAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id,name,bank,bankaccountnumber", new QFilter[]{qFilter});
                            this.getModel().setValue("draweraccount", drawerAccount, rowIndex);
                            break;
                        //出票人账户编码
                        case "draweraccount.number":
                            QFilter qFilterNumber = new QFilter("number", QCP.equals, value);
                            DynamicObject drawerAccountByNum = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id,name,bank,bankaccountnumber", new QFilter[]{qFilterNumber});
                            this.getModel().setValue("draweraccount", drawerAccountByNum, rowIndex);
                            break;
                        // The payee type column holds a display name that getPayRecType maps to an
                        // entity key; skip keeps the payeetype handler from clearing receiver
                        // fields already imported.
                        case "payeetype":
                            String payType = row.get("payeetype");
                            String payeetype = getPayRecType(payType);
                            skip = true;//跳过由此触发的联动
                            this.getModel().setValue(key,payeetype , rowIndex);
                            break;
                        // receivertype is filled from the payeetype column, not from its own
                        // value.
                        case "receivertype":
                            String recTypeStr = row.get("payeetype");//名称转枚举
                            String recTypeEm = getPayRecType(recTypeStr);
                            this.getModel().setValue(key, recTypeEm, rowIndex);
                            break;
                        //收款单位-名称
                        case "receivername":
                        // The receiver is found by name in the entity named by the mapped payee
                        // type; an empty or "other" type skips the lookup.
                        case "receiver.name":
                            //校验是否存在收款单位
                            String recType =  row.get("payeetype");//收款人，收款类型
                            String payeetypeStr = getPayRecType(recType);
                            String errorMessage = "";
                            if (!(EmptyUtil.isEmpty(payeetypeStr) || "other".equals(payeetypeStr))) {
                                if (!EmptyUtil.isEmpty(value)) {
                                    QFilter nameFilter = new QFilter("name", QCP.equals, value);
                                    DynamicObject receiver = TmcDataServiceHelper.loadSingle(payeetypeStr, "id,name,number", new QFilter[]{nameFilter});
                                    if (!EmptyUtil.isEmpty(receiver)) {
                                        //结算方式非支票且收款单位为供应商或客户时，校验组织授权
                                        DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
                                        if(companyDO!=null){
                                            Object draftbilltype = this.getModel().getValue("draftbilltype");
                                            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
                                            String settlementtype = draftbilltypeDO.getString("settlementtype");
                                            // For supplier or customer payees on non-cheque bills,
                                            // the org used for the authorisation check is chosen
                                            // in this order: the drawer company by number, then by
                                            // name, then the header company (also when the given
                                            // drawer company is not found).
                                            if(!StringUtils.equals(settlementtype,SettleMentTypeEnum.CHECK.getValue()) && ( payeetypeStr.equals("bd_supplier") || payeetypeStr.equals("bd_customer")) ){
                                                // checkId starts at zero but is always reassigned by
                                                // one of the three branches below.
                                                long checkId = 0;//校验授权的id
                                                DynamicObject drawerCompany = null;
                                                //优先根据出票企业
                                                if(row.containsKey("drawercompany.number")&&null!= row.get("drawercompany.number")&&!"".equals(row.get("drawercompany.number"))){
                                                    String drawerCompanyNum = row.get("drawercompany.number");
                                                    drawerCompany = TmcDataServiceHelper.loadSingle("bos_org","id,name",new QFilter[]{new QFilter("number",QCP.equals,drawerCompanyNum)});
                                                    checkId=drawerCompany == null ? companyDO.getLong("id") : drawerCompany.getLong("id");
                                                }else if(row.containsKey("drawercompany.name")&&null!= row.get("drawercompany.name")&&!"".equals(row.get("drawercompany.name"))){
                                                    String drawerCompanyName = row.get("drawercompany.name");
                                                    drawerCompany = TmcDataServiceHelper.loadSingle("bos_org","id,name",new QFilter[]{new QFilter("name",QCP.equals,drawerCompanyName)});
                                                    checkId=drawerCompany == null ? companyDO.getLong("id") : drawerCompany.getLong("id");
                                                }else {
                                                    checkId=companyDO.getLong("id");
                                                }
                                                // A failed authorisation check is expected to throw,
                                                // which the catch below turns into a row error and a
                                                // removed row.
                                                BaseDataHelper.checkCustomerOrSupplyAuth("PayableApply",payeetypeStr, receiver.getLong("id"), checkId);
                                            }
                                        }

                                        // receivertype is written before receiver, and the
                                        // receiver write is skipped, so receiverChange does not
                                        // clear fields imported from other columns.
                                        this.getModel().setValue("receivertype", payeetypeStr, rowIndex);
                                        skip = true;
                                        this.getModel().setValue("receiver", receiver.getPkValue(), rowIndex);
                                        skip = false;
                                        this.getModel().setValue("receivername", receiver.get("name"), rowIndex);
                                    }
                                }
                            }
                            break;

                        //收款单位-编码
                        case "receiver.number":
                            String recTypeNum = row.get("payeetype");//收款类型
                            String rectypeStr = getPayRecType(recTypeNum);
                            //校验是否存在收款单位
                            if (!(EmptyUtil.isEmpty(rectypeStr) || "other".equals(rectypeStr))) {
                                if (!EmptyUtil.isEmpty(value)) {
                                    QFilter qFilterRecNum = new QFilter("number", QCP.equals, value);
                                    DynamicObject recOrg = TmcDataServiceHelper.loadSingle(rectypeStr, "id,name", new QFilter[]{qFilterRecNum});
                                    if (!EmptyUtil.isEmpty(recOrg)) {
                                        this.getModel().setValue("receivertype", rectypeStr, rowIndex);
                                        skip = true;//跳过由此触发的联动
                                        this.getModel().setValue("receiver", recOrg.getPkValue(), rowIndex);
                                        skip = false;
                                        this.getModel().setValue("receivername", recOrg.get("name"), rowIndex);
                                    }
                                }
                            }
                            break;
                        // Receiver banks are matched by number in bd_bebank under either column
                        // key.
                        case "receiverbank.number"://收款银行编码
                        case "receiverbank"://收款银行编码
                            QFilter qFilterRecBankNum = new QFilter("number", QCP.equals, value);
                            DynamicObject revBank = TmcDataServiceHelper.loadSingle("bd_bebank", "id,name", new QFilter[]{qFilterRecBankNum});
                            if (!EmptyUtil.isEmpty(revBank)) {
                                this.getModel().setValue("receiverbank", revBank.getPkValue(), rowIndex);
                            }
                            break;

                        // The drawer bank number column is ignored; it is filled from the drawer
                        // account instead.
                        case "drawerbankno":
                            break;
                        case "drawerorg.number":
                            QFilter qFilterDrawerOrgNum = new QFilter("number", QCP.equals, value);
                            DynamicObject drawerOrg = TmcDataServiceHelper.loadSingle("bd_finorginfo", "id,name", new QFilter[]{qFilterDrawerOrgNum});
                            if (!EmptyUtil.isEmpty(drawerOrg)) {
                                this.getModel().setValue("drawerorg", drawerOrg.getPkValue(), rowIndex);
                            }
                            break;
                        // The drawer company is matched by number or name in bos_org depending on
                        // the column, and the drawer name comes from the match.
                        case "drawercompany.number": //出票企业 编码
                        case "drawercompany.name": //出票企业 名称
                            QFilter qFilterDrawerCompanyNum;
                            if (key.equals("drawercompany.number")) {
                                qFilterDrawerCompanyNum = new QFilter("number", QCP.equals, value);
                            } else {
                                qFilterDrawerCompanyNum = new QFilter("name", QCP.equals, value);
                            }

                            DynamicObject drawerCompany = TmcDataServiceHelper.loadSingle("bos_org", "id,name", new QFilter[]{qFilterDrawerCompanyNum});
                            if (!EmptyUtil.isEmpty(drawerCompany)) {
                                this.getModel().setValue("drawercompany", drawerCompany.getPkValue(), rowIndex);
                                this.getModel().setValue("drawername", drawerCompany.getString("name"), rowIndex);
                            }
                            break;
                        // Other keys are written as raw strings to the row only when they name a
                        // property of this entry grid; header fields and unknown keys are ignored.
                        default:
                            //处理实体属性。
                            IDataEntityProperty property = this.getModel().getProperty(key);//使用“key”获取属性
                            if(property == null){
                                continue;
                            }
                            String entityName = property.getParent().getName();//通过属性获取实体
                            if("entryentity".equals(entityName)){
                                this.getModel().setValue(key,value,rowIndex);
                            }
                            break;
                    }
                }
                if(isdelete){
                    throw new KDBizException(errorInfo.toString());
                }
            //捕获异常，记录错误信息并删除该行
            } catch (KDBizException bizExp) {
                // Only business exceptions are caught; any other exception ends the whole import
                // with the rows added so far left in place.
                logger.info("EntryImport >> data >> "+bizExp);
                errorInfo.append(ResManager.loadKDString("第", "PayableApplyBillBatchEdit_17", "tmc-cdm-formplugin", new Object[0])).append(dealRow)
                        .append(ResManager.loadKDString("行：", "PayableApplyBillBatchEdit_18", "tmc-cdm-formplugin", new Object[0])).append(bizExp.getMessage())
                        .append("\r\n");
                // The index is kept and the row stays until the loop ends, so indexes recorded for
                // later failures remain valid.
                deleteList.add(rowIndex);
            }
        }
        // Rows are only deleted when at least one error message was collected.
        if (!CasHelper.isEmpty(errorInfo.toString())) {
            int[] failedRows = new int[deleteList.size()];
            for (int k = 0; k < deleteList.size(); k++) {
                failedRows[k] = deleteList.get(k);
            }
            // All failed rows are deleted in one call, then the combined messages are shown.
            this.getModel().deleteEntryRows(ENTRY_ENTITY, failedRows);
            this.getView().showMessage(ResManager.loadKDString("数据导入异常, 提示信息如下!", "PayableApplyBillBatchEdit_2", "tmc-cdm-formplugin", new Object[0]),errorInfo.toString(),MessageTypes.Default);

        }
    }

    /**
     * 将企业 供应商 客户 职员 业务单元 枚举化
     * @return payeetype
     */
    private String getPayRecType(String value){
        String payeetype;
        // Matches the localised display names of the payee types, so the imported text must use
        // the labels of the current language.
        if(ResManager.loadKDString("公司", "PayableApplyBillBatchEdit_9", "tmc-cdm-formplugin", new Object[0]).equals(value)) {
            payeetype = "bos_org";
        } else if(ResManager.loadKDString("供应商", "PayableApplyBillBatchEdit_5", "tmc-cdm-formplugin", new Object[0]).equals(value)) {
            payeetype = "bd_supplier";
        } else if(ResManager.loadKDString("客户", "PayableApplyBillBatchEdit_10", "tmc-cdm-formplugin", new Object[0]).equals(value)) {
            payeetype = "bd_customer";
        } else if(ResManager.loadKDString("职员", "PayableApplyBillBatchEdit_7", "tmc-cdm-formplugin", new Object[0]).equals(value)) {
            payeetype = "bos_user";
        } else if(ResManager.loadKDString("业务单元", "PayableApplyBillBatchEdit_8", "tmc-cdm-formplugin", new Object[0]).equals(value)) {
            payeetype = "bos_org";
        }else {
            // Both company and business unit map to bos_org; any other text, null included, maps
            // to "other".
            payeetype = "other";
        }
        return payeetype;
    }


    /**
     * Adding or deleting a row keeps the header count equal to the number of rows.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        this.updateCountBalanceAmt();
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        this.updateCountBalanceAmt();
    }

    private void updateCountBalanceAmt() {
        // The model cache is updated first, so the row count includes the change that raised the
        // event.
        this.getModel().updateCache();
        this.getModel().setValue("count", this.getModel().getEntryRowCount(ENTRY_ENTITY));
    }

    /**
     * Loads the receiver's record that contains the picked bank entry, finds that entry by its
     * key, writes its bank account to the account field and, when filling the receiver, its bank
     * and bank number. With no matching record or entry nothing is written.
     */
    private void dealSupplierOrCustomer(String user, String account, Object entryKey, DynamicObject receiver) {
        DynamicObject bank = TmcDataServiceHelper.loadSingle(receiver.getDataEntityType().getName(), "bankaccount,bank", new QFilter[]{new QFilter("entry_bank.id", QCP.equals, entryKey)});
        if (!EmptyUtil.isEmpty(bank)) {
            DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
            if (!EmptyUtil.isEmpty(entryBank)) {
                Iterator iterator = entryBank.iterator();

                DynamicObject entry;
                // Walks the entries until one's key equals entryKey and returns as soon as the
                // list runs out without a match.
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    entry = (DynamicObject)iterator.next();
                } while(! entry.getPkValue().equals(entryKey));

                this.getModel().setValue(account, entry.getString("bankaccount"));
                if (user.equalsIgnoreCase("receiver")) {
                    this.fillSupplierOrCustomer(entry);
                }
            }
        }

    }

    /**
     * Runs before the credit-limit lookup opens. It checks the bill, gives a new bill an id, and
     * fills a CreditLimitUseBean with org, currency, credit institution, credit type, amounts and
     * date range. Any missing input shows a tip and cancels the lookup.
     */
    private void beforeF7Select(BeforeF7SelectEvent evt) {
        // A non-empty message lists every missing input at once, and nothing else is checked.
        String message = this.creditLimitValidator();
        if (EmptyUtil.isNoEmpty(message)) {
            this.getView().showErrorNotification(message);
            evt.setCancel(true);
            return;
        }

        CreditLimitUseBean useBean = new CreditLimitUseBean();
        Long id = (Long)this.getModel().getValue("id");
        // A new bill gets a database id now, so credit usage can reference it before the first
        // save; the id is written back to the model.
        if (id == null || id.equals(0L)) {
            id = DB.genLongId(this.getModel().getDataEntityType().getAlias());
            this.getModel().setValue("id", id);
        }

        useBean.setPkId(id);
        useBean.setBillNo((String)this.getModel().getValue("billno"));
        useBean.setEntityName("cdm_payablebill_ap_manual");
        // The company must be set, as its key is cast directly; the validator has already checked
        // the currency.
        useBean.setOrgId((Long)((DynamicObject)this.getModel().getValue("company")).getPkValue());
        useBean.setCurrencyId((Long)((DynamicObject)this.getModel().getValue("currency")).getPkValue());
        DynamicObject draftbilltype = this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            String settlementType = draftbilltype.getString("settlementtype");
            // Bank acceptance uses the credit-limit org as a financial institution.
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                DynamicObject creditlimitorg = this.getModel().getDataEntity().getDynamicObject("creditlimitorg");
                if (EmptyUtil.isEmpty(creditlimitorg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写授信机构。", "PayableApplyBillBatchEdit_12", "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                useBean.setFinOrgId(creditlimitorg.getLong("id"));
                useBean.setCreditFinType("bd_finorginfo");
            } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                // Business acceptance with internal credit uses the credit-limit company as an
                // organisation.
                boolean innerCreditLimit = (boolean)this.getModel().getValue("innercreditlimit");
                if (innerCreditLimit) {
                    DynamicObject creditlimitcompany = this.getModel().getDataEntity().getDynamicObject("creditlimitcompany");
                    if (EmptyUtil.isEmpty(creditlimitcompany)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先填写授信机构。", "PayableApplyBillBatchEdit_12", "tmc-cdm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    useBean.setFinOrgId(creditlimitcompany.getLong("id"));
                    useBean.setCreditFinType("bos_org");
                } else {
                    DynamicObjectCollection entryentitys = getModel().getEntryEntity(ENTRY_ENTITY);
                    // External business credit needs at least one row to take the drawer bank
                    // from.
                    if (!EmptyUtil.isNoEmpty(entryentitys)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先填写出票人开户银行。", "PayableApplyBillBatchEdit_13", "tmc-cdm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    // Every row must name a drawer bank, and all the names must match.
                    Set<String> drawerBankNameSet = new HashSet(8);
                    for (DynamicObject entryentity:entryentitys) {
                        String drawerBankName = entryentity.getString("drawerbankname");
                        if (EmptyUtil.isEmpty(drawerBankName)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先填写出票人开户银行。", "PayableApplyBillBatchEdit_13", "tmc-cdm-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                        drawerBankNameSet.add(drawerBankName);
                    }
                    // Example: two rows whose banks have different names give a set of two and
                    // cancel the lookup.
                    if (EmptyUtil.isNoEmpty(drawerBankNameSet) && drawerBankNameSet.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("分录的出票人开户银行不一致。", "PayableApplyBillBatchEdit_14", "tmc-cdm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    // The institution is the first row's drawer account bank; without an account,
                    // no institution is set.
                    DynamicObject drawerAccount = entryentitys.get(0).getDynamicObject("draweraccount");
                    if (EmptyUtil.isNoEmpty(drawerAccount)) {
                        DynamicObject bank = drawerAccount.getDynamicObject("bank");
                        useBean.setFinOrgId(bank.getLong("id"));
                        useBean.setCreditFinType("bd_finorginfo");
                    }
                }
            }

            // The draft type's credit type is used when present; otherwise the first comprehensive
            // credit type found is used.
            DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
            if (EmptyUtil.isNoEmpty(credittypeDO)) {
                useBean.setCreditTypeId((Long)credittypeDO.getPkValue());
            } else {
                DynamicObject creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive", new QFilter[]{new QFilter("iscomprehensive", QCP.equals, "1")});
                useBean.setCreditTypeId((Long)creditType.getPkValue());
            }
        }

        // The draft type name is passed as the credit variety, or null without a type.
        useBean.setCreditVariety(draftbilltype == null ? null : draftbilltype.getString("name"));
        Date bizdate = (Date)this.getModel().getValue("bizdate");
        // The business amount is the summed credit share, and the maximum is the bill total.
        useBean.setBizAmt((BigDecimal)this.getModel().getValue("creditamount"));
        useBean.setMaxAmt((BigDecimal)this.getModel().getValue("amounttotal"));
        useBean.setStartDate(bizdate);
        DynamicObjectCollection entitys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        Date draftbillexpiredate = null;
        // With one row, that row's expiry date is used unless it is voided; a single voided row
        // leaves the date null.
        if(entitys.size()==1){
            boolean invalid = entitys.get(0).getBoolean("invalid");
            if(!invalid){
                draftbillexpiredate = entitys.get(0).getDate("draftbillexpiredate");
            }
        }else {
            //票据最大到期日（单据最大到期日）
            Optional<DynamicObject> entryMaxDate = entitys.stream().filter(x->!x.getBoolean("invalid")).max(Comparator.comparing(e->e.getDate("draftbillexpiredate")));
            // The validator has already required an expiry date on every row, so the comparator
            // never sees a null. Example: valid rows A and C and a voided later row B give the
            // later of A and C.
            if (entryMaxDate.isPresent()) {
                draftbillexpiredate = entryMaxDate.get().getDate("draftbillexpiredate");
            }
        }
        // No end date left means every row is voided, so the lookup is cancelled.
        if (EmptyUtil.isEmpty(draftbillexpiredate)) {
            this.getView().showTipNotification(ResManager.loadKDString("开票申请明细已全部作废。", "PayableApplyBillBatchEdit_16", "tmc-cdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        useBean.setEndDate(draftbillexpiredate);
        FormShowParameter sp = evt.getFormShowParameter();
        // The bean travels to the lookup as KEY_F7PARAM, and the chosen limit returns to
        // closedCallBack under "creditlimit".
        sp.setCustomParam("KEY_F7PARAM", useBean);
        sp.setCloseCallBack(new CloseCallBack(this, "creditlimit"));
    }

    /**
     * Enables the surety panel for guarantee billing types and the guarantee-use panel for assure,
     * pledge or mortgage types, then rewrites the guarantee field as a comma-wrapped code list
     * built from the billing-type tokens.
     */
    private void setCreditEnableAndValue(Object billingType){
        // With no billing type both panels are disabled and the guarantee field is left unchanged.
        if(billingType==null){
            this.getView().setEnable(false, new String[]{"advconap_surety"});
            this.getView().setEnable(false, new String[]{"advconap_gcuse"});
        }else {
            String billingTypeStr = billingType.toString();

            // contains matches within the whole comma-separated string, so any token containing
            // the text enables the panel.
            this.getView().setEnable(billingTypeStr.contains("guarantee") ? true :false , new String[]{"advconap_surety"});
            this.getView().setEnable(billingTypeStr.contains("assure") || billingTypeStr.contains("pledge") || billingTypeStr.contains("mortgage")? true :false  , new String[]{"advconap_gcuse"});
            // The string starts and ends with a comma. Example: "assure,pledge" yields ",2,5,",
            // and a value with neither of the three tokens yields ",".
            StringBuilder guarantee = new StringBuilder(",");
            // Codes follow the order of the tokens, and tokens other than assure, pledge and
            // mortgage add nothing.
            for (String billingTypes:billingTypeStr.split(",")) {
                if("assure".equals(billingTypes))
                    guarantee.append("2").append(",");
                else if("pledge".equals(billingTypes))
                    guarantee.append("5").append(",");
                else if ("mortgage".equals(billingTypes))
                    guarantee.append("4").append(",");
            }
            // The field is rewritten on every call, replacing any earlier code list.
            this.getModel().setValue("guarantee",guarantee.toString());
        }
    }

}
