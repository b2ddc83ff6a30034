/*
 * Builds and runs one HTTP call to the talk API and reports the outcome to a RequestCallback. A
 * constructor stores the call's pieces and then calls init, which builds the URL from the server
 * base, an r query parameter naming the action, optional V1 query values and, for GET and DELETE,
 * the parameters themselves. execute waits for the network with bounded retries, then
 * executeOnline starts a DoGetTask or MultiPartPostTask whose result returns through onComplete or
 * onException. createHeaders makes fresh per-call headers (timestamp, random request number,
 * optional SHA-256 signature, language code from getLanguage). Nested interfaces hold action
 * names, header names, parameter keys and values for both API versions.
 */
package us.fc2.talk.api.v1;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import us.fc2.net.DoGetTask;
import us.fc2.net.MultiPartPostTask;
import us.fc2.net.NetUtils;
import us.fc2.net.OnCompleteListener;
import us.fc2.net.Servers;
import us.fc2.util.Logger;

/**
 * HTTP request
 */
public class Request implements OnCompleteListener {
	/**
	 * Lifecycle of one request: WAITING until a task starts, EXECUTING while it runs, and COMPLETE
	 * after onComplete or after a give-up path in execute or executeOnline. isComplete reads it.
	 */
	enum State {
		WAITING, EXECUTING, COMPLETE;
	}

	/**
	 * Version markers. onComplete tags a Response with API_V2 when the header bundle carries a
	 * talk_api value.
	 */
	public static final int API_V1 = 0x01;
	public static final int API_V2 = 0x02;

	/**
	 * GET and DELETE send parameters in the query string, and POST and PUT send them in a
	 * multipart body. WEBVIEW is the default for the header-only constructor and has no transport
	 * in executeOnline, so executing it ends in the unknown-type branch.
	 */
	public static enum RequestType {
		GET, POST, PUT, DELETE, WEBVIEW;
	}

	/**
	 * Each V2 endpoint pairs an HTTP method with its action path, so the V2 constructors take both
	 * from one constant instead of separate arguments.
	 */
	public interface ApisV2 {
		/**
		 * Pair of method and action with no setters. The package-private constructor means new
		 * definitions can only be made inside this package.
		 */
		class ApiV2define {
			private RequestType type;
			private String action;

			ApiV2define(RequestType type, String action) {
				this.type = type;
				this.action = action;
			}

			public RequestType type() {
				return type;
			}

			public String action() {
				return action;
			}
		}

		/**
		 * The action string becomes the value of the r query parameter in init, and the type
		 * chooses between the query-string path and the multipart path in executeOnline.
		 */
		public static final ApisV2.ApiV2define GET_USER2_STARTUP = new ApiV2define(RequestType.GET, "User2/startup");
		public static final ApisV2.ApiV2define GET_USER2_FC2ID = new ApiV2define(RequestType.GET, "User2/fc2id");
		public static final ApisV2.ApiV2define GET_USER2_FC2IDCHECK = new ApiV2define(RequestType.GET, "User2/fc2idcheck");
		public static final ApisV2.ApiV2define PUT_USER2_FC2ID = new ApiV2define(RequestType.PUT, "User2/fc2id");
		public static final ApisV2.ApiV2define GET_USER2_MYPROFILE = new ApiV2define(RequestType.GET, "User2/myprofile");
		public static final ApisV2.ApiV2define PUT_USER2_MYPROFILE = new ApiV2define(RequestType.PUT, "User2/myprofile");
		public static final ApisV2.ApiV2define GET_USER2_GEOSETTING = new ApiV2define(RequestType.GET, "User2/geosetting");
		public static final ApisV2.ApiV2define PUT_USER2_GEOSETTING = new ApiV2define(RequestType.PUT, "User2/geosetting");
		public static final ApisV2.ApiV2define GET_USER2_PROFILE = new ApiV2define(RequestType.GET, "User2/profile");
		public static final ApisV2.ApiV2define POST_USERTEMP2_REGISTER = new ApiV2define(RequestType.POST, "UserTemp2/register");
		public static final ApisV2.ApiV2define POST_USERTEMP2_FC2ID = new ApiV2define(RequestType.POST, "UserTemp2/fc2id");
		public static final ApisV2.ApiV2define GET_USERTEMP2_MYPROFILE = new ApiV2define(RequestType.GET, "UserTemp2/myprofile");
		public static final ApisV2.ApiV2define PUT_USERTEMP2_MYPROFILE = new ApiV2define(RequestType.PUT, "UserTemp2/myprofile");
		public static final ApisV2.ApiV2define PUT_USERTEMP2_REGISTER = new ApiV2define(RequestType.PUT, "UserTemp2/register");
		public static final ApisV2.ApiV2define GET_POINT2_PRODUCTLIST = new ApiV2define(RequestType.GET, "Point2/productlist");
		public static final ApisV2.ApiV2define PUT_POINT2_PURCHASE = new ApiV2define(RequestType.PUT, "Point2/purchase");
		public static final ApisV2.ApiV2define GET_POINT2_POINTTAGLIST = new ApiV2define(RequestType.GET, "Point2/pointtaglist");
		public static final ApisV2.ApiV2define POST_ROOM2_TALK = new ApiV2define(RequestType.POST, "Room2/talk");
		public static final ApisV2.ApiV2define POST_ROOM2_CREATESINGLE = new ApiV2define(RequestType.POST, "Room2/createsingle");
		public static final ApisV2.ApiV2define POST_ROOM2_CREATEGROUP = new ApiV2define(RequestType.POST, "Room2/creategroup");
		public static final ApisV2.ApiV2define PUT_ROOM2_INVITEGROUP = new ApiV2define(RequestType.PUT, "Room2/invitegroup");
		public static final ApisV2.ApiV2define GET_ROOM2_INFOGROUP = new ApiV2define(RequestType.GET, "Room2/infogroup");
		public static final ApisV2.ApiV2define GET_ROOM2_INFOGROUPONE = new ApiV2define(RequestType.GET, "Room2/infogroupone");
		public static final ApisV2.ApiV2define GET_BLOGPARTS2_PROFILE = new ApiV2define(RequestType.GET, "BlogParts2/profile");
		public static final ApisV2.ApiV2define GET_BLOGPARTS2_SETTING = new ApiV2define(RequestType.GET, "BlogParts2/setting");
		public static final ApisV2.ApiV2define POST_BLOGPARTS2_SETTING = new ApiV2define(RequestType.POST, "BlogParts2/setting");
		public static final ApisV2.ApiV2define PUT_BLOGPARTS2_SETTING = new ApiV2define(RequestType.PUT, "BlogParts2/setting");
		public static final ApisV2.ApiV2define DELETE_BLOGPARTS2_SETTING = new ApiV2define(RequestType.DELETE,
				"BlogParts2/setting");
		public static final ApisV2.ApiV2define GET_WEBSITEMAP2_CATEGORY_MASTER = new ApiV2define(RequestType.GET,
				"WebSiteMap2/categoryMaster");
		public static final ApisV2.ApiV2define GET_WEBSITEMAP2_SETTING = new ApiV2define(RequestType.GET, "WebSiteMap2/setting");
		public static final ApisV2.ApiV2define POST_WEBSITEMAP2_SETTING = new ApiV2define(RequestType.POST,
				"WebSiteMap2/setting");
		public static final ApisV2.ApiV2define PUT_WEBSITEMAP2_SETTING = new ApiV2define(RequestType.PUT, "WebSiteMap2/setting");
		public final static ApisV2.ApiV2define DELETE_WEBSITEMAP2_SETTING = new ApiV2define(RequestType.DELETE,
				"WebSiteMap2/setting");
		public static final ApisV2.ApiV2define GET_WEBSITEMAP2_GEOCLUSTER = new ApiV2define(RequestType.GET, "WebSiteMap2/geocluster");
		public static final ApisV2.ApiV2define GET_WEBSITEMAP2_GEOHEX_SITELIST = new ApiV2define(RequestType.GET,
				"WebSiteMap2/geohexsitelist");
		public static final ApisV2.ApiV2define POST_TALKUSER_RANDOM_USERLIST = new ApiV2define(RequestType.POST,
				"TalkUser/randomuserlist");
		public static final ApisV2.ApiV2define POST_COMMON2_TEXTCHECK = new ApiV2define(RequestType.POST, "Common2/textcheck");

