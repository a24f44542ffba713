/* Stand-in for the ERP platform's transaction layer: every scope runs in auto-commit mode. */
package kd.bos.db.tx;

public class TX {

    public static TXHandle notSupported() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
