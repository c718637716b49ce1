/*
 * Call connection that routes speaker requests through the CallEndpoint API. selectSpeaker only
 * records the wish. The wish is applied when a matching endpoint is listed and no endpoint change
 * is in flight. Each change result and each new endpoint list retries, so the most recent pending
 * request is the one that wins.
 */
package hu.dortetra.adminchat;

import android.content.Context;
import android.os.OutcomeReceiver;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class EndpointConnection extends ChatelekConnection {
  /**
   * Latest endpoint list reported by telecom, copied on each change.
   */
  private List<CallEndpoint> available = Collections.emptyList();
  /**
   * Pending speaker wish; null means nothing is waiting to be applied.
   */
  private Boolean requestedSpeaker;
  /**
   * True while an endpoint change request is awaiting its result.
   */
  private boolean switching;

  EndpointConnection(Context app, AdminChatTelecom.Entry entry) {
    super(app, entry);
  }

  @Override public void onAvailableCallEndpointsChanged(List<CallEndpoint> endpoints) {
    available = new ArrayList<>(endpoints);
    applyRequestedRoute();
  }

  @Override void selectSpeaker(boolean speaker) {
    requestedSpeaker = speaker;
    applyRequestedRoute();
  }

  private void applyRequestedRoute() {
    // Requests wait while switching or when none is pending, and are dropped once the call state
    // is terminal.
    if (switching || requestedSpeaker == null || entry.state.terminal) return;
    // Speaker wants the speaker endpoint. Otherwise the order is Bluetooth, then wired headset,
    // then earpiece. Without a match the request stays pending for the next endpoint list.
    CallEndpoint target = requestedSpeaker
      ? find(CallEndpoint.TYPE_SPEAKER) : find(CallEndpoint.TYPE_BLUETOOTH);
    if (target == null && !requestedSpeaker) {
      target = find(CallEndpoint.TYPE_WIRED_HEADSET);
    }
    if (target == null && !requestedSpeaker) {
      target = find(CallEndpoint.TYPE_EARPIECE);
    }
    if (target == null) return;
    // The request is cleared before the change so a call made meanwhile is kept and applied when
    // finished runs.
    requestedSpeaker = null;
    switching = true;
    requestCallEndpointChange(target, app.getMainExecutor(),
      new OutcomeReceiver<Void, CallEndpointException>() {
        @Override public void onResult(Void result) {
          finished();
        }

        @Override public void onError(CallEndpointException error) {
          finished();
        }

        private void finished() {
          switching = false;
          applyRequestedRoute();
        }
      });
  }

  /**
   * Prefers the current endpoint if it has this type, otherwise the first listed one of the type.
   * Returns null when none matches.
   */
  private CallEndpoint find(int type) {
    CallEndpoint current = getCurrentCallEndpoint();
    CallEndpoint first = null;
    for (CallEndpoint endpoint : available) {
      if (endpoint.getEndpointType() != type) continue;
      if (endpoint.equals(current)) return endpoint;
      if (first == null) first = endpoint;
    }
    return first;
  }
}
