/*
 * Wraps AlertDialog.Builder in a dialog fragment that callers set up with chained setters before
 * showing it. Title, message, icon and URL travel in the arguments Bundle, while buttons, lists
 * and listeners live in fields that onCreateDialog reads when it builds the dialog. When a URL is
 * given, the dialog embeds a WebView that loads the page with account headers. Links with the
 * "out." prefix, or those matching OuterBrowserURL, open outside the app. Page JavaScript alerts
 * and confirms are shown as nested instances of this same class, and each page result is resolved
 * when its dialog is dismissed.
 */
package us.fc2.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.fc2.talk.ApiCaller;
import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.api.v1.Request;
import us.fc2.talk.data.Account;

public class AlertDialogFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener {
    protected static final String WEBVIEW_DIALOG = "dialog";
    public static final String KEY_ICON = "icon_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_URL = "url";
    /**
     * Prefix on a link that asks for it to open in an outside app; it is stripped before the link
     * is launched.
     */
    private static final String OuterBrowserScheme = "out.";
    private static final Pattern OuterBrowserURL = Pattern.compile("^https?://help\\.fc2(cn)?\\.com/");
    /**
     * Sent to the page as the talk_api header value.
     */
    private static final int API_VERSION = 2;
    private DialogInterface.OnClickListener mListItemListener = null;
    private DialogInterface.OnClickListener mPositiveButtonListener = null;
    private DialogInterface.OnClickListener mNegativeButtonListener = null;
    private DialogInterface.OnClickListener mNeutralButtonListener = null;
    private DialogInterface.OnDismissListener mDismissListener = null;
    private DialogInterface.OnCancelListener mCancelListener = null;
    /**
     * Resource ids of -1 mean "no button"; onCreateDialog adds a button only for ids above zero.
     */
    private int mPositiveButtonTextId = -1;
    private int mNegativeButtonTextId = -1;
    private int mNeutralButtonTextId = -1;
    private ListAdapter mListAdapter = null;
    /**
     * When above zero, takes precedence over mListAdapter, because onCreateDialog checks it first.
     */
    private int mListItemsId = -1;
    private ListType mListType = ListType.NORMAL;
    private int mListSingleChoiced = -1;
    /**
     * Applied to the dialog after create(); it defaults to true, so a touch outside cancels.
     */
    private boolean mCanceled = true;
    private WebView mWebView = null;
    private ProgressBar mProgress = null;
    /**
     * When true, the dialog closes as soon as the host is paused, which also fires the dismiss
     * listener.
     */
    private boolean mOnPauseDismiss = false;

    private enum ListType {
        NORMAL,
        SINGLE_CHOICE,
    }

    /**
     * Ids of 0 or below mean "none", so the matching key is left out of the arguments.
     */
    public static AlertDialogFragment newInstance(Context context, int titleId, int messageId, int iconId) {
        String title = null;
        String message = null;

        if (titleId > 0) {
            title = context.getString(titleId);
        }

        if (messageId > 0) {
            message = context.getString(messageId);
        }

        return newInstance(title, message, iconId);
    }

    /**
     * Only values that are present are put into the Bundle; onCreateDialog checks for each key
     * before using it.
     */
    public static AlertDialogFragment newInstance(String title, String message, int iconId) {
        AlertDialogFragment dlg = new AlertDialogFragment();
        Bundle args = new Bundle();

        if (title != null) {
            args.putString(KEY_TITLE, title);
        }

        if (message != null) {
            args.putString(KEY_MESSAGE, message);
        }

        if (iconId > 0) {
            args.putInt(KEY_ICON, iconId);
        }

        dlg.setArguments(args);

        return dlg;
    }

    /**
     * The page title comes from a resource id, and the URL is always stored, which switches
     * onCreateDialog into WebView mode.
     */
    public static AlertDialogFragment newInstance(Context context, int title, Uri url) {
        AlertDialogFragment dlg = new AlertDialogFragment();
        Bundle args = new Bundle();

        if (title > 0) {
            args.putString(KEY_TITLE, context.getResources().getString(title));
        }

        args.putParcelable(KEY_URL, url);

        dlg.setArguments(args);

        return dlg;
    }

    /**
     * These setters store their values in fields that onCreateDialog reads, so they must be called
     * before the dialog is created.
     */
    public AlertDialogFragment setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mPositiveButtonTextId = textId;
        mPositiveButtonListener = listener;

