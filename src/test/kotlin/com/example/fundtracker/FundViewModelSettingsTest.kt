package com.example.fundtracker

import android.content.Intent
import com.example.fundtracker.data.api.ApiCapability
import com.example.fundtracker.model.AppThemeMode
import com.example.fundtracker.model.GainLossColorMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings jobs (J14, J20, J21 of JOBS.md) through the ViewModel. */
@RunWith(RobolectricTestRunner::class)
class FundViewModelSettingsTest {
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory())

    @Test
    fun themeAndGainLossColoursAreKeptAcrossRestarts() {
        val vm = newViewModel()
        assertEquals(AppThemeMode.DAY, vm.themeMode.value)
        vm.setThemeMode(AppThemeMode.STEALTH)
        vm.setGainLossColorMode(GainLossColorMode.GREEN_UP_RED_DOWN)
        val restarted = newViewModel()
        assertEquals(AppThemeMode.STEALTH, restarted.themeMode.value)
        assertEquals(GainLossColorMode.GREEN_UP_RED_DOWN, restarted.gainLossColorMode.value)
    }

    @Test
    fun clearingTheCacheRefetchesAndSourcesReportTheirStatus() {
        val vm = newViewModel()
        vm.updateSuggestions("000001")
        advance(600)
        awaitUntil { vm.suggestions.isNotEmpty() }
        assertTrue(vm.apiStatusSnapshot().getValue(ApiCapability.FUND_SEARCH).success)
        vm.clearLocalCache()
        assertTrue(vm.suggestions.isEmpty())
        assertEquals("缓存已清除", vm.userMessage.value)
        vm.updateSuggestions("000001")
        advance(600)
        awaitUntil { vm.suggestions.any { it.code == "000001" } }
    }

    @Test
    fun updateIsCheckedDownloadedVerifiedAndHandedToTheInstaller() {
        val vm = newViewModel()
        vm.checkAppUpdate(true)
        awaitUntil { vm.showUpdateDialog.value }
        val update = standInData.getAsJsonObject("update")
        assertEquals(update["versionCode"].asInt, vm.availableUpdate.value!!.versionCode)
        assertEquals(update["versionName"].asString, vm.availableUpdate.value!!.versionName)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        vm.downloadAndInstallUpdate()
        awaitUntil { !vm.updateDownloading.value }
        val install = shadowOf(app).nextStartedActivity
        assertNotNull(install)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.example.fundtracker.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        vm.dismissUpdateDialog()
        assertFalse(vm.showUpdateDialog.value)
    }
}
