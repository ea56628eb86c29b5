/*
 * Fetches update info from the URL in the served config and downloads the APK it points to. It
 * checks where the file lands and that it starts as a ZIP file does. It then downloads again with
 * a different sha256, expecting a mismatch to return null and remove the file.
 */
package com.example.fundtracker.data.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.fundtracker.StandInsRule
import com.example.fundtracker.stubs.StandInData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateRepositoryTest {
    @get:Rule
    val standIns = StandInsRule()

    @Test
    fun updateInfoLeadsToAVerifiedApkAndAMismatchedOneIsDropped() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The served update JSON is the reference that the parsed versionCode, versionName and
        // force flag are compared against.
        val served = StandInData.load().update
        val repository = AppUpdateRepository()
        val info = repository.fetchUpdateInfo(StandInData.load().config["updateUrl"].asString)!!
        assertEquals(served["versionCode"].asInt to served["versionName"].asString, info.versionCode to info.versionName)
        assertEquals(served["force"].asBoolean, info.force)

        val apk = repository.downloadApk(context, info)!!
        // canonicalPath on both sides makes the comparison independent of how each path is
        // spelled.
        assertEquals(File(File(context.cacheDir, "updates"), "fund-tracker-${info.versionName}.apk").canonicalPath, apk.canonicalPath)
        // An APK is a ZIP archive, and ZIP files begin with the bytes PK.
        assertEquals("PK", String(apk.readBytes().copyOf(2)))

        // Only the digest differs and versionName is unchanged, so the target path is the same.
        // The failed check must return null and leave no file at that path, including the one
        // verified just before.
        assertNull(repository.downloadApk(context, info.copy(sha256 = "0".repeat(64))))
        assertFalse(apk.exists())
    }
}
