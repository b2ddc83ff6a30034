/*
 * Builds map marker bitmaps for users and extends Volley's ImageLoader. The constructor decodes
 * the sign and pin drawables and scales every size by the given factor. It then pre-renders
 * overlay bitmaps: one for the account owner, plus one per sex for other users and one per sex for
 * friends. Each overlay holds a pin, a sex sign and, for friends and the owner, a heart or circle
 * sign. The createMarker methods paint a user picture, or the placeholder picture, onto a blank
 * bitmap of the overlay's size and draw the matching overlay on top. Positions are worked out in a
 * centred coordinate system with y pointing upward, and two helpers convert them to canvas
 * coordinates.
 */
package us.fc2.talk.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;

public class UserMarkerLoader extends ImageLoader {
    /**
     * Each constant's number is its index into mSexSign, mUserFormat and mFriendUserFormat and
     * also the sex code that getSexType maps from. The numbers must stay within 0 to 2 because
     * mSexSign has exactly three slots.
     */
    public enum SexType {
        PRIVATE(0),
        MALE(1),
        FEMALE(2);

        final int mNum;

        SexType(int type) {
            mNum = type;
        }

        int toInteger() {
            return mNum;
        }
    }

    public enum ContactType {
        MINE,       // me
        FRIENDS,    // friends
        OTHERS,     // other users
    }

    /**
     * This multiplier applies only to the placeholder picture: in a 50-pixel icon slot, the
     * placeholder is drawn 57 pixels wide.
     */
    private final float DEFAULT_ICON_SCALE = 1.14f;

    private final int mMarkerIconFloatingHeight;
    private final int mMarkerIconSize;
    private final int mSexSignWidth;

    private final int mFriendIconSize;
    private final int mFriendIconFloatingSize; // for FC2 talk friend. the shape of heart

    private final int mPinWidth;        // the width of map pin icon

    private final float mMarkerScale;
    private final Bitmap mDefaultUserIcon;
    private final Bitmap[] mSexSign;
    private final Bitmap mMineSign;      // circle
    private final Bitmap mFriendSign;    // heart
    private final Bitmap mUserPin;       // map pin
    private final Bitmap mMyPin;

    /**
     * Pre-rendered overlays, all sized by getMarkerBitmapWidth and getMarkerBitmapHeight:
     * mMyFormat for the account owner, and per-sex arrays for other users and for friends.
     */
    private final Bitmap mMyFormat;
    private final Bitmap[] mUserFormat;
    private final Bitmap[] mFriendUserFormat;

    public UserMarkerLoader(RequestQueue queue, ImageCache imageCache) {
        this(queue, imageCache, 1.0f);
    }

