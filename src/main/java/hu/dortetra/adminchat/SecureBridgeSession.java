/*
 * Holds the token state that gates the native bridge. The fixed bootstrap token starts a session
 * through begin, which rotates a fresh runtime capability; later calls present that capability to
 * authenticate and get a Ticket stamped with the current epoch and revision. begin, binding a new
 * owner, revoke and close all advance these counters, so any ticket taken earlier stops being
 * valid. Mutable state is read and written only under the instance lock.
 */
package hu.dortetra.adminchat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

final class SecureBridgeSession {
    private final String bootstrap = random();
    private String runtime = "";
    private long epoch;
    private long revision;
    private String owner = "";
    private boolean confirmed;
    private boolean closed;

    static final class Ticket {
        final long epoch;
        final long revision;

        Ticket(long epoch, long revision) {
            this.epoch = epoch;
            this.revision = revision;
        }
    }

    /**
     * 32 random bytes encode to a 43-character URL-safe token without padding.
     */
    private static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first difference; a
     * null on either side never matches.
     */
    private static boolean equal(String expected, String supplied) {
        return expected != null && supplied != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                supplied.getBytes(StandardCharsets.UTF_8));
    }

    String bootstrap() {
        return bootstrap;
    }

    synchronized Ticket begin(String token) {
        if (closed || !equal(bootstrap, token)) return null;
        epoch++;
        revision++;
        runtime = random();
        owner = "";
        confirmed = false;
        return snapshot();
    }

    synchronized String capability(Ticket ticket) {
        return valid(ticket) ? runtime : "";
    }

    synchronized Ticket authenticate(String token) {
        return !closed && !runtime.isEmpty() && equal(runtime, token) ? snapshot() : null;
    }

    synchronized Ticket snapshot() {
        return new Ticket(epoch, revision);
    }

    synchronized boolean valid(Ticket ticket) {
        return ticket != null && !closed && !runtime.isEmpty()
                && ticket.epoch == epoch && ticket.revision == revision;
    }

    /**
     * Rebinding the same owner keeps the revision, so the caller's ticket stays valid; a different
     * owner bumps it, which invalidates this very ticket too and clears the confirmation, so the
     * caller must take a new snapshot.
     */
    synchronized boolean bindOwner(Ticket ticket, String value) {
        if (!valid(ticket) || value == null || value.isEmpty()) return false;
        if (!owner.equals(value)) {
            owner = value;
            revision++;
            confirmed = false;
        }
        return true;
    }

    /**
     * Succeeds only for a valid ticket, a bound owner and protocol version 1.
     */
    synchronized boolean confirm(Ticket ticket, int protocol) {
        if (!valid(ticket) || owner.isEmpty() || protocol != 1) return false;
        confirmed = true;
        return true;
    }

    synchronized String owner() {
        return owner;
    }

    synchronized boolean callSecurityReady() {
        return !closed && !runtime.isEmpty() && !owner.isEmpty() && confirmed;
    }

    /**
     * The lease is epoch and revision in hex, e.g. epoch 2 and revision 10 give "2:a"; any counter
     * change yields a different string, which the script compares to notice a changed session.
     */
    synchronized String audioLease(Ticket ticket) {
        return valid(ticket) && callSecurityReady()
                ? Long.toHexString(epoch) + ":" + Long.toHexString(revision)
                : "";
    }

    synchronized void revoke() {
        epoch++;
        revision++;
        runtime = "";
        owner = "";
        confirmed = false;
    }

    /**
     * closed is never cleared, so after close both begin and authenticate always fail.
     */
    synchronized void close() {
        revoke();
        closed = true;
    }
}
