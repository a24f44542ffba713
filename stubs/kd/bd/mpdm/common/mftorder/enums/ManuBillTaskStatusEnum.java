/*
 * Stand-in for the neighbouring mpdm module: the task status of a production-order entry
 * (taskstatus). A is not started; the module reads B started, C finished, D partly finished.
 */
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillTaskStatusEnum {

    NOBEGINWORK("A");

    private final String value;

    ManuBillTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
