/*
 * Quick Settings tile that is always shown as inactive; a tap starts ChangeMode in a new task with
 * mode 2 (right) and then broadcasts the close-system-dialogs action to collapse the panel.
 */
package com.cz.miuionehand

import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class QsControlServiceRight: TileService() {
    override fun onStartListening() {
        super.onStartListening()
        val tile = getQsTile()
        tile.state = Tile.STATE_INACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        val intent = Intent(this, ChangeMode::class.java)
        intent.putExtra("mode",2)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }


}
