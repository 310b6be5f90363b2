// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(BosErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }
}
