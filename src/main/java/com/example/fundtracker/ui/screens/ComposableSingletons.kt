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

internal val clearLabelLambda: @Composable RowScope.() -> Unit = {
    Text("清除")
}

/**
 * Being top-level vals, each lambda is created once and the same instance is reused on every
 * recomposition. The RowScope receiver matches the content slot of Material 3 buttons. Each 取消
 * label is its own val with identical text, so editing one leaves the others unchanged.
 */
internal val clearCacheCancelLabelLambda: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val clearCacheButtonLabelLambda: @Composable () -> Unit = {
    Text("清除缓存")
}

internal val clearCacheHintTextLambda: @Composable () -> Unit = {
    Text("将清除基金搜索和行情接口缓存，不会删除已添加基金、持仓和设置。")
}

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content. The
 * bottom padding separates the title from the item that follows it.
 */
internal val settingsTitleTextLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "设置",
        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(bottom = 16.dp),
    )
}

internal val dataSectionTitleLambda: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "数据管理")
}

internal val displaySectionTitleLambda: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "显示设置")
}

internal val experimentSectionTitleLambda: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "实验功能")
}

internal val otherSectionTitleLambda: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "其他设置")
}

internal val appInfoSectionTitleLambda: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "应用信息")
}

internal val appDescriptionTextLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "本应用用于个人持仓记录、行情查看和资讯浏览，不提供基金交易、荐基或投资顾问服务。持仓、成本和自选数据保存在本机。",
        style = MaterialTheme.typography.bodySmall,
        color = FundTrackerColors.TextSecondary,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
    )
}

internal val versionSectionTitleLambda: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "版本信息")
}

/**
 * Same text as aiImportRiskAgreeLabelLambda, but a separate val, so the two can change independently.
 */
internal val estimationRiskAgreeLabelLambda: @Composable RowScope.() -> Unit = {
    Text("我已了解，开启")
}

internal val estimationRiskCancelLabelLambda: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val enableExperimentLabelLambda: @Composable () -> Unit = {
    Text("开启实验功能")
}

/**
 * The two literals are joined into one paragraph with no line break between the sentences.
 */
internal val disclaimerTextLambda: @Composable () -> Unit = {
    Text(
        "盘中估算不是官方净值，不构成投资建议，也不能作为申购、赎回或交易依据。" +
            "数据可能延迟、缺失或不准确，请以基金公司披露的正式净值为准。",
    )
}

internal val downloadPageLabelLambda: @Composable RowScope.() -> Unit = {
    Text("下载页")
}

internal val laterLabelLambda: @Composable RowScope.() -> Unit = {
    Text("稍后")
}

internal val aiImportRiskAgreeLabelLambda: @Composable RowScope.() -> Unit = {
    Text("我已了解，开启")
}

internal val aiImportRiskCancelLabelLambda: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val startAiScreenshotImportLabelLambda: @Composable () -> Unit = {
    Text("开启 AI 截图导入")
}

internal val copyPromptLabelLambda: @Composable RowScope.() -> Unit = {
    Text("📋 复制识别提示词（含 JSON 格式说明）")
}

internal val jsonPasteHintLambda: @Composable () -> Unit = {
    Text("粘贴 AI 返回的 JSON")
}

/**
 * This sample of the paste format is only displayed and is not parsed here. The escaped quotes
 * keep the shown text valid JSON, so it still works if copied as a template.
 */
internal val jsonSampleTextLambda: @Composable () -> Unit = {
    Text(
        "{\"items\":[{\"n\":\"xx基金\",\"c\":\"000001\",\"a\":10000,\"p\":-500,\"r\":-5.0,\"t\":1.23}]}",
    )
}

internal val pastedImportCancelLabelLambda: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val importLabelLambda: @Composable RowScope.() -> Unit = {
    Text("导入")
}

internal val parseLabelLambda: @Composable RowScope.() -> Unit = {
    Text("解析")
}

internal val parseCancelLabelLambda: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val textImportLabelLambda: @Composable () -> Unit = {
    Text("文本导入")
}

internal val copyAiPromptLabelLambda: @Composable RowScope.() -> Unit = {
    Text("复制 AI 识别提示词")
}

internal val pasteAiResultHintLambda: @Composable () -> Unit = {
    Text("粘贴 AI 识别结果")
}

internal val pasteMarkdownHintLambda: @Composable () -> Unit = {
    Text("可粘贴 Markdown 表格、普通表格或完整 AI 回复")
}

internal val apiStatusCloseLabelLambda: @Composable RowScope.() -> Unit = {
    Text("关闭")
}

internal val refreshIntervalSaveLabelLambda: @Composable RowScope.() -> Unit = {
    Text("保存")
}

internal val refreshIntervalCancelLabelLambda: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val refreshFrequencyLabelLambda: @Composable () -> Unit = {
    Text("刷新频率")
}

internal val refreshIntervalLabelLambda: @Composable () -> Unit = {
    Text("刷新间隔（秒）")
}

internal val openWebLabelLambda: @Composable RowScope.() -> Unit = {
    Text("打开网页")
}

internal val spareAcknowledgeLabelLambda: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

internal val spareCloseLabelLambda: @Composable RowScope.() -> Unit = {
    Text("关闭")
}

internal val secondSpareAcknowledgeLabelLambda: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

internal val thirdSpareAcknowledgeLabelLambda: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

internal val aboutAppLabelLambda: @Composable () -> Unit = {
    Text("关于应用")
}

internal val rewardQrSaveLabelLambda: @Composable RowScope.() -> Unit = {
    Text("保存")
}

internal val rewardQrCancelLabelLambda: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val saveQrButtonLabelLambda: @Composable () -> Unit = {
    Text("保存二维码")
}

internal val qrSaveHintTextLambda: @Composable () -> Unit = {
    Text("将支付宝打赏二维码保存到相册，方便用支付宝扫码。")
}

internal val rewardDialogCloseLabelLambda: @Composable RowScope.() -> Unit = {
    Text("关闭")
}
