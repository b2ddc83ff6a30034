/*
 * The service takes a position passed as integer micro-degree extras, checks the shared account,
 * and uploads either the true position alone or the true position plus a shifted public position.
 * Which of the two is sent depends on the account's map privacy policy and its rejected areas. The
 * shifted point is a random offset within the configured accuracy; it is kept in preferences and
 * reused for 24 hours. When no usable offset exists, a fallback uses the crossing of the line from
 * the last sent point with a square around the rejected area. The two position fields are set in
 * onStartCommand and read back in onCallFinished, which records what was sent on the shared
 * account. The service stops itself on bad input, when the request is refused, and at the end of
 * both callbacks.
 */
package us.fc2.talk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.talk.data.RejectedArea;
import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;

/**
 * 位置情報送信サービス
 */
public class LocationUploadService extends Service implements RequestCallback {
    /** リクエストID : 位置情報送信 */
    private static final int REQUEST_SET_MY_LOCATION = 1;

    /**
     * Both extras hold degrees multiplied by 1,000,000 as int; for example 35681236 becomes
     * 35.681236 degrees in onStartCommand.
     */
    public static final String EXTRA_LATITUDE_E6 = "latitude_e6";
    public static final String EXTRA_LONGITUDE_E6 = "longitude_e6";
    /** 有効期限 (24h) */
    public static final long EXPIRE_LOCATION_DATE = 24 * 3600 * 1000l;

    /**
     * Set to the shifted public point chosen in onStartCommand, or null when none was chosen;
     * onCallFinished uses it to decide whether the shifted-location time and position are updated.
     */
    private LatLng mSendShiftLocation = null; // 保存用にインスタンス変数化
    /**
     * The unshifted point from the last start, recorded on the account by onCallFinished after an
     * OK response.
     */
    private LatLng mSendTrueLocation = null; // 保存用にインスタンス変数化