    public UserMarkerLoader(RequestQueue queue, ImageCache imageCache, float scale) {
        super(queue, imageCache);
        mMarkerScale = scale;

        // Resources come from the context held by the global account object, which must already
        // exist when a loader is built.
        Resources res = Fc2Talk.account.getContext().getResources();
        mDefaultUserIcon = BitmapFactory.decodeResource(res, R.drawable.ic_map_default_thumb_user);
        mSexSign = new Bitmap[3];
        mSexSign[SexType.PRIVATE.toInteger()] = BitmapFactory.decodeResource(res, R.drawable.indicator_private);
        mSexSign[SexType.MALE.toInteger()] = BitmapFactory.decodeResource(res, R.drawable.indicator_male);
        mSexSign[SexType.FEMALE.toInteger()] = BitmapFactory.decodeResource(res, R.drawable.indicator_female);
        mMineSign = BitmapFactory.decodeResource(res, R.drawable.map_circle);
        mFriendSign = BitmapFactory.decodeResource(res, R.drawable.map_heart);
        mUserPin = BitmapFactory.decodeResource(res, R.drawable.map_use_pin);
        mMyPin = BitmapFactory.decodeResource(res, R.drawable.map_mypin);

        // pre calculate sizes
        mMarkerIconSize = (int) (mMarkerScale * (float)res.getDimensionPixelSize(R.dimen.map_icon_size));
        // Every size is a resource dimension times mMarkerScale, truncated to whole pixels; at
        // scale 1.5, a 40-pixel dimension becomes 60.
        mMarkerIconFloatingHeight = (int) (mMarkerScale * (float)res.getDimensionPixelSize(R.dimen.map_userpin_offset_height));
        mSexSignWidth = (int) (mMarkerScale * (float)res.getDimensionPixelSize(R.dimen.map_sex_sign_width));
        mFriendIconSize = (int) (mMarkerScale * (float)res.getDimensionPixelSize(R.dimen.map_friendicon_width));
        mFriendIconFloatingSize = (int) (mMarkerScale * (float)res.getDimensionPixelSize(R.dimen.map_friendicon_offset_height));
        mPinWidth = (int) (mMarkerScale * (float)res.getDimensionPixelSize(R.dimen.map_userpin_width));

        // format
        SexType sex = SexType.PRIVATE;
        // Only the exact strings "MALE" and "FEMALE" select a sign. Null or any other value keeps
        // the private sign.
        String sexString = Fc2Talk.account.getSex();
        if (sexString != null) {
            if (sexString.equals("MALE")) {
                sex = SexType.MALE;
            } else if (sexString.equals("FEMALE")) {
                sex = SexType.FEMALE;
            }
        }
        // The overlays are built only after the sizes and sign bitmaps above are set, because
        // createMarkerIconFormat reads them.
        mMyFormat = createMarkerIconFormat(mMyPin, sex, ContactType.MINE);

        int sexTypeNum = SexType.values().length;
        mUserFormat = new Bitmap[sexTypeNum];
        mFriendUserFormat = new Bitmap[sexTypeNum];
        // Every sex gets two overlays, and both use the ordinary user pin rather than the owner's
        // pin.
        for (SexType st : SexType.values()) {
            mUserFormat[st.toInteger()] = createMarkerIconFormat(mUserPin, st, ContactType.OTHERS);
            mFriendUserFormat[st.toInteger()] = createMarkerIconFormat(mUserPin, st, ContactType.FRIENDS);
        }
    }

    /**
     * Codes 1 and 2 map to MALE and FEMALE. Every other code, including 0 and negative codes,
     * yields PRIVATE.
     */
    public SexType getSexType(int sex) {
        SexType sexType = SexType.PRIVATE;
        switch(sex) {
            case 1:
                sexType = SexType.MALE;
                break;
            case 2:
                sexType = SexType.FEMALE;
                break;
        }
        return sexType;
    }

    /**
     * Uses the built-in placeholder picture instead of a downloaded one, inside the overlay chosen
     * by the contact's sex and friend flag.
     */
    public Bitmap createMarkerDefaultIcon(Contact contact) {
        return createMarkerDefaultIcon(getSexType(contact.getSex()), contact.isFriend());
    }

    public Bitmap createMarkerDefaultIcon(SexType sex, boolean isFriend) {
        Bitmap format = getUserMarkerIcon(sex, isFriend);
        return createMarkerBitmap(mDefaultUserIcon, format);
    }

    public Bitmap createMarkerIcon(Contact contact, Bitmap userIcon) {
        return createMarkerIcon(getSexType(contact.getSex()), contact.isFriend(), userIcon);
    }

    public Bitmap createMarkerIcon(SexType sex, boolean isFriend, Bitmap userIcon) {
        Bitmap format = getUserMarkerIcon(sex, isFriend);
        return createMarkerBitmap(userIcon, format);
    }

    /**
     * The owner's overlay was built from the account's sex at construction, so a later change to
     * that sex does not show here.
     */
    public Bitmap createMyMarkerDefaultIcon() {
        return createMarkerBitmap(mDefaultUserIcon, mMyFormat);
    }

    public Bitmap createMyMarkerIcon(Bitmap userIcon) {
        return createMarkerBitmap(userIcon, mMyFormat);
    }


