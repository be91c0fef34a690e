/*
 * Shows the event log as a full-screen list. The activity hosts a Scaffold whose back button
 * finishes the activity. EventLogFullList observes EventLogStore.events, hides DIAG entries and
 * lists the rest with the last stored element first. EventLogListItem draws each entry as a
 * colored fixed-width type label next to its detail and time.
 */
package com.cyvevel.iamok

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The activity keeps no state of its own, and all content comes from the shared EventLogStore
 * flow.
 */
class EventLogListActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text("事件日志") },
                            navigationIcon = {
                                IconButton(onClick = { finish() }) { Icon(Icons.Default.ArrowBack, "返回") }
                            }
                        )
                    }
                ) { p ->
                    EventLogFullList(
                        // The list is inset by the Scaffold padding on every API level, keeping it
                        // below the top bar.
                        modifier = Modifier.padding(p).fillMaxSize()
                    )
                }
            }
        }
    }
}

@Composable
fun EventLogFullList(modifier: Modifier = Modifier) {
    // collectAsState recomposes this list each time the store emits a new list.
    val events by EventLogStore.events.collectAsState()
    // DIAG entries are hidden here only; they stay in the store and still go into uploaded
    // diagnostic bundles.
    val visibleEvents = events.filter { it.type != "DIAG" }

    // The empty message also shows when the store holds only DIAG entries.
    if (visibleEvents.isEmpty()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无事件记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        // The caller's modifier already carries the Scaffold padding, and the 16 dp horizontal
        // padding is added inside it.
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 0.dp)
        ) {
            // asReversed gives a reversed view without copying, so the last stored element appears
            // at the top.
            items(visibleEvents.asReversed()) { log ->
                EventLogListItem(log)
            }
        }
    }
}

@Composable
fun EventLogListItem(log: EventLog) {
    // The branches are checked in order and the first match wins. Any type that begins with REPORT
    // shares the CHECKIN color, and unmatched types use the theme's muted color.
    val typeColor = when {
        log.type.startsWith("REPORT") || log.type == "CHECKIN" -> IamOkPrimary
        log.type == "REGISTER" -> IamOkPrimaryDark
        log.type == "SERVICE" -> IamOkPrimaryLight
        log.type == "PERMISSION" || log.type == "CONFIG" -> IamOkSecondary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Pads or cuts the type to exactly 12 characters, so SERVICE gains five trailing spaces and
    // PERMISSION_CHANGED becomes PERMISSION_C. With the monospace font, every label then has the
    // same text width.
    val typeLabel = log.type.padEnd(12, ' ').take(12)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 类型标签
        Box(
            modifier = Modifier
                .width(120.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(typeColor.copy(alpha = 0.15f))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = typeLabel,
                style = MaterialTheme.typography.labelSmall,
                color = typeColor,
                fontFamily = FontFamily.Monospace,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.width(8.dp))

        // 详情 + 时间
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The detail text has no line limit, so long details wrap and make the row taller,
            // while the label stays vertically centered.
            Text(
                text = log.detail,
                style = MaterialTheme.typography.bodySmall
            )
            // The time shows month, day and clock time but no year.
            Text(
                text = log.formatTime(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
