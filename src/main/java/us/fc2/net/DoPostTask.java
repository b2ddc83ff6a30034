/*
 * Runs one POST or PUT through NetUtils on a background thread, sending a Bundle of parameters, a
 * header map and a response encoding that defaults to UTF-8. The outcome goes to the listener
 * given to setOnCompleteListener. The setters only store fields that doInBackground reads when it
 * runs, so they belong before execute. onPostExecute maps a null response to an IOException, a
 * response with an exception to onException, and any other response to onComplete.
 */
package us.fc2.net;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;

import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.Response;

public class DoPostTask extends AsyncTask<Void, Void, Response> {

  private Uri mUrl;
  private Bundle mParams;
  private Map<String, String> mHeaders;
  private OnCompleteListener mListener;
  private Request.RequestType mRequestType;
  private String mEncoding = "UTF-8";
  private String mResult;

  public DoPostTask(Request.RequestType requestType, Uri url, Bundle params,
      Map<String, String> headers) {
    // Only POST and PUT pass; any other type throws before a field is set.
    switch (requestType) {
      case POST:
      case PUT:
        mRequestType = requestType;
        break;
      default:
        throw new IllegalArgumentException("only accept to POST or PUT.");
    }

    mUrl = url;
    mParams = params;
    mHeaders = headers;
  }

  public void setUrl(Uri url) {
    mUrl = url;
  }

  public void setParams(Bundle params) {
    mParams = params;
  }

  public void setHeaders(Map<String, String> headers) {
    mHeaders = headers;
  }

  public void setResponseEncoding(String type) {
    mEncoding = type;
  }

  public void setOnCompleteListener(OnCompleteListener listener) {
    mListener = listener;
  }

  public String getResult() {
    return mResult;
  }

  @Override
  protected Response doInBackground(Void... params) {
    Response response = null;
    switch (mRequestType) {
      case POST:
        response = NetUtils.doPost(mUrl, mParams, mHeaders, mEncoding);
        break;
      case PUT:
        response = NetUtils.doPut(mUrl, mParams, mHeaders, mEncoding);
        break;
    }

    return response;
  }

  @Override
  protected void onPostExecute(Response result) {
    super.onPostExecute(result);

    // mListener is used here without a null check, so a listener must be set before the task is
    // executed.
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
