/*
 * Runs a four-step wizard that collects a map location, a title, a URL and a category, then
 * submits them as one registration request through ApiCaller. Each step is a fragment put into the
 * body container under the tag from WizardSteps. The Next button asks the current step to validate
 * itself, and step results arrive in onFragmentFinish, which copies them into mInputParams and
 * moves forward or back. mWizardPosition and mInputParams are the shared state and are saved
 * across recreation. After the last step the controls are disabled while the request runs; success
 * finishes with RESULT_OK, and failure re-enables the controls and shows an error dialog.
 */
package us.fc2.talk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.fragments.WebsiteMapCategoryFragment;
import us.fc2.talk.fragments.WebsiteMapSettingMapFragment;
import us.fc2.talk.fragments.WebsiteMapTitleFragment;
import us.fc2.talk.fragments.WebsiteMapUrlFragment;
import us.fc2.talk.view.SimpleIndicatorView;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.FragmentFinishListener;
import us.fc2.util.Logger;
import us.fc2.util.WebsiteMapWizardStep;

/**
 * Three callbacks meet here: RequestCallback receives the registration result,
 * FragmentFinishListener receives each step's result, and OnClickListener handles the Next and
 * Prev buttons.
 */
public class WebsiteMapWizardActivity extends SherlockFragmentActivity implements RequestCallback,
        FragmentFinishListener, View.OnClickListener {

    /**
     * Request code passed to registerWebsiteMapSetting and matched again in onCallFinished.
     */
    public static final int REQUEST_REGISTER_SETTING = 0;
    public static final String KEY_TAG = "Tag";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    /**
     * Used as the Intent extra read from the category step, the key in mInputParams and the key in
     * the request params.
     */
    public static final String KEY_ID = "wscId";
    private static final String SAVE_INPUT_PARAMS = "input_params";
    private static final String SAVE_FRAGMENT_POSITION = "fragment_position";
    private static int sActionIds[] = { R.id.btn_next, R.id.btn_prev };

    private SimpleIndicatorView mIndicatorView;
    /**
     * Index into WizardSteps, from 0 to getWizardNum() - 1; only showFragments changes it.
     */
    private int mWizardPosition = 0;
    /**
     * Accumulates every step's input. It is passed as the arguments of each newly created step
     * fragment, so a later step can see what earlier steps stored.
     */
    private Bundle mInputParams = new Bundle();
    private ImageButton mBackButton = null;
    private ImageButton mNextButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_wizard);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.profile_settings);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        mNextButton = (ImageButton) findViewById(R.id.btn_next);
        mBackButton = (ImageButton) findViewById(R.id.btn_prev);

        for (int id : sActionIds) {
            findViewById(id).setOnClickListener(this);
        }
        mIndicatorView = (SimpleIndicatorView) findViewById(R.id.text_indicator);
        // One progress slot per step, so 4 with the current enum.
        mIndicatorView.setMaxProgress(getWizardNum());

        if (savedInstanceState != null) {
            // On recreation the saved params are restored before the saved step is rebuilt, so the
            // new fragment receives them as its arguments; no animation is used.
            mInputParams = savedInstanceState.getParcelable(SAVE_INPUT_PARAMS);
            int pos = savedInstanceState.getInt(SAVE_FRAGMENT_POSITION);
            showFragments(pos);
        } else {
            showFragments(0);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_FRAGMENT_POSITION, mWizardPosition);
        outState.putParcelable(SAVE_INPUT_PARAMS, mInputParams);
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
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home cancels the whole wizard from any step, unlike Back, which only steps back
                // one page.
                setResult(RESULT_CANCELED);
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_next) {
            // read current fragment
            try {
                // The tag must match the one passed to replace in showFragments, or the lookup
                // returns null.
                WizardSteps step = WizardSteps.getStepByIndex(mWizardPosition);
                WebsiteMapWizardStep target = (WebsiteMapWizardStep) getSupportFragmentManager()
                        .findFragmentByTag(step.getTag());
                // The fragment decides validity; this activity only picks which of the two
                // fragment methods to call.
                if (target.isValidInput()) {
                    target.onCompleteInput();
                } else {
                    target.onInvalidInput();
                }
            } catch (NullPointerException e) {
                Logger.e("Can't find fragment.\n" + e.getStackTrace());
            }
        } else if (id == R.id.btn_prev) {
            onBackPressed();
        }
    }

    private enum Mode {
        ACTIVE, INACTIVE,
    }

    /**
     * Declaration order and index define the page order; each tag is used both to add and to find
     * the step's fragment.
     */
    private enum WizardSteps {
        LOCATION(0, WebsiteMapSettingMapFragment.class, "Map"),
        TITLE(1, WebsiteMapTitleFragment.class, "WebsiteTitle"),
        URL(2, WebsiteMapUrlFragment.class, "URL"),
        CATEGORY(3, WebsiteMapCategoryFragment.class, "Category");

        private int mIndex;
        private Class<? extends WebsiteMapWizardStep> mClass;
        private String mTag;

        WizardSteps(int index, Class<? extends WebsiteMapWizardStep> cls, String tag) {
            this.mIndex = index;
            this.mClass = cls;
            this.mTag = tag;
        }

        /**
         * Linear search over the values; an index with no match returns null, and callers then
         * fail with a NullPointerException.
         */
        public static WizardSteps getStepByIndex(int index) {
            WizardSteps result = null;
            for (WizardSteps step : WizardSteps.values()) {
                if (step.mIndex == index) {
                    result = step;
                    break;
                }
            }
            return result;
        }

        public Class<? extends WebsiteMapWizardStep> getFragmentClass() {
            return mClass;
        }

        public String getTag() {
            return mTag;
        }
    }

    /**
     * INACTIVE shows the progress bar and disables both buttons so no step change can be made
     * while the request is pending; ACTIVE reverses this.
     */
    private void setMode(Mode mode) {
        switch (mode) {
            case ACTIVE:
                findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                mBackButton.setEnabled(true);
                mNextButton.setEnabled(true);
                break;
            case INACTIVE:
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                mBackButton.setEnabled(false);
                mNextButton.setEnabled(false);
                break;
        }
    }

    private void showFragments(int position) {
        showFragments(position, false);
    }

    /**
     * Always creates a fresh fragment instance for the step and replaces whatever the container
     * holds.
     */
    private void showFragments(final int position, boolean withAnim) {
        WizardSteps step = WizardSteps.getStepByIndex(position);
        Class<? extends WebsiteMapWizardStep> fragmentClass = step.getFragmentClass();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), mInputParams);
        if (withAnim) {
            // The direction is chosen by comparing against the old position, so mWizardPosition
            // must not be updated before this point. Example: going from 2 to 1 gives 1 < 2, so
            // the slide-right exit is used; going from 1 to 2 uses the slide-left enter.
            if (position < mWizardPosition) {
                // previous page.
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fragment_slide_right_exit);
            } else {
                // next page.
                ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fade_out);
            }
        }
        ft.replace(R.id.container_body, fragment, step.getTag());
        ft.commit();
        mIndicatorView.setProgress(position);
        mWizardPosition = position;
    }

    @Override
    public void onBackPressed() {
        // At position 0 there is no earlier page, so Back cancels the wizard.
        if (hasPrevFragment()) {
            // show previous fragment
            int position = mWizardPosition - 1;
            showFragments(position, true);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void toNextFragment() {
        // Example: at position 3 with four steps, 3 + 1 < 4 is false, so instead of another page
        // the registration is sent.
        if (hasNextFragment()) {
            // show next fragment
            int position = mWizardPosition + 1;
            showFragments(position, true);
        } else {
            setMode(Mode.INACTIVE);
            registerWebsite();
        }
    }

    private boolean hasNextFragment() {
        return (mWizardPosition + 1 < getWizardNum());
    }

    private boolean hasPrevFragment() {
        return mWizardPosition > 0;
    }

    private int getWizardNum() {
        return WizardSteps.values().length;
    }

    private void registerWebsite() {
        Bundle params = new Bundle();

        // Stored keys differ from request keys: Latitude and Longitude become lat and lng. A value
        // no step stored reads as the Bundle default, 0.0, null or 0.
        double lat = mInputParams.getDouble("Latitude");
        double lng = mInputParams.getDouble("Longitude");
        String title = mInputParams.getString("title");
        String url = mInputParams.getString("siteUrl");
        int categoryId = mInputParams.getInt(KEY_ID);

        params.putDouble(KEY_LAT, lat);
        params.putDouble(KEY_LNG, lng);
        params.putString("title", title);
        params.putString("siteUrl", url);
        params.putInt(KEY_ID, categoryId);

        // The outcome comes back through onCallFinished or onException with
        // REQUEST_REGISTER_SETTING as the code.
        new ApiCaller(Fc2Talk.account).registerWebsiteMapSetting(REQUEST_REGISTER_SETTING, this,
                params);
    }

    @Override
    public void onCallFinished(int requestCode, Response response) {
        // The response body is not inspected; reaching this callback with the registration code is
        // treated as success.
        switch (requestCode) {
            case REQUEST_REGISTER_SETTING:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                /* ignore */
                break;
        }
    }

    @Override
    public void onException(int responseCode, Response response) {
        // Both error paths end in the single-argument handler, which uses only the exception
        // carried by the response.
        onException(response.getException());
    }

    public void onException(Exception e) {
        int title = R.string.error;
        int message;
        int icon = android.R.drawable.ic_dialog_alert;

        // Controls are re-enabled so the user can press Next again on the last step to retry.
        setMode(Mode.ACTIVE);

        // A Fc2TalkException maps to the server error message; any other exception, including
        // null, maps to the unknown host message.
        if (e instanceof Fc2TalkException) {
            message = R.string.error_server_error;
        } else {
            message = R.string.error_unknown_host;
        }
        AlertDialogFragment dlg = AlertDialogFragment.newInstance(this, title, message, icon)
                .setPositiveButton(android.R.string.ok, null).setOnPauseDismiss(true);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // An existing dialog with the same tag is removed in the same transaction, so repeated
        // failures leave only one error dialog.
        Fragment f = getSupportFragmentManager().findFragmentByTag("dialog");
        if (f != null) {
            ft.remove(f);
        }

        ft.addToBackStack(null);

        ft.add(dlg, "dialog");
        // Allowing state loss avoids an exception when the callback arrives after the activity
        // state has been saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onFragmentFinish(Result result, Intent data) {
        // Data is stored only for an OK result with an Intent; which keys are read depends on the
        // step at the current position.
        if (result == Result.OK && data != null) {
            // store data
            WizardSteps step = WizardSteps.getStepByIndex(mWizardPosition);
            switch (step) {
                case LOCATION:
                    // store location
                    double lat = data.getDoubleExtra("Latitude", 35.685326);
                    double lng = data.getDoubleExtra("Longitude", 139.753099);
                    mInputParams.putDouble("Latitude", lat);
                    mInputParams.putDouble("Longitude", lng);
                    break;
                case TITLE:
                    String title = data.getStringExtra("title");
                    mInputParams.putString("title", title);
                    break;
                case URL:
                    String url = data.getStringExtra("siteUrl");
                    mInputParams.putString("siteUrl", url);
                    break;
                case CATEGORY:
                    // A missing category extra is stored as 0.
                    int categoryId = data.getIntExtra(KEY_ID, 0);
                    mInputParams.putInt(KEY_ID, categoryId);
                    break;
                default:
                    break;
            }
        }

        // An OK result always advances, even without data; any other result acts like Back, which
        // cancels the wizard on the first step.
        if (result == Result.OK) {
            // call next fragment
            toNextFragment();
        } else {
            onBackPressed();
        }
    }
}
