// Stand-in for the host platform: a business rule that failed, with its message for the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
