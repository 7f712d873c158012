package com.cz.miuionehand

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity

class ChangeMode : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Settings.System.getString(contentResolver,"handy_mode_state")=="1"){
            val intent = Intent("miui.action.handymode.changemode")
            // A launch without a "mode" extra sends 0.
            intent.putExtra("mode", getIntent().getIntExtra("mode",0))
            sendBroadcast(intent)
            finishAffinity()
        }else{
            // Turn one-handed mode on before asking for a side (only with write-settings permission,
            // since putString throws without it). The broadcast is sent only after a 300 ms delay,
            // which gives the new setting time to apply first.
            if (Settings.System.canWrite(this)) Settings.System.putString(contentResolver,"handy_mode_state","1")
            val handler = Handler()
            handler.postDelayed(
                {
                    val intent = Intent("miui.action.handymode.changemode")
                    intent.putExtra("mode", getIntent().getIntExtra("mode",0))
                    sendBroadcast(intent)
                    finishAffinity()
                },300
            )
        }
    }
}