		public static final ApiV2define PUT_ROOM2_UPDATE_STARTID_OF_TIMELINE = new ApiV2define(RequestType.PUT,
				"Room2/updateStartIdOfTimeline");

	}

	/**
	 * Keys of the V2 header bundle read by createHeaders. SECRET_TKN is only an input for signing,
	 * SIGN, NO and AUTH_TIMESTAMP are written by createHeaders itself, and UUID or TUUID is copied
	 * from the bundle to the output.
	 */
	public interface HeadersV2 {
		public static final String SIGN = "talk_sign";
		public static final String TUUID = "talk_tuuid";
		public static final String UUID = "talk_uuid";
		public static final String API = "talk_api";
		public static final String AUTH_TIMESTAMP = "talk_auth_timestamp";
		public static final String NO = "talk_no";

		public static final String DEVICE_INFO = "X-Talk-Device-Info";
		public static final String ACCEPT_LANGUAGE = "Accept-Language";

		public static final String SECRET_TKN = "secret_token";
	}

	/**
	 * Parameter and field names for V2 calls. Keys put into the params Bundle are either added to
	 * the query by init or sent as the multipart body.
	 */
	public interface ParamsV2 {
		public static final String FC2ID = "fc2id";
		public static final String SECRET_TKN = "secretTkn";
		public static final String TALKID = "talkId";
		public static final String MAILADDR = "mailaddr";
		public static final String PASSWORD = "password";
		public static final String POINT = "point";
		public static final String OS_TYPE = "osType";
		public static final String APP_VER = "appVer";
		public static final String STATUS = "status";
		public static final String FC2_BLOG_URL = "fc2BlogUrl";
		public static final String TALKID_DISP = "talkIdDisp";
		public static final String AGE = "age";
		public static final String GEN = "gen";
		public static final String ABOUT = "about";
		public static final String GEN_DISP = "genDisp";
		public static final String AGE_DISP = "ageDisp";

		public static final String PRODUCTS = "products";
		public static final String G_ID = "gId";
		public static final String G_IMG = "gImg";
		public static final String PRODUCT_STORE = "productStore";
		public static final String RECEIPT_DATA = "receiptData";
		public static final String PURCHASE_STATE = "purchaseState";

