/*
 * Carries one update's version, APK location, SHA-256, size, SDK floor and notes.
 */
package com.cylenex.portal

data class UpdateMetadata(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val minSdk: Int,
    val notes: String
)
