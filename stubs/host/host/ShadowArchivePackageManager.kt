// Stand-in for the device's package manager reading an APK file: Robolectric's parse of its
// manifest, taken at call time, with the signing certificate of the file's verified v1 (JAR)
// signature, which Robolectric's parser does not give.
package host

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowArchivePackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        // The caller's flags are not passed on, so anything that other flags would add to the info
        // is left out here.
        val info = super.getPackageArchiveInfo(archiveFilePath, 0) ?: return null
        if (flags and (PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES) != 0) {
            val signers = JarFile(archiveFilePath, true).use { jar ->
                jar.entries().toList().filterNot { it.isDirectory || it.name.startsWith("META-INF/") }.map { entry ->
                    // A JarFile checks an entry against its signature as the entry is read.
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.codeSigners?.map { it.signerCertPath.certificates.first().encoded.toList() }?.toSet().orEmpty()
                }.distinct().singleOrNull().orEmpty()
            }
            val signatures = signers.map { Signature(it.toByteArray()) }.toTypedArray()
            info.signatures = signatures
            info.signingInfo = signingInfo(signatures)
        }
        return info
    }

    companion object {
        fun signingInfo(signatures: Array<Signature>): SigningInfo =
            SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signatures) }
    }
}
