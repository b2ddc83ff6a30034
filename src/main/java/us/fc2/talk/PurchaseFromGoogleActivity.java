/*
 * Lists point products for purchase through Google Play In-app Billing v3 and gets the points
 * credited by the app's server. onCreate asks the server for product IDs and the current point
 * total, GetItemDataTask fills in titles and prices from getSkuDetails, and a click requests a buy
 * intent tagged with a random payload. onActivityResult checks the signature and payload and
 * stores the purchase on the shared Fc2Talk.account; onResume or SearchPurchaseTask then sends it
 * to the server with putPurchase. After the server's reply, ConsumePurchaseTask consumes it on
 * Google Play and clears the stored purchase. mSwitchView counts requests in flight, and mPayload
 * blocks new purchases while one is underway.
 */
package us.fc2.talk;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.hps.android.billing.library.Security;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.util.Logger;

/**
 * Server API results come back through RequestCallback to onCallFinished or onException, routed by
 * the callSeq given to each ApiCaller call.
 */
public class PurchaseFromGoogleActivity extends SherlockFragmentActivity implements RequestCallback, AdapterView.OnItemClickListener {
	// ActivityにPostした処理の分類
	private static final int REQUEST_PRODUCT_LIST = 1;  // 商品リスト取得
	private static final int REQUEST_PURCHASE = 2;      // 商品購入
	
	// 購入の状態
	private static final int PURCHASED = 0;
	
	// 画面の状態
	private static enum ViewMode {
		/**
		 * NORMAL ends one request in switchViews and REQUESTING starts one.
		 */
		NORMAL,
		REQUESTING,
	}
	
	private TextView mTextPoint = null;
	private ListView mList = null;
	private View mProgress = null;
	/**
	 * Number of requests still running. The progress bar hides only when this drops to zero.
	 */
	private int mSwitchView = 0;
	/**
	 * Every product the server returned, including ones Google Play has no details for. The list
	 * shows only the entries whose mEnabled is set.
	 */
	private ArrayList<ItemData> mItems = new ArrayList<ItemData>();
	/**
	 * Null until onServiceConnected runs and again after a disconnect. The background tasks poll
	 * it until it is set.
	 */
	private IInAppBillingService mBillingService = null;
	private ServiceConnection mServiceConnection = null;
	/**
	 * While it is non-null, a purchase is in progress and onItemClick ignores clicks. It is
	 * cleared on cancel, on some failures, or once the purchase is consumed.
	 */
	private String mPayload = null;   // 入力パラメータとレスポンスのDeveloperPayloadの値が一致するかをチェックする
	
	// アイテムデータ
	private static class ItemData {
		/**
		 * mProductId and mPoint come from the server; title, description and price come from
		 * getSkuDetails.
		 */
		private String mProductId;
		private int mPoint;
		private String mTitle;
		private String mDescription;
		private String mPrice;
		/**
		 * Set only when getSkuDetails returns details for this product ID.
		 */
		private boolean mEnabled = false;
	}
	
	// レスポンスコード一覧
	private static final int BILLING_RESPONSE_RESULT_OK = 0;                   // 成功
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;        // ユーザーによるキャンセル、もしくは支払い方法がない
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;  // 決済サービスが利用できない (ネットワーク不通 etc)
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;     // ディベロッパーコンソールで開発者が有効なものとして設定したプロダクトIDのリストにない商品
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;      // 商品IDなどインテントに設定する項目の不備
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;                // 決済サービス自身の問題発生
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;   // 既に同じ商品を購入済みで保有している
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;       // 未保有の商品の消費要求
	
	/**
	 * Request code for the Play purchase screen, matched in onActivityResult.
	 */
	private static final int ACTIVITY_BUY_PRODUCT = 1001;
	
	//Response
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Bundle keys in the billing service's replies to getBuyIntent and getSkuDetails.
	 */
	private static final String DETAILS_LIST = "DETAILS_LIST";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String DEVELOPER_PAYLOAD = "developerPayload";

	/**
	 * Keys of the getPurchases reply; the two lists are parallel, so index i of each describes the
	 * same purchase.
	 */
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	
	//Extra
	private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	/**
	 * Extras of the result intent returned by the Play purchase screen.
	 */
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	/**
	 * Product type passed to every billing call; these products are consumed after crediting, so
	 * they can be bought again.
	 */
	private static final String TYPE_INAPP = "inapp";
	
