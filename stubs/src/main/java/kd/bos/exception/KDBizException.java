/*
 * Stand-in for the platform's kd.bos.exception.KDBizException, written from its callers: a business
 * error with its message.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
