package cn.com.google.zxing;

/**
 * Stand-in for the repackaged zxing Result: the decoded text of a com.google.zxing.Result from zxing core.
 */
public final class Result {

    private final String text;

    public Result(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
