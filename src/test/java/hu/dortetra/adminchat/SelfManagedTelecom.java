package hu.dortetra.adminchat;

import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/** Telecom as a phone with self-managed calls allowed: Robolectric leaves these two calls out. */
@Implements(TelecomManager.class)
public class SelfManagedTelecom extends ShadowTelecomManager {
    @Implementation
    protected List<PhoneAccountHandle> getOwnSelfManagedPhoneAccounts() { return getSelfManagedPhoneAccounts(); }

    @Implementation
    protected boolean isIncomingCallPermitted(PhoneAccountHandle account) { return true; }
}
