/* Stand-in for the ERP platform: an exception's stack trace as text. */
package kd.bos.util;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static String getExceptionStackTraceMessage(Throwable error) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error);
    }
}
