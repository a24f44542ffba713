/*
 * Stand-in for the neighbouring mpdm module: the plan status of a production-order entry
 * (planstatus). A is planned, B is plan confirmed.
 */
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillPlanStatusEnum {

    PLAN("A"),
    PLANSURE("B");

    private final String value;

    ManuBillPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
