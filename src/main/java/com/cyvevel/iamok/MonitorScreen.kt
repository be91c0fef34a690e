/*
 * The app's main screen. On first launch it registers the device in a LaunchedEffect keyed by a
 * retry counter and stores the returned code, UID and token in AppPrefs. In full mode it also asks
 * for permissions and starts monitoring. Once the device is ready, NFC signals from the channel
 * and taps on the big button both go through checkinRefusal, then AppPrefs.markCheckinAttempt,
 * then doCheckIn, sharing the same state holders. A full-screen overlay swallows taps until the
 * registration attempt ends. The caller's flags drive the settings sheet and the guide dialogs.
 */
package com.cyvevel.iamok

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.cyvevel.iamok.push.PushProviderFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 监测模式与显示名
private val MONITOR_MODES = listOf(
    AppPrefs.MONITOR_MODE_FULL to "全功能监测",
    AppPrefs.MONITOR_MODE_MANUAL_ONLY to "仅人工签到",
    AppPrefs.MONITOR_MODE_PAUSED to "暂停监测",
)

/**
 * 主界面：注册与配对码、监测状态、签到按钮、NFC 签到结果、设置面板和各项引导弹窗。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonitorScreen(
    onStartMonitor: () -> Unit,
    onStopMonitor: () -> Unit,
    onResumeMonitor: () -> Unit,
    onOpenAutoStartSetting: () -> Unit,
    showAutoStartDialog: Boolean,
    onDismissAutoStartDialog: () -> Unit,
    showExactAlarmDialog: Boolean,
    onOpenExactAlarmSetting: () -> Unit,
    onDismissExactAlarmDialog: () -> Unit,
    showBgLocationDialog: Boolean,
    onOpenBgLocationSetting: () -> Unit,
    onDismissBgLocationDialog: () -> Unit,
    nfcCheckinTrigger: Channel<Unit>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // isReady: 已注册可用；interactionReady: 本次注册尝试结束，界面可点击
    val isReady = remember { mutableStateOf(AppPrefs.isRegistered(context)) }
    // Starts true for an already registered device, so no overlay appears; otherwise it stays
    // false until the registration effect finishes, on either success or failure.
    val interactionReady = remember { mutableStateOf(isReady.value) }
    // Key of the registration effect: changing its value cancels the running effect and starts it
    // again.
    val registerRetryKey = remember { mutableStateOf(0) }
    val registerFailed = remember { mutableStateOf(false) }
    // Empty until a registration has stored a pairing code.
    val pairingCode = remember { mutableStateOf(AppPrefs.getPairingCode(context).orEmpty()) }
    val monitorMode = remember { mutableStateOf(AppPrefs.getMonitorMode(context)) }
    // Drives the button's colour and label; onCheckin acts only while this is Idle.
    val checkinState = remember { mutableStateOf(CheckinState.Idle) }
    val nfcCheckinMessage = remember { mutableStateOf("") }
    val showNfcCheckinResult = remember { mutableStateOf(false) }
    val showSettingsSheet = remember { mutableStateOf(false) }
    // The result callback is empty, so the grant outcome is ignored here.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {}

    // 未注册时注册设备；失败后由“重试”递增 registerRetryKey 重新执行
    LaunchedEffect(registerRetryKey.value) {
        // Cleared at every run, so a retry shows the spinner instead of the old error.
        registerFailed.value = false
        // An already registered device skips the network call and falls through to the ready flags
        // below.
        if (!AppPrefs.isRegistered(context)) {
            // The network call runs on the IO dispatcher; the effect then resumes on the main
            // thread for the state writes that follow.
            val reg = withContext(Dispatchers.IO) {
                ApiClient(context).register(AppPrefs.getAndroidId(context))
            }
            // On failure isReady stays false while interactionReady becomes true, so the overlay
            // goes away and the Retry button can be tapped.
            if (reg == null) {
                EventLogStore.add("REGISTER", "设备注册失败")
                registerFailed.value = true
                interactionReady.value = true
                return@LaunchedEffect
            }
            // All credentials are written before the registered flag is set to true.
            AppPrefs.setPairingCode(context, reg.deviceCode)
            AppPrefs.setDeviceUID(context, reg.deviceUID)
            AppPrefs.setDeviceToken(context, reg.deviceToken)
            AppPrefs.setRegistered(context, true)
            pairingCode.value = reg.deviceCode
            EventLogStore.add("REGISTER", "设备注册成功: ${reg.deviceCode}")
            // 注册前拿到的推送 token 此时才能上报
            PushProviderFactory.create().reportCachedToken(context)
            // Only full mode asks for permissions and starts monitoring right after the first
            // registration; manual-only and paused modes do neither.
            if (AppPrefs.getMonitorMode(context) == AppPrefs.MONITOR_MODE_FULL) {
                val missing = monitorPermissions().filter {
                    context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                }
                // launch does not wait for the user's answer, so onStartMonitor runs at once,
                // whether or not the permissions were granted.
                if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
                onStartMonitor()
            }
        }
        // Reached both by an already registered device and after a successful registration.
        isReady.value = true
        interactionReady.value = true
    }

    // 注册完成后才接收 NFC 签到信号
    LaunchedEffect(isReady.value) {
        // The effect restarts when isReady changes; while it is false it exits at once and no
        // signal is taken from the channel.
        if (!isReady.value) return@LaunchedEffect
        // Iterating a Channel suspends between signals and ends only when the channel is closed or
        // the composition leaves, so each Unit received is handled as one NFC check-in.
        for (signal in nfcCheckinTrigger) {
            // A refusal is shown in the NFC result dialog, not in a Toast, because this path has
            // no button press to answer.
            val refusal = checkinRefusal(context)
            if (refusal != null) {
                nfcCheckinMessage.value = refusal
                showNfcCheckinResult.value = true
                continue
            }
            // Unlike the button path, this path neither checks nor sets checkinState before
            // doCheckIn.
            AppPrefs.markCheckinAttempt(context)
            doCheckIn(
                context, "NFC标签",
                AppPrefs.getDeviceUID(context).orEmpty(), AppPrefs.getDeviceToken(context).orEmpty(),
                pairingCode, nfcCheckinMessage, showNfcCheckinResult, checkinState
            )
        }
    }

    val onCheckin: () -> Unit = onCheckin@{
        // Drops taps while a check-in is loading or its result is still shown.
        if (checkinState.value != CheckinState.Idle) return@onCheckin
        val refusal = checkinRefusal(context)
        if (refusal != null) {
            Toast.makeText(context, refusal, Toast.LENGTH_SHORT).show()
            return@onCheckin
        }
        AppPrefs.markCheckinAttempt(context)
        // Set synchronously, before the coroutine starts, so a second tap in the same frame
        // already finds the state not Idle.
        checkinState.value = CheckinState.Loading
        // The scope belongs to this composition, so leaving the screen cancels a check-in that is
        // still running.
        scope.launch {
            doCheckIn(
                context, "手动签到",
                AppPrefs.getDeviceUID(context).orEmpty(), AppPrefs.getDeviceToken(context).orEmpty(),
                pairingCode, nfcCheckinMessage, showNfcCheckinResult, checkinState
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 顶部：图标、应用名、设置
            Row(verticalAlignment = Alignment.CenterVertically) {
                AndroidView(factory = HeaderRowLauncherIcon, modifier = Modifier.size(40.dp))
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = context.getString(R.string.app_name),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = IamOkPrimaryDark,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = { showSettingsSheet.value = true }) {
                    Icon(Icons.Default.Settings, contentDescription = "设置")
                }
            }

            // Before registration the screen shows only the header and either a spinner or the
            // failure text with a Retry button.
            if (!isReady.value) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        if (registerFailed.value) {
                            Text("注册失败，请检查网络后重试", color = IamOkWarning)
                            Spacer(modifier = Modifier.height(12.dp))
                            Button(onClick = MonitorScreenResetReadyState(isReady, interactionReady, registerRetryKey)) {
                                Text("重试")
                            }
                        } else {
                            CircularProgressIndicator()
                            Spacer(modifier = Modifier.height(12.dp))
                            Text("正在注册设备…")
                        }
                    }
                }
            } else {
                // 配对码
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                        Text("配对码", style = MaterialTheme.typography.titleSmall)
                        Text(
                            text = pairingCode.value,
                            style = MaterialTheme.typography.displaySmall,
                            color = IamOkPrimary,
                            letterSpacing = 6.sp
                        )
                        Text(
                            "把配对码告诉您的守护人，完成关联",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // 监测状态（每次重组时从 AppPrefs 读取）
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                        // Looks up the display name for the current mode; a value missing from
                        // MONITOR_MODES is shown raw.
                        StatusRow("监测模式", MONITOR_MODES.firstOrNull { it.first == monitorMode.value }?.second ?: monitorMode.value)
                        StatusRow("上次心跳", formatTs(AppPrefs.getLastHeartbeat(context)))
                        StatusRow("下次心跳", formatTs(AppPrefs.getNextHeartbeatAt(context)))
                        StatusRow("下次巡检", formatTs(AppPrefs.getNextWatchdogAt(context)))
                        val unauthorizedSince = AppPrefs.getUnauthorizedSince(context)
                        // Zero means authorized. MonitorService clears the value on an authorized
                        // heartbeat and sets it at the first refusal.
                        if (unauthorizedSince > 0) {
                            Text(
                                "服务未授权（自 ${formatTs(unauthorizedSince)}），守护人暂时收不到预警",
                                color = IamOkWarning,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }

                // 签到按钮
                val left = (AppPrefs.CHECKIN_DAILY_LIMIT - AppPrefs.getCheckinCountToday(context)).coerceAtLeast(0)
                // The remaining count is clamped at 0, so a count above the daily limit never
                // shows a negative number.
                Button(
                    onClick = onCheckin,
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = when (checkinState.value) {
                            CheckinState.Success -> IamOkPrimaryDark
                            CheckinState.Error -> IamOkWarning
                            else -> IamOkPrimary
                        }
                    )
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = when (checkinState.value) {
                                CheckinState.Idle -> "我很好"
                                CheckinState.Loading -> "签到中…"
                                CheckinState.Success -> "签到成功"
                                CheckinState.Error -> "签到失败"
                            },
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold
                        )
                        Text("今日还可签到 $left 次", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // 本次注册尝试结束前，吞掉所有点击
        if (!interactionReady.value) {
            // Drawn after the Column in the same Box, so it lies on top and catches taps, double
            // taps and long presses before the content can.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onTap = MonitorScreenIgnoreTap,
                            onDoubleTap = MonitorScreenIgnoreDoubleTap,
                            onLongPress = MonitorScreenIgnoreLongPress
                        )
                    }
            )
        }
    }

    if (showSettingsSheet.value) {
        ModalBottomSheet(onDismissRequest = MonitorScreenHideSettingsSheet(showSettingsSheet)) {
            Column(modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 32.dp)) {
                Text("监测模式", style = MaterialTheme.typography.titleMedium)
                // The whole row is clickable and the RadioButton's onClick is null, so every tap
                // goes to the row. Its start action resumes a running service and starts a stopped
                // one.
                MONITOR_MODES.forEach { (mode, label) ->
                    val switchMode = MonitorModeSwitchAction(
                        mode, scope, monitorMode, context,
                        onStart = { if (MonitorService.isServiceRunning()) onResumeMonitor() else onStartMonitor() },
                        onStop = onStopMonitor
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = switchMode).padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = monitorMode.value == mode, onClick = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(label)
                    }
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                TextButton(onClick = MonitorScreenAutoStartSettings(onOpenAutoStartSetting, showSettingsSheet)) {
                    Text("自启动设置")
                }
                // Opens the event log with the composition's context and leaves the sheet open.
                TextButton(onClick = { context.startActivity(Intent(context, EventLogListActivity::class.java)) }) {
                    Text("事件日志")
                }
            }
        }
    }

    // The message comes either from a refusal in the NFC loop or from doCheckIn.
    if (showNfcCheckinResult.value) {
        AlertDialog(
            onDismissRequest = MonitorScreenHideNfcResult(showNfcCheckinResult),
            title = { Text("NFC 签到") },
            text = { Text(nfcCheckinMessage.value) },
            confirmButton = { TextButton(onClick = MonitorScreenHideNfcResult(showNfcCheckinResult)) { Text("好的") } }
        )
    }

    // 引导弹窗，一次只显示一个
    when {
        // The when branches set a priority: auto-start first, then exact alarm, then background
        // location. A later dialog appears only after the earlier flags are false.
        showAutoStartDialog -> AlertDialog(
            onDismissRequest = onDismissAutoStartDialog,
            title = { Text("允许自启动") },
            text = { Text("为了在后台持续守护，请在系统设置中允许本应用自启动。") },
            confirmButton = {
                TextButton(onClick = { onOpenAutoStartSetting(); onDismissAutoStartDialog() }) { Text("去设置") }
            },
            dismissButton = { TextButton(onClick = onDismissAutoStartDialog) { Text("知道了") } }
        )
        showExactAlarmDialog -> AlertDialog(
            onDismissRequest = onDismissExactAlarmDialog,
            title = { Text("允许精确闹钟") },
            text = { Text("心跳需要按时触发，请在系统设置中允许“闹钟和提醒”。") },
            confirmButton = { TextButton(onClick = onOpenExactAlarmSetting) { Text("去设置") } },
            dismissButton = { TextButton(onClick = onDismissExactAlarmDialog) { Text("稍后") } }
        )
        showBgLocationDialog -> AlertDialog(
            onDismissRequest = onDismissBgLocationDialog,
            title = { Text("后台位置") },
            text = { Text("请把位置权限改为“始终允许”，以便在后台上报位置。") },
            confirmButton = { TextButton(onClick = MonitorScreenOpenBgLocation(onOpenBgLocationSetting)) { Text("去设置") } },
            dismissButton = { TextButton(onClick = onDismissBgLocationDialog) { Text("稍后") } }
        )
    }
}

@Composable
private fun StatusRow(label: String, value: String) {
    // The label takes the leftover width, so the value sits at the right edge at its own width.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}

// 超出每日上限或仍在冷却中时返回提示文字，可签到时返回 null
private fun checkinRefusal(context: Context): String? {
    // The limit is checked first, so a user at the limit sees the limit message even while a
    // cooldown is still running.
    if (AppPrefs.getCheckinCountToday(context) >= AppPrefs.CHECKIN_DAILY_LIMIT) {
        return "今日签到已达上限（${AppPrefs.CHECKIN_DAILY_LIMIT} 次）"
    }
    val remaining = AppPrefs.remainingCooldownMs(context)
    // Milliseconds are rounded up to whole minutes: 61_000 ms gives (61_000 + 59_999) / 60_000 =
    // 2, and 1 ms gives 1.
    if (remaining > 0) return "签到太频繁，请 ${(remaining + 59_999) / 60_000} 分钟后再试"
    return null
}

// 监测服务需要的运行时权限（后台位置须单独申请，见后台位置引导）
private fun monitorPermissions(): List<String> = buildList {
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    // ACTIVITY_RECOGNITION is added from API 29 (Q) and POST_NOTIFICATIONS from API 33 (TIRAMISU);
    // on older releases they are not runtime permissions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(Manifest.permission.ACTIVITY_RECOGNITION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
}

/**
 * Zero or negative timestamps, meaning never set, show a dash. The pattern has no year and uses
 * the device's default time zone, and a new formatter is built on each call.
 */
private fun formatTs(ts: Long): String =
    if (ts <= 0L) "—" else SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ts))