    /**
     * The result has the overlay's size. The user picture is painted first and the overlay second,
     * so the pin and signs cover the picture wherever they overlap.
     */
    private Bitmap createMarkerBitmap(Bitmap userIcon, Bitmap format) {
        final int width = format.getWidth();
        final int height = format.getHeight();

        Bitmap destBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBitmap);

        drawUserIcon(canvas, userIcon, width, height);

        // draw format
        Matrix matrix = new Matrix();
        // An identity matrix draws the overlay unscaled at the origin, so it fills the destination
        // exactly.
        canvas.drawBitmap(format, matrix, null);

        return destBitmap;
    }

    // x: -width / 2 if drawing left edge of bitmap, set to be x == center of canvas
    // y: -height / 2 if drawing bottom edge of bitmap, set to be y == center of canvas
    private Canvas drawUserIcon(Canvas canvas, Bitmap userIcon, int dstBitmapWidth, int dstBitmapHeight) {
        // Only the width is read, so the picture is scaled uniformly as if it were square; a
        // taller picture extends below the slot.
        final int rawUserIconSize = userIcon.getWidth();

        float iconSize = mMarkerIconSize;
        float iconHeight = mMarkerIconFloatingHeight;
        // the default icon is drawn larger
        if (userIcon == mDefaultUserIcon) {
            iconSize *= DEFAULT_ICON_SCALE;
        }
        float iconHalfSize = iconSize / 2;
        float iconScale = iconSize / rawUserIconSize;
        // With a height of 100, a floating height of 30 and an icon size of 50, the centre is at
        // -50 + 30 + 25 = 5 and the top at 30 in centred coordinates. That is canvas y 20, which
        // leaves the picture's bottom 30 pixels above the canvas bottom.
        float iconYPos = -dstBitmapHeight / 2 + iconHeight;
        // The placeholder adds the unscaled half size, so its centre stays where a normal
        // picture's centre would be and the enlargement spreads evenly around it. For example, a
        // 57-pixel placeholder starts at canvas y 16.5 instead of 20.
        if (userIcon == mDefaultUserIcon) {
            iconYPos += mMarkerIconSize / 2;
        } else {
            iconYPos += iconHalfSize;
        }
        // A centred x of minus half the size puts the picture's left edge at half the canvas width
        // minus half the size, which centres it horizontally.
        float userIconDstX = getBitmapTransXFromCenteringX(-iconHalfSize, dstBitmapWidth);
        float userIconDstY = getBitmapTransYFromCenteringY(iconYPos + iconHalfSize, dstBitmapHeight);

        Matrix matrix = new Matrix();
        // The scale is applied before the translation, so the offsets are in output pixels, not
        // source pixels.
        matrix.postScale(iconScale, iconScale);
        matrix.postTranslate(userIconDstX, userIconDstY);
        canvas.drawBitmap(userIcon, matrix, null);

        return canvas;
    }

    private Bitmap getUserMarkerIcon(SexType sex, boolean isFriend) {
        if (isFriend) {
            return mFriendUserFormat[sex.toInteger()];
        }
        return mUserFormat[sex.toInteger()];
    }

    private Bitmap createMarkerIconFormat(Bitmap userPin, SexType sex, ContactType type) {
        Bitmap sexIcon = mSexSign[sex.toInteger()];
        return createMarkerIconFormat(userPin, sexIcon, type);
    }

    /**
     * The user-picture slot is centred horizontally, and its bottom sits mMarkerIconFloatingHeight
     * above the canvas bottom. yPos and xPos start as the slot's top and right edges in centred
     * coordinates.
     */
    private Bitmap createMarkerIconFormat(Bitmap userPin, Bitmap sexIcon, ContactType type) {
        final int width = getMarkerBitmapWidth();
        final int height = getMarkerBitmapHeight();
        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        int yPos = -height / 2 + mMarkerIconFloatingHeight;
        int xPos = mMarkerIconSize / 2;
        yPos += mMarkerIconSize;

        // draw sex sign
        if (sexIcon != null) {
            int rawSignWidth = sexIcon.getWidth();
            float signScale =  (float)mSexSignWidth / (float)rawSignWidth;
            float signHeight = sexIcon.getHeight() * signScale;
            // The sex sign's right edge lines up with the slot's right edge, and its bottom lines
            // up with the slot's bottom.
            float signDstX = xPos - mSexSignWidth;
            // aligned to the bottom of the user icon
            float signDstY = yPos - mMarkerIconSize + signHeight;

            signDstX = getBitmapTransXFromCenteringX(signDstX, width);
            signDstY = getBitmapTransYFromCenteringY(signDstY, height);

            Matrix matrix = new Matrix();
            matrix.postScale(signScale, signScale);
            matrix.postTranslate(signDstX, signDstY);
            canvas.drawBitmap(sexIcon, matrix, null);
        }

        // draw friend/mine sign
        if (type != ContactType.OTHERS) {
            Bitmap ms;
            if (type == ContactType.MINE) {
                ms = mMineSign;
            } else {
                ms = mFriendSign;
            }
            int rawwidth = ms.getWidth();
            float ms_scale = (float)mFriendIconSize / (float)rawwidth;
            // The sign sticks out past the slot's right edge and above its top by
            // mFriendIconFloatingSize. Because the canvas adds exactly that margin, the sign's
            // top-right corner lands on the canvas's top-right corner.
            int markerSignXOffset = mFriendIconSize - mFriendIconFloatingSize;
            float markerDstX = xPos - markerSignXOffset;
            float markerDstY = yPos + mFriendIconFloatingSize;

            markerDstX = getBitmapTransXFromCenteringX(markerDstX, width);
            markerDstY = getBitmapTransYFromCenteringY(markerDstY, height);

            Matrix matrix = new Matrix();
            matrix.postScale(ms_scale, ms_scale);
            matrix.postTranslate(markerDstX, markerDstY);
            canvas.drawBitmap(ms, matrix, null);
        }

        // draw a map pin
        if (userPin != null) {
            // The pin is centred horizontally. pinHalfHeight holds the whole scaled height, so
            // placing the top that far above the canvas bottom makes the pin's bottom edge rest on
            // the canvas bottom.
            yPos = -height / 2;
            xPos = 0;
            int rawPinWidth = userPin.getWidth();
            float pinScale = (float)mPinWidth / (float)rawPinWidth;
            float pinHalfHeight = pinScale * (float)userPin.getHeight();

            float pinDstX = getBitmapTransXFromCenteringX(xPos, width) - mPinWidth / 2;
            float pinDstY = getBitmapTransYFromCenteringY(yPos + pinHalfHeight, height);

            Matrix matrix = new Matrix();
            matrix.postScale(pinScale, pinScale);
            matrix.postTranslate(pinDstX, pinDstY);
            // The pin is drawn last, so it covers the signs where they overlap.
            canvas.drawBitmap(userPin, matrix, null);
        }

        return canvasBitmap;
    }


    /**
     * A margin of mFriendIconFloatingSize on each side makes room for the friend sign; an icon
     * size of 50 with a margin of 10 gives a width of 70.
     */
    private int getMarkerBitmapWidth() {
        return mMarkerIconSize + mFriendIconFloatingSize * 2;
    }

    /**
     * The height is the icon slot, plus the floating gap below it, plus room above for the friend
     * sign: 50 + 30 + 10 = 90.
     */
    private int getMarkerBitmapHeight() {
        return mMarkerIconSize + mMarkerIconFloatingHeight + mFriendIconFloatingSize;
    }

    // converts centering x to base x, which is the left oriented x of canvas
    private float getBitmapTransXFromCenteringX(float dstX, float dstBitmapWidth) {
        // With a width of 80, a centred x of -25 maps to canvas x 15.
        return dstBitmapWidth / 2 + dstX;
    }


    // converts centering y (upward) to the y of canvas
    private float getBitmapTransYFromCenteringY(float dstY, float dstBitmapHeight) {
        // Centred y grows upward while canvas y grows downward; with a height of 100, a centred y
        // of 30 maps to canvas y 20.
        return dstBitmapHeight / 2 - dstY;
    }
}
