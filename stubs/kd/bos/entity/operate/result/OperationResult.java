/*
 * Stand-in for the ERP platform: the outcome of an operation, the ids it succeeded on and the
 * error messages of the ones it failed on.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return allErrorInfo.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<String> getAllErrorInfo() {
        return allErrorInfo;
    }

    public String getMessage() {
        return String.join("; ", allErrorInfo);
    }
}
