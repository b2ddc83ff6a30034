package us.fc2.talk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 記号を使って進捗を表すview
<pre>
 現在の進捗は"●"で表し、それ以外は"○"で表す
</pre>
 */
public class SimpleIndicatorView extends TextView {
	
	/**
	 * The max and indicator setters do not redraw; they take effect on the next setProgress, the
	 * only caller of setText.
	 */
	private int mMaxProgress = 5;
	private int mProgress;
	private String mCurrentIndicator = "●";
	private String mDefaultIndicator = "○";

	/**
	 * コンストラクタ
	 * 
	 * @param context  コンテキスト
	 * @param attrs    属性
	 */
	public SimpleIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 進捗範囲を設定する
	 * 
	 * <code>max</code> で設定する値を進捗範囲の上限とする 
	 * 
	 * @param max  進捗範囲の上限
	 */
	public void setMaxProgress(int max) { mMaxProgress = max; }
	
	/**
	 * 現在の進捗値を設定する
	 * 
	 * <pre>
	 * 進捗範囲は0からn-1までとし、現在の進捗値を設定する。
	 * 初期値では0から4までの範囲なので、2を設定すると次のようになる。
	 * <p>
	 * ○→○→●→○→○
	 * <pre>
	 *  
	 * @param progress  進捗値
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		String indicator = createIndicator();
		setText(indicator);
	}

	/**
	 * 現在の進捗値を示すインディケータを設定する
	 *
	 * <pre>
	 * 初期値は "●" となっている。
	 * 任意の文字列を設定できる。
	 * </pre>
	 *
	 * @param indicator 任意のインディケータ
	 */
	public void setCurrentIndicator(String indicator) {
		mCurrentIndicator = indicator;
	}

	/**
	 * 現在の進捗値以外を示すインディケータを設定する
	 *
	 * <pre>
	 * 初期値は "○" となっている。
	 * 任意の文字列を設定できる。
	 * </pre>
	 *
	 * @param indicator 任意のインディケータ
	 */
	public void setDefaultIndicator(String indicator) {
		mDefaultIndicator = indicator;
	}

	/* 進捗表示を生成 */
	private String createIndicator() {
		StringBuilder indicator = new StringBuilder();
		// A max of zero or less gives an empty string.
		for (int i = 0; i< mMaxProgress; i++) {
			// A progress outside 0 to max-1 matches no slot, so every slot shows the default
			// indicator.
			if (i == mProgress) {
				indicator.append(mCurrentIndicator);
			} else {
				indicator.append(mDefaultIndicator);
			}
		}
		return indicator.toString();
	}
}
