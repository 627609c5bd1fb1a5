package com.zenbefen.zenbefen.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Android reads an APK's JAR (v1) signature with StrictJarFile, whose native zip reader Robolectric
 * does not run, so getPackageArchiveInfo with GET_SIGNATURES or GET_SIGNING_CERTIFICATES finds no
 * APK at all. Here Android parses the APK without its signature, and the JDK's verifying JarFile
 * reads the signature: every entry outside META-INF must be signed, all by the same signers, whose
 * first certificates become the signatures. An unsigned or badly signed APK gives null, as on a
 * device.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ApkSignersShadow extends ShadowApplicationPackageManager {
    private static final int SIGNER_FLAGS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~SIGNER_FLAGS);
        if (info == null || (flags & SIGNER_FLAGS) == 0) return info;
        Signature[] signers = jarSigners(new File(archiveFilePath));
        if (signers == null) return null;
        if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers;
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) info.signingInfo = signingInfo(signers);
        return info;
    }

    /** SigningInfo as Robolectric keeps it (its shadow answers getApkContentsSigners). */
    public static SigningInfo signingInfo(Signature... signers) {
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(signers);
        return signingInfo;
    }

    private static Signature[] jarSigners(File apk) {
        try (JarFile jar = new JarFile(apk, true)) {
            CodeSigner[] signers = null;
            byte[] buffer = new byte[8192];
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) >= 0) {
                        // Reading the entry through is what checks its digest.
                    }
                }
                CodeSigner[] entrySigners = entry.getCodeSigners();
                if (entrySigners == null || (signers != null && !Arrays.equals(signers, entrySigners))) return null;
                signers = entrySigners;
            }
            if (signers == null) return null;
            Signature[] signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) {
                signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
            }
            return signatures;
        } catch (Exception e) {
            return null;
        }
    }
}
