/*
 * Stand-in for the neighbouring mpdm module: the business status of a production-order entry
 * (bizstatus). A is normal; the module itself writes B for hung up.
 */
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillBizStatusEnum {

    NORMAL("A");

    private final String value;

    ManuBillBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
