package com.example.fundtracker

import android.net.Uri
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Screenshot (OCR, AI) and pasted imports into the candidate dialog, then into the portfolio (J17-J19). */
@RunWith(RobolectricTestRunner::class)
class FundViewModelImportTest {
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory())

    @get:Rule
    val tmp = TemporaryFolder()

    /** A screenshot: the lines drawn black on white. */
    private fun screenshot(vararg lines: String): Uri {
        val image = BufferedImage(900, 90 * lines.size + 40, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, image.width, image.height)
            color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.PLAIN, 44)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            lines.forEachIndexed { i, line -> drawString(line, 30, 80 + 90 * i) }
            dispose()
        }
        val file = File(tmp.root, "shot.png")
        ImageIO.write(image, "png", file)
        return Uri.fromFile(file)
    }

    @Test
    fun ocrScreenshotImportIsOptInAndFillsTheDialog() {
        // holdings-screenshot.png: 我的持仓 / 基金代码 110022 / 持有金额 8,888.88 / 持有收益 +123.45
        val file = File(tmp.root, "holdings.png")
        javaClass.getResourceAsStream("/holdings-screenshot.png")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        val vm = newViewModel()
        vm.importHoldingScreenshot(Uri.fromFile(file))
        assertEquals("请先在设置的实验功能中开启 OCR 截图导入", vm.userMessage.value)
        vm.setScreenshotImportEnabled(true)
        vm.importHoldingScreenshot(Uri.fromFile(file))
        awaitUntil(60_000) { vm.showScreenshotImportDialog.value && !vm.screenshotImportLoading.value }
        val candidate = vm.screenshotImportCandidates.single()
        assertEquals("110022", candidate.code)
        assertEquals(standInFund("110022")["name"].asString, candidate.name)
        assertEquals("8888.88", candidate.amountInput)
        vm.confirmScreenshotImport()
        awaitUntil { !vm.showScreenshotImportDialog.value && !vm.loading.value }
        assertEquals(8888.88, vm.getHolding("110022")!!.currentValue, 1e-6)
    }

    @Test
    fun aiScreenshotImportFillsTheDialogAndImportsTheSelection() {
        val vm = newViewModel()
        awaitUntil { vm.aiScreenshotImportConfigured() }
        val limit = standInData.getAsJsonObject("config").getAsJsonObject("aiScreenshotImport")["dailyLimit"].asInt
        assertEquals(limit, vm.aiScreenshotImportRemaining())
        vm.importHoldingScreenshotWithAi(screenshot("000001 12,345.67", "110022 2,000.50"))
        awaitUntil(60_000) { vm.showScreenshotImportDialog.value && !vm.screenshotImportLoading.value }
        assertEquals(listOf("000001", "110022"), vm.screenshotImportCandidates.map { it.code })
        assertEquals(listOf("12345.67", "2000.5"), vm.screenshotImportCandidates.map { it.amountInput })
        assertEquals(limit - 1, vm.aiScreenshotImportRemaining())

        vm.setAllScreenshotCandidatesSelected(true)
        vm.confirmScreenshotImport()
        awaitUntil { !vm.showScreenshotImportDialog.value && !vm.loading.value }
        assertEquals(12345.67, vm.getHolding("000001")!!.currentValue, 1e-6)
        assertEquals(2000.5, vm.getHolding("110022")!!.currentValue, 1e-6)
        assertEquals(standInFund("110022")["name"].asString, vm.getFund("110022")!!.name)
    }

    @Test
    fun pastedAiAnswerFillsTheDialogAndIsImportedOneByOne() {
        val vm = newViewModel()
        val name = standInFund("000032")["name"].asString
        vm.importPastedHoldingText("""{"items":[{"n":"$name","c":"000032","a":1500.5,"p":20,"r":1.3,"t":1.05}]}""")
        awaitUntil { vm.showScreenshotImportDialog.value && !vm.loading.value }
        val candidate = vm.screenshotImportCandidates.single()
        assertEquals("000032", candidate.code)
        assertTrue(candidate.selected)
        vm.importSingleScreenshotCandidate(candidate.id)
        awaitUntil { !vm.showScreenshotImportDialog.value && !vm.loading.value }
        assertEquals(1500.5, vm.getHolding("000032")!!.currentValue, 1e-6)
        assertEquals("已导入 1 条持仓", vm.userMessage.value)
    }
}
