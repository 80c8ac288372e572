/*
 * Keeps the call history in memory as Compose state and writes every change back to
 * SharedPreferences as one JSON array. The list is read once, when the object is built, and
 * getInstance hands out one shared object per process. Changes go only through addCallRecord and
 * clearCallRecords, which replace the whole list and then save it. Composables that read
 * callRecords recompose after each change.
 */
package com.alreno.androidcallerid

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the call history, newest first, as Compose state, and keeps it in SharedPreferences as
 * JSON so it outlives a restart.
 */
class CallRepository(context: Context) {

    companion object {
        private const val PREFS_NAME = "call_history"
        private const val KEY_RECORDS = "records"

        @Volatile
        private var INSTANCE: CallRepository? = null

        fun getInstance(context: Context): CallRepository {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from each
                // building an instance; applicationContext keeps the singleton from holding on to
                // an Activity.
                INSTANCE ?: CallRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Relies on sharedPreferences being declared above, so it is already set when loadCallRecords
     * runs during construction.
     */
    var callRecords by mutableStateOf(loadCallRecords())
        private set

    fun addCallRecord(record: CallRecord) {
        // Prepending keeps newest first: adding +15551234 and then +15559876 gives [+15559876,
        // +15551234].
        callRecords = listOf(record) + callRecords
        saveCallRecords()
    }

    fun clearCallRecords() {
        callRecords = emptyList()
        saveCallRecords()
    }

    private fun loadCallRecords(): List<CallRecord> {
        // A missing key reads as "[]", giving an empty list; stored text that isn't such an array
        // makes org.json throw JSONException.
        val array = JSONArray(sharedPreferences.getString(KEY_RECORDS, "[]"))
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            CallRecord(item.getString("number"), item.getLong("timestamp"))
        }
    }

    private fun saveCallRecords() {
        val array = JSONArray()
        callRecords.forEach { array.put(JSONObject().put("number", it.phoneNumber).put("timestamp", it.timestamp)) }
        // apply() updates the in-memory preferences at once and writes the file later, so a new
        // CallRepository in the same process already sees the change.
        sharedPreferences.edit().putString(KEY_RECORDS, array.toString()).apply()
    }
}
