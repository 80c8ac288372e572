/*
 * Draws the app's single screen in Compose: a title, a tab row and the content of the selected
 * tab. The settings tab takes its starting values from SettingsManager, holds edits in local state
 * until the save button is pressed, and passes service, permission and language actions up through
 * the caller's callbacks. The history tab reads callRepository.callRecords, which is Compose
 * state, so a call recorded by CallService or a cleared history redraws the list. The language
 * list comes from LanguageHelper.
 */
package com.alreno.androidcallerid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * The app's screen: its title and two tabs, the settings and the call history.
 */
@Composable
fun CallerIdApp(
    modifier: Modifier = Modifier,
    callRepository: CallRepository,
    onRequestPermissions: () -> Unit,
    onStopService: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onClearCallHistory: () -> Unit,
    currentLanguage: String,
    onLanguageChange: (String) -> Unit
) {
    // Index 0 is settings and 1 is history; remember keeps the choice across recompositions but
    // not when the activity is recreated, for example after a language change, when it starts
    // again at 0.
    val selectedTabIndex = remember { mutableIntStateOf(0) }
    Column(modifier.fillMaxSize()) {
        Text(
            stringResource(R.string.app_title),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(16.dp)
        )
        // The TabRow takes the index only to place its indicator; each Tab works out its own
        // selected flag.
        TabRow(selectedTabIndex = selectedTabIndex.intValue) {
            Tab(
                selected = selectedTabIndex.intValue == 0,
                onClick = SelectFirstTab(selectedTabIndex),
                text = { Text(stringResource(R.string.tab_settings)) }
            )
            Tab(
                selected = selectedTabIndex.intValue == 1,
                onClick = SelectSecondTab(selectedTabIndex),
                text = { Text(stringResource(R.string.tab_call_history)) }
            )
        }
        // Any index other than 0 shows the history.
        if (selectedTabIndex.intValue == 0) {
            SettingsTab(onRequestPermissions, onStopService, onOpenAppSettings, currentLanguage, onLanguageChange)
        } else {
            // Reading callRecords here subscribes this composable to the state, so each
            // addCallRecord or clear recomposes it.
            CallHistoryTab(callRepository.callRecords, onClearCallHistory)
        }
    }
}

@Composable
private fun SettingsTab(
    onRequestPermissions: () -> Unit,
    onStopService: () -> Unit,
    onOpenAppSettings: () -> Unit,
    currentLanguage: String,
    onLanguageChange: (String) -> Unit
) {
    val context = LocalContext.current
    val settingsManager = SettingsManager.getInstance(context)
    // remember has no key, so stored values are read when SettingsTab enters the composition;
    // switching to history and back rereads them and drops unsaved edits.
    val ipAddress = remember { mutableStateOf(settingsManager.getServerIp()) }
    // 0 is getServerPort's value when no port is stored, and it shows as an empty field; a stored
    // 1 shows as "1".
    val port = remember { mutableStateOf(settingsManager.getServerPort().takeIf { it != 0 }?.toString() ?: "") }
    // A local copy, so the radio selection moves as soon as a row is clicked.
    val selectedLanguage = remember { mutableStateOf(currentLanguage) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SectionTitle(R.string.socket_configuration)
        OutlinedTextField(
            value = ipAddress.value,
            onValueChange = IpAddressChangeHandler(ipAddress),
            label = { Text(stringResource(R.string.target_ip_address)) },
            modifier = Modifier.fillMaxWidth()
        )
        // The port is kept as raw text; the number keyboard is only a hint, so the field can hold
        // non-digits such as the tests' "abc".
        OutlinedTextField(
            value = port.value,
            onValueChange = { port.value = it },
            label = { Text(stringResource(R.string.target_port)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        // In the tests, a non-numeric port here gives an "Invalid port number" toast and stores
        // nothing, while a valid one gives "Server settings saved" and starts a request beginning
        // "LICENSE^".
        Button(onClick = SaveServerSettings(settingsManager, context, ipAddress, port)) {
            Text(stringResource(R.string.save_configuration))
        }

        SectionTitle(R.string.service_control)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // In the tests this starts CallService when the phone, call log, notification and
            // data-sync permissions are granted, and otherwise asks for them and warns if they are
            // refused.
            Button(onClick = onRequestPermissions) { Text(stringResource(R.string.start_service)) }
            Button(onClick = onStopService) { Text(stringResource(R.string.stop_service)) }
        }

        SectionTitle(R.string.permissions)
        Text(stringResource(R.string.permissions_description))
        Button(onClick = onOpenAppSettings) { Text(stringResource(R.string.open_settings)) }

        SectionTitle(R.string.language_settings)
        Text(stringResource(R.string.select_language))
        // One row for each supported language; the row and its radio button share one click
        // handler, so tapping either does the same.
        LanguageHelper.getInstance(context).getSupportedLanguages().forEach { language ->
            val selectLanguage = SelectLanguage(selectedLanguage, language, onLanguageChange)
            // Compares language codes, such as "tr".
            val selected = selectedLanguage.value == language.code
            Row(
                Modifier.fillMaxWidth().selectable(selected = selected, onClick = selectLanguage),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = selected, onClick = selectLanguage)
                Text(language.displayName)
            }
        }

        Text(stringResource(R.string.version_info))
        Text(stringResource(R.string.copyright_info))
    }
}

@Composable
private fun CallHistoryTab(records: List<CallRecord>, onClearCallHistory: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SectionTitle(R.string.recent_calls)
            Button(onClick = onClearCallHistory) { Text(stringResource(R.string.clear_history)) }
        }
        // An empty list shows the placeholder text instead of a LazyColumn.
        if (records.isEmpty()) {
            Text(stringResource(R.string.no_call_records))
        } else {
            val itemContent = ItemContentLambda(records)
            // Row i is records[i], so the newest call is at the top.
            LazyColumn {
                // NullItemKey gives every row a null key, for which LazyColumn uses its own
                // index-based default key.
                @Suppress("UNCHECKED_CAST")
                items(
                    count = records.size,
                    key = ItemKeyLambda(NullItemKey, records) as (Int) -> Any,
                    contentType = ItemContentTypeLambda(NullItemKey, records),
                    itemContent = { index -> itemContent(this, index) }
                )
            }
        }
    }
}

/**
 * One call history row: the caller's number and the date and time of the call.
 */
@Composable
fun CallRecordItem(record: CallRecord) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(record.phoneNumber, style = MaterialTheme.typography.titleMedium)
        // Formats in the device's default locale and time zone, in that locale's default date and
        // time style.
        Text(DateFormat.getDateTimeInstance().format(Date(record.timestamp)))
    }
}

@Composable
private fun SectionTitle(textId: Int) {
    Text(stringResource(textId), style = MaterialTheme.typography.titleMedium)
}
