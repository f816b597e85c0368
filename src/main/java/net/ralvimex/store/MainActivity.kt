package net.ralvimex.store

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import net.ralvimex.store.data.AppState
import net.ralvimex.store.service.StoreViewModel
import net.ralvimex.store.ui.theme.RalvimexCard
import net.ralvimex.store.ui.theme.RalvimexStoreTheme

/** The launcher activity: the store screen, a row per app that the dist server publishes. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this)[StoreViewModel::class.java]
        setContent { RalvimexStoreTheme { StoreScreen(viewModel) } }
    }
}

@Composable
fun StoreScreen(viewModel: StoreViewModel) {
    val apps by viewModel.apps.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val title = MaterialTheme.typography.headlineSmall
                Text(stringResource(R.string.app_name), Modifier.weight(1f), style = title)
                Button(onClick = viewModel::refresh) { Text("Refresh") }
            }
            if (isRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn { items(apps) { AppRow(it, viewModel) } }
        }
    }
}

@Composable
private fun AppRow(state: AppState, viewModel: StoreViewModel) {
    val app = state.app
    Card(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = RalvimexCard)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(app.iconRes), contentDescription = null, modifier = Modifier.size(48.dp))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(app.name, style = MaterialTheme.typography.titleMedium)
                Text(app.description, style = MaterialTheme.typography.bodySmall)
                Text("Installed: ${state.installedVersion ?: "not installed"}")
                state.remoteBuild?.let { Text("Published: ${it.version}") }
                if (state.hasUpdate) Text("Update available", color = MaterialTheme.colorScheme.primary)
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (state.isDownloading) {
                    LinearProgressIndicator({ state.downloadProgress }, Modifier.fillMaxWidth())
                }
                if (state.isInstalling) Text("Installing…")
            }
            Column {
                if (state.hasUpdate || !state.isInstalled && state.remoteBuild != null) {
                    val label = if (state.hasUpdate) "Update" else "Install"
                    Button(onClick = { viewModel.downloadAndInstall(app.id) }) { Text(label) }
                }
                if (state.isInstalled) {
                    Button(onClick = { viewModel.launchApp(app.packageName) }) { Text("Open") }
                }
            }
        }
    }
}