	//Purchase Data
	private static final String PRODUCT_ID = "productId";
	/**
	 * Fields of each getSkuDetails JSON entry.
	 */
	private static final String PRODUCT_TITLE = "title";
	private static final String PRODUCT_PRICE = "price";
	private static final String PRODUCT_DESCRIPTION = "description";
	/**
	 * Fields of the purchase JSON; the token is needed to consume, and the state is compared with
	 * PURCHASED.
	 */
	private static final String PURCHASE_TOKEN = "purchaseToken";
	private static final String PURCHASE_STATE = "purchaseState";
	
	/**
	 * Bundle key under which mPayload survives activity recreation.
	 */
	private static final String KEY_PAYLOAD = "payload";
	
	/**
	 * Changed only by the debug long-press. BROKEN_SIGNATURE makes the signature check after a
	 * purchase fail, which drives the SearchPurchaseTask recovery path.
	 */
	private DebugMode mDebugMode = DebugMode.NONE;
	
	/**
	 * Cycles the debug mode and toasts its label. Returning false leaves the long click
	 * unconsumed.
	 */
	private View.OnLongClickListener mDebugLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			mDebugMode = DebugMode.getNext(mDebugMode);
			
			String message = DebugMode.getText(mDebugMode);
			Toast.makeText(PurchaseFromGoogleActivity.this,
					message, Toast.LENGTH_SHORT).show();
			
			return false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The product request starts the first REQUESTING count, and showPoint(-1) shows the
		// placeholder until the reply arrives. The billing bind is asynchronous, so tasks started
		// later wait for mBillingService.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_from_google);
		
