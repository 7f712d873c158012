/*
 * Sets up the main screen, which adjusts one-handed mode through system settings and broadcasts.
 * It first checks write-settings permission and either asks for it or turns the handy_mode_state
 * setting on, then places the seek bar from the stored handy_mode_size. The left and right buttons
 * broadcast the changemode action with mode 1 or 2, and the seek bar saves its size when released.
 * Two dynamic shortcuts open ChangeMode with the same two modes.
 */
package com.cz.miuionehand

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

open class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Without write-settings permission, a dialog that can't be cancelled is shown. Its only
        // button opens the system page for granting that permission to this package and closes
        // this activity, while the rest of onCreate still runs underneath.
        if (!Settings.System.canWrite(this)) {
            AlertDialog.Builder(this)
                .setTitle("需要授权")
                .setMessage("授予修改系统设置权限以启用免ROOT调节单手大小，自动开启单手模式开关等功能")
                .setIcon(R.drawable.ic_round_warning_24)
                .setPositiveButton("去授予") { _, _ ->
                    this.intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    intent.data = Uri.parse("package:$packageName")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                }
                .setCancelable(false)
                .create()
                .show()
        }else{
            // With permission, one-handed mode is switched on as soon as this screen opens.
            Settings.System.putString(contentResolver,"handy_mode_state","1")
        }
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        title = "MIUI快捷单手模式"
        val groupButton = findViewById<Button>(R.id.moresoft)
        val leftButton = findViewById<Button>(R.id.fontplus)
        val rightButton = findViewById<Button>(R.id.fontminus)
        val sizeText = findViewById<TextView>(R.id.qqsvalue)
        // A missing setting falls back to "4.0", which puts the seek bar at progress 4.0*40-120 =
        // 40.
        val size = Settings.System.getString(applicationContext.contentResolver,"handy_mode_size")?:"4.0"
        // progress = size * 40 - 120
        seekBar.progress = ((size.toDouble()*40)-120).toInt()
        sizeText.setText("单手尺寸：$size")
        // Mode 1 is left and mode 2 is right, the same values the shortcuts and tiles pass to
        // ChangeMode; these buttons broadcast directly and don't check handy_mode_state first.
        leftButton.setOnClickListener {
            val intent = Intent("miui.action.handymode.changemode")
            intent.putExtra("mode", 1)
            sendBroadcast(intent)
        }
        rightButton.setOnClickListener {
            val intent = Intent("miui.action.handymode.changemode")
            intent.putExtra("mode", 2)
            sendBroadcast(intent)
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Releasing the thumb without moving it writes back the current size.
            var size: String = size
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // This is the inverse of the mapping above, so progress 40 gives (40+120)/40 =
                // 4.0. The "#.0" format keeps one decimal with a point in any locale, giving "4.0".
                val size = (progress.toDouble()+120)/40
                val format = DecimalFormat("#.0", DecimalFormatSymbols(Locale.ROOT))
                this.size = format.format(size)
                sizeText.setText("单手尺寸：" + format.format(size))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // The setting is written once per drag, on release rather than on every progress step,
            // so only the final size is stored.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Settings.System.putString(applicationContext.contentResolver,"handy_mode_size",this.size)
            }
        })
        val aboutButton = findViewById<Button>(R.id.moresoft2)
        aboutButton.setOnClickListener {
            android.app.AlertDialog.Builder(this)
                .setTitle("关于")
                .setMessage("●作者：酷安@示例用户\n\n●版本：3.0\n\n本工具目前仅发布到酷安和个人软件群，如需搬运或转载需注明作者与出处。")
                .create().show()
        }
        val shortcutManager = getSystemService(ShortcutManager::class.java)
        // The fixed IDs ID1 and ID2 mean each launch replaces the same two shortcuts instead of
        // adding new ones, since assigning dynamicShortcuts below swaps out the whole dynamic set.
        val left= ShortcutInfo.Builder(applicationContext, "ID1")
            .setShortLabel("左手模式")
            .setIcon(Icon.createWithResource(applicationContext, R.drawable.chevron_left_24px))
            .setIntent(Intent(Intent.ACTION_VIEW, null, this,ChangeMode::class.java).putExtra("mode", 1))
            .build()
        val right = ShortcutInfo.Builder(applicationContext, "ID2")
            .setIcon(Icon.createWithResource(applicationContext, R.drawable.chevron_right_24px))
            .setShortLabel("右手模式")
            .setIntent(Intent(Intent.ACTION_VIEW, null, this,ChangeMode::class.java).putExtra("mode", 2))
            .build()

        shortcutManager!!.dynamicShortcuts= listOf(left,right)

        groupButton.setOnClickListener{
            // When no installed app can handle this URI, startActivity throws
            // ActivityNotFoundException and a short toast is shown instead.
            try { startActivity(Intent().setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3DYOUR_GROUP_KEY"))) }
            catch (e: ActivityNotFoundException) { Toast.makeText(this, "没有可打开此链接的应用", Toast.LENGTH_SHORT).show() }
        }

    }



}
