/*
 * Gathers static helpers used across the app: date parsing and relative-date text built on shared
 * SimpleDateFormat fields, number, size and byte formatting, bitmap sampling and QR decoding, MD5
 * hashing and token generation, dialog and toolbar setup, reading shared text and file paths from
 * share intents, and pinyin-based ordering of contacts and contact groups. The methods mostly
 * stand alone. A few chain together: parseDate feeds reformatDateString and addDays,
 * formatRelativeDateTime calls formatRelativeDate, and toSortModels hands its list to
 * sortByLetters. The formatBytes overloads recurse through unitLetters. signKey is built when the
 * class loads, so XSTApp.instance must already be set before any member here is first used.
 */
package net.torvonia.app.xstapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.WapActivity;
import net.torvonia.app.xstapp.manager.InteractiveAppManager;
import net.torvonia.app.xstapp.model.AppInfo;
import net.torvonia.app.xstapp.model.SortModel;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTContactGroup;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.ui.TipDialog;

public class CommonUtils {

    /**
     * Shared format instances reused by every caller. They use the default locale and time zone,
     * so parsed and formatted times are local wall-clock times.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
    private static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");
    /**
     * Parses and prints ISO-style local timestamps with milliseconds. parseDate tries it first,
     * and parseIsoDate and formatIsoTime use only this one.
     */
    private static SimpleDateFormat isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /**
     * The 'Z' here is a quoted literal, so the text is matched but no UTC conversion happens. Such
     * input is still read as local time.
     */
    private static SimpleDateFormat isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat dateTimeMillisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static SimpleDateFormat dateTimeMillisUtcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'");
    /**
     * These three fragments are joined into signKey and into the second hash inside generateToken.
     */
    private static transient String keyPartA = "KEY_PART_A_PLACEHOLDER";
    private static transient String keyPartB = "KEY_PART_B_PLACEHOLDER";
    private static transient String keyPartC = "KEY_PART_C_PLACEHOLDER";
    /**
     * Ordered unit letters that formatBytes steps through, one position per division by 1024. The
     * static block below fills it, and its order decides which suffix comes next.
     */
    public static ArrayList<Character> unitLetters = new ArrayList<Character>();
    /**
     * Evaluated once at class initialisation from the current user id. sortContactGroups uses it
     * as the schoolId of inserted separator rows. If the user changes later, this value does not
     * change with it.
     */
    public static final String signKey = XSTApp.instance.getCurrentUserId() + keyPartB + keyPartA;

    static {
        unitLetters.add('B');
        unitLetters.add('K');
        unitLetters.add('M');
        unitLetters.add('G');
        unitLetters.add('T');
        unitLetters.add('P');
        unitLetters.add('E');
        unitLetters.add('Y');
        unitLetters.add('Z');
    }

    /**
     * Whole values print with no decimals and others with one, for example 3.0f gives "3" and
     * 2.25f gives "2.2" or "2.3" depending on float rounding. The default locale decides the
     * decimal separator.
     */
    public static String formatNumber(float number) {
        if (number % 1 == 0) {
            return String.format("%.0f", number);
        } else {
            return String.format("%.1f", number);
        }
    }

    public static String nowTime() {
        return timeFormat.format(new Date());
    }

    /**
     * Goes through parseDate, so input it cannot read is printed as the current time instead of
     * failing.
     */
    public static String reformatDateString(String date) {
        return dateTimeFormat.format(parseDate(date));
    }

    /**
     * A zero timestamp gives an empty string. The "yesterday" test compares a cloned calendar
     * moved back one day, so it works across a year boundary. The "two days ago" and "today" tests
     * require the same calendar year. Example: today is day 100 and the stamp is day 98, giving
     * "前天 HH:mm". A same-day stamp returns only the time, even when showTime is false. Future
     * dates and anything older fall to the month-day branch.
     */
    public static String formatRelativeDate(long timeStamp, boolean showTime) {
        if (timeStamp == 0) {
            return "";
        }
        Calendar today = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        Date dt = new Date(timeStamp);
        date.setTime(dt);
        int dateToday = today.get(Calendar.DAY_OF_YEAR);
        int day = date.get(Calendar.DAY_OF_YEAR);

        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        if (yesterday.get(Calendar.YEAR) == date.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == day) {
            if (showTime) {
                return "昨天 " + timeFormat.format(new Date(timeStamp));
            } else {
                return "昨天";
            }
        } else if (today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && dateToday - day == 2) {
            if (showTime) {
                return "前天 " + timeFormat.format(new Date(timeStamp));
            } else {
                return "前天";
            }
        } else if (today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && dateToday - day == 0) {
            return timeFormat.format(new Date(timeStamp));
        } else {
            if (showTime) {
                return monthDayTimeFormat.format(new Date(timeStamp));
            } else {
                return monthDayFormat.format(new Date(timeStamp));
            }
        }
    }

