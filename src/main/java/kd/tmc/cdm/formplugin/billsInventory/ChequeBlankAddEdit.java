/*
 * Form plugin for entering a batch of blank cheques from a cheque inventory: it limits the
 * organization, bank account and currency pickers, fills in the login organization and its main
 * currency on new data, and blocks confirm when the blank count exceeds the total count. After a
 * successful confirm on a form opened with the isfromchequelist parameter, it expands the code
 * rule into cheque numbers and saves one cdm_actualchequef7 record per number. It then adds those
 * records to the inventory's blankactual_ncd_entry, recomputes the inventory's counts, returns to
 * the parent and closes. When the skipPropChange flag is set, the next property change is ignored
 * and the flag is cleared.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 支票管理 - 新增编辑 - 空白支票
 */

public class ChequeBlankAddEdit extends AbstractFormPlugin implements ListRowClickListener {

    private static Log logger = LogFactory.getLog(ChequeBlankAddEdit.class);

    /*-------------------------------------全局变量--------------------------------------*/
    private boolean skipPropChange;  //控件值修改时候不触发

    /**
     * Attaches the before-F7 filters for organization, bank account and currency so that they run
     * each time one of those pickers opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //授权组织
        authorizedCompanyListener();
        //银行账户
        this.addAccountListener();
        //币种
        this.addCurrencyListener();
    }

    /*
     * @desc 加载银行账户控件时候，添加过滤条件
    */
    private void addAccountListener() {

        // The control can be absent from the layout, so the listener is attached only when the
        // control exists.
        BasedataEdit bankAccount = this.getControl("accountbank");
        if (Objects.nonNull(bankAccount)) {
            bankAccount.addBeforeF7SelectListener(evt -> {
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                //资金组织
                DynamicObject orgDy = (DynamicObject) this.getModel().getValue("org");

                // Bank accounts cannot be picked until an organization is chosen, so the picker is
                // cancelled with a tip.
                if (EmptyUtil.isEmpty(orgDy)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织。", "DraftsInventoryEdit_2",
                            "tmc-cdm-formplugin", new Object[0]), 2000);
                    evt.setCancel(true);
                    return;
                }

                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                if (Objects.nonNull(currency)){
                    // Hides closed accounts and keeps only accounts whose multi-value currency
                    // field holds the selected currency, which is why a currency must be chosen
                    // first.
                    QFilter companyFilter = new QFilter("acctstatus", "!=", "closed");
                    //币种过滤
                    companyFilter.and(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
                    listFilterParameter.getQFilters().add(companyFilter);
                }else {
                    // Without a currency the picker is cancelled; no return is needed because this
                    // is the last statement of the listener.
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择币种。", "DraftsInventoryEdit_1",
                            "tmc-cdm-formplugin", new Object[0]), 2000);
                    evt.setCancel(true);

                }
            });
        }
    }

    /**
     * 新建数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only an empty organization is filled in, so an organization already set on the new data
        // is kept.
        Object org = this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            RequestContext requestContext = RequestContext.get();
            //获取当前登录组织
            long orgId = requestContext.getOrgId();
            DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
            final DynamicObject currentOrg = BusinessDataServiceHelper.loadSingle(orgId, orgType);
            // The login organization becomes the default only when its fisbankroll flag is true;
            // otherwise organization and currency stay empty.
            if (currentOrg.getBoolean("fisbankroll")) {
                this.getModel().setValue("org", orgId);
                long standardCurrency = DraftHelper.getMainCurrByOrg(currentOrg);
                // DraftHelper returns 0 when it finds no main currency, and in that case the
                // currency field is left alone.
                if (0 != standardCurrency) {
                    this.getModel().setValue("currency", standardCurrency);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // One-shot guard: when the flag is set, this event is swallowed and the flag is reset, so
        // later changes are handled normally.
        if (skipPropChange) {
            skipPropChange = false;
            return;
        }
        String key = e.getProperty().getName();
        switch (key) {
            case "org":
                //银行账户清空
                this.getModel().setValue("accountbank", null);
                // After clearing the account, the new organization's main currency is set as the
                // default currency, which fires the currency case below and clears the account
                // again.
                Object org = this.getModel().getValue("org");
                if (EmptyUtil.isNoEmpty(org)){
                    DynamicObject currentOrg = (DynamicObject) org;
                    long standardCurrency = DraftHelper.getMainCurrByOrg(currentOrg);
                    if (0 != standardCurrency) {
                        this.getModel().setValue("currency", standardCurrency);
                    }
                }
                break;
            case "purchdate":
                // Formatting to yyyy-MM-dd and parsing it back drops the time of day, so the
                // purchase date is stored as midnight of the same day.
                Date date = DateUtils.stringToDate(DateUtils.formatString((Date) this.getModel().getValue("purchdate"), "yyyy-MM-dd"), "yyyy-MM-dd");
                this.getModel().setValue("purchdate", date);
                break;
            case "currency":
                // The account picker filters by currency, so a chosen account may no longer match
                // the new currency and is cleared.
                this.getModel().setValue("accountbank", null);
                break;
            default:
                break;
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        // Only confirm is checked: for example, blankcount 5 with amount 3 cancels the operation,
        // while 3 and 3 pass.
        if ("confirm".equals(operateKey)) {
            int blankcount = (int) this.getModel().getValue("blankcount");
            int amount = (int) this.getModel().getValue("amount");
            if (blankcount > amount){
                this.getView().showTipNotification(ResManager.loadKDString("空白票据张数不能超过张数。", "ChequeBlankAddEdit_1",
                        "tmc-cdm-formplugin", new Object[0]), 2000);
                args.setCancel(true);
                return;
            }
        }
    }

    /*
     * @desc  确定-单据保存成功之后触发该事件
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The inventory id arrives in this custom parameter; without it the form only saves its
        // own data and no cheque records are created.
        String isfromChequelist = (String)fsp.getCustomParam("isfromchequelist");
        if (EmptyUtil.isEmpty(isfromChequelist)){
            return;
        }
        // Records are generated only after confirm reports success, so a failed or cancelled
        // confirm creates nothing.
        if ("confirm".equals(operateKey) && e.getOperationResult().isSuccess()){
            updateDBInfoBy();
        }
    }

    /*
     * @desc 组装实物票据明细相关数据入库
     */
    private void updateDBInfoBy() {
        // currentCheque and formCheque are the same data entity: one supplies the numbering
        // inputs, the other the values copied to each record.
        DynamicObject currentCheque = this.getModel().getDataEntity();
        String codeRule = currentCheque.getString("coderule");
        String startNo = currentCheque.getString("startno");
        int amount = currentCheque.getInt("amount");

        List<DynamicObject> newList = new ArrayList<>(16);

        DynamicObject formCheque = this.getModel().getDataEntity();
        String replaceChar = (String) this.getModel().getValue("replacechar");
        // Produces one number per cheque from the code rule; the list can be shorter than amount
        // when the numbers reach the limit that the placeholder width allows.
        List<String> noList = createNosBy(amount, codeRule, startNo, replaceChar);
        StringJoiner stringJoiner = new StringJoiner(",");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The inventory date is passed as a yyyy-MM-dd string and becomes each record's data date.
        String inventorydateStr = (String) fsp.getCustomParam("inventorydate");
        Date inventoryDate = DateUtils.stringToDate(inventorydateStr, "yyyy-MM-dd");
        for (String no : noList){
            // Ids are made up front so that the saved records can later be linked into the
            // inventory entry rows.
            long pkId = DB.genGlobalLongId();
            stringJoiner.add(String.valueOf(pkId));
            // Every record copies organization, purchaser, account, the account's bank, currency
            // and purchase date from the form; only the id and number differ between records.
            DynamicObject saveCheque = BusinessDataServiceHelper.newDynamicObject("cdm_actualchequef7");
            saveCheque.set("chequestatus", "blank");
            saveCheque.set("id", pkId);
            //资金组织
            saveCheque.set("org", formCheque.getDynamicObject("org"));
            //采购员
            saveCheque.set("purchuser", formCheque.getDynamicObject("purchase"));
            //库存状态
            saveCheque.set("inventorystatus", "B");
            //盘点状态
            saveCheque.set("checkstatus", "A");
            //取银行账户
            DynamicObject accountBank = formCheque.getDynamicObject("accountbank");
            //银行账户
            saveCheque.set("accountbank", accountBank);
            //银行
            saveCheque.set("bank", accountBank.getDynamicObject("bank"));
            //币种
            saveCheque.set("currency", formCheque.getDynamicObject("currency"));
            //采购日期
            saveCheque.set("purchdate", formCheque.getDate("purchdate"));
            //实物票据台账数据日期取盘点单的盘点日期
            saveCheque.set("datadate", inventoryDate);
            //票据号码
            saveCheque.set("billno", no);

            newList.add(saveCheque);
        }
        // When no numbers were generated, nothing is saved and the form stays open.
        if (!newList.isEmpty()){
            SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
            String isfromChequelist = (String)fsp.getCustomParam("isfromchequelist");
            if (EmptyUtil.isNoEmpty(isfromChequelist)){
                // The parameter holds the inventory id and must parse as a long.
                long chequeInventoryId = Long.parseLong(isfromChequelist);
                DynamicObject[] chequeActualDy = BusinessDataServiceHelper.load("cdm_chequeinventory",
                        "id,blankactual_ncd_entry,blankactual_ncd_entry.e_ncd_blankactual,blankactualcount,blankchequecount,blankdifferecount,blankactual_cd_entry",
                        new QFilter[]{
                                new QFilter("id", "=", chequeInventoryId)
                        });
                // The id filter matches at most one inventory, and only the first loaded row is
                // updated.
                DynamicObject blankChequeDy = chequeActualDy[0];
                DynamicObjectCollection blankActualNcdEntry = blankChequeDy.getDynamicObjectCollection("blankactual_ncd_entry");
                DynamicObjectCollection blankActualCdEntry = blankChequeDy.getDynamicObjectCollection("blankactual_cd_entry");
                for (DynamicObject actualDy : newList) {
                    // Each newly saved cheque is appended as a new row of the blank-actual ncd
                    // entry, after any rows already there.
                    DynamicObject entry = blankActualNcdEntry.addNew();
                    entry.set("e_ncd_blankactual", actualDy);
                }
                // Actual count is the ncd rows plus the cd rows, and the difference is actual
                // minus book: for example 5 ncd rows and 4 cd rows give 9, and with
                // blankchequecount 7 the difference is 2.
                int size = blankActualNcdEntry.size();
                int cdSize = blankActualCdEntry.size();
                int blankActualCount = size + cdSize;
                blankChequeDy.set("blankactualcount", blankActualCount);
                int blankChequeCount = blankChequeDy.getInt("blankchequecount");
                blankChequeDy.set("blankdifferecount", blankActualCount - blankChequeCount);
                List<DynamicObject> listDy = new ArrayList<>();
                listDy.add(blankChequeDy);
                SaveServiceHelper.save(listDy.toArray(new DynamicObject[0]));
            }
            // An empty ParamMap tells the parent that records were added before this form closes.
            ParamMap paramMap = new ParamMap();
            this.getView().returnDataToParent(paramMap);
            this.getView().close();
        }
    }

    /**
     * Treats the span from the first to the last replaceChar in codeRule as the number field. For
     * example, codeRule AB#### with # as replaceChar, startNo 0098 and amount 3 gives a width of
     * 4, numbers 98 to 100, and the results AB0098, AB0099 and AB0100.
     */
    private List<String> createNosBy(int amount, String codeRule, String startNo, String replaceChar) {
        List<String> noList = new ArrayList<>(amount);
        int firstIndex = codeRule.indexOf(replaceChar);
        int endIndex = codeRule.lastIndexOf(replaceChar);

        int replaceLength = endIndex - firstIndex + 1;
        StringBuilder replaceBuilder = new StringBuilder(replaceChar);
        for (int i = 1; i < replaceLength; i++){
            replaceBuilder.append(replaceChar);
        }
        String replace = replaceBuilder.toString();

        long firstNo = Long.parseLong(startNo);
        //结束号码
        long lastNo = firstNo + amount - 1;
        //根据空白替换字符判定数字可以取的最大值
        long maxVal = getMaxValueBy(replaceLength);
        // Caps the range at the largest number of that width: with a width of 4, startNo 9998 and
        // amount 5, lastNo 10002 becomes 9999, so only 2 numbers are produced.
        lastNo = lastNo >= maxVal ? maxVal : lastNo;
        //最长十八位
        String subStr = "000000000000000000";
        for (long n = firstNo; n <= lastNo; n++){
            String num = String.valueOf(n);
            // Left-pads with zeros up to the placeholder width, taken from an 18-character string
            // of zeros.
            int diffLength = replaceLength - num.length();
            num = subStr.substring(0, diffLength) + num;
            // String.replace substitutes every occurrence of the placeholder run in the rule, not
            // only the first one.
            noList.add(codeRule.replace(replace, num));
        }
        return noList;
    }

    /**
     * Returns the largest number with replaceLength digits, for example 4 gives 9999; widths above
     * 18 are capped at eighteen nines, which still fits in a long.
     */
    private long getMaxValueBy(int replaceLength) {
        String subStr = "999999999999999999";
        if (replaceLength > 18){
            return Long.parseLong(subStr);
        }
        subStr = subStr.substring(0, replaceLength);
        return Long.parseLong(subStr);
    }

    /*
     * @desc 资金组织只能选择当前用户有权限的组织
     */
    private void authorizedCompanyListener() {
        // No null check here, unlike the other two pickers, so the org control is expected on the
        // form.
        BasedataEdit company = this.getControl("org");
        company.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

            String appId = this.getView().getFormShowParameter().getAppId();
            // Loads the bank organizations that the current user may use for this app and for the
            // cdm_chequeinventory entity under the given permission item id.
            DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), appId, "cdm_chequeinventory", "47156aff000000ac");
            List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
            // The authorized ids are passed both as the range parameter and as an id-in filter, so
            // the list shows only those organizations.
            showParameter.setCustomParam("range", orgList);
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
        });
    }

    /*
     * @desc 加载币种控件时候，添加过滤条件
     */
    private void addCurrencyListener() {
        BasedataEdit bankCurrency = this.getControl("currency");
        if (Objects.nonNull(bankCurrency)) {
            bankCurrency.addBeforeF7SelectListener(evt -> {
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                DynamicObject bankAcc = (DynamicObject) this.getModel().getValue("accountbank");
                //资金组织
                DynamicObject orgDy = (DynamicObject) this.getModel().getValue("org");

                if (EmptyUtil.isEmpty(orgDy)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织。", "DraftsInventoryEdit_2",
                            "tmc-cdm-formplugin", new Object[0]), 2000);
                    evt.setCancel(true);
                    return;
                }
                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                if (Objects.nonNull(bankAcc)){
                    // Collects the ids of the currencies listed on the chosen account, skipping
                    // rows with an empty currency, and limits the picker to them; with no account
                    // chosen, every currency stays selectable.
                    Set<Long> bankAccCurrIdSet = bankAcc.getDynamicObjectCollection("currency").stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("fbasedataid"))).map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    listFilterParameter.getQFilters().add(new QFilter("id", "in", bankAccCurrIdSet));
                }
            });
        }
    }

}