		public static final String POINT_TAG = "pointTag";
		public static final String PAY_POINT_TAG = "payPointTag";
		public static final String POINT_TAG_LIST = "pointTagList";
		public static final String MEMBERS = "members";
		public static final String MEMBERS_NG = "membersNg";
		public static final String G_TYPE = "gType";
		public static final String T_ID = "tId";
		public static final String RAD = "rad";
		public static final String LAT = "lat";
		public static final String T_UUID = "tUuid";
		public static final String ICON = "icon";
		public static final String IMG = "img";
		public static final String THM = "thm";
		public static final String THM_URL = "thmUrl";
		public static final String THM_LARGE_URL = "thmLargeUrl";
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String ID = "id";
		public static final String KEY = "key";
		public static final String TEXT = "txt";
		public static final String HEXKEY = "hexkey";
		public static final String ORDER = "order";
		public static final String START_ID = "startId";
		public static final String ITEM_NUM_MAX = "limit";
		public static final String GET_POINT_TAG = "getPointTag";
		public static final String G_NAME = "gName";
		public static final String TITLE = "title";
		public static final String G_IMG_URL = "gImgUrl";
		public static final String G_IMG_URL_LARGE = "gImgLargeUrl";
		public static final String NAME = "name";
		public static final String U_ID_MEMBERS = "uIdMembers";
		public static final String SHOWSTATUS = "showStatus";
		public static final String LAST_TIMELINE = "lastTL";
		public static final String UNREAD_COUNT = "unreadCnt";
		public static final String SITE_URL = "siteUrl";

		public static final String GPS_REJECT_AREA = "gpsRejectArea";
		public static final String GPS_AUTO = "gpsAuto";
		public static final String MAP_POLICY = "mapPolicy";
		public static final String IS_MAP_TALK = "isMapTalk";
		public static final String GPS_ACC = "gpsAcc";
		public static final String MARKER_SIZE = "markerSize";
		public static final String IS_LINKED = "isLinked";

		public static final String INFO_LAST_UPDATE = "infoUnix";
		public static final String POINT_SUM = "pointSum";
		public static final String UPDATE_DATE = "updateDate";

		public static final String B_DAY = "bDay";
		public static final String B_DAY_DISP = "bDayDisp";
		public static final String WSC_ID = "wscId";
		public static final String U_ID = "uId";
		public static final String ZOOM = "zoom";
		public static final String LNG = "lng";
		public static final String LAT_SPAN = "latSpan";
		public static final String LNG_SPAN = "lngSpan";
		public static final String IS_BLOCKED = "isBlocked";
		public static final String IS_FRIEND = "isFriend";

		public static final String ERROR_MESSAGE = "error_message";
		public static final String ERROR_CODE = "error_code";
		public static final String ERROR_FC2ID = "error_fc2id";
		public static final String DISABLED = "disabled";
		public static final String MAINTENANCE_END_GMT = "maintenanceEndGmt";
		public static final String MAINTENANCE_END_UNIX = "maintenanceEndUnix";
		public static final String LATEST_VERSION = "latestVersion";
		public static final String VALID_VERSION = "validVersion";
		public static final String MAP_DATE = "mapDate";
		public static final String GROUPS = "groups";
		public static final String WS_ID = "wsId";
		public static final String WS_UPDATED_DATE = "wsUpdated";

		public static final String U_NAME = "uName";
		public static final String U_UUID = "uUuid";
		public static final String CLUSTER = "cluster";
		public static final String TYPE = "type";
		public static final String TAG = "tag";
		public static final String TWEET_DATA = "tweetDt";
		public static final String DATA = "data";
		public static final String RECEIPT_DATA_INFO = "info";
		public static final String RECEIPT_DATA_SIGNATURE = "signature";

		/**
		 * Numbered keys for up to three rejection areas, named from 1 to 3.
		 */
		public static final String[] GPS_REJECT_AREA_LIST = {
				"gpsRejectArea1",
				"gpsRejectArea2",
				"gpsRejectArea3", };
	}

	/**
	 * Literal values sent in or compared with V2 fields, such as status strings, gender values and
	 * text-check types.
	 */
	public interface ValuesV2 {
		public static final String TRUE = "true";
		public static final String FALSE = "false";
		public static final String IS_FRIEND_NONE = "none";
		public static final String IS_FRIEND_FRIEND = "friend";
		public static final String IS_FRIEND_REQUESTED = "requested";
		public static final String IS_FRIEND_REJECTED = "rejected";

		public static final String GEN_MALE = "MALE";
		public static final String GEN_FEMALE = "FEMALE";
		public static final String OS_TYPE_ANDROID = "Android";
		public static final String STATUS_MAINTENANCE = "maintenance";
		public static final String STATUS_ACCOUNT_NEW = "account_new";
		public static final String STATUS_ACCOUNT_OK = "account_ok";
		public static final String STATUS_LOGOUTED = "logouted";
		public static final String STATUS_APP_INVALID = "app_invalid";
		public static final String STATUS_ID_INVALID = "id_invalid";
		public static final String STATUS_ID_DELETED = "id_deleted";
		public static final String STATUS_PROFILE_REQUIRED = "profile_required";

		public static final String PRODUCT_STORE_GOOGLE = "google2";
		public static final String POLICY_ALL = "all";
		public static final String POLICY_FRIEND = "friend";
		public static final String POLICY_SMS = "sms";
		public static final String POLICY_SELECT = "select";
		public static final String POLICY_NOT_FRIEND = "friend";
		public static final String POLICY_NONE = "none";
		public static final int DATA_TYPE_ME = 0;
		public static final int DATA_TYPE_FRIEND = 1;
		public static final int DATA_TYPE_OTHER = 3;
		public static final String TEXTCHECK_TYPE_NAME = "NAME";
		public static final String TEXTCHECK_TYPE_MESSAGE = "MESSAGE";
		public static final String TEXTCHECK_TYPE_PROFILE = "PROFILE";
	}

