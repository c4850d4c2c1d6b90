package kd.tmc.cdm.formplugin.basedata;

import org.junit.jupiter.api.Test;

class RecBillMatchRuleListTest {

    @Test
    void companyIsolationAndDefaultCompany() {
        // D-RecBillMatchRuleList-1
        EleNoticeRuleListTest.checkCompanyIsolation("cdm_recbill_matchrule");
    }
}
