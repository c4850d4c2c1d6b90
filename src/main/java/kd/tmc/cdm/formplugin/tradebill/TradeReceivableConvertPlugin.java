/*
 * After a push conversion has mapped its fields, each target receivable bill is completed from its
 * source trade bill and source receivable draft. Those sources set its company, bank account, bill
 * type by settlement type, sub-bill range, a set of copied draft attributes and, for endorse
 * trades, a new endorsement row. afterFieldMapping loads the trade bill for each target and hands
 * it to setTradeReceivableInfo. That method loads the draft, looks up a matching sub-bill record
 * and copies properties through setInfo. The conversion variable "autoallocation" decides once
 * whether targets are flagged as coming from allocation.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeReceivableConvertPlugin extends AbstractConvertPlugIn {

	private static final Log logger = LogFactory.getLog(TradeReceivableConvertPlugin.class);

	/**
	 * 下推 field mapping之后
	 * 
	 * @param e
	 */
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		logger.info("TradeReceivableConvertPlugin is start");
		// Computed once from the conversion options, so the same flag applies to every target
		// entity in the loop below.
		boolean isFromAlloc = false;
		// 获取转换参数
		Map<String, String> variablesMap = this.getOption().getVariables();
		if (EmptyUtil.isNoEmpty(variablesMap) && variablesMap.size() > 0) {
			String autoallocation = variablesMap.get("autoallocation");
			// Only the exact lowercase value "y" enables the flag; a missing key or any other
			// value leaves it false.
			if (EmptyUtil.isNoEmpty(autoallocation) && "y".equals(autoallocation)) {
				isFromAlloc = true;
			}
		}

		String targetEntityNumber = this.getTgtMainType().getName();
		// Targets are selected by the target main entity name, and each one loads its own source
		// trade bill and draft, so lookups are repeated per entity.
		ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		for (ExtendedDataEntity entity : billDataEntities) {
			DynamicObject tradeReceivableBill = entity.getDataEntity();
			//来源交易单信息
			DynamicObject tradeBill = BusinessDataServiceHelper.loadSingle(
					tradeReceivableBill.getLong("sourcebillid"), "cdm_drafttradebill");
			// The company id is derived from the trade bill by the helper, then loaded as an
			// organisation record.
			Object companyId = PayableBillHelp.getCompanyIdByBeen(tradeBill);
			DynamicObject companyObj = TmcDataServiceHelper.loadSingle(companyId, "bos_org");
			//设置公司
			tradeReceivableBill.set("company", companyObj);
			//设置银行账户
			String bankAcct = tradeBill.getString("bankacct");
			DynamicObject bank = tradeBill.getDynamicObject("bank");
			// The bank account is only looked up when the trade bill has a bank. It matches on the
			// account number and the bank's bebank id, and the first match wins; with no match the
			// field keeps whatever the mapping set.
			if (EmptyUtil.isNoEmpty(bank)) {
				DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks",
						"id",
						new QFilter[] { new QFilter("bankaccountnumber", "=", bankAcct).and(new QFilter("bank.bebank.id", "in", bank.getPkValue())) });
				if (accountBanks.length > 0) {
					tradeReceivableBill.set("bankaccount", accountBanks[0]);
				}
			}
			// Read before setTradeReceivableInfo and reused below to load the acceptor bank for
			// bank acceptance bills.
			Long sourceDraftId = tradeReceivableBill.getLong("sourcedraft");
			// 设置收票信息
			setTradeReceivableInfo(tradeReceivableBill, sourceDraftId, tradeBill);

			//设置单据类型
			DynamicObject draftBillType = tradeReceivableBill.getDynamicObject("draftbilltype");
			// Stays 0 when the settlement type matches none of the four enum values, and that 0 is
			// then what gets loaded as the bill type.
			Long billTypeId = 0l;
			String settlementType = draftBillType.getString("settlementtype");
			if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
				//银票
				billTypeId = CdmBizConstant.RECEIVABLEBILL_BANK;
				//从来源收票取承兑行
				DynamicObject recDny = TmcDataServiceHelper.loadSingle(sourceDraftId,"cdm_receivablebill");
				// Only bank acceptance bills copy the acceptor bank, and it comes from a separate
				// load of the same source receivable bill.
				tradeReceivableBill.set("accepterbebank",recDny.get("accepterbebank"));
			} else if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
				//商票
				billTypeId = CdmBizConstant.RECEIVABLEBILL_BUSINESS;
			} else if (StringUtils.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
				//支票
				billTypeId = CdmBizConstant.RECEIVABLEBILL_CHECK;
			} else if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
				//本票
				billTypeId = CdmBizConstant.RECEIVABLEBILL_PROMISSORY;
			} 
			
			DynamicObject billTypeObj = TmcDataServiceHelper.loadSingle(billTypeId, "bos_billtype");
			tradeReceivableBill.set("billtype", billTypeObj);
			
			// The flag is only ever set to true here, never cleared, so a value already mapped
			// onto the target is kept when allocation is off.
			if (isFromAlloc) {
				tradeReceivableBill.set("isfromalloc", true);
			}

		}
		logger.info("TradeReceivableConvertPlugin is end" + isFromAlloc);

	}

	/**
	 * 设置来源收票信息
	 * 
	 * @param tradeReceivableBill
	 * @param sourceDraftId
	 * @param tradeBill
	 */
	private void setTradeReceivableInfo(DynamicObject tradeReceivableBill, Long sourceDraftId, DynamicObject tradeBill) {
		DynamicObject draftBill = TmcDataServiceHelper.loadSingle(sourceDraftId, "cdm_receivablebill");
		// 查询子票信息

		long draftBillId = draftBill.getLong("id");
		long tradeBillId = tradeBill.getLong("id");

		Set<Long> draftBillIdSet = new HashSet<>();
		Set<Long> tradeBillIdSet = new HashSet<>();
		draftBillIdSet.add(draftBillId);
		tradeBillIdSet.add(tradeBillId);
		// The helper takes id sets and returns sub-bill records keyed as
		// "tradeBillId_draftBillId"; the key below is built the same way, e.g. trade 501 and draft
		// 88 give "501_88".
		Map<String, DynamicObject> tradeBillIdAndSubBillMap = TradeBillHelper.getTradeBillIdAndSubBillMap(draftBillIdSet, tradeBillIdSet);
		String keyStr = tradeBillId + "_" + draftBillId;
		DynamicObject subRecBill = null;
		if (null != tradeBillIdAndSubBillMap.get(keyStr)) {
			subRecBill = tradeBillIdAndSubBillMap.get(keyStr);
		}

		BigDecimal amount = tradeReceivableBill.getBigDecimal("amount");
		BigDecimal supperbillAmount = tradeReceivableBill.getBigDecimal("supperbillamount");

		// 为空或为0时取来源收票的值
		if (EmptyUtil.isEmpty(supperbillAmount) || BigDecimal.ZERO.compareTo(supperbillAmount) == 0) {
			tradeReceivableBill.set("supperbillamount", draftBill.getBigDecimal("supperbillamount"));
		}

		// 判断是否是拆票，是拆票，按金额设置
		boolean isSplit = tradeReceivableBill.getBoolean("issplit");
		if (isSplit) {
			long subbillstartflag = tradeReceivableBill.getLong("subbillstartflag");

			// Sub-bill units are the amount in hundredths: 12.34 gives 1234, and with a start flag
			// of 1 the end is 1234 and the range "1-1234". longValue drops any digits past two
			// decimals.
			long quantity = amount.multiply(new BigDecimal("100")).longValue();
			long subbillendflag = subbillstartflag + quantity - 1;
			// 设置子票区间信息
			tradeReceivableBill.set("subbillquantity", quantity);
			tradeReceivableBill.set("subbillendflag", subbillendflag);
			tradeReceivableBill.set("subbillrange", subbillstartflag + "-" + subbillendflag);
			// A matching sub-bill record overrides every computed value, including the start flag,
			// so the computed range only survives when no record is found.
			if (null != subRecBill) {
				tradeReceivableBill.set("subbillquantity", subRecBill.getLong("subbillquantity"));
				tradeReceivableBill.set("subbillendflag", subRecBill.getLong("subbillendflag"));
				tradeReceivableBill.set("subbillrange", subRecBill.getString("subbillrange"));
				tradeReceivableBill.set("subbillstartflag", subRecBill.getLong("subbillstartflag"));
			} else {
				logger.info("no subRecBill");
			}

		}

		// All copied properties and the endorsement collection come from a clone of the draft
		// rather than the loaded instance.
		DynamicObject newDraftBill = (DynamicObject) OrmUtils.clone(draftBill, draftBill.getDataEntityType(), true, true);
		// 背书明细
		DynamicObjectCollection endCols = newDraftBill.getDynamicObjectCollection("endorseentry");
		// 票据基本信息
		setInfo("elccirculatestatus", newDraftBill,  tradeReceivableBill);
		// 票据流转状态new
		setInfo("eledraftstatusnew", newDraftBill, tradeReceivableBill);
		// 票据状态
		setInfo("eledraftstatus", newDraftBill, tradeReceivableBill);
		// 承兑人开户行
		setInfo("accepterbank", newDraftBill,  tradeReceivableBill);
		// 出票人开户行
		setInfo("drawerbank", newDraftBill,  tradeReceivableBill);
		// 收票人开户行(接收)
		setInfo("receiverbank", newDraftBill,  tradeReceivableBill);
		// 实际承兑日期
		setInfo("acceptdate", newDraftBill,  tradeReceivableBill);

		// 出票保证信息
		setInfo("issuepromisertype", newDraftBill,  tradeReceivableBill);
		setInfo("issuepromiser", newDraftBill, tradeReceivableBill);
		setInfo("issuepromisername", newDraftBill,  tradeReceivableBill);
		setInfo("isspromisetype", newDraftBill,  tradeReceivableBill);
		setInfo("issuepromiseraccount", newDraftBill,  tradeReceivableBill);
		setInfo("issuepromiseraddr", newDraftBill,  tradeReceivableBill);
		setInfo("issuepromiserdate", newDraftBill,  tradeReceivableBill);

		// 承兑保证信息
		setInfo("acceptpromisertype", newDraftBill,  tradeReceivableBill);
		setInfo("acceptpromiser", newDraftBill,  tradeReceivableBill);
		setInfo("acceptpromisername", newDraftBill,  tradeReceivableBill);
		setInfo("accpromisetype", newDraftBill,  tradeReceivableBill);
		setInfo("acceptpromiseraccount", newDraftBill,  tradeReceivableBill);
		setInfo("acceptpromiseraddr", newDraftBill,  tradeReceivableBill);
		setInfo("acceptpromiserdate", newDraftBill,  tradeReceivableBill);

		// 出票评级信息
		setInfo("issueticketgrade", newDraftBill,  tradeReceivableBill);
		setInfo("issueticketcreditlevel", newDraftBill,  tradeReceivableBill);
		setInfo("issueticketexpiredate", newDraftBill,  tradeReceivableBill);

		// 承兑评级信息
		setInfo("promisegrade", newDraftBill,  tradeReceivableBill);
		setInfo("promisecreditlevel", newDraftBill,  tradeReceivableBill);
		setInfo("promiseexpiredate", newDraftBill,  tradeReceivableBill);

		// A blank receivable bill is created only to get a correctly typed endorseentry row; that
		// row is later added to the clone's collection, not to this blank bill.
		DynamicObject draftEndObBill = BusinessDataServiceHelper.newDynamicObject("cdm_receivablebill");
		DynamicObjectCollection cashEntityObj = draftEndObBill.getDynamicObjectCollection("endorseentry");

		DynamicObject draftEndObj = cashEntityObj.addNew();
		// 背书交易时追加背书记录
		String tradeType = tradeBill.getString("tradetype");
		// Only endorse trades append a row and assign endorseentry; for other trade types the
		// target's endorsement entries are left as mapped.
		if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
			// 背书方式
			draftEndObj.set("endorsetype", "transfer");
			// 是否可转让
			draftEndObj.set("endorseistransfer", newDraftBill.getBoolean("istransfer"));
			// 背书日期
			draftEndObj.set("signdate", tradeBill.getDate("bizfinishdate"));
			// 出让方
			draftEndObj.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
			// 受让方
			String payeeTypeText = tradeBill.getString("payeetypetext");
			// A payee type of "other" takes the free-text endorsee name; every other type reads
			// the name of the beendorsor object.
			if ("other".equals(payeeTypeText)) {
				// 其他类型合作方取合作方名称
				draftEndObj.set("opponentname", tradeBill.getString("beendorsortext"));
			} else {
				// 否则取被背书人名称
				draftEndObj.set("opponentname", tradeBill.getDynamicObject("beendorsor").getString("name"));
			}
			endCols.add(draftEndObj);
			// The target receives the clone's full endorsement history plus the new row.
			tradeReceivableBill.set("endorseentry", endCols);
		}

	}

	/**
	 * Copies one property by the same name from the cloned draft onto the target, so each property
	 * passed must exist on both entity types.
	 */
	private void setInfo(String property, DynamicObject newDraftBill, DynamicObject tradeReceivableBill) {
		tradeReceivableBill.set(property, newDraftBill.get(property));

	}

}
