/*
 * Runs the shared company-isolation check on the "cdm_recbill_noticerule" list.
 */
package kd.tmc.cdm.formplugin.basedata;

import org.junit.jupiter.api.Test;

class RecBilNoticeRuleListTest {

    @Test
    void companyIsolationAndDefaultCompany() {
        // D-RecBilNoticeRuleList-1
        EleNoticeRuleListTest.checkCompanyIsolation("cdm_recbill_noticerule");
    }
}
