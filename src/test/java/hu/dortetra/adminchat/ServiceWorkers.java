package hu.dortetra.adminchat;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The WebView's service worker controller, which Robolectric has no provider for: it keeps the
 * client that the app sets, so a test can send a service worker's requests through it.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkers {
    static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient set) { client = set; }
        };
    }

    @Resetter
    public static void reset() { client = null; }
}
