package us.fc2.util.form;

import us.fc2.net.DoPostTask;
import us.fc2.net.OnCompleteListener;
import us.fc2.net.Servers;
import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.Response;
import us.fc2.util.Logger;

/**
 * Sends support forms to the API server as a url-encoded POST to {@value #FORM_PATH}. The server
 * answers a JSON object whose "code" is 0 on success.
 */
public class FormApi {

    static final String FORM_PATH = "/form/post";

    /**
     * Posts the request in the background and calls back on the UI thread. A network or server
     * failure gives a response with a non-zero code.
     */
    public void post(FormRequest request, final PostCallback callback) {
        DoPostTask task = new DoPostTask(Request.RequestType.POST,
                Servers.getApiUri(FORM_PATH), request.toParams(), null);
        task.setOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Response response) {
                int code = response.getIntegerValue("code");
                callback.onPosted(new FormResponse(code));
            }

            @Override
            public void onException(Exception e) {
                Logger.e("form post failed", e);
                callback.onPosted(new FormResponse(-1));
            }
        });
        task.execute();
    }
}
