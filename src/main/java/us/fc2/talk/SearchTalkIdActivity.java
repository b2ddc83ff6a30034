/*
 * Lets the user look up another user by talk ID and shows the match in a UserDataDialogView. From
 * there the user can start a talk, send a friend request, open a map location or view a profile.
 * mClickable works as a one-shot latch: onClick clears it, and the callbacks or onResume set it
 * again, so only one action runs at a time. setViewMode toggles the progress bar and the enabled
 * state of the buttons while a request is pending. Search hits are written to TalkDatabase as
 * contacts before they are shown. A created talk room is inserted as a group and opened in
 * TalkRoomActivity.
 */
package us.fc2.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONObject;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.Group;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.view.UserDataDialogView;
import us.fc2.util.Logger;

public class SearchTalkIdActivity extends SherlockFragmentActivity implements
        View.OnClickListener, RequestCallback {

    private static final int REQUEST_SEARCH_TALKID = 0;
    private static final int REQUEST_CREATE_TALK_ROOM = 1;
    private static final int REQUEST_SEND_FRIEND_REQUEST = 2;
    /**
     * Only the search button is listed here. The buttons in the result view are enabled and
     * disabled through mSearchResultView.setViewMode.
     */
    private static final int[] sActionIds = new int[] { R.id.btn_search_talkid };
    private static enum ViewMode { NORMAL, REQUESTING };

    /**
     * Starts false and is first set true in onResume, so clicks before the activity is resumed are
     * ignored.
     */
    private boolean mClickable = false;
    private UserDataDialogView mSearchResultView = null;
    private ApiCaller mApiCaller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_talkid);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.btn_search_talkid);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        for (int id : sActionIds) {
            findViewById(id).setOnClickListener(this);
        }
        // The result text and the user-data area stay hidden until the first search reply.
        findViewById(R.id.text_result).setVisibility(View.GONE);
        findViewById(R.id.user_data).setVisibility(View.GONE);

        mApiCaller = new ApiCaller(Fc2Talk.account);

        final EditText editText = (EditText)findViewById(R.id.field_talkid);
        // Hides the soft keyboard when the field loses focus. The search click calls clearFocus,
        // which triggers this.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            editText.getWindowToken(), 0);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms the latch after returning from an activity that was started from onClick, such
        // as a profile screen or a talk room.
        mClickable = true;
        TextView identView = (TextView)findViewById(R.id.text_my_talkid);
        String identifier = Fc2Talk.account.getTalkId();

        StringBuilder sbTxt = new StringBuilder();
        sbTxt.append(getString(R.string.my_talkid));
        sbTxt.append(": ");

        // A null talk ID shows the "unset" text instead.
        if (identifier != null) {
            sbTxt.append(identifier);
        } else {
            sbTxt.append(getString(R.string.privacy_settings_unset));
        }
        identView.setText(sbTxt.toString());

        // Passes resume and pause on to the result view, which exists only after the first
        // successful search.
        if (mSearchResultView != null) {
            mSearchResultView.onResume();
        }
    }

    public void onPause() {
        super.onPause();

        if (mSearchResultView != null) {
            mSearchResultView.onPause();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public void setViewMode(ViewMode state) {
        View progress = findViewById(R.id.progress_bar);
        switch (state) {
        case NORMAL:
            progress.setVisibility(View.INVISIBLE);
            for (int id : sActionIds) {
                findViewById(id).setEnabled(true);
            }
            if (mSearchResultView != null) {
                mSearchResultView.setViewMode(UserDataDialogView.ViewMode.NORMAL);
            }
            break;
        case REQUESTING:
            progress.setVisibility(View.VISIBLE);
            for (int id : sActionIds) {
                findViewById(id).setEnabled(false);
            }
            if (mSearchResultView != null) {
                mSearchResultView.setViewMode(UserDataDialogView.ViewMode.REQUESTING);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // While the latch is false every click is dropped, so a second tap cannot send a duplicate
        // request.
        if (mClickable) {
            mClickable = false;
            int id = v.getId();
            Logger.d("+ onClick(View) : id = " + getResources().getResourceEntryName(id));

            if (id == R.id.btn_search_talkid) {
                EditText editText = (EditText)findViewById(R.id.field_talkid);
                String searchTalkId = editText.getText().toString();
                mApiCaller.getUserProfileByTalkId(REQUEST_SEARCH_TALKID, this, searchTalkId);
                setViewMode(ViewMode.REQUESTING);

                editText.clearFocus();
            } else {
                Intent intent = null;
                String userId = mSearchResultView.getShowUserId();
                if (id == UserDataDialogView.Action.BUTTON_START_TALK.id) {
                    mApiCaller.createTalkRoom(REQUEST_CREATE_TALK_ROOM, this, userId, true);
                    setViewMode(ViewMode.REQUESTING);
                } else if (id == UserDataDialogView.Action.BUTTON_REQUEST_FRIEND.id) {
                    mApiCaller.sendFriendRequest(REQUEST_SEND_FRIEND_REQUEST, this, userId);
                    setViewMode(ViewMode.REQUESTING);
                } else if (id == UserDataDialogView.Action.BUTTON_CURRENT_LOCATION.id) {
                    toCurrentLocation();
                } else if (id == UserDataDialogView.Action.BUTTON_SHOW_PROFILE.id) {
                    intent = new Intent(this, UserDetailActivity.class);
                    intent.putExtra("user_id", userId);
                } else if (id == UserDataDialogView.Action.BUTTON_SHOW_MY_PROFILE.id) {
                    intent = new Intent(this, MyProfileActivity.class);
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onCallFinished(int requestCode, Response response) {
        // The view returns to normal before the response is checked, whatever the outcome.
        setViewMode(ViewMode.NORMAL);

        // A null response is reported through the exception-based handler, which shows the error
        // dialog.
        if (response == null) {
            onException(new Fc2TalkException(requestCode, "response is null", 1100));
            return;
        }

        Logger.d("  response : " + response.toString());
        switch (requestCode) {
        case REQUEST_SEARCH_TALKID:
            // Only the search and friend-request paths re-arm the latch here. After a room is
            // created the latch stays false while TalkRoomActivity opens.
            showResult(response);
            mClickable = true;
            break;
        case REQUEST_CREATE_TALK_ROOM:
            if (response.getException() != null) {
                onException(requestCode, response);
                return;
            }

            // The group is stored locally before the room is opened with its id.
            Group group = new Group(response.getResponseJson(), false);
            TalkDatabase db = Fc2Talk.talk;
            db.insertGroup(group);

            Intent intent = new Intent(this, TalkRoomActivity.class);
            intent.putExtra("room_id", group.getGroupId());
            startActivity(intent);
            break;
        case REQUEST_SEND_FRIEND_REQUEST:
            // Any status other than the string "OK" is treated as a failure and re-arms the latch
            // first.
            if (!response.getStatus().equals("OK")) {
                mClickable = true;
                onException(new Fc2TalkException(requestCode,
                        "response status is not OK.",
                        1101));
                return;
            }

            Toast.makeText(this, R.string.info_send_succeed_friend_request, 0).show();
            mClickable = true;
            break;
        default:
            // Do nothing
        }
    }

    @Override
    public void onException(int requestCode, Response response) {
        setViewMode(ViewMode.NORMAL);
        mClickable = true;

        // For a search, only Fc2TalkException is handled. Fault codes 400 and 404 show the
        // no-result text, and other codes show the error dialog. Any other exception type shows
        // nothing.
        switch (requestCode) {
        case REQUEST_SEARCH_TALKID:
            Exception e = response.getException();
            if (e instanceof Fc2TalkException) {
                int subCode = ((Fc2TalkException)e).getFaultCode();
                if (subCode == 400 || subCode == 404) {
                    showResultError();
                } else {
                    onException(response.getException());
                }
            }
            break;
        case REQUEST_CREATE_TALK_ROOM:
        case REQUEST_SEND_FRIEND_REQUEST:
            onException(response.getException());
            break;
        }
    }

    /**
     * Shows the shared error dialog and resets the view mode.
     */
    public void onException(Exception e) {
        ErrorHandler.getInstance().showErrorDialog(this, e);
        setViewMode(ViewMode.NORMAL);
    }

    private void showResult(Response response) {
        findViewById(R.id.text_result).setVisibility(View.GONE);

        JSONObject content = response.getResponseJson();
        // The contact is saved with insertOrUpdate, so toCurrentLocation can read it back by user
        // id later.
        Contact contact = new Contact(content, 2);
        TalkDatabase database = Fc2Talk.talk;
        database.insertOrUpdate(contact);

        FrameLayout layout = (FrameLayout)findViewById(R.id.user_data);
        layout.setVisibility(View.VISIBLE);

        // The result view is created and attached once, and later searches reuse it through
        // setupView.
        if (mSearchResultView == null) {
            mSearchResultView = new UserDataDialogView(this, contact.getUserId());
            layout.addView(mSearchResultView);
            mSearchResultView.setOnClickListener(this);
        } else {
            mSearchResultView.setupView(contact.getUserId());
        }

        mSearchResultView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mSearchResultView.findViewById(R.id.header_dummy).setVisibility(View.GONE);
    }

    private void showResultError() {
        findViewById(R.id.text_result).setVisibility(View.VISIBLE);
        findViewById(R.id.user_data).setVisibility(View.GONE);
    }

    private Contact getContact(String userId) {
        return (Fc2Talk.talk).getContactByUserId(userId);
    }

    private void toCurrentLocation() {
        if (mSearchResultView == null) {
            return;
        }

        Contact contact = getContact(mSearchResultView.getShowUserId());
        if (contact != null) {
            // Coordinates are stored as integers scaled by 1E6. For example, 35689500 / 1E6 gives
            // 35.6895.
            double latitude = contact.getLatitudeE6() / 1E6;
            double longitude = contact.getLongitudeE6() / 1E6;
            String title = contact.getUserName();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri.Builder builder = new Uri.Builder();
            // Builds a URI with the app's geo scheme and lat, lng and title query parameters.
            // ACTION_VIEW sends it to whatever activity handles that scheme.
            builder.scheme(getString(R.string.app_scheme_fc2geo));
            builder.appendQueryParameter("lat", String.valueOf(latitude));
            builder.appendQueryParameter("lng", String.valueOf(longitude));
            builder.appendQueryParameter("title", title);

            Uri uri = builder.build();
            Logger.i("uri : " + uri.toString());
            intent.setData(uri);

            startActivity(intent);
        } else {
            // If the shown user has no stored contact row, only a toast is shown.
            Toast.makeText(this, R.string.error_do_not_refer_location, Toast.LENGTH_SHORT).show();
        }
    }
}