	/**
	 * V1 action names. They are passed as the action string to the String-based constructors and
	 * end up as the r query parameter.
	 */
	public interface Apis {
		public static final String GET_ACCOUNT_STATUS = "TalkUser/userlimitstatus";
		public static final String PUBLISH_UUID = "TalkUser/register";
		public static final String REISSUE_PASSWORD = "TalkUser/reissuepassword";
		public static final String SET_GCM_REGISTER_ID = "TalkUser/devtoken";
		public static final String SET_REGISTRATION_ID = "TalkUser/gcmtoken";
		public static final String CHECK_RELOGIN = "TalkUser/relogin";
		public static final String SEND_ACTIVATION_MAIL = "TalkSetting/sendactivationmail";
		public static final String IS_ACTIVATED = "TalkSetting/activation";
		public static final String REGISTER_USER_NAME = "TalkUser/name";
		public static final String GET_TALK_ROOM_LIST = "TalkRoom/infoallgroupandroom";
		public static final String GET_MESSAGES = "TalkRoom/timelinestep";

		public static final String ACCEPT_FRIEND_INVITATION = "TalkFriend/acceptrequest";
		public static final String REJECT_FRIEND_INVITATION = "TalkFriend/rejectrequest";

		public static final String IS_BLOCK = "TalkRoom/blockcheck";
		public static final String GET_READ_COUNT = "TalkRoom/timelineread";
		public static final String UPLOAD_ADDRESS_BOOK_2 = "TalkAddress/upinternational";
		public static final String GET_FRIEND_LIST = "TalkFriend/friendsdetail";
		public static final String GET_FRIEND_INVITATIONS = "TalkFriend/requestedlist";
		public static final String GET_GROUP_MEMBERS = "TalkGroup/member";

		public static final String GET_REJECTED_LIST = "TalkFriend/rejectedlist";

		public static final String REGISTER_USER_STATUS = "TalkUser/currentstatus";
		public static final String BLOCK_CONTACT_MULTI = "TalkFriend/blockmulti";
		public static final String BLOCK_CONTACT = "TalkFriend/block";
		public static final String SET_AUTOMATIC_FRIEND_ADDER_ACCEPT = "TalkAddress/up";
		public static final String DELETE_USER = "TalkUser/delete";
		public static final String SEND_FRIEND_REQUEST = "TalkFriend/frinedrequest";
		public static final String GET_ARROUND_USERS_2 = "Geo/geocluster";
		public static final String GET_GEO_HEX_USERS = "Geo/ingeohexuserlist";

		public static final String GET_GEO_DISPLAYTARGET_LIST = "TalkFriend/getgeodisplaytargetlist";

		public static final String UPLOAD_MY_LOCATION = "Geo/currentpos";
		public static final String REGISTER_PHONE_NUMBER = "TalkUser/tel";
		public static final String SET_AUTOMATIC_FRIEND_ADDER_ME = "TalkSetting/autoaddme";
		public static final String SET_AUTOMATIC_FRIEND_ADDER = "TalkSetting/autoadd";
		public static final String CHANGE_PASSWORD = "TalkSetting/changepassword";
		public static final String DROP_OUT_TALK_ROOM = "TalkRoom/exit";
		public static final String ADD_GEO_DISPLAYTARGET = "TalkFriend/addgeodisplaytarget";
		public static final String DELETE_GEO_DISPLAYTARGET = "TalkFriend/deletegeodisplaytarget";
		public static final String UNBLOCK_CONTACT = "TalkFriend/delblock";
		public static final String GET_MY_GROUPS = "TalkGroup/mygroups";

		public static final String GET_BLOCK_LIST = "TalkFriend/blocklist";

		public static final String REJECT_GROUP_INVITATION = "TalkGroup/rejectrequest";
		public static final String ACCEPT_GROUP_INVITATION = "TalkGroup/acceptrequest";
		public static final String GET_GROUP_INVITATIONS = "TalkGroup/requestedgroops";
		public static final String SET_GROUP_ICON = "TalkGroup/groupicon";
		public static final String SET_USER_ICON = "TalkUser/myicon";
		public static final String REPORT_INAPPROPRIATE_USER = "TalkUser/baduserreportmail";
		public static final String SET_REGIST_MAIL_PASS = "TalkSetting/registermailpass";

	}

