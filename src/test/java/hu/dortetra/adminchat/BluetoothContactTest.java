/*
 * Robolectric tests of saving a phone number from the contact picker as a conversation's Bluetooth
 * call contact, and of removing it. The chat is signed in with a session cookie and an owner bound
 * to anna, and then the page's edit request is replayed through editBluetoothContact. The dialog's
 * positive button starts the picker, and the neutral button removes the saved contact. The
 * picker's result is read from a fake contacts provider, and saved addresses are looked up by
 * owner and conversation. The supplied check decides, when the result arrives, whether it is still
 * applied.
 */
package hu.dortetra.adminchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothContactTest {
    /** The phone's contacts, as the picker's result row reads them. */
    public static class Contacts extends TestProvider {
        /**
         * Only data row 1 has a number. Any other row returns an empty cursor with the requested
         * columns, which the app treats as a contact without a number.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("1")) rows.addRow(new Object[] {"+36 (1) 234-5678"});
            return rows;
        }
    }

    @Rule public final Screens screens = new Screens();

    /** The chat, signed in to a session of anna, with the phone's contacts available. */
    private MainActivity signedIn(String session) {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        MainActivity chat = screens.open(MainActivity.class, null);
        // Each test uses its own session value before binding the owner.
        CookieManager.getInstance().setCookie(MainActivity.CHAT_ORIGIN, "MMX_DBCHAT_SESSID=" + session);
        assertTrue(NativeCallAuthority.bindOwner(chat, "anna"));
        return chat;
    }

    /** Taps a button of the dialog that the page's request opened. */
    private static void click(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the contact picker from the page's edit request and returns its intent. */
    private static Intent picker(MainActivity chat, int conversation, BooleanSupplier current) {
        // The supplier is kept with the request and consulted when the picker's result comes back,
        // not when the dialog opens.
        chat.editBluetoothContact(conversation, "Bela", current);
        click(AlertDialog.BUTTON_POSITIVE);
        // receiveResult needs this exact intent to route the result back to the request that
        // started it.
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    /** The picker returns a row of the phone's contact data. */
    private static void picked(MainActivity chat, Intent picker, int row) {
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://com.android.contacts/data/" + row)));
    }

    @Test
    public void pickedContactIsSavedForTheConversationAndRemoved() {
        MainActivity chat = signedIn("s1");
        // Read after binding, because saved addresses are stored under the owner as well as the
        // conversation.
        String owner = NativeCallAuthority.owner(chat);

        Intent picker = picker(chat, 5, () -> true);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        picked(chat, picker, 1);
        assertEquals(chat.getString(R.string.bluetooth_contact_saved), ShadowToast.getTextOfLatestToast());
        // The stored address is a tel URI with spaces, parentheses and dashes removed: "+36 (1)
        // 234-5678" becomes "+3612345678".
        assertEquals(Uri.fromParts("tel", "+3612345678", null), BluetoothCallContacts.address(chat, owner, 5));

        chat.editBluetoothContact(5, "Bela", () -> true);
        // In the edit dialog for an existing contact, the neutral button removes it.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertNull(BluetoothCallContacts.address(chat, owner, 5));
    }

    @Test
    public void contactWithoutNumberOrStaleDocumentSavesNothing() {
        MainActivity chat = signedIn("s2");
        String owner = NativeCallAuthority.owner(chat);

        picked(chat, picker(chat, 6, () -> true), 2);
        assertEquals(chat.getString(R.string.bluetooth_contact_no_number), ShadowToast.getTextOfLatestToast());

        // An array lets the lambda see the change made after the picker opened. Because the page
        // is no longer current when row 1 arrives, nothing is saved.
        boolean[] current = {true};
        Intent picker = picker(chat, 6, () -> current[0]);
        current[0] = false;
        picked(chat, picker, 1);
        assertNull(BluetoothCallContacts.address(chat, owner, 6));
    }
}
