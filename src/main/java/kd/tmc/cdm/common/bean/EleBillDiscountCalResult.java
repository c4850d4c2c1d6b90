/*
 * Carries the outcome of a discount trial: a success flag, the detail lines and a message.
 * EleBillDiscountHelper clears the details and sets the message on failure.
 */
package kd.tmc.cdm.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 贴现试算结果
 */
public class EleBillDiscountCalResult {

    private boolean successFlg;
    /**
     * Starts as an empty list so callers can add to getDetails() directly. setDetails(null) would
     * make getDetails() return null.
     */
    private List<EleBillDiscountCalDetail> details = new ArrayList<>();
    private String responseMsg;

    public boolean isSuccessFlg() {
        return successFlg;
    }

    public void setSuccessFlg(boolean successFlg) {
        this.successFlg = successFlg;
    }

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }
}
