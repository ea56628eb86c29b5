/*
 * Describes an app version offered for update; force defaults to false and sha256 to empty.
 */
package com.example.fundtracker.model

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val title: String,
    val notes: String,
    val apkUrl: String,
    val force: Boolean = false,
    val sha256: String = ""
)
