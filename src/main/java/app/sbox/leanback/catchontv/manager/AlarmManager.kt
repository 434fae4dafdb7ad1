package app.sbox.leanback.catchontv.manager

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.SboxApplication
import org.json.JSONObject
import java.io.File

/**
 * Event alarms: kept in the files dir, each with a system alarm at the event's start that opens
 * the event in the player.
 */
class AlarmManager {
    private val file = File(SboxApplication.appContext().filesDir, "alarms.json")
    private val alarms = try { JSONObject(file.readText()) } catch (e: Exception) { JSONObject() }

    private fun key(event: JSONObject) = event.optString("id") + "@" + event.optLong("startUtcMs")

    fun hasAlarm(event: JSONObject) = alarms.has(key(event))

    fun addAlarm(event: JSONObject) {
        alarms.put(key(event), event)
        file.writeText(alarms.toString())
        systemAlarms().set(android.app.AlarmManager.RTC_WAKEUP, event.optLong("startUtcMs"), intent(event))
    }

    fun removeAlarm(event: JSONObject) {
        alarms.remove(key(event))
        file.writeText(alarms.toString())
        systemAlarms().cancel(intent(event))
    }

    private fun systemAlarms() =
        SboxApplication.appContext().getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager

    private fun intent(event: JSONObject): PendingIntent {
        val context = SboxApplication.appContext()
        val intent = Intent(context, PlayerActivity::class.java).putExtra("contents", event.toString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(context, key(event).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        @JvmStatic
        fun getInstance(): AlarmManager = SboxApplication.single { AlarmManager() }
    }
}
