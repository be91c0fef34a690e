/*
 * Picks the settings screen where the user can allow auto-start. It sorts the device into a ROM
 * family by manufacturer and brand, then builds either an explicit component intent for that
 * vendor's auto-start manager or the standard app-details screen.
 */
package com.cyvevel.iamok

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * 厂商 ROM 识别与自启动设置入口。
 */
object RomUtils {

    enum class RomType { HUAWEI, HONOR, XIAOMI, OTHER }

    /** 按 Build.MANUFACTURER / BRAND 识别 ROM；荣耀先于华为判断（老荣耀机型厂商仍报 HUAWEI）。 */
    fun detectRom(): RomType {
        // orEmpty guards against a null Build field, and lowercasing makes the matches below
        // ignore case.
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
        val brand = Build.BRAND.orEmpty().lowercase()
        return when {
            manufacturer == "honor" || brand == "honor" -> RomType.HONOR
            manufacturer == "huawei" || brand == "huawei" -> RomType.HUAWEI
            // Redmi and POCO devices are caught by brand only.
            manufacturer == "xiaomi" || brand in setOf("xiaomi", "redmi", "poco") -> RomType.XIAOMI
            else -> RomType.OTHER
        }
    }

    /**
     * 厂商自启动管理页；其他 ROM 打开本应用详情页。
     * 厂商页可能不存在，调用方需捕获 startActivity 异常并降级。
     */
    fun getAutoStartSettingIntent(context: Context): Intent = when (detectRom()) {
        // Explicit component intents name a vendor activity directly; starting one throws if that
        // activity is not on the device.
        RomType.XIAOMI -> Intent().setComponent(ComponentName(
            "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        RomType.HUAWEI -> Intent().setComponent(ComponentName(
            "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
        RomType.HONOR -> Intent().setComponent(ComponentName(
            "com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
        // The fallback is the standard app-details screen for this package.
        RomType.OTHER -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))
    }
}
