/*
 * Builds and dispatches the app's calls to the talk server for one account. Most public methods
 * fill a Bundle of parameters and wrap it in a Request with an endpoint, the caller's int request
 * code and a RequestCallback. They start it through queueToWorkerThread and return it, or return
 * null when an input check stops them first. Older calls name a path string, use POST and pass the
 * account's secret token, with myid and tid from getBasicBundle. Newer calls name a Request.ApisV2
 * endpoint and pass a header from getBasicHeader(2). All of them share mAccount and the static
 * sDeviceInfo cache, which the constructor fills so that later headers can carry it.
 */
package us.fc2.talk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.api.v1.Util;
import us.fc2.talk.data.Account;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.RejectedArea;
import us.fc2.talk.data.SendAddress;
import us.fc2.util.Logger;

/**
 * One instance serves one Account, and every method builds a fresh Bundle per call, so calls do
 * not leak parameters into each other.
 */
public class ApiCaller implements Request.Params, Request.Apis{

    /**
     * Supplies the user id, uuid and secret token used by most requests, and the Context that
     * queueToWorkerThread passes to every Request it starts.
     */
    private Account mAccount;
	/**
	 * Earliest timestamp, sent as the date parameter when a timeline is fetched with no starting
	 * message.
	 */
	private static final String INITIALIZE_DATE = "1900-01-01 00:00:00";
	/**
	 * Multipart field name under which uploadGroupIcon attaches the image Uri.
	 */
	private static final String UPLOAD_IMAGE_NAME = "image";

	/**
	 * Process-wide cache of the device description. It stays null until a package lookup succeeds,
	 * so after a failed lookup the next getDeviceInfo call tries again.
	 */
	private static String sDeviceInfo = null;

