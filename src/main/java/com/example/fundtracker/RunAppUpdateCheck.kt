/*
 * Fetches update info on the IO dispatcher and decides whether to offer it. A manual check raises
 * the checking flag and reports every outcome as a message. A background check stays silent and
 * may only open the dialog for a newer version.
 */
package com.example.fundtracker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FundViewModel.runAppUpdateCheck(manual: Boolean) {
    try {
        if (manual) updateChecking.value = true
        val info = withContext(Dispatchers.IO) {
            appUpdateRepository.fetchUpdateInfo("https://updates.example/update.json")
        }
        if (info == null) {
            if (manual) showMessage("暂无可用更新")
            return
        }
        // An equal version code counts as already up to date.
        if (info.versionCode <= currentAppVersionCode()) {
            if (manual) showMessage("已是最新版本")
            return
        }
        // Background checks open the dialog only when prompts are enabled or the update is forced.
        if (manual || updatePromptEnabled.value || info.force) {
            availableUpdate.value = info
            showUpdateDialog.value = true
        }
    } catch (e: Exception) {
        // A failed background check ends without any message.
        if (manual) showMessage("检测更新失败，请稍后重试")
    } finally {
        // Runs on every exit, including the early returns, so the checking flag clears.
        if (manual) updateChecking.value = false
    }
}
