package us.fc2.util.form;

/**
 * Answer of a form post.
 */
public class FormResponse {

    private final int mCode;

    FormResponse(int code) {
        mCode = code;
    }

    /**
     * @return 0 on success; any other value is a failure, -1 when no answer was read.
     */
    public int getCode() {
        return mCode;
    }
}
