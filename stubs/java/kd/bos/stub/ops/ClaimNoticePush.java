// Stand-in for the host platform: the cashier's push of receivable drafts or e-sign deals into claim-center bills
// (pushandsave, pushclaimcenterbill): converts them by the operation's rule, gives each claim bill a number and the
// claim targets kept for its source in the claim app cache, saves it and writes its number back on the source.
package kd.bos.stub.ops;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Convert;
import kd.bos.stub.Meta;
import kd.bos.stub.OperationHandler;
import kd.bos.stub.Store;
import kd.tmc.fbp.common.helper.TmcAppCache;

public class ClaimNoticePush implements OperationHandler {

    @Override
    public void execute(String operateKey, DynamicObject[] sources, OperateOption option, OperationResult result) {
        if (sources.length == 0) {
            return;
        }
        String entity = sources[0].getDataEntityType().getName();
        Map<String, Object> operation = Meta.form(entity).operation(operateKey);
        String writeBack = (String) operation.get("writeBack");
        IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
        List<DynamicObject> claims = Convert.push((String) operation.get("rule"), sources, option);
        for (int i = 0; i < sources.length; i++) {
            DynamicObject claim = claims.get(i);
            claim.set("billno", "CLAIM-" + Store.nextId());
            claim.set("sourcetype", entity);
            String tag = cache.get(String.valueOf(sources[i].getPkValue()), String.class);
            JSONObject targets = tag == null ? new JSONObject() : JSON.parseObject(tag);
            addTargets(claim, targets, "userids", "user");
            addTargets(claim, targets, "usergroupids", "usergroup");
            addTargets(claim, targets, "orgids", "userorg");
            addTargets(claim, targets, "roleids", "role");
            Store.save(claim);
            sources[i].set(writeBack, claim.getString("billno"));
            if (sources[i].containsProperty("rulename")) {
                Object rulesName = cache.get(sources[i].getPkValue() + "rulesname", Object.class);
                sources[i].set("rulename", rulesName == null ? "" : rulesName.toString());
            }
            Store.save(sources[i]);
        }
    }

    /** Claim entry rows: claim type (user, usergroup, userorg, role) and the id of the user, group, org or role. */
    private static void addTargets(DynamicObject claim, JSONObject targets, String key, String type) {
        if (targets.getJSONArray(key) != null) {
            for (Object id : targets.getJSONArray(key)) {
                DynamicObject row = claim.getDynamicObjectCollection("entryentity1").addNew();
                row.set("claimtype", type);
                row.set("claimtypeid", Long.valueOf(String.valueOf(id)));
            }
        }
    }
}
