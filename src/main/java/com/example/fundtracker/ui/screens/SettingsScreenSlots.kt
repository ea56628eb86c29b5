/*
 * Defines fixed text lambdas, each typed to the slot it fills: RowScope receivers for button
 * content, LazyItemScope receivers for lazy-list items, and plain composables for dialog titles,
 * bodies and field labels. SettingsScreen passes them straight into those slots. The section-title
 * lambdas only supply heading text and leave everything else to SectionTitle.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.fundtracker.ui.theme.FundTrackerColors

// Static composable content shared by the settings screen's buttons, list items and dialogs.

internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text("清除")
}

/**
 * Being top-level vals, each lambda is created once and the same instance is reused on every
 * recomposition. The RowScope receiver matches the content slot of Material 3 buttons. Each 取消
 * label is its own val with identical text, so editing one leaves the others unchanged.
 */
internal val clearCacheCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * This lambda serves both as the clear-cache list item headline and as the confirmation dialog
 * title, so the two always read the same.
 */
internal val clearCacheTitle: @Composable () -> Unit = {
    Text("清除缓存")
}

/**
 * The body says that added funds, holdings and settings are kept, so it has to stay in step with
 * what clearLocalCache removes.
 */
internal val clearCacheHintText: @Composable () -> Unit = {
    Text("将清除基金搜索和行情接口缓存，不会删除已添加基金、持仓和设置。")
}

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content. The
 * bottom padding separates the title from the item that follows it.
 */
internal val settingsTitleText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "设置",
        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(bottom = 16.dp),
    )
}

/**
 * Section titles pass only their text; any styling comes from SectionTitle.
 */
internal val dataSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "数据管理")
}

internal val displaySectionTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "显示设置")
}

internal val experimentSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "实验功能")
}

internal val otherSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "其他设置")
}

internal val appInfoSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "应用信息")
}

/**
 * Small, secondary-coloured text with 4dp horizontal and 8dp vertical padding sets this note apart
 * from the rows around it.
 */
internal val appDescriptionText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "本应用用于个人持仓记录、行情查看和资讯浏览，不提供基金交易、荐基或投资顾问服务。持仓、成本和自选数据保存在本机。",
        style = MaterialTheme.typography.bodySmall,
        color = FundTrackerColors.TextSecondary,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
    )
}

internal val versionSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "版本信息")
}

/**
 * Same text as aiImportRiskAgreeLabel, but a separate val, so the two can change independently.
 */
internal val estimationRiskAgreeLabel: @Composable RowScope.() -> Unit = {
    Text("我已了解，开启")
}

internal val estimationRiskCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * This is the title of the estimation risk dialog, shown with disclaimerText as its body.
 */
internal val enableExperimentLabel: @Composable () -> Unit = {
    Text("开启实验功能")
}

/**
 * The two literals are joined into one paragraph with no line break between the sentences.
 */
internal val disclaimerText: @Composable () -> Unit = {
    Text(
        "盘中估算不是官方净值，不构成投资建议，也不能作为申购、赎回或交易依据。" +
            "数据可能延迟、缺失或不准确，请以基金公司披露的正式净值为准。",
    )
}

internal val downloadPageLabel: @Composable RowScope.() -> Unit = {
    Text("下载页")
}

internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text("稍后")
}

internal val aiImportRiskAgreeLabel: @Composable RowScope.() -> Unit = {
    Text("我已了解，开启")
}

internal val aiImportRiskCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * This is the title of the AI import risk dialog, whose buttons use aiImportRiskAgreeLabel and
 * aiImportRiskCancelLabel.
 */
internal val startAiScreenshotImportLabel: @Composable () -> Unit = {
    Text("开启 AI 截图导入")
}

/**
 * This labels the button in the paste-import dialog that copies the recognition prompt to the
 * clipboard.
 */
internal val copyPromptLabel: @Composable RowScope.() -> Unit = {
    Text("📋 复制识别提示词（含 JSON 格式说明）")
}

/**
 * This is the label of the paste field, while jsonSampleText fills the same field's placeholder,
 * which shows only while the field is empty.
 */
internal val jsonPasteHint: @Composable () -> Unit = {
    Text("粘贴 AI 返回的 JSON")
}

/**
 * This sample of the paste format is only displayed and is not parsed here. The escaped quotes
 * keep the shown text valid JSON, so it still works if copied as a template.
 */
internal val jsonSampleText: @Composable () -> Unit = {
    Text(
        "{\"items\":[{\"n\":\"xx基金\",\"c\":\"000001\",\"a\":10000,\"p\":-500,\"r\":-5.0,\"t\":1.23}]}",
    )
}

internal val pastedImportCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val importLabel: @Composable RowScope.() -> Unit = {
    Text("导入")
}

internal val parseLabel: @Composable RowScope.() -> Unit = {
    Text("解析")
}

internal val parseCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * This text is shared by the paste-import list item headline and the paste dialog title.
 */
internal val textImportLabel: @Composable () -> Unit = {
    Text("文本导入")
}

internal val copyAiPromptLabel: @Composable RowScope.() -> Unit = {
    Text("复制 AI 识别提示词")
}

/**
 * This is the supporting line under the paste-import list item.
 */
internal val pasteAiResultHint: @Composable () -> Unit = {
    Text("粘贴 AI 识别结果")
}

internal val pasteMarkdownHint: @Composable () -> Unit = {
    Text("可粘贴 Markdown 表格、普通表格或完整 AI 回复")
}

internal val apiStatusCloseLabel: @Composable RowScope.() -> Unit = {
    Text("关闭")
}

internal val refreshIntervalSaveLabel: @Composable RowScope.() -> Unit = {
    Text("保存")
}

internal val refreshIntervalCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * This text is used twice: as the headline of the refresh list item and as the title of the
 * interval dialog.
 */
internal val refreshFrequencyLabel: @Composable () -> Unit = {
    Text("刷新频率")
}

/**
 * This labels the seconds field; the range hint under it is built inside RefreshIntervalDialog
 * from RefreshIntervalRange.
 */
internal val refreshIntervalLabel: @Composable () -> Unit = {
    Text("刷新间隔（秒）")
}

internal val openWebLabel: @Composable RowScope.() -> Unit = {
    Text("打开网页")
}

internal val spareAcknowledgeLabel: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

internal val spareCloseLabel: @Composable RowScope.() -> Unit = {
    Text("关闭")
}

internal val secondSpareAcknowledgeLabel: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

internal val thirdSpareAcknowledgeLabel: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

/**
 * This is the headline of the row that navigates to the about_app route.
 */
internal val aboutAppLabel: @Composable () -> Unit = {
    Text("关于应用")
}

internal val rewardQrSaveLabel: @Composable RowScope.() -> Unit = {
    Text("保存")
}

internal val rewardQrCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val saveQrTitle: @Composable () -> Unit = {
    Text("保存二维码")
}

internal val qrSaveHintText: @Composable () -> Unit = {
    Text("将支付宝打赏二维码保存到相册，方便用支付宝扫码。")
}

internal val rewardDialogCloseLabel: @Composable RowScope.() -> Unit = {
    Text("关闭")
}
