/*
 * Checks that a downloaded APK can replace the running app, throwing on the first failed check and
 * returning normally only when all checks pass. verifyApk validates its arguments and the file
 * size, streams the file through SHA-256, and asks PackageManager to parse the archive only after
 * the digest matches. signatureHashes reduces a PackageInfo's signer certificates to a set of
 * SHA-256 strings, so the archive and the installed app can be compared.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import app.camera.ActionDispatcher;
import app.update.BarkUpdateRelease;

public abstract class ApkVerifier {
    public static final void verifyApk(Context context, File file, long expectedVersionCode, String expectedSha256, BarkUpdateRelease release) throws IOException, NoSuchAlgorithmException, PackageManager.NameNotFoundException {
        boolean sizeOk = true;
        // Three preconditions are checked together: a positive version code, a digest of exactly
        // 64 lowercase hex characters, and a path that is a regular file. If any of them fails,
        // control goes to the final else.
        if (expectedVersionCode > 0 && Pattern.compile("[a-f0-9]{64}").matcher(expectedSha256).matches() && file.isFile()) {
            // Accepted sizes run from 1024 to 268435456 bytes (256 MiB) inclusive, so a file of
            // 1023 or 268435457 bytes clears sizeOk.
            if (1024 > file.length() || file.length() >= 268435457) {
                sizeOk = false;
            }
            if (sizeOk) {
                // Without a release the size match is skipped; with one, the file must have
                // exactly release.bytes bytes.
                if (!(release == null || file.length() == release.bytes)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The file is read in 64 KiB chunks until read returns a negative count, so the
                // digest covers the whole content without holding it in memory.
                InputStream inputStream = new BufferedInputStream(new FileInputStream(file), 8192);
                try {
                    byte[] buf = new byte[65536];
                    while (true) {
                        int read = inputStream.read(buf);
                        if (read < 0) {
                            break;
                        }
                        digest.update(buf, 0, read);
                    }
                } catch (Throwable error) {
                    // On a read error the stream is closed through closeFinally and the original
                    // error is rethrown. The success-path close below therefore runs only after a
                    // full read.
                    try {
                        throw error;
                    } finally {
                        CloseableKt.closeFinally(inputStream, error);
                    }
                }
                CloseableKt.closeFinally(inputStream, null);
                byte[] hash = digest.digest();
                // Each digest byte is mapped by ActionDispatcher(11) and the results are joined
                // with no separator. The joined text must equal expectedSha256 exactly, and the
                // comparison is case-sensitive.
                if (!Intrinsics.areEqual(ArraysKt.joinToString(hash, "", "", "", -1, "...", new ActionDispatcher(11)), expectedSha256)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                PackageManager pm = context.getPackageManager();
                // API 28 and above request signing certificates and older releases request the
                // legacy signature list. signatureHashes reads the matching field for each.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
                PackageInfo apk = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
                if (apk == null) {
                    throw new IllegalStateException("Invalid APK");
                } else if (!Intrinsics.areEqual(apk.packageName, context.getPackageName()) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? apk.getLongVersionCode() : (long) apk.versionCode) != expectedVersionCode) {
                    throw new IllegalArgumentException("Failed requirement.");
                } else {
                    // The update must be strictly newer: an expected code equal to or below the
                    // installed one is rejected.
                    if (expectedVersionCode > (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : (long) installed.versionCode)) {
                        // The archive must carry at least one signer, and its set of signer hashes
                        // must equal the installed app's set exactly.
                        if (signatureHashes(apk).isEmpty() || !signatureHashes(apk).equals(signatureHashes(installed))) {
                            throw new IllegalArgumentException("Failed requirement.");
                        } else if ((apk.applicationInfo != null ? apk.applicationInfo.minSdkVersion : Integer.MAX_VALUE) > Build.VERSION.SDK_INT) {
                            throw new IllegalArgumentException("Failed requirement.");
                        } else if (release != null && !Intrinsics.areEqual(apk.versionName, release.version)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        } else {
                            return;
                        }
                    } else {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                }
            } else {
                throw new IllegalArgumentException("Failed requirement.");
            }
        } else {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * Returns the set of SHA-256 hashes of the signer certificates. An empty set is returned when none
     * are available.
     */
    public static final Set signatureHashes(PackageInfo info) throws NoSuchAlgorithmException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo != null) {
                signatures = signingInfo.getApkContentsSigners();
            } else {
                signatures = null;
            }
        } else {
            signatures = info.signatures;
        }
        if (signatures != null) {
            List<String> hashes = new ArrayList<>(signatures.length);
            int length = signatures.length;
            for (int index = 0; index < length; index++) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[index].toByteArray());
                hashes.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", new ActionDispatcher(12)));
            }
            // Turning the list into a set drops duplicate hashes and makes the comparison in
            // verifyApk independent of order.
            return CollectionsKt.toSet(hashes);
        }
        return SetsKt.emptySet();
    }
}
