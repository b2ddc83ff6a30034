package us.fc2.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.json.JSONException;

import java.io.IOException;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;

/**
 * Shows an error dialog for an exception from a request, with a message chosen by the
 * exception's type and fault code.
 */
public class ErrorHandler {

    private static final String FRAGMENT_ERROR_DIALOG = "error_handler_dialog";

    private static final ErrorHandler sInstance = new ErrorHandler();

    private ErrorHandler() {
    }

    public static ErrorHandler getInstance() {
        return sInstance;
    }

    /**
     * Shows the error over the activity, which stays open. A null or finishing activity shows
     * nothing.
     */
    public void showErrorDialog(Activity activity, Exception e) {
        showErrorDialog(activity, e, false);
    }

    /**
     * Shows the error over the activity. When finish is true the activity is finished once the
     * dialog is closed in any way.
     */
    public void showErrorDialog(final Activity activity, Exception e, final boolean finish) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String message = getDialogMessage(activity, e);
        Logger.i("ErrorHandler: " + (e == null ? "null" : e.toString()));

        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (finish) {
                    activity.finish();
                }
            }
        };

        if (activity instanceof SherlockFragmentActivity) {
            AlertDialogFragment dlg = AlertDialogFragment.newInstance(
                    activity.getString(R.string.error), message, android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .setDismissListener(listener);
            // State loss is allowed because request callbacks can arrive after onSaveInstanceState.
            FragmentTransaction ft = ((SherlockFragmentActivity) activity)
                    .getSupportFragmentManager().beginTransaction();
            ft.add(dlg, FRAGMENT_ERROR_DIALOG);
            ft.commitAllowingStateLoss();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(listener);
            dialog.show();
        }
    }

    /**
     * Shows the error over the fragment's activity. A detached fragment shows nothing.
     */
    public void showErrorDialog(Fragment fragment, Exception e) {
        showErrorDialog(fragment.getActivity(), e, false);
    }

    /**
     * @return the text to show for the exception. A null exception gives the unknown error text.
     */
    public static String getDialogMessage(Context context, Exception e) {
        int message = R.string.error_common_unknown;
        if (e instanceof Fc2TalkException) {
            Fc2TalkException fe = (Fc2TalkException) e;
            switch (fe.getFaultCode()) {
            case 0:
                break;
            case 401:
                message = R.string.error_fc2id_login;
                break;
            case Fc2TalkException.ERROR_ILLEGAL_JSON:
                message = R.string.error_illegal_json;
                break;
            case Fc2TalkException.ERROR_UNKNOWN_HOST:
            case Fc2TalkException.ERROR_SERVER_TIME_OUT:
                message = R.string.error_unknown_host;
                break;
            case Fc2TalkException.ERROR_ACTIVITY_NOT_FOUND:
                if (!TextUtils.isEmpty(fe.getFaultString())) {
                    return fe.getFaultString();
                }
                message = R.string.error_activity_not_found;
                break;
            default:
                message = R.string.error_server_error;
                break;
            }
        } else if (e instanceof IOException) {
            message = R.string.error_unknown_host;
        } else if (e instanceof JSONException) {
            message = R.string.error_illegal_json;
        }
        return context.getString(message);
    }
}
