/*
 * Acts as the list plugin for electronic draft receipts (`cdm_electronic_sign_deal`) and runs the
 * follow-up steps after the notice-claim and cancel-notice-claim operations. After `noticeclaim`,
 * bills are sorted into buckets. Bills that match a notice rule have claim center bills pushed at
 * once. The rest go through a confirm dialog and the modal `cas_noticeclaim` form, where claimants
 * are chosen, before their push and notice messages. Between these separate requests, bill ids
 * travel in the page cache under `noticeClaimClearIds`, `hasNoticeRuleIds` and `noNoticeRuleIds`.
 * The static app cache holds each bill's claimant JSON. Cancelling deletes the linked claim center
 * bills inside a new transaction, then clears the write-back and sends cancel messages.
 */
package kd.tmc.cdm.formplugin.elcDraft;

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
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.helper.ElectRecClaimRuleHelper;
import kd.tmc.cdm.common.enums.ClaimAuthorityEnum;
import kd.tmc.cdm.common.enums.ClaimStatusEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.PermissionHelper;
import kd.tmc.cdm.common.helper.RecClaimHelper;
import kd.tmc.cdm.formplugin.elcDraft.provider.GetListDataProvider;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 电票收款待认领列表
 */

public class EleDraftRecClaimList extends AbstractTmcBillBaseList {

