// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.exception;

public class BosErrorCode {
    public static final BosErrorCode fieldNotExist = new BosErrorCode("实体%s中不存在字段%s。");

    private final String message;

    public BosErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
