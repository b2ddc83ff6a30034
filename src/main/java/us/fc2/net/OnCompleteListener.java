/*
 * Callback pair that receives either an API Response or a thrown exception.
 */
package us.fc2.net;

import us.fc2.talk.api.v1.Response;

public interface OnCompleteListener{
	public void onComplete(Response response);
	public void onException(java.lang.Exception e);
}
