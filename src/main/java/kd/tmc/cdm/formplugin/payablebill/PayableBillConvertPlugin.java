/*
 * Completes each target bill converted from a payable bill (cdm_payablebill) after field mapping.
 * Each target loads its source by sourcebillid. Values are then copied or derived onto the target:
 * draft number, company, split data, bank references, bill type from the settlement type, accepter
 * name, deliver account and e-draft status. A missing payee company throws KDBizException and
 * stops the conversion.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs args){
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = args.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, String> variables = this.getOption().getVariables();
        // An optional draft number passed in the conversion options. It is empty when the caller
        // sets no such variable.
        String draftbillnobydraw = variables.get("draftbillnobydraw");
        for (ExtendedDataEntity entity : billDataEntities) {
        	DynamicObject recBill = entity.getDataEntity();
        	// One load per target bill. Its fields supply most of the values set below.
        	DynamicObject payBill = BusinessDataServiceHelper.loadSingle(recBill.getLong("sourcebillid"), "cdm_payablebill");
        	Object companyId = PayableBillHelp.getCompanyIdByRec(payBill);
        	if(EmptyUtil.isEmpty(companyId)) {
        		throw new KDBizException(ResManager.loadKDString("收款人不存在", "TradeBillTplEdit_22_2", "tmc-cdm-formplugin", new Object[0]));
        	}
        	String payBillDraftbillno = payBill.getString("draftbillno");//付票的票据号码
        	String recBillDraftbillno = recBill.getString("draftbillno");//收票生成的票据号码
        	// The passed number wins only if it is non-empty and differs, ignoring case, from the
        	// mapped number. For example, mapped "A1" with variable "a1" falls back to the payable
        	// bill's own number.
        	if(EmptyUtil.isNoEmpty(draftbillnobydraw) && !recBillDraftbillno.equalsIgnoreCase(draftbillnobydraw)) {
        		recBill.set("draftbillno", draftbillnobydraw);//使用传入的票据号码
        	} else {
        		recBill.set("draftbillno", payBillDraftbillno);//其他情况沿用付票的票据号码
        	}
        	DynamicObject companyObj = TmcDataServiceHelper.loadSingle(companyId, "bos_org");
    		recBill.set("company", companyObj);
    		recBill.set("issplit", payBill.getBoolean("issplit"));
    		recBill.set("supperbillamount", payBill.getBigDecimal("supperbillamount"));
    		String drawerBankNo = recBill.getString("drawerbankno");
    		// Looks up a bank whose union_number equals the mapped drawerbankno. The first match
    		// is used, and with no match drawerbank keeps its mapped value.
    		QFilter filter = new QFilter("union_number", "=", drawerBankNo);
			DynamicObject[] drawerBeBanks = BusinessDataServiceHelper.load("bd_bebank", "id", new QFilter[] {filter});
			if(drawerBeBanks.length > 0) {
				recBill.set("drawerbank", drawerBeBanks[0]);
			}
			
			String receiverAccount = recBill.getString("receiveraccount");
			// The bank account is resolved by account number in the same way: the first match, or
			// left as mapped.
			DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[] {new QFilter("bankaccountnumber", "=", receiverAccount)});
			if(accountBanks.length > 0) {
				recBill.set("bankaccount", accountBanks[0]);
			}
			
    		DynamicObject draftBillType = recBill.getDynamicObject("draftbilltype");
    		// Stays 0 when the settlement type matches none of the four branches. That 0 is then
    		// passed to the bill type load.
    		Long billTypeId = 0L;
    		String settlementType = draftBillType.getString("settlementtype");//结算方式
    		if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
    			billTypeId = CdmBizConstant.RECEIVABLEBILL_BANK;
    			// Only for bank settlement: the accepter bank comes from the payable bill's
    			// accepter financial organisation.
    			DynamicObject accepterfinorgDyn = payBill.getDynamicObject("accepterfinorg");
    			if(EmptyUtil.isNoEmpty(accepterfinorgDyn)) {
    				DynamicObject bebankDny = accepterfinorgDyn.getDynamicObject("bebank");
    				if(EmptyUtil.isNoEmpty(bebankDny)) {
    					recBill.set("accepterbebank", bebankDny);
    				}
    			}
    		} else if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
    			billTypeId = CdmBizConstant.RECEIVABLEBILL_BUSINESS;
    		}else if (StringUtils.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
    			billTypeId = CdmBizConstant.RECEIVABLEBILL_CHECK;
    		}else if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
    			billTypeId = CdmBizConstant.RECEIVABLEBILL_PROMISSORY;
    		}
    		DynamicObject billTypeObj = TmcDataServiceHelper.loadSingle(billTypeId, "bos_billtype");
    		recBill.set("billtype", billTypeObj);
    		//收票承兑人名称为空时，取付票的承兑人名称
    		Object accepterName = recBill.get("acceptername");
    		// Fallback order for an empty accepter name: the financial organisation's name first,
    		// then the accepter company's name.
    		if(EmptyUtil.isEmpty(accepterName)) {
    			DynamicObject accepterFinOrg = payBill.getDynamicObject("accepterfinorg");
    			if(EmptyUtil.isNoEmpty(accepterFinOrg)) {
    				recBill.set("acceptername", accepterFinOrg.get("name"));
    			}
    			if(EmptyUtil.isEmpty(recBill.get("acceptername"))) {
	    			DynamicObject accepterCompany = payBill.getDynamicObject("acceptercompany");
	    			if(EmptyUtil.isNoEmpty(accepterCompany)) {
	    				recBill.set("acceptername", accepterCompany.get("name"));
	    			}
    			}
    		}
    		//付票的出票人银行账号赋值到收票的交单账号上(若是支票，则取出票人的银行)
    		DynamicObject draweraccount = payBill.getDynamicObject("draweraccount");
    		// For checks, the drawer account name fills both deliver account fields. The drawer's
    		// bank becomes the drawer.
    		if(StringUtils.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
    			String draweraccountname = payBill.getString("draweraccountname");
    			recBill.set("deliveraccounttext", draweraccountname);
    			recBill.set("deliveraccountbase", draweraccountname);
    			DynamicObject drawerorg = payBill.getDynamicObject("drawerorg");
    			if(EmptyUtil.isNoEmpty(drawerorg)) {
    				DynamicObject bebank = drawerorg.getDynamicObject("bebank");
    				if(EmptyUtil.isNoEmpty(bebank)) {
    					recBill.set("drawer", bebank);
    					recBill.set("drawername", bebank.getString("name"));
    				}
    			}
    		}
    		// Runs after the check branch, so for a check with a drawer account the account number
    		// replaces the account name set above.
    		if(EmptyUtil.isNoEmpty(draweraccount)) {
    			recBill.set("deliveraccounttext", draweraccount.getString("bankaccountnumber"));
    			recBill.set("deliveraccountbase", draweraccount.getString("bankaccountnumber"));
        	}
    		//付票的出票行名称赋值到收票的开户行上
    		String drawerbankname = payBill.getString("drawerbankname");
    		// The deliver open bank is matched by exact bank name, and the first hit is used.
    		DynamicObject[] beBanks = BusinessDataServiceHelper.load("bd_bebank", "id", new QFilter[] {new QFilter("name", "=", drawerbankname)});
    		if(beBanks.length > 0) {
    			recBill.set("deliveropenbank", beBanks[0]);
    		}
    		//设置收票的电票状态
    		recBill.set("eledraftstatusnew", EleDraftNoteStatusEnum.CS03.getValue());
        }
    }
}