    /**
     * Shared across all plugin instances and requests. It is keyed by bill id string, holding the
     * rule tag or the claimant JSON, and by id plus "rulesname", holding the rule name.
     * `closedCallBack` reads the tags back for rule-matched bills.
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");

    /**
     * Lets the base list set up first, then replaces the data provider so rows come from
     * `GetListDataProvider`.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new GetListDataProvider());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only the `signnoticebill` column is intercepted. Cancelling the event stops the default
        // link handling, so at most the claim center bill opens.
        if ("signnoticebill".equals(fieldName)) {
            args.setCancel(true);
            BillList list = this.getControl("billlistap");
            // The focus row's primary key is the draft bill id, and only its `signnoticebill`
            // value is needed.
            Object focusRowPkId = list.getFocusRowPkId();
            DynamicObject eleBill = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cdm_electronic_sign_deal",
                    "id,signnoticebill");
            String signNoticeBillNo = eleBill.getString("signnoticebill");
            // The field holds the claim center bill number, which is matched by `billno`. If it is
            // empty or no bill matches, the click does nothing because the default action was
            // already cancelled.
            if (!StringUtils.isEmpty(signNoticeBillNo)) {
                QFilter filter = new QFilter("billno", "=", signNoticeBillNo);
                DynamicObject claimCenterBill = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", "id,billstatus",
                        new QFilter[]{filter});
                // A found claim center bill opens read-only in a new main tab.
                if (!CasHelper.isEmpty(claimCenterBill)) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setFormId("cas_claimcenterbill");
                    showParameter.setPkId(claimCenterBill.getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // 在控制面板新页签打开指定表单
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Metadata is loaded once and used by both operation branches below.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
        // A null result yields null ids, which skips the `noticeclaim` branch.
        List<Object> successPkIds = opResult == null ? null : opResult.getSuccessPkIds();
        if ("noticeclaim".equals(operateKey) && successPkIds != null && successPkIds.size() > 0) {
            DynamicObject[] electRecBills = BusinessDataServiceHelper.load(successPkIds.toArray(), mainEntityType);
            // If at least one bill has an empty sign opinion, the whole batch goes straight to
            // `noticeClaim` with nothing cleared. Only when every bill has an opinion is the user
            // asked to clear them first. Example: of three bills, one has an empty opinion, so all
            // three go to `noticeClaim` unchanged.
            boolean signOpinionNull = Arrays.stream(electRecBills).anyMatch(o -> StringUtils.isEmpty(o.getString("signopinion")));
            if (signOpinionNull) {
                noticeClaim(electRecBills);
                BillList billList = this.getControl("billlistap");
                // Clearing the selection and refreshing makes the list show the new notice state.
                billList.clearSelection();
                billList.refresh();
            } else {
                // The ids are joined with commas into the page cache because the confirm answer
                // arrives in a later request. `confirmCallBack` splits them again under
                // `noticeClaimClearConfirm`.
                getPageCache().put("noticeClaimClearIds", Arrays.stream(electRecBills).map(e -> e.get("id").toString()).collect(Collectors.joining(",")));
                getView().showConfirm(ResManager.loadKDString("通知签收的票据已被拒收。重新发起通知将清空上一次签收意见。是否继续？","EleDraftRecClaimList_0", "tmc-cdm-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("noticeClaimClearConfirm", this));
            }
        }
        // Cancelling runs only when the whole operation succeeded, and it reuses that operation's
        // success ids.
        if ("cancelnoticeclaim".equals(operateKey) &&  opResult != null && opResult.isSuccess()) {
            DynamicObject[] electRecBills = BusinessDataServiceHelper.load(args.getOperationResult().getSuccessPkIds().toArray(), mainEntityType);
            cancelNotice(electRecBills);
        }
    }

    /**
     * Sorts the bills into buckets, pushes claim center bills for those matching a notice rule,
     * and then either asks for claimants for the unmatched ones or reports the result and sends
     * notices right away.
     */
    private void noticeClaim(DynamicObject[] electRecBills) {
        List<DynamicObject> notifiedList = new ArrayList<>(10);
        List<DynamicObject> unNotifiedList = new ArrayList<>(10);
        List<DynamicObject> hasNoticeRuleList = new ArrayList<>(10);
        List<DynamicObject> noNoticeRuleList = new ArrayList<>(10);
        // 已经操作过的不能通知认领
        List<DynamicObject> hasTradeTypeList = new ArrayList<>(10);
        // Collects bills whose `ebstatus` is set but is neither bank success nor bank fail.
        List<DynamicObject> invalidEbStatusList = new ArrayList<>(10);
        // Maps bill id strings to rule tags for the bills that will get a rule-based notice
        // message. It is filled only when the rule has a rule name.
        Map<String, String> hasNoticeRule = new HashMap<>();
        // The checks run in order, so a bill with a trade type lands in `hasTradeTypeList` even if
        // its status is also invalid. An empty `ebstatus` passes the status check. Example: trade
        // type empty, status empty and `signnoticebill` empty gives `unNotifiedList`.
        for (DynamicObject electRecBill : electRecBills) {
            String tradeType = electRecBill.getString("tradetype");
            String ebStatus = electRecBill.getString("ebstatus");
            if (StringUtils.isNotEmpty(tradeType)) {
                // 已经有操作类型,不能通知认领
                hasTradeTypeList.add(electRecBill);
            } else if (!EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && !EbStatus.BANK_FAIL.getName().equals(ebStatus) && StringUtils.isNotEmpty(ebStatus)) {
                // 银行操作状态不是交易成功或交易失败不能通知认领
                invalidEbStatusList.add(electRecBill);
            } else if (StringUtils.isEmpty(electRecBill.getString("signnoticebill"))) {
                // No claim center bill number has been written back yet, so this bill is a
                // candidate for notice.
                unNotifiedList.add(electRecBill);
            } else {
                // A claim center bill number already exists, so the bill is reported as needing no
                // notice.
                notifiedList.add(electRecBill);
            }
        }
        // Collects one detail line per bill for the final dialog. Push errors are appended first.
        StringBuilder recPayRuleFailMessage = new StringBuilder();
        // 通知认领
        for (DynamicObject unNotified : unNotifiedList) {
            // Looks up the notice rule for each candidate. A null result means the user must
            // choose claimants by hand.
            DynamicObject ruleResult = ElectRecClaimRuleHelper.getClaimInfoByNoticeRule(unNotified.getLong("id"), "noticeclaim");
            if (ruleResult == null) {
                noNoticeRuleList.add(unNotified);
                continue;
            }
            // A missing tag becomes an empty string, so the emptiness check below covers both
            // cases.
            String tag = ruleResult.get("e_savenotifi_TAG") == null ? "" : ruleResult.getString("e_savenotifi_TAG");
            // Automatic notice needs both the `noticeclaim` handle scheme and a non-empty tag. The
            // tag is cached under the bill id for `closedCallBack` and for `noticeMessage`.
            if ("noticeclaim".equals(ruleResult.get("e_handlescheme")) && !StringUtils.isEmpty(tag)) {
                String idStr = unNotified.getPkValue().toString();
                hasNoticeRuleList.add(unNotified);
                cache.put(idStr,tag);
            } else {
                noNoticeRuleList.add(unNotified);
            }
            // This check is independent of the tag. When the scheme matches and a rule name
            // exists, the name is cached under id plus "rulesname" and the bill enters the notice
            // map.
            if ("noticeclaim".equals(ruleResult.get("e_handlescheme")) && !StringUtils.isEmpty(ruleResult.getString("e_rulesname"))) {
                cache.put(unNotified.getPkValue().toString() + "rulesname", ruleResult.get("e_rulesname"));
                hasNoticeRule.put(unNotified.getPkValue().toString(), tag);
            }
        }
        // The `ishasright` variable goes only to this rule-based push. The push in
        // `closedCallBack` uses a bare option.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        Object[] hasNoticeRuleIds = hasNoticeRuleList.stream().map(DataEntityBase::getPkValue).toArray();
        // 对匹配到通知规则的单据下推认领中心单据
        OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("pushclaimcenterbill", "cdm_electronic_sign_deal", hasNoticeRuleIds, option);
        // On failure, each error line is prefixed with its primary key. On full success, the
        // rule-matched ids are saved so `closedCallBack` can notify them alongside the manual
        // group.
        if (!operationResult.isSuccess()) {
            for (IOperateInfo iOperateInfo : operationResult.getAllErrorOrValidateInfo()) {
                recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%1$s：%2$s \r\n", "EleDraftRecClaimList_2", "tmc-cdm-formplugin", new Object[0]), iOperateInfo.getPkValue(), iOperateInfo.getMessage()));
            }
        } else {
            getPageCache().put("hasNoticeRuleIds", hasNoticeRuleList.stream().map(e -> e.get("id").toString()).collect(Collectors.joining(",")));
        }
        String confirmMessage;
        // If any bill still needs claimants, a confirm dialog offers the claimant form. Otherwise
        // the result is shown now and the notices are sent in this request.
        if (!noNoticeRuleList.isEmpty()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("noticeClaimConfirm", this);
            confirmMessage = "";
            // The detail lines follow a fixed order: push errors, already notified, rule success,
            // needs claimants, trade type set, invalid status.
            notifiedList.forEach(detail -> recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：已发起过认领通知，无需再通知认领。\r\n", "ClaimRecWorkbenchList_4", "tmc-cdm-formplugin", new Object[0]), detail.get("billno"))));
            hasNoticeRuleList.forEach(detail -> recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：通知认领操作成功。\r\n", "ClaimRecWorkbenchList_5", "tmc-cdm-formplugin", new Object[0]), detail.get("billno"))));
            noNoticeRuleList.forEach(detail -> recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。\r\n", "ClaimRecWorkbenchList_1", "tmc-cdm-formplugin", new Object[0]), detail.get("billno"))));
            hasTradeTypeList.forEach(detail -> recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：只有票据状态为提示收票待签收/背书待签收/质押解除待签收且操作状态为空的记录才能操作通知认领。\r\n", "ElcDraftNoticeClaimValidator_0", "tmc-cdm-business", new Object[0]), detail.get("billno"))));
            invalidEbStatusList.forEach(detail -> recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：电票操作状态不是交易成功或交易失败的单据不能通知认领。\r\n", "ElcDraftNoticeClaimValidator_1", "tmc-cdm-business", new Object[0]), detail.get("billno"))));
            // The two message variants differ only in whether the "no need to notify" count
            // appears. Example: five bills with two rule-matched, one with a trade type, one with
            // an invalid status and one without a rule give 5, 2, 2, 1.
            if (notifiedList.isEmpty()) {
                confirmMessage = String.format(ResManager.loadKDString("共%1$s条记录，已按规则通知认领%2$s条，未通过校验%3$s条，需指定参与认领用户信息%4$s条，确认是否继续？","ClaimRecWorkbenchList_0",
                        "tmc-cdm-formplugin", new Object[0]), electRecBills.length, hasNoticeRuleList.size(),hasTradeTypeList.size() + invalidEbStatusList.size(), noNoticeRuleList.size());
            } else {
                confirmMessage = String.format(ResManager.loadKDString("共%1$s条记录，无需通知%2$s条，已按规则通知认领%3$s条，未通过校验%4$s条，需指定参与认领用户信息%5$s条，确认是否继续？","ClaimRecWorkbenchList_6",
                        "tmc-cdm-formplugin", new Object[0]), electRecBills.length, notifiedList.size(), hasNoticeRuleList.size(),hasTradeTypeList.size() + invalidEbStatusList.size(), noNoticeRuleList.size());
            }
            // Answering Yes continues in `confirmCallBack` under the id `noticeClaimConfirm`.
            getView().showConfirm(confirmMessage, recPayRuleFailMessage.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            // `closedCallBack` later splits these ids and both pushes and notifies them.
            getPageCache().put("noNoticeRuleIds", noNoticeRuleList.stream().map(e -> e.get("id").toString()).collect(Collectors.joining(",")));
        } else {
            // A plain success toast appears only when there are no skipped bills and no push
            // errors to list.
            if (notifiedList.isEmpty() && hasTradeTypeList.isEmpty() && invalidEbStatusList.isEmpty() && StringUtils.isEmpty(recPayRuleFailMessage.toString())) {
                getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftRecClaimList_5", "tmc-cdm-formplugin", new Object[0]));
            } else {
                notifiedList.forEach(detail -> recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：已发起过收款认领通知，无需再通知认领。\r\n", "EleDraftRecClaimList_3", "tmc-cdm-formplugin", new Object[0]), detail.get("billno"))));
                hasTradeTypeList.forEach(detail -> recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：只有票据状态为提示收票待签收/背书待签收/质押解除待签收且操作状态为空的记录才能操作通知认领。\r\n", "ElcDraftNoticeClaimValidator_0", "tmc-cdm-business", new Object[0]), detail.get("billno"))));
                invalidEbStatusList.forEach(detail -> recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：电票操作状态不是交易成功或交易失败的单据不能通知认领。\r\n", "ElcDraftNoticeClaimValidator_1", "tmc-cdm-business", new Object[0]), detail.get("billno"))));
                // The notified count comes from the push's success ids, not from the number of
                // rule-matched bills.
                getView().showMessage(String.format(ResManager.loadKDString("共%1$s条记录，已通知认领%2$s条，未通过校验%3$s条，无需通知%4$s条", "EleDraftRecClaimList_4", "tmc-cdm-formplugin", new Object[0]), electRecBills.length, operationResult.getSuccessPkIds().size(), hasTradeTypeList.size() + invalidEbStatusList.size(), notifiedList.size()), recPayRuleFailMessage.toString(), MessageTypes.Default);
            }
            // 下推认领中心单据失败的单据不发通知
            hasNoticeRule.keySet().removeIf(id -> !operationResult.getSuccessPkIds().contains(Long.valueOf(id)));
            // Each tag value is parsed as JSON claimant lists inside `noticeMessage`.
            noticeMessage(hasNoticeRule);
            // No claimant form follows on this path, so the saved ids are dropped here.
            getPageCache().remove("hasNoticeRuleIds");
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Yes opens the claimant form as a modal. Its close event arrives in `closedCallBack` with
        // action id `noticetype`.
        if ("noticeClaimConfirm".equals(e.getCallBackId()) && (e.getResult() == MessageBoxResult.Yes)) {
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("cas_noticeclaim");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            formParameter.setCloseCallBack(new CloseCallBack(this, "noticetype"));
            this.getView().showForm(formParameter);
        } else if ("noticeClaimClearConfirm".equals(e.getCallBackId()) && (e.getResult() == MessageBoxResult.Yes)) {
            // Assumes `afterDoOperation` stored the ids before asking. Each part must parse as a
            // Long.
            String noticeClaimClearString = getPageCache().get("noticeClaimClearIds");
            String[] noticeClaimClearArray = noticeClaimClearString.split(",");
            Long[] noticeClaimClearIds = Arrays.stream(noticeClaimClearArray).mapToLong(Long::valueOf).boxed().toArray(Long[]::new);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
            DynamicObject[] electRecBills = BusinessDataServiceHelper.load(noticeClaimClearIds, mainEntityType);
            // 保存前将电票单据签收信息清空
            Arrays.stream(electRecBills).forEach(detail ->{
                detail.set("signnoticebill", null);
                detail.set("signopinion", null);
                detail.set("noticetime", null);
                detail.set("username", null);
                detail.set("remark", null);
            });
            SaveServiceHelper.save(electRecBills);
            // Reruns the classification and push on the same in-memory objects that were just
            // saved.
            noticeClaim(electRecBills);
            getPageCache().remove("noticeClaimClearIds");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("noticetype".equals(closedCallBackEvent.getActionId())) {
            try {
                Object returnData = closedCallBackEvent.getReturnData();
                // If the form closes without returning data, nothing happens and the cached ids
                // are left in place.
                if (EmptyUtil.isEmpty(returnData)) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> noticeData = (Map<String, Object>) returnData;
                // The chosen claimants are serialized once, and the same JSON applies to every
                // bill that lacked a rule.
                String noNoticeString = SerializationUtils.toJsonString(noticeData);
                String noNoticeRuleString = getPageCache().get("noNoticeRuleIds");
                // Requires the ids saved by `noticeClaim` when it showed the confirm dialog.
                String[] noNoticeRuleArray = noNoticeRuleString.split(",");
                Map<String, String> ruleNotice = new HashMap<>(noNoticeRuleArray.length);
                for (String noNoticeRuleId : noNoticeRuleArray) {
                    // 缓存指定的认领用户信息
                    cache.put(noNoticeRuleId, noNoticeString);
                    ruleNotice.put(noNoticeRuleId, noNoticeString);
                }
                // Rule-matched bills from the earlier push are present only if that push fully
                // succeeded. Their cached tags are added so both groups are notified in one call.
                String successString = getPageCache().get("hasNoticeRuleIds");
                if (EmptyUtil.isNotEmpty(successString)) {
                    String[] successIds = successString.split(",");
                    for (int i = 0; i < successIds.length; i++) {
                        ruleNotice.put(successIds[i], cache.get(successIds[i], String.class));
                    }
                }
                // Pushes only the bills that lacked a rule. The rule-matched ones were pushed
                // earlier.
                Long[] noNoticeRuleIds = Arrays.stream(noNoticeRuleArray).mapToLong(Long::valueOf).boxed().toArray(Long[]::new);
                OperationResult pushResult = TmcOperateServiceHelper.execOperateWithoutThrow("pushclaimcenterbill", "cdm_electronic_sign_deal", noNoticeRuleIds, OperateOption.create());
                // 下推认领中心单据失败的单据不发通知
                Arrays.stream(noNoticeRuleIds).filter(id -> !pushResult.getSuccessPkIds().contains(id)).forEach(id -> ruleNotice.remove(id.toString()));
                noticeMessage(ruleNotice);
                if (pushResult.isSuccess()) {
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftRecClaimList_5", "tmc-cdm-formplugin", new Object[0]));
                } else {
                    getView().showErrorNotification(TmcOperateServiceHelper.decodeMultiErrorMsg(pushResult));
                }
                getPageCache().remove("hasNoticeRuleIds");
                getPageCache().remove("noNoticeRuleIds");
                getView().invokeOperation("refresh");
            } catch (Exception e) {
                getPageCache().remove("noNoticeRuleIds");
                throw e;
            }

        }
    }

    /**
     * Checks permission first, so a missing permission throws before anything is changed.
     */
    private void cancelNotice(DynamicObject[] electRecBills) {
        checkOpPerm(ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin", new Object[0]), electRecBills);
        OperationResult result = new OperationResult();
        // Collects every per-bill error, and the bill count matches the input size.
        result.setBillCount(electRecBills.length);
        List<String> noticedBillNos = new ArrayList<>();
        Map<String, String> billNoMap = new HashMap<>();
        // Bills without a claim center bill number are rejected at once. `billNoMap` maps claim
        // center bill numbers to draft bill numbers for the messages.
        for (DynamicObject electRecBill : electRecBills) {
            String signNoticeBill = electRecBill.getString("signnoticebill");
            if (StringUtils.isNotEmpty(signNoticeBill)) {
                noticedBillNos.add(signNoticeBill);
                billNoMap.put(signNoticeBill, electRecBill.getString("billno"));
            } else {
                result.addErrorInfo(CasHelper.getOperateErrorInfo(electRecBill.getPkValue(), String.format(ResManager.loadKDString("只有已发起收款认领通知，且处于“待认领”状态的，才能取消通知认领！单据编号：编号：%s取消通知认领失败", "RecClaimBillList_36", "tmc-cdm-formplugin", new Object[0]), electRecBill.getString("billno")), ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin", new Object[0])));
            }
        }
        Set<Object> claimCenterIds = new HashSet<>(4);
        Set<Object> electSignIds = new HashSet<>(4);
        Map<Object, Map<String, List<Object>>> claimType = new HashMap<>(claimCenterIds.size());
        // The month is not zero-padded in this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
        if (noticedBillNos.size() > 0) {
            // Loads all linked claim center bills, with their claimant entries, in one query.
            DynamicObject[] noticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,billno,claimstatus,sourceid,currency,mergestatus,isunclaim,reamount,oppunit,description,tradetime,tradedetailno,claimnoticebillno,receredtype,entryentity1.claimtype,entryentity1.claimtypeid", new QFilter[]{new QFilter("billno", "in", noticedBillNos)});
            // The checks run in order: merge status "0", not booked as unclaimed, no
            // `cas_claimbill` with this `claimno`, and a waiting claim status. The first failing
            // check records the error and skips the bill.
            for (DynamicObject noticeBill : noticeBills) {
                String mergeStatus = noticeBill.getString("mergestatus");
                if (!"0".equals(mergeStatus)) {
                    result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(), String.format(ResManager.loadKDString("只有未合并状态的收款认领单，才能取消通知认领！单据编号：%s取消通知认领失败", "RecClaimBillList_9", "tmc-cdm-formplugin", new Object[0]), billNoMap.get(noticeBill.getString("billno"))), ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin", new Object[0])));
                } else if (noticeBill.getBoolean("isunclaim")) {
                    result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(), String.format(ResManager.loadKDString("通知单已经进行了未认领入账操作，单据编号：%s取消通知认领失败", "RecClaimBillList_24", "tmc-cdm-formplugin", new Object[0]), billNoMap.get(noticeBill.getString("billno"))), ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin", new Object[0])));
                } else {
                    QFilter qFilter = new QFilter("claimno", "=", noticeBill.getString("billno"));
                    DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter});
                    if (claimBills.length > 0) {
                        result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(), String.format(ResManager.loadKDString("只有已发起收款认领通知，且不存在未处理的认领单，才能取消通知认领！单据编号：%s取消通知认领失败", "RecClaimBillList_41", "tmc-cdm-formplugin", new Object[0]), billNoMap.get(noticeBill.getString("billno"))), ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin", new Object[0])));
                    } else if (!ClaimStatusEnum.WAIT.getValue().equals(noticeBill.getString("claimstatus"))) {
                        result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(), String.format(ResManager.loadKDString("只有已发起收款认领通知且状态为待认领的单据，才能取消通知认领。单据编号“%s”取消通知认领失败。", "RecClaimBillList_25", "tmc-cdm-formplugin", new Object[0]), billNoMap.get(noticeBill.getString("billno"))), ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin", new Object[0])));
                    } else {
                        // The claim center id is queued for deletion, and its `sourceid` is queued
                        // for `cancelWriteClaimNo`.
                        claimCenterIds.add(noticeBill.getPkValue());
                        electSignIds.add(noticeBill.get("sourceid"));
                        DynamicObjectCollection claimEntityColl = noticeBill.getDynamicObjectCollection("entryentity1");
                        Map<String, List<Object>> typeValue = new HashMap<>();
                        // Splits the claimants by `claimtype` into the same four list keys that
                        // `noticeMessage` builds.
                        typeValue.put("userids", claimEntityColl.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USER.getValue(), dy.getString("claimtype"))).map(dy -> (dy.get("claimtypeid"))).collect(Collectors.toList()));
                        typeValue.put("usergroupids", claimEntityColl.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERGROUP.getValue(), dy.getString("claimtype"))).map(dy -> (dy.get("claimtypeid"))).collect(Collectors.toList()));
                        typeValue.put("orgids", claimEntityColl.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERORG.getValue(), dy.getString("claimtype"))).map(dy -> (dy.get("claimtypeid"))).collect(Collectors.toList()));
                        typeValue.put("roleids", claimEntityColl.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.ROLER.getValue(), dy.getString("claimtype"))).map(dy -> (dy.get("claimtypeid"))).collect(Collectors.toList()));
                        List<Object> noticeMes = new ArrayList<>();
                        // The title shows the currency sign and the amount rounded to 2 decimals.
                        noticeMes.add(String.format(ResManager.loadKDString("1笔收款（金额：%1$s%2$s）已取消通知认领", "RecClaimBillList_15", "tmc-cdm-formplugin", new Object[0]), noticeBill.getDynamicObject("currency").getString("sign"), CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2)));
                        typeValue.put("title", noticeMes);
                        noticeMes = new ArrayList<>();
                        // The trade time line is included only when a trade time exists.
                        if (EmptyUtil.isNoEmpty(noticeBill.getDate("tradetime"))) {
                            noticeMes.add(String.format(ResManager.loadKDString("以下收款已取消通知认领。\r\n收款金额：%1$s%2$s\r\n对方户名：%3$s\r\n摘要：%4$s\r\n交易时间：%5$s\r\n待签收单据编号 ：%6$s", "RecClaimBillList_19", "tmc-cdm-formplugin", new Object[0]), noticeBill.getDynamicObject("currency").getString("sign"), CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2), noticeBill.getString("oppunit"), noticeBill.getString("description"), sdf.format(noticeBill.getDate("tradetime")), noticeBill.getString("tradedetailno")));
                        } else {
                            noticeMes.add(String.format(ResManager.loadKDString("以下收款已取消通知认领。\r\n收款金额：%1$s%2$s\r\n对方户名：%3$s\r\n摘要：%4$s\r\n待签收单据编号 ：%5$s", "RecClaimBillList_20", "tmc-cdm-formplugin", new Object[0]), noticeBill.getDynamicObject("currency").getString("sign"), CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2), noticeBill.getString("oppunit"), noticeBill.getString("description"), noticeBill.getString("tradedetailno")));
                        }
                        typeValue.put("content", noticeMes);
                        // Keyed by claim center primary key, so the entries can be filtered by
                        // delete success later.
                        claimType.put(noticeBill.getPkValue(), typeValue);
                    }
                }
            }
        }
        if (claimCenterIds.size() > 0) {
            OperationResult execOperate;
            // The delete runs in its own new transaction so that a partial failure can be rolled
            // back as a whole.
            try (TXHandle tx = TX.requiresNew()){
                execOperate = TmcOperateServiceHelper.execOperateWithoutThrow("delete", "cas_claimcenterbill", claimCenterIds.toArray(), OperateOption.create());
                // If any delete fails, the errors are copied over, the whole transaction rolls
                // back, and the success list is emptied so no cancel messages are sent.
                if (!execOperate.isSuccess() && execOperate.getAllErrorInfo().size() > 0) {
                    execOperate.getAllErrorInfo().forEach(errorInfo -> result.addErrorInfo((OperateErrorInfo) errorInfo));
                    // 认领单未全部删除时不回写认领通知单号，已删除的也回滚
                    tx.markRollback();
                    execOperate.getSuccessPkIds().clear();
                } else {
                    // The write-back runs in a nested new transaction. An exception rolls back
                    // both transactions and empties the success list.
                    try (TXHandle innerTx = TX.requiresNew()) {
                        try {
                            ElectRecClaimRuleHelper.cancelWriteClaimNo(electSignIds.toArray());
                        } catch (Exception e) {
                            innerTx.markRollback();
                            tx.markRollback();
                            execOperate.getSuccessPkIds().clear();
                            result.addErrorInfo(CasHelper.getOperateErrorInfo(null, e.getMessage(), ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin", new Object[0])));
                        }
                    }
                }
            }
            // Keeps message payloads only for the claim center bills that were actually deleted.
            Map<Object, Map<String, List<Object>>> claimTypeTemp = new HashMap<>(claimCenterIds.size());
            List<Object> successPkId = execOperate.getSuccessPkIds();
            for (Map.Entry<Object, Map<String, List<Object>>> claim : claimType.entrySet()) {
                if (successPkId.contains(claim.getKey())) {
                    claimTypeTemp.put(claim.getKey(), claim.getValue());
                }
            }
            if (claimTypeTemp.size() > 0) {
                RecClaimHelper.sendClaimNoticeMessage(claimTypeTemp, "cancel");
            }
        }
        // The list refreshes in either case, then shows either the collected errors or a success
        // toast.
        if (result.getAllErrorInfo().size() > 0) {
            ((ListView) getView()).refresh();
            CasHelper.showOperationResultMulti(result, ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin", new Object[0]), getView());
        } else {
            ((ListView) getView()).refresh();
            getView().showSuccessNotification(ResManager.loadKDString("操作成功", "RecClaimBillList_2", "tmc-cdm-formplugin", new Object[0]));
        }

    }

    /**
     * The permission item comes from the `cancelnoticeclaim` operation no matter what is passed
     * in. The `opKeyName` argument only names the operation in the error text.
     */
    private void checkOpPerm(String opKeyName, DynamicObject[] electRecBills){
        if (CasHelper.isEmpty(electRecBills)) {
            return;
        }
        Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate("cdm_electronic_sign_deal", "cancelnoticeclaim");
        Object permission = operateMetaMap.get("permission");
        boolean hasPerm = true;
        // Each distinct company is checked once, so several bills of one company cost a single
        // check.
        Set<Long> orgIds = new HashSet<>(electRecBills.length);
        for (DynamicObject electRecBill : electRecBills) {
            orgIds.add(electRecBill.getDynamicObject("company").getLong("id"));
        }
        for (Long org : orgIds) {
            // Checks every company even after a failure, then throws if any check failed.
            hasPerm &= PermissionHelper.checkCurrentUserPermission(org, "cdm_electronic_sign_deal", permission + "");
        }
        if (!hasPerm) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户没有%s的权限！","RecWorkbenchPlugin_5", "tmc-cdm-formplugin", new Object[0]), opKeyName));
        }
    }

    /**
     * 方法说明:通知方案处理
     *
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        // Each value must be JSON with the lists `usergroupids`, `orgids`, `roleids` and
        // `userids`. Keys are bill id strings.
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>(ruleNotice.size());
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            Map<String, List<Object>> typeValue = new HashMap<>();
            typeValue.put("usergroupids", (List<Object>) map.get("usergroupids"));
            typeValue.put("orgids", (List<Object>) map.get("orgids"));
            typeValue.put("roleids", (List<Object>) map.get("roleids"));
            typeValue.put("userids", (List<Object>) map.get("userids"));
            claimTypeMap.put(rule.getKey(), typeValue);
        }
        // All bills are sent in one call, marked as a notice rather than a cancel.
        RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
    }

}