	/**
	 * Builds the description only on the first successful call and then returns the cached string.
	 * NameNotFoundException is caught and ignored, so a failed lookup returns null, and
	 * getBasicHeader will then send a null device-info value.
	 */
	public static String getDeviceInfo(Account account) {
		if (null == sDeviceInfo) {
			PackageManager pm = account.getContext().getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(
						account.getContext().getApplicationInfo().packageName, 0);
				// Positional specifiers take, in order, manufacturer, model, OS release, SDK
				// level, versionCode and versionName. Locale.US keeps the numbers in ASCII digits
				// whatever the device locale is.
				sDeviceInfo = String.format(Locale.US,
						"%1$s %2$s (Andriod %3$s[SDK-%4$d]) FC2Talk %5$d:%6$s",
						Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
						Build.VERSION.SDK_INT, pi.versionCode, pi.versionName);
			} catch (PackageManager.NameNotFoundException e) { }
		}
		return sDeviceInfo;
	}

	/**
	 * Fills the static device-info cache right away, because getBasicHeader reads sDeviceInfo
	 * directly instead of calling getDeviceInfo and would otherwise find it unset.
	 */
	public ApiCaller(Account account) {
		mAccount = account;
		getDeviceInfo(mAccount);
	}

	/**
	 * Body parameters shared by the path-based calls and by several ApisV2 calls: myid is the
	 * account's user id and tid is its uuid. A new Bundle is made on each call, so callers can add
	 * keys freely.
	 */
	private Bundle getBasicBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("myid", mAccount.getUserId());
		bundle.putString("tid", mAccount.getUuid());
        return bundle;
    }

	/**
	 * Identity header for ApisV2 calls. A registered uuid wins and goes under talk_uuid. Otherwise
	 * a temporary uuid goes under talk_tuuid. The secret token is added only together with one of
	 * them, so an account with neither sends just talk_api and device info. updateProfile and
	 * assignFc2Id check for talk_uuid to pick the temporary-account endpoint.
	 */
	private Bundle getBasicHeader(int version) {
		Bundle header = new Bundle();
		String sToken = mAccount.getSecretToken();
		String uuid = mAccount.getUuid();
		if (null != uuid) {
			header.putString("talk_uuid", uuid);
			header.putString("secret_token", sToken);
		} else {
			uuid = mAccount.getTempUuid();
			if (null != uuid) {
				header.putString("talk_tuuid", uuid);
				header.putString("secret_token", sToken);
			}
		}
		// The version goes out as decimal text, so 2 becomes "2"; every caller in this class
		// passes 2.
		header.putString("talk_api", version+"");
		// Read straight from the cache, so this is null when the package lookup in getDeviceInfo
		// failed.
		header.putString("X-Talk-Device-Info", sDeviceInfo);
		return header;
	}

	/**
	 * Path-based list calls like this one send only myid and tid by POST with the account's secret
	 * token. The callback methods receive the same int request code, which lets one callback tell
	 * several requests apart.
	 */
	public Request getFriendList(int request, RequestCallback callback ) {
		Bundle b = getBasicBundle();
		Request r = new Request("TalkFriend/friendsdetail", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	public Request getGroupList(int request, RequestCallback callback) {
        Bundle b = getBasicBundle();
        Request r = new Request("TalkGroup/mygroups", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
        queueToWorkerThread(r);
        return r;
    }

    /**
     * group_id selects the group whose member ids are requested, on top of the basic ids.
     */
    public Request getGroupMemberIds(int request, RequestCallback callback, String groupId) {
        Bundle b = getBasicBundle();
        b.putString("group_id", groupId);
        Request r = new Request("TalkGroup/member", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
        queueToWorkerThread(r);
        return r;
    }

    public Request getFriendInvitationList(int request, RequestCallback callback) {
        Bundle b = getBasicBundle();
        Request r = new Request("TalkFriend/requestedlist", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
        queueToWorkerThread(r);
        return r;
    }

    public Request getGroupInvitationList(int request, RequestCallback callback) {
        Bundle b = getBasicBundle();
        Request r = new Request("TalkGroup/requestedgroops", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
        queueToWorkerThread(r);
        return r;
    }

	public Request getBlockedList(int request, RequestCallback callback) {
		Bundle b = getBasicBundle();
		Request r;
        r = new Request("TalkFriend/blocklist", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	public Request getRejectedList(int request, RequestCallback callback) {
        Bundle b = getBasicBundle();
        Request r;
        r = new Request("TalkFriend/rejectedlist", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
        queueToWorkerThread(r);
        return r;
    }

	/**
	 * These overloads pass null for the data type and gender, and null leaves those filters out of
	 * the body.
	 */
	public Request getArroundUsersByGeoHex(int request, RequestCallback callback, Bundle pm) {
        return getArroundUsersByGeoHex(request, callback, pm, null, null);
    }

    public Request getArroundUsersByGeoHex(int request, RequestCallback callback, Bundle pm, String datatype) {
        return getArroundUsersByGeoHex(request, callback, pm, datatype, null);
    }

    /**
     * Starts from the basic ids and then copies every entry of pm over them, so a myid or tid key
     * inside pm replaces the account's own values. Each filter is added only when it is non-null
     * and non-empty; an empty string counts the same as null.
     */
    public Request getArroundUsersByGeoHex(int request, RequestCallback callback, Bundle pm, String datatype, String sex) {
		Bundle b = getBasicBundle();
		Request r;

		// This must come after getBasicBundle and before the filters: caller keys override the
		// ids, and the user_datatype and gender values set below override any same-named keys from
		// pm.
		b.putAll(pm);

		if(null != datatype && datatype.length() > 0) {
			b.putString("user_datatype", datatype);
		}

        if(null != sex && sex.length() > 0) {
            b.putString("gender", sex);
        }

        r = new Request("Geo/geocluster", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());

        queueToWorkerThread(r);

		return r;
	}

	/**
	 * Uses the same optional user_datatype and gender filters as getArroundUsersByGeoHex, but
	 * names hex cells explicitly instead of taking a caller bundle.
	 */
	public Request getGeoHexUsers(int request, RequestCallback callback, List<String> hexKeyList, String datatype, String sex, int max_count, int time){
		Bundle b = getBasicBundle();
		Request r;

		if(null != datatype && datatype.length() > 0) {
			b.putString("user_datatype", datatype);
		}

		if(null != sex && sex.length() > 0) {
			b.putString("gender", sex);
		}

		// Joins the hex keys by adding a comma after each one and cutting off the last: ["a","b"]
		// gives "a,b". The list must hold at least one key. With an empty list the end index is -1
		// and substring throws StringIndexOutOfBoundsException before any request is built.
		StringBuilder sb = new StringBuilder();
		for (String key : hexKeyList) {
			sb.append(key).append(",");
		}
		b.putString("hex_key", sb.substring(0,sb.length()-1));

        r = new Request("Geo/ingeohexuserlist", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);

		return r;

	}

    /**
     * Sends only the true position. The latitude/longitude keys are left out, and on completion
     * only the stored true location is updated.
     */
    public Request sendMyCurrentTrueLocation(int request, final RequestCallback callback, LatLng latLngTrue) {
        return this.sendMyCurrentLocationImpl(request, callback, latLngTrue, null);
    }

    /**
     * Sends both positions. Passing null for latLngOffseted behaves exactly like
     * sendMyCurrentTrueLocation.
     */
    public Request sendMyCurrentLocation(int request, final RequestCallback callback, LatLng latLngTrue, LatLng latLngOffseted) {
        return this.sendMyCurrentLocationImpl(request, callback, latLngTrue, latLngOffseted);
    }

	/**
	 * Reports the position to Geo/currentpos. True coordinates go under latTrue/lngTrue and, when
	 * present, offset ones under latitude/longitude, all as Double.toString text. The p and t
	 * values travel in the separate add_pm map. The caller's callback is wrapped so that a
	 * finished call first records on mAccount what was sent and only then notifies the caller.
	 */
	private Request sendMyCurrentLocationImpl(int request, final RequestCallback callback, LatLng latLngTrue, LatLng latLngOffseted) {
		Bundle b = getBasicBundle();
        double latTrue = latLngTrue.latitude;
        double lngTrue = latLngTrue.longitude;
        b.putString("latTrue", Double.toString(latTrue));
        b.putString("lngTrue", Double.toString(lngTrue));

        // These zero defaults are captured by the wrapper but never sent or stored, because both
        // uses are guarded by latLngOffseted being non-null.
        double latOffseted = 0;
        double lngOffseted = 0;
        boolean sentOffseted = false;
        if (null != latLngOffseted) {
            latOffseted = latLngOffseted.latitude;
            lngOffseted = latLngOffseted.longitude;

            b.putString("latitude", Double.toString(latOffseted));
            b.putString("longitude", Double.toString(lngOffseted));

            sentOffseted = true;
        }

		Request r = null;
        // The user-id check and the p and t values come from the global Fc2Talk.account, while the
        // body ids, the token and the stored results use mAccount.
        final Account reqAccount = Fc2Talk.account;

		// Without a user id or uuid nothing is sent. The callback's onException is called right
		// away on the calling thread with a Response wrapping an Fc2TalkException for this request
		// code, and null is returned.
		if (reqAccount.getUserId() == null || reqAccount.getUuid() == null) {
			callback.onException(request, new Response(0,new Fc2TalkException(request,"no user")));
			return r;
		}

        Map<String, String> add_pm = new HashMap<String, String>();
        RejectedArea[] rejectedAreas = reqAccount.getGpsRejectArea();
        // p is "0" when LocationUploadService.isLocationSafe accepts the true position against the
        // account's rejected areas, and "1" otherwise.
        add_pm.put("p", LocationUploadService.isLocationSafe(latLngTrue, rejectedAreas)? "0" : "1");
        // t is the first 13 characters of the uuid, which the check above has made non-null. A
        // uuid shorter than 13 characters makes substring throw.
        add_pm.put("t", reqAccount.getUuid().substring(0, 13));

        // wrap original callback to store sent location latlngs
        final boolean isSentOffseted = sentOffseted;
        final double sentlat = latOffseted;
        final double sentlng = lngOffseted;

        // onException passes straight through without storing anything, so a failed call leaves
        // the previously recorded locations unchanged.
        RequestCallback wrappedCallback = new RequestCallback() {
            @Override
            public void onException(int request, Response result) {
                callback.onException(request, result);
            }

            @Override
            public void onCallFinished(int request, Response result) {
                // The true position is stored on every finished call, and the offset one only when
                // it was actually included in the body.
                mAccount.setSentTrueLocation(new LatLng(latTrue, lngTrue));
                if (isSentOffseted) {
                    mAccount.setSentLocation(new LatLng(sentlat, sentlng));
                }
                callback.onCallFinished(request, result);
            }
        };

        // This constructor form takes add_pm as an extra parameter map beside the body bundle, and
        // the wrapped callback in place of the caller's.
        r = new Request("Geo/currentpos", b, add_pm, request, Request.RequestType.POST, wrappedCallback, mAccount.getSecretToken());
        queueToWorkerThread(r);

		return r;
    }

	/**
	 * Always fetches the group's whole timeline: init is "2" and the date is the earliest
	 * timestamp.
	 */
	public Request receiveMessage(int request, RequestCallback callback, String group_id) {
		Bundle b = getBasicBundle();
		Request r;

		b.putString("group_id", group_id);
		b.putString("init", "2");
		b.putString("date", INITIALIZE_DATE); // 最初からすべて取得

        r = new Request("TalkRoom/timelinestep", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * With no message id, init is "1" and the earliest date is sent. Otherwise init is "3" and the
	 * message id itself goes in the date field.
	 */
	public Request receiveMessageByMessageId(int request, RequestCallback callback, String group_id, String message_id) {
		Bundle b = getBasicBundle();
		Request r;

		b.putString("group_id", group_id);
		if (null == message_id) {
			b.putString("init", "1");
			b.putString("date", INITIALIZE_DATE); // 最初からすべて取得
		} else {
			b.putString("init", "3");
			b.putString("date", message_id);
		}

        r = new Request("TalkRoom/timelinestep", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	public Request checkReadCount(int request, RequestCallback callback, String group_id) {
		Bundle b = getBasicBundle();
		Request r;

		b.putString("group_id", group_id);

        r = new Request("TalkRoom/timelineread", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * Returns null without sending when userId or callback is null; the target user goes under
	 * addid.
	 */
	public Request sendFriendRequest(int request, RequestCallback callback, String userId) {
		Bundle b;
		Request r = null;
		if(userId == null || callback == null)
			return r;
		b = getBasicBundle();
		b.putString("addid", userId);
        r = new Request("TalkFriend/frinedrequest", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * block chooses both the key and the endpoint: true sends addid to TalkFriend/block, and false
	 * sends delid to TalkFriend/delblock. A null userId or callback returns null without sending.
	 */
	public Request setBlockUser(int request, RequestCallback callback, String userId, boolean block) {
		Bundle b;
		Request r = null;
		if(userId == null || callback == null)
			return r;
		b = getBasicBundle();
		if(block) {
			b.putString("addid", userId);
		} else {
			b.putString("delid", userId);
		}
        String apiPath = block?"TalkFriend/block":"TalkFriend/delblock";
        r = new Request(apiPath, b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * The image is not put in the Bundle. It goes in a separate file map keyed by
	 * UPLOAD_IMAGE_NAME, passed to the Request constructor form that also takes files.
	 */
	public Request uploadGroupIcon(int request, RequestCallback callback, String groupId, Uri imageFile) {
		Account acc = mAccount;
		Bundle b = getBasicBundle();
		Request r;

		b.putString("group_id", groupId);
		HashMap<String, Uri> fileNames = new HashMap<String, Uri>();
		fileNames.put(UPLOAD_IMAGE_NAME, imageFile);

        r = new Request("TalkGroup/groupicon", b, request, Request.RequestType.POST, callback, acc.getSecretToken(), fileNames);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * Only the SHA-256 hash of the number is sent, under tel_hash. A countryCode of 0 means no
	 * country and leaves ccode out.
	 */
	public Request registrPhoneNumber(int request, RequestCallback callback, String tel, int countryCode) {
		Logger.i("regTalkUserTel( , , " + tel + ", code)");

		Bundle b;
        Request r;
		b = getBasicBundle();
		b.putString("tel_hash", Util.toSha256Hash(tel));
		if(countryCode != 0) {
			b.putInt("ccode", countryCode);
		}

        r = new Request("TalkUser/tel", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * Convenience overload that takes the user id, uuid and token from mAccount.
	 */
	public Request uploadAddressBook(int request, RequestCallback callback, List<SendAddress> sendAddressList) {
		return uploadAddressBook(request,
								 callback,
								 sendAddressList,
								 this.mAccount.getUserId(),
								 this.mAccount.getUuid(),
								 this.mAccount.getSecretToken());
	}

	/**
	 * Uses the given userId, uuid and secretToken instead of mAccount's; only the Context passed
	 * to execute still comes from mAccount.
	 */
	public Request uploadAddressBook(
			int request, RequestCallback callback, List<SendAddress> sendAddressList,
			String userId, String uuid, String secretToken) {
		Bundle b = new Bundle();

		b.putString("myid", userId);
		b.putString("tid", uuid);

		// Each entry becomes its country code, a colon and the hash of its phone number, and the
		// entries are joined by commas, so two entries give "c1:h1,c2:h2". The list must not be
		// empty, because cutting the trailing comma off an empty builder throws.
		StringBuilder sbHashList = new StringBuilder();
		for (SendAddress sendAddress : sendAddressList) {
			sbHashList.append(sendAddress.getCountryCode()).append(":").append(Util.toSha256Hash(sendAddress.getPhoneNumber())).append(",");
		}
		String sTempHashList = sbHashList.substring(0, sbHashList.length() - 1);

		b.putString("tel_hashes", sTempHashList);

        Request r = new Request("TalkAddress/upinternational", b, request, Request.RequestType.POST, callback, secretToken);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * A null or empty userId array returns null without sending. Otherwise the ids are
	 * comma-joined under member, and add chooses the add or delete endpoint.
	 */
	public Request setGeoDisplayUser(int request, RequestCallback callback, String[] userId, boolean add) {
		Bundle b;
		Request r = null;
		if (null == userId || 1 > userId.length) {
			return r;
		}
		b = getBasicBundle();
        b.putString("member", concatIds(userId));

        String apiPath = add? "TalkFriend/addgeodisplaytarget": "TalkFriend/deletegeodisplaytarget";

        r = new Request(apiPath, b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
    }
	/**
	 * Fetches the current display-target list, sending only the basic ids.
	 */
	public Request getGeoDisplayUser(int request, RequestCallback callback) {
		Bundle b;
		Request r = null;
		b = getBasicBundle();

        r = new Request("TalkFriend/getgeodisplaytargetlist", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * The flag goes under add_friend as "1" for true and "0" for false.
	 */
	public Request setAutoFriendAdd(int request, RequestCallback callback, boolean enable) {
		Account acc = mAccount;
		Bundle b = getBasicBundle();
		Request r;

		b.putString("add_friend", enable ? "1" : "0");
        r = new Request("TalkSetting/autoadd", b, request, Request.RequestType.POST, callback, acc.getSecretToken());
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * Same encoding as setAutoFriendAdd, but under add_me_auto and to a different endpoint.
	 */
	public Request setAutoFriendAddMe(int request, RequestCallback callback, boolean enable) {
		Account acc = mAccount;
		Bundle b = getBasicBundle();
		Request r;

		b.putString("add_me_auto", enable ? "1" : "0");

        r = new Request("TalkSetting/autoaddme", b, request, Request.RequestType.POST, callback, acc.getSecretToken());
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * Reads the app's gcm_app_version integer resource and sends it as GCMVer with the token. If
	 * that lookup throws NullPointerException, the callback's onException gets a null Response and
	 * null is returned without sending.
	 */
	public Request setGcmToken(int request, RequestCallback callback, String gcmToken) {
		int ver;
		Request r = null;
		try {
			ver = mAccount.getContext().getResources().getInteger(R.integer.gcm_app_version);
		} catch (NullPointerException e) {
			callback.onException(request, null);
			return r;
		}
		Bundle b = getBasicBundle();
        Logger.i("GCM Ver = " + ver+"\n"+"gcm token = " + gcmToken);

		b.putString("registrationid", gcmToken);
		b.putInt("GCMVer", ver);

        r = new Request("TalkUser/gcmtoken", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	public Request deleteAccount(int request, RequestCallback callback) {

		Account acc = mAccount;
		Bundle b = getBasicBundle();
		Request r;

        r = new Request("TalkUser/delete", b, request, Request.RequestType.POST, callback, acc.getSecretToken());
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * Both outcomes send requestid, and enable only chooses between the accept and reject
	 * endpoints.
	 */
	public Request replyFriendInvitation(int request, RequestCallback callback, String requestId, boolean enable) {
		Bundle b = getBasicBundle();
		Request r;

		b.putString("requestid", requestId);

		if(enable) {
            r = new Request("TalkFriend/acceptrequest", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		} else {
            r = new Request("TalkFriend/rejectrequest", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		}
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * Group counterpart of replyFriendInvitation, with the same requestid key and the same
	 * accept/reject choice.
	 */
	public Request replyGroupInvitation(int request, RequestCallback callback, String requestId, boolean enable) {
		Bundle b = getBasicBundle();
		Request r;

		b.putString("requestid", requestId);

		if (enable) {
            r = new Request("TalkGroup/acceptrequest", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		} else {
            r = new Request("TalkGroup/rejectrequest", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		}
		queueToWorkerThread(r);
		return r;
	}

	public Request dropOutTalkRoom(int request, RequestCallback callback, String groupId) {
		Bundle b = getBasicBundle();
		Request r;

		b.putString("group_id", groupId);

        r = new Request("TalkRoom/exit", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * Sends the reported contact's user id as tgtid and the free text as tgtrsn.
	 */
	public Request reportInappropriateUser(int request, RequestCallback callback, Contact contact, String reportMsg) {
		Bundle b = getBasicBundle();
		Request r;

		b.putString("tgtid", contact.getUserId());
		b.putString("tgtrsn", reportMsg);

        r = new Request("TalkUser/baduserreportmail", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	public Request getAccountStatus(int request, RequestCallback callback) {
		Bundle b = getBasicBundle();
		Request r;

		r = new Request("TalkUser/userlimitstatus", b, request, Request.RequestType.POST, callback, mAccount.getSecretToken());
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * Header-based call whose body is built fresh, without the basic ids: a fixed osType of
	 * Android and the given appVer.
	 */
	public Request startup(int request, RequestCallback callback, int appVersion) {
		Bundle header = getBasicHeader(2);
		Bundle b = new Bundle();
		b.putString("osType", "Android");
		b.putInt("appVer", appVersion);
		Request r = new Request(Request.ApisV2.GET_USER2_STARTUP, header, b, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * Sends only the identity header with a null body, so the server sees whichever uuid
	 * getBasicHeader found.
	 */
	public Request tempRegister(int request, RequestCallback callback) {
		Request r = new Request(Request.ApisV2.POST_USERTEMP2_REGISTER, getBasicHeader(2), null, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * Also sends only the header with a null body, to the PUT variant of the temporary-register
	 * endpoint.
	 */
	public Request convTempAccount(int request, RequestCallback callback) {
		Request r = new Request(Request.ApisV2.PUT_USERTEMP2_REGISTER, getBasicHeader(2), null, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * Chooses PUT_USER2_MYPROFILE when the header holds talk_uuid, and the temporary-account
	 * variant otherwise. For example, an account with only a temporary uuid gets talk_tuuid and
	 * therefore PUT_USERTEMP2_MYPROFILE.
	 */
	public Request updateProfile(int request, RequestCallback callback, Bundle profile) {
		Bundle header = getBasicHeader(2);

		Request.ApisV2.ApiV2define api = Request.ApisV2.PUT_USER2_MYPROFILE;
		if (false == header.containsKey("talk_uuid")) {
			api = Request.ApisV2.PUT_USERTEMP2_MYPROFILE;
		}

		// A thm Uri is removed from the profile and sent as a file under the same key, so it does
		// not also go out as a plain parameter. The caller's Bundle is changed in place.
		Uri thm = profile.getParcelable("thm");
		Request r;
		if(thm != null) {
			profile.remove("thm");
			HashMap<String, Uri> filesMap = new HashMap<String, Uri>();
			filesMap.put("thm", thm);
			r = new Request(api, header, profile, request, callback, filesMap);
		} else {
			r = new Request(api, header, profile, request, callback);
		}
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * The caller's geoSetting bundle is sent as the body unchanged, with no basic ids added.
	 */
	public Request updateGeosetting(int request, RequestCallback callback, Bundle geoSetting) {
		Request r = new Request(Request.ApisV2.PUT_USER2_GEOSETTING, getBasicHeader(2), geoSetting, request, callback);
		queueToWorkerThread(r);
		return r;
	}

	public Request getMyProfile(int request, RequestCallback callback) {
		Request r = new Request(Request.ApisV2.GET_USER2_MYPROFILE, getBasicHeader(2), null, request, callback);
		queueToWorkerThread(r);
		
		return r;
	}

	public Request getGeosetting(int request, RequestCallback callback) {
		Request r = new Request(Request.ApisV2.GET_USER2_GEOSETTING, getBasicHeader(2), null, request, callback);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * Body holds only the mail address and password; identity comes from the header alone.
	 */
	public Request checkFc2Id(int request, RequestCallback callback, String mailAddr, String pass) {
		Bundle header = getBasicHeader(2);
		Bundle b = new Bundle();
		b.putString("mailaddr", mailAddr);
		b.putString("password", pass);
		Request r = new Request(Request.ApisV2.GET_USER2_FC2IDCHECK, header, b, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * Uses the same talk_uuid test as updateProfile: a registered account gets PUT_USER2_FC2ID,
	 * and a temporary one gets POST_USERTEMP2_FC2ID.
	 */
	public Request assignFc2Id(int request, RequestCallback callback, String mailAddr, String password) {
		Bundle header = getBasicHeader(2);
		Bundle b = new Bundle();
		b.putString("mailaddr", mailAddr);
		b.putString("password", password);

		Request.ApisV2.ApiV2define api = Request.ApisV2.PUT_USER2_FC2ID;

		if (false == header.containsKey("talk_uuid")) {
			api = Request.ApisV2.POST_USERTEMP2_FC2ID;
		}

		Request r = new Request(api, header, b, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * Looks up a profile by uId, with identity carried only in the header.
	 */
	public Request getUserProfile(int request, RequestCallback callback, String uId) {
		Bundle header = getBasicHeader(2);
        Bundle b = new Bundle();
        b.putString("uId", uId);
		Request r = new Request(Request.ApisV2.GET_USER2_PROFILE, header, b, request, callback);
		queueToWorkerThread(r);

        return r;
	}

	/**
	 * Uses the same endpoint as getUserProfile but looks up by talkId, and also sends myid and
	 * tid.
	 */
	public Request getUserProfileByTalkId(int request, RequestCallback callback, String userId) {
		Bundle header = getBasicHeader(2);
        Bundle b = getBasicBundle();
        b.putString("talkId", userId);
		Request r = new Request(Request.ApisV2.GET_USER2_PROFILE, header, b, request, callback);
		queueToWorkerThread(r);

        return r;
	}

	/**
	 * Members are comma-joined under uIdMembers only when there are any. An icon goes in a file
	 * map under gImg; without one the map stays null and null is passed.
	 */
	public Request createGroup(int request, RequestCallback callback, String groupName, String[] members, Uri icon) {
		Bundle header = getBasicHeader(2);
		Bundle b = new Bundle();
		b.putString("gName", groupName);
		if(members != null && members.length > 0) {
			b.putString("uIdMembers", concatIds(members));
		}

		Map<String, Uri> filesMap = null;
		if(icon != null) {
			filesMap = new HashMap<String, Uri>();
			filesMap.put("gImg", icon);
		}

		Request r = new Request(Request.ApisV2.POST_ROOM2_CREATEGROUP, header, b, request, callback, filesMap);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * isMap is sent as "1" or "0" under isMapTalk, together with the partner's uId.
	 */
	public Request createTalkRoom(int request, RequestCallback callback, String userId, boolean isMap) {
		Bundle header = getBasicHeader(2);
		Bundle b = new Bundle();

		b.putString("isMapTalk", isMap ? "1" : "0");
		b.putString("uId", userId);

		Request r = new Request(Request.ApisV2.POST_ROOM2_CREATESINGLE, header, b, request, callback);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * There is no guard on members: concatIds returns an empty string for a null or empty array,
	 * so uIdMembers is then sent empty.
	 */
	public Request addGroupMembers(int request, RequestCallback callback, String groupId, String[] members) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		b.putString("gId", groupId);
		b.putString("uIdMembers", concatIds(members));
		Request r = new Request(Request.ApisV2.PUT_ROOM2_INVITEGROUP, header, b, request, callback);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * The text, image and location overloads all delegate to the full form with the other kinds of
	 * content set to null.
	 */
	public Request postMessage(int request, RequestCallback callback, String groupId, String text, LatLng realGps, LatLng offsetedGps) {
        return postMessage(request, callback, groupId, text, null, null, null, realGps, offsetedGps);
	}

	public Request postMessage(int request, RequestCallback callback, String groupId, Uri imageUri, LatLng realGps, LatLng offsetedGps) {
        return postMessage(request, callback, groupId, null, imageUri, null, null, realGps, offsetedGps);
	}
	/**
	 * The primitive coordinates are boxed so the full form can tell a supplied location, non-null,
	 * from no location.
	 */
	public Request postMessage(int request, RequestCallback callback, String groupId, double lat, double lng, LatLng realGps, LatLng offsetedGps) {
		return postMessage(request, callback, groupId, null, null, Double.valueOf(lat), Double.valueOf(lng), realGps, offsetedGps);
	}
	
	/**
	 * A message needs at least one of text, an image, or a complete lat/lng pair. The device GPS
	 * fields alone do not count, so a call with only realGps logs an error and returns null, and
	 * the callback is never called.
	 */
	public Request postMessage(int request, RequestCallback callback, String groupId, String text, Uri imageUri, Double lat, Double lng, LatLng realGps, LatLng offsetedGps) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		Map<String, Uri> filesMap = null;
		b.putString("gId", groupId);
		boolean havePostContent = false;
		if(text != null) {
			b.putString("tweetDt", text);
			havePostContent = true;
		}
		if(imageUri != null) {
			filesMap = new HashMap<String, Uri>();
			filesMap.put("img", imageUri);
			havePostContent = true;
		}
		// Both coordinates must be non-null; a lone latitude or longitude is dropped and does not
		// count as content.
		if(lat != null && lng != null) {
			b.putString("lat", lat.toString());
			b.putString("lng", lng.toString());
			havePostContent = true;
		}
		// Device positions are attached only when the account's GPS auto flag is on, and each pair
		// is optional on its own. They use the same latTrue/lngTrue and latitude/longitude keys as
		// sendMyCurrentLocationImpl.
		if (this.mAccount.getGpsAuto()) {
		    if (null != realGps) {
	            b.putString("latTrue", Double.valueOf(realGps.latitude).toString());
	            b.putString("lngTrue", Double.valueOf(realGps.longitude).toString());
		    }
		    
		    if (null != offsetedGps) {
	            b.putString("latitude", Double.valueOf(offsetedGps.latitude).toString());
	            b.putString("longitude", Double.valueOf(offsetedGps.longitude).toString());
		    }
		}

		Request r;
		// The check runs after both bundles are built, so returning here just drops them and
		// nothing is queued.
		if(!havePostContent) {
			Logger.e("  No Message Content");
			return null;
		}
		
		r = new Request(Request.ApisV2.POST_ROOM2_TALK, header, b, request, callback, filesMap);
		queueToWorkerThread(r);
		return r;
	}
	
	/**
	 * productStore is the fixed literal google2, and putPurchase sends the same value.
	 */
	public Request getProductList(int request, RequestCallback callback) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		b.putString("productStore", "google2");
		Request r = new Request(Request.ApisV2.GET_POINT2_PRODUCTLIST, header, b, request, callback);
		queueToWorkerThread(r);
		return r;
	}
	
	/**
	 * info and signature are packed into one JSON object, {"info":...,"signature":...}, sent as
	 * the receiptData string. The Request is built and queued inside the try, so a JSONException
	 * leaves r null: null is returned and the callback is not called.
	 */
	public Request putPurchase(int request, RequestCallback callback, String info, String signature) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		b.putString("productStore", "google2");
		Request r = null;

		JSONObject json = new JSONObject();
		try {
			json.put("info", info);
			json.put("signature", signature);
			b.putString("receiptData", json.toString());
			r = new Request(Request.ApisV2.PUT_POINT2_PURCHASE, header, b, request, callback);
			queueToWorkerThread(r);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return r;
	}
	
	public Request getPointTags(int request, RequestCallback callback) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		Request r = new Request(Request.ApisV2.GET_POINT2_POINTTAGLIST, header, b, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	public Request getTalkRoomList(int request, RequestCallback callback) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		Request r = new Request(Request.ApisV2.GET_ROOM2_INFOGROUP, header, b, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	public Request getGroupDetails(int request, RequestCallback callback, String gId) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		b.putString("gId", gId);
		Request r = new Request(Request.ApisV2.GET_ROOM2_INFOGROUPONE, header, b, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * bpKey goes under key along with the basic ids.
	 */
	public Request getBlogPartsUserProfile(int request, RequestCallback callback, String bpKey) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		b.putString("key", bpKey);
		Request r = new Request(Request.ApisV2.GET_BLOGPARTS2_PROFILE, header, b, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * The booleans are sent as ints, 1 or 0, under showStatus and disabled, and zoom is passed
	 * unchanged. The body has no basic ids.
	 */
	public Request registerBlogpartsSetting(int request, RequestCallback callback, String siteUrl, int zoom, boolean showStatus, boolean disable) {
		Bundle header = getBasicHeader(2);
		Bundle b = new Bundle();
		b.putString("siteUrl", siteUrl);
		b.putInt("zoom", zoom);
		b.putInt("showStatus", showStatus ? 1 : 0);
		b.putInt("disabled", disable ? 1 : 0);

		Request r = new Request(Request.ApisV2.POST_BLOGPARTS2_SETTING, header, b, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * The caller's setting bundle is sent unchanged as the body.
	 */
	public Request updateBlogpartsSetting(int request, RequestCallback callback, Bundle setting) {
		Request r = new Request(Request.ApisV2.PUT_BLOGPARTS2_SETTING, getBasicHeader(2), setting, request, callback);
		queueToWorkerThread(r);
		return r;
	}
	
	public Request getBlogpartsSetting(int request, RequestCallback callback) {
		Request r = new Request(Request.ApisV2.GET_BLOGPARTS2_SETTING, getBasicHeader(2), null, request, callback);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * Uses the same key parameter as getBlogPartsUserProfile, sent to the delete endpoint.
	 */
	public Request deleteBlogpartsSetting(int request, RequestCallback callback, String bpKey) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		b.putString("key", bpKey);
		Request r = new Request(Request.ApisV2.DELETE_BLOGPARTS2_SETTING, header, b, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	public Request getWebsiteMapCategoryMaster(int request, RequestCallback callback) {
		Request r = new Request(Request.ApisV2.GET_WEBSITEMAP2_CATEGORY_MASTER, getBasicHeader(2), null, request, callback);
		queueToWorkerThread(r);

		return r;
	}

	public Request getWebsiteMapSetting(int request, RequestCallback callback) {
		Request r = new Request(Request.ApisV2.GET_WEBSITEMAP2_SETTING, getBasicHeader(2), null, request, callback);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * The setting bundle is sent as given; identity travels only in the header.
	 */
	public Request registerWebsiteMapSetting(int request, RequestCallback callback, Bundle setting) {
		Request r = new Request(Request.ApisV2.POST_WEBSITEMAP2_SETTING,
								getBasicHeader(2),
								setting,
								request,
								callback);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * When an icon is given it is attached as the file thm, and setting is sent as the body
	 * unchanged.
	 */
	public Request updateWebsiteMapSetting(int request, RequestCallback callback, Bundle setting, Uri icon) {
		Bundle header = getBasicHeader(2);
		Map<String, Uri> filesMap = null;

		if (null != icon) {
			filesMap = new HashMap<String, Uri>();
			filesMap.put("thm", icon);
		}
		Request r = new Request(Request.ApisV2.PUT_WEBSITEMAP2_SETTING,
								header,
								setting,
								request,
								callback,
								filesMap);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * The numeric id is sent as decimal text under wsId, so 42 becomes "42".
	 */
	public Request deleteWebsiteMapSetting(int request, RequestCallback callback, int id) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		b.putString("wsId", Integer.toString(id));
		Request r = new Request(Request.ApisV2.DELETE_WEBSITEMAP2_SETTING,
								header,
								b,
								request,
								callback);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * The caller's bundle is the whole body; no basic ids are added.
	 */
	public Request getWebsiteMapGeocluster(int request, RequestCallback callback, Bundle bundle) {
		Request r = new Request(Request.ApisV2.GET_WEBSITEMAP2_GEOCLUSTER,
								getBasicHeader(2),
								bundle,
								request,
								callback
								);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * Passes -1, which leaves out the category filter.
	 */
	public Request getWebsiteMapGeohexSitelist(int request, RequestCallback callback, List<String> hexKeyList, int num) {
		return getWebsiteMapGeohexSitelist(request, callback, hexKeyList, num, -1);
	}

	/**
	 * A categoryId of -1 means no wscId parameter. Any other value, including other negative
	 * numbers, is sent. num goes under limit as an int.
	 */
	public Request getWebsiteMapGeohexSitelist(int request, RequestCallback callback, List<String> hexKeyList, int num, int categoryId) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		if (-1 != categoryId) {
			b.putString("wscId", Integer.toString(categoryId));
		}
		// Same comma join as getGeoHexUsers but under hexkey; an empty list makes substring throw
		// before any request is made.
		StringBuilder sb = new StringBuilder();
		for (String key : hexKeyList) {
			sb.append(key).append(",");
		}
		b.putString("hexkey", sb.substring(0,sb.length()-1));
		b.putInt("limit", num);
		Request r = new Request(Request.ApisV2.GET_WEBSITEMAP2_GEOHEX_SITELIST,
				header,
				b,
				request,
				callback
				);
		queueToWorkerThread(r);
		return r;
	}

	/**
	 * requestUserNum is sent as an int under limit.
	 */
	public Request getRandomUserList(int request, RequestCallback callback, int requestUserNum) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		b.putInt("limit", requestUserNum);
		Request r = new Request(Request.ApisV2.POST_TALKUSER_RANDOM_USERLIST,
								header,
								b,
								request,
								callback);
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * Kind of text checked by checkUserInputText. value is the string sent as type, and for each
	 * constant it equals the constant's name.
	 */
	public enum NgWordCheckType {
		NAME("NAME"),
		PROFILE("PROFILE"),
		MESSAGE("MESSAGE"),
		;

		public final String value;

		private NgWordCheckType(String t) { value = t; }
	}
	/**
	 * Sends type.value under type and the text under txt. A null type throws NullPointerException
	 * when value is read, before anything is queued.
	 */
	public Request checkUserInputText(int request, RequestCallback callback, NgWordCheckType type, String targetString) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		b.putString("type", type.value);
		b.putString("txt", targetString);
		Request r = new Request(Request.ApisV2.POST_COMMON2_TEXTCHECK,
								header,
								b,
								request,
								callback);
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * roomId goes under gId and startMsgId under startId.
	 */
	public Request deleteLogInTalkroom(int request, RequestCallback callback, String roomId, String startMsgId) {
		Bundle header = getBasicHeader(2);
		Bundle b = getBasicBundle();
		b.putString("gId", roomId);
		b.putString("startId", startMsgId);
		Request r = new Request(Request.ApisV2.PUT_ROOM2_UPDATE_STARTID_OF_TIMELINE,
								header,
								b,
								request,
								callback);
		queueToWorkerThread(r);

		return r;
	}

	/**
	 * Joins the ids with commas: {"a","b","c"} gives "a,b,c", and a single id gives itself. Null
	 * or zero-length input returns the empty string, so the trailing-comma cut never runs on an
	 * empty builder. A null element is appended as the text null.
	 */
	private String concatIds(String ...ids) {
		if (null == ids || 0 == ids.length) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			sb.append(id).append(",");
		}
		String retStr = sb.substring(0,sb.length()-1);
		return retStr;
	}

	/**
	 * Every request this class sends goes through here and is started with mAccount's Context,
	 * whichever account's ids are in its body.
	 */
	private void queueToWorkerThread (Request r) {
        r.execute(mAccount.getContext());
    }
}
