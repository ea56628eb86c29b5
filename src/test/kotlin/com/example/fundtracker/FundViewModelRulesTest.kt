/*
 * Checks three rules of FundViewModel, using a fresh instance per test: the AI screenshot-import
 * daily quota, whether an update check shows its dialog, and how pasted holding text is matched to
 * funds. The quota test writes the usage date and count straight into the app's preferences and
 * reads the remaining count back. The import test follows the dialog flow from pasted JSON through
 * selection to confirmation.
 */
package com.example.fundtracker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the import and update jobs rest on: the AI daily quota, update prompting, import matching. */
@RunWith(RobolectricTestRunner::class)
class FundViewModelRulesTest {
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory())

    /**
     * This matches the format of the stored usage date, so a count written under it is treated as
     * today's.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    @Test
    fun aiQuotaNeverGoesBelowZeroAndANewDayStartsItAfresh() {
        val vm = newViewModel()
        // The limit comes from the app configuration, which loads asynchronously, so the test
        // waits until it is configured.
        awaitUntil { vm.aiScreenshotImportConfigured() }
        val limit = vm.aiScreenshotImportDailyLimit()
        // more used than a lowered limit allows
        appPrefs().edit().putString("ai_screenshot_import_usage_date", today)
            .putInt("ai_screenshot_import_usage_count", limit + 2).commit()
        // A count two above the limit must still give 0 remaining, never a negative number.
        assertEquals(0, vm.aiScreenshotImportRemaining())
        // a new day starts from the full quota
        appPrefs().edit().putString("ai_screenshot_import_usage_date", "2000-01-01").commit()
        // A stored date other than today resets the count, so the whole limit is available again.
        assertEquals(limit, vm.aiScreenshotImportRemaining())
    }

    @Test
    fun backgroundUpdateCheckPromptsOnlyWhenPromptsAreOn() {
        val vm = newViewModel()
        vm.setUpdatePromptEnabled(false)
        assertFalse(newViewModel().updatePromptEnabled.value)
        // With prompts off, a background check (false) gets 3 s of real time, since nothing marks
        // its end. It must leave neither a dialog nor a stored update behind.
        vm.checkAppUpdate(false)
        settle(3_000)
        assertFalse(vm.showUpdateDialog.value)
        assertNull(vm.availableUpdate.value)
        // a manual check always shows a newer version
        vm.checkAppUpdate(true)
        awaitUntil { vm.showUpdateDialog.value }
    }

    @Test
    fun importMatchesByCodeOrClearNameAndReportsWhatFails() {
        val vm = newViewModel()
        // The name is taken from the served data, so the second item matches by name alone.
        val name = standInFund("110022")["name"].asString
        // There are four items, with n as name, c as code and a as amount: one matched by code,
        // one by name, one with an unknown name and one with an unknown code.
        vm.importPastedHoldingText(
            """{"items":[{"n":"","c":"000001","a":100},{"n":"$name","c":"","a":200},""" +
                """{"n":"不存在的基金名称","c":"","a":300},{"n":"","c":"999999","a":400}]}"""
        )
        awaitUntil { vm.showScreenshotImportDialog.value && !vm.loading.value }
        // Every candidate is selected, including the two that cannot be matched, before the import
        // is confirmed.
        vm.setAllScreenshotCandidatesSelected(true)
        vm.confirmScreenshotImport()
        awaitUntil { vm.userMessage.value?.startsWith("已导入") == true }
        assertEquals(setOf("000001", "110022"), vm.holdings.map { it.fundCode }.toSet())
        // Candidates are keyed by code, or by name where the code is blank, to look up each
        // failure reason.
        val failed = vm.screenshotImportCandidates.associate { (it.code.ifBlank { it.name }) to it.failureReason }
        assertEquals("未匹配到基金代码", failed["不存在的基金名称"])
        assertEquals("未获取到基金信息", failed["999999"])
        // The dialog stays open because two candidates still need confirming. The message counts 2
        // imported and 2 left.
        assertTrue(vm.showScreenshotImportDialog.value)
        assertEquals("已导入 2 条持仓，2 条仍需确认", vm.userMessage.value)
    }
}
