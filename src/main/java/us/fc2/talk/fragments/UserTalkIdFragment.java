/*
 * Lets the user pick a Talk ID, check whether it is free, and register it. Input goes through a
 * TextWatcher that resets the check state. The check and register buttons start asynchronous
 * ApiCaller requests, and the results come back through onCallFinished and onException. Those
 * callbacks move the CheckState, and setCheckState shows the one action button that fits the
 * current state. While a request is pending, setUIMode disables every action button and shows the
 * progress bar. Registration either reports the ID to the host activity through
 * FragmentFinishListener or moves to REGISTED, depending on mMode.
 */
package us.fc2.talk.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.HashMap;
import java.util.Map;

import us.fc2.talk.ApiCaller;
import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.WizardActivity;
import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.util.FragmentFinishListener;
import us.fc2.util.Logger;

/**
 * TalkID入力用Fragment
 */
public class UserTalkIdFragment extends AbsWizardFragment implements View.OnClickListener, RequestCallback {
	// リクエストの種類
	private static final int REQUEST_CHECK_TALKID = 0;		// TalkID有効性の確認
	/**
	 * Request codes passed to ApiCaller and returned unchanged in the callbacks, so one callback
	 * pair can tell a check from a registration.
	 */
	private static final int REQUEST_REGIST_TALKID = 1;		// TalkIDの登録

	// 最大入力文字数
	private static final int TALKID_MAX_LENGTH = 20;

	// 操作ボタン
	private static final int[] sActionIds = {
		R.id.btn_talkid_check,
		R.id.btn_talkid_regist,
		R.id.btn_next
	};

	// TalkIDの状態
	private enum CheckState {
		NOT_YET,		// 未確認
		OK,				// TalkID有効
		NG,				// TalkID無効
		REGISTED,		// TalkID登録済
	}

	// ボタンの状態
	private enum UIMode {
		ACTIVE,			// 操作可能
		INACTIVE,		// 通信中で操作不可
	}

	// 文字数表示欄
	private TextView mLengthView;

	private EditText mTalkIdView;

	// Fragment識別用タグ
	public static final String TAG_FRAGMENT = "UserTalkIdFragment";

	// 結果Intentのキー
	private static final String TAG_TALKID = "talkid";

	// 動作モード
	public enum Mode {
		STARTUP_WIZARD,
		UPDATE,
	}

	private Mode mMode;					// モード

	/**
	 * Only setCheckState changes this, and only while the view exists; setUIMode(ACTIVE) reapplies
	 * it to restore button visibility after a request.
	 */
	private CheckState mState = CheckState.NOT_YET;

	// 確認中のTalkID
	private String mCheckingTalkId;

	// TalkIDに使えない文字を含む入力を無視するフィルタ
	class TalkIdFilter implements InputFilter {
		// 文字列が入力されるときに呼び出されるメソッド。 filter メソッドの戻り値が表示される。
		@Override
		public CharSequence filter(
				CharSequence source, // 置換または挿入される文字列
				int start, // 置換または挿入される文字列の開始位置
				int end, // 置換または挿入される文字列の終了位置
				Spanned dest, // 置換または挿入される前の文字列
				int dstart, // 置換または挿入される位置
				int dend){ // 置換または挿入される位置の終了位置

			String destStr = dest.toString();
			// Splices the incoming text into the current text between dstart and dend. For
			// example, dest "abc", dstart 1, dend 2 and source "X" give "aXc".
			String newValue = destStr.substring(0, dstart) + source + destStr.substring(dend);
			if (!Account.canUseCharTypeForTalkId(newValue)) {
				// Returning an empty string drops the entire edit, so the field keeps its previous
				// value.
				return "";
			}

			return source;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.wizard_user_talkid, null);

		mLengthView = (TextView) parent.findViewById(R.id.text_length);
		mTalkIdView = (EditText) parent.findViewById(R.id.field_talkid);
		// Shows the count for the initial text before any watcher exists.
		setInputLength(mTalkIdView.getText());

		mTalkIdView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit makes an earlier check result stale, so the state returns to NOT_YET
				// and the check button is shown again.
				setInputLength(s);
				setCheckState(CheckState.NOT_YET);

