/*
 * Shows text in which each match of the emoticon helper's pattern is drawn as an image.
 * setSpannedText and appendSpannedText both pass their text through convertStringToSpanned, which
 * looks up a bitmap for each match in the database given to setEmoticonDatabase, scales it to the
 * text size and wraps it in an ImageSpan. Until a database is set, text passes through unchanged.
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
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.fc2.talk.data.EmoticonsDatabase;

/**
 * スパンマップへの変換・表示ができるTextViewクラス
 * 
 */
public class EmoticonTextView extends TextView {

	/**
	 * 絵文字データベース
	 */
	private EmoticonsDatabase mDatabase;
	
	/** 絵文字スパン用ビットマップキャッシュ */
	private LruCache<String, BitmapDrawable> mBitmapCache = new LruCache<String, BitmapDrawable>(128);

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public EmoticonTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 絵文字データベースの設定
	 * 
	 * @param database データベース
	 */
	public void setEmoticonDatabase(EmoticonsDatabase database) {
		mDatabase = database;
	}

	/**
	 * spannable文字列の設定
	 * 
	 * @param longText セットする文字列
	 */
	public void setSpannedText(CharSequence longText) {
		setText(convertStringToSpanned(longText));
	}

	/**
	 * spannable文字列の追記
	 * 
	 * @param longText 追記する文字列
	 */
	public void appendSpannedText(CharSequence longText) {
		append(convertStringToSpanned(longText));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 文字列を ImageSpan で修飾された Spannable に変換する
	 * 
	 * @param longText 元の文字列
	 * @return 変換結果のSpannable
	 */
	private SpannableStringBuilder convertStringToSpanned(CharSequence longText) {
		// Null input is returned as null rather than as an empty builder.
		if (longText == null) {
			return null;
		}

		SpannableStringBuilder span = new SpannableStringBuilder(longText);

		if (mDatabase == null) {
			// データベースが無いと変換できない
			return span;
		}
		
		// 絵文字ヘルパーからパターンを取得
		Pattern emoticonPattern = EmoticonHelper.newInstance(getContext()).getEmoticonPattern();
		Matcher matcher = emoticonPattern.matcher(longText);

		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			String emoticonStr = matcher.group();
			float size = getTextSize();

			// キャッシュチェック
			BitmapDrawable drawable = mBitmapCache.get(emoticonStr);
			if (drawable == null) {
				// ビットマップ取得
				Bitmap b = mDatabase.getBitmap(emoticonStr, true);
				if (b != null) {
					// スケーリング
					float width = b.getWidth();
					float height = b.getHeight();
					// Fits the bitmap's longer side to 1.4 times the text size and keeps its
					// aspect ratio: text size 40 and a 20x10 bitmap give min(2, 4) x 1.4 = 2.8, so
					// bounds of 56x28.
					float scale = (float) (Math.min(size / width, size / height) * 1.4);

					drawable = new BitmapDrawable(getResources(), b);
					drawable.setBounds(0, 0, (int) (width * scale), (int) (height * scale));
					// ビットマップキャッシュに追加
					mBitmapCache.put(emoticonStr, drawable);
				}
			}
			// A tag without a readable image stays as text.
			if (drawable != null) {
				ImageSpan imgSpan = new ImageSpan(drawable);
				// Exclusive on both ends, so text later inserted at the edges of the match is not
				// covered by the image.
				span.setSpan(imgSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}		
		
		return span;
	}

}
