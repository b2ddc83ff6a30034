/*
 * Keeps the settings for a horizontal progress dialog (title, message, progress, maximum and two
 * buttons) in fields, and builds the dialog from them in onCreateDialog. Each setter except
 * setTitle stores its value and, if the dialog already exists, also pushes it to the dialog, so
 * these calls work both before and after creation. setTitle only stores its value, so it must be
 * called before the dialog is built. The built dialog hides the count text, keeps the percent
 * text, and cannot be cancelled by back or by an outside touch. Setters return this so calls can
 * be chained.
 */
package us.fc2.talk.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import us.fc2.util.Logger;

/**
 * 水平スタイルのプログレスダイアログを保持するフラグメント。<br>
 * {@link ProgressDialogFragment#onCreateDialog(Bundle)}で{@link Dialog}を生成する。<br>
 * 件数表示は非表示、パーセント表示は表示とする。
 */

public class ProgressDialogFragment extends SherlockDialogFragment {

	/** negativeボタンのラベルのリソースID */
	private int mNegativeButtonStrId = 0;
	/** positiveボタンのラベルのリソースID */
	private int mPositiveButtonStrId = 0;
	/** negativeボタンのリスナ */
	private OnClickListener mNegativeClickListener = null;
	/** positiveボタンのリスナ */
	private OnClickListener mPositiveClickListener = null;
	/** 保持するプログレスダイアログ */
	private SimpleProgressDialog mProgressDialog = null;
	/** プログレスダイアログのタイトルのリソースID */
	private int mTitleId = 0;
	/** プログレスダイアログの本文のリソースID */
	private int mMessageId = 0;
	/** プログレスダイアログの表示件数 */
	private int mProgress = 0;
	/** プログレスダイアログの全表示件数 */
	private int mMax = 0;

