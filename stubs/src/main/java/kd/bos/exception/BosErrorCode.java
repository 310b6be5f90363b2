// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.exception;

public class BosErrorCode {
    public static final BosErrorCode fieldNotExist = new BosErrorCode("fieldNotExist", "实体%s中不存在字段%s。");

    private final String code;
    private final String message;

    public BosErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
