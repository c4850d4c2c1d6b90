/*
 * Handles toolbar actions, hyperlinks and dialog callbacks on the receivable bill list for receipt
 * claim notices. Notice claim validates the selected bills and matches each unnotified bill
 * against a notice rule. It pushes the matched bills, then asks the user for claim participants
 * for the rest through a confirm box and a modal form before pushing those too. Cancel notice
 * deletes the linked claim-center bills and clears the links inside nested new transactions, then
 * sends cancel messages. Hand generation validates the bills, collects receipt details in a modal
 * form and pushes each bill into a receipt bill, while ids travel between steps through the page
 * cache and rule tags through a shared application cache keyed by bill id.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.helper.RecBillAutoClaimNoticeHelper;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.ClaimAuthorityEnum;
import kd.tmc.cdm.common.enums.ClaimStatusEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.RecTypeEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.PermissionHelper;
import kd.tmc.cdm.common.helper.RecClaimBillHelper;
import kd.tmc.cdm.common.helper.RecClaimHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 其他应收认领common
 */
public class RecClaimBillList extends AbstractTmcBillBaseList {

    private static final Log logger = LogFactory.getLog(RecClaimBillList.class);
    /**
     * Application-level cache shared by every view of this plugin, not the page cache. Keys are
     * bill id strings holding the notice target tag, plus id followed by rulesname holding the
     * matched rule's name, so later callbacks in other requests can rebuild notice messages.
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
    /**
     * Resource project passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String SYSTEMTYPE = "tmc-cdm-formplugin";

    /**
     * Reads the list's selected primary keys and returns at once when none are selected, otherwise
     * dispatches on the item key. Only noticeclaim, cancelnotice and handgenbill act; the checks
     * in their branches throw KDBizException, which aborts the click before any dialog opens or
     * push runs.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectids = selectedRows.getPrimaryKeyValues();
        if (EmptyUtil.isEmpty(selectids)) {
            return;
        }
        switch (operateKey) {
            case "noticeclaim":// 发起收款认领通知
                // Primary keys are converted to Long through their string form before the id
                // filter is built.
                List<Long> noticeSelectIds = selectedRows.stream().map(o -> Long.parseLong(o.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                QFilter noticeRecFilter = new QFilter("id", "in", noticeSelectIds);
                DynamicObject[] noticeRecBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno,draftbillno,rectype,company,draftbillstatus", new QFilter[]{noticeRecFilter});
                if (EmptyUtil.isNoEmpty(noticeRecBills)) {
                    // A non-empty rectype means the bill is already linked to a receipt; the draft
                    // number of every such bill is collected so one exception names them all, e.g.
                    // draft numbers A and B give "A;B".
                    List<String> recTypeDraftBillNos = Arrays.stream(noticeRecBills)
                            .filter(o -> StringUtils.isNotEmpty(o.getString("rectype")))
                            .map(e -> e.getString("draftbillno")).collect(Collectors.toList());
                    if (recTypeDraftBillNos.size() > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s已关联收款，不能操作通知认领", "RecClaimBillList_114", SYSTEMTYPE),
                                String.join(";", recTypeDraftBillNos)));
                    }
                }
                // Reaching this call means no selected bill carries a rectype; the remaining
                // notice rules are checked inside noticeClaim against freshly loaded bills.
                noticeClaim(selectids);
                break;
            case "cancelnotice":// 取消收款认领通知
                // Cancel has no pre-check here; cancelNotice validates each bill itself and
                // reports failures per bill instead of throwing.
                cancelNotice(selectids);
                break;
            case "handgenbill":// 单据转换生单
                List<Long> selectIds = selectedRows.stream().map(o -> Long.parseLong(o.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                QFilter recFilter = new QFilter("id", "in", selectIds);
                DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno,draftbillno,rectype,company,draftbillstatus", new QFilter[]{recFilter});
                if (EmptyUtil.isNoEmpty(recBills)) {
                    // Three checks run in order, each throwing for the whole selection: an
                    // existing claim notice, then an existing receipt link, then a draft status
                    // the company's parameter does not allow.
                    List<String> draftBillNos = Arrays.stream(recBills)
                            .filter(o -> StringUtils.isNotEmpty(o.getString("claimnoticebillno")))
                            .map(e -> e.getString("draftbillno")).collect(Collectors.toList());
                    if (draftBillNos.size() > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s已发起过收款认领通知，不能操作单据转换生单", "RecClaimBillList_111", SYSTEMTYPE),
                                String.join(";", draftBillNos)));
                    }
                    List<String> recTypeDraftBillNos = Arrays.stream(recBills)
                            .filter(o -> StringUtils.isNotEmpty(o.getString("rectype")))
                            .map(e -> e.getString("draftbillno")).collect(Collectors.toList());
                    if (recTypeDraftBillNos.size() > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s已关联收款，不能操作单据转换生单", "RecClaimBillList_112", SYSTEMTYPE),
                                String.join(";", recTypeDraftBillNos)));
                    }
                    // Bills are grouped by company id because the allowed-status parameter is read
                    // once per company.
                    Map<Long, List<DynamicObject>> companyMaps = Arrays
                            .stream(recBills)
                            .collect(Collectors.groupingBy(o -> o.getDynamicObject("company").getLong("id")));
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    for (Map.Entry<Long, List<DynamicObject>> longListEntry : companyMaps.entrySet()) {
                        List<DynamicObject> recBillGroup = longListEntry.getValue();
                        long companyId = longListEntry.getKey();
                        // The parameter is a string of allowed status codes; a bill passes when
                        // its draftbillstatus occurs inside that string, and a null parameter
                        // rejects every bill of that company.
                        String noticeClaimAllowStatus = (String) TmcParameterHelper.getAppParameter(appId, companyId, "noticeclaimallowstatus");
                        List<String> allowStatusDraftBillNos = recBillGroup
                                .stream()
                                .filter(o -> noticeClaimAllowStatus == null || !noticeClaimAllowStatus.contains(o.getString("draftbillstatus")))
                                .map(e -> e.getString("draftbillno"))
                                .collect(Collectors.toList());
                        // The first company holding a disallowed bill throws, so bills of
                        // companies later in the map are not reported.
                        if (allowStatusDraftBillNos.size() > 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%s票据状态不支持单据转换生单", "RecClaimBillList_113", SYSTEMTYPE),
                                    String.join(";", allowStatusDraftBillNos)));
                        }
                    }
                }
                // Only after every check passed are the ids handed to the receipt info dialog; the
                // generation itself happens in closedCallBack.
                this.showRecInfo(selectids);
                break;
            default:
        }
    }

    /**
     * Stores the selected ids as a JSON list under genSelectIds and opens cdm_recinfo modally. The
     * close callback uses the same action id, so closedCallBack reads the ids back from the page
     * cache once the user returns the receipt details.
     */
    private void showRecInfo(Object[] selectids) {
        List<Object> selectIdList = Arrays.stream(selectids).collect(Collectors.toList());
        this.getPageCache().put("genSelectIds", SerializationUtils.toJsonString(selectIdList));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cdm_recinfo");
        showParameter.setCloseCallBack(new CloseCallBack(this, "cdm_recinfo"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 校验操作权限。
     *
     * @param operKey  操作
     * @param operKeyName  操作名称
     * @param receivablebills  数据
     */
    private void checkOpPerm(String operKey, String operKeyName, DynamicObject[] receivablebills) {
        // A null or empty array skips the check entirely.
        if (CasHelper.isEmpty(receivablebills)) {
            return;
        }
        // The permission item comes from the metadata of the given operation on
        // cdm_receivablebill, so the check follows whatever permission that operation is
        // configured with.
        Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate("cdm_receivablebill", operKey);
        Object permission = operateMetaMap.get("permission");
        boolean hasPerm = true;
        // Companies are collected into a set so each organization is checked once, e.g. five bills
        // from two companies lead to two permission calls.
        Set<Long> orgIds = new HashSet<>(receivablebills.length);
        for (DynamicObject receivablebill : receivablebills) {
            orgIds.add(receivablebill.getDynamicObject("company").getLong("id"));
        }
        logger.info("checkOpPerm is start :" + SerializationUtils.toJsonString(orgIds));
        // The loop stops at the first company the user lacks permission for; one missing
        // organization fails the whole operation.
        for (Long org : orgIds) {
            hasPerm = PermissionHelper.checkCurrentUserPermission(org, "cdm_receivablebill", permission + "");
            if (!hasPerm) {
                break;
            }
        }
        if (!hasPerm) {
            logger.info(String.format(ResManager.loadKDString("当前用户没有%s的权限！", "RecWorkbenchPlugin_5", "tmc-cdm-formplugin"), operKeyName));
            // The localized message is logged and then thrown, which aborts the caller before any
            // data is changed.
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户没有%s的权限！", "RecWorkbenchPlugin_5", "tmc-cdm-formplugin"), operKeyName));
        }
    }

    /**
     * cancelnotice 取消认领通知
     *
     * @param selectids 选中收款单ids
     */
    private void cancelNotice(Object[] selectids) {
        // Bills are reloaded with the fields the checks need; the permission check throws before
        // any result is built.
        DynamicObject[] recvingBills = getSelectRow(selectids);
        // 校验操作权限
        checkOpPerm("cancelnotice", ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE), recvingBills);
        // 存放返回结果集
        OperationResult result = new OperationResult();
        // 操作的单据数
        result.setBillCount(recvingBills.length);
        // 收款单关联的认领通知单编号
        Set<String> noticeNos = new HashSet<>(16);
        // 认领通知单编号与关联应收票据编号的对应关系
        Map<String, Set<String>> billNoMap = new HashMap<>();
        // The first pass splits bills: those with a claim notice number are grouped under it, the
        // rest get an error at once. Bills sharing one notice end up in one set, e.g. bills R1 and
        // R2 both linked to notice N give billNoMap {N=[R1,R2]} and a single entry in noticeNos.
        for (DynamicObject recvingBill : recvingBills) {
            String claimBillno = recvingBill.getString("claimnoticebillno");
            String recvingBillString = recvingBill.getString("billno");
            if (CasHelper.isNotEmpty(claimBillno)) {
                // 收款认领通知操作：选中收款单+关联的认领通知单号
                String billno = recvingBill.getString("claimnoticebillno");
                noticeNos.add(billno);
                if (billNoMap.containsKey(billno)) {
                    billNoMap.get(billno).add(recvingBillString);
                } else {
                    Set<String> billnoSet = new HashSet<>(16);
                    billnoSet.add(recvingBillString);
                    billNoMap.put(billno, billnoSet);
                }
            } else {
                result.addErrorInfo(CasHelper.getOperateErrorInfo(recvingBill.getPkValue(),
                        String.format(ResManager.loadKDString("只有已发起收款认领通知，且处于“待认领”状态的，才能取消通知认领！应收票据（单据编号：%s）取消通知认领失败", "RecClaimBillList_37", SYSTEMTYPE),
                                recvingBill.getString("billno")), ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE)));
            }
        }

        // 认领单claimcenterbill的id
        Set<Object> claimIds = new HashSet<>(noticeNos.size());
        // 要进行取消通知认领操作的应收id
        Set<Object> cancelSuccessIds = new HashSet<>(noticeNos.size());
        // 需要进行删除生成认领流水的收款id
        Set<Object> detailIds = new HashSet<>(noticeNos.size());
        // 需要取消生成认领流水的电子签小票id
        Set<Object> eleSignIds = new HashSet<>(noticeNos.size());
        // 认领单id与通知对象、标题、内容的对应关系
        Map<Object, Map<String, List<Object>>> claimType = new HashMap<>(claimIds.size());
        // These holders are reassigned for each accepted notice bill, so every accepted notice
        // gets its own typeValue map in claimType.
        Map<String, List<Object>> typeValue = null;
        List<Object> noticeMes = null;
        DynamicObjectCollection dycoll = null;
        // 内容
        StringBuilder str = new StringBuilder();

        // Formats the trade time in the cancel message with an unpadded month and a two-digit day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");

        // 通知单编号
        if (noticeNos.size() > 0) {
            // All notice bills are loaded in one query by number, together with the participant
            // entries used to address the cancel message.
            DynamicObject[] noticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                    "id,billno,claimstatus,sourceid,sourcetype,currency,mergestatus,isunclaim,reamount,oppunit,description,tradetime,tradedetailno,claimnoticebillno,receredtype,entryentity1.claimtype,entryentity1.claimtypeid",
                    new QFilter[]{new QFilter("billno", "in", noticeNos)});
            for (DynamicObject noticeBill : noticeBills) {
                // 合并状态校验
                String mergestatus = noticeBill.getString("mergestatus");
                // A rejected notice reports one error per linked receivable bill number, all keyed
                // by the notice bill's primary key, so a notice shared by two bills yields two
                // errors. Bills whose mergestatus is anything other than "0" get the unmerged-only
                // error.
                if (!"0".equals(mergestatus)) {
                    Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
                    for (String recBillNo : recBillNos) {
                        result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                                String.format(ResManager.loadKDString("只有未合并状态的收款认领单，才能取消通知认领！单据编号：%s取消通知认领失败", "RecClaimBillList_9", SYSTEMTYPE), recBillNo),
                                ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE)));

                    }
                    // 是否未入账校验
                } else if (noticeBill.getBoolean("isunclaim")) {
                    // Notices already booked as unclaimed are rejected before any claim bill
                    // lookup is made.
                    Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
                    for (String recBillNo : recBillNos) {
                        result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                                String.format(ResManager.loadKDString("通知单已经进行了未认领入账操作，单据编号：%s取消通知认领失败", "RecClaimBillList_24", SYSTEMTYPE), recBillNo),
                                ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE)));
                    }
                } else {
                    // 判断存在未处理的认领单
                    QFilter qFilter = new QFilter("claimno", "=", noticeBill.getString("billno"));
                    // Any cas_claimbill whose claimno equals this notice's number blocks
                    // cancellation, whatever that claim bill's own state is.
                    DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter});
                    if (claimBills.length > 0) {
                        Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
                        for (String recBillNo : recBillNos) {
                            result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                                    String.format(ResManager.loadKDString("只有已发起收款认领通知，且不存在未处理的认领单，才能取消通知认领！应收票据（单据编号：%s）取消通知认领失败", "RecClaimBillList_24_1", SYSTEMTYPE), recBillNo),
                                    ResManager.loadKDString("取消通知认领", "RecClaimBillList_24_2", SYSTEMTYPE)));
                        }
                    } else if (!ClaimStatusEnum.WAIT.getValue().equals(noticeBill.getString("claimstatus"))) {
                        // 认领状态校验
                        Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
                        for (String recBillNo : recBillNos) {
                            result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                                    String.format(ResManager.loadKDString("只有已发起收款认领通知且状态为待认领的单据，才能取消通知认领。单据编号\u201C%s\u201D取消通知认领失败。", "RecClaimBillList_25", SYSTEMTYPE), recBillNo),
                                    ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE)));
                        }
                    } else {
                        // Only notices passing all four checks are deleted later. Their source ids
                        // are sorted by sourcetype so receivable bills and electronic signature
                        // receipts are reset differently; notices from any other source are
                        // deleted with no write-back.
                        claimIds.add(noticeBill.getPkValue());
                        // 只有应收跟电子签小票才需要做处理
                        if ("cdm_receivablebill".equals(noticeBill.get("sourcetype"))) {
                            // cancelSuccessIds holds the id as Long for the rectype reset query,
                            // while detailIds keeps the raw value for getClaimBillno, which
                            // accepts both String and Long.
                            cancelSuccessIds.add(noticeBill.getLong("sourceid"));
                            detailIds.add(noticeBill.get("sourceid"));
                        } else if ("cdm_electronic_sign_deal".equals(noticeBill.get("sourcetype"))) {
                            eleSignIds.add(noticeBill.get("sourceid"));
                        }
                        // Participants are split by claimtype into four id lists; an entry whose
                        // type matches none of the four enum values reaches no list.
                        dycoll = noticeBill.getDynamicObjectCollection("entryentity1");
                        typeValue = new HashMap<>(16);
                        // 用户ID列表
                        typeValue.put("userids", dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USER.getValue(), dy.getString("claimtype")))
                                .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
                        // 用户组ID列表
                        typeValue.put("usergroupids", dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERGROUP.getValue(), dy.getString("claimtype")))
                                .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
                        // orgids组织ID列表
                        typeValue.put("orgids", dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERORG.getValue(), dy.getString("claimtype")))
                                .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
                        // roleids角色ID列表
                        typeValue.put("roleids", dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.ROLER.getValue(), dy.getString("claimtype")))
                                .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
                        // The title list holds one localized line with the currency sign and the
                        // amount formatted by CasHelper.formatDecimal to two decimals.
                        noticeMes = new ArrayList<>(16);
                        noticeMes.add(String.format(ResManager.loadKDString("1笔收款（金额：%1$s%2$s）已取消通知认领", "RecClaimBillList_15", SYSTEMTYPE), noticeBill.getDynamicObject("currency").getString("sign"),
                                CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2)));
                        // 标题
                        typeValue.put("title", noticeMes);
                        // 内容
                        noticeMes = new ArrayList<>(16);
                        // Two content templates exist so a missing trade time is left out instead
                        // of being formatted; both end with the tradedetailno value.
                        if (EmptyUtil.isNoEmpty(noticeBill.getDate("tradetime"))) {
                            noticeMes.add(String.format(ResManager.loadKDString("以下收款已取消通知认领。\r\n收款金额：%1$s%2$s\r\n对方户名：%3$s\r\n摘要：%4$s\r\n交易时间：%5$s\r\n应收票据单据编号 ：%6$s", "RecClaimBillList_17", SYSTEMTYPE),
                                    noticeBill.getDynamicObject("currency").getString("sign"), CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2), noticeBill.getString("oppunit"),
                                    noticeBill.getString("description"), sdf.format(noticeBill.getDate("tradetime")), noticeBill.getString("tradedetailno")));
                        } else {
                            noticeMes.add(String.format(ResManager.loadKDString("以下收款已取消通知认领。\r\n收款金额：%1$s%2$s\r\n对方户名：%3$s\r\n摘要：%4$s\r\n应收票据单据编号 ：%5$s", "RecClaimBillList_18", SYSTEMTYPE),
                                    noticeBill.getDynamicObject("currency").getString("sign"), CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2), noticeBill.getString("oppunit"),
                                    noticeBill.getString("description"), noticeBill.getString("tradedetailno")));
                        }
                        typeValue.put("content", noticeMes);
                        // claimType maps the notice's primary key to its message parts and is
                        // filtered later against the ids the delete actually removed.
                        claimType.put(noticeBill.getPkValue(), typeValue);
                    }
                }
            }
        }

        // 收款认领单id
        if (claimIds.size() > 0) {
            logger.info("will open two tx");
            // 应收处理
            QFilter idFilter = new QFilter("id", "in", cancelSuccessIds).or(new QFilter("sourcebillid", "in", eleSignIds));
            DynamicObject[] cancelSuccessBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno,rectype", new QFilter[]{idFilter});
            if (EmptyUtil.isNoEmpty(cancelSuccessBills)) {
                for (DynamicObject recving : cancelSuccessBills) {
                    recving.set("rectype", "");
                }
            }
            // 删除认领单，并且删除对应的认领流水。
            OperationResult execOperate = null;
            // 获取要删除对应生成认领流水的收款ids
            Set<String> recClaimnoticebillnoSet = getClaimBillno(detailIds, false);
            // 获取要删除对应生成认领流水的电子签小票ids
            Set<String> souClaimnoticebillnoSet = getClaimBillno(eleSignIds, true);

            // Two nested new transactions: the claim-center delete commits only if every bill is
            // deleted and the write-back of receipt types and claim numbers also succeeds; a failure
            // in either step rolls back both and empties the success ids so no cancel message is sent.
            try (TXHandle tx = TX.requiresNew()) {
                execOperate = TmcOperateServiceHelper.execOperateWithoutThrow("delete", "cas_claimcenterbill", claimIds.toArray(), OperateOption.create());
                if (!execOperate.isSuccess() && execOperate.getAllErrorInfo().size() > 0) {
                    // Delete errors are copied into result so they appear together with the
                    // per-bill validation errors gathered above.
                    for (Object errorInfo : execOperate.getAllErrorInfo()) {
                        result.addErrorInfo((OperateErrorInfo) errorInfo);
                    }
                    tx.markRollback();
                    execOperate.getSuccessPkIds().clear();
                } else {
                    try (TXHandle innerTx = TX.requiresNew()) {
                        try {
                            // 取消关联收款类型
                            SaveServiceHelper.save(cancelSuccessBills);
                            // The write-back receives both id sets and both number sets in one
                            // call; an exception here is logged and turned into a rollback of both
                            // transactions rather than propagated.
                            RecClaimBillHelper.cancelWriteClaimNo(detailIds.toArray(), eleSignIds.toArray(), recClaimnoticebillnoSet, souClaimnoticebillnoSet);
                        } catch (Exception e) {
                            logger.error("second tx exception :", e);
                            innerTx.markRollback();
                            tx.markRollback();
                            execOperate.getSuccessPkIds().clear();
                        }
                    }
                }
            }
            //过滤已取消通知单
            Map<Object, Map<String, List<Object>>> claimTypeTemp = new HashMap<>(claimIds.size());
            List<Object> successPkid = execOperate.getSuccessPkIds();
            // Only notices whose primary key is in the delete's success list get a cancel message,
            // e.g. if notices A and B passed validation but only A was deleted, only A is
            // messaged.
            for (Map.Entry<Object, Map<String, List<Object>>> claim : claimType.entrySet()) {
                if (successPkid.contains(claim.getKey())) {
                    claimTypeTemp.put(claim.getKey(), claim.getValue());
                }
            }
            if (null != claimTypeTemp && claimTypeTemp.size() > 0) {
                // 发送取消认领消息
                RecClaimHelper.sendClaimNoticeMessage(claimTypeTemp, "cancel");
            }

        }
        // Any error from validation, delete or write-back shows the multi-row result dialog and
        // stores the serialized result under operationresult in the page cache; otherwise a
        // success toast appears. The list is refreshed in both cases.
        if (result.getAllErrorInfo().size() > 0) {
            getView().invokeOperation("refresh");
            getPageCache().put("operationresult", DataEntitySerializer.serializerToString(result));
            CasHelper.showOperationResultMulti(result, ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE), getView());
        } else {
            getView().invokeOperation("refresh");
            getView().showSuccessNotification(ResManager.loadKDString("操作成功", "RecClaimBillList_2", SYSTEMTYPE));
        }
    }

    /**
     *
     * @param detailIds 应收id列表。或者应收的源单id列表
     * @param isSource 应收id列表的类型，true，表示是源单。false，表示是应收id
     * @return 认领通知单编号集合
     */
    private Set<String> getClaimBillno(Set<Object> detailIds, boolean isSource) {
        // Ids arrive either as non-blank Strings, which are parsed, or as Longs, which are cast;
        // the assert documents the second case and runs only when assertions are enabled.
        List<Long> longRecBillIds = new ArrayList<>(8);
        // 转换成long。
        for (Object recvingId : detailIds) {
            if (recvingId instanceof String && !StringUtils.isBlank(recvingId)) {
                longRecBillIds.add(Long.valueOf(recvingId.toString()));
            } else {
                assert recvingId instanceof Long;
                longRecBillIds.add((Long)recvingId);
            }
        }
        QFilter qFilter = null;
        // isSource chooses the field matched: sourcebillid for electronic signature receipt ids,
        // the bill's own id otherwise.
        if (isSource) {
            qFilter = new QFilter("sourcebillid", "in", longRecBillIds);
        } else {
            qFilter = new QFilter("id", "in", longRecBillIds);
        }
        // 查询被取消的单。
        DynamicObject[] recvings = BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno", new QFilter[]{qFilter});
        // 取消成功的，认领单里面的收款匹配单号。
        Set<String> claimnoticebillnoSet = new HashSet<>(16);
        // Empty claim notice numbers are skipped and duplicates collapse in the set, so two bills
        // sharing one notice add a single number.
        for (DynamicObject recving : recvings) {
            String claimnoticebillno = recving.getString("claimnoticebillno");
            if (EmptyUtil.isNoEmpty(claimnoticebillno)) {
                claimnoticebillnoSet.add(claimnoticebillno);
            }
        }

        return claimnoticebillnoSet;
    }

    /**
     * @Description 进行通知认领、回写认领流水编号、推送认领信息\更新单据状态
     * @param ids 应收票据ID
     */
    private void noticeClaim(Object[] ids) {
        // Start and end times are logged to measure the whole operation.
        long startTimeTobook = System.currentTimeMillis();
        logger.info("noticeClaim is start :" + SerializationUtils.toJsonString(ids) +",startTimeTobook:" + startTimeTobook);
        // Permission is checked on the reloaded bills before any validation, and a failure throws.
        DynamicObject[] receivablebills = getSelectRow(ids);
        //校验操作权限
        checkOpPerm("noticeclaim", ResManager.loadKDString("通知认领", "RecClaimBillList_7", SYSTEMTYPE), receivablebills);
        // 已发起过通知（无需再通知）
        List<DynamicObject> noticeds = new ArrayList<>(10);
        // 未发起过通知
        List<DynamicObject> unnotices = new ArrayList<>(10);
        // 不允许多个资金组织的应收票据
        Set<Long> orgSet = new HashSet<>(10);
        // With a single bill every failed check shows a notification and returns at once. With
        // several, each failure is collected with its bill number, and the whole batch stops after
        // the loop if any failed.
        boolean isMoreBills = receivablebills.length > 1;
        List<String> errorMsg = new ArrayList<>(16);
        logger.info("curr bill is start");
        // 系统参数
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // The allowed-status parameter is read once per distinct company and kept in
        // companyIdAndSysMap, so the loop below needs no parameter lookups.
        Set<Long> companyIdSet = Arrays.stream(receivablebills).map(e -> e.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
        logger.info("companyIdSet size:" + SerializationUtils.toJsonString(companyIdSet));
        Map<Long, String> companyIdAndSysMap = new HashMap<>(6);
        for (Long companyId : companyIdSet) {
            String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "noticeclaimallowstatus");
            companyIdAndSysMap.put(companyId, noticeClaimAllowStatus);
        }
        // One batch call tells which bills already produced a confirmed receipt; only the presence
        // of a bill's id as a key is tested later.
        Map<Long, Boolean> billIdAndExistMap = DraftHelper.existsRecBillByBatch(ids);
        for (DynamicObject receivablebill : receivablebills) {
            // 通知认领
            String source = receivablebill.getString("source");
            // Bills pushed down from a receipt bill are refused, compared without regard to case.
            if ("cas".equalsIgnoreCase(source)) {
                if (!isMoreBills) {
                    // A single-bill failure shows a toast and ends the operation before anything
                    // is pushed or saved.
                    getView().showErrorNotification(ResManager.loadKDString("收款单下推的收票登记不能再发起通知认领", "RecClaimBillList_28", SYSTEMTYPE));
                    return;
                }
                errorMsg.add(String.format(ResManager.loadKDString("%s：收款单下推的收票登记不能再发起通知认领", "RecClaimBillList_40", SYSTEMTYPE),
                        receivablebill.get("billno")));
            }

            // A non-empty allocation entry id marks a bill produced by draft allocation.
            Long draftEntryId = receivablebill.getLong("allocbillentryid");
            if (EmptyUtil.isNoEmpty(draftEntryId)) {
                if (!isMoreBills) {
                    getView().showErrorNotification(
                            String.format(ResManager.loadKDString("%s：票据调度产生的收票登记不能通知认领。", "RecClaimBillList_38", SYSTEMTYPE),
                                    receivablebill.get("billno")));
                    return;
                }
                errorMsg.add(String.format(ResManager.loadKDString("%s：票据调度产生的收票登记不能通知认领。", "RecClaimBillList_38", SYSTEMTYPE),
                        receivablebill.get("billno")));
            }

            // Only audited bills may be notified; any other billstatus is an error.
            if (!StringUtils.equals(BillStatusEnum.AUDIT.getValue(), receivablebill.getString("billstatus"))) {
                if (!isMoreBills) {
                    getView().showErrorNotification(ResManager.loadKDString("未审核或已退票的的数据不能通知认领", "RecClaimBillList_10", SYSTEMTYPE));
                    return;
                }
                errorMsg.add(String.format(new StringBuilder("%s:").append(ResManager.loadKDString("未审核或已退票的的数据不能通知认领", "RecClaimBillList_10", SYSTEMTYPE)).toString(),
                        receivablebill.get("billno")));
            }

            // 是否同一个资金组织校验
            orgSet.add(receivablebill.getDynamicObject("company").getLong("id"));
            // The set grows with each distinct company, so the error is recorded for the first
            // bill of a second company and for every bill after it, e.g. companies X, X, Y, Y flag
            // the third and fourth bills.
            if (orgSet.size() > 1) {
                if (!isMoreBills) {
                    getView().showErrorNotification(ResManager.loadKDString("不支持多个资金组织的应收票据批量通知认领。", "RecClaimBillList_39", SYSTEMTYPE));
                    return;
                }
                errorMsg.add(String.format(new StringBuilder("%s:").append(ResManager.loadKDString("不支持多个资金组织的应收票据批量通知认领。", "RecClaimBillList_39", SYSTEMTYPE)).toString(),
                        receivablebill.get("billno")));
            }
            // 提交电票为是，电票处理状态不为“交易成功”
            boolean electTag = receivablebill.getBoolean("electag");
            String draftTranStatus = receivablebill.getString("draftbilltranstatus");
            // Electronic drafts need transaction status success here; paper drafts pass this
            // particular check.
            if (electTag && !"success".equals(draftTranStatus)) {
                if (!isMoreBills) {
                    getView().showErrorNotification(ResManager.loadKDString("提交电票为是且电票处理状态不是交易成功的单据不能通知认领", "RecClaimBillList_26", SYSTEMTYPE));
                    return;
                }
                errorMsg.add(String.format(new StringBuilder("%s:").append(ResManager.loadKDString("提交电票为是且电票处理状态不是交易成功的单据不能通知认领", "RecClaimBillList_26", SYSTEMTYPE)).toString(),
                        receivablebill.get("billno")));
            }

            String draftbillstatus = receivablebill.getString("draftbillstatus");
            // The company id is read through the company.id path to find the parameter cached
            // above.
            String noticeClaimAllowStatus = companyIdAndSysMap.get(receivablebill.getLong("company.id"));
            // 系统参数为空
            if (EmptyUtil.isEmpty(noticeClaimAllowStatus)) {
                String showErrorMsg = ResManager.loadKDString("系统参数限定不允许发起通知认领", "RecClaimBillList_33", SYSTEMTYPE);
                if (!isMoreBills) {
                    getView().showErrorNotification(showErrorMsg);
                    return;
                }
                errorMsg.add(String.format(new StringBuilder("%s:").append(showErrorMsg).toString(), receivablebill.get("billno")));
            } else if (!noticeClaimAllowStatus.contains(draftbillstatus) || !"success".equals(draftTranStatus)) {
                // 配置项的内容是英文的逗号,所以转换一下
                String errorTips = getErrorTips(noticeClaimAllowStatus);
                // getErrorTips turns the stored codes into status names so the message lists the
                // allowed statuses. This branch also fires for any bill whose transaction status
                // is not success, whether electronic or not.
                String showErrorMsg = String.format(ResManager.loadKDString("票据状态为%s，且交易状态为交易成功的票据才可以通知认领", "RecClaimBillList_31", SYSTEMTYPE), errorTips);
                if (!isMoreBills) {
                    getView().showErrorNotification(showErrorMsg);
                    return;
                }
                errorMsg.add(String.format(new StringBuilder("%s:").append(showErrorMsg).toString(), receivablebill.get("billno")));
            }
            if (billIdAndExistMap.containsKey(receivablebill.getLong("id"))) {
                if (!isMoreBills) {
                    getView().showErrorNotification(ResManager.loadKDString("票据已生成收款单并确认收款，不能通知认领。", "RecClaimBillList_29", SYSTEMTYPE));
                    return;
                }
                errorMsg.add(String.format(new StringBuilder("%s:").append(ResManager.loadKDString("票据已生成收款单并确认收款，不能通知认领。", "RecClaimBillList_29", SYSTEMTYPE)).toString(),
                        receivablebill.get("billno")));
            }
            // The quote check runs per bill with a one-element set, so a batch of n bills makes n
            // calls.
            Set<Long> draftIds = new HashSet<Long>(8);
            draftIds.add(receivablebill.getLong("id"));
            Set<Long> longSet = LockDraftHelper.draftIsQuoteRecs(draftIds);
            if (!EmptyUtil.isEmpty(longSet)) {
                String showErrorMsg = ResManager.loadKDString("该票据已经关联收款处理，无需通知认领", "RecClaimBillList_34", SYSTEMTYPE);
                if (!isMoreBills) {
                    getView().showErrorNotification(showErrorMsg);
                    return;
                }
                errorMsg.add(String.format(new StringBuilder("%s:").append(showErrorMsg).toString(), receivablebill.get("billno")));
            }
            // Bills with a claim notice number are set aside as already notified; they are neither
            // matched against rules nor pushed again.
            if (EmptyUtil.isEmpty((String) receivablebill.get("claimnoticebillno"))) {
                unnotices.add(receivablebill);
            } else {
                noticeds.add(receivablebill);
            }
        }
        logger.info("curr bill is end");

        // Errors only reach this point in batch mode, since single-bill failures return earlier;
        // each line ends with a semicolon and a line break in the result form.
        if (errorMsg.size() > 0 && isMoreBills) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String errorText : errorMsg) {
                stringBuilder.append(errorText).append(";").append("\r\n");
            }
            // 通知认领
            this.batchInputTip("", stringBuilder.toString());
            return;
        }
        // 未适配到通知规则
        List<DynamicObject> failIds = new ArrayList<>(10);
        // 成功（需通知）
        List<DynamicObject> successIds = new ArrayList<>(10);
        StringBuilder recPayRuleFailMessage = new StringBuilder();

        // Maps bill id strings to the notice target tag, which noticeMessage later parses as JSON.
        Map<String, String> ruleNotice = new HashMap<>(16);
        logger.info("will unnotices is start");

        // 未发起过通知的按规则通知
        if (EmptyUtil.isNoEmpty(unnotices)) {
            logger.info("unnotices size is:" + unnotices.size());
            logger.info("curr unnotices is start");
            for (DynamicObject unnotice : unnotices) {
                long id = unnotice.getLong("id");
                // 适配规则（通知认领）【每次执行，获取一份新数据】
                DynamicObject ruleResult = RecBillAutoClaimNoticeHelper.getClaimInfoByNoticeRule(id, "noticeclaim");
                if (EmptyUtil.isEmpty(ruleResult)) {
                    logger.info("ruleResult is null");
                    failIds.add(unnotice);
                    continue;
                }
                Object tag = ruleResult.get("e_savenotifi_TAG");
                Object noticeGroup = ruleResult.get("e_noticegroup");
                //组代表人的时候选择动态代表人的时候
                if (!ObjectUtils.isEmpty(noticeGroup) && noticeGroup.equals("D")) {
                    Map<String, Object> data = new HashMap(16);
                    data.put("billid", id);
                    data.put("ruleentryid", ruleResult.getLong("id"));
                    data = RecBillAutoClaimNoticeHelper.getNoticeObjectExt(data);
                    tag = SerializationUtils.toJsonString(data);
                }

                // A bill counts as rule-matched only when the rule's handling scheme is
                // noticeclaim and its tag is non-empty. Tag and rule name go into the shared cache
                // under the bill id so confirmCallBack and closedCallBack can rebuild the messages
                // in later requests.
                if ("noticeclaim".equals(ruleResult.get("e_handlescheme")) && !EmptyUtil.isEmpty(tag)) {
                    successIds.add(unnotice);
                    String idStr = Long.toString(id);
                    cache.put(idStr, tag);
                    cache.put(id + "rulesname", ruleResult.get("e_rulesname"));
                    ruleNotice.put(idStr, tag.toString());
                } else {
                    failIds.add(unnotice);
                }
            }
            logger.info("curr unnotices is end");
        }

        OperationResult result = null;
        if (!successIds.isEmpty()) {
            Object[] successPkIds = successIds.stream().map(e -> e.get("id")).toArray();
            logger.info("successPkIds is:" + SerializationUtils.toJsonString(successPkIds));
            long beginPushTime = System.currentTimeMillis();
            // The push runs without throwing; only bills it reports as successful get rectype "6"
            // and a notice message, but all bills in successIds are saved again.
            result = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave", "cdm_receivablebill", successPkIds, OperateOption.create());
            logger.info("pushandsave is end" + (System.currentTimeMillis() - beginPushTime));
            // The push's success ids decide both the rectype flag and which entries stay in
            // ruleNotice, e.g. with bills 1 and 2 matched and only 1 pushed, ruleNotice keeps only
            // the key "1".
            List<Object> pushAndSaveIds = result.getSuccessPkIds();
            for (DynamicObject successId : successIds) {
                Object successPkValue = successId.getPkValue();
                if (pushAndSaveIds.contains(successPkValue)) {
                    // 下推成功的回写关联收款类型为“6”
                    successId.set("rectype", "6");
                } else {
                    ruleNotice.remove(successPkValue.toString());
                }
            }
            SaveServiceHelper.save(successIds.toArray(new DynamicObject[]{}));

            // 需要提示认领信息标题和提示信息提示。认领成功要推认领消息，并且设置回写
            getPageCache().put("successIds", String.join(",", successIds.stream().filter(e -> pushAndSaveIds.contains(e.getPkValue())).map(e -> e.get("id").toString()).collect(Collectors.toList())));
        }
        // 需要填写认领信息
        if (!failIds.isEmpty()) {
            // When some bills need manual participants, the rule-matched ones get no message yet;
            // the confirm dialog decides what happens, and its callback sends them.
            logger.info("failIds is not emtry");
            // 选择批量补录还是指定批量补录
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("claimconfirm", this);
            String confirmMessage = "";

            // The detail text lists each bill's outcome in three groups: already notified,
            // notified by rule, then needing participants.
            noticeds.stream().forEach(detail -> recPayRuleFailMessage
                    .append(String.format(ResManager.loadKDString("%s：已发起过收款认领通知，无需再通知认领。\r\n", "RecClaimBillList_4", SYSTEMTYPE), detail.get("billno"))));

            successIds.stream().forEach(detail -> recPayRuleFailMessage
                    .append(String.format(ResManager.loadKDString("%s：通知认领操作成功。\r\n", "RecClaimBillList_5", SYSTEMTYPE), detail.get("billno"))));
            failIds.stream().forEach(detail -> recPayRuleFailMessage
                    .append(String.format(ResManager.loadKDString("%s：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。\r\n", "RecClaimBillList_1", SYSTEMTYPE), detail.get("billno"))));
            // The total is ids.length, e.g. 5 selected with 1 already notified, 2 matched and 2
            // unmatched give the four-number message 5, 1, 2, 2.
            if (noticeds.isEmpty()) {
                confirmMessage = String.format(ResManager.loadKDString("共%1$s条记录，已按规则通知认领%2$s条，需指定参与认领用户信息%3$s条，确认是否继续？", "RecClaimBillList_0", SYSTEMTYPE),
                        ids.length, successIds.size(), failIds.size());
            } else {
                confirmMessage = String.format(ResManager.loadKDString("共%1$s条记录，无需通知%2$s条，已按规则通知认领%3$s条，需指定参与认领用户信息%4$s条，确认是否继续？", "RecClaimBillList_6", SYSTEMTYPE),
                        ids.length, noticeds.size(), successIds.size(), failIds.size());
            }
            this.getView().showConfirm(confirmMessage, recPayRuleFailMessage.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            // 保存失败的数据的id
            List<String> failIdsList = failIds.stream().map(e -> e.get("id").toString()).collect(Collectors.toList());
            logger.info("failIdsList is:" + SerializationUtils.toJsonString(failIdsList));
            // failids is read back in closedCallBack to know which bills the entered participants
            // apply to.
            this.getPageCache().put("failids", String.join(",", failIdsList));
        } else {
            // Without unmatched bills no dialog is needed, so messages for the pushed bills are
            // sent here directly and successIds is dropped from the page cache.
            if (noticeds.isEmpty()) {
                logger.info("noticeds is empty");
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "RecClaimBillList_2", SYSTEMTYPE));
            } else { // 只操作了无需再通知的。这里要推认领消息
                List<String> noticedsList = noticeds.stream().map(e -> e.get("id").toString()).collect(Collectors.toList());
                logger.info("noticedsList is:" + SerializationUtils.toJsonString(noticedsList));

                noticeds.stream().forEach(detail -> recPayRuleFailMessage
                        .append(String.format(ResManager.loadKDString("%s：已发起过收款认领通知，无需再通知认领。\r\n", "RecClaimBillList_4", SYSTEMTYPE), detail.get("billno"))));

                unnotices.stream().forEach(detail -> recPayRuleFailMessage
                        .append(String.format(ResManager.loadKDString("%s：通知认领操作成功。\r\n", "RecClaimBillList_5", SYSTEMTYPE), detail.get("billno"))));
                // The summary's second number is unnotices.size() and the third noticeds.size().
                this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条记录，已通知认领%2$s条，无需通知%3$s条", "RecClaimBillList_3", SYSTEMTYPE),
                        receivablebills.length, unnotices.size(), noticeds.size()), recPayRuleFailMessage.toString(), MessageTypes.Default);
            }
            // result is non-null whenever at least one bill matched a rule and a push was
            // attempted; bills whose push failed were already removed from ruleNotice.
            if (result != null) {
                noticeMessage(ruleNotice);
                this.getPageCache().remove("successIds");
            }
            this.getView().invokeOperation("refresh");
        }
        logger.info("noticeClaim is end :" + (System.currentTimeMillis() - startTimeTobook));
    }

    /**
     * 解析到的通知时提示信息。
     *
     * @param noticeClaimAllowStatus 系统参数配置的状态。
     * @return 提示来源状态信息
     */
    private String getErrorTips(String noticeClaimAllowStatus) {
        // Splits the parameter on commas and appends the display name of each recognised draft
        // status followed by the localized separator; codes matching none of the six statuses add
        // nothing.
        List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
        StringBuilder errorTips = new StringBuilder();
        for (String allowStatus : allowStatusList) {
            if (StringUtils.equals(allowStatus, DraftBillStatusEnum.REGISTERED.getValue())) {
                errorTips.append(DraftBillStatusEnum.REGISTERED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE));
            } else if (StringUtils.equals(allowStatus, DraftBillStatusEnum.PLEDGED.getValue())) {
                errorTips.append(DraftBillStatusEnum.PLEDGED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE));
            } else if (StringUtils.equals(allowStatus, DraftBillStatusEnum.COLLOCATED.getValue())) {
                errorTips.append(DraftBillStatusEnum.COLLOCATED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE));
            } else if (StringUtils.equals(allowStatus, DraftBillStatusEnum.ENDORSED.getValue())) {
                errorTips.append(DraftBillStatusEnum.ENDORSED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE));
            } else if (StringUtils.equals(allowStatus, DraftBillStatusEnum.DISCOUNTED.getValue())) {
                errorTips.append(DraftBillStatusEnum.DISCOUNTED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE));
            } else if (StringUtils.equals(allowStatus, DraftBillStatusEnum.COLLECTED.getValue())) {
                errorTips.append(DraftBillStatusEnum.COLLECTED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE));
            }
        }
        // The last character is cut off to drop the separator after the final name.
        return errorTips.substring(0, errorTips.length() - 1);
    }

    /**
     * @Description 批量展示错误信息
     * @param title 标题
     * @param content 内容描述
     */
    private void batchInputTip(String title, String content) {
        // Shows the text in the platform's operation-result form as a modal, with the form title
        // hidden and the title and message passed as custom parameters.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("title", title);
        StringBuilder buf = new StringBuilder();
        // The content is prefixed by a div whose style scrolls and wraps long text; the
        // StringBuilder itself is passed as the parameter value.
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        parameters.setCustomParam("errorMsg", buf.append(content));
        this.getView().showForm(parameters);
    }

    /**
     * Converts each bill id's JSON tag into the four participant id lists the message helper
     * expects and sends them with the notice type. Entries whose tag is empty are skipped, so a
     * bill without a cached tag gets no message. Unlike the cancel path, no title or content lists
     * are supplied.
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>(ruleNotice.size());
        Map<String, List<Object>> typeValue = null;
        Map<String, Object> map = null;
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            if (EmptyUtil.isNoEmpty(rule.getValue())) {
                map = (Map<String, Object>) SerializationUtils.fromJsonString(rule.getValue(), Map.class);
                typeValue = new HashMap<>(16);
                // 用户组ID列表
                typeValue.put("usergroupids", (List<Object>) map.get("usergroupids"));
                // orgids组织ID列表
                typeValue.put("orgids", (List<Object>) map.get("orgids"));
                // roleids角色ID列表
                typeValue.put("roleids", (List<Object>) map.get("roleids"));
                // 用户ID列表
                typeValue.put("userids", (List<Object>) map.get("userids"));
                // id:map
                claimTypeMap.put(rule.getKey(), typeValue);
            }
        }
        RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
    }

    /**
     * Handles the answer to the claimconfirm dialog shown by noticeClaim. Yes opens
     * cas_noticeclaim so the user enters participants; any other answer, or another callback id,
     * only sends messages for the bills already pushed by rule.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getCallBackId().equals("claimconfirm") && e.getResult() == MessageBoxResult.Yes) {// 下推
            // 保存认领信息
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("cas_noticeclaim");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            formParameter.setCloseCallBack(new CloseCallBack(this, "noticetype"));
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // The selection is reloaded and the first bill's company is passed as orgId;
            // noticeClaim already refused batches spanning more than one company.
            DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill", "id, billno, claimnoticebillno , receredtype , company,rectype",
                    new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
            if (EmptyUtil.isNoEmpty(receivablebills)) {
                // 主体组织
                formParameter.setCustomParam("orgId", receivablebills[0].getDynamicObject("company").getPkValue());
            }
            this.getView().showForm(formParameter);
        } else {
            // Rule tags come back from the shared cache by bill id, because the page cache stored
            // only the ids.
            String successString = getPageCache().get("successIds");
            if (EmptyUtil.isNotEmpty(successString)) {
                String[] successIds = successString.split(",");
                Map<String, String> ruleNotice = new HashMap<>(successIds.length);
                for (int i = 0; i < successIds.length; i++) {
                    ruleNotice.put(successIds[i], cache.get(successIds[i], String.class));
                }
                noticeMessage(ruleNotice);
            }
            // Removing successIds here keeps a later callback from sending these messages again.
            this.getPageCache().remove("successIds");
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     *
     * @param closedCallBackEvent 关闭时触发事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches by action id: noticetype returns the participants entered for unmatched
        // bills, and cdm_recinfo returns the receipt details for hand generation.
        super.closedCallBack(closedCallBackEvent);
        // 填写认领信息
        if ("noticetype".equals(closedCallBackEvent.getActionId())) {// 下推
            Object returnData = closedCallBackEvent.getReturnData();
            // Closing the participant form without data ends the flow with nothing pushed or
            // messaged.
            if (EmptyUtil.isEmpty(returnData)) {
                return;
            }
            Map<String, Object> noticeData = (Map<String, Object>) returnData;
            // The same participant JSON applies to every unmatched bill and is also stored in the
            // shared cache under each bill id.
            String jsonString = SerializationUtils.toJsonString(noticeData);
            String failidString = this.getPageCache().get("failids");
            String[] failids = failidString.split(",");
            Map<String, String> ruleNotice = new HashMap<String, String>(failids.length);
            for (int i = 0; i < failids.length; i++) {
                cache.put(failids[i], jsonString);
                ruleNotice.put(failids[i], jsonString);
            }
            // 插件中每次点击，目前认为同一批资金组织
            Long[] ids = Arrays.stream(failids).mapToLong(Long::valueOf).boxed().toArray(Long[]::new);
            logger.info("closedCallBack ids is:" + SerializationUtils.toJsonString(ids));
            // Only the bills the push reports as successful get their notice message and rectype
            // "6"; a failed push shows its errors instead of the success notification.
            OperationResult pushResult = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave", "cdm_receivablebill", ids, OperateOption.create());
            // A failed push shows the decoded error messages of all failed bills in one
            // notification.
            if (pushResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "RecClaimBillList_2", SYSTEMTYPE));
            } else {
                this.getView().showErrorNotification(TmcOperateServiceHelper.decodeMultiErrorMsg(pushResult));
            }
            // ruleNotice keeps only bills whose push succeeded, compared as Long ids. The
            // rule-matched bills from the first pass are then added with their cached tags, so one
            // noticeMessage call covers both groups.
            ruleNotice.keySet().removeIf(id -> !pushResult.getSuccessPkIds().contains(Long.valueOf(id)));

            String successString = getPageCache().get("successIds");
            if (EmptyUtil.isNotEmpty(successString)) {
                String[] successIds = successString.split(",");
                for (int i = 0; i < successIds.length; i++) {
                    ruleNotice.put(successIds[i], cache.get(successIds[i], String.class));
                }
            }

            noticeMessage(ruleNotice);
            // 回写关联收款类型
            DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill", "id, billno, claimnoticebillno , receredtype , company,rectype",
                    new QFilter[]{new QFilter("id", "in", pushResult.getSuccessPkIds())});
            // Bills reloaded by the pushed ids get rectype 6 and are saved in one call.
            if (EmptyUtil.isNoEmpty(receivablebills)) {
                for (DynamicObject receivablebill : receivablebills) {
                    receivablebill.set("rectype", "6");
                }
                SaveServiceHelper.save(receivablebills);
            }
            this.getPageCache().remove("successIds");
            this.getView().invokeOperation("refresh");
        }else if ("cdm_recinfo".equals(closedCallBackEvent.getActionId())) {
            // 获取传递参数内容
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // A null return ends the flow here with nothing generated.
            if (returnData == null) {
                return;
            }
            // 收款类型
            DynamicObject eReceivingType = (DynamicObject) returnData.get("e_receivingtype");
            // 付款单位类型
            Object ePayerType = returnData.get("e_payertype");
            // 付款单位
            Object ePayer = returnData.get("e_payer");
            // 付款单位id
            DynamicObject ePayerId = (DynamicObject) returnData.get("e_payerid");
            // 付款单位业务类别
            Object ePayerBaseType = returnData.get("e_payerbasetype");
            // 资金流向项目
            DynamicObject eFundFlowItem = (DynamicObject) returnData.get("e_fundflowitem");
            // 摘要
            Object eExplain = returnData.get("e_explain");
            // 结算方式
            DynamicObject eSettleType = (DynamicObject) returnData.get("e_settletype");
            // The ids saved by showRecInfo are read back from JSON and converted to Long.
            String genSelectIds = getPageCache().get("genSelectIds");
            if (EmptyUtil.isNotEmpty(genSelectIds)) {
                List<Object> genSelectIdObj = (List<Object>) SerializationUtils.fromJsonString(genSelectIds, List.class);
                List<Long> genSelectIdList = genSelectIdObj.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
                if (genSelectIdList.size() > 0) {
                    List<DynamicObject> successDraftBillList = new ArrayList<>(genSelectIdList.size());
                    List<String> genRecBillFailMsgList = new ArrayList<>(10);
                    // Each bill is loaded and pushed on its own with the same option values, so
                    // one failure does not stop the others.
                    for (Long o : genSelectIdList) {
                        DynamicObject[] cdmRecBills = BusinessDataServiceHelper.load(new Object[]{o}, MetadataServiceHelper.getDataEntityType("cdm_receivablebill"));
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        option.setVariableValue("fromGenRecBill", "true");
                        // Every dialog value is passed to the push as an option variable string; a
                        // missing reference becomes "0" and a missing plain value the empty
                        // string.
                        option.setVariableValue("e_receivingtype", eReceivingType == null? "0" : eReceivingType.getPkValue().toString());
                        option.setVariableValue("e_payertype", ePayerType == null ? "" : ePayerType.toString());
                        option.setVariableValue("e_payer", ePayer == null ? "" : ePayer.toString());
                        option.setVariableValue("e_payerid", ePayerId == null ? "0" : ePayerId.getPkValue().toString());
                        option.setVariableValue("e_payerbasetype", ePayerBaseType == null ? "" : ePayerBaseType.toString());
                        option.setVariableValue("e_fundflowitem", eFundFlowItem == null ? "0" :eFundFlowItem.getPkValue().toString());
                        option.setVariableValue("e_explain",eExplain  == null ? "" : eExplain.toString());
                        option.setVariableValue("e_settletype",eSettleType  == null ? "0" : eSettleType.getPkValue().toString());
                        OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsaverecbill", "cdm_receivablebill", new Object[]{cdmRecBills[0].getPkValue()}, option);
                        String draftNumber = cdmRecBills[0].getString("draftbillno");
                        if (operationResult.isSuccess()) {
                            // A successful bill is marked as hand-generated and its rule name
                            // cleared; these changes are saved together after the loop.
                            cdmRecBills[0].set("rectype", RecTypeEnum.HAND_GEN.getValue());
                            cdmRecBills[0].set("rulename", "");
                            successDraftBillList.add(cdmRecBills[0]);
                        } else {
                            StringBuilder message = new StringBuilder();
                            for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                                message.append(errorInfo.getMessage());
                            }
                            // The failure line joins all of the push's error messages for that
                            // bill after its draft number.
                            genRecBillFailMsgList.add(ResManager.loadKDString("票据号码“%1$s”生单失败，%2$s", "RecClaimBillList_54", SYSTEMTYPE, new Object[]{draftNumber, message}));
                        }

                    }
                    SaveServiceHelper.save(successDraftBillList.toArray(new DynamicObject[]{}));
                    // With any failure, a summary of total, succeeded and failed counts is shown
                    // with the per-bill reasons; otherwise a toast lists the draft numbers for
                    // five seconds.
                    if (genRecBillFailMsgList.size() > 0) {
                        String genRecBillFailMsg = String.join("\r\n", genRecBillFailMsgList);
                        String title = ResManager.loadKDString("按规则生成单%1$s条，成功%2$s条，失败%3$s条。", "RecClaimBillList_55", SYSTEMTYPE,
                                new Object[]{genSelectIdList.size(), successDraftBillList.size(), genRecBillFailMsgList.size()});
                        getView().showMessage(title, genRecBillFailMsg, MessageTypes.Default);
                    } else {
                        List<String> draftBillNo = successDraftBillList.stream().map(b -> b.getString("draftbillno")).collect(Collectors.toList());
                        getView().showSuccessNotification(ResManager.loadKDString("票据“%s”按规则生成收款单成功。", "RecClaimBillList_51", SYSTEMTYPE, new Object[]{String.join(",", draftBillNo)}), 5000);
                    }
                    // The ids are cleared from the page cache once generation has run.
                    getPageCache().remove("genSelectIds");
                    getView().invokeOperation("refresh");
                }
            }
        }
    }

    /**
     * 单据列表超链接打开事件处理
     * @param args  单据列表超链接点击事件参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the claim notice number column is handled: the platform's default handling is
        // cancelled and the matching claim-center bill is opened read-only in a new main tab.
        // Links in other columns keep their default behaviour.
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("claimnoticebillno".equals(fieldName)) {// 认领通知单编号
            args.setCancel(true);
            BillList list  = this.getControl("billlistap");
            Object focusRowPkId = list.getFocusRowPkId();
            // 查询应收票据
            DynamicObject recving = BusinessDataServiceHelper.loadSingle(focusRowPkId,"cdm_receivablebill",
                    "id,claimnoticebillno");
            // A bill with no notice number stops here, leaving the click cancelled with nothing
            // opened.
            String recBillNo = recving.getString("claimnoticebillno");
            if (StringUtils.isEmpty(recBillNo)) {
                return;
            }
            QFilter filter = new QFilter("billno", "=", recBillNo);
            DynamicObject recbillDo = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill",
                    "id,billstatus",new QFilter[]{filter});
            // If no claim-center bill carries that number, nothing opens.
            if (!CasHelper.isEmpty(recbillDo)) {
                BillShowParameter showParameter = new BillShowParameter();
                // 打开单据的状态为view状态（只读）
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setFormId("cas_claimcenterbill");
                showParameter.setPkId(recbillDo.getPkValue());
                // 使用页内签
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
            }
        }
    }
    /**
     * Loads the receivable bills for the given ids with every field that the cancel and notice
     * checks read; both cancelNotice and noticeClaim start from this result.
     */
    public DynamicObject[] getSelectRow(Object[] ids) {
        return BusinessDataServiceHelper.load("cdm_receivablebill", "id,billstatus,draftbillstatus, billno, claimnoticebillno ,allocbillentryid, receredtype , company,mergestatus,electag,draftbilltranstatus,source,rectype",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
