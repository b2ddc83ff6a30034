/*
 * Lets the user choose how many points are paid per point tag. onCreate requests the list of
 * tiers, and onCallFinished shows the account's current pay value and fills a radio-style list,
 * marking the tier whose pay value matches. Tapping a row sends a profile update with that tier's
 * value, and the response updates the account and re-marks the list in place. While a request is
 * pending, the list is disabled and a progress bar is shown; either callback switches back.
 */
package us.fc2.talk;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;

public class PointTagSettingsActivity extends SherlockFragmentActivity implements RequestCallback,
        AdapterView.OnItemClickListener {
    /**
     * View modes for switchViews: normal enables the list, while requesting disables it and shows
     * the progress bar.
     */
    private static final int VIEW_MODE_NORMAL = 0;
    private static final int VIEW_MODE_REQUESTING = VIEW_MODE_NORMAL + 1;
    /**
     * Request IDs passed to the API calls and handed back to the callbacks, so they can tell the
     * list fetch from the profile update.
     */
    private static final int REQUEST_GET_POINT_TAGS = 1001;
    private static final int REQUEST_PUT_MYPROFILE = REQUEST_GET_POINT_TAGS + 1;

    /**
     * Map key for the per-row selection flag: 1 for the tier that matches the account's pay value
     * and 0 otherwise.
     */
    private static final String PARAM_CURRENT_SELECTION = "param_current";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.point_tag_settings);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.pref_title_point_tag_settings);
        actionBar.setIcon(R.drawable.splash_logo_small);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView txtUnit = (TextView) findViewById(R.id.txtUnit);
        // Fills the unit label from the same format used for row titles, with an empty argument.
        txtUnit.setText(getResources().getString(R.string.format_current_point, ""));

        // 説明欄は表示しない
        findViewById(R.id.summaryOption).setVisibility(View.GONE);

        // 一覧を取得
        ApiCaller apiCaller = new ApiCaller(Fc2Talk.account);
        apiCaller.getPointTags(REQUEST_GET_POINT_TAGS, this);
        // Disables the list until onCallFinished or onException switches it back.
        switchViews(VIEW_MODE_REQUESTING);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void switchViews(int mode) {
        View listView = findViewById(android.R.id.list);
        View progressBar = findViewById(R.id.progress_bar);
        switch (mode) {
            case VIEW_MODE_NORMAL:
                listView.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                break;
            case VIEW_MODE_REQUESTING:
                listView.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onCallFinished(int id, Response response) {
        // A null response is treated as an error with no exception, which leads to the generic
        // unknown-error dialog.
        if (response == null) {
            onException(id, null);
            return;
        }

        Account account = Fc2Talk.account;

        int value = 0;
        switch (id) {
            case REQUEST_GET_POINT_TAGS:
                // Only non-negative values are written to the account; a negative result leaves
                // the stored value unchanged.
                value = response.getIntegerValue("payPointTag");
                if (value >= 0) {
                    account.setPointTagPay(value);
                }
                value = response.getIntegerValue("getPointTag");
                if (value >= 0) {
                    account.setPointTagGet(value);
                }
                TextView tvwPayPointTag = (TextView) findViewById(R.id.txtPoint);
                tvwPayPointTag.setText("" + account.getPointTagPay());
                // The list fetch rebuilds the adapter from pointTagList, while the profile update
                // below passes null so the existing rows are only re-marked.
                updateList(response.getJsonArray("pointTagList"));
                break;
            case REQUEST_PUT_MYPROFILE:
                value = response.getIntegerValue("payPointTag");
                if (value >= 0) {
                    account.setPointTagPay(value);
                }
                value = response.getIntegerValue("getPointTag");
                if (value >= 0) {
                    account.setPointTagGet(value);
                }
                TextView tvwPayPointTag1 = (TextView) findViewById(R.id.txtPoint);
                tvwPayPointTag1.setText("" + account.getPointTagPay());
                updateList(null);
                break;
        }
        // Each handled response re-enables the list; an unrecognised id also reaches this line.
        switchViews(VIEW_MODE_NORMAL);
    }

    @Override
    public void onException(int id, Response response) {
        Exception e = null;
        if (response != null) {
            e = response.getException();
        }
        // Uses the response's own exception when there is one; otherwise it wraps a generic
        // unknown-error message in an Fc2TalkException carrying the request id. The last argument
        // is true only for the list fetch.
        if (e != null) {
            ErrorHandler.getInstance().showErrorDialog(this, e,
                    (id == REQUEST_GET_POINT_TAGS) ? true : false);
        }
        else {
            ErrorHandler.getInstance().showErrorDialog(
                    this,
                    new Fc2TalkException(id, getResources().getString(
                            R.string.error_common_unknown)),
                    (id == REQUEST_GET_POINT_TAGS) ? true : false);
        }
        switchViews(VIEW_MODE_NORMAL);
    }

    private void updateList(JSONArray pointList) {

        // Does nothing if the layout has no list view.
        ListView list = (ListView) findViewById(android.R.id.list);
        int payPoint = Fc2Talk.account.getPointTagPay();
        if (list != null) {
            if (pointList != null) {
                ArrayList<Map<String, Integer>> data = new ArrayList<Map<String, Integer>>();
                int count = pointList.length();
                for (int i = 0; i < count; i++) {
                    try {
                        JSONObject pointTag = pointList.getJSONObject(i);
                        Map<String, Integer> item = new HashMap<String, Integer>();
                        item.put("payPointTag", pointTag.getInt("payPointTag"));
                        item.put("getPointTag", pointTag.getInt("getPointTag"));
                        // Marks the row whose pay value equals the account's: with account pay 100
                        // and tiers 50, 100 and 200, the flags are 0, 1 and 0.
                        item.put(PARAM_CURRENT_SELECTION,
                                (pointTag.getInt("payPointTag") == payPoint) ? 1 : 0);
                        data.add(item);
                    }
                    catch (JSONException e) {
                        // ignore
                    }
                }
                // payPointTag feeds two views, the point text and the title, and each key binds to
                // the view at the same position in the second array.
                SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.point_tag_row,
                        new String[] {
                                "payPointTag", "payPointTag", "getPointTag", PARAM_CURRENT_SELECTION
                        },
                        new int[] {
                                R.id.text_point, R.id.text_title, R.id.text_description, R.id.selected
                        });
                adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

                    @Override
                    public boolean setViewValue(View view, Object data, String textRepresentation) {
                        boolean handled = false;

                        switch (view.getId()) {
                            // Returning false lets SimpleAdapter apply its default binding to the
                            // point text.
                            case R.id.text_point:
                                // ingnore
                                break;
                            case R.id.text_title:
                                ((TextView) view).setText(getString(R.string.format_current_point,
                                        textRepresentation));
                                handled = true;
                                break;
                            case R.id.text_description:
                                ((TextView) view).setText(getString(
                                        R.string.summary_point_tag_format, (Integer) data));
                                handled = true;
                                break;
                            case R.id.selected:
                                RadioButton btn = (RadioButton) view;
                                // Rows whose flag is 1 get a checked radio button, and rows whose
                                // flag is 0 are cleared.
                                btn.setChecked(((((Integer) data) == 0) ? false : true));
                                handled = true;
                                break;
                        }
                        return handled;
                    }
                });
                list.setAdapter(adapter);
                list.setOnItemClickListener(this);
            }
            else {
                // Relies on the adapter set by an earlier list fetch; the row maps are edited in
                // place, so no new adapter is needed.
                SimpleAdapter adapter = (SimpleAdapter) list.getAdapter();
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    @SuppressWarnings("unchecked")
                    Map<String, Integer> data = (Map<String, Integer>) adapter.getItem(i);
                    data.put(PARAM_CURRENT_SELECTION, data.get("payPointTag").intValue() == payPoint ? 1 : 0);
                }
                // Forces the list to rebind every row so the radio buttons show the new flags.
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 選択されたリスト項目のpayPointTagをセットして、プロフィールを更新
        ApiCaller apiCaller = new ApiCaller(Fc2Talk.account);
        Bundle params = new Bundle();
        @SuppressWarnings("unchecked")
        Map<String, Integer> item = (Map<String, Integer>) parent.getAdapter()
                .getItem(position);
        // Sends only the chosen tier's pay value as the profile change; the response comes back to
        // onCallFinished under REQUEST_PUT_MYPROFILE.
        int payPointTag = item.get("payPointTag");
        params.putInt("payPointTag", payPointTag);
        apiCaller.updateProfile(REQUEST_PUT_MYPROFILE, this, params);
        // Disables the list so no second selection is sent while this update is pending.
        switchViews(VIEW_MODE_REQUESTING);
    }
}
