/*
 * Links a contact's phone number to one conversation for the current owner, stores it in private
 * shared preferences, and turns it back into a tel: URI. edit shows a dialog, and openPicker
 * launches the system phone picker while remembering a single pending Selection. finish consumes
 * that Selection when the result returns through the launcher registered in the constructor. Every
 * write and read goes through key and normalize, and the owner and caller checks are re-run after
 * each asynchronous step, so a stale dialog or picker result writes nothing.
 */
package hu.dortetra.adminchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.function.BooleanSupplier;

final class BluetoothCallContacts {
    private static final String STORE = "bluetooth_call_contacts";

    private final Activity activity;
    private final ActivityResultLauncher<Intent> picker;
    /**
     * Set just before the picker launches and cleared by finish or by a failed launch, so at most
     * one request is outstanding.
     */
    private Selection selection;

    private record Selection(String owner, int conversationId, BooleanSupplier current) {}

    BluetoothCallContacts(MainActivity activity) {
        this.activity = activity;
        // Every picker result, including a cancelled one, is routed to finish.
        picker = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> finish(result.getResultCode(), result.getData()));
    }

    void edit(int conversationId, String userName, BooleanSupplier current) {
        var owner = NativeCallAuthority.owner(activity);
        var key = key(owner, conversationId);
        if (key.isEmpty() || activity.isFinishing() || !current.getAsBoolean()) return;
        var expectedOwner = owner;
        // The owner is captured when the dialog opens, and button handlers act only while the
        // caller's check holds and the owner is unchanged, so a sign-out or account switch while
        // the dialog is open disables them.
        BooleanSupplier signedIn = () ->
                current.getAsBoolean() && expectedOwner.equals(NativeCallAuthority.owner(activity));
        var safeName = (userName == null ? "" : userName.trim());
        // The display name is capped at 100 characters before it is shown above the help text.
        if (safeName.length() > 100) safeName = safeName.substring(0, 100);
        // Whether an entry already exists picks the message and the positive button label, and
        // decides whether a remove button is added.
        var exists = preferences(activity).contains(key);
        var message = activity.getString(exists ? R.string.bluetooth_contact_linked : R.string.bluetooth_contact_help);
        if (!safeName.isEmpty()) message = safeName + "\n\n" + message;
        var dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.bluetooth_contact_title)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(exists ? R.string.bluetooth_contact_change : R.string.bluetooth_contact_pick,
                        (ignored, which) -> openPicker(expectedOwner, conversationId, signedIn));
        if (exists) {
            dialog.setNeutralButton(R.string.bluetooth_contact_remove, (ignored, which) -> {
                if (signedIn.getAsBoolean()) {
                    var editor = preferences(activity).edit().remove(key);
                    editor.apply();
                }
            });
        }
        dialog.show();
    }

    private void openPicker(String owner, int conversationId, BooleanSupplier current) {
        // A second tap while a picker is already open is ignored rather than replacing the pending
        // Selection.
        if (!current.getAsBoolean() || selection != null) return;
        var request = new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone_v2");
        try {
            // The Selection is stored before launch so finish can find it, and it is cleared again
            // if launching throws so later picks are not blocked.
            selection = new Selection(owner, conversationId, current);
            picker.launch(request);
        } catch (ActivityNotFoundException | SecurityException exception) {
            selection = null;
            announce(R.string.bluetooth_contact_unavailable);
        }
    }

    void finish(int result, Intent data) {
        var pending = selection;
        // The Selection is cleared first, so each result consumes the request once, even when the
        // result is cancelled or the owner has changed.
        selection = null;
        if (result != Activity.RESULT_OK || pending == null || !pending.current().getAsBoolean()) return;
        // A missing URI yields an empty number, which save rejects, so the user sees the no-number
        // message.
        var selected = readSelectedNumber(data == null ? null : data.getData());
        if (save(activity, pending.owner(), pending.conversationId(), selected)) announce(R.string.bluetooth_contact_saved);
        else announce(R.string.bluetooth_contact_no_number);
    }

    private String readSelectedNumber(Uri uri) {
        // Only content URIs from the contacts provider are queried, and anything else counts as no
        // number.
        if (uri == null || !"content".equals(uri.getScheme()) || !"com.android.contacts".equals(uri.getAuthority()))
            return "";
        try (var cursor = activity.getContentResolver().query(uri,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            // Exactly one row must match; zero rows, several rows or a provider error give an
            // empty string.
            return cursor != null && cursor.getCount() == 1 && cursor.moveToFirst() ? cursor.getString(0) : "";
        } catch (RuntimeException exception) {
            return "";
        }
    }

    private void announce(int message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    static boolean save(Context context, String owner, int conversationId, String phoneNumber) {
        var key = key(owner, conversationId);
        var number = normalize(phoneNumber);
        // commit writes synchronously and reports success, so the saved message appears only after
        // the write took effect.
        return !key.isEmpty() && !number.isEmpty()
                && preferences(context).edit().putString(key, number).commit();
    }

    static Uri address(Context context, String owner, int conversationId) {
        var key = key(owner, conversationId);
        if (key.isEmpty()) return null;
        var number = preferences(context).getString(key, "");
        // The stored value is checked again with the same pattern as normalize, so a malformed
        // entry yields null instead of a dial address.
        return number.matches("\\+?[0-9]{6,15}") ? Uri.fromParts("tel", number, null) : null;
    }

    private static String normalize(String value) {
        // Input longer than 80 characters, or containing anything other than digits, space
        // separators, plus, parentheses, dot or hyphen, is rejected; for example "+36 (1)
        // 234-5678" passes, normalizes to "+3612345678" with 11 digits, and is kept.
        if (value == null || value.length() > 80
                || !value.matches("[\\p{Nd}\\p{Zs}+().-]+"))
            return "";
        var number = PhoneNumberUtils.normalizeNumber(value);
        return number.matches("\\+?[0-9]{6,15}") ? number : "";
    }

    private static String key(String owner, int conversationId) {
        // For example, a 129-character owner with ':' at index 64 and conversation 7 gives the
        // owner's first 64 characters plus ":7". A zero or negative id, or any other owner shape,
        // gives "", which every caller treats as nothing to do.
        return conversationId > 0 && owner != null && owner.length() == 129 && owner.charAt(64) == ':'
                ? owner.substring(0, 64) + ":" + conversationId
                : "";
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
