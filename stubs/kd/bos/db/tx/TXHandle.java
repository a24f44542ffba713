/* Stand-in for the ERP platform's transaction layer: a scope handle with no real transaction (auto-commit). */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
