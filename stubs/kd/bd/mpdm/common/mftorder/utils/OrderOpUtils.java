/*
 * Stand-in for the neighbouring mpdm module: helpers for order operations.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.entity.operate.result.OperationResult;

public class OrderOpUtils {

    /** The error messages of an operation result, joined into one text. */
    public static String getErrDetail(OperationResult result) {
        return result.getMessage();
    }
}
