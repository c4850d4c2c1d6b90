/*
 * Holds one line of a discount trial as strings. EleBillDiscountHelper sets the draft number, the
 * sub-ticket start and end ("0" for a draft that is not split), and the interest rounded to two
 * places via toPlainString.
 */
package kd.tmc.cdm.common.bean;

/**
 * 贴现试算明细：一张票据（或一段子票区间）的利息
 */
public class EleBillDiscountCalDetail {

    private String noteNo;
    private String startNo;
    private String endNo;
    private String recInt;

    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    public String getStartNo() {
        return startNo;
    }

    public void setStartNo(String startNo) {
        this.startNo = startNo;
    }

    public String getEndNo() {
        return endNo;
    }

    public void setEndNo(String endNo) {
        this.endNo = endNo;
    }

    public String getRecInt() {
        return recInt;
    }

    public void setRecInt(String recInt) {
        this.recInt = recInt;
    }
}
