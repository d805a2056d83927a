/*
 * Holder for one prepayment plan; all values are strings and this class does no discount
 * arithmetic.
 */
package valnedex.com.linklive.bean;


/**
 * 物业费预缴方案，discount为折扣（9.5即九五折），discountValue为直接优惠的金额
 */
public class FeeConfigData {
    private String id;
    private String monthCount;
    private String discountValue;
    /**
     * With discount "9.5" a fee of 100 becomes 95; this class only stores the text.
     */
    private String discount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMonthCount() {
        return monthCount;
    }

    public void setMonthCount(String monthCount) {
        this.monthCount = monthCount;
    }

    public String getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(String discountValue) {
        this.discountValue = discountValue;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }
}
