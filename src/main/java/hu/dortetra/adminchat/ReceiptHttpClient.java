/*
 * Posts one delivery receipt as JSON and decides whether the server has settled it. A receipt
 * without a token goes to the native endpoint with the registration secret and device id. One with
 * a token goes to the public endpoint. One with neither is refused without any network call. The
 * connection is tied to the JobRun so a stopped run can abort it. A response body of at most 8192
 * bytes is parsed as JSON and judged by terminalResponse.
 */
package hu.dortetra.adminchat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReceiptHttpClient {
    private final String nativeEndpoint;
    private final String publicEndpoint;

    ReceiptHttpClient(String nativeEndpoint, String publicEndpoint) {
        this.nativeEndpoint = nativeEndpoint;
        this.publicEndpoint = publicEndpoint;
    }

    /**
     * Returns true only for a terminal answer. Failures, cancellation and retryable answers all
     * give false.
     */
    boolean send(
            ReceiptOutbox.Receipt receipt,
            String nativeRegistrationSecret,
            String deviceId,
            String appVersion,
            int osVersion,
            JobRun run
    ) {
        final boolean nativeEndorsed =
                receipt.receiptToken.isEmpty()
                        && nativeRegistrationSecret != null
                        && !nativeRegistrationSecret.isEmpty();
        // With no token and no secret there is nothing to authenticate with, so no request is
        // made.
        if (!nativeEndorsed && receipt.receiptToken.isEmpty()) {
            return false;
        }

        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("push_id", receipt.pushId);
            body.put("message_id", receipt.messageId);
            body.put("conversation_id", receipt.conversationId);
            body.put("event", receipt.event);
            body.put("receipt_token", receipt.receiptToken);
            body.put("app_version", appVersion);
            body.put("sdk", osVersion);
            if (nativeEndorsed) {
                body.put("native_registration_secret", nativeRegistrationSecret);
                body.put("native_device_id", deviceId);
                // The same device id is sent under three field names.
                body.put("device_id", deviceId);
                body.put("login_device_id", deviceId);
                body.put("device_platform", "android-app");
            }
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL(nativeEndorsed ? nativeEndpoint : publicEndpoint);
            connection = (HttpURLConnection) url.openConnection();
            // When the run refuses the connection (for example, it was already stopped), no
            // request is sent.
            if (!run.attach(connection)) {
                return false;
            }
            connection.setRequestMethod("POST");
            // Redirects are not followed. A 3xx reply never counts as terminal in
            // terminalResponse, so it is retried.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (nativeEndorsed) {
                connection.setRequestProperty("X-AdminChat-Native-Registration", nativeRegistrationSecret);
            }
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            // The error stream can be null, for example when there is no body, and that is treated
            // as a failure.
            InputStream input =
                    status >= 200 && status < 300
                            ? connection.getInputStream()
                            : connection.getErrorStream();
            if (input == null) return false;
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream responseInput = input) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = responseInput.read(buffer)) >= 0) {
                    // An oversized body is abandoned. For example, 8000 bytes buffered plus a
                    // 1024-byte read exceeds the limit and returns false.
                    if (response.size() + read > 8192) return false;
                    response.write(buffer, 0, read);
                }
            }
            // A body that is not a JSON object throws and yields false.
            JSONObject result = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            // Even a terminal answer is discarded if the run was stopped meanwhile.
            return run.active() && terminalResponse(receipt, nativeEndorsed, status, result);
        } catch (Exception ignored) {
            return false;
        } finally {
            run.detach(connection);
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * On 2xx with ok=true, a native receipt needs delivery_confirmed=1, while a token receipt
     * needs ignored=1 or an accepted row matching both ids. Otherwise only a 4xx flagged
     * permanent=1 is terminal, excluding 408, 409 and 429. So 404 with permanent=1 gives true, 429
     * with permanent=1 gives false, and 500 gives false.
     */
    static boolean terminalResponse(
            ReceiptOutbox.Receipt receipt,
            boolean nativeEndorsed,
            int status,
            JSONObject result
    ) {
        if (status >= 200 && status < 300 && result.optBoolean("ok", false)) {
            if (nativeEndorsed) {
                return result.optInt("delivery_confirmed", 0) == 1;
            }
            if (result.optInt("ignored", 0) == 1) return true;
            JSONArray accepted = result.optJSONArray("accepted");
            if (accepted != null) {
                for (int index = 0; index < accepted.length(); ++index) {
                    JSONObject row = accepted.optJSONObject(index);
                    // optInt defaults to 0, and queued receipts always have positive ids, so rows
                    // missing either field never match.
                    if (row != null
                            && row.optInt("message_id") == receipt.messageId
                            && row.optInt("conversation_id") == receipt.conversationId) {
                        return true;
                    }
                }
            }
            return false;
        }
        return status >= 400 && status < 500
                && status != 408
                && status != 409
                && status != 429
                && result.optInt("permanent", 0) == 1;
    }
}
