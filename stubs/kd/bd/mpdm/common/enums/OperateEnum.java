/*
 * Stand-in for the neighbouring mpdm module: the display names of operation keys.
 */
package kd.bd.mpdm.common.enums;

public enum OperateEnum {

    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    UNSUBMIT("unsubmit", "撤销"),
    AUDIT("audit", "审核"),
    UNAUDIT("unaudit", "反审核"),
    DELETE("delete", "删除");

    private final String key;
    private final String name;

    OperateEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /** The display name of an operation key; the key itself when it is unknown. */
    public static String getValue(String operateKey) {
        for (OperateEnum operate : values()) {
            if (operate.key.equals(operateKey)) {
                return operate.name;
            }
        }
        return operateKey;
    }
}
