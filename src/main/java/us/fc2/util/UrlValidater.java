package us.fc2.util;

import android.content.Context;
import android.text.Editable;

import java.util.regex.Pattern;

import us.fc2.talk.data.Account;
import us.fc2.talk.view.CountableEditTextPreference;

/**
 * Accepts only a whole http or https URL with a host and no white space. Empty text, null and
 * placeholder text are invalid.
 */
public class UrlValidater implements CountableEditTextPreference.Validater {

    private static final Pattern URL_PATTERN =
            Pattern.compile("^https?://[^\\s/?#]+([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    public boolean isValid(String s) {
        return s != null && URL_PATTERN.matcher(s).matches();
    }

    @Override
    public boolean isValid(Editable s) {
        return s != null && isValid(s.toString());
    }

    public String getErrorMessage(Context context, String s) {
        return Account.getUrlErrorMessage(context, s);
    }

    @Override
    public String getErrorMessage(Context context, Editable s) {
        return getErrorMessage(context, s == null ? null : s.toString());
    }
}