	/**
	 * デフォルト設定
	 */
	public static ProgressDialogFragment newInstance() {
		ProgressDialogFragment instance = new ProgressDialogFragment();
		// No arguments are stored, so every setting must come from the setters.
		Bundle args = null;
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = STYLE_NORMAL;
		int theme = 0;
		// A theme of 0 keeps the default theme for STYLE_NORMAL.
		setStyle(style, theme);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Passing false and true hides the count text and keeps the percent text.
		mProgressDialog = new SimpleProgressDialog(getSherlockActivity(), false, true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The stored values are applied here, so values set before creation are shown at once.
		mProgressDialog.setMax(mMax);
		mProgressDialog.setProgress(mProgress);
		mProgressDialog.setCancelable(false);				// BackKeyを無効化
		mProgressDialog.setCanceledOnTouchOutside(false);
		if(mTitleId != 0) {
			mProgressDialog.setTitle(mTitleId);
		}
		if(mMessageId != 0) {
			mProgressDialog.setMessage(getString(mMessageId));
		}
		setCancelable(false);	// BackKeyを無効化
		// The dialog has not been shown yet, so a resource id of 0 registers no button at all, and
		// a non-zero id registers its label and listener.
		mProgressDialog.setNegativeButton(mNegativeButtonStrId, mNegativeClickListener);
		mProgressDialog.setPositiveButton(mPositiveButtonStrId, mPositiveClickListener);
		return mProgressDialog;
	}

	/**
	 * プログレスダイアログのタイトルを変更する<br>
	 * ダイアログ生成前に設定しておく必要あり
	 *
	 * @param titleId	変更後のタイトルリソースID
	 */
	public ProgressDialogFragment setTitle(int titleId) {
		mTitleId = titleId;
		return this;
	}
	/**
	 * プログレスダイアログの本文を変更する
	 *
	 * @param messageId		変更後の本文リソースID
	 */
	public ProgressDialogFragment setMessage(int messageId) {
		mMessageId = messageId;
		if(mProgressDialog != null) {
			// getString needs the fragment to be attached to an activity.
			mProgressDialog.setMessage(getString(mMessageId));
		}
		return this;
	}

	/**
	 * 表示件数を設定する
	 */
	public ProgressDialogFragment setProgress(int value) {
		mProgress = value;
		if(mProgressDialog != null) {
			mProgressDialog.setProgress(mProgress);
		}
		return this;
	}
	/**
	 * 表示件数に指定した数だけ追加する
	 *
	 * @param add	表示件数に加える数値
	 */
	public ProgressDialogFragment addProgress(int add) {
		// Works from the stored count, for example a progress of 3 with add 2 calls
		// setProgress(5).
		return setProgress(mProgress + add);
	}
	/**
	 * 全表示件数を設定する
	 *
	 * @param max	全表示件数
	 */
	public ProgressDialogFragment setMax(int max) {
		mMax = max;
		if(mProgressDialog != null) {
			mProgressDialog.setMax(mMax);
		}
		return this;
	}

	/**
	 * プログレスダイアログの現在の表示件数を返す
	 */
	public int getProgress() {
		return mProgress;
	}

	/**
	 * プログレスダイアログの全表示件数を返す
	 */
	public int getMax() {
		return mMax;
	}

	/**
	 * 保持するプログレスダイアログにnegativeボタンをセットする
	 *
	 * @param id		negativeボタンのラベルリソースのID
	 * @param listener	negativeボタンのリスナ
	 */
	public ProgressDialogFragment setNegativeButton(int id, OnClickListener listener) {
		mNegativeButtonStrId = id;
		mNegativeClickListener = listener;
		if(mProgressDialog != null) {
			mProgressDialog.setNegativeButton(mNegativeButtonStrId, mNegativeClickListener);
		}
		return this;
	}

	public ProgressDialogFragment setPositiveButton(int id, OnClickListener listener) {
		mPositiveButtonStrId = id;
		mPositiveClickListener = listener;
		if(mProgressDialog != null) {
			mProgressDialog.setPositiveButton(mPositiveButtonStrId, mPositiveClickListener);
		}
		return this;
	}

	/**
	 * 件数とパーセント表示非表示設定可能なダイアログ<br>
	 * horizontalスタイルのみ有効
	 *
	 */
	private class SimpleProgressDialog extends ProgressDialog {
		/**
		 * Both texts are visible by default and only the three-argument constructor can turn them
		 * off.
		 */
		private boolean mVisibleNumber = true;
		private boolean mVisiblePercent = true;

		public SimpleProgressDialog(Context context) {
			super(context);
		}

		/**
		 * 件数表示とパーセント表示の表示・非表示設定が可能なコンストラクタ
		 *
		 * @param visibleNumber		件数表示の有効・無効設定（初期値：true(有効）)
		 * @param visiblePercent	パーセント表示の有効・無効設定（初期値：true(有効））
		 */
		public SimpleProgressDialog(Context context, boolean visibleNumber, boolean visiblePercent) {
			super(context);
			mVisibleNumber = visibleNumber;
			mVisiblePercent = visiblePercent;
		}

		/*
		 * 無効に設定された件数表示・パーセント表示をリフレクションで非表示にする
		 * @see android.app.ProgressDialog#onCreate(android.os.Bundle)
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// When both texts stay visible, no reflection is needed.
			if(mVisibleNumber && mVisiblePercent) {
				// 全表示：デフォルトのまま
				return;
			}

			// Note:Reflectionの変更は一部隠蔽されているのでフレームワークの方針次第で正しく動作しない場合がある
			try{
				// setVisibility(int) is looked up once and then invoked on each matching text
				// view.
				Method setVisible = TextView.class.getMethod("setVisibility",
                        new Class[]{java.lang.Integer.TYPE});

				// The superclass is ProgressDialog, and its declared fields hold the count and
				// percent views, which super.onCreate has just created.
				Class<?> c = this.getClass().getSuperclass();

				// Fields are matched by name, ignoring case, and each flag hides only its own
				// view.
				for(Field f : c.getDeclaredFields()) {
					if(!mVisibleNumber) {
						if(f.getName().equalsIgnoreCase("mProgressNumber")) {
							f.setAccessible(true);
							// The field is read from this dialog instance.
							TextView tv = (TextView)f.get(this);
							setVisible.invoke(tv, View.GONE);
						}
					}
					if(!mVisiblePercent) {
						if(f.getName().equalsIgnoreCase("mProgressPercent")) {
							f.setAccessible(true);
							TextView tv = (TextView)f.get(this);
							setVisible.invoke(tv, View.GONE);
						}
					}
				}
			}
			catch(Exception ex) {
				// Any failure, such as a missing field, is only logged, and the dialog keeps its
				// default texts.
				Logger.e("Failed to invoke the progressDialog method 'setVisibility' and set 'mProgressNumber' to GONE.", ex);
			}
		}

		/** ラベルのリソースIDが0ならpositiveボタンを非表示にする
		 *
		 * @param textId	ラベルのリソースID
		 * @param listener	ボタンのリスナ
		 */
		public void setPositiveButton(int textId, OnClickListener listener) {
			setButton(BUTTON_POSITIVE, textId, listener);
		}

		/** ラベルのリソースIDが0ならnegativeボタンを非表示にする
		 *
		 * @param textId	ラベルのリソースID
		 * @param listener	ボタンのリスナ
		 */
		public void setNegativeButton(int textId, OnClickListener listener) {
			setButton(BUTTON_NEGATIVE, textId, listener);
		}

		/**
		 * getButton gives the button view once the dialog has been built; before that, the label
		 * and listener are only registered through the AlertDialog setButton overload. A later
		 * call therefore also updates the text and visibility of a button that is already on
		 * screen.
		 */
		private void setButton(int whichButton, int textId, OnClickListener listener) {
			Button btn = getButton(whichButton);
			if(textId == 0) {
				// リソースIDが0のときは無効にする
				if(btn != null ) {
					btn.setVisibility(View.GONE);
				}
			}
			else {
				// This resolves to the enclosing fragment's getString, so the fragment must be
				// attached.
				String text = getString(textId);
				setButton(whichButton, text, listener);
				if(btn != null) {
					btn.setText(text);
					btn.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
