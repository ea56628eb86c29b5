/*
 * Holds remote configuration as an immutable data class; every field has a default value, so any
 * subset of fields can be supplied.
 */
package com.example.fundtracker.config

/** 远程配置。 */
data class RemoteConfig(
    val version: String = "1.0.0",
    val aiScreenshotImport: AiScreenshotImportConfig = AiScreenshotImportConfig(),
    val features: Map<String, Boolean> = emptyMap(),
    val updateUrl: String = "",
    val privacyPolicyUrl: String = "",
    val disclaimerUrl: String = "",
) {
    /**
     * Differs from the no-argument constructor only in taking the screenshot import settings from
     * AiScreenshotImportConfig.default().
     */
    companion object {
        /** 硬编码默认值 */
        fun default(): RemoteConfig = RemoteConfig(
            aiScreenshotImport = AiScreenshotImportConfig.default(),
        )
    }
}
