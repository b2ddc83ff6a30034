/*
 * Runs one GET or DELETE through NetUtils on a background thread and passes the outcome to an
 * optional listener on the main thread. The constructor rejects every other request type, so the
 * switch in doInBackground always matches a case. In onPostExecute, a null response becomes an
 * IOException, a response whose getException is non-null goes to onException, and any other
 * response reaches onComplete.
 */
package us.fc2.net;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Map;

import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.Response;
import us.fc2.util.Logger;

public class DoGetTask extends AsyncTask<Void, Void, Response> {

  private Uri mUrl;
  private Map<String, String> mHeader;
  private OnCompleteListener mListener;
  private Request.RequestType mRequestType;
  private String mResult;

  public DoGetTask(Request.RequestType requestType, Uri url, Map<String, String> header) {
    this(requestType, url, header, null);
  }

  /**
   *
   * @param url 接続先URL
   * @param header リクエストヘッダ
   * @param listener リスナー
   */
  public DoGetTask(Request.RequestType requestType, Uri url, Map<String, String> header,
      OnCompleteListener listener) throws IllegalArgumentException {
    // Throwing here, before any field is set, means no task object exists for a type that
    // doInBackground cannot run.
    switch (requestType) {
      case GET:
      case DELETE:
        mRequestType = requestType;
        break;
      default:
        throw new IllegalArgumentException("only accept in GET/DELETE method only.");
    }

    mListener = listener;
    mUrl = url;
    mHeader = header;
  }

  public String getResult() {
    return mResult;
  }

  @Override
  protected Response doInBackground(Void... params) {
    Response response = null;
    switch (mRequestType) {
      case GET:
        response = NetUtils.doGet(mUrl, mHeader);
        break;
      case DELETE:
        response = NetUtils.doDelete(mUrl, mHeader);
        break;
    }

    Logger.v("* response: " + response);

    return response;
  }

  @Override
  protected void onPostExecute(Response result) {
    super.onPostExecute(result);

    // The three-argument constructor passes a null listener, and this check is what lets such a
    // task run and simply drop its result.
    if (mListener == null) {
      return;
    }

    if (result == null) {
      mListener.onException(new IOException("download failed"));
    } else {
      if (result.getException() != null) {
        mListener.onException(result.getException());
      } else {
        mListener.onComplete(result);
      }
    }
  }
}
