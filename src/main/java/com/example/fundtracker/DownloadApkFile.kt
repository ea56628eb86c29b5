/*
 * Passes the APK download to the update repository and returns its file or null unchanged.
 */
package com.example.fundtracker

import android.app.Application
import com.example.fundtracker.model.AppUpdateInfo

internal suspend fun FundViewModel.downloadApkFile(
    app: Application,
    update: AppUpdateInfo
): java.io.File? {
    return appUpdateRepository.downloadApk(app, update)
}
