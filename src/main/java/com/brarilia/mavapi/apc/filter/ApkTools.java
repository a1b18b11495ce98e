/*
 * APK file checks used by MavapiAPC. getSignatureHashes reads the v1 signature blocks
 * (META-INF/*.RSA, *.DSA, *.EC, PKCS#7) and returns the sha256 of each certificate in them, in the
 * same form as Hashes.sha256 of an android.content.pm.Signature. The two native checks live in the
 * engine library that Mavapi.loadNativeLibs loads; until it is loaded they throw
 * UnsatisfiedLinkError.
 */
package com.brarilia.mavapi.apc.filter;

import com.brarilia.mavapi.utils.Hashes;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkTools {

    /** True when every stored entry of the APK is aligned as zipalign leaves it. */
    public static native boolean zipalign_check(String apkPath);

    /** True when the file is an APK archive the engine can load. */
    public static native boolean apk_check(String apkPath);

    public static List<String> getSignatureHashes(String apkPath) throws Exception {
        List<String> hashes = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        try (ZipFile apk = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().matches("META-INF/[^/]+\\.(RSA|DSA|EC)")) {
                    continue;
                }
                try (InputStream in = apk.getInputStream(entry)) {
                    for (Certificate cert : factory.generateCertificates(in)) {
                        hashes.add(Hashes.sha256(cert.getEncoded()));
                    }
                }
            }
        }
        return hashes;
    }
}
