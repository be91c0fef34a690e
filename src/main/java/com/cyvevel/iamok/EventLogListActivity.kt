package com.cyvevel.iamok

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

class EventLogListActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // The list recomposes each time EventLogStore.events emits.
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
                    EventLogSection(
                        events = EventLogStore.events.collectAsState().value,
                        modifier = if (Build.VERSION.SDK_INT >= 35) {
                            // From API 35, where edge-to-edge is enforced for apps targeting it,
                            // the Scaffold padding p is not applied.
                            Modifier.fillMaxSize()
                        } else {
                            // Below API 35 the list is inset by the Scaffold padding, keeping it
                            // below the top bar.
                            Modifier.padding(p).fillMaxSize()
                        }
                    )
                }
            }
        }
    }
}
