/*
 * A consent dialog that lists the data uploaded; the only ways out are the two buttons, and the
 * caller decides what happens after onAgree or onDecline.
 */
package com.cyvevel.iamok

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// 隐私政策弹窗：点外部或返回键不可关闭，只能同意或拒绝
@Composable
fun PrivacyPolicyDialog(onAgree: () -> Unit, onDecline: () -> Unit) {
    AlertDialog(
        onDismissRequest = PrivacyPolicyDialogNoOp,
        title = { Text("隐私政策") },
        text = {
            Text(
                "为了在您长时间没有动静时提醒您的守护人，本应用会收集并上传：设备标识、步数、" +
                    "位置和心跳时间。这些数据只用于安全守护。您可以随时在设置中暂停监测。"
            )
        },
        confirmButton = { TextButton(onClick = onAgree) { Text("同意") } },
        dismissButton = { TextButton(onClick = onDecline) { Text("不同意") } }
    )
}
