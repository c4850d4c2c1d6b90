/*
 * Checks that a rule list shows only the rules of the current fund org, and that its company
 * filter defaults to that org and offers only it. R2 belongs to 行政, which is not a fund org, and
 * is expected to be hidden. checkCompanyIsolation takes the form id and is static and not private,
 * so it can run for any rule list form. The one test runs it for cdm_ele_notice_rule.
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class EleNoticeRuleListTest {

    /** The rule list shows the rules of authorized companies, and its company pickers and columns offer only those. */
    static void checkCompanyIsolation(String formId) {
        Seed.reset();
        long hq = Seed.org("总部");
        long admin = Seed.id(Seed.save("bos_org", "number", "admin", "name", "行政", "fisbankroll", false));
        long rule = Seed.id(Seed.save(formId, "number", "R1", "company", hq));
        Seed.save(formId, "number", "R2", "company", admin);
        // The current org is set before the list opens, and the default company filter value is
        // expected to be this org's id.
        RequestContext.get().setOrgId(hq);
        ListView list = Host.openList(formId);
        assertEquals(Arrays.asList(rule), ids(list.getRows()));
        assertEquals(String.valueOf(hq), list.getCommonFilterColumns().get(0).getDefaultValue());
        assertEquals(Arrays.asList(hq), orgs(list.openFilterF7("company.name").getQfilters()));
        assertEquals(Arrays.asList(hq), orgs(list.loadFilterColumn("company.name").getQFilters()));
    }

    /**
     * Turns filters into org ids by running them against bos_org, so the assertions compare the
     * orgs a filter admits rather than the filter text.
     */
    private static List<Object> orgs(List<QFilter> filters) {
        return ids(QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0])));
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.get("id")));
        return ids;
    }

    @Test
    void companyIsolationAndDefaultCompany() {
        // D-EleNoticeRuleList-1
        checkCompanyIsolation("cdm_ele_notice_rule");
    }
}
