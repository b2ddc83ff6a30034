package us.fc2.util.form;

/**
 * Receives the answer of {@link FormApi#post}, on the UI thread.
 */
public interface PostCallback {

    /**
     * @param response the answer; its code is 0 on success.
     */
    void onPosted(FormResponse response);
}
