/*
 * Configures the fee-detail tab of a bill form for the shared fee-entry base class. It tells the
 * base which amount and currency fields to use, choosing the amount field by entity: amounttotal
 * for the manual payable bill and amount otherwise. It empties the feedetail entry on every bind
 * and keeps the org field in step with company, both after binding and when company changes,
 * without marking the form as modified.
 */
package kd.tmc.cdm.formplugin.bill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

public class ApplyBizBillFeeTabEdit extends AbstractBizBillFeeTabEdit {

    public Pair<String, String> getBizBillFeeAmtFieldProp() {
        // Returns a pair of field key and display label. cdm_drafttradebill gives ("amount",
        // total-amount label), cdm_payablebill_ap_manual gives ("amounttotal", total-amount
        // label), and any other entity gives ("amount", face-amount label).
        String entityName = this.getModel().getDataEntityType().getName();
        if ("cdm_drafttradebill".equals(entityName))
        {
            return Pair.of("amount",ResManager.loadKDString("合计金额", "ApplyBizBillFeeTabEdit_2", "tmc-cdm-formplugin", new Object[0]));
        }else if("cdm_payablebill_ap_manual".equals(entityName))
        {
            return Pair.of("amounttotal",ResManager.loadKDString("合计金额", "ApplyBizBillFeeTabEdit_2", "tmc-cdm-formplugin", new Object[0]));
        }
        return Pair.of("amount",
                ResManager.loadKDString("票面金额", "ApplyBizBillFeeTabEdit_0", "tmc-cdm-formplugin", new Object[0]));
    }

    public Pair<String, String> getBizBillCurrencyFieldProp() {
        return Pair.of("currency",
                ResManager.loadKDString("币种", "ApplyBizBillFeeTabEdit_1", "tmc-cdm-formplugin", new Object[0]));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //清空费用分录
        this.getModel().deleteEntryData("feedetail");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // A company value that is not a record, such as a cleared field, leaves org untouched.
        if("company".equals(key) && newValue instanceof DynamicObject && newValue != null){
            setValWithoutDataChanged(this.getModel(),"org",((DynamicObject)newValue).getPkValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The changed flag is reset after the base class binds, so the values written during
        // binding do not make the form look edited; org is then synced through the no-change-event
        // helper for the same reason.
        this.getModel().setDataChanged(false);
        setValWithoutDataChanged(this.getModel(),"org",this.getModel().getValue("company"));
    }

    private void setValWithoutDataChanged(IDataModel model, String headOrg, Object value) {
        // 此方法用于将某个值赋值且不触发数据改变事件，同TmcViewInputHelper方法
        // The headOrg and value arguments are ignored; org is always set from the model's current
        // company.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"org",this.getModel().getValue("company"));
    }
}
