/*
 * Drives the edit form of a bank draft bill: it fills header defaults for a new bill, reacts to
 * edits of header fields and of bankdraftentry rows, and keeps the header totalamount and count in
 * step with the rows. Most of the logic sits in propertyChanged, where one edited field sets
 * others; some of those writes are meant to re-enter propertyChanged and chain further, while
 * others are fenced off with the skipPropChange flag. On split drafts the row amount and the
 * sub-ticket start and end flags are kept tied at 0.01 per sub-ticket. Before the first row is
 * added the header's required fields are checked, and after a save the view is refreshed.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * <p>Title:银行票据编辑界面类</p>
 */
public class BankDraftsEdit extends AbstractTmcBillEdit {

    /**
     * One-shot switch: set to true just before a setValue whose own propertyChanged event must be
     * ignored; the next event that is not locamt sees it, clears it and returns without doing
     * anything. Because each guarded write uses it up, code that guards two writes in a row sets
     * it again before the second one.
     */
    private boolean skipPropChange;
    /**
     * Smallest accepted row amount and the value of one sub-ticket; split-draft arithmetic
     * converts between amount and sub-ticket count with it, so an amount of 1.00 corresponds to
     * 100 sub-tickets.
     */
    private static final BigDecimal STANDARD_AMOUNT = new BigDecimal("0.01");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The currency restriction is built from the bank account held in the model at the moment
        // this runs.
        headCurrencyListener();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Defaults below are applied only when the form was opened to create a bill, not when an
        // existing bill is shown.
        boolean isAddNew = BillOperationStatus.ADDNEW.equals(((BillShowParameter) getView().getFormShowParameter()).getBillStatus());
        if (isAddNew) {
            Object dataDate = this.getModel().getValue("datadate");
            if (EmptyUtil.isEmpty(dataDate)){
                // The day before today; the format-and-parse round trip below cuts its time of day
                // to midnight.
                Date yesterday = DateUtils.getLastDay(new Date(), 1);
                // Guards the datadate write so the datadate case in propertyChanged does not run
                // again on a value that is already truncated.
                skipPropChange = true;
                // 只保留日期部分
                Date newDate = DateUtils.stringToDate(DateUtils.formatString(yesterday, "yyyy-MM-dd"), "yyyy-MM-dd");
                getModel().setValue("datadate", newDate);
            }
            DynamicObject orgDy = (DynamicObject) getModel().getValue("org");
            if (null != orgDy) {
                long standardCurrency = DraftHelper.getMainCurrByOrg(orgDy);
                // A result of 0 means no main currency was found for the org, and billcurrency is
                // left as it is.
                if (0L != standardCurrency) {
                    getModel().setValue("billcurrency", standardCurrency);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // locamt returns before the flag test, so a locamt change never uses up a pending
        // skipPropChange.
        String key = e.getProperty().getName();
        // locamt 字段变化不做处理
        if ("locamt".equals(key)){return;}
        if (skipPropChange) {
            skipPropChange = false;
            return;
        }
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, so each row case acts on the single row given by
        // its row index; the header cases do not use the index.
        Object propValue = changeData[0].getNewValue();
        Object oldPropValue = changeData[0].getOldValue();
        int rowIndex = changeData[0].getRowIndex();

        switch (key) {
            case "org": {// 资金组织
                // The org is read from the data entity rather than from propValue; when the new
                // org has a main currency it overwrites whatever currency the user had chosen.
                DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("org");
                if (EmptyUtil.isNoEmpty(companyDO)) {
                    long standardCurrency = DraftHelper.getMainCurrByOrg(companyDO);
                    if (0L != standardCurrency) {
                        this.getModel().setValue("billcurrency", standardCurrency);
                    }
                }
                break;
            }
            case "bankaccount": {// 银行账号
                DynamicObject bankAccount = this.getModel().getDataEntity().getDynamicObject("bankaccount");
                if (EmptyUtil.isNoEmpty(bankAccount)) {
                    DynamicObjectCollection currencyColl = bankAccount.getDynamicObjectCollection("currency");
                    if (EmptyUtil.isNoEmpty(currencyColl)) {
                        // A single-currency account fixes the bill currency; with several
                        // currencies the account's default currency is used if present, otherwise
                        // billcurrency stays as it was.
                        if (currencyColl.size() == 1) {
                            this.getModel().setValue("billcurrency", currencyColl.get(0).getDynamicObject("fbasedataid").getPkValue());
                        } else {
                            DynamicObject defaultcurrency = bankAccount.getDynamicObject("defaultcurrency");
                            if (EmptyUtil.isNoEmpty(defaultcurrency)) {
                                this.getModel().setValue("billcurrency", defaultcurrency.getPkValue());
                            }
                        }
                    }
                }
                break;
            }
            case "e_draftamount":
                BigDecimal newDraftAmount = (BigDecimal) propValue;
                // Amounts below 0.01 (zero or negative) are raised to 0.01; the write is guarded
                // so this case does not run a second time for it.
                if (STANDARD_AMOUNT.compareTo(newDraftAmount) > 0) {
                    skipPropChange = true;
                    getModel().setValue("e_draftamount", STANDARD_AMOUNT, rowIndex);
                }
                // 票据金额赋值，重新计算总金额
                reSetAllAmount();
                // 带出子票据范围的赋值
                boolean isSplitDraft = (boolean) getModel().getValue("e_issplit", rowIndex);
                if (isSplitDraft) {
                    BigDecimal e_draftAmount = (BigDecimal) this.getModel().getValue("e_draftamount", rowIndex);
                    long startFlag = (long) this.getModel().getValue("e_subbillstartflag", rowIndex);
                    // Sub-ticket end = amount × 100 − 1 + start; e.g. amount 12.34 with start 1
                    // gives 1234 − 1 + 1 = 1234 and range "1-1234". longValue drops any fraction
                    // of a cent, so 12.345 counts as 1234 units.
                    long newEndFlag = e_draftAmount.multiply(new BigDecimal("100")).longValue() - 1 + startFlag;

                    // Guarded so the e_subbillendflag case does not run and recompute the amount
                    // from a flag that was just derived from it; the following e_subbillrange
                    // write is unguarded, but that field has no case of its own.
                    skipPropChange = true;
                    getModel().setValue("e_subbillendflag", newEndFlag, rowIndex);
                    getModel().setValue("e_subbillrange", startFlag + "-" + newEndFlag, rowIndex);
                }
                break;
            case "e_issplit": // 电票是否分票
                // Turning split off resets the range text to "0" and both flags to 0, with each
                // flag write behind its own fresh guard so its own case is skipped.
                boolean isSplit = (boolean) propValue;
                // 不分票情况下清空子票据范围
                if (!isSplit) {
                    getModel().setValue("e_subbillrange", "0", rowIndex);
                    skipPropChange = true;
                    getModel().setValue("e_subbillendflag", 0, rowIndex);
                    skipPropChange = true;
                    getModel().setValue("e_subbillstartflag", 0, rowIndex);
                } else {
                    // 子票号起始标识
                    long startFlag = (long) this.getModel().getValue("e_subbillstartflag", rowIndex);
                    // A start flag of 0 counts as unset, and numbering then begins at 1; the write
                    // is guarded so the start-flag case does not validate it.
                    if (0 == startFlag) {
                        startFlag = 1;
                        skipPropChange = true;
                        getModel().setValue("e_subbillstartflag", startFlag, rowIndex);
                    }
                    BigDecimal e_draftAmount = (BigDecimal) this.getModel().getValue("e_draftamount", rowIndex);
                    // Same formula as for an amount change: amount 5.00 with start 1 gives 500 − 1
                    // + 1 = 500 and range "1-500".
                    long endFlag = e_draftAmount.multiply(new BigDecimal("100")).longValue() - 1 + startFlag;

                    skipPropChange = true;
                    getModel().setValue("e_subbillendflag", endFlag, rowIndex);
                    skipPropChange = true;
                    getModel().setValue("e_subbillrange", startFlag + "-" + endFlag, rowIndex);
                }
                break;
            case "e_subbillendflag": // 子票据包结束标识
                // End-flag edits only matter on split rows; on other rows the value is kept
                // without any checks.
                boolean isSplitData = (Boolean) this.getModel().getValue("e_issplit", rowIndex);
                if (isSplitData) {
                    Object startFlagOb = this.getModel().getValue("e_subbillstartflag", rowIndex);
                    Object endFlagOb = this.getModel().getValue("e_subbillendflag", rowIndex);
                    long endFlag = (Long) endFlagOb;
                    long startFlag = (Long) startFlagOb;
                    // 若子票包结束标识小于子票包起始标识，则提示报错，并将该值刷回为起始值
                    if (endFlag < startFlag) {
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("第 %s 行：子票包结束标识不能小于子票包开始标识。",
                                        "BankDraftsEdit_1",
                                        "tmc-cdm-formplugin", new Object[0]),
                                rowIndex + 1), 2000);
                        // Unguarded, so this handler runs again and the amount and range follow.
                        getModel().setValue("e_subbillendflag", startFlag, rowIndex);
                        break;
                    }
                    // The count includes both ends: start 1 and end 500 give 500 sub-tickets, so
                    // the amount becomes 0.01 × 500 = 5.00.
                    long subQuantity = endFlag - startFlag + 1;
                    BigDecimal e_draftAmountForCalc = STANDARD_AMOUNT.multiply(new BigDecimal(subQuantity));
                    BigDecimal e_draftAmount = (BigDecimal) this.getModel().getValue("e_draftamount", rowIndex);
                    // The amount write is unguarded so the e_draftamount case runs: it refreshes
                    // the header total and derives end = 5.00 × 100 − 1 + 1 = 500, matching the
                    // edited flag. When the amount already matches, nothing is written and the
                    // total is not recomputed.
                    if (e_draftAmountForCalc.compareTo(e_draftAmount) != 0) {
                        this.getModel().setValue("e_draftamount", e_draftAmountForCalc, rowIndex);
                    }
                    // The range text is written after the nested amount handling has finished.
                    getModel().setValue("e_subbillrange", startFlag + "-" + endFlag, rowIndex);
                }
                break;
            case "e_subbillstartflag": // 子票据包起始标识
                boolean isSplitFlag = (boolean) this.getModel().getValue("e_issplit", rowIndex);
                if (isSplitFlag) {
                    Object startFlagCurr = this.getModel().getValue("e_subbillstartflag", rowIndex);
                    Object endFlagCurr = this.getModel().getValue("e_subbillendflag", rowIndex);
                    long endFlagNum = (Long) endFlagCurr;
                    long startFlagNum = (Long) startFlagCurr;
                    // Both flags must be positive; a start of zero or below, or an end still at 0,
                    // puts the start back to its previous value.
                    if (startFlagNum > 0 && endFlagNum > 0) {
                        // 若子票包结束标识小于子票包起始标识，则提示报错，并将该值刷回为修改前值
                        if (endFlagNum < startFlagNum) {
                            getView().showTipNotification(String.format(
                                    ResManager.loadKDString("第 %s 行：子票包结束标识不能小于子票包开始标识。",
                                            "BankDraftsEdit_1",
                                            "tmc-cdm-formplugin", new Object[0]),
                                    rowIndex + 1), 2000);
                            // The restore is guarded so the restored start value is not validated
                            // again.
                            skipPropChange = true;
                            getModel().setValue("e_subbillstartflag", oldPropValue, rowIndex);
                            break;
                        }
                        // e.g. start 101 and end 600 give 500 sub-tickets and an amount of 5.00;
                        // the nested e_draftamount case then computes end 500 − 1 + 101 = 600,
                        // which leaves the end flag unchanged.
                        long subQuantity = endFlagNum - startFlagNum + 1;
                        BigDecimal e_draftAmountForCalc = STANDARD_AMOUNT.multiply(new BigDecimal(subQuantity));
                        BigDecimal e_draftAmount = (BigDecimal) this.getModel().getValue("e_draftamount", rowIndex);
                        if (e_draftAmountForCalc.compareTo(e_draftAmount) != 0) {
                            this.getModel().setValue("e_draftamount", e_draftAmountForCalc, rowIndex);
                        }
                        getModel().setValue("e_subbillrange", startFlagNum + "-" + endFlagNum, rowIndex);
                    } else {
                        // The flag is set before the tip is shown, but it is used up only by the
                        // setValue that follows it.
                        skipPropChange = true;
                        getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 行：子票包标识不能小于等于0。",
                                        "BankDraftsEdit_3",
                                        "tmc-cdm-formplugin", new Object[0]),
                                rowIndex + 1), 2000);
                        getModel().setValue("e_subbillstartflag", oldPropValue, rowIndex);
                    }
                }
                break;
            case "e_draftbillexpiredate": // 票据到期日
                // 若 e_draftbillexpiredate 到期日期早于e_issuedate出票日期，则退回已填写值并提示
                Date e_draftBillExpireDate = (Date) propValue;
                Date e_issuedate = (Date) this.getModel().getValue("e_issuedate", rowIndex);
                // An issue date must be chosen before an expiry date; without one the expiry date
                // reverts to its old value, even when the new value is empty.
                if (null == e_issuedate) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("第 %s 行：请先选择出票日期。",
                                    "BankDraftsEdit_2_1",
                                    "tmc-cdm-formplugin", new Object[0]),
                            rowIndex + 1), 2000);
                    skipPropChange = true;
                    getModel().setValue("e_draftbillexpiredate", oldPropValue, rowIndex);
                    break;
                }
                // Once an issue date exists, clearing the expiry date is accepted, and a same-day
                // expiry passes because before() is strict.
                if (null != e_draftBillExpireDate && e_draftBillExpireDate.before(e_issuedate)) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("第 %s 行：到期日期不能早于出票日期。",
                                    "BankDraftsEdit_2",
                                    "tmc-cdm-formplugin", new Object[0]),
                            rowIndex + 1), 2000);
                    skipPropChange = true;
                    getModel().setValue("e_draftbillexpiredate", oldPropValue, rowIndex);
                }
                break;
            case "e_drawerbank": // 出票人开户行名称
                // 出票人开户行号
                if (EmptyUtil.isNoEmpty(propValue)) {
                    DynamicObject e_drawerBankDy = (DynamicObject) propValue;
                    String union_number = e_drawerBankDy.getString("union_number");
                    getModel().setValue("e_drawerbankno", union_number, rowIndex);
                } else {
                    getModel().setValue("e_drawerbankno", null, rowIndex);
                }
                break;
            case "e_receiverbank": // 收款人开户行名称
                // 收款人开户行行号
                if (EmptyUtil.isNoEmpty(propValue)) {
                    DynamicObject e_receiverBankDy = (DynamicObject) propValue;
                    String union_number = e_receiverBankDy.getString("union_number");
                    getModel().setValue("e_receiverbankno", union_number, rowIndex);
                } else {
                    getModel().setValue("e_receiverbankno", null, rowIndex);
                }
                break;
            case "e_accepterbank":// 承兑人开户行名称
                // Picking the acceptor bank fills both the bank number and the acceptor name;
                // clearing it clears both.
                if (EmptyUtil.isNoEmpty(propValue)) {
                    DynamicObject e_accepterBankDy = (DynamicObject) propValue;
                    // 承兑人开户行号 e_accepterbankno ---- union_number
                    // 承兑人名称 e_acceptername ---- name
                    String union_number = e_accepterBankDy.getString("union_number");
                    String name = e_accepterBankDy.getString("name");
                    getModel().setValue("e_accepterbankno", union_number, rowIndex);
                    getModel().setValue("e_acceptername", name, rowIndex);
                } else {
                    getModel().setValue("e_accepterbankno", null, rowIndex);
                    getModel().setValue("e_acceptername", null, rowIndex);
                }
                break;
            case "e_drafttype":// 票据类型
                // 电票时清空承兑人开户行和承兑人账号
                String draftType = (String) propValue;
                // A paper draft needs no change here.
                if ("AC01".equals(draftType)) { //纸

                } else if ("AC02".equals(draftType)) {// 电
                    // Clearing e_accepterbebank is unguarded, so its case runs with an empty value
                    // and clears e_accepterbank, whose own case then clears e_accepterbankno and
                    // e_acceptername.
                    getModel().setValue("e_accepterbebank", null, rowIndex);
                    getModel().setValue("e_accepteraccount", null, rowIndex);
                }
                break;
            case "e_accepterbebank":// 承兑人开户行行号
                // 银行开户行行号 e_accepterbebank 非单纯文本，需要进行F7查找
                // 纸票时根据选中的开户行回写e_accepterbank承兑人开户行
                if (EmptyUtil.isNoEmpty(propValue)) {
                    String draftTypeStr = (String) this.getModel().getValue("e_drafttype", rowIndex);
                    // Only paper drafts copy the selection into e_accepterbank, after first
                    // clearing the acceptor account; that write re-enters propertyChanged, and the
                    // e_accepterbank case then fills the bank number and acceptor name.
                    if ("AC01".equals(draftTypeStr)) {
                        DynamicObject e_accepterBeBankDy = (DynamicObject) propValue;
                        getModel().setValue("e_accepteraccount", null, rowIndex);//承兑人账号
                        getModel().setValue("e_accepterbank", (e_accepterBeBankDy.getLong("id")), rowIndex);
                    }
                } else {
                    // Emptying this field clears e_accepterbank whatever the draft type is.
                    getModel().setValue("e_accepterbank", null, rowIndex);
                }
                break;
            case "e_transferflag": //转让标志，按转让标志设置流通状态
                String e_transferflag = (String) propValue;
                // The comparison ignores case; any other transfer flag leaves e_cirstatus
                // unchanged.
                if ("EM00".equalsIgnoreCase(e_transferflag)) { //可转让
                    getModel().setValue("e_cirstatus", EleDraftCirStatusEnum.TF0301.getValue(), rowIndex);
                } else if ("EM01".equalsIgnoreCase(e_transferflag)) { //不可转让
                    getModel().setValue("e_cirstatus", EleDraftCirStatusEnum.TF0303.getValue(), rowIndex);
                }
                break;
            case "datadate": {
                Date dateData = (Date) propValue;
                if (null != dateData) {
                    // The time part is cut off by formatting to a day and parsing back; the guard
                    // stops the write from running this case again.
                    Date newDate = DateUtils.stringToDate(DateUtils.formatString(dateData, "yyyy-MM-dd"), "yyyy-MM-dd");
                    skipPropChange = true;
                    // 只保留日期部分
                    getModel().setValue("datadate", newDate);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // 增行后数据自动统计页签 金额统计、票据张数
        reSetAllAmount();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bankdraftentry");
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            int size = entryEntity.size();
            this.getModel().setValue("count", size);
            // The added row is taken to be the last row of bankdraftentry; its range text is built
            // from whatever flag values the new row already holds.
            int index = size - 1;
          	long startFlag = (Long) this.getModel().getValue("e_subbillstartflag",index);
            long endFlag = (Long) this.getModel().getValue("e_subbillendflag",index);
            boolean isSplit = (boolean) this.getModel().getValue("e_issplit",index);
            if (isSplit) {
                this.getModel().setValue("e_subbillrange", startFlag+"-"+endFlag, index);
            } else {
                this.getModel().setValue("e_subbillrange", "0", index);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // 删除行数据后，自动统计总金额和票据张数
        reSetAllAmount();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bankdraftentry");
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            // count mirrors the number of rows that remain, or 0 when none are left.
            this.getModel().setValue("count", entryEntity.size());
        } else {
            this.getModel().setValue("count", 0);
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        // 全选明细后删除行为归零
        super.afterDeleteEntry(e);
        // When the whole entry is deleted, the total and count are set to zero directly instead of
        // being summed again.
        this.getModel().setValue("totalamount", BigDecimal.ZERO);
        this.getModel().setValue("count", 0);
    }

    private void reSetAllAmount() { // reSet总金额
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("bankdraftentry");
        // Rows with an empty amount are skipped; e.g. rows of 1.00, empty and 2.50 give 3.50, and
        // no rows give 0.
        BigDecimal allAmount = entryEntity.stream().filter(e1 -> EmptyUtil.isNoEmpty(e1.getBigDecimal("e_draftamount")))
                .map(o -> o.getBigDecimal("e_draftamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        getModel().setValue("totalamount", allAmount);
    }

    /**
     * 操作后触发
     * 保存后刷新单据界面
     *
     * @param arg
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        String operateKey = arg.getOperateKey();
        // After a save the whole view is refreshed so the form shows the stored bill; the key
        // comparison ignores case.
        if ("save".equalsIgnoreCase(operateKey)) {
            getView().updateView();
        }
    }

    /**
     * 新增票据明细前，在明细为空时校验单据头必填项
     * 注意：此处只做不为空的校验，不做长度以及业务校验
     *
     * @param args
     */

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "newentry": {
                // The header check applies only while the bill has no rows, using the count that
                // the row handlers keep up to date.
                int count = (int) this.getModel().getValue("count");
                if (count != 0) {
                    return;
                }
                boolean isOrgEmpty = EmptyUtil.isEmpty(this.getModel().getValue("org"));
                boolean isBankAcc = EmptyUtil.isEmpty(this.getModel().getValue("bankaccount"));
                boolean isDataDate = EmptyUtil.isEmpty(this.getModel().getValue("datadate"));
                boolean isCurrency = EmptyUtil.isEmpty(this.getModel().getValue("billcurrency"));
                boolean isBizType = EmptyUtil.isEmpty(this.getModel().getValue("biztype"));

                // The labels of all empty header fields are joined with commas; e.g. with org and
                // currency empty, "资金组织,币种" goes into the message and the operation is cancelled.
                StringJoiner stringJoiner = new StringJoiner(",");
                if (isOrgEmpty) {
                    stringJoiner.add(ResManager.loadKDString("资金组织","BankDraftsEdit_5",
                            "tmc-cdm-formplugin", new Object[0]));
                }
                if (isBankAcc) {
                    stringJoiner.add(ResManager.loadKDString("银行账号","BankDraftsEdit_6",
                            "tmc-cdm-formplugin", new Object[0]));
                }
                if (isDataDate) {
                    stringJoiner.add(ResManager.loadKDString("数据日期","BankDraftsEdit_7",
                            "tmc-cdm-formplugin", new Object[0]));
                }
                if (isCurrency) {
                    stringJoiner.add(ResManager.loadKDString("币种","BankDraftsEdit_8",
                            "tmc-cdm-formplugin", new Object[0]));
                }
                if (isBizType) {
                    stringJoiner.add(ResManager.loadKDString("票据业务分类","BankDraftsEdit_9",
                            "tmc-cdm-formplugin", new Object[0]));
                }
                if (EmptyUtil.isNoEmpty(stringJoiner) && stringJoiner.length() > 0) {
                    getView().showTipNotification(String.format(ResManager
                            .loadKDString("请先填写 %s。",  "BankDraftsEdit_10", "fi-cas-formplugin", new Object[0]), stringJoiner));
                    // Cancelling stops the new row from being added.
                    args.setCancel(true);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private void headCurrencyListener() {
        Object bankAcc = getModel().getValue("bankaccount");
        if (null != bankAcc) {
            BasedataEdit headCurr = (BasedataEdit) getControl("billcurrency");
            // 限制单据头币种为银行账户的币种
            DynamicObjectCollection currencyList = ((DynamicObject) bankAcc).getDynamicObjectCollection("currency");
            // When the account lists no currencies, no listener is attached and the currency
            // picker stays unfiltered.
            if (currencyList.size() > 0) {
                // Collects the ids of the account's currencies, skipping entries that have no
                // fbasedataid.
                Set<Long> itemSet = new HashSet<>(16);
                for (DynamicObject currency : currencyList) {
                    if (EmptyUtil.isNoEmpty(currency.getDynamicObject("fbasedataid"))) {
                        itemSet.add(currency.getDynamicObject("fbasedataid").getLong("id"));
                    }
                }
                // The listener captures itemSet as it is built here, so a later change of
                // bankaccount does not rebuild the filter.
                headCurr.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    parameter.getListFilterParameter().setFilter(new QFilter("id", "in", itemSet));
                });
            }
        }
    }
}