	/**
	 * V1 parameter keys. Several constants share a wire name, such as USER_NAME and GROUP_NAME
	 * both being name, or GENDER and SEX both being gender, so one Bundle can hold only one value
	 * for each such name.
	 */
	public interface Params {
		public static final String API_COMPATIBILITY = "api_compatibility";
		public static final String ANDROID = "Android";
		public static final String PASSWORD = "pass";
		public static final String API_VER = "api_ver";
		public static final String OS_VER = "os_ver";
		public static final String GCM_VER = "GCMVer";
		public static final String ID = "id";
		public static final String DATE = "date";
		public static final String TID = "tid";
		public static final String USER_NAME = "name";
		public static final String MESSAGE_BODY = "body";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String GROUP_ID = "group_id";
		public static final String GROUP_ID_LIST = "group_id_list";
		public static final String REGISTRATION_ID = "registrationid";
		public static final String INVITATIONS_ID = "requestid";
		public static final String MEMBER = "member";
		public static final String NEW_PASSWORD = "new_password";
		public static final String OLD_PASSWORD = "old_password";
		public static final String PHONE_NUMBER_COUNTRY = "ccode";
		public static final String PHONE_NUMBERS_HASH = "tel_hashes";
		public static final String PHONE_NUMBER_HASH = "tel_hash";
		public static final String STATUS_COMMENT = "current_status";
		public static final String STATUS_COMMENT_2 = "status";
		public static final String REQUEST_ID = "requestid";
		public static final String ADD_FRIEND = "add_friend";
		public static final String HEX_KEYS = "hex_key";
		public static final String MAP_RANGE = "range";
		public static final String LONGITUDE_SPAN = "lng_span";
		public static final String LATITUDE_SPAN = "lat_span";
		public static final String LONGITUDE_2 = "lng";
		public static final String LATITUDE_2 = "lat";
		public static final String GROUP_NAME = "name";
		public static final String MAIL = "mail";
		public static final String DELETE_ID = "delid";
		public static final String ADD_ID = "addid";
		public static final String ADD_ME_AUTO = "add_me_auto";
		public static final String MAP_WIDTH = "width";
		public static final String MAP_HEIGHT = "height";
		public static final String MAP_MARKER_SIZE = "marker_pixel";
		public static final String TARGET_OS = "tgtos";
		public static final String TARGET_USER_ID = "tgtid";
		public static final String SHOW_MY_LOCATION = "is_disp_map";
		public static final String MAP_PRIVACY_POLICY = "displaypolicy";
		public static final String MAP_LAST_UPDATE = "latest";
		public static final String DEVICE_INFO = "dev_info";
		public static final String API_NAME = "r";
		public static final String MY_ID = "myid";
		public static final String ITEM_SIZE = "limit";
		public static final String ITEM_START = "offset";
		public static final String USER_DATA_TYPE = "user_datatype";
		public static final String MAP_STORED_KEY = "stored_key";
		public static final String MAP = "map";
		public static final String IMAGE_WIDTH = "width";
		public static final String IMAGE_HEIGHT = "height";
		public static final String THUMBNAIL_SIZE = "size";
		public static final String GENDER = "gender";
		public static final String PROFILE = "about_me";
		public static final String LATITUDE_TRUE = "latTrue";
		public static final String LONGITUDE_TRUE = "lngTrue";
		public static final String GPS_ACCURACY = "gps_accuracy";
		public static final String DATA_TYPE = "datatype";
		public static final String SEX = "gender";
		public static final String USER_ID = "userid";
		public static final String FC2_BLOG = "fc2blog_url";
		public static final String INAPPROPRIATE_TEXT = "tgtrsn";
		public static final String APPLICATION_VERSION_INT = "appVer";
		public static final String UUID = "uuid";
		public static final String INITIALIZE = "init";
	}

	/**
	 * Pause between network checks. With NETWORK_RETRY_MAX of 10, execute gives up on the eleventh
	 * failed check, after about 10 × 200 = 2000 ms of waiting.
	 */
	private static final long NETWORK_WAIT_DELAY = 200;// ms
	private static final int NETWORK_RETRY_MAX = 10;
	/**
	 * Shared formatter for the auth timestamp, fixed to the Asia/Tokyo zone. The pattern has no
	 * zone suffix, so the zone is implied. SimpleDateFormat is not thread-safe, so both the setup
	 * here and each use in createHeaders lock on the instance.
	 */
	private static final SimpleDateFormat JP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static {
		synchronized (JP_FORMAT) {
			JP_FORMAT.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		}
	}

	/**
	 * Call parameters. For GET and DELETE, init has already copied them into mRequestUrl. For POST
	 * and PUT, executeOnline hands this same Bundle to the multipart task, so it is read at
	 * execute time.
	 */
	private Bundle mRequestParams = null;
	/**
	 * Caller-chosen code passed back with every callback, so one callback object can tell several
	 * requests apart. It is -1 when unset.
	 */
	private int mRequestCode = -1;
	private RequestType mRequestType = RequestType.WEBVIEW;

	private Uri mRequestUrl;
	private RequestCallback mCallback = null;
	/**
	 * V1 signing secret. createHeaders uses it only when mHeader is null.
	 */
	private String mSecretToken;
	/**
	 * V2 header bundle. When non-null, createHeaders uses it instead of mSecretToken, and a
	 * talk_api entry in it marks responses as V2.
	 */
	private Bundle mHeader;

	/**
	 * Form-field name to file URI for uploads. A non-null map switches POST and PUT to the
	 * multipart constructor that also carries files.
	 */
	private Map<String, Uri> mFileNames;

	/**
	 * Constructor
	 * 
	 * @param params
	 *            set API parameters
	 * @param code
	 *            user-request code. given when request is complete.
	 * @param type
	 *            request type
	 * @param callback
	 *            request event call back.
	 * @param secretToken
	 *            secret token, can be null.
	 */
	public Request(String action, Bundle params, Map<String, String> headers, int code, RequestType type,
			RequestCallback callback, String secretToken, Map<String, Uri> fileNames) {
		// All fields must be set before init runs, because init reads mRequestType and
		// mRequestParams to decide whether the parameters go into the query string.
		mRequestParams = params;
		mRequestCode = code;
		mRequestType = type;
		mCallback = callback;
		mSecretToken = secretToken;
		mFileNames = fileNames;
		init(action, headers);
	}

