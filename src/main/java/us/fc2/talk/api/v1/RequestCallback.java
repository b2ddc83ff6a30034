/*
 * Receives each API request's outcome, tagged with the request code that started it.
 */
package us.fc2.talk.api.v1;

public interface RequestCallback {
	void onCallFinished(int requestCode, Response response);
	void onException(int requestCode, Response response);
}
