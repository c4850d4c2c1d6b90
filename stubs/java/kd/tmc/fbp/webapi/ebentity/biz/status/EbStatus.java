// Replacement for the vendor library: the bank-trade status codes stored on e-draft deals.
package kd.tmc.fbp.webapi.ebentity.biz.status;

public enum EbStatus {
    BANK_SUCCESS("bank_success"), BANK_FAIL("bank_fail");

    private final String name;

    EbStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