	/**
	 * The convenience overloads below all reach the full V1 constructor, passing null for any
	 * missing headers, token or files.
	 */
	public Request(String action, Bundle params, int code, RequestType type, RequestCallback callback,
			String secretToken, Map<String, Uri> fileNames) {
		this(action, params, null, code, type, callback, secretToken, fileNames);
	}

	/**
	 * Passes a null secret token. With mHeader also null on this path, createHeaders adds no
	 * talk_sign header.
	 */
	public Request(String action, Bundle params, int code, RequestType type, RequestCallback callback) {
		this(action, params, code, type, callback, null);
	}

	public Request(String action, Bundle params, int code, RequestType type, RequestCallback callback,
			String secretToken) {
		this(action, params, null, code, type, callback, secretToken, null);
	}

	public Request(String action, Bundle params, Map<String, String> headers, int code, RequestType type,
			RequestCallback callback, String secretToken) {
		this(action, params, headers, code, type, callback, secretToken, null);
	}

	/**
	 * Header-only request: init is not called, so mRequestUrl stays null, the type is WEBVIEW and
	 * there is no callback. Executing it reaches the unknown-type branch, which reports to no one
	 * and only sets COMPLETE.
	 */
	public Request(Bundle header) {
		mRequestParams = null;
		mRequestCode = -1;
		mRequestType = RequestType.WEBVIEW;
		mCallback = null;

		mHeader = header;
		mRequestUrl = null;
	}

	/**
	 * V2 overload without upload files.
	 */
	public Request(ApisV2.ApiV2define action, Bundle header, Bundle params, int requestCode, RequestCallback callback) {
		this(action, header, params, requestCode, callback, null);
	}

	/**
	 * Method and action both come from the ApiV2define. V1 query values are passed as null and
	 * mSecretToken stays null, so signing depends only on the header bundle.
	 */
	public Request(ApisV2.ApiV2define action, Bundle header, Bundle params, int requestCode, RequestCallback callback,
			Map<String, Uri> fileNames) {
		mRequestParams = params;
		mRequestCode = requestCode;
		// The type must be set before init, which checks it to place GET and DELETE parameters in
		// the URL.
		mRequestType = action.type();
		mCallback = callback;

		mHeader = header;
		mFileNames = fileNames;
		init(action.action(), null);
	}

	/**
	 * build request URL
	 * 
	 * @param action
	 * @param headers
	 *            Only use with V1
	 */
	private void init(String action, Map<String, String> headers) {
		// The base URL is read from Servers each time a request is built, so a server change only
		// affects requests created afterwards.
		Uri.Builder builder = Uri.parse(Servers.getTalkApiUrl()).buildUpon();

		// The action travels as the r query parameter (Params.API_NAME). For example,
		// GET_USER2_PROFILE adds r with value User2/profile to the base URL.
		builder.appendQueryParameter("r", action);

		// V1 extra headers are sent as query parameters, not as HTTP headers. They are added after
		// r, in the map's iteration order.
		if (headers != null) {
			for (String key : headers.keySet()) {
				builder.appendQueryParameter(key, headers.get(key));
			}
		}

		// GET and DELETE requests must append params to URI
		if (mRequestParams != null && (mRequestType == RequestType.GET || mRequestType == RequestType.DELETE)) {
			// Null values are skipped and others are added with toString. For example, a Bundle
			// holding id → 42 adds the pair id=42 to the query.
			Set<String> keys = mRequestParams.keySet();

			for (String key : keys) {
				Object value = mRequestParams.get(key);
				if (value != null) {
					builder.appendQueryParameter(key, value.toString());
				}
			}
		}
		mRequestUrl = builder.build();
		Logger.v("Create request instance. url = " + mRequestUrl.toString());
		// Starts the offline retry count at zero for this instance.
		mRetryCnt = 0;
	}

	/**
	 * Count of failed network checks in execute. Only init resets it, so executing the same
	 * instance again continues from the earlier count.
	 */
	private int mRetryCnt = 0;

	/**
	 * Starts the call if the device is online. Otherwise it schedules another check after
	 * NETWORK_WAIT_DELAY, and once the limit is passed it reports an IOException. Each retry
	 * re-enters this method, so a cancel made between checks stops the remaining retries.
	 */
	public void execute(final Context context) {
		if (mCanceled) {
			return;
		}

		if (NetUtils.isNetworkAvailable(context)) {
			executeOnline();

		} else {
			// Example: with a limit of 10, checks 1 to 10 schedule a retry and check 11 gives up.
			mRetryCnt++;
			if (mRetryCnt > NETWORK_RETRY_MAX) {
				// The error goes to the callback first, and mState is set afterwards, so
				// isComplete only turns true after the callback returns.
				onException(new IOException("Network is not connected."));
				mState = State.COMPLETE;
			} else {
				try {
					// new Handler() needs a Looper on the calling thread and throws a
					// RuntimeException without one. The catch below then falls back to waiting on
					// a new thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							execute(context);
						}
					}, NETWORK_WAIT_DELAY);
				} catch (RuntimeException e) {
					// Fallback for threads without a Looper: it sleeps and then calls execute on
					// the new thread, so later retries and the task start also begin from there.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// An interruption only shortens the wait; the retry still happens.
								Thread.sleep(NETWORK_WAIT_DELAY);
							} catch (InterruptedException e) {
							}
							execute(context);
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Written by execute, executeOnline and onComplete. cancel does not change it, so a cancelled
	 * request still becomes COMPLETE when its task finishes.
	 */
	private State mState = State.WAITING;
	/**
	 * Set by cancel. It is checked before starting and before delivering a result, but onException
	 * does not check it.
	 */
	private boolean mCanceled = false;

