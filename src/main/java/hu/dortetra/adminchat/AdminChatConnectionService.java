/*
 * Bridges Android Telecom into AdminChatTelecom. Incoming and outgoing requests both go through
 * create, with the request extras and an outgoing flag, and then through afterCreate. Creation
 * failures go to failed, and a null request is passed on as null extras.
 */
package hu.dortetra.adminchat;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

public final class AdminChatConnectionService extends ConnectionService {
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        Connection connection = AdminChatTelecom.create(this, request == null ? null : request.getExtras(), false);
        AdminChatTelecom.afterCreate(this, connection);
        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        Connection connection = AdminChatTelecom.create(this, request == null ? null : request.getExtras(), true);
        AdminChatTelecom.afterCreate(this, connection);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        AdminChatTelecom.failed(this, request == null ? null : request.getExtras());
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        AdminChatTelecom.failed(this, request == null ? null : request.getExtras());
    }

    @Override
    public void onConnectionServiceFocusLost() {
        // focusLost receives the release as a callback, so it is AdminChatTelecom, not this
        // method, that reports the focus as released.
        AdminChatTelecom.focusLost(this, this::connectionServiceFocusReleased);
    }
}
