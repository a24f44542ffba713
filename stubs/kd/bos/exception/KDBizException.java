/*
 * Stand-in for the ERP platform: the unchecked business exception. Built from an error code, its
 * message is the code's message, filled with the arguments when there are any.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    /** The error code, or null for an exception built from a message. */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
