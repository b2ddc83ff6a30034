/*
 * Edit text that replaces emoticon codes in its text with inline images sized to the text. Codes
 * are found with the pattern from EmoticonHelper, and bitmaps come from the database set through
 * setEmoticonDatabase. Scaled drawables are cached per code. Without a database the text stays
 * plain. When the delete key is released, the whole text is parsed again, so spans always match
 * the codes that remain.
 */
package us.fc2.talk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.fc2.talk.data.EmoticonsDatabase;

public class EmoticonEditText extends EditText {
	/**
	 * LruCache counts entries by default, so this caps the cache at 128 drawables.
	 */
	private static final int MAX_CACHE = 128;
	private LruCache<String, BitmapDrawable> mBitmapCache;
	private EmoticonsDatabase mDatabase;

	public EmoticonEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

        mBitmapCache = new LruCache<String, BitmapDrawable>(MAX_CACHE);
	}

	public void setEmoticonDatabase(EmoticonsDatabase database) {
		mDatabase = database;
	}

	public void setSpannedText(CharSequence text) {
		setText(convertStringToSpanned(text));
	}

	public void appendSpannedText(CharSequence text) {
		append(convertStringToSpanned(text));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean returnValue = true;
		int action = event.getAction();

		// On release of the delete key, the text is rebuilt with fresh spans and the caret goes
		// back to where the selection started. The key-down event still reaches EditText and
		// performs the deletion, while the key-up event is consumed here.
		if ((action == KeyEvent.ACTION_UP) &&
				(event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
        	// UiThreadなので途中での状態不整合は起こらないはず
			// 選択された範囲を記憶
			int position = getSelectionStart();
			CharSequence inputText = getText();
			if (inputText != null) {
				setText(convertStringToSpanned(inputText));
			}
			setSelection(position);
		} else {
			returnValue = super.dispatchKeyEvent(event);
		}

		return returnValue;
	}

	private SpannableStringBuilder convertStringToSpanned(CharSequence inputText) {
		SpannableStringBuilder builder = new SpannableStringBuilder(inputText);
		if (mDatabase != null) {
			Pattern pattern = EmoticonHelper.newInstance(getContext())
					.getEmoticonPattern();
			Matcher matcher = pattern.matcher(inputText);

			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				String cachedKey = matcher.group();

				// リサイズしてBitmapDrawableに変換
				float textHeight = getTextSize();

				// Cached drawables are shared across matches and across calls, keyed by the
				// matched code.
				BitmapDrawable drawable = mBitmapCache.get(cachedKey);
				if (drawable == null) {
					Bitmap bitmap = mDatabase.getBitmap(cachedKey, true);
					if (bitmap != null) {
						float width = bitmap.getWidth();
						float height = bitmap.getHeight();

						// 縮小率
						float scale = (float) (Math.min(textHeight / width, textHeight / height) * 1.4);
						drawable = new BitmapDrawable(getResources(), bitmap);
						drawable.setBounds(0, 0, (int)(width * scale), (int)(height * scale));
						mBitmapCache.put(cachedKey, drawable);
					}
				}
				// Tags without a bitmap stay as plain text.
				if (drawable != null) {
					// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the code outside the
					// image span.
					builder.setSpan(new ImageSpan(drawable), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		return builder;
	}
}
