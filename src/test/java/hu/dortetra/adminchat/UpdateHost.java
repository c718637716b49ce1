/*
 * A test that builds an APK calls apk. apk writes a minimal manifest with the given versionCode,
 * packages it with aapt against the framework resources, and signs it with jarsigner. The key
 * comes from a shared PKCS12 file in which keys creates the alias on first use. Archives later
 * reads that signature back into PackageInfo.signingInfo through signing. signer reads the same
 * store, so a test can compare an archive's signers with the certificate it expects. Networks
 * sends a given network's connections through the JVM's own URL handling.
 */
package hu.dortetra.adminchat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowNetwork;

/**
 * What a phone does for an app update and Robolectric can't: read an APK's signers, open a
 * connection on a given network. Also builds signed test APKs with aapt and the JDK's jarsigner.
 */
final class UpdateHost {
    /**
     * One password serves the key store and its keys, for keytool, jarsigner and load alike.
     */
    private static final String PASSWORD = "changeit";
    /**
     * Lives under target/stubs, so keys made for an alias persist between tests and runs; its
     * parent directories are created on first use.
     */
    private static final File KEYS = new File("target/stubs/apk-signers.p12");

    /** Parses the archive as the platform does, with its signers read from the JAR signature. */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class Archives extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // The base shadow is asked without the signing flag, and this method fills in
            // signingInfo itself. Without that flag the base result is returned unchanged.
            PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
            if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
            Set<Certificate> signers = new LinkedHashSet<>();
            // Opened with verification on. Reading an entry fully is what makes JarFile check its
            // digest and expose its certificates, and a mismatch throws and is caught below.
            try (JarFile jar = new JarFile(new File(path), true)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    // Directories and META-INF entries, which hold the signature files themselves,
                    // are skipped.
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                    try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
                    // One unsigned entry returns the info without signingInfo, so a partly signed
                    // archive reports no signers.
                    if (entry.getCertificates() == null) return info;
                    // The set drops certificates repeated across entries and keeps first-seen
                    // order, so an archive signed with one key yields one signer.
                    for (Certificate certificate : entry.getCertificates()) signers.add(certificate);
                }
                // When no entries lie outside META-INF, the set is empty and signingInfo holds
                // zero signatures.
                info.signingInfo = signing(new ArrayList<>(signers));
            } catch (Exception unreadable) {
                // Any failure to read or verify the archive yields null.
                return null;
            }
            return info;
        }
    }

    /** Opens connections on the JVM's own network. */
    @Implements(Network.class)
    public static class Networks extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
    }

    static SigningInfo signing(List<Certificate> certificates) throws Exception {
        Signature[] signatures = new Signature[certificates.size()];
        // Each certificate's encoded bytes become one Signature, in list order.
        for (int i = 0; i < signatures.length; i++) signatures[i] = new Signature(certificates.get(i).getEncoded());
        SigningInfo signing = new SigningInfo();
        // The signatures are set through the Robolectric shadow of SigningInfo.
        Shadows.shadowOf(signing).setSignatures(signatures);
        return signing;
    }

    static Certificate signer(String alias) throws Exception {
        // Goes through keys, so an alias that is asked for is created before its certificate is
        // read.
        return keys(alias).getCertificate(alias);
    }

    /** An APK of this package with the given version code, signed by alias. */
    static File apk(long versionCode, String alias) throws Exception {
        // Makes sure the alias has a key before jarsigner needs it.
        keys(alias);
        // A fresh temporary directory for each call, so APKs built by different calls never
        // overwrite each other.
        File dir = Files.createTempDirectory(new File("target").toPath(), "apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"hu.dortetra.adminchat\" android:versionCode=\"" + versionCode + "\"><application /></manifest>");
        File apk = new File(dir, "app-release.apk");
        // aapt builds an archive holding only the compiled manifest, linked against the framework
        // resource APK at that fixed path; -f overwrites an existing file.
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        // jarsigner signs the archive in place with the alias's key, adding the JAR signature that
        // Archives reads.
        run(new File(System.getProperty("java.home"), "bin/jarsigner").getPath(), "-keystore", KEYS.getPath(),
            "-storepass", PASSWORD, apk.getPath(), alias);
        return apk;
    }

    /** The signers' key store, with a key for alias made on first use. */
    private static synchronized KeyStore keys(String alias) throws Exception {
        KEYS.getParentFile().mkdirs();
        // The store is loaded only when the file exists; otherwise keytool creates the file when
        // it adds the first key.
        KeyStore store = KEYS.isFile() ? load() : null;
        if (store != null && store.containsAlias(alias)) return store;
        // Adds a 2048-bit RSA key pair with a self-signed certificate for CN=alias, valid 3650
        // days, to the existing store or to a new PKCS12 file.
        run(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", alias,
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + alias,
            "-keystore", KEYS.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        // Reloads from the file, so the returned store holds the new key.
        return load();
    }

    private static KeyStore load() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(KEYS)) { store.load(input, PASSWORD.toCharArray()); }
        return store;
    }

    private static void run(String... command) throws Exception {
        // Merges stderr into stdout and reads all output before waitFor, so the message on failure
        // carries everything the tool printed.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit throws with the command line and the tool's output.
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
    }
}
