package com.belrinia.utility;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextPaint;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belrinia.R;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.NetworkConstants;
import com.belrinia.views.RPCustomTextView;
import com.belrinia.views.RPRoundImageView;
import com.belrinia.views.RPSquareSingleButtonDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by every screen: logging, toasts and alerts, the settings kept in the
 * default SharedPreferences (token, hash, tutorial state, ...), the request headers, bitmap and
 * Base64 conversions, keyboard and animation helpers, device metrics, text and phone number
 * helpers and the notification type mapping.
 */
public class RPUtility {

    private static final String LOG_TAG = "Ripple";

    /**
     * Preference keys. All values live in the default SharedPreferences, which
     * clearSharedPreference empties as a whole.
     */
    private static final String PREF_TOKEN_TYPE = "token_type";
    private static final String PREF_TOKEN_VALUE = "token_value";
    private static final String PREF_HASH = "hash";
    private static final String PREF_KEY_STRING = "key_string";
    private static final String PREF_COUNTRY_CODE = "country_code";
    private static final String PREF_DEVICE_TOKEN = "device_token";
    private static final String PREF_MY_SHARE_ID = "my_share_id";
    private static final String PREF_SERVER_SYNC_TIME = "server_sync_time";
    // RPContactsFragment's contacts loader reads this key itself from the default preferences.
    private static final String PREF_CONTACT_SYNC_TIME = "contactModifiedTime";
    private static final String PREF_CAN_START_SYNC = "can_start_sync";
    private static final String PREF_TAB_HEIGHT = "tab_height";
    private static final String PREF_REG_DEMO_SHOWN = "reg_demo_shown";
    private static final String PREF_NOTIFICATION_COUNT = "notification_count";
    private static final String PREF_SKIP_TUTORIAL = "skip_tutorial";

    /**
     * Step tutorials. Each key holds the completed flag; the key plus "_TUT_ID" holds the step to
     * resume from.
     */
    private static final String[] TUTORIAL_KEYS = {"RPTUTO_RIPPLE_CARDS", "RPTUTO_MY_PROFILE",
            "RPTUTO_DROPBOWLS", "RPTUTO_EXCHANGE_CARD"};
    private static final String TUTORIAL_ID_SUFFIX = "_TUT_ID";
    private static final String[] TUTORIAL_SKIPPED_KEYS = {"RPTUTO_RIPPLE_CARDS_SKIPPED",
            "RPTUTO_MY_PROFILE_SKIPPED", "RPTUTO_DROPBOWLS_SKIPPED", "RPTUTO_STATISTICS_SKIPPED",
            "RPTUTO_EXCHANGE_CARD_SKIPPED"};

    /**
     * Region used for phone numbers when no country calling code is saved, as in the adapters.
     */
    private static final String DEFAULT_REGION = "IN";

    /**
     * Longest side of the thumbnails made by getCroppedThumbnailPic, in pixels.
     */
    private static final int THUMBNAIL_SIZE = 200;

    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    // ---------------------------------------------------------------- Logging

    public static void CCDisplayLog(String message) {
        Log.d(LOG_TAG, String.valueOf(message));
    }

    public static void CCDisplayLogError(String message) {
        Log.e(LOG_TAG, String.valueOf(message));
    }

    // ---------------------------------------------------------------- Toasts and dialogs

    /**
     * Shows the message as a toast in the toast dialog's layout. Callers pass the application
     * context, so a real Toast is used: it needs no window of an activity.
     */
    public static void DisplayRippleToastMessage(Context context, String message) {
        showToast(context, message, false);
    }

    /**
     * Same toast with the white background and green text of RPToastDialog.setWhiteBackground.
     */
    public static void DisplayRippleToastMessageWhiteBg(Context context, String message) {
        showToast(context, message, true);
    }

