/*
 * Handles any uncaught exception by setting an alarm that starts ProximityService again, then
 * ending the process.
 */
package com.obvetia.android.keycofinder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.obvetia.android.keycofinder.proximity.ProximityService

class MyUnHandleException(private val context: Context) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {

        // Schedule the proximity service to start again shortly after the process exits
        val myIntent = Intent(context, ProximityService::class.java)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // Built on the application's base context rather than the constructor's context;
        // FLAG_ONE_SHOT lets the intent be used once.
        val pendingIntent = PendingIntent.getService(KeycoApplication.globalApplicationContext.baseContext,
                0, myIntent, PendingIntent.FLAG_ONE_SHOT)
        val mgr = KeycoApplication.globalApplicationContext.baseContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC counts wall-clock time, so the alarm fires 5000 ms after the crash and does not wake
        // a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, pendingIntent)

        // Ends with status 2 without passing the exception to any other handler.
        System.exit(2)
    }
}