		// タイトル＆ActionBar
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.pref_title_purchase_from_google);
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		
		// タイトル
		TextView textPoint = (TextView)findViewById(R.id.txtUnit);
		// The unit label is built from the format string with an empty argument.
		textPoint.setText(getResources().getString(R.string.format_current_point, ""));
		this.mTextPoint = (TextView)findViewById(R.id.txtPoint);
		
		this.mList = (ListView)findViewById(android.R.id.list);
		this.mProgress = findViewById(R.id.progress_bar);
		this.mList.setOnItemClickListener(this);

		// 復帰時パラメータ取り込み
		if (savedInstanceState != null) {
			// Restored so that purchaseComplete can still match developerPayload after the
			// activity is recreated during the Play purchase screen.
			mPayload = savedInstanceState.getString(KEY_PAYLOAD);
		}
		
		// 商品リスト取得
		ApiCaller apiCaller = new ApiCaller(Fc2Talk.account);
		apiCaller.getProductList(REQUEST_PRODUCT_LIST, this);
		switchViews(ViewMode.REQUESTING);
		
		// 仮表示
		showPoint(-1);
		
		startConnection();

		// デバッグ用サーバーの場合のみデバッグモード切替を有効にする
		if (TextUtils.equals(getString(R.string.server_name), "talk2000")) {
			View view = findViewById(R.id.ImageView01);
			view.setOnLongClickListener(mDebugLongClickListener);
		}
	}

	/**
	 * Reference-counts progress. For example, the product list and a putPurchase give 2; the first
	 * NORMAL gives 1 and the bar stays; the second gives 0 and the list is re-enabled. Extra
	 * NORMAL calls are clamped at 0.
	 */
	private void switchViews(ViewMode mode) {
		switch (mode) {
		case NORMAL:
			if(--mSwitchView <= 0) {
				mSwitchView = 0;
				mProgress.setVisibility(View.GONE);
				mList.setEnabled(true);
			}
			break;
		case REQUESTING:
			mSwitchView++;
			mProgress.setVisibility(View.VISIBLE);
			mList.setEnabled(false);
			break;
		}
	}
	
	@Override
	protected void onResume() {
		// Android calls onActivityResult just before onResume, so a purchase stored by
		// purchaseComplete is sent to the server here. A purchase left stored from an earlier run
		// is resent on every resume until ConsumePurchaseTask clears it. That task, not
		// onCallFinished, releases the progress count.
		super.onResume();
		
		// 購入直後 (レスポンス処理時に画面が表示されていないIab処理後のリカバリ)
		Account account = Fc2Talk.account;
		if(account.hasBoughtProduct()) {
			ApiCaller apiCaller = new ApiCaller(Fc2Talk.account);
			apiCaller.putPurchase(REQUEST_PURCHASE,
				this, account.getBoughtProductData(), account.getBoughtProductSignature());
			switchViews(ViewMode.REQUESTING);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A null payload is stored as is, and reads back as null in onCreate.
		outState.putString(KEY_PAYLOAD, mPayload);
	}


	@Override
	protected void onStart() {
		super.onStart();

		// GoogleAnalytics スクリーン計測
		GoogleAnalytics tracker = GoogleAnalytics.getInstance(this);
		tracker.reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// GoogleAnalytics スクリーン計測
		GoogleAnalytics tracker = GoogleAnalytics.getInstance(this);
		tracker.reportActivityStop(this);
	}
	
    @Override
    public void onDestroy() {
        // Null only if startConnection never ran.
        if (mServiceConnection != null) {
             unbindService(mServiceConnection);
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean retValue = false;
    	switch (item.getItemId()) {
    	// The ActionBar up button simply closes this screen.
    	case android.R.id.home:
    		finish();
    		retValue = true;
    		break;
    	default:
    		retValue = super.onOptionsItemSelected(item);
    		break;
    	}
    	return retValue;
    }
    
    /**
     * onServiceConnected runs on the main thread after bindService, so mBillingService is not
     * ready when onCreate returns.
     */
    private void startConnection() {
        mServiceConnection = new ServiceConnection() {
               @Override
               public void onServiceDisconnected(ComponentName name) {
               	mBillingService = null;
               }

               @Override
               public void onServiceConnected(ComponentName name, 
                     IBinder service) {
            	   mBillingService = IInAppBillingService.Stub.asInterface(service);
               }
        };
		Intent intentIab = getExplicitIabIntent();
		bindService(intentIab, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Resolves the Play billing bind action to a component, because bindService on newer Android
     * versions rejects implicit service intents. It returns null unless exactly one service
     * matches.
     */
    private Intent getExplicitIabIntent() {
        final String VENDING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
          PackageManager pm = getPackageManager();
        Intent intentImplicit = new Intent(VENDING_BIND_ACTION);
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(intentImplicit, 0);

        if (null == resolveInfos || 1 != resolveInfos.size()) {
            return null;
        }
        
        ResolveInfo resolveInfo = resolveInfos.get(0);
        String packageName = resolveInfo.serviceInfo.packageName;
        String className = resolveInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        
        Intent intentExplicit = new Intent();
        intentExplicit.setComponent(component);

        return intentExplicit;
    }
    
	@Override
	public void onCallFinished(int callSeq, Response response) {
		// Responseがnullの場合、NullPointerExceptionとして処理する
		if(response == null) {
			// Wrapping a null response as a NullPointerException sends it through onException's
			// error dialog and progress release.
			onException(callSeq, new Response(0, new NullPointerException()));
			return;
		}
		
		Account account = Fc2Talk.account;
		
		switch(callSeq) {
		case REQUEST_PRODUCT_LIST:
		{
			// 所持ポイント更新
			int pointSum = response.getIntegerValue("pointSum");
			account.setPoint(pointSum);
			showPoint(pointSum);
			
			// 商品情報取得
			JSONArray products = response.getJsonArray("products");
			if(products == null) break;
			
			try {
				// Each server product becomes an ItemData with only its ID and point count. Google
				// details are filled in afterwards.
				for(int i=0, iCount=products.length(); i<iCount; i++) {
					JSONObject product = products.getJSONObject(i);
					
					ItemData wkItemData = new ItemData();
					wkItemData.mProductId = product.getString("id");
					wkItemData.mPoint = product.getInt("point");
					mItems.add(wkItemData);
				}
				
				// Google D/B情報取得
				GetItemDataTask getItemDataTask = new GetItemDataTask();
				// The task gets the same ItemData objects, so it updates the entries of mItems in
				// place.
				getItemDataTask.execute(mItems.toArray(new ItemData[0]));
			} catch (JSONException e) {
				// JSONエラーはスルー
			}
			
			break;
		}
		case REQUEST_PURCHASE: 
		{
			try {
				// トークン取得
				String data = account.getBoughtProductData();
				JSONObject json = new JSONObject(data);
				String purchaseToken = json.getString(PURCHASE_TOKEN);

				// 商品消費
				ConsumePurchaseTask task = new ConsumePurchaseTask();
				task.execute(purchaseToken);

				// 所持ポイント更新
				int pointSum = response.getIntegerValue("pointSum");
				account.setPoint(pointSum);
				showPoint(pointSum);
				
			} catch (JSONException e) {
				Logger.e("Cannot parse JSON data", e);
			} catch (NumberFormatException e) {
				Logger.e("Cannot parse JSON data", e);
			}
			
			break;
		}
		}
	}

	@Override
	public void onException(int callSeq, Response response) {
		// A purchase rejected by the server with code 400 (toast shown) or 409 (silent) is still
		// consumed on Google Play, so the stored purchase is cleared instead of resent. The
		// finally block releases one progress count even on these early returns, and
		// ConsumePurchaseTask releases another; the clamp in switchViews keeps the count at 0.
		try {
			Exception e = response.getException();
			if (e != null) {
				if (callSeq == REQUEST_PURCHASE && e instanceof Fc2TalkException) {
					Fc2TalkException fc2TalkExcpt = (Fc2TalkException) e;
					if (fc2TalkExcpt.getFaultCode() == 400) {
						Logger.e("## Response: BAD REQUEST");
						Toast.makeText(this, R.string.error_server_error, Toast.LENGTH_LONG).show();
						String data = Fc2Talk.account.getBoughtProductData();
						JSONObject json = new JSONObject(data);
						String purchaseToken = json.getString(PURCHASE_TOKEN);
						new ConsumePurchaseTask().execute(purchaseToken);
						
						return;
					} else if (fc2TalkExcpt.getFaultCode() == 409) {
						Logger.e("## Response: CONFLICT");
						String data = Fc2Talk.account.getBoughtProductData();
						JSONObject json = new JSONObject(data);
						String purchaseToken = json.getString(PURCHASE_TOKEN);
						new ConsumePurchaseTask().execute(purchaseToken);
						
						return;
					}
				}
				
				ErrorHandler.getInstance().showErrorDialog(this, e, true);
			}
		} catch (JSONException e) {
			// Unparseable stored purchase data can never be consumed, so it is dropped and the
			// payload lock is released.
			Logger.e("Wrong JSON : " + Fc2Talk.account.getBoughtProductData());
			Fc2Talk.account.clearBoughtProduct();
			mPayload = null;
		} catch (NumberFormatException e) {
			Logger.e("Wrong JSON : " + Fc2Talk.account.getBoughtProductData());
			Fc2Talk.account.clearBoughtProduct();
			mPayload = null;
		}finally{
			switchViews(ViewMode.NORMAL);
		}
	}

	// 所持ポイント更新
	private void showPoint(int point) {
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setGroupingUsed(true);
		// A negative value, such as the -1 placeholder from onCreate, shows "--".
		String text = point < 0 ? "--" : String.format("%s", point);
		mTextPoint.setText(text);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ItemListAdapter adapter = (ItemListAdapter)parent.getAdapter();
		ItemData itemData = adapter.getItem(position);
		// A null title means no Google details were found; such items are not shown in the list
		// anyway.
		if(itemData == null || itemData.mTitle == null) return;
		
		if (mPayload != null) {
			Logger.w("## Previous request still processing...");
			return;
		}
		
		// BindしたServiceがnullの時は自身のActivityをKillする
		if (mBillingService == null) {
            // Without a bound billing service no purchase can start, so the screen is closed.
            finish();
            return;
		}
		
		try {
			// A fresh random payload for each attempt; purchaseComplete later requires the
			// purchase JSON to echo it back.
			mPayload = UUID.randomUUID().toString();
			// 購入インテント発行
			Bundle buyIntentBundle = mBillingService.getBuyIntent(3, getPackageName(), itemData.mProductId, TYPE_INAPP, mPayload);
			
			// BillingClientのインテント解析
			switch (buyIntentBundle.getInt(RESPONSE_CODE)) {
			case BILLING_RESPONSE_RESULT_OK:
				// アクティビティ起動
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
				startIntentSenderForResult(pendingIntent.getIntentSender(), ACTIVITY_BUY_PRODUCT,
						new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				break;
			// ユーザによるキャンセル かつ 支払手段未登録
			case BILLING_RESPONSE_RESULT_USER_CANCELED:
				// 何もしない
				mPayload = null;
				break;
			// 購入済み⇒購入履歴から検索
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				// Google reports this product as owned and not yet consumed, so the recovery
				// search finds that purchase and resends it to the server. mPayload stays set,
				// which keeps new clicks blocked.
				new SearchPurchaseTask().execute();
				break;
				
			// エラー⇒エラー表示
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
			case BILLING_RESPONSE_RESULT_ERROR:
				mPayload = null;
				Toast.makeText(this, R.string.error_common_unknown, Toast.LENGTH_LONG).show();
				break;
			}
		} catch (RemoteException e) {
			Logger.e("PurchaseFromGoogleActivity#onItemClick", e);
        } catch (IntentSender.SendIntentException e) {
        	Logger.e("PurchaseFromGoogleActivity#onItemClick", e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case ACTIVITY_BUY_PRODUCT:
			if (resultCode == RESULT_OK && data != null) {
				// A missing RESPONSE_CODE extra is read as success.
				switch (data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)) {
				case BILLING_RESPONSE_RESULT_OK:
					String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
					if (purchaseData != null) {
						String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
						if(mDebugMode == DebugMode.BROKEN_SIGNATURE) {
							dataSignature = "broken";
						}
						
						// 署名のチェック
						if (Security.verifyPurchase(Fc2Talk.getPublicKey(), purchaseData, dataSignature)) {
							purchaseComplete(purchaseData, dataSignature);
						} else {
							// 署名不一致⇒購入履歴から再検索
							new SearchPurchaseTask().execute();
						}
					}
					break;
				// ユーザによるキャンセル かつ 支払手段未登録
				case BILLING_RESPONSE_RESULT_USER_CANCELED:
					// 何もしない
					mPayload = null;
					break;
				// エラー⇒エラー表示
				case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
				case BILLING_RESPONSE_RESULT_ERROR:
					onErrorPurchase();
					break;
				}
			} else {
				// 購入失敗
				mPayload = null;
			}
			break;
		}
	}
	
	/**
	 * Stores the purchase only when its developerPayload equals mPayload; the following onResume
	 * sends it to the server. On a mismatch it throws SecurityException, which the catch blocks
	 * below do not handle. The server call is made by onResume, not here.
	 */
	private void purchaseComplete(String purchaseData, String dataSignature) {
		try {
			JSONObject json = new JSONObject(purchaseData);
			String payload  = json.getString(DEVELOPER_PAYLOAD);
			if (mPayload != null && mPayload.equals(payload)) {
				// 未完了の購入情報として保存
				Fc2Talk.account.setBoughtProduct(purchaseData, dataSignature);
			} else {
				throw new SecurityException("Not match developerPayload parameter at PurchaseFromGoogleActivity#onActivityResult()");
			}
		} catch (JSONException e) {
			Logger.e(purchaseData, e);
		} catch (NumberFormatException e) {
			Logger.e(purchaseData, e);
		}
	}
	
	// 購入処理のエラーとする（ポイント未付与）
	private void onErrorPurchase() {
		// Only a toast is shown; no points are granted.
		Toast.makeText(this, R.string.error_common_unknown, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 過去の購入情報を取得する
	 *
	 */
	private class SearchPurchaseTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Polls every 100 ms until the service is bound, then pages through getPurchases with the
		 * continuation token. The first entry with a valid signature and purchaseState PURCHASED
		 * is stored, and the task returns true. A failed or incomplete page ends the search. For
		 * example, page 1 has no match and gives a token, page 2 matches and returns true.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Service非同期生成待ち
				while(mBillingService == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

				String continuation_token = null;
				do {
					// 購入リスト取得
					Bundle bundle = mBillingService.getPurchases(
						3, getPackageName(), TYPE_INAPP, continuation_token);

					// 購入リストの取得が成功した場合
					int responseCode = bundle.getInt(RESPONSE_CODE);
					ArrayList<String> purchaseDatas = bundle.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
					ArrayList<String> dataSignatures = bundle.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
					if (responseCode == BILLING_RESPONSE_RESULT_OK
						&& purchaseDatas != null && dataSignatures != null) {
						
						// continuation token（再帰的な検索で使う場合）保存
						continuation_token = bundle.getString(INAPP_CONTINUATION_TOKEN);

						// 購入リストのアイテムを探索
						for (int i = 0, iCount = purchaseDatas.size(); i<iCount; ++i) {

							String purchaseData = purchaseDatas.get(i);
							// Skipping a null entry keeps index i aligned with the signature list.
							if (purchaseData == null) {
								continue;
							}
							
							// アイテムの署名を確認し、購入状態を確認
							String dataSignature = dataSignatures.get(i);
							if (Security.verifyPurchase(Fc2Talk.getPublicKey(), purchaseData, dataSignature)) {
								JSONObject json = new JSONObject(purchaseData);
								if (json.getInt(PURCHASE_STATE) == PURCHASED) {
									Fc2Talk.account.setBoughtProduct(purchaseData, dataSignature);
									return true;
								}
							}
						}
					} else {
						continuation_token = null;
					}
				} while (continuation_token != null);
			
			} catch (RemoteException e) {
				Logger.e("Cannot access GooglePlay server", e);
			} catch (JSONException e) {
				Logger.e("Cannot parse JsonString", e);
			} catch (NumberFormatException e) {
				Logger.e("Cannot parse JsonString", e);
			}
			
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the found purchase is sent to the server as in onResume. On failure the
			// stored purchase and the payload lock are cleared, so the user can try again.
			if(result) {
				Account account = Fc2Talk.account;
				if(account.hasBoughtProduct()) {
					ApiCaller apiCaller = new ApiCaller(Fc2Talk.account);
					apiCaller.putPurchase(REQUEST_PURCHASE,
							PurchaseFromGoogleActivity.this, account.getBoughtProductData(), account.getBoughtProductSignature());
					switchViews(ViewMode.REQUESTING);
				}
			} else {
				// 購入が存在しない、もしくは購入状態が認識できない為、エラー処理
				onErrorPurchase();
				Fc2Talk.account.clearBoughtProduct();
				mPayload = null;
			}
		}
	}
	
	/**
	 * 商品の消費
	 *
	 */
	private class ConsumePurchaseTask extends AsyncTask<String, Integer, Integer> {
		
		/**
		 * Returns the billing response code, or -1 if the service call failed.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			
			// Service非同期生成待ち
			while(mBillingService == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			
			String purchaseToken = params[0];
			
			try{
				int responseCode = mBillingService.consumePurchase(
					3, getPackageName(), purchaseToken);
				
				return responseCode;
				
			}catch(RemoteException e){
				Logger.e("Cannot access GooglePlay server", e);
			}
			
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// 0 (consumed now) and ITEM_NOT_OWNED (already consumed) both mean nothing is left to
			// credit. Any other code keeps the stored purchase, so the next onResume sends it to
			// the server again.
			switch (result) {
			case 0:
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
				Fc2Talk.account.clearBoughtProduct();
				mPayload = null;
				break;
			}
			switchViews(ViewMode.NORMAL);
		}
	}
	
	// 商品リスト
	private static class ItemListAdapter extends ArrayAdapter<ItemData> {
		private LayoutInflater inflater;
		private List<ItemData> list;

		/**
		 * Keeps the list it was given so that getView reads rows by position.
		 */
		public ItemListAdapter(Context context, List<ItemData> list) {
			super(context, R.layout.purchase_list_row, list);
			this.list = list;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if(row == null){
				// Inflates a new row only when there is no recycled view to reuse.
				row = inflater.inflate(R.layout.purchase_list_row, null);
			}

			ItemData item = list.get(position);
			((TextView)row.findViewById(R.id.text_point)).setText(""+item.mPoint);
			((TextView)row.findViewById(R.id.text_price)).setText(item.mPrice);
			((TextView)row.findViewById(R.id.text_title)).setText(item.mTitle);
			((TextView)row.findViewById(R.id.text_description)).setText(item.mDescription);

			return row;
		}
	}
	
    // Google D/B情報取得
	private class GetItemDataTask extends AsyncTask<ItemData, Integer, Exception> {

		/**
		 * Builds the ID list from the server's products and asks Google Play for their details.
		 * Each returned entry is matched to items by product ID, and trailing parenthesized text
		 * is removed from its title, e.g. "Gold (Sample)" becomes "Gold ". A non-OK response
		 * enables nothing, which leads to an empty list. Any exception is returned instead of
		 * thrown, so onPostExecute can show it on the main thread.
		 */
		@Override
		protected Exception doInBackground(ItemData... items) {
			try {
				// 商品IDリスト作成
            	ArrayList<String> request_id_list = new ArrayList<String>();
            	for(ItemData item : items) {
            		request_id_list.add(item.mProductId);
            	}
            	Bundle queryDetailPrice = new Bundle();
            	queryDetailPrice.putStringArrayList(ITEM_ID_LIST, request_id_list);
            	
            	// Service非同期生成待ち
            	while(mBillingService == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
            	
            	// 商品詳細のリクエスト(getSkuDetails)
            	Bundle detailPrice = mBillingService.getSkuDetails(3, getPackageName(), TYPE_INAPP, queryDetailPrice);
            	
            	// BillingClientのインテント解析
            	if (detailPrice.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK) {
            		
	            	// Google D/B情報設定
            		ArrayList<String> response_list = detailPrice.getStringArrayList(DETAILS_LIST);
					for(String response_data: response_list) {
						JSONObject responseJson = new JSONObject(response_data);
						String product_id = responseJson.getString(PRODUCT_ID);
						for(ItemData item : items) {
							if(product_id.equals(item.mProductId)) {
								item.mTitle = responseJson.getString(PRODUCT_TITLE).replaceAll("\\(.*?\\)$", "");
								item.mDescription = responseJson.getString(PRODUCT_DESCRIPTION);
								item.mPrice = responseJson.getString(PRODUCT_PRICE);
								item.mEnabled = true;
								break;
							}
						}
				    }
            	}
            	return null;
			} catch(Exception e) {
				
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception result) {
			// Only items that received Google details are listed, in the server's order. The
			// progress count taken in onCreate is released in either outcome.
			if(result == null) {
		    	ArrayList<ItemData> enabledItems = new ArrayList<ItemData>();
		    	for(ItemData item : mItems) {
		    		if(item.mEnabled) {
		    			enabledItems.add(item);
		    		}
		    	}
		    	
                ItemListAdapter adapter =
                	new ItemListAdapter(PurchaseFromGoogleActivity.this, enabledItems);
                mList.setAdapter(adapter);
			} else {
				Logger.e("GetItemDataTask : ", result);
            	ErrorHandler.getInstance().showErrorDialog(PurchaseFromGoogleActivity.this, result);
			}
			switchViews(ViewMode.NORMAL);
		}
	}
	
	// 【Debug】デバッグモード一覧
	enum DebugMode {
		// 通常
		NONE,
		// 購入直後の署名チェックエラーの発生
		BROKEN_SIGNATURE;
		
		
		/**
		 * Toggles between the two modes; the default case falls back to NONE.
		 */
		public static DebugMode getNext(DebugMode currentMode) {
			DebugMode mode;
			switch(currentMode) {
			case NONE:
				mode = DebugMode.BROKEN_SIGNATURE;
				break;
			case BROKEN_SIGNATURE:
				mode = DebugMode.NONE;
				break;
			default:
				mode = DebugMode.NONE;
				break;
			}
			
			return mode;
		}
		
		/**
		 * Returns the toast label for the mode, or an empty string for any mode not listed.
		 */
		public static String getText(DebugMode mode) {
			String text = "";
			switch(mode) {
			case NONE:
				text = "デバッグ機能オフ";
				break;
			case BROKEN_SIGNATURE:
				text = "購入直後のシグネチャ破壊";
				break;
			}
			
			return text;
		}
	}
}
