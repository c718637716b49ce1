/*
 * Tracks one call's phase, peer label and connect time behind synchronized methods. The phase
 * never returns from connecting to ringing or dialing, leaves active only for ended, and ended is
 * final. update reports whether anything changed, notificationWhen turns the connect time into a
 * wall-clock start, and requestAction filters out repeated action requests.
 */
package hu.dortetra.adminchat;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class SystemCallState {
    final int callId;
    final int conversationId;
    String peerName;
    String direction;
    String phase = "";
    boolean terminal;
    private long connectedElapsed = -1L;
    private final Set<String> requestedActions = new HashSet<>();

    SystemCallState(int callId, int conversationId, String peerName, String direction) {
        this.callId = callId;
        this.conversationId = conversationId;
        this.peerName = peerName == null || peerName.trim().isEmpty() ? "Chat" : peerName.trim();
        this.direction = "outgoing".equals(direction) ? "outgoing" : "incoming";
    }

    /**
     * Returns true only when the phase or peer actually changed. Unknown phases, backward moves
     * and repeats return false, and a blank peer keeps the current name.
     */
    synchronized boolean update(String requestedPeer, String requestedPhase, long elapsedNow) {
        if (terminal) return false;
        String value = requestedPhase == null ? "" : requestedPhase.trim().toLowerCase(Locale.ROOT);
        if ("ended".equals(value)) {
            terminal = true;
            phase = "ended";
            return true;
        }
        if (!value.equals("ringing") && !value.equals("dialing")
                && !value.equals("connecting") && !value.equals("active")) {
            return false;
        }
        if (phase.equals("active") && !value.equals("active")) return false;
        if (phase.equals("connecting") && (value.equals("ringing") || value.equals("dialing"))) {
            return false;
        }
        String peer = requestedPeer == null || requestedPeer.trim().isEmpty()
                ? peerName : requestedPeer.trim();
        if (phase.equals(value) && peerName.equals(peer)) return false;
        peerName = peer;
        phase = value;
        // Only the first move to active records the connect time, so later active updates with a
        // new peer keep the original start.
        if (value.equals("active") && connectedElapsed < 0L) {
            connectedElapsed = Math.max(0L, elapsedNow);
        }
        return true;
    }

    synchronized boolean active() {
        return !terminal && phase.equals("active");
    }

    synchronized long notificationWhen(long postedWallClock, long nowElapsed) {
        if (!active() || connectedElapsed < 0L) return 0L;
        // Example: posted at wall clock 1,000,000, now at elapsed 50,000, connected at elapsed
        // 20,000 gives 970,000, the wall-clock moment the call became active.
        return postedWallClock - Math.max(0L, nowElapsed - connectedElapsed);
    }

    synchronized void silenceRinging() {
        // Once ringing becomes connecting, any later ringing or dialing update is rejected by
        // update.
        if (!terminal && phase.equals("ringing")) phase = "connecting";
    }

    synchronized boolean requestAction(String action) {
        // Set.add returns false for an action already requested, so each action string passes only
        // once per call.
        return requestedActions.add(action);
    }

    static boolean isSilenceControl(String action) {
        return "accepted".equals(action) || "stop_ring".equals(action);
    }
}
