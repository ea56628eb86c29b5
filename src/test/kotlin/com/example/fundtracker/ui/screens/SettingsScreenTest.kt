/*
 * Runs each settings job end to end: it launches MainActivity through ActivityScenario, opens the
 * 设置 tab, clicks rows found by their text, and checks both the screen and the FundViewModel the
 * activity holds. No picker is ever shown. Robolectric records the for-result start a click makes,
 * and answerPicker sends a file URI back as the picker's result. Slow work is waited for either by
 * visible text (awaitText) or by model state (awaitUntil). Every test must launch the app first,
 * because the @After close reads the scenario.
 */
package com.example.fundtracker.ui.screens

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.fundtracker.FreshAndroidViewModelFactory
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.advance
import com.example.fundtracker.awaitUntil
import com.example.fundtracker.MainActivity
import com.example.fundtracker.R
import com.example.fundtracker.StandInsRule
import com.example.fundtracker.app
import com.example.fundtracker.appPrefs
import com.example.fundtracker.holdFunds
import com.example.fundtracker.standInData
import com.example.fundtracker.standInFund
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings jobs as a user does them: MainActivity, the 设置 tab, the pickers answered with files. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * RuleChain puts StandInsRule outside FreshAndroidViewModelFactory, and order 0 puts both
     * outside the compose rule, so both are set up before it and torn down after it.
     */
    @get:Rule(order = 0)
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory())

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * With no order given, this rule keeps JUnit's default, which is below 0, so it wraps the
     * other rules.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * This is a getter, so each read goes through whichever activity was stored last. After the
     * relaunch in the appearance test, it follows the new activity.
     */
    private val model: FundViewModel get() = ViewModelProvider(activity)[FundViewModel::class.java]
    /**
     * Read from the config in standInData, so the quota texts below follow the data rather than a
     * fixed number.
     */
    private val aiLimit = standInData.getAsJsonObject("config").getAsJsonObject("aiScreenshotImport")["dailyLimit"].asInt

    /**
     * The lateinit scenario must have been set by then, so every test has to launch the app. Only
     * the scenario stored last is closed here.
     */
    @After
    fun closeApp() = scenario.close()

    private fun launchSettings() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        // Matching both the content description and a click action limits the match to the
        // clickable tab.
        compose.onNode(hasContentDescription("设置") and hasClickAction()).performClick()
    }

    /** The settings row (or any node) with this text, scrolled into view once no snackbar covers the list's foot. */
    private fun row(text: String): SemanticsNodeInteraction {
        // The wait fails the test after 10 s if userMessage stays set. The first node with a
        // scroll-to-node action is taken as the settings list, and it scrolls until a node with
        // the text is composed.
        compose.waitUntil(10_000) { model.userMessage.value == null }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /**
     * hasText matches a node's whole text, not a part of it. Screenshot recognition passes 60 s
     * instead of the default 30 s.
     */
    private fun awaitText(text: String, timeoutMs: Long = 30_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the picker the last click started with [uri]; returns the intent it was started with. */
    private fun answerPicker(uri: Uri): Intent {
        // nextStartedActivityForResult takes the latest recorded for-result start. receiveResult
        // then delivers RESULT_OK with the URI as data, as a picker would.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        return started.intent
    }

    private fun screenshotFile(): Uri {
        val file = File(tmp.root, "holdings.png")
        // The resource is copied into the temp folder so the app gets a file URI its content
        // resolver can open. The !! fails fast if the resource is missing.
        javaClass.getResourceAsStream("/holdings-screenshot.png")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return Uri.fromFile(file)
    }

    @Test
    fun appearanceIsKeptAndAppliedAfterARestart() {
        launchSettings()
        row("摸鱼模式").performClick()
        row("绿涨红跌").performClick()
        // The privacy button starts on, and this click turns it off. The relaunch below checks
        // that the home screen no longer offers 隐藏金额.
        row("首页隐私按钮").assertIsOn().performClick()
        scenario.close()

        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        compose.onNodeWithContentDescription("搜索基金").assertExists()
        compose.onNodeWithContentDescription("隐藏金额").assertDoesNotExist()
        compose.onNode(hasContentDescription("设置") and hasClickAction()).performClick()
        row("摸鱼模式").assertIsSelected()
        // Selecting 摸鱼模式 must have deselected the day theme, so the themes behave as one choice.
        row("日间模式").assertIsNotSelected()
        row("绿涨红跌").assertIsSelected()
        row("首页隐私按钮").assertIsOff()
    }

    @Test
    fun refreshIntervalIsTypedInSeconds() {
        launchSettings()
        row("刷新频率").performClick()
        // The value is typed in seconds: 90 = 1 × 60 + 30, which is shown as 1 分 30 秒. The text
        // field is gone once saving closes the dialog.
        compose.onNode(hasSetTextAction()).performTextReplacement("90")
        compose.onNodeWithText("保存").performClick()
        awaitText("每 1 分 30 秒")
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun intradayEstimateIsEnabledOnlyThroughItsRiskDialog() {
        launchSettings()
        row("盘中估算").performClick()
        compose.onNodeWithText("开启实验功能").assertExists()
        // Cancelling leaves the switch off. Clicking the row again reopens the dialog, and only
        // the confirm button turns the switch on.
        compose.onNodeWithText("取消").performClick()
        row("盘中估算").assertIsOff().performClick()
        compose.onNodeWithText("我已了解，开启").performClick()
        awaitText("盘中估算实验功能已开启")
        row("盘中估算").assertIsOn()
        // once accepted, switching it off and on again asks no more
        row("盘中估算").performClick()
        row("盘中估算").assertIsOff().performClick()
        compose.onNodeWithText("开启实验功能").assertDoesNotExist()
        row("盘中估算").assertIsOn()
    }

    @Test
    fun ocrScreenshotImportFillsTheCandidateDialog() {
        launchSettings()
        // off until turned on: no picker
        row("识别持仓截图").performClick()
        // Null means the click started no activity for a result, so no picker opened.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        row("OCR 截图导入").performClick()
        row("OCR 截图导入").assertIsOn()
        row("识别持仓截图").performClick()
        // holdings-screenshot.png: 我的持仓 / 基金代码 110022 / 持有金额 8,888.88 / 持有收益 +123.45
        answerPicker(screenshotFile())
        awaitText("确认导入", 60_000)
        compose.onNodeWithText("110022").assertExists()
        // The button counts the candidates. The amount 8,888.88 read from the image must become
        // currentValue 8888.88.
        compose.onNodeWithText("导入 1 条").performClick()
        // The test waits for the holding to exist and for loading to end, so the value is read
        // after the import has finished.
        awaitUntil { model.getHolding("110022") != null && !model.loading.value }
        assertEquals(8888.88, model.getHolding("110022")!!.currentValue, 1e-6)
    }

    @Test
    fun aiScreenshotImportIsEnabledThroughItsRiskDialogAndSpendsOneOfTheDailyQuota() {
        launchSettings()
        // on by default once the remote config names the service; off and on again asks for the risk first
        awaitUntil { model.aiScreenshotImportEnabled.value }
        row("AI 截图导入").performClick()
        row("AI 截图导入").assertIsOff().performClick()
        compose.onNodeWithText("开启 AI 截图导入").assertExists()
        // substring is used because the limit sits inside a longer sentence of the dialog.
        compose.onNodeWithText("每天可用 $aiLimit 次", substring = true).assertExists()
        compose.onNodeWithText("我已了解，开启").performClick()
        row("AI 截图导入").assertIsOn()

        // Before any use the row shows the whole quota, aiLimit of aiLimit. One recognised image
        // must lower it by one; with a limit of 5, for example, 5/5 becomes 4/5.
        row("今日剩余 $aiLimit/$aiLimit 次").performClick()
        answerPicker(screenshotFile())
        awaitText("确认导入", 60_000)
        compose.onNodeWithText("110022").assertExists()
        awaitText("今日剩余 ${aiLimit - 1}/$aiLimit 次")
    }

    @Test
    fun aUsedUpAiQuotaIsShownAndRefusesTheImport() {
        // Today's date goes in yyyy-MM-dd with the count already at the limit, so the app finds
        // the quota used up when it launches. commit writes synchronously, before the activity
        // starts.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        appPrefs().edit().putString("ai_screenshot_import_usage_date", today)
            .putInt("ai_screenshot_import_usage_count", aiLimit).commit()
        launchSettings()
        awaitUntil { model.aiScreenshotImportEnabled.value }
        row("今日剩余 0/$aiLimit 次").performClick()
        answerPicker(screenshotFile())
        awaitText("今日 AI 截图导入次数已用完")
        compose.onNodeWithText("确认导入").assertDoesNotExist()
    }

    @Test
    fun pastedAiAnswerIsImportedWithThePromptCopiedFirst() {
        launchSettings()
        row("文本导入").performClick()
        compose.onNodeWithText("📋 复制识别提示词（含 JSON 格式说明）").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text must equal the prompt the model builds, character for character.
        assertEquals(model.aiHoldingImportPrompt(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The name is taken from the same fund data the app searches, so the pasted item matches a
        // known fund.
        val name = standInFund("000032")["name"].asString
        compose.onNode(hasSetTextAction()).performTextReplacement("""{"items":[{"n":"$name","c":"000032","a":1500.5}]}""")
        compose.onNodeWithText("导入").performClick()
        awaitText("确认导入")
        compose.onNodeWithText("000032").assertExists()
        compose.onNodeWithText("1500.5").assertExists()
        // imported on its own row: the last one closes the dialog
        compose.onAllNodes(hasText("导入"))[0].performClick()
        awaitText("已导入 1 条持仓")
        compose.onNodeWithText("确认导入").assertDoesNotExist()
        assertEquals(1500.5, model.getHolding("000032")!!.currentValue, 1e-6)
    }

    @Test
    fun pasteThatIsNotJsonIsRefused() {
        launchSettings()
        row("文本导入").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("华夏成长混合 000001 持有金额 1000")
        compose.onNodeWithText("导入").performClick()
        awaitText("解析失败，请确认复制的是完整 JSON（含 {\"items\":[...]}）")
        compose.onNodeWithText("确认导入").assertDoesNotExist()
    }

    @Test
    fun backupIsExportedToADocumentAndImportedBack() {
        launchSettings()
        // Each triple is a code, a holding amount and a cost price.
        model.holdFunds(Triple("000001", "5000", "1.2"))
        val backup = File(tmp.root, "backup.csv")
        val uri = Uri.fromFile(backup)
        // The shadow resolver is given an output stream for the file URI, so the export's write
        // lands in backup.csv.
        shadowOf(app.contentResolver).registerOutputStream(uri, backup.outputStream())
        row("导出备份").performClick()
        val create = answerPicker(uri)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        assertEquals("text/csv", create.type)
        awaitText("备份已导出")
        // The export starts with a byte-order mark before the header, has one row per holding, and
        // has no trailing newline.
        assertEquals("\uFEFF基金代码,持仓金额,持仓成本价\n000001,5000,1.2", backup.readText())

        // The holding is deleted first, so the later values can only come from importing the file.
        model.deleteFund("000001")
        row("导入备份").performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerPicker(uri).action)
        awaitText("已导入 1 条持仓")
        assertEquals(5000.0, model.getHolding("000001")!!.currentValue, 1e-6)
        assertEquals(1.2, model.getHolding("000001")!!.cost, 1e-9)
    }

    @Test
    fun dataSourceStatusListsEachSourceAndClearingTheCacheAsksFirst() {
        launchSettings()
        advance(400)
        awaitUntil { model.marketIndices.isNotEmpty() }
        row("数据源状态").performClick()
        compose.onNodeWithText("正常 · 东方财富批量行情", substring = true).assertExists()
        compose.onNodeWithText("关闭").performClick()

        // Suggestions are filled first, so clearing the cache can be seen to empty them.
        model.updateSuggestions("000001")
        advance(600)
        awaitUntil { model.suggestions.isNotEmpty() }
        row("清除缓存").performClick()
        compose.onNodeWithText("将清除基金搜索和行情接口缓存，不会删除已添加基金、持仓和设置。").assertExists()
        compose.onNodeWithText("清除").performClick()
        awaitText("缓存已清除")
        assertTrue(model.suggestions.isEmpty())
    }

    @Test
    fun updateIsCheckedFromSettingsAndHandedToTheInstaller() {
        launchSettings()
        row("检查更新").performClick()
        awaitText("版本 ${standInData.getAsJsonObject("update")["versionName"].asString}")
        // With this set, canRequestPackageInstalls reports true, so the app may hand the file to
        // the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("立即更新").performClick()
        awaitUntil { !model.updateDownloading.value && shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK goes out as a content URI from the app's FileProvider, with read permission
        // granted to the installer.
        assertEquals("com.example.fundtracker.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // a forced update offers no 稍后 and stays on back; an optional one is put off
        model.availableUpdate.value = model.availableUpdate.value!!.copy(force = true)
        compose.onNodeWithText("稍后").assertDoesNotExist()
        // While the update is forced, pressing back on the latest dialog must leave
        // showUpdateDialog true.
        compose.runOnIdle { ShadowDialog.getLatestDialog().onBackPressed() }
        compose.runOnIdle { assertTrue(model.showUpdateDialog.value) }
        model.availableUpdate.value = model.availableUpdate.value!!.copy(force = false)
        compose.onNodeWithText("稍后").performClick()
        compose.runOnIdle { assertFalse(model.showUpdateDialog.value) }
    }

    @Test
    fun withInAppInstallOffTheUpdateOpensItsDownloadPage() {
        launchSettings()
        // This turns in-app install off, so 立即更新 opens the version's download page in another app
        // instead of downloading.
        row("应用内下载安装").performClick()
        row("检查更新").performClick()
        awaitText("立即更新")
        compose.onNodeWithText("下载页").assertDoesNotExist()
        compose.onNodeWithText("立即更新").performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://updates.example/fund-tracker-${standInData.getAsJsonObject("update")["versionName"].asString}.apk", open.dataString)
    }

    @Test
    fun aboutPageSavesTheRewardQrCodeToTheAlbum() {
        launchSettings()
        row("关于应用").performClick()
        compose.onNodeWithText("基金追踪").assertExists()
        compose.onNodeWithText("版本 ${model.currentAppVersion()}").assertExists()
        compose.onNodeWithText("打赏作者").performClick()
        // The save prompt opens on a long press on the QR image.
        compose.onNodeWithContentDescription("支付宝打赏二维码").performTouchInput { longClick() }
        compose.onNodeWithText("将支付宝打赏二维码保存到相册，方便用支付宝扫码。").assertExists()
        // the album: the first row MediaStore hands out, and its file
        val album = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album)
        compose.onNodeWithText("保存").performClick()
        awaitText("二维码已保存到相册")
        val qr = app.resources.openRawResource(R.drawable.reward_qr).use { it.readBytes() }
        // The bytes saved to the album must equal the raw drawable, so the image is stored
        // unchanged.
        assertTrue(album.toByteArray().contentEquals(qr))
        // single() also checks that the save made exactly one MediaStore insert.
        val saved = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("image/png", saved.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue(saved.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH).startsWith("Pictures"))
    }
}
