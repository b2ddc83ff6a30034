/*
 * Lets the user pick a location on a map and returns it to the caller as an activity result.
 * onCreate hosts WebsiteMapSettingMapFragment, seeded with coordinates from the extras or fixed
 * defaults. The fragment reports back through onFragmentFinish, which copies the chosen
 * coordinates and the passed-through id into the result and finishes. The up button finishes with
 * RESULT_CANCELED.
 */
package us.fc2.talk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import us.fc2.talk.fragments.WebsiteMapSettingMapFragment;
import us.fc2.util.FragmentFinishListener;
import us.fc2.util.Logger;

/**
 * 地図上から場所を選択する画面.
 */
public class WebsiteMapLocationMapActivity extends SherlockFragmentActivity implements FragmentFinishListener {
    /** ID */
    public static final String EXTRA_ID = "ID";

    /** 緯度 */
    public static final String EXTRA_LATITUDE = "LATITUDE";

    /** 経度 */
    public static final String EXTRA_LONGITUDE = "LONGITUDE";

    /**
     * The id is carried unchanged from the extra into the result, so the caller can match the
     * result to its request.
     */
    private String mId;

    /***
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.page_title_about);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment;

        // 指定タグのフラグメントをインスタンス化.
        fragment = fragmentManager.findFragmentByTag("Map");
        mId = getIntent().getStringExtra(EXTRA_ID);
        // A fragment already registered under the "Map" tag, as after recreation, is kept, and no
        // second one is added.
        if (fragment == null) {
            Intent intent = getIntent();

            // These fixed coordinates are used when the caller supplies none; onFragmentFinish
            // uses the same values as fallbacks.
            double lat = intent.getDoubleExtra(EXTRA_LATITUDE, 35.685326D);
            double lng = intent.getDoubleExtra(EXTRA_LONGITUDE, 139.753099D);

            Bundle args = new Bundle();
            args.putDouble("Latitude", lat);
            args.putDouble("Longitude", lng);

            Logger.d("  create new fragment instance");

            FragmentTransaction ft = fragmentManager.beginTransaction();
            // 新規fragmentをインスタンス化.
            fragment = Fragment.instantiate(this,
                    WebsiteMapSettingMapFragment.class.getName(), args);

            // 指定したコンテンツViewIDに表示するfragmentを登録.
            ft.replace(R.id.fragment_container, fragment, "Map");

            // 画面の初期化-遷移を実行.
            ft.commit();

            // すぐに反映させるために、一度遷移タスク処理が終了するのを待つ.
            fragmentManager.executePendingTransactions();
        }
    }

    /***
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Google Analyticsを開始.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /***
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Google Analyticsを終了.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }



    /***
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            // Returning through up explicitly reports cancellation to the caller.
            setResult(RESULT_CANCELED);
            finish();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void onFragmentFinish(Result result, Intent data) {
        // Any outcome other than OK, or missing data, finishes without setting a result, which
        // leaves the default RESULT_CANCELED.
        if (result == Result.OK && data != null) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_ID, mId);
            // The fragment's data uses the keys "Latitude" and "Longitude", which differ from this
            // activity's EXTRA_ keys; they are mapped onto them here.
            intent.putExtra(EXTRA_LATITUDE, data.getDoubleExtra("Latitude", 35.685326D));
            intent.putExtra(EXTRA_LONGITUDE, data.getDoubleExtra("Longitude", 139.753099D));
            setResult(RESULT_OK, intent);

        }

        finish();
    }

}
