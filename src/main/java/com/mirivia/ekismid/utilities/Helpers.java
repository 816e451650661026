/*
 * Static helpers shared across the app. They provide date formats built once with the default
 * locale, a dp-to-pixel conversion, and nested maps that describe a user with a profile,
 * optionally wrapped under an owner key. Other helpers hide the soft keyboard, show a dialog whose
 * input is written to the database under the given user's profile, and start email or dial intents
 * while swallowing any exception from startActivity. Nothing here holds state apart from the
 * format fields.
 */
package com.mirivia.ekismid.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mirivia.ekismid.R;
import com.mirivia.ekismid.activities.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Helpers {

    /**
     * The formats are created once, when the class loads, using the locale current at that moment.
     * Every caller shares the same instances, and since SimpleDateFormat keeps mutable state, each
     * one should be used from one thread at a time.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault());
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * This pattern gives the full weekday name, a two-digit day and the full month name, such as
     * "Monday 05 March" in an English locale.
     */
    public static SimpleDateFormat dayMonthFormat = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());
    public static SimpleDateFormat fullDateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault());
    private static SimpleDateFormat mediumDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    public static SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
    public static SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd", Locale.getDefault());
    public static SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    /**
     * "MMM" gives the abbreviated month name, unlike the full name that "MMMM" gives in
     * monthYearFormat.
     */
    public static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
    public static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The value scales by densityDpi over 160 and is truncated by the int cast. For example,
        // 16 dp at 480 dpi gives 48 px, and 3 dp at 213 dpi gives 3.99, which becomes 3.
        int px = (int) (dp * (displayMetrics.densityDpi / 160f));
        return px;
    }

    /**
     * Produces {"owner": {userId: {"profile": {"firstName": ..., "lastName": ...}}}} by wrapping
     * the result of userPayload.
     */
    public static Map ownerPayload(String userId, String firstName, String lastname){
        Map<String, Object> map = new HashMap<>();
        Map payload = userPayload(userId, firstName, lastname);
        map.put("owner", payload);
        return map;
    }

    public static HashMap<String, HashMap<String,HashMap<String,String>>> userPayload(String userId, String firstName, String lastname){
        HashMap<String, HashMap<String,HashMap<String,String>>> map = new HashMap<>();
        HashMap<String, HashMap<String,String>> profile = profilePayload(firstName, lastname);
        // The user id becomes the map key, so a null userId gives a null key, which HashMap
        // allows.
        map.put(userId, profile);
        return map;
    }

    public static HashMap<String, HashMap<String,String>> profilePayload(String firstName, String lastname){
        HashMap<String, HashMap<String,String>> map = new HashMap<>();
        HashMap<String, String> profile = new HashMap<>();
        // The key is "lastName" even though the parameter is spelled lastname, and null names are
        // stored as null values.
        profile.put("firstName", firstName);
        profile.put("lastName", lastname);
        map.put("profile", profile);
        return map;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            View currentFocusedView = activity.getCurrentFocus();
            // Without a focused view there is no window token to pass, so nothing is hidden.
            if (currentFocusedView != null && inputManager != null) {
                inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                        0);
            }
        }
    }

    public static void showEditNotesDialog(final BaseActivity activity, String initialText, final String userId) {

        // Start with an empty field when there are no notes yet
        final String newInitialText = TextUtils.isEmpty(initialText) || initialText.equalsIgnoreCase(activity.getString(R.string.na)) ? "" : initialText;

        // Default text equal to the R.string.na text, compared without regard to case, is treated
        // as empty, so the placeholder is never saved back as a note.
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity);
        builder.title(R.string.action_edit);
        builder.input(activity.getString(R.string.notes), newInitialText, new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
            @Override
            public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                // A null input writes nothing; an empty string is still passed on to setValue.
                if (input != null) {
                    // Writes to users/userId/profile/misc under the key from
                    // activity.getUserKey(), and setValue replaces any earlier value at that path.
                    activity.getDatabase().getReference("users").child(userId).child("profile").child("misc").child(activity.getUserKey()).setValue(input.toString());
                }
            }
        });
        builder.positiveText(android.R.string.ok);
        builder.cancelable(true);
        builder.negativeText(android.R.string.cancel);
        builder.show();
    }

    public static void sendEmail(final androidx.appcompat.app.AppCompatActivity activity, String email, String name) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle that type, and
        // EXTRA_EMAIL has to be a String array.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});

        try {
            // The chooser title is R.string.x_to_x filled with the send label and the name. Any
            // exception, such as no matching app, is swallowed, so the user sees nothing.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.x_to_x, activity.getString(R.string.action_send), name)));
        } catch (Exception ignored) {
        }
    }

    public static void dialPhone(final androidx.appcompat.app.AppCompatActivity activity, String number) {

        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, and
        // Uri.fromParts encodes the number as the tel URI's scheme-specific part.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));

        try {
            // If no app can dial, the exception is swallowed and the method returns silently.
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
