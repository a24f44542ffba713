/*
 * Stand-in for the neighbouring mpdm module: rethrows a business exception from an
 * eventual-consistency step with the error code BIZ_FAILURE, so the transaction framework can
 * tell a business failure from a technical one. The message stays, the original is the cause.
 */
package kd.bd.mpdm.common.dtx;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class KDTXUtils {

    public static final String BIZ_FAILURE = "kdtx_bizfailure";

    public static void throwExceptionWithFlag(KDBizException ex) {
        KDBizException flagged = new KDBizException(new ErrorCode(BIZ_FAILURE, ex.getMessage()));
        flagged.initCause(ex);
        throw flagged;
    }
}