    private static void showToast(Context context, String message, boolean whiteBackground) {
        View toastView = LayoutInflater.from(context).inflate(R.layout.dialog_toast_layout, null);
        View container = toastView.findViewById(R.id.rl_toast_dialog_container);
        RPCustomTextView tvMessage = (RPCustomTextView) toastView.findViewById(R.id.tv_toast_dialog_message);
        setDialogAndToastTextViewSize(tvMessage, message);
        tvMessage.setText(message);
        if (whiteBackground) {
            container.setBackgroundResource(R.drawable.shape_round_corner_white_bg);
            tvMessage.setTextColor(context.getResources().getColor(R.color.BaseGreen));
        }
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * An activity gets the single button dialog; any other context cannot hold a dialog window,
     * so the message is shown as a toast instead.
     */
    public static void showAlertDialog(Context context, String message) {
        if (context instanceof Activity) {
            RPSquareSingleButtonDialog singleButtonDialog = new RPSquareSingleButtonDialog(context,
                    android.R.style.Theme_Translucent_NoTitleBar);
            singleButtonDialog.setUIElements(message);
            singleButtonDialog.show();
        } else {
            DisplayRippleToastMessage(context, message);
        }
    }

    /**
     * Width of the wider dialogs (three buttons, picture choice): 80% of the screen width.
     */
    public static int getDialogWidth(Context context) {
        return (int) (getDeviceWidthAndHeight(context, 0) * 0.8f);
    }

    /**
     * Longer messages get a smaller text size so they fit the square dialogs and toasts.
     */
    public static void setDialogAndToastTextViewSize(RPCustomTextView textView, String message) {
        int length = message == null ? 0 : message.length();
        float size;
        if (length <= 30) {
            size = 18;
        } else if (length <= 60) {
            size = 16;
        } else if (length <= 100) {
            size = 14;
        } else {
            size = 12;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    // ---------------------------------------------------------------- Preferences

    public static void saveValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns null when nothing was saved under the key.
     */
    public static String getValue(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * Removes every saved setting, the token included.
     */
    public static void clearSharedPreference(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    /**
     * Stores the answer of the login: getHeader sends "tokenType value" as Authorization.
     */
    public static void saveToken(Context context, String tokenType, String tokenValue) {
        getPreferences(context).edit().putString(PREF_TOKEN_TYPE, tokenType)
                .putString(PREF_TOKEN_VALUE, tokenValue).apply();
    }

    public static void saveDeviceToken(Context context, String deviceToken) {
        getPreferences(context).edit().putString(PREF_DEVICE_TOKEN, deviceToken).apply();
    }

    public static void saveHashValue(Context context, String hash) {
        getPreferences(context).edit().putString(PREF_HASH, hash).apply();
    }

    public static String getHashValue(Context context) {
        return getPreferences(context).getString(PREF_HASH, null);
    }

    public static void saveKeyString(Context context, String keyString) {
        getPreferences(context).edit().putString(PREF_KEY_STRING, keyString).apply();
    }

    public static String getKeyString(Context context) {
        return getPreferences(context).getString(PREF_KEY_STRING, null);
    }

    /**
     * The country calling code chosen at registration, as the caller gave it (e.g. "91").
     */
    public static void saveCountryCode(Context context, String countryCode) {
        getPreferences(context).edit().putString(PREF_COUNTRY_CODE, countryCode).apply();
    }

    public static String getCountryCode(Context context) {
        return getPreferences(context).getString(PREF_COUNTRY_CODE, null);
    }

    public static void setMyShareId(Context context, String shareId) {
        getPreferences(context).edit().putString(PREF_MY_SHARE_ID, shareId).apply();
    }

    /**
     * Returns null until a share id was saved.
     */
    public static String getMyShareId(Context context) {
        return getPreferences(context).getString(PREF_MY_SHARE_ID, null);
    }

    public static void setServerSyncTime(Context context, String syncTime) {
        getPreferences(context).edit().putString(PREF_SERVER_SYNC_TIME, syncTime).apply();
    }

    /**
     * The last server sync time; "" before the first sync.
     */
    public static String getServerSyncTime(Context context) {
        return getPreferences(context).getString(PREF_SERVER_SYNC_TIME, "");
    }

    /**
     * The contacts loader reads only the contacts changed since this time; "" reads them all.
     */
    public static void setContactSyncTime(Context context, String syncTime) {
        getPreferences(context).edit().putString(PREF_CONTACT_SYNC_TIME, syncTime).apply();
    }

    public static void setCanStartSync(Context context, boolean canStartSync) {
        getPreferences(context).edit().putBoolean(PREF_CAN_START_SYNC, canStartSync).apply();
    }

    public static void saveTabHeight(Context context, int tabHeight) {
        getPreferences(context).edit().putInt(PREF_TAB_HEIGHT, tabHeight).apply();
    }

    /**
     * The last measured tab bar height; 0 before one was saved.
     */
    public static int getTabHeight(Context context) {
        return getPreferences(context).getInt(PREF_TAB_HEIGHT, 0);
    }

    public static void setRegDemoShown(Context context) {
        getPreferences(context).edit().putBoolean(PREF_REG_DEMO_SHOWN, true).apply();
    }

    public static boolean isRegDemoShown(Context context) {
        return getPreferences(context).getBoolean(PREF_REG_DEMO_SHOWN, false);
    }

    // ---------------------------------------------------------------- Tutorials

    public static void setSkipTutorial(Context context, boolean skip) {
        getPreferences(context).edit().putBoolean(PREF_SKIP_TUTORIAL, skip).apply();
    }

    public static boolean getSkipTutorial(Context context) {
        return getPreferences(context).getBoolean(PREF_SKIP_TUTORIAL, false);
    }

    /**
     * Clears the skip setting, so tutorials may show again.
     */
    public static void enableTutorial(Context context) {
        setSkipTutorial(context, false);
    }

    /**
     * Puts every step tutorial back to its first step, not completed.
     */
    public static void initializeTutorialFeature(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String key : TUTORIAL_KEYS) {
            editor.putBoolean(key, false);
            editor.putInt(key + TUTORIAL_ID_SUFFIX, 0);
        }
        editor.apply();
    }

    /**
     * Removes the skipped flag of every step tutorial.
     */
    public static void removeTutorialsSkipOnLaunch(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String key : TUTORIAL_SKIPPED_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void setTutorialsSkipped(Context context, String skippedKey) {
        getPreferences(context).edit().putBoolean(skippedKey, true).apply();
    }

    public static boolean isTutorialSkipped(Context context, String skippedKey) {
        return getPreferences(context).getBoolean(skippedKey, false);
    }

    public static boolean isTutorialCompleted(Context context, String tutorialKey) {
        return getPreferences(context).getBoolean(tutorialKey, false);
    }

    /**
     * Saves the step to resume from under idKey and the completed flag under tutorialKey.
     */
    public static void setCurrentTutorialID(Context context, String tutorialKey, String idKey,
                                            int tutorialId, boolean completed) {
        getPreferences(context).edit().putInt(idKey, tutorialId)
                .putBoolean(tutorialKey, completed).apply();
    }

    /**
     * The saved step; 0 before any was saved.
     */
    public static int getCurrentTutorialID(Context context, String idKey) {
        return getPreferences(context).getInt(idKey, 0);
    }

    // ---------------------------------------------------------------- Notifications

    /**
     * Adds one to the unread push notification count.
     */
    public static void saveNotificationCount(Context context) {
        SharedPreferences preferences = getPreferences(context);
        int count = preferences.getInt(PREF_NOTIFICATION_COUNT, 0);
        preferences.edit().putInt(PREF_NOTIFICATION_COUNT, count + 1).apply();
    }

    public static int getNotificationCount(Context context) {
        return getPreferences(context).getInt(PREF_NOTIFICATION_COUNT, 0);
    }

    public static void clearNotificationCount(Context context) {
        getPreferences(context).edit().putInt(PREF_NOTIFICATION_COUNT, 0).apply();
    }

    /**
     * The notification group (NetworkConstants.NotificationGroupIDs) of a rippleTypeId: card
     * activity, messages, drop bowl invites, exchange requests; everything else is drop bowl
     * activity. Type ids are those of NotificationTabFragment.
     */
    public static String getNotificationGroupId(int rippleTypeId) {
        switch (rippleTypeId) {
            case 1:  // card viewed
            case 2:  // card shared
            case 4:  // user created
            case 5:  // user updated
            case 9:  // card exchanged
            case 10: // card accepted
            case 15: // card shared on the app
                return NetworkConstants.NotificationGroupIDs.RIPPLE_CARD_NOTIFICATION.toString();
            case 13: // drop bowl message
                return NetworkConstants.NotificationGroupIDs.MESSAGE_NOTIFICATION.toString();
            case 14: // drop bowl invite
                return NetworkConstants.NotificationGroupIDs.DROP_CARD_INVITES.toString();
            case 11: // exchange request
                return NetworkConstants.NotificationGroupIDs.EXCHANGE_REQUESTS.toString();
            default:
                return NetworkConstants.NotificationGroupIDs.DROP_BOWL_ACTIVITY.toString();
        }
    }

    /**
     * The rippleTypeId of a push message, given the message's string resource name
     * (NotificationTabFragment.MESSAGE_*). Unknown names give 12, GcmIntentService's default.
     */
    public static int getNotificationTypeIdByMessage(String message) {
        if (message == null) {
            return 12;
        }
        switch (message) {
            case "CARD_SHARE":
                return 2;
            case "USER_CREATION":
                return 4;
            case "USER_UPDATION":
                return 5;
            case "DROPPED_RIPPLE_CARD":
                return 6;
            case "DROP_BOWL_CREATION":
                return 8;
            case "EXCHANGE_CARD":
                return 9;
            case "ACCEPT_CARD":
                return 10;
            case "SEND_REQUEST":
                return 11;
            case "DROP_BOWL_UPDATED":
                return 12;
            case "DROP_BOWL_MESSAGE_SENT":
                return 13;
            case "DROP_BOWL_INVITE_SENT":
                return 14;
            case "CARD_SHARE_ON_RIPPLE":
                return 15;
            default:
                return 12;
        }
    }

    /**
     * The notification screen tab (NotificationTabFragment.TAB_*) that lists a push message: the
     * tab of its type's group.
     */
    public static int getNotificationTabByMessage(String message) {
        String groupId = getNotificationGroupId(getNotificationTypeIdByMessage(message));
        if (groupId.equals(NetworkConstants.NotificationGroupIDs.EXCHANGE_REQUESTS.toString())) {
            return 0; // TAB_EXCHANGE
        } else if (groupId.equals(NetworkConstants.NotificationGroupIDs.RIPPLE_CARD_NOTIFICATION.toString())) {
            return 1; // TAB_RIPPLE
        } else if (groupId.equals(NetworkConstants.NotificationGroupIDs.DROP_CARD_INVITES.toString())) {
            return 2; // TAB_DROP_BOWL
        } else if (groupId.equals(NetworkConstants.NotificationGroupIDs.MESSAGE_NOTIFICATION.toString())) {
            return 3; // TAB_MESSAGES
        }
        return 4; // TAB_ACTIVITY
    }

    // ---------------------------------------------------------------- HTTP

    /**
     * The headers of every API call: Authorization "tokenType value" from the saved login answer,
     * left out while no token is saved.
     */
    public static Map<String, String> getHeader(Context context) {
        Map<String, String> header = new HashMap<String, String>();
        SharedPreferences preferences = getPreferences(context);
        String tokenType = preferences.getString(PREF_TOKEN_TYPE, null);
        String tokenValue = preferences.getString(PREF_TOKEN_VALUE, null);
        if (tokenValue != null && !tokenValue.isEmpty()) {
            if (tokenType != null && !tokenType.isEmpty()) {
                header.put("Authorization", tokenType + " " + tokenValue);
            } else {
                header.put("Authorization", tokenValue);
            }
        }
        return header;
    }

    // ---------------------------------------------------------------- Bitmaps, Base64, files

    /**
     * Decodes a Base64 image. Anything that is not one, such as a URL, gives null.
     */
    public static Bitmap Base64StringToImage(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The bytes of the image file as Base64; null when the file cannot be read.
     */
    public static String ImageToBase64String(String imagePath) {
        if (imagePath == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(imagePath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The bitmap as a JPEG in Base64; null for no bitmap.
     */
    public static String drawableToBase64String(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes the file at the largest power-of-two reduction that is still at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A centred square of the bitmap, at most THUMBNAIL_SIZE pixels a side; null for no bitmap.
     */
    public static Bitmap getCroppedThumbnailPic(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(Math.min(bitmap.getWidth(), bitmap.getHeight()), THUMBNAIL_SIZE);
        if (side <= 0) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, side, side);
    }

    /**
     * The file of that name in the app's own storage, where downloaded pictures are kept.
     */
    public static File getFileToBeSaved(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    /**
     * The layout width if set, else the view's maximum width, else the screen width.
     */
    public static int getImageWidth(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int width = params != null ? params.width : 0;
        if (width <= 0) {
            width = imageView.getMaxWidth();
        }
        if (width <= 0 || width == Integer.MAX_VALUE) {
            width = imageView.getContext().getResources().getDisplayMetrics().widthPixels;
        }
        return width;
    }

    /**
     * The layout height if set, else the view's maximum height, else the screen height.
     */
    public static int getImageHeight(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int height = params != null ? params.height : 0;
        if (height <= 0) {
            height = imageView.getMaxHeight();
        }
        if (height <= 0 || height == Integer.MAX_VALUE) {
            height = imageView.getContext().getResources().getDisplayMetrics().heightPixels;
        }
        return height;
    }

    /**
     * A round image view is always a square of its image size.
     */
    public static int getRoundImageWidth(RPRoundImageView imageView) {
        return imageView.getImageSize();
    }

    public static int getRoundImageHeight(RPRoundImageView imageView) {
        return imageView.getImageSize();
    }

    // ---------------------------------------------------------------- Views, keyboard, animation

    public static void hideSoftKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Animates the view's layout width from its current width to the given one.
     */
    public static void animateViewWidth(final View view, int width, int duration) {
        ValueAnimator animator = ValueAnimator.ofInt(view.getWidth(), width);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * Fades the view in (show) or out.
     */
    public static void animateViewAlpha(View view, boolean show, int duration) {
        view.animate().alpha(show ? 1f : 0f).setDuration(duration).start();
    }

    /**
     * The clear-search button only reacts while there is text to clear.
     */
    public static void searchTextChanged(CharSequence text, View cancelButton) {
        cancelButton.setClickable(text != null && text.length() > 0);
    }

    /**
     * Clears the search text; the text watcher then restores the list and the search box.
     */
    public static void resetSearchText(EditText searchText, View cancelButton) {
        searchText.setText("");
        searchTextChanged(searchText.getText(), cancelButton);
    }

    /**
     * Splits the name into as many lines as the array holds, each at most maxWidth wide with the
     * paint; the last line takes the rest of the name and is ellipsized.
     */
    public static void prepareLongNameToDisplay(String name, TextPaint paint, int maxWidth, String[] lines) {
        if (name == null || lines == null) {
            return;
        }
        String[] words = name.trim().split("\\s+");
        int word = 0;
        for (int line = 0; line < lines.length && word < words.length; line++) {
            boolean lastLine = line == lines.length - 1;
            StringBuilder text = new StringBuilder(words[word++]);
            while (word < words.length
                    && (lastLine || paint.measureText(text + " " + words[word]) <= maxWidth)) {
                text.append(' ').append(words[word++]);
            }
            lines[line] = TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END).toString();
        }
    }

    /**
     * Fills the status on the back of a card; both views are hidden when the user has none.
     */
    public static void setRippleCardBack(Context context, TextView statusLabel, TextView status, RPRippleUser user) {
        String userStatus = user != null ? user.getStatus() : null;
        if (userStatus != null && !userStatus.trim().isEmpty() && !userStatus.equals("null")) {
            statusLabel.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
            status.setText(userStatus.trim());
        } else {
            statusLabel.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }
    }

    // ---------------------------------------------------------------- Device metrics

    /**
     * which 0 gives the screen width in pixels, any other value the height.
     */
    public static int getDeviceWidthAndHeight(Context context, int which) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return which == 0 ? metrics.widthPixels : metrics.heightPixels;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 5 dp gives 8 px.
     */
    public static int convertDpTpPixels(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 10 dp in pixels for the screen density; negative for the tutorial arrow's margin.
     */
    public static int getYFactorBasedOnDensity(Context context, boolean negative) {
        int factor = convertDpTpPixels(context, 10);
        return negative ? -factor : factor;
    }

    // ---------------------------------------------------------------- Text and phone numbers

    /**
     * Upper-cases the first character only.
     */
    public static String upperCaseFirst(String value) {
        if (value != null && !value.trim().equals("")) {
            char[] array = value.toCharArray();
            array[0] = Character.toUpperCase(array[0]);
            return new String(array);
        }
        return value;
    }

    /**
     * Upper-cases the first letter of every word.
     */
    public static String capitalize(String value) {
        if (value == null) {
            return null;
        }
        char[] array = value.toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < array.length; i++) {
            if (Character.isWhitespace(array[i])) {
                wordStart = true;
            } else if (wordStart) {
                array[i] = Character.toUpperCase(array[i]);
                wordStart = false;
            }
        }
        return new String(array);
    }

    /**
     * The text as UTF-8 reads it (characters UTF-8 cannot carry become '?').
     */
    public static String convertToUTF8(String value) {
        if (value == null) {
            return null;
        }
        return new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /**
     * The phone book number in international form (E.164, e.g. +919876543210), read in the region
     * of the saved country calling code. Null when it is not a possible phone number.
     */
    public static String appendInternationalCode(Context context, String number) {
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String region = DEFAULT_REGION;
        String countryCode = getCountryCode(context);
        if (countryCode != null && !countryCode.isEmpty()) {
            try {
                region = phoneNumberUtil.getRegionCodeForCountryCode(
                        Integer.parseInt(countryCode.replace("+", "").trim()));
            } catch (NumberFormatException e) {
                region = DEFAULT_REGION;
            }
        }
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(number, region);
            if (!phoneNumberUtil.isPossibleNumber(phoneNumber)) {
                return null;
            }
            return phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the number is in the device's contacts.
     */
    public static boolean contactExists(Context context, String number) {
        if (number == null || number.trim().isEmpty()) {
            return false;
        }
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(lookupUri,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Label of a ContactsContract phone TYPE.
     */
    public static String getContactNumberType(int type) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                return "work fax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                return "home fax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                return "pager";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                return "main";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                return "custom";
            default:
                return "other";
        }
    }

    /**
     * Label of a ContactsContract email TYPE.
     */
    public static String getEmailType(int type) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                return "Home";
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                return "Work";
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                return "Mobile";
            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                return "Custom";
            default:
                return "Other";
        }
    }

    // ---------------------------------------------------------------- Connectivity and location

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the GPS or the network location provider is switched on.
     */
    public static boolean isLocationServicesEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Whether the new fix should replace the current one: any fix beats none; a fix more than two
     * minutes newer wins, one more than two minutes older loses; otherwise the more accurate fix
     * wins, a newer one of the same accuracy wins, and a newer, less accurate one (by up to 200 m)
     * wins only when it comes from the same provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = TextUtils.equals(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * The page of the given type that the fragment manager restored with a recreated screen, so the
     * screen keeps talking to the page that is shown; else the new page.
     */
    public static <T> T restoredOr(FragmentManager fragmentManager, Class<T> type, T fallback) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return fallback;
    }
}