    public LocationUploadService() {
        super();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only through startService.
        return null;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns 0 without calling stopSelf, unlike the other early exits.
        if (intent == null) {
            // Intentが無い場合は何もしない
            return 0;
        }

        Bundle bundle = intent.getExtras();
        // Both the latitude and the longitude key must be present; if either is missing, the
        // service stops.
        if(bundle == null ||
                !(bundle.containsKey(EXTRA_LATITUDE_E6) && bundle.containsKey(EXTRA_LONGITUDE_E6))){
            // クライアントが位置情報を付加していない場合、停止する。
            abortService();
            Logger.e("  Location upload service aborted. because extras not contain latitude or longitude.");
            return super.onStartCommand(intent, flags, startId);
        }

        final Account account = Fc2Talk.account;
        // ApiCaller is built from this account, so the uuid, user id and secret token must all be
        // set.
        if(account == null ||
                account.getUuid() == null || account.getUserId() == null || account.getSecretToken() == null){
            // アカウントが設定されていない場合
            abortService();
            Logger.e("  Location upload service aborted. because account not set.");
            return super.onStartCommand(intent, flags, startId);
        }

        // The accuracy in meters is stored as a string and parsed; a stored value that is not an
        // integer makes parseInt throw NumberFormatException, which is not caught here.
        PreferenceProvider pp = new PreferenceProvider(getApplicationContext(), 
                "account");
        // 送信する位置情報の補正精度をメートル単位で取得する
        int accuracy = Integer.parseInt(pp.readString(
                R.string.pref_key_gps_accuracy, getString(R.string.pref_default_gps_accuracy)));
        // getInt is safe here because both keys were checked above; integer division by 1E6 yields
        // double degrees.
        double latitude = bundle.getInt(EXTRA_LATITUDE_E6) / 1E6;
        double longitude = bundle.getInt(EXTRA_LONGITUDE_E6) / 1E6;
        // 保存用にインスタンス変数化
        mSendTrueLocation = new LatLng(latitude, longitude);
        // 位置情報をサーバーに送信する
        try {
            // A RejectedExecutionException from any call in this block stops the service; no
            // callback then arrives for this start.
            ApiCaller api = new ApiCaller(account);
            String policy = account.getMapPrivacyPolicy();

            // With policy "none" only the true location is sent, and mSendShiftLocation is not
            // assigned in this branch.
            if ("none".equals(policy)) {
                // 公開
                api.sendMyCurrentTrueLocation(REQUEST_SET_MY_LOCATION, this, mSendTrueLocation);
            } else {
                // 自分の位置と拒否位置を比較
                RejectedArea[] rejectedAreasList = account.getGpsRejectArea();
                // If the true position lies in a rejected area, no shift is tried.
                if (!isLocationSafe(mSendTrueLocation, rejectedAreasList)) {
                    // 自分の位置が拒否位置にある場合
                    mSendShiftLocation = null;
                } else {
                    // 位置を補正する
                        LatLng safeLocation = getFoolLocation(getApplicationContext(), 
                                mSendTrueLocation, accuracy);

                        // The shifted point is checked again, because a random offset can move it
                        // into a rejected area.
                        if (!isLocationSafe(safeLocation, rejectedAreasList)) {
                            // 補正に失敗した場合
                            mSendShiftLocation = null;
                        } else {
                            // 補正に成功した場合
                            mSendShiftLocation = safeLocation;
                        }
                }

                if (mSendShiftLocation == null) {
                    // This fallback runs only when the account's shift-creation time equals its
                    // last-update time; it then starts the line at the previously sent shifted
                    // location.
                    if (account.getLastLocationShiftCreate() == account.getLastLocationUpdate()) {
                        // 前回の位置情報が更新された際に位置調整していた場合
                        // 前回送信した位置を取得
                        LatLng lastSentLocation = account.getSentLocation();
                        // 拒否エリアとの交点を取得
                        mSendShiftLocation = getIntersectRejectAreaLocation(getApplicationContext(), 
                                lastSentLocation, mSendTrueLocation);
                    }
                }

                // Still null here means no shifted point could be produced, so only the true
                // location goes to the server.
                if (mSendShiftLocation == null) {
                    // 公開しない
                    api.sendMyCurrentTrueLocation(REQUEST_SET_MY_LOCATION, this, mSendTrueLocation);
                } else {
                    // 公開する
                    api.sendMyCurrentLocation(REQUEST_SET_MY_LOCATION, this, mSendTrueLocation,
                            mSendShiftLocation);
                }
            }
        } catch (RejectedExecutionException e) {
            // 通信が行えない場合、何もせずに終了
            abortService();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * (非 Javadoc)
     * 
     * @see us.fc2.talk.api.v1.RequestCallback#onCallFinished(int, us.fc2.talk.api.v1.Response)
     */
    @Override
    public void onCallFinished(int requestCode, Response response) {
        if (response != null) {
            Logger.d(response.toString());
            // Only an "OK" status updates the account; any other status just stops the service.
            if (response.getStatus().equals("OK")) {
                Account a = Fc2Talk.account;
                long lastTime = a.getLastLocationUpdate();
                long currentTime = System.currentTimeMillis();
                // A lastTime of 0 means no earlier shifted upload was recorded, so no interval is
                // sent; the interval is in milliseconds.
                if (lastTime != 0) {
                    long interval = currentTime - lastTime;
                    // 位置情報更新間隔を Analyticsに送信する
                    Fc2Talk.getTracker(Fc2Talk.TrackerName.APP_TRACKER).send(
                            new HitBuilders.TimingBuilder(
                                    "Location Update Interval", "Geo/currentpos", interval)
                            .build());
                }
                // 最終更新日時を保存する.
                a.setLastTrueLocationUpdate(currentTime);
                // The true position and its time are recorded on every OK response.
                a.setSentTrueLocation(mSendTrueLocation);

                // lastLocationUpdate changes only when a shifted point was sent, so it keeps the
                // time of the last shifted upload.
                if (mSendShiftLocation != null) {
                    a.setLastLocationUpdate(currentTime);
                    a.setSentLocation(mSendShiftLocation);
                }
            }
        }
        // The service stops whether or not the response was OK or present.
        abortService();
    }

    /*
     * (非 Javadoc)
     * 
     * @see us.fc2.talk.api.v1.RequestCallback#onException(int, us.fc2.talk.api.v1.Response)
     */
    @Override
    public void onException(int requestCode, Response res) {
        // Delegates to the Exception overload, which prints the stack trace and stops the service.
        onException(res.getException());
    }

    /**
     * 例外を出力してサービスを終了する
     */
    public void onException(Exception e) {
        e.printStackTrace();
        abortService();
    }

    /**
     * サービスを終了する
     */
    private void abortService() {
        // stopSelf() without a start id stops the service even if later start requests are still
        // pending.
        stopSelf();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("+ onDestroy()");
    }

    /**
     * 位置情報が拒否エリア内かチェックします。
     *
     * @param pos
     *            現在地
     * @param rejectedAreasList
     *            拒否エリアの配列
     * @return 現在地が拒否エリア内の時 false の場合 true を返します。
     */
    public static boolean isLocationSafe(LatLng pos, RejectedArea[] rejectedAreasList) {
        // A null position or a null area array counts as safe; null entries are skipped, and the
        // first area that contains the point makes the result false.
        boolean safe = true;
        if (pos != null && rejectedAreasList != null) {
            // Location オブジェクトに変換
            Location currentLocation = new Location("");
            currentLocation.setLatitude(pos.latitude);
            currentLocation.setLongitude(pos.longitude);

            for (RejectedArea r : rejectedAreasList) {
                if (r != null) {
                    if (r.contains(currentLocation)) {
                        safe = false;
                        break;
                    }
                }
            }
        }
        return safe;
    }

    /**
     * 位置情報が拒否エリア内かチェックします。
     * 
     * @param location
     *            現在地
     * @param rejectedAreasList
     *            拒否エリアの配列
     * @return 現在地が拒否エリア内の時 false の場合 true を返します。
     */
    public static boolean isLocationSafe(Location location, RejectedArea[] rejectedAreasList) {
        // This overload calls contains on every element without a null check, so the array must
        // not hold null entries.
        boolean safe = true;
        if (location != null && rejectedAreasList != null) {
            for (RejectedArea r : rejectedAreasList) {
                if (r.contains(location)) {
                    safe = false;
                    break;
                }
            }
        }
        return safe;
    }

    /**
     * 現在地が拒否エリア内の場合、拒否エリアをリストにして返します。
     *
     * @param loc
     *            現在地
     * @param rejectedAreasList
     *            拒否エリアの配列
     * @return 現在地が含まれるエリアのリスト
     */
    public static ArrayList<RejectedArea> getContainRejectedArea(LatLng loc,
            RejectedArea[] rejectedAreasList) {
        // Returns null when either argument is null, and an empty list when no area contains the
        // point; every containing area is collected, not only the first.
        ArrayList<RejectedArea> r = null;
        if (loc != null && rejectedAreasList != null) {
            r = new ArrayList<RejectedArea>();
            // Location オブジェクトに変換
            Location currentLocation = new Location("");
            currentLocation.setLatitude(loc.latitude);
            currentLocation.setLongitude(loc.longitude);

            for (RejectedArea area : rejectedAreasList) {
                if (area != null) {
                    if (area.contains(currentLocation)) {
                        r.add(area);
                    }
                }
            }
        }
        return r;
    }

    /**
     * 現在地をニセの現在地に置き換え、その位置を返します。
     * 
     * @param truePos
     *            現在地
     * @param accuracy
     *            位置情報の補正精度
     * @return ニセの位置情報を返します。
     */
    public static LatLng getFoolLocation(Context context, LatLng truePos, int accuracy) {
        // 指定 m以内でランダムな位置を取得

        if (accuracy != 0) {
            // 前回の補正値取得
            PreferenceProvider pp = new PreferenceProvider(context);
            // A different accuracy, or none stored yet (default -1), clears the saved offset so
            // that a new one is drawn below.
            if (pp.readInt(R.string.pref_key_location_shift_meter_last, -1) != accuracy) {
                pp.clear(R.string.pref_key_location_shift_x);
                pp.clear(R.string.pref_key_location_shift_y);
                pp.clear(R.string.pref_key_location_shift_created);
            }

            double lat = truePos.latitude;
            double lng = truePos.longitude;

            // A creation time of 0 means there is no saved offset; a saved offset is reused only
            // when it is younger than EXPIRE_LOCATION_DATE.
            long shiftCreate = pp.readLong(R.string.pref_key_location_shift_created, 0);
            long available = System.currentTimeMillis() - shiftCreate;
            if (0 < shiftCreate && available < EXPIRE_LOCATION_DATE) {
                // 前回の補正値が存在するとき
                double sX = pp.readFloat(R.string.pref_key_location_shift_x);
                double sY = pp.readFloat(R.string.pref_key_location_shift_y);
                Logger.d("  shift(" + sX + ", " + sY + ")");

                lat += sX;
                lng += sY;
                truePos = new LatLng(lat, lng);
            } else {
                // 初回
                // 緯度による距離の計算
                float[] resultLat = new float[1];
                // These calls give the length in meters of one degree of latitude and of longitude
                // at this point, for converting accuracy meters into degrees.
                Location.distanceBetween(lat, lng, lat + 1, lng, resultLat);
                // 経度による距離の計算
                float[] resultLng = new float[1];
                Location.distanceBetween(lat, lng, lat, lng + 1, resultLng);

                // 大きい方を基準に補正データを作成
                double rad = accuracy / Math.max(resultLat[0], resultLng[0]);
                // radの0.5～1.0の範囲でランダムな距離
                double distance = rad * 0.5 + rad * 0.5 * Math.random();
                // For example, accuracy 1000 with about 111,000 m per degree gives a rad near
                // 0.009 degrees, a distance between about 0.0045 and 0.009, and a random direction
                // from 0 to 360 degrees.
                double theta = Math.toRadians(360 * Math.random());

                // Math.cos 角度(ラジアン値)の余弦を返します。
                double shiftX = distance * Math.cos(theta);
                // Math.sin 角度(ラジアン値)の正弦を返します。
                double shiftY = distance * Math.sin(theta);

                // The offset, the accuracy it was made for and its creation time are saved
                // together, so later calls within 24 hours reuse the same shift.
                pp.writeFloat(R.string.pref_key_location_shift_x, (float) shiftX);
                pp.writeFloat(R.string.pref_key_location_shift_y, (float) shiftY);
                pp.writeInt(R.string.pref_key_location_shift_meter_last, accuracy);
                pp.writeLong(R.string.pref_key_location_shift_created, System.currentTimeMillis());

                Logger.d("  shift(" + shiftX + ", " + shiftY + ")");

                // 位置の補正
                lat += shiftX;
                lng += shiftY;
                truePos = new LatLng(lat, lng);
            }
        }
        // With an accuracy of 0, the input position is returned unchanged.
        return truePos;
    }

    /**
     * 「安全な」位置情報(=補正されたニセのデータ)を返します。
     * @param truePos 現在地
     * @return
     *        null = 現在地または補正後の位置が拒否エリア内のため送信できない
     *        補正後の位置
     */
    public static LatLng getSafeLocation(Context context, LatLng truePos) {
        // This takes its accuracy from account.getGpsAccuracy rather than the preference read in
        // onStartCommand; it returns null if either the true or the shifted point is in a rejected
        // area.
        RejectedArea[] rejectedAreasList = Fc2Talk.account.getGpsRejectArea();
        if (!isLocationSafe(truePos, rejectedAreasList)) {
            // 現在地が拒否エリア内の場合
            return null;
        }

        int accuracy = Integer.parseInt(Fc2Talk.account.getGpsAccuracy());
        LatLng correct = getFoolLocation(context, truePos, accuracy);

        if (!isLocationSafe(correct, rejectedAreasList)) {
            // 補正後の位置が拒否エリア内の場合
            return null;
        }

        return correct;
    }

    /**
     * 旧補正位置と現在の位置を結ぶ線と、現在の位置を含む拒否エリアの境界との交点のうち、
     * 他の拒否エリアにかからない最初のものを補正データとして保存して返す。
     * @param oldShiftPos
     *            旧補正位置
     * @param currentPos
     *            現在の位置
     * @return 現在の位置と旧補正位置を結ぶ線と境界上の交点。
     *         見つからない場合は null を返す。
     */
    public static LatLng getIntersectRejectAreaLocation(Context context,
            LatLng oldShiftPos, LatLng currentPos) {
        Account acc = Fc2Talk.account;
        RejectedArea[] rejectedAreasList = acc.getGpsRejectArea();
        // Only the areas that contain the current position are used to build the boundary squares.
        ArrayList<RejectedArea> intersectedArea = getContainRejectedArea(currentPos,
                rejectedAreasList);

        // A start point equal to the end point would give a zero-length segment, whose delta in
        // getIntersectLineToLine is 0.
        if (intersectedArea != null && intersectedArea.size() > 0
                && oldShiftPos != null
                // 前回と今回が同じ場合は交点を求められない
                && (oldShiftPos.latitude != currentPos.latitude ||
                oldShiftPos.longitude != currentPos.longitude)) {
            // 交点を求める
            float[] resultLat = new float[1];
            float[] resultLng = new float[1];
            double lat = 0.0, lng = 0.0, radius = 0.0;
            for (RejectedArea rArea : intersectedArea) {
                if (rArea != null) {
                    lat = rArea.getLatitude();
                    lng = rArea.getLongitude();

                    radius = rArea.getRadius();
                    // 緯度による距離の計算
                    Location.distanceBetween(lat, lng, lat + 1, lng, resultLat);
                    // 経度による距離の計算
                    Location.distanceBetween(lat, lng, lat, lng + 1, resultLng);
                    // The radius in meters is converted into degree half-widths, giving a square
                    // around the area center with pt1 at the minimum corner and pt2 at the maximum
                    // corner.
                    double rLat = radius / resultLat[0];
                    double rLng = radius / resultLng[0];

                    LatLng pt1 = new LatLng(lat - rLat, lng - rLng);
                    LatLng pt2 = new LatLng(lat + rLat, lng + rLng);
                    // The old shifted point is the start and the current position is the end of
                    // the segment.
                    LatLng intersectPt = getIntersectLineToRect(oldShiftPos, currentPos, pt1, pt2);
                    if (intersectPt != null) {
                        if (isLocationSafe(intersectPt, rejectedAreasList)) {
                            // 他の拒否範囲にかからなければ
                            // 補正データとして作成する
                            PreferenceProvider pp = new PreferenceProvider(context);
                            // The offset is saved relative to the current position, and meter_last
                            // is set to the truncated radius; if that differs from the accuracy
                            // later given to getFoolLocation, the saved offset is cleared there.
                            pp.writeFloat(R.string.pref_key_location_shift_x,
                                    (float) (intersectPt.latitude - currentPos.latitude));
                            pp.writeFloat(R.string.pref_key_location_shift_y,
                                    (float) (intersectPt.longitude - currentPos.longitude));
                            pp.writeInt(R.string.pref_key_location_shift_meter_last, (int) radius);
                            pp.writeLong(R.string.pref_key_location_shift_created, System.currentTimeMillis());
                            return intersectPt;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 矩形と交わる線分の交点を算出します。
     * @param startPt 端点1
     * @param endPt 端点2
     * @param pt1 矩形1
     * @param pt2 矩形2
     * @return 端点1が矩形内ならその点、端点2が矩形内なら辺との交点を返す。交点なければnullを返す。
     */
    public static LatLng getIntersectLineToRect(LatLng startPt, LatLng endPt, LatLng pt1, LatLng pt2) {
        // The bounds assume pt1 is less than or equal to pt2 in both coordinates; a start point on
        // the edge counts as inside and is returned as is.
        if (pt1.latitude <= startPt.latitude && startPt.latitude <= pt2.latitude
                && pt1.longitude <= startPt.longitude && startPt.longitude <= pt2.longitude) {
            // 線分の始点が矩形内にある場合は始点を返す
            return startPt;
        } else if (pt1.latitude <= endPt.latitude && endPt.latitude <= pt2.latitude
                && pt1.longitude <= endPt.longitude && endPt.longitude <= pt2.longitude) {
            // 線分の終点が矩形内にある場合
            LatLng intersectPt = null;

            // pt3 and pt4 are the other two corners; the edges are tested in the order pt1-pt3,
            // pt1-pt4, pt2-pt3, pt2-pt4, and the first hit is returned.
            LatLng pt3 = new LatLng(pt2.latitude, pt1.longitude);
            intersectPt = getIntersectLineToLine(startPt, endPt, pt1, pt3);
            if (intersectPt != null) {
                return intersectPt;
            }
            LatLng pt4 = new LatLng(pt1.latitude, pt2.longitude);
            intersectPt = getIntersectLineToLine(startPt, endPt, pt1, pt4);
            if (intersectPt != null) {
                return intersectPt;
            }

            intersectPt = getIntersectLineToLine(startPt, endPt, pt2, pt3);
            if (intersectPt != null) {
                return intersectPt;
            }

            intersectPt = getIntersectLineToLine(startPt, endPt, pt2, pt4);
            if (intersectPt != null) {
                return intersectPt;
            }
        }
        // Also reached when neither endpoint is inside the rectangle, even if the segment crosses
        // it.
        return null;
    }

    /**
     * ２つの線分の交点を返す。ただし２線分が交わらない場合はnull
     * 
     * @param startLine0
     *            線分０始点
     * @param endLine0
     *            線分０終点
     * @param startLine1
     *            線分１始点
     * @param endLine1
     *            線分１終点
     * @return 交点
     */
    public static LatLng getIntersectLineToLine(LatLng startLine0, LatLng endLine0, LatLng startLine1, LatLng endLine1) {
        // delta is the cross product of the two direction vectors; it is 0 when the segments are
        // parallel or either one has zero length.
        double delta = (endLine0.latitude - startLine0.latitude)
                * (endLine1.longitude - startLine1.longitude)
                - (endLine0.longitude - startLine0.longitude)
                * (endLine1.latitude - startLine1.latitude);

        if (delta == 0) {
            // 平行の場合もこの処理を通る。
            return null; // 交わらない限定
        }

        // 媒介変数 t (線分０上), u (線分１上) を求める
        LatLng distanceStartLine = new LatLng(
                startLine1.latitude - startLine0.latitude,
                startLine1.longitude - startLine0.longitude);
        // t is the position along segment 0 and u the position along segment 1. For segments
        // (0,0)-(2,2) and (0,2)-(2,0): delta is -8, t = -4 / -8 = 0.5 and u = 0.5.
        double t = (distanceStartLine.latitude * (endLine1.longitude - startLine1.longitude)
                - distanceStartLine.longitude * (endLine1.latitude - startLine1.latitude)) / delta;
        double u = (distanceStartLine.latitude * (endLine0.longitude - startLine0.longitude)
                - distanceStartLine.longitude * (endLine0.latitude - startLine0.latitude)) / delta;

        // 交点が線分０上にない場合
        if (t < 0 || t > 1) {
            return null;
        }

        // 交点が線分１上にない場合
        if (u < 0 || u > 1) {
            return null;
        }

        // Continuing that example gives the point (1,1); values t and u of exactly 0 or 1 are
        // accepted, so touching endpoints count as crossings.
        double lat = startLine0.latitude + t * (endLine0.latitude - startLine0.latitude);
        double lng = startLine0.longitude + t * (endLine0.longitude - startLine0.longitude);
        return new LatLng(lat, lng);
    }
}
