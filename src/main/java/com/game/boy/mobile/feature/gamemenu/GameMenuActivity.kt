/*
 * Hosts the in-game menu navigation graph in a forced night-mode activity, passing the launching
 * intent's extras as graph arguments. A destination listener shows a cheat-guide icon and red
 * toolbar title only on the cheats screen, and opens a guideline dialog on the first visit,
 * tracked by a stored flag. Up navigation pops the menu back stack before the default behaviour.
 */
package com.game.boy.mobile.feature.gamemenu

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.setupActionBarWithNavController
import app.reload.showToast
import storage.KeyValueStorage
import app.utils.setInvisible
import app.utils.setOnSafeClickListener
import app.utils.setVisible
import com.game.boy.mobile.feature.gamemenu.cheat.DialogGuidelineCheat
import com.google.android.material.elevation.SurfaceColors
import com.swordfish.lemuroid.lib.android.RetrogradeAppCompatActivity
import gba.game.emulator.metaverse.R
import java.io.InvalidClassException
import org.koin.android.ext.android.inject

class GameMenuActivity : RetrogradeAppCompatActivity() {

    /**
     * Created on first use and reused for both the automatic and the icon-triggered display.
     */
    private val cheatDialog: DialogGuidelineCheat by lazy { DialogGuidelineCheat() }
    private val keyValueStorage: KeyValueStorage by inject()
    override fun finish() {
        super.finish()
        // Swaps the default close animation for a fade each time the menu closes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        window.navigationBarColor = SurfaceColors.SURFACE_2.getColor(this)
        window.statusBarColor = SurfaceColors.SURFACE_2.getColor(this)
        setContentView(R.layout.activity_empty_navigation_overlay)

        val navController = findNavController(R.id.nav_host_fragment)
        val cheatImageView = findViewById<ImageView>(R.id.ivCheatGuide)
        val toolBarMobile = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolBarMobile)

        try {
            // Every failure while setting the graph is logged and shown as a toast, and the
            // activity stays open.
            navController.setGraph(R.navigation.mobile_game_menu, intent.extras)
        } catch (invalid: InvalidClassException) {
            invalid.printStackTrace()
            "It has some problems, please try again later!".showToast(this, false)
        } catch (run: RuntimeException) {
            run.printStackTrace()
            "It has some problems, please try again later!".showToast(this, false)
        } catch (ex: Exception) {
            ex.printStackTrace()
            "It has some problems, please try again later!".showToast(this, false)
        }

        navController.addOnDestinationChangedListener { _, destination, arguments ->
            if (destination.label.toString() == resources.getString(R.string.game_menu_cheats)) {
                cheatImageView.setVisible()
                toolBarMobile.setTitleTextColor(ContextCompat.getColor(this, R.color.red_main))
                try {
                    // The flag defaults to true, so the guide opens on the first visit and is then
                    // set false, leaving only the icon to show it.
                    if (keyValueStorage.getBoolean(
                            "PREF_CHEAT_CODE",
                            default = true
                        )
                    ) {
                        cheatDialog.showNow(
                            supportFragmentManager,
                            DialogGuidelineCheat::class.java.simpleName
                        )
                        keyValueStorage.putBoolean("PREF_CHEAT_CODE", false)
                    }
                    cheatImageView.setOnSafeClickListener {
                        cheatDialog.showNow(
                            supportFragmentManager,
                            DialogGuidelineCheat::class.java.simpleName
                        )
                    }
                } catch (ex: IllegalStateException) {
                    // showNow throws if state is already saved. When that happens on a first
                    // visit, the flag write is skipped, so the guide is tried again next time.
                    ex.printStackTrace()
                }
            } else {
                cheatImageView.setInvisible()
                toolBarMobile.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
            }
        }
        setupActionBarWithNavController(navController)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // Pops the menu back stack first, and the default up behaviour runs only when nothing is
        // left to pop.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }
}
