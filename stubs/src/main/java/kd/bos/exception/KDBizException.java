/*
 * Stand-in for the platform's business error: it stops an operation and is shown as an error.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
