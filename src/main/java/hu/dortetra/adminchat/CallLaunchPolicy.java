/*
 * Checks launch links and strips call controls from them. trusted tests a URI's scheme, host, user
 * info and port. readOnly rebuilds a link without any query or fragment parameter whose decoded
 * name is in CONTROL, so the result carries no answer, accept or join parameters from that list.
 */
package hu.dortetra.adminchat;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CallLaunchPolicy {
    /**
     * Names are compared after URL decoding and lowercasing, so Auto%5FAccept matches auto_accept.
     */
    private static final Set<String> CONTROL = new HashSet<>(Arrays.asList(
            "native_call_action", "voice_action", "call_action", "group_call_action", "action",
            "voice_accept", "auto_accept", "auto_answer", "autoanswer", "answer_call",
            "native_accept", "accept_call", "call_accept", "native_auto_accept",
            "auto_join", "group_join", "join_group", "voice_join", "group_auto_join"
    ));

    /**
     * Accepts only https to the chat page's host, app.example, with no user info and the default
     * port or 443; a string that fails to parse returns false.
     */
    static boolean trusted(String text) {
        try {
            URI value = new URI(text);
            return "https".equalsIgnoreCase(value.getScheme())
                    && "app.example".equalsIgnoreCase(value.getHost())
                    && value.getRawUserInfo() == null
                    && (value.getPort() == -1 || value.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String query(String value) {
        return fields(value, false);
    }

    /**
     * Splits on & alone, or also on ? for fragments, and keeps each non-empty field whose name is
     * not a control name. Each kept field after the first is preceded by the separator that
     * followed the previous field, whether that field was kept or not. A name that fails to decode
     * drops its field. Example with separators kept: /chat?x=1&auto_join=1 gives /chat?x=1.
     */
    private static String fields(String value, boolean preserveSeparator) {
        StringBuilder output = new StringBuilder();
        Matcher matcher = Pattern.compile(preserveSeparator ? "([^&?]*)([&?]|$)" : "([^&]*)([&]|$)").matcher(value);
        String separator = "";
        // The start check stops the loop at the final empty match at the end of the text.
        while (matcher.find() && matcher.start() < value.length()) {
            String field = matcher.group(1);
            String nextSeparator = matcher.group(2);
            String name = field.split("=", 2)[0];
            try {
                String normalized = URLDecoder.decode(name, "UTF-8").toLowerCase(Locale.ROOT);
                if (!CONTROL.contains(normalized) && !field.isEmpty()) {
                    if (output.length() > 0) {
                        if (separator.isEmpty()) separator = "&";
                        output.append(separator);
                    }
                    output.append(field);
                }
            } catch (Exception ignored) {
            }
            separator = nextSeparator;
        }
        return output.toString();
    }

    /**
     * Splits off the fragment at the first #, filters the query after the first ? in the rest, and
     * filters the fragment with ? kept as a separator. A part that comes out empty is dropped
     * along with its ? or #.
     */
    static String readOnly(String raw) {
        if (raw == null) return "";
        int fragment = raw.indexOf('#');
        String base = fragment < 0 ? raw : raw.substring(0, fragment);
        String route = fragment < 0 ? null : raw.substring(fragment + 1);
        int question = base.indexOf('?');
        if (question >= 0) {
            String safe = query(base.substring(question + 1));
            base = base.substring(0, question) + (safe.isEmpty() ? "" : "?" + safe);
        }
        if (route != null) {
            String safeRoute = fields(route, true);
            return safeRoute.isEmpty() ? base : base + "#" + safeRoute;
        }
        return base;
    }
}
