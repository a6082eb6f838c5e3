/* Stand-in for the host platform: an operation's error about one record (a title naming the record, and the message). */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final String title;
    private final String message;

    public OperateErrorInfo(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return title + " " + message;
    }
}