				mTalkIdView.setError(null);
			}
		});

		for (int id: sActionIds) {
			parent.findViewById(id).setOnClickListener(this);
		}

		// restoreValues may run before the view exists; the pending value is applied here once and
		// then cleared. Setting it fires the watcher, which updates the length hint.
		if (mTalkIdValue != null) {
			mTalkIdView.setText(mTalkIdValue);
			mTalkIdValue = null;
		}

		// Registration success branches on this value in onCallFinished.
		mMode = Mode.UPDATE;

		return parent;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Resets the state each time the fragment starts, since the check result is not kept
		// across restarts.
		setCheckState(CheckState.NOT_YET);
	}

	/**
	 * ウィザードの入力内容が正しいかをチェックする
	 * 
	 * @return 有効なTalk IDならtrue
	 */
	@Override
	public boolean isValid() {
		// Null when the view is not created yet; Account.isValidTalkId receives that null as is.
		String name = getTextValue();
		return Account.isValidTalkId(getSherlockActivity(), name);
	}

	/**
	 * 無効な入力に対する処理をする
	 */
	@Override
	public void onInvalid() {
		View parent = getView();
		if (parent != null) {
			EditText et = (EditText) parent.findViewById(R.id.field_talkid);
			String name = getTextValue();
			// The error message is built from the current text, so it describes what is wrong with
			// this particular input.
			et.setError(Account.getTalkIdErrorMessage(getActivity(), name));
			et.requestFocus();
		}
	}

	/**
	 * ウィザードで入力された値を取得する
	 */
	@Override
	public Map<String, String> getValues() {
		Map<String, String> map = new HashMap<String, String>();
		// The same key is read back in restoreValues.
		map.put("uName", getTextValue());

		return map;
	}

	// 入力されたTalk IDを取得する
	private String getTextValue() {
		// Returns null until the view exists, because mTalkIdView is only assigned in
		// onCreateView.
		String name = null;
		View parent = getView();
		if (parent != null) {
			name = mTalkIdView.getText().toString();
		}
		return name;
	}

	// 文字数を表示する
	private void setInputLength(CharSequence text) {
		// The current length and the maximum of 20 are passed into a formatted resource string. A
		// null text counts as 0.
		String hintText = getString(R.string.format_text_length,
				text == null ? 0 : text.length(),
				TALKID_MAX_LENGTH);
		mLengthView.setHint(hintText);
	}

	/**
	 * 別の画面に遷移する前に呼び出される
	 */
	@Override
	public void onPause() {
		super.onPause();
		View parent = getView();
		if (parent != null) {
			// Clears the error and hides the soft keyboard so neither stays on screen after
			// leaving this step.
			mTalkIdView.setError(null);

			InputMethodManager imm = (InputMethodManager)
					getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Wizardの画面(Fragment)が操作可能かどうか調査して、
	 * 可能ならtrueを返す。
	 */
	@Override
	public boolean isEnabled(WizardActivity activity) {
		return true;
	}

	@Override
	public void restoreValues(Bundle params) {
		if (mTalkIdView != null) {
			mTalkIdView.setText(params.getString("uName"));
		}
		else {
			// Held until onCreateView can put it in the field.
			mTalkIdValue = params.getString("uName");
		}
	}
	private String mTalkIdValue;

	private void setUIMode(UIMode mode) {
		View parent = getView();
		if (parent != null) {
			switch (mode) {
			case ACTIVE:
				parent.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);

				for (int id: sActionIds) {
					parent.findViewById(id).setEnabled(true);
				}

				// Re-enabling makes all three buttons enabled, and reapplying the saved state
				// hides every one except the button that fits that state.
				setCheckState(mState);

				break;
			case INACTIVE:
				parent.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

				for (int id: sActionIds) {
					parent.findViewById(id).setEnabled(false);
				}

				break;
			}
		}
	}

	private void setCheckState(CheckState state) {
		View parent = getView();
		if (parent != null) {
			for (int id: sActionIds) {
				// Hides every action button first, so each case below only has to reveal one of
				// them.
				parent.findViewById(id).setVisibility(View.GONE);
			}

			TextView textResult = (TextView)parent.findViewById(R.id.text_result);

			switch (state) {
			case NOT_YET:
				textResult.setVisibility(View.GONE);
				parent.findViewById(R.id.btn_talkid_check).setVisibility(View.VISIBLE);
				break;
			case OK:
				textResult.setText(getString(R.string.talkid_check_result_valid));
				textResult.setVisibility(View.VISIBLE);
				parent.findViewById(R.id.btn_talkid_regist).setVisibility(View.VISIBLE);
				break;
			case NG:
				textResult.setText(getString(R.string.talkid_check_result_invalid));
				textResult.setVisibility(View.VISIBLE);
				parent.findViewById(R.id.btn_talkid_check).setVisibility(View.VISIBLE);
				break;
			case REGISTED:
				// Keeps whatever text the result view last showed, and locks the field so the
				// registered ID can no longer be edited.
				textResult.setVisibility(View.VISIBLE);
				parent.findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
				parent.findViewById(R.id.field_talkid).setEnabled(false);
				break;
			}

			mState = state;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_talkid_check:
			if (isValid()) {
				ApiCaller ac = new ApiCaller(Fc2Talk.account);
				// Saved before the request so onException can compare it with the field's text
				// when the reply arrives.
				mCheckingTalkId = getTextValue();
				ac.getUserProfileByTalkId(REQUEST_CHECK_TALKID, this, mCheckingTalkId);
				// Buttons stay disabled until onCallFinished or onException calls
				// setUIMode(ACTIVE).
				setUIMode(UIMode.INACTIVE);
			}
			else {
				onInvalid();
			}
			break;
		case R.id.btn_talkid_regist:
			if (isValid()) {
				Bundle params = new Bundle();
				params.putString("talkId", getTextValue());

				ApiCaller ac = new ApiCaller(Fc2Talk.account);
				ac.updateProfile(REQUEST_REGIST_TALKID, this, params);
				setUIMode(UIMode.INACTIVE);
			}
			else {
				onInvalid();
			}
			break;
		}
	}

	@Override
	public void onCallFinished(int requestCode, Response response) {
		// Runs before the state change, so the state set below decides the final button
		// visibility.
		setUIMode(UIMode.ACTIVE);

		switch (requestCode) {
		case REQUEST_CHECK_TALKID:
			// A successful profile lookup means the ID already belongs to someone, so it is marked
			// unusable.
			setCheckState(CheckState.NG);
			break;
		case REQUEST_REGIST_TALKID:
			// Stores the returned profile before moving on, so the account reflects the new ID.
			Fc2Talk.account.storeMyProfile(response);

			if (mMode == Mode.UPDATE) {
				onCompleteInput();
			}
			else {
				setCheckState(CheckState.REGISTED);
			}
			break;
		}
	}

	@Override
	public void onException(int requestCode, Response response) {
		// Any exception that is not an Fc2TalkException leaves the state as it was, and ACTIVE
		// mode restores its buttons.
		setUIMode(UIMode.ACTIVE);

		Exception e = response.getException();
		switch (requestCode) {
		case REQUEST_CHECK_TALKID:
			if (e instanceof Fc2TalkException) {
				final int fc = ((Fc2TalkException)e).getFaultCode();
				// Fault 404 means no profile has this ID, so it is available. OK is set only if
				// the field still holds the text that was checked; otherwise the NOT_YET state
				// from editing stays.
				if (fc == 404) {
					if (mCheckingTalkId != null && mCheckingTalkId.equals(getTextValue())) {
						setCheckState(CheckState.OK);
					}
				}
				else {
					setCheckState(CheckState.NG);
				}
			}
			break;
		case REQUEST_REGIST_TALKID:
			if (e instanceof Fc2TalkException) {
				final int fc = ((Fc2TalkException)e).getFaultCode();
				// Only fault 400 marks the ID as unusable; other registration faults just return
				// the screen to its previous state.
				if (fc == 400) {
					setCheckState(CheckState.NG);
				}
			}
			break;
		}
	}

	/**
	 * TalkID入力完了時に呼び出すメソッド
	 */
	public void onCompleteInput() {
		Intent intent = new Intent();
		// Reads the field at completion time and returns it under the "talkid" key.
		intent.putExtra(TAG_TALKID, getTextValue());

		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity instanceof FragmentFinishListener) {
			FragmentFinishListener listener = (FragmentFinishListener)activity;
			listener.onFragmentFinish(FragmentFinishListener.Result.OK, intent);
		}
		else {
			// A host that does not implement the listener gets no result; the only trace is this
			// log line.
			Logger.e("Please inheritance FragmentFinishListener.");
		}
	}
}
