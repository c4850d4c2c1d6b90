// Stand-in for the host platform: which base data the orgs may use: the records of the orgs (useorg, createorg, company or org field).
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;

public class BaseDataServiceHelper {

    /**
     * includeParent is ignored, and the filter only matches the first org field the entity has,
     * unlike the platform, which applies the base data's control strategy.
     */
    public static QFilter getBaseDataFilter(String entity, List<?> orgIds, boolean includeParent) {
        MainEntityType type = Meta.type(entity);
        for (String orgField : new String[]{"useorg", "createorg", "company", "org"}) {
            if (type != null && type.getProperty(orgField) != null) {
                return new QFilter(orgField + ".id", "in", orgIds);
            }
        }
        return new QFilter("id", "!=", 0L);
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, Collections.singletonList(orgId), true);
    }
}
