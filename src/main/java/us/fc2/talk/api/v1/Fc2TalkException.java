package us.fc2.talk.api.v1;

/**
 * FC2 Talk 汎用エラー定義.<br>
 * このエラーはアプリケーションで何らかのエラーハンドリングをするか、ログにして提出してください.
 */
public class Fc2TalkException extends Exception {
	/** serialVersionUID */
	private static final long serialVersionUID = 1975446170652935574L;

	/** JSON解析エラー */
	public static final int ERROR_ILLEGAL_JSON		= 1000;

	/** サーバーエラー */
	public static final int ERROR_SERVER_ERROR		= 1001;

	/** 接続先不明 */
	public static final int ERROR_UNKNOWN_HOST		= 1002;

	/** サーバー接続タイムアウト */
	public static final int ERROR_SERVER_TIME_OUT	= 1003;

	/** サーバーメンテナンス中 */
	public static final int ERROR_SERVER_MAINTENANCE = 1004;

	/** Out of memory */
	public static final int ERROR_OUT_OF_MEMORY = 1010;

	/** 予期しない NGレスポンス */
	public static final int ERROR_RESPONSE_NG		= 1101;

	/** レスポンスが取得できませんでした */
	public static final int ERROR_RESPONSE_NULL		= 1100;

	public static final int ERROR_ACTIVITY_NOT_FOUND	= 1200;

	private int mRequestCode;
	private String mFaultString;
	private int mFaultCode;

	/**
	 * 独自例外オブジェクトを生成します。
	 * @param requestCode リクエストコード
	 * @param e 例外
	 */
	public Fc2TalkException(int requestCode, Exception e) {
		// The fault string stays null and the fault code stays 0 here; only the three-argument
		// constructor sets them.
		super(e);
		mRequestCode = requestCode;
	}

	/**
	 * 独自例外オブジェクトを生成します。
	 * @param requestCode リクエストコード
	 * @param string エラーメッセージ
	 */
	public Fc2TalkException(int requestCode, String string) {
		super(string);
		mRequestCode = requestCode;
	}

	/**
	 * 独自例外オブジェクトを生成します。
	 * @param requestCode リクエストコード
	 * @param faultString Fault文字列
	 * @param faultCode Faultコード
	 */
	public Fc2TalkException(int requestCode, String faultString, int faultCode) {
		// The message puts the code before the text. Code 5 with text "x" gives "FC2 Talk Fault :
		// (5) x".
		super("FC2 Talk Fault : (" + faultCode + ") " + faultString);
		mRequestCode = requestCode;
		mFaultString = faultString;
		mFaultCode = faultCode;
	}

	/**
	 * リクエストコードをセットします。
	 * @param requestCode リクエストコード
	 */
	public void setRequestCode(int requestCode) {
		// The request code can be replaced after construction, so getRequestCode returns the last
		// value set.
		mRequestCode = requestCode;
	}

	/**
	 * Fault文字列を取得します。
	 */
	public String getFaultString() {
		return mFaultString;
	}

	/**
	 * Faultコードを取得します。
	 */
	public int getFaultCode() {
		return mFaultCode;
	}

	/**
	 * リクエストコードを取得します。
	 */
	public int getRequestCode() {
		return mRequestCode;
	}
}