	/**
	 * Chooses the transport by request type. Each task gets a freshly built header map, so its
	 * timestamp, talk_no and signature are made when the call starts, not when the object was
	 * constructed.
	 */
	private void executeOnline() {
		switch (mRequestType) {
		case GET:
		case DELETE:
			// GET and DELETE already carry their parameters in mRequestUrl, so only the URL and
			// headers are passed, with this object as the completion listener.
			DoGetTask task = new DoGetTask(mRequestType, mRequestUrl, createHeaders(mHeader, mSecretToken), this);
			task.execute();
			mState = State.EXECUTING;
			break;
		case POST:
		case PUT:
			Map<String, String> headers = createHeaders(mHeader, mSecretToken);
			MultiPartPostTask mptask;
			// The multipart task takes the URL as a string and encodes the params Bundle as the
			// body.
			String url = mRequestUrl.toString();
			if (mFileNames == null) {
				Logger.v("  multipart post/put");
				// Post without files
				mptask = new MultiPartPostTask(mRequestType, url, headers, mRequestParams);

			} else {
				Logger.v("  multipart post/put with image file : " + mFileNames);
				// Multipart post with image files
				mptask = new MultiPartPostTask(mRequestType, url, headers, mRequestParams, mFileNames);
			}
			// Results come back through onComplete or onException of this object.
			mptask.setOnCompleteListener(this);
			mptask.execute();
			mState = State.EXECUTING;
			break;
		default:
			// Reached for WEBVIEW, the only type without a transport here.
			onException(new IllegalArgumentException("unknown request type"));
			mState = State.COMPLETE;
		}
	}

	@Override
	public void onComplete(Response response) {
		// Marks the request done even when cancelled, then delivers nothing if it was cancelled or
		// has no callback. A response holding an exception goes to the callback's onException, any
		// other to onCallFinished, both with mRequestCode.
		mState = State.COMPLETE;
		if (!mCanceled && mCallback != null) {
			// A talk_api entry in the header bundle identifies a V2 call, so the response is
			// tagged API_V2 before the callback sees it.
			if (response != null && mHeader != null && mHeader.getString(HeadersV2.API) != null) {
				response.setRequestVersion(Request.API_V2);
			}
			if (response.getException() != null) {
				mCallback.onException(mRequestCode, response);
			} else {
				mCallback.onCallFinished(mRequestCode, response);
			}
		}
	}

	@Override
	public void onException(Exception e) {
		// Wraps a local failure in a Response built from 0 and the exception, then sends it with
		// the same request code, so callers handle it through the same onException path as a
		// failed task response.
		if (mCallback != null) {
			Response response = new Response(0, e);
			mCallback.onException(mRequestCode, response);
		}
	}

	/**
	 * Getter
	 * 
	 * @return RequestType {@link RequestType}
	 */
	public RequestType getRequestType() {
		return mRequestType;
	}

	/**
	 * Getter
	 * 
	 * @return RequestCallback {@link RequestCallback}
	 */
	public RequestCallback getRequestCallback() {
		return mCallback;
	}

	/**
	 * Getter
	 * 
	 * @return request code
	 */
	public int getRequestCode() {
		return mRequestCode;
	}

	/**
	 * Getter
	 * 
	 * @return request params
	 */
	public Bundle getRequestParams() {
		// Returns the stored Bundle itself. Changing it after construction affects a POST or PUT
		// body, but not a GET or DELETE URL, which init already built.
		return mRequestParams;
	}

	/**
	 * Getter
	 * 
	 * @return URI
	 */
	public Uri getRequestUri() {
		// Null for the header-only constructor.
		return mRequestUrl;
	}

	/**
	 * Create low level request headers from application headers
	 * 
	 * @param headers
	 *            application headers
	 * @param secretToken
	 *            secret token
	 * @return headers deeply depend on HTTP request
	 */
	public static Map<String, String> createHeaders(Bundle headers, String secretToken) {
		// Every call adds Accept, Accept-Encoding, a Tokyo-time timestamp and a new upper-case
		// random UUID as talk_no. With a header bundle, it signs when the bundle holds
		// secret_token, adds uuid or tuuid, and copies talk_api, device info and language. With no
		// bundle but a secret token, it only signs.
		Map<String, String> params = new HashMap<String, String>();

		params.put("Accept", "*/*");
		params.put("Accept-Encoding", "gzip, deflate");
		String tmpN;
		// The shared formatter is locked because it is not thread-safe. Example: a call at 01:30
		// UTC formats as 10:30 on the same day, since Tokyo is nine hours ahead.
		synchronized (JP_FORMAT) {
			tmpN = JP_FORMAT.format(new Date());
		}
		params.put(HeadersV2.AUTH_TIMESTAMP, tmpN);

		//
		// create UUID. UUID should be updated between each HTTP request
		//
		String tUuidTmp = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
		// talk_no differs on every call, so two requests made within the same second still produce
		// different signed strings.
		params.put(HeadersV2.NO, tUuidTmp);

		if (headers != null) {
			String secret = headers.getString(HeadersV2.SECRET_TKN);
			// Signing needs secret_token in the bundle. Without it, no talk_sign, uuid or tuuid
			// header is added.
			if (tmpN != null && secret != null) {
				// The hashed string joins the timestamp, a constant key string, the secret and
				// talk_no in that order, and the result is lower-cased. Changing any part or the
				// order changes the signature.
				tmpN = Util.toSha256Hash(tmpN + "YOUR_TALK_SIGN_KEY" + secret + tUuidTmp);
				params.put(HeadersV2.SIGN, tmpN.toLowerCase(Locale.ENGLISH));

				// The permanent uuid takes precedence over the temporary tuuid; at most one of
				// them is sent.
				String uuidTmp = headers.getString(HeadersV2.UUID);
				if (uuidTmp != null) {
					params.put(HeadersV2.UUID, uuidTmp);
				} else {
					tUuidTmp = headers.getString(HeadersV2.TUUID);
					if (tUuidTmp != null) {
						params.put(HeadersV2.TUUID, tUuidTmp);
					}
				}
			}
			// These three entries are put even when the bundle lacks them, so the HashMap can hold
			// null values for talk_api and device info.
			params.put(HeadersV2.API, headers.getString(HeadersV2.API));
			params.put(HeadersV2.DEVICE_INFO, headers.getString(HeadersV2.DEVICE_INFO));
			params.put(HeadersV2.ACCEPT_LANGUAGE, getLanguage());
		} else if (secretToken != null) {
			// V1 path: the same signing formula with the V1 token, but no api, device or language
			// headers.
			tmpN = Util.toSha256Hash(tmpN + "YOUR_TALK_SIGN_KEY" + secretToken + tUuidTmp);
			params.put(HeadersV2.SIGN, tmpN.toLowerCase(Locale.ENGLISH));
		}

		for (String k : params.keySet()) {
			// Logs every header, including talk_sign, at verbose level.
			Logger.v(k + "=" + params.get(k));
		}
		return params;
	}