    public static String weekStartDate() {
        Calendar calendar = Calendar.getInstance();
        // Maps DAY_OF_WEEK (Sunday=1 … Saturday=7) to Monday=1 … Sunday=7, so weeks start on
        // Monday. Example: Wednesday gives 4-1=3, the offset is -3+1=-2, and the result is Monday.
        // The current time of day is kept.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (w == 0) {
            w = 7;
        }
        calendar.add(Calendar.DATE, -w + 1);
        return isoFormat.format(calendar.getTime());
    }

    public static String weekEndDate() {
        Calendar calendar = Calendar.getInstance();
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (w == 0) {
            w = 7;
        }
        // Moves forward 7-w days to the Sunday of the same Monday-based week. On a Sunday w is 7
        // and the offset is 0.
        calendar.add(Calendar.DATE, -w + 7);
        return isoFormat.format(calendar.getTime());
    }

    public static String formatIsoTime(long timeStamp) {
        return isoMillisFormat.format(new Date(timeStamp));
    }

    /**
     * Tries six patterns in a fixed order and returns the first that succeeds. Each failure only
     * prints a stack trace. DateFormat.parse(String) accepts a matching prefix, so trailing text
     * such as a final 'Z' or extra fields is ignored by an earlier, shorter pattern. Input that
     * matches nothing returns the current time, never null, so callers cannot tell a bad string
     * from "now".
     */
    public static Date parseDate(String date) {
        Date d = null;
        try {
            d = isoMillisFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (d != null) {
            return d;
        }
        try {
            d = isoUtcFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (d != null) {
            return d;
        }
        try {
            d = isoFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (d != null) {
            return d;
        }
        try {
            d = dateTimeFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (d != null) {
            return d;
        }
        try {
            d = dateTimeMillisFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (d != null) {
            return d;
        }
        try {
            d = dateTimeMillisUtcFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (d != null) {
            return d;
        }
        return new Date();
    }

    public static String formatRelativeDateTime(long timeStamp) {
        return formatRelativeDate(timeStamp, true);
    }

    public static String formatMonthDayTime(long timeStamp) {
        return monthDayTimeFormat.format(new Date(timeStamp));
    }

    public static String formatVoiceDuration(long duration) {
        return duration / 1000 + "\u201c";
    }

    /**
     * Always reports at least KB, with two decimals. Example: 1536 bytes gives 1.5 KB, shown as
     * "1.50KB". 2,097,152 bytes gives 2048 KB, which passes the threshold and becomes "2.00MB".
     */
    public static String formatFileSize(long bytes) {
        float kb = bytes / 1024f;
        if (kb < 1024) {
            return String.format("%.2fKB", kb);
        }
        return String.format("%.2fMB", kb / 1024);
    }

    /**
     * Decodes in two passes. The first reads only the bounds and the second decodes pixels with a
     * power-of-two sample size. The URI is opened twice because the first decode consumes its
     * stream. size must be positive.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int size) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            IoUtils.closeAll(in);
        }
        int w = options.outWidth;
        int h = options.outHeight;
        int max = Math.max(w, h);
        int sampleSize = 1;
        // Doubles sampleSize while half of the current longest side is still at least size.
        // Example: longest side 4000 with size 1000 gives 2000≥1000 (sample 2), then 1000≥1000
        // (sample 4), then 500<1000, which stops, so the result is about 1000 px. A failed bounds
        // decode leaves outWidth at -1, and the sample stays 1.
        do {
            max = max / 2;
            if (max < size) {
                break;
            }
            sampleSize *= 2;
        } while (true);
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IoUtils.closeAll(in);
        }
    }

    /**
     * Returns 32 uppercase hex characters, or "" if the digest or UTF-8 encoding throws.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("utf-8"));
        } catch (Exception e) {
            return "";
        }
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // OR-ing 0x100 forces a three-digit hex string, so substring(1,3) always yields two
            // digits with a leading zero kept. Example: byte 0x0A gives 0x10A, then "10a", then
            // "0a".
            hex.append(Integer.toHexString(hash[i] & 0xFF | 0x100).substring(1, 3));
        }
        return hex.toString().toUpperCase();
    }

    public static boolean isBlank(String value) {
        // Null, empty and whitespace-only strings are all blank. trim() strips every character up
        // to and including the space character.
        return value == null || (value.trim().length() < 1);
    }

    public static AlertDialog.Builder createAlertBuilder(Context context) {
        // Every AlertDialog built here uses the app's AlertDialogCustom theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        return builder;
    }

    /**
     * A null label falls back to "确定" or "取消". callback must be non-null by the time a button is
     * clicked, because each listener forwards to it without checking.
     */
    public static AlertDialog.Builder createConfirmBuilder(Context context, @Nullable String okString, @Nullable String cancelString, final DialogCallback callback) {
        AlertDialog.Builder builder = createAlertBuilder(context);
        builder.setPositiveButton(okString == null ? "确定" : okString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onPositiveClick(dialog, which);
            }
        }).setNegativeButton(cancelString == null ? "取消" : cancelString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                callback.onNegativeClick(dialog, i);
            }
        });
        return builder;
    }

    /**
     * Shows a titled tip dialog with a single acknowledge button. Passing null as the second label
     * leaves it without a cancel button label, and the callback does nothing, so a click only
     * closes the dialog.
     */
    public static void showAlert(Context context, String message) {
        new TipDialog.Builder(context)
                .setButtons("知道了", null, new DialogCallback() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {

                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {

                    }
                }).setTitle("提示").setMessage(message).show();
    }

    /**
     * Returns the builder without showing it, so the caller can add a title or message and then
     * call show(). Null labels get the same defaults as the AlertDialog version.
     */
    public static TipDialog.Builder createConfirmDialog(Context context, @Nullable String okText, @Nullable String cancelText, final DialogCallback callback) {
        TipDialog.Builder builder = new TipDialog.Builder(context);
        builder.setButtons(okText == null ? "确定" : okText , cancelText == null ? "取消" : cancelText, callback);
        return builder;
    }

    /**
     * The dialog cannot be dismissed with the back key, so the caller must keep the returned
     * Dialog and dismiss it when the work ends.
     */
    public static Dialog showLoading(Context context) {
        Dialog loadingDialog = new LoadingDialog(context);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        return loadingDialog;
    }

    public static Dialog showLoadingWithText(Context context, String text) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(text);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Tapping outside does not close this dialog. setCancelable is left at its default, so the
     * back key can still dismiss it without calling either callback method.
     */
    public static void showConfirm(Context context, String message, @Nullable String okText, @Nullable String cancelText, final DialogCallback callback) {
        AlertDialog.Builder builder = createAlertBuilder(context);
        builder.setMessage(message);
        builder.setPositiveButton(okText == null ? "确定" : okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onPositiveClick(dialog, which);
            }
        });
        builder.setNegativeButton(cancelText == null ? "取消" : cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onNegativeClick(dialog, which);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Looks up the interactive app registered under id 1 and opens its page in WapActivity with
     * the session token appended. The URL is built with "?token=", so indexUrl is expected to
     * carry no query string already. With no such app, only a toast is shown.
     */
    public static void openCitizenCard(Context context) {
        AppInfo appInfo = InteractiveAppManager.getInstance().getAppInfo(1);
        if (appInfo != null) {
            Intent intent = new Intent(context, WapActivity.class);
            intent.putExtra("url", appInfo.indexUrl + "?token=" + XSTApp.instance.getToken());
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "没有市民卡服务", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the Toolbar's own title so that only the centred TextView shows text. The toolbar
     * layout must contain R.id.centertitle, or findViewById returns null and setText throws.
     */
    public static void setToolbarTitle(Toolbar toolbar, CharSequence character) {
        toolbar.setTitle("");
        TextView tv = (TextView) toolbar.findViewById(R.id.centertitle);
        tv.setText(character);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * With EXTRA_OUTPUT set, the camera app writes the full-size photo to uri instead of returning
     * a thumbnail in the result intent.
     */
    public static Intent createCameraIntent(Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return intent;
    }

    /**
     * Null, empty and any length other than 11 return false. For 11-character input, the returned
     * value depends only on whether it starts with '1'.
     */
    public static boolean isMobileNumber(String str) {
        if (TextUtils.isEmpty(str))
            return false;
        if (str.length() != 11)
            return false;
        Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,2,3,5-9])|(17[0-9]))\\d{8}$");
        Matcher m = p.matcher(str);
        return str.startsWith("1");
    }

    public static String formatLinks(String text) {
        String result = "";
        String urlPrefix = "(((http|ftp|https|file)://)|((?<!((http|ftp|https|file)://))www\\.))";
        String urlOtherChar = ".*?(?=(&nbsp;|\\s|　|<br />|$|[<>]))";
        String regex = urlPrefix + urlOtherChar;
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String curUrl;
            if (matcher.group().substring(0, 3).equals("www")) {
                curUrl = "http://" + matcher.group();
            } else {
                curUrl = matcher.group();
            }
            StringBuffer sbReplac = new StringBuffer();
            for (char ech : curUrl.toCharArray()) {
                // appendReplacement treats backslash and dollar as escape and group-reference
                // characters, so each one is escaped to be copied literally.
                if (ech == '\\' || ech == '$') {
                    sbReplac.append("\\");
                }
                sbReplac.append(ech);
            }
            result = sbReplac.toString();
            matcher.appendReplacement(sb, result);
        }
        matcher.appendTail(sb);
        return result;
    }

    /**
     * The 32 random bytes plus the current millis make each sign unique. sign is 32 hex
     * characters, so the plain text "sign/md5(...)" is 65 ASCII bytes, and Base64 without wrapping
     * turns that into an 88-character token. If getBytes throws, "" is returned.
     */
    public static String generateToken() {
        String token = "";
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        String sign = md5(System.currentTimeMillis() + Base64.encodeToString(nonce, Base64.NO_WRAP));
        try {
            token = Base64.encodeToString((sign + "/" + md5(sign + keyPartC)).getBytes("ASCII"), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Implemented by callers of the confirm helpers. Each button's click listener forwards
     * straight to one of these two methods.
     */
    public static interface DialogCallback {
        public void onPositiveClick(DialogInterface dialog, int which);
        public void onNegativeClick(DialogInterface dialog, int which);
    }


    /**
     * Starts the unit walk at plain bytes and uses the default unitLetters order.
     */
    public static String formatBytes(double bytes) {
        return formatBytes(bytes, 'B');
    }

    public static String formatBytes(double bytes, char currentUnit) {
        return formatBytes(bytes, currentUnit, null);
    }

    /**
     * Divides by 1024 and moves one unit along the list per recursive call until the absolute
     * value is under 1024. Example: 1,572,864 with 'B' gives 1536 'K', then 1.5 'M', then
     * "1.50MB". Plain bytes print a bare "B", and other units get "B" appended. A null list
     * switches to unitLetters and passes it down, so deeper calls take the non-null branch.
     */
    public static String formatBytes(double bytes, char currentUnit, @Nullable ArrayList<Character> units2) {
        if (Math.abs(bytes) < 1024) {
            return String.format(Locale.getDefault(), "%.2f", bytes) + "" + (currentUnit == 'B' ? currentUnit : (currentUnit + "B"));
        }
        if (units2 == null) {
            // At the last unit no further step exists, so the value is printed as-is with only a
            // "B" suffix, however large it is.
            if (unitLetters.indexOf(currentUnit) == unitLetters.size() - 1) {
                return String.format(Locale.getDefault(), "%.2f", bytes) + "B";
            }
            return formatBytes(bytes / 1024, unitLetters.get(unitLetters.indexOf(currentUnit) + 1), unitLetters);
        }
        if (units2.indexOf(currentUnit) == units2.size() - 1) {
            return String.format(Locale.getDefault(), "%.2f", bytes) + "B";
        }
        return formatBytes(bytes / 1024, units2.get(units2.indexOf(currentUnit) + 1), units2);
    }


    /**
     * Scales an image to half the screen width, keeping its aspect ratio, then caps the height at
     * 4096 px and shrinks the width by the same ratio. Example: a 1080 px screen and an 800×600
     * image give 540×405. A 100×1000 image gives 540×5400, which is capped to 409×4096. A zero
     * dimension returns 1×1.
     */
    public static Point calcImageSize(int width, int height) {
        int ih = 1;
        int iw = 1;
        if (width != 0 && height != 0) {
            iw = XSTApp.instance.displayMetrics.widthPixels / 2;
            ih = (int) ((iw / (width * 1.0f)) * height);
        }
        if (ih > 4096) {
            iw = (int) (iw * (4096f/ih));
            ih = 4096;
        }
        return new Point(iw, ih);
    }

    public static String getSharedText(Activity activity) {
        Intent intent = activity.getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // The type check runs only when the action is ACTION_SEND, because && short-circuits. The
        // sender must then supply a MIME type, or startsWith throws. EXTRA_TEXT itself may still
        // be null.
        if (Intent.ACTION_SEND.equals(action) && type.startsWith("text")) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            return text;
        } else {
            return "";
        }
    }

    /**
     * Media-store image URIs are resolved to file paths through the DATA column. Any other URI
     * contributes its raw path. The result is empty when the intent is not an image share or
     * carries no stream.
     */
    public static List<String> getSharedImagePaths(Activity activity) {
        List<String> filePaths = new ArrayList<>();
        Intent intent = activity.getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type.startsWith("image/")) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                if (!imageUri.getPath().contains("external/images/media")) {
                    filePaths.add(imageUri.getPath());
                }else{
                    String[] proj = {MediaStore.Images.Media.DATA};
                    // managedQuery ties the cursor to the activity's lifecycle, so it is not
                    // closed here. moveToFirst assumes the URI matches a row.
                    Cursor actualimagecursor = activity.managedQuery(imageUri, proj, null, null, null);
                    int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    actualimagecursor.moveToFirst();
                    String img_path = actualimagecursor.getString(actual_image_column_index);
                    filePaths.add(img_path);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type.startsWith("image/")) {
            List<Uri> imageUris =
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris != null) {
                for (int i = 0; i < imageUris.size(); i++) {

                    if(!imageUris.get(i).getPath().contains("external/images/media")){
                        filePaths.add(imageUris.get(i).getPath());
                    }else{
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor actualimagecursor = activity.managedQuery(imageUris.get(i),proj,null,null,null);
                        int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        actualimagecursor.moveToFirst();
                        String img_path = actualimagecursor.getString(actual_image_column_index);
                        filePaths.add(img_path);
                    }
                }
            }
        }
        return filePaths;
    }

    /**
     * Unlike the image version, this accepts any MIME type. A single shared URI is resolved by
     * UriUtils.getFilePath. Multiple URIs go through the same media-store DATA lookup used for
     * images.
     */
    public static List<String> getSharedFilePaths(Activity activity) {
        List<String> filePaths = new ArrayList<>();
        Intent intent = activity.getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                String imgPath = UriUtils.getFilePath(activity, imageUri);
                filePaths.add(imgPath);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Uri> imageUris =
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris != null) {
                for (int i = 0; i < imageUris.size(); i++) {

                    if(!imageUris.get(i).getPath().contains("external/images/media")){
                        filePaths.add(imageUris.get(i).getPath());
                    }else{
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor actualimagecursor = activity.managedQuery(imageUris.get(i),proj,null,null,null);
                        int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        actualimagecursor.moveToFirst();
                        String img_path = actualimagecursor.getString(actual_image_column_index);
                        filePaths.add(img_path);
                    }
                }
            }
        }
        return filePaths;
    }

    /**
     * Sorts the given list in place and returns it. Groups without a school name are removed
     * first. schoolId and groupId must be numeric strings, since parseInt throws otherwise.
     */
    public static ArrayList<XSTContactGroup> sortContactGroups(ArrayList<XSTContactGroup> contactGroups) {
        final PinyinHelper mPinyinHelper = PinyinHelper.getInstance();
        List<XSTContactGroup> emptyItems = new ArrayList<>();
        for(XSTContactGroup g : contactGroups) {
            if (TextUtils.isEmpty(g.schoolName)) {
                emptyItems.add(g);
            }
        }
        contactGroups.removeAll(emptyItems);
        Collections.sort(contactGroups, new Comparator<XSTContactGroup>(){
            public int compare(XSTContactGroup g1, XSTContactGroup g2) {
                if (TextUtils.isEmpty(g1.schoolName)) {
                    return 1;
                } else if (TextUtils.isEmpty(g2.schoolName)) {
                    return -1;
                }
                // Only the first pinyin letter of each school name is compared. Groups of one
                // school are ordered by numeric groupId. Different schools are ordered by that
                // letter, and a shared letter is settled by numeric schoolId. If pinyin is empty,
                // the letters stay "" and the catch only logs.
                String pinyin1 = mPinyinHelper.toPinyin(g1.schoolName);
                String pinyin2 = mPinyinHelper.toPinyin(g2.schoolName);
                int id1 = Integer.parseInt(g1.schoolId);
                int id2 = Integer.parseInt(g2.schoolId);
                String sort1 = "";
                String sort2 = "";
                try {
                    sort1 = pinyin1.substring(0, 1).toUpperCase();
                    sort2 = pinyin2.substring(0, 1).toUpperCase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (id1 == id2) {
                    if (Integer.parseInt(g1.groupId) > Integer.parseInt(g2.groupId)) {
                        return 1;
                    } else if (Integer.parseInt(g1.groupId) < Integer.parseInt(g2.groupId)){
                        return -1;
                    } else {
                        return 0;
                    }
                } else if (id1 > id2) {
                    if(sort1.compareTo(sort2) == 0) {
                        return 1;
                    } else {
                        return sort1.compareTo(sort2);
                    }
                } else {
                    if(sort1.compareTo(sort2) == 0) {
                        return -1;
                    } else {
                        return sort1.compareTo(sort2);
                    }
                }

            }
        });
        // insert a separator entry between groups of different schools
        for (int i=0;i<contactGroups.size()-1;i++) {
            // Adds a row whose schoolId is signKey wherever two neighbours belong to different
            // schools, then skips past it with i++. Example: schools A,A,B become A,A,sep,B. Rows
            // that are already separators are never compared, so a second call adds no duplicates.
            if (!contactGroups.get(i+1).schoolId.equals(signKey) &&
                    !contactGroups.get(i).schoolId.equals(signKey) &&
                    !contactGroups.get(i+1).schoolId.equals(contactGroups.get(i).schoolId)) {
                XSTContactGroup item = new XSTContactGroup();
                item.schoolId = signKey;
                contactGroups.add(i+1, item);
                i++;
            }
        }
        return contactGroups;
    }

    /**
     * Copies each contact into a SortModel and derives its sort letter from the first pinyin
     * character. customerId and schoolId must parse as ints. A contact whose name yields empty
     * pinyin makes substring throw and is skipped.
     */
    public static ArrayList<SortModel> toSortModels(@NonNull ArrayList<XSTContact> contacts) {
        ArrayList<SortModel> SourceDateList = new ArrayList<>();
        String pinyin = "";
        PinyinHelper mPinyinHelper = PinyinHelper.getInstance();
        for(XSTContact contact : contacts) {
            SortModel sortModel = new SortModel();
            sortModel.userId = contact.userId;
            sortModel.setName(contact.name);
            sortModel.setMobile(contact.phone);
            sortModel.customerId = Integer.parseInt(contact.customerId);
            sortModel.loginCount = contact.loginCount;
            sortModel.groupId = contact.groupId;
            sortModel.contactType = contact.contactType + "";
            sortModel.studentId = contact.parentStudent;
            sortModel.face = contact.imageUrl;
            sortModel.virtual_num = contact.virtualNum;
            sortModel.school_id = Integer.parseInt(contact.schoolId);
            sortModel.school_name = contact.schoolName;
            sortModel.roleName = contact.roleName;
            sortModel.orderId = contact.orderId;
            pinyin = mPinyinHelper.toPinyin(sortModel.getName());

            String sortString = "";
            try {
                sortString = pinyin.substring(0,1).toUpperCase();
            } catch (Exception e) {
                continue;
            }

            // A contact with any roleName is filed under "#" even if its name starts with a Latin
            // letter, so role holders group together. The rest get "#" only when the first
            // character is not A–Z.
            if (sortString.matches("[A-Z]") && TextUtils.isEmpty(sortModel.roleName)) {
                sortModel.setSortLetters(sortString.toUpperCase());

            } else {
                sortModel.setSortLetters("#");
            }
            SourceDateList.add(sortModel);
        }
        SourceDateList = CommonUtils.sortByLetters(SourceDateList);
        return SourceDateList;
    }

    /**
     * Sorts in place. "#" entries come before lettered ones and are ordered among themselves by
     * orderId. Lettered entries are ordered alphabetically by their single letter. It assumes sort
     * letters are only "#" or A–Z, as toSortModels produces.
     */
    public static ArrayList<SortModel> sortByLetters(ArrayList<SortModel> sourceList) {
        Collections.sort(sourceList, new Comparator<SortModel>(){
            public int compare(SortModel o1, SortModel o2) {
                if (o1.getSortLetters().equals("#") && o2.getSortLetters().matches("[A-Z]")) {
                    return -1;
                } else if (o1.getSortLetters().equals("#") && !o2.getSortLetters().matches("[A-Z]")) {
                    if (o1.orderId < o2.orderId) {
                        return -1;
                    } else if (o1.orderId > o2.orderId) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else if (!o1.getSortLetters().equals("#") && o2.getSortLetters().matches("[A-Z]")) {
                    return (o1.getSortLetters().compareTo(o2.getSortLetters()));
                } else if (!o1.getSortLetters().equals("#") && !o2.getSortLetters().matches("[A-Z]")) {
                    return 1;
                }
                return (o1.getSortLetters().compareTo(o2.getSortLetters()));
            }

            @Override
            public boolean equals(Object object) {
                return super.equals(object);
            }
        });
        return sourceList;
    }

    /**
     * Sorts in place with "#" placed last. Two lettered entries with the same letter are then
     * ordered by their full pinyin field when both have one. Two "#" entries compare equal, and
     * Collections.sort is stable, so they keep their input order.
     */
    public static List<SortModel> sortByPinyin(List<SortModel> contactList) {
        Collections.sort(contactList, new Comparator<SortModel>(){
            public int compare(SortModel o1, SortModel o2) {
                if (o1.getSortLetters().equals("#") && o2.getSortLetters().matches("[A-Z]")) {
                    return 1;
                } else if (o1.getSortLetters().equals("#") && !o2.getSortLetters().matches("[A-Z]")) {
                    return 0;
                } else if (!o1.getSortLetters().equals("#") && o2.getSortLetters().matches("[A-Z]")) {
                    if (!TextUtils.isEmpty(o1.pinyin) && !TextUtils.isEmpty(o2.pinyin) && o1.getSortLetters().equals(o2.getSortLetters())) {
                        return (o1.pinyin.compareTo(o2.pinyin));
                    } else {
                        return o1.getSortLetters().compareTo(o2.getSortLetters());
                    }
                }  else if (!o1.getSortLetters().equals("#") && !o2.getSortLetters().matches("[A-Z]")) {
                    return -1;
                }
                return (o1.getSortLetters().compareTo(o2.getSortLetters()));
            }

            @Override
            public boolean equals(Object object) {
                return super.equals(object);
            }
        });

        return contactList;
    }

    /**
     * Expects "yyyy-MM-dd..." with two-digit month and day. For example, "yyyy-03-07" becomes
     * "yyyy年03月07日". Any text after the day is dropped. Single-digit parts or a missing dash make
     * substring throw.
     */
    public static String formatChineseDate(String oldDate) {
        String temp;
        String date, month, day;
        temp = oldDate.substring(0, oldDate.indexOf("-"));
        date = temp + "年";
        temp = oldDate.substring(oldDate.indexOf("-")+1);
        month = temp.substring(0, 2) + "月";
        temp = temp.substring(temp.indexOf("-")+1);
        day = temp.substring(0, 2) + "日";
        date = date + month + day;
        return date;
    }

    /**
     * Returns the epoch millis of local midnight on the first day of the previous month. Calendar
     * rolls the year back when the current month is January.
     */
    public static long lastMonthStart() {
        SimpleDateFormat obj = new SimpleDateFormat("yyyy:MM:dd", Locale.CHINA);
        Calendar cl = Calendar.getInstance();
        cl.add(Calendar.MONTH, -1);
        cl.set(Calendar.DAY_OF_MONTH, 1);
        cl.set(Calendar.HOUR_OF_DAY, 0);
        cl.set(Calendar.MINUTE, 0);
        cl.set(Calendar.SECOND, 0);
        cl.set(Calendar.MILLISECOND, 0);
        return cl.getTimeInMillis();
    }

    /**
     * The month is added before asking for getActualMaximum, so the maximum belongs to the target
     * month. The time of day stays the current one rather than the end of the day.
     */
    public static long nextMonthEnd() {
        SimpleDateFormat obj = new SimpleDateFormat("yyyy:MM:dd", Locale.CHINA);
        Calendar cl = Calendar.getInstance();
        cl.add(Calendar.MONTH, 1);
        cl.set(Calendar.DAY_OF_MONTH, cl.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cl.getTimeInMillis();
    }

    /**
     * Accepts only the millisecond ISO pattern. Anything else logs the error and returns the
     * current time.
     */
    public static Date parseIsoDate(String date) {
        try {
            return isoMillisFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * timeStamp must be a decimal number, or parseLong throws. With isSec it is treated as seconds
     * and multiplied by 1000.
     */
    public static String formatTimestamp(String timeStamp, boolean isSec) {
        Long timestampLong;
        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        timestampLong = Long.parseLong(timeStamp);
        if (isSec) {
            timestampLong = timestampLong * 1000;
        }
        return df.format(new Date(timestampLong));
    }

    /**
     * An unreadable date string falls back to today through parseDate before the days are added.
     */
    public static String addDays(String date, int days) {
        return addDays(parseDate(date), days);
    }

    public static String addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding to DAY_OF_YEAR rolls the month and year as needed, and negative days move back.
        // The result drops milliseconds.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return isoFormat.format(calendar.getTime());
    }

    public static String weekdayName(String date) {
        // returns the input unchanged when it cannot be parsed
        String drawdate = date;
        try {
            // Only the "yyyy-MM-dd'T'HH:mm:ss" pattern is read. Extra trailing text is ignored by
            // parse.
            Date d = isoFormat.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            calendar.setTime(d);

            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SATURDAY:
                    drawdate = "周六";
                    break;
                case Calendar.FRIDAY:
                    drawdate = "周五";
                    break;
                case Calendar.THURSDAY:
                    drawdate = "周四";
                    break;
                case Calendar.WEDNESDAY:
                    drawdate = "周三";
                    break;
                case Calendar.TUESDAY:
                    drawdate = "周二";
                    break;
                case Calendar.MONDAY:
                    drawdate = "周一";
                    break;
                case Calendar.SUNDAY:
                    drawdate = "周日";
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return drawdate;
    }

    public static int currentWeekdayIndex() {
        // Returns Sunday as 0 and Monday through Saturday as 1–6. weekdayNameOf expects 7 for
        // Sunday and gives "" for 0.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        int dow = calendar.get(Calendar.DAY_OF_WEEK);
        int w = 0;
        switch (dow) {
            case Calendar.MONDAY:
                w = 1;
                break;
            case Calendar.TUESDAY:
                w = 2;
                break;
            case Calendar.WEDNESDAY:
                w = 3;
                break;
            case Calendar.THURSDAY:
                w = 4;
                break;
            case Calendar.FRIDAY:
                w = 5;
                break;
            case Calendar.SATURDAY:
                w = 6;
                break;
            case Calendar.SUNDAY:
                w = 0;
                break;
        }
        return w;
    }

    // weekday: 1 = Monday ... 7 = Sunday
    public static String weekdayNameOf(int weekday) {
        // Numbers outside 1–7 leave day empty.
        String day = "";
        switch (weekday) {
            case 6:
                day = "周六";
                break;
            case 5:
                day = "周五";
                break;
            case 4:
                day = "周四";
                break;
            case 3:
                day = "周三";
                break;
            case 2:
                day = "周二";
                break;
            case 1:
                day = "周一";
                break;
            case 7:
                day = "周日";
                break;
        }
        return day;

    }

    /**
     * Null, non-numeric and out-of-int-range strings all give 0, so 0 cannot tell bad input from a
     * real "0".
     */
    public static int parseIntSafe(String string) {
        int integer;
        try {
            integer = Integer.parseInt(string);
        } catch (Exception e) {
            integer = 0;
        }
        return integer;
    }

    public static Drawable tintDrawable(Resources res, @DrawableRes int drawable, @ColorRes int color) {
        // mutate() gives this Drawable its own state, so the color filter does not tint other
        // Drawables loaded from the same resource. SRC_ATOP recolours only the opaque pixels and
        // keeps the icon's shape.
        Drawable ret = res.getDrawable(drawable).mutate();
        ret.setColorFilter(res.getColor(color), PorterDuff.Mode.SRC_ATOP);
        return ret;
    }

    /**
     * Copies the bitmap's ARGB pixels into a luminance source, binarizes it, and lets
     * MultiFormatReader try every supported barcode format. A null bitmap, a missing code or any
     * other Exception during decoding returns null. The pixel array holds width×height ints, so
     * large bitmaps cost memory in proportion.
     */
    public static Result decodeQrCode(Bitmap bitmap) {
        Result result;

        if (bitmap == null) {
            return null;
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];

            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));

            MultiFormatReader reader = new MultiFormatReader();

            result = null;
            try {
                result = reader.decode(binaryBitmap);
            } catch (com.google.zxing.NotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

}
