/*
 * Lets the user pick a profile icon: tapping the image or the update button opens an image picker,
 * the picked image goes to a crop step, and the cropped image's URI becomes the chosen icon.
 * mLocalImageUri is the state every method shares. onCreate seeds it from the account's icon URL,
 * restoreValues can replace it, onResume and onActivityResult show it, and getValues reports it
 * under "thm". Remote http, https or ftp URLs are loaded through a Volley ImageLoader whose
 * request queue runs between onResume and onPause. Other URIs are handed straight to the
 * ImageView.
 */
package us.fc2.talk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.WizardActivity;
import us.fc2.util.ThumbnailPick;

public class UserIconFragment extends AbsWizardFragment
        implements View.OnClickListener {

    public static final String TAG_FRAGMENT = "UserIconFragment";

    /**
     * Both views start the same image pick in onClick, so each gets this fragment as its click
     * listener.
     */
    private static final int[] sActionIds = {
            R.id.image_icon, R.id.btn_update };

    /**
     * Chosen icon: either the account's remote icon URL or a local URI from the crop step. When it
     * is null, getValues leaves out "thm".
     */
    private Uri mLocalImageUri;
    private RequestQueue mQueue;
    private ImageLoader mImageLoader;


    public UserIconFragment() {
        mLocalImageUri = null;
    }

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new queue is made on each onCreate. onResume starts it and onPause stops it, so image
        // loads only run while the step is on screen.
        mQueue = Volley.newRequestQueue(getActivity());
        mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);

        if (mLocalImageUri == null
                && Fc2Talk.account.getIconUrl().matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
            mLocalImageUri = Uri.parse(Fc2Talk.account.getIconUrl());

        }
    }

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_user_icon, null);

        for (int id : sActionIds) {
            v.findViewById(id).setOnClickListener(this);
        }

        // The step has no text field, so any soft keyboard still open for the activity window is
        // hidden.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

        return v;
    }

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
    @Override
    public void onResume() {
        super.onResume();

        if (mLocalImageUri != null) {
            ImageView iv = (ImageView) getView().findViewById(R.id.image_icon);

            // The same URL pattern as in onCreate decides the loading path. Remote URLs are
            // fetched through Volley, with the contact placeholder shown while loading and on
            // error. Local crop results are set directly.
            if (mLocalImageUri.toString().matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
                ImageLoader.ImageListener al = ImageLoader.getImageListener(iv,
                        R.drawable.ic_contact_picture,
                        R.drawable.ic_contact_picture);
                mImageLoader.get(mLocalImageUri.toString(), al);
            } else {
                iv.setImageURI(mLocalImageUri);
            }
        }
        if (mQueue != null) {
            mQueue.start();
        }
    }

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
    @Override
    public void onPause() {
        super.onPause();
        if (mQueue != null) {
            mQueue.stop();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see us.fc2.talk.fragments.AbsWizardFragment#isEnabled(us.fc2.talk.
     * WizardActivity)
     */
    @Override
    public boolean isEnabled(WizardActivity activity) {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * us.fc2.talk.fragments.AbsWizardFragment#isValid()
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Nothing to report, since isValid always returns true.
     */
    @Override
    public void onInvalid() {
        // 無効データなし
    }

    /*
     * (non-Javadoc)
     * 
     * @see us.fc2.talk.fragments.AbsWizardFragment#getValues()
     */
    @Override
    public Map<String, String> getValues() {
        Map<String, String> map = new HashMap<String, String>();

        if (mLocalImageUri != null) {
            map.put("thm", mLocalImageUri.toString());
        }

        return map;
    }

    /*
     * (non-Javadoc)
     * 
     * @see us.fc2.talk.fragments.AbsWizardFragment#restoreValues(android.os.
     * Bundle)
     */
    @Override
    public void restoreValues(Bundle params) {
        // A missing "thm" key leaves the current URI as it is.
        String imgStr = params.getString("thm");

        if (imgStr != null) {
            mLocalImageUri = Uri.parse(imgStr);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
        case R.id.image_icon:
        case R.id.btn_update:
            // The result arrives in onActivityResult under REQUEST_PICK_IMAGE, which then starts
            // the crop.
            ThumbnailPick.startPickImage(this, REQUEST_PICK_IMAGE);
            break;
        }
    }

	/**
	 * Temporary crop target returned when the crop starts. It is kept between the pick and crop
	 * results so getCropedData can read it.
	 */
	private File mCropFile;
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int REQUEST_CROP_IMAGE = 2;
	
    /*
     * (non-Javadoc)
     * 
     * @see
     * Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or empty result is ignored, so the previous icon stays chosen.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
        case REQUEST_PICK_IMAGE:
        	// The picked image's URI is passed to the crop activity. Its result comes back under
        	// REQUEST_CROP_IMAGE.
        	mCropFile = ThumbnailPick.startCropImage(this, data.getData(), REQUEST_CROP_IMAGE);
            break;

        case REQUEST_CROP_IMAGE:
            // If getCropedData returns null, the selection is cleared, and getValues then leaves
            // out "thm". Only a non-null URI is shown.
            mLocalImageUri = ThumbnailPick.getCropedData(data, mCropFile);
            if (mLocalImageUri != null) {
                ImageView iv = (ImageView) getView().findViewById(
                        R.id.image_icon);
                iv.setImageURI(mLocalImageUri);
            }
            break;
        }
    }

}