        return this;
    }

    public AlertDialogFragment setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        mNegativeButtonTextId = textId;
        mNegativeButtonListener = listener;

        return this;
    }

    public AlertDialogFragment setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        mNeutralButtonTextId = textId;
        mNeutralButtonListener = listener;

        return this;
    }

    public AlertDialogFragment setDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;

        return this;
    }

    public AlertDialogFragment setCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;

        return this;
    }

    public AlertDialogFragment setItems(int itemsId, DialogInterface.OnClickListener listener) {
        mListItemListener = listener;
        mListItemsId = itemsId;
        mListType = ListType.NORMAL;

        return this;
    }

    public AlertDialogFragment setSingleChoiceItems(int itemsId, int checked, DialogInterface.OnClickListener listener) {
        mListItemListener = listener;
        mListItemsId = itemsId;
        mListType = ListType.SINGLE_CHOICE;
        mListSingleChoiced = checked;

        return this;
    }

    /**
     * Does not clear mListItemsId, so an items resource set earlier still wins over this adapter.
     */
    public AlertDialogFragment setAdapter(ListAdapter listAdapter, DialogInterface.OnClickListener listener) {
        mListItemListener = listener;
        mListAdapter = listAdapter;
        mListType = ListType.NORMAL;

        return this;
    }

    /**
     * Single-choice lists route taps through this fragment's onClick, which calls the listener and
     * then dismisses the dialog.
     */
    public AlertDialogFragment setSingleChoiceAdapter(ListAdapter listAdapter, int checked, DialogInterface.OnClickListener listener) {
        mListItemListener = listener;
        mListAdapter = listAdapter;
        mListType = ListType.SINGLE_CHOICE;
        mListSingleChoiced = checked;

        return this;
    }

    public AlertDialogFragment setCanceledOnTouchOutside(boolean cancel) {
        mCanceled = cancel;

        return this;
    }

    public AlertDialogFragment setOnPauseDismiss(boolean flg) {
        mOnPauseDismiss = flg;

        return this;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mOnPauseDismiss) {
            dismiss();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        Bundle args = getArguments();
        String title = args.getString(KEY_TITLE);

        if (title != null && ! "".equals(title)) {
            builder.setTitle(title);
        }

        String message = args.getString(KEY_MESSAGE);

        if (message != null && ! "".equals(message)) {
            // The message is parsed as HTML, so plain text must be escaped first, as onJsAlert
            // does.
            CharSequence cs = Html.fromHtml(message);
            builder.setMessage(cs);
        }

        int iconId = args.getInt(KEY_ICON, 0);

        if (iconId > 0) {
            builder.setIcon(iconId);
        }

        Uri url = args.getParcelable(KEY_URL);

        if (url != null) {
            View parent = getActivity().getLayoutInflater().inflate(R.layout.common_web, null);

            mWebView = (WebView)parent.findViewById(R.id.web);
            mProgress = (ProgressBar)parent.findViewById(R.id.progress_bar);

            WebSettings ws = mWebView.getSettings();

            // JavaScript is on for the page, while file access and the app cache are off.
            ws.setJavaScriptEnabled(true);
            ws.setAllowFileAccess(false);
            ws.setAppCacheEnabled(false);
            ws.setDefaultTextEncodingName("UTF-8");

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    mProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mProgress.setVisibility(View.INVISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean ret = true;

                    if (url != null && url.startsWith(OuterBrowserScheme)) {
                        String realurl = url.substring(OuterBrowserScheme.length());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realurl));
                        try {
                            // Fragment.startActivity throws IllegalStateException when the
                            // fragment is not attached; the link is then dropped.
                            startActivity(intent);
                        }
                        catch (IllegalStateException ex) {
                            // do nothing
                        }
                    }
                    else {
                        Matcher m = OuterBrowserURL.matcher(url);

                        if (m.find()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(intent);
                            }
                            catch (IllegalStateException ex) {
                                // do nothing
                            }
                        }
                        else {
                            // Every other link loads inside the WebView.
                            ret = false;
                        }
                    }

                    return ret;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    // Any load error closes the whole dialog instead of showing an error page.
                    dismiss();
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // The default handling cancels the auth request, and then the dialog closes.
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);

                    dismiss();
                }
            });

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    AlertDialogFragment dlg;
                    String msg = message == null ? "" : message;
                    // The text is HTML-encoded and newlines become <br>, because the nested dialog
                    // passes its message through Html.fromHtml.
                    dlg = AlertDialogFragment.newInstance(null, TextUtils.htmlEncode(msg).replace("\n", "<br>"), 0);
                    dlg.setPositiveButton(android.R.string.ok, null);
                    dlg.setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mCancel = false;
                        }
                    });

                    // This second call replaces the listener set just above, so dismissing the
                    // alert in any way confirms it.
                    dlg.setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            result.confirm();
                        }
                    });

                    dlg.setCanceledOnTouchOutside(false);
                    // Dismissing on pause makes sure the dismiss listener still resolves the
                    // JavaScript result when the screen goes away.
                    dlg.setOnPauseDismiss(true);
                    dlg.show(getActivity().getSupportFragmentManager(), WEBVIEW_DIALOG);

                    return true;
                }

                // Shared by the confirm dialogs; it is reset to true at the start of each
                // onJsConfirm.
                private boolean mCancel = true;

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    AlertDialogFragment dlg;
                    String msg = message == null ? "" : message;
                    // OK sets mCancel to false before the dialog dismisses, so only OK confirms.
                    // Cancel, back, or dismissal on pause leave it true, and the result is
                    // cancelled.
                    mCancel = true;
                    dlg = AlertDialogFragment.newInstance(null, msg.replace("\n", "<br>"), 0);
                    dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            mCancel = false;
                        }
                    });
                    dlg.setNegativeButton(R.string.cancel, null);

                    dlg.setDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
                            if (mCancel) {
                            	result.cancel();
                            }
                            else {
                            	result.confirm();
                            }
						}
                    });

                    dlg.setCanceledOnTouchOutside(false);
                    dlg.setOnPauseDismiss(true);
                    dlg.show(getActivity().getSupportFragmentManager(), WEBVIEW_DIALOG);

                    return true;
                }

				@Override
				public boolean onJsPrompt(WebView view, String url,
						String message, String defaultValue, JsPromptResult result) {
					Toast.makeText(getActivity(), "Not support for prompt()", Toast.LENGTH_LONG).show();
					// prompt() is not supported: the user sees a toast and the script's prompt is
					// cancelled.
					result.cancel();
					return true;
				}
            });

            Account account = Fc2Talk.account;
            Bundle opts = new Bundle();

            // The account token, uuid, API version and device info are turned into request headers
            // by Request.createHeaders and sent with this initial load.
            opts.putString("secret_token", account.getSecretToken());
            opts.putString("talk_uuid", account.getUuid());
            opts.putString("talk_api", String.valueOf(API_VERSION));
            opts.putString("X-Talk-Device-Info", ApiCaller.getDeviceInfo(account));

            Map<String, String> h = Request.createHeaders(opts, null);

            mWebView.loadUrl(url.toString(), h);

            builder.setView(parent);
        }

        if (mPositiveButtonTextId > 0) {
            builder.setPositiveButton(mPositiveButtonTextId, mPositiveButtonListener);
        }

        if (mNegativeButtonTextId > 0) {
            builder.setNegativeButton(mNegativeButtonTextId, mNegativeButtonListener);
        }

        if (mNeutralButtonTextId > 0) {
            builder.setNeutralButton(mNeutralButtonTextId, mNeutralButtonListener);
        }

        // For either list type, an items resource id is used when set; otherwise the adapter is
        // used, and with neither no list is shown.
        if (mListType == ListType.NORMAL) {
            if (mListItemsId > 0) {
                builder.setItems(mListItemsId, mListItemListener);
            }
            else if (mListAdapter != null) {
                builder.setAdapter(mListAdapter, mListItemListener);
            }
        }
        else {
            if (mListItemsId > 0) {
                // The listener is this fragment, so a tap runs mListItemListener and closes the
                // dialog in one step.
                builder.setSingleChoiceItems(mListItemsId, mListSingleChoiced, this);
            }
            else if (mListAdapter != null) {
                builder.setSingleChoiceItems(mListAdapter, mListSingleChoiced, this);
            }
        }

        AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(mCanceled);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Button constants are negative, so any position of zero or more falls to default and goes
        // to the list listener.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            if (mPositiveButtonListener != null) {
                mPositiveButtonListener.onClick(dialog, which);
            }

            break;

        case DialogInterface.BUTTON_NEGATIVE:
            if (mNegativeButtonListener != null) {
                mNegativeButtonListener.onClick(dialog, which);
            }

            break;

        case DialogInterface.BUTTON_NEUTRAL:
            if (mNeutralButtonListener != null) {
                mNeutralButtonListener.onClick(dialog, which);
            }

            break;

        default:
            if (mListItemListener != null) {
                mListItemListener.onClick(dialog, which);
            }

            break;
        }

        // Every click ends by dismissing the dialog, which in turn fires onDismiss and the dismiss
        // listener.
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel by back press or outside touch reaches here before onDismiss.
        super.onCancel(dialog);

        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }
}