	// 言語設定
	private static final String API_JAPANESE = "ja";
	/**
	 * Codes sent in Accept-Language. They do not always equal the locale's own code: Taiwan
	 * Chinese is sent as tw and other Chinese as cn.
	 */
	private static final String API_TAIWANESE = "tw";
	private static final String API_CHINESE = "cn";
	private static final String API_INDONESIAN = "id";
	private static final String API_VIETNAMESE = "vi";
	private static final String API_ENGLISH = "en";

	private static final String API_PORTUGUESE = "pt";
	private static final String API_FRENCH = "fr";
	private static final String API_SPANISH = "es";
	private static final String API_KOREAN = "ko";
	private static final String API_GERMANY = "de";

	/**
	 * Locale language and country values matched by getLanguage. Indonesian is matched as in, the
	 * legacy code Java's Locale reports for that language, and is sent as id.
	 */
	private static final String JAPANESE = "ja";
	private static final String CHINESE = "zh";
	private static final String TAIWAN = "TW";
	private static final String INDONESIAN = "in";
	private static final String VIETNAMESE = "vi";
	private static final String PORTUGUESE = "pt";
	private static final String FRENCH = "fr";
	private static final String SPANISH = "es";
	private static final String KOREAN = "ko";
	private static final String GERMANEY = "de";

	public String getHostName() {
		// Host of the built URL.
		return mRequestUrl.getHost();
	}

	public void cancel() {
		// Only sets a flag. A running task is not stopped, but its result is not delivered, and a
		// pending network retry ends at its next check.
		mCanceled = true;
	}

	public boolean isComplete() {
		// True after onComplete or a give-up path. A request cancelled before it ever started
		// stays WAITING.
		return mState == State.COMPLETE;
	}

	/**
	 * Cache of the last default locale and its mapped code, shared by all requests. It is
	 * recomputed only when Locale.getDefault returns a different locale.
	 */
	private static Locale mLastLocale = null;
	private static String mLastLanguage = null;

	public static String getLanguage() {
		String ret;
		Locale locale = Locale.getDefault();

		// A default locale equal to the cached one reuses the cached code without running the
		// mapping again.
		if (mLastLocale != null && mLastLocale.equals(locale)) {
			ret = mLastLanguage;

		} else {
			mLastLocale = locale;
			// A null locale falls back to en.
			if (locale == null) {
				mLastLanguage = ret = API_ENGLISH;

			} else {
				String lng = locale.getLanguage();
				if (JAPANESE.equals(lng)) {
					mLastLanguage = ret = API_JAPANESE;

				} else if (CHINESE.equals(lng)) {
					// Chinese is split by country: zh_TW gives tw, while zh_CN or zh_HK give cn.
					if (TAIWAN.equals(locale.getCountry())) {
						mLastLanguage = ret = API_TAIWANESE;

					} else {
						mLastLanguage = ret = API_CHINESE;
					}
				} else if (GERMANEY.equals(lng)) {
					mLastLanguage = ret = API_GERMANY;

				} else if (SPANISH.equals(lng)) {
					mLastLanguage = ret = API_SPANISH;

				} else if (FRENCH.equals(lng)) {
					mLastLanguage = ret = API_FRENCH;

				} else if (KOREAN.equals(lng)) {
					mLastLanguage = ret = API_KOREAN;

				} else if (PORTUGUESE.equals(lng)) {
					mLastLanguage = ret = API_PORTUGUESE;

				} else if (VIETNAMESE.equals(lng)) {
					mLastLanguage = ret = Request.API_VIETNAMESE;

				} else if (INDONESIAN.equals(lng)) {
					mLastLanguage = ret = Request.API_INDONESIAN;

				} else {
					// Any unlisted language, for example it or ru, maps to en.
					mLastLanguage = ret = API_ENGLISH;
				}
			}
		}

		return ret;
	}

}
