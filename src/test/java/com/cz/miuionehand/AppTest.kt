/*
 * Robolectric tests that pin down the app's behaviour through what it leaves behind rather than
 * through internal calls: system settings, sent broadcasts, started activities, dialogs, toasts,
 * launcher shortcuts and tile state. The private helpers read and write the system settings, build
 * the main screen, advance the main looper's clock and deny the write-settings permission. Each
 * test starts from unset settings, which is why an unwritten setting reads as null. Several tests
 * rely on the order of steps, such as denying the permission before the activity is created.
 */
package com.cz.miuionehand

import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun setting(name: String) = Settings.System.getString(app.contentResolver, name)
    private fun put(name: String, value: String) = Settings.System.putString(app.contentResolver, name, value)
    private fun main() = Robolectric.setupActivity(MainActivity::class.java)
    private fun MainActivity.label() = findViewById<TextView>(R.id.qqsvalue).text.toString()
    /**
     * Runs main-looper tasks whose delay falls within the given time, which is how delayed
     * broadcasts become visible to the assertions.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Sets the write-settings app op to errored for this package's uid, so the app sees the
     * permission as refused; call it before creating any activity.
     */
    private fun refuseWriteSettings() = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
    /**
     * Gives the mode extra of each change-mode broadcast in the order sent, or -1 where the extra
     * is missing.
     */
    private fun modes() = shadowOf(app).broadcastIntents
        .filter { it.action == "miui.action.handymode.changemode" }.map { it.getIntExtra("mode", -1) }

    @Test
    fun mainScreenWithPermissionTurnsOneHandedModeOn() {
        assertEquals("MIUI快捷单手模式", main().title)
        assertEquals("1", setting("handy_mode_state"))
    }

    @Test
    fun mainScreenWithoutPermissionAsksForIt() {
        // Refusing first matters, because the main screen checks the permission while it is being
        // created.
        refuseWriteSettings()
        val activity = main()
        assertNull(setting("handy_mode_state"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("需要授权", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertFalse(shadowOf(dialog).isCancelable)
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("去授予", button.text)
        button.performClick()
        // Lets anything the click posted to the looper run before the started activity is read.
        idle(0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.action)
        assertEquals("package:com.cz.miuionehand", started.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sizeIsReadFromTheSettingOrDefaultsToFour() {
        var activity = main()
        // Progress and size agree with size = 3 + progress / 40: the default 4.0 gives progress
        // 40, and 3.5 gives (3.5 - 3) * 40 = 20.
        assertEquals(40, activity.findViewById<SeekBar>(R.id.seekBar).progress)
        assertEquals("单手尺寸：4.0", activity.label())
        put("handy_mode_size", "3.5")
        activity = main()
        assertEquals(20, activity.findViewById<SeekBar>(R.id.seekBar).progress)
        assertEquals("单手尺寸：3.5", activity.label())
    }

    @Test
    fun movingTheSeekBarShowsTheSizeAndWritesItOnRelease() {
        // A German default locale uses a comma as the decimal mark, so the asserted "4.0" and
        // "4.5" show that the stored size is written with a dot whatever the locale.
        Locale.setDefault(Locale.GERMANY)
        val activity = main()
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        listener.onStopTrackingTouch(seekBar)
        assertEquals("4.0", setting("handy_mode_size"))
        // Progress 60 gives 3 + 60 / 40 = 4.5 on the label, while the setting keeps 4.0 until
        // tracking stops.
        seekBar.progress = 60
        assertEquals("单手尺寸：4.5", activity.label())
        assertEquals("4.0", setting("handy_mode_size"))
        listener.onStopTrackingTouch(seekBar)
        assertEquals("4.5", setting("handy_mode_size"))
    }

    @Test
    fun sideButtonsSendLeftAndRightModes() {
        val activity = main()
        activity.findViewById<TextView>(R.id.fontplus).performClick()
        activity.findViewById<TextView>(R.id.fontminus).performClick()
        // Clicks are sent in order, so the list shows that the first button sends mode 1 and the
        // second sends mode 2.
        assertEquals(listOf(1, 2), modes())
    }

    @Test
    fun aboutShowsAuthorAndVersion() {
        main().findViewById<TextView>(R.id.moresoft2).performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("关于", dialog.title)
        assertTrue(dialog.message.contains("版本：3.0"))
    }

    @Test
    fun groupButtonOpensTheGroupLink() {
        val activity = main()
        activity.findViewById<TextView>(R.id.moresoft).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("mqqopensdkapi://bizAgent/qm/qr?url="))
        // From here on, starting an activity that nothing can resolve throws, which drives the
        // second click into its toast path.
        shadowOf(app).checkActivities(true)
        activity.findViewById<TextView>(R.id.moresoft).performClick()
        assertEquals("没有可打开此链接的应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eachStartSetsTheSameTwoShortcutsToChangeMode() {
        main()
        // Creating the screen twice checks that each start replaces the shortcuts instead of
        // adding more.
        main()
        // Sorting by id keeps the assertion independent of the order in which the manager lists
        // the shortcuts.
        val shortcuts = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.sortedBy { it.id }
        assertEquals(listOf("ID1" to "左手模式", "ID2" to "右手模式"), shortcuts.map { it.id to it.shortLabel })
        assertEquals(listOf(ChangeMode::class.java.name to 1, ChangeMode::class.java.name to 2),
            shortcuts.map { it.intent!!.component!!.className to it.intent!!.getIntExtra("mode", 0) })
    }

    @Test
    fun changeModeSendsAtOnceWhenOneHandedModeIsOn() {
        put("handy_mode_state", "1")
        val activity = Robolectric.buildActivity(ChangeMode::class.java,
            Intent(app, ChangeMode::class.java).putExtra("mode", 2)).create().get()
        assertEquals(listOf(2), modes())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun changeModeTurnsOneHandedModeOnThenSendsAfter300ms() {
        val activity = Robolectric.buildActivity(ChangeMode::class.java).create().get()
        assertEquals("1", setting("handy_mode_state"))
        // At 299 ms nothing has been sent, and one more millisecond sends it, which fixes the
        // delay at exactly 300 ms.
        idle(299)
        assertEquals(listOf<Int>(), modes())
        idle(1)
        // Mode 0 is what is sent when the starting intent carries no mode extra.
        assertEquals(listOf(0), modes())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun changeModeWithoutPermissionSendsWithoutWritingTheSetting() {
        refuseWriteSettings()
        Robolectric.buildActivity(ChangeMode::class.java).create()
        // With the permission refused the state setting stays unset, yet the delayed broadcast
        // below is still sent.
        assertNull(setting("handy_mode_state"))
        idle(300)
        assertEquals(listOf(0), modes())
    }

    /**
     * Shared check for both tiles: the tile is inactive once listening starts, and a click starts
     * the change-mode screen in a new task with the given mode.
     */
    private fun tile(service: TileService, mode: Int) {
        service.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
        service.onClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ChangeMode::class.java.name to mode, started.component!!.className to started.getIntExtra("mode", 0))
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Closing the system dialogs must be the most recent broadcast after the click.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun leftTileStartsChangeModeWithLeftMode() = tile(Robolectric.setupService(QsControlServiceLeft::class.java), 1)

    @Test
    fun rightTileStartsChangeModeWithRightMode() = tile(Robolectric.setupService(QsControlServiceRight::class.java), 2)
}
