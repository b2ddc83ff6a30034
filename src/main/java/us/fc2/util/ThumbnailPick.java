package us.fc2.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;

import java.io.File;

import us.fc2.talk.Fc2Talk;

/**
 * Two-step icon selection: pick an image, then crop it into a file in the app's image folder.
 * Each request is started from the caller, so the results reach its onActivityResult.
 */
public final class ThumbnailPick {

    private static final String ACTION_CROP = "com.android.camera.action.CROP";
    private static final int CROP_SIZE = 256;

    private ThumbnailPick() {
    }

    private static Intent pickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Starts an image picker for a result with the given request code.
     */
    public static void startPickImage(Activity activity, int requestCode) {
        activity.startActivityForResult(pickIntent(), requestCode);
    }

    public static void startPickImage(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(pickIntent(), requestCode);
    }

    private static File newCropFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), Fc2Talk.IMAGE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.e("  cannot create directory : " + dir);
        }
        return new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
    }

    private static Intent cropIntent(Uri src, File out) {
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("output", Uri.fromFile(out));
        return intent;
    }

    /**
     * Starts a square crop of src for a result.
     *
     * @return the file the crop is written to; the caller keeps it for getCropedData.
     */
    public static File startCropImage(Activity activity, Uri src, int requestCode) {
        File out = newCropFile();
        activity.startActivityForResult(cropIntent(src, out), requestCode);
        return out;
    }

    public static File startCropImage(Fragment fragment, Uri src, int requestCode) {
        File out = newCropFile();
        fragment.startActivityForResult(cropIntent(src, out), requestCode);
        return out;
    }

    /**
     * @return a file: URI of the cropped image: the crop file when it was written, else the
     *         result's own file: URI, else null.
     */
    public static Uri getCropedData(Intent data, File cropFile) {
        if (cropFile != null && cropFile.isFile() && cropFile.length() > 0) {
            return Uri.fromFile(cropFile);
        }
        Uri uri = (data == null) ? null : data.getData();
        if (uri != null && "file".equals(uri.getScheme())) {
            return uri;
        }
        return null;
    }
}
