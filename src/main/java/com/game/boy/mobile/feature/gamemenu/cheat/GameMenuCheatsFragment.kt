/*
 * Shows the cheat codes stored for one game and core, lets the user add, edit, enable and delete
 * them, and hands the final list back to the calling activity. The game and core config come from
 * the activity's intent extras, and stored cheats are loaded once the lifecycle reaches CREATED.
 * Every edit copies the adapter's currentList, changes the copy and submits it, so currentList is
 * the working state. Apply returns that state as a result, and onDestroyView saves it. A list
 * callback on the adapter keeps the empty view and the list view in step with the rows.
 */
package com.game.boy.mobile.feature.gamemenu.cheat

import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsEvent
import app.remoteconfig.AnalyticsScreen
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import app.tracking.BillingViewModel
import app.cheats.ui.CheatAdapter
import com.game.boy.databinding.FragmentCheatsBinding
import com.game.boy.mobile.feature.dialog.TwoButtonDialog
import co.solvaza.library.views.base.CommonBaseFragment
import com.swordfish.lemuroid.lib.cheat.CheatCode
import com.swordfish.lemuroid.lib.cheat.CheatManager
import com.swordfish.lemuroid.lib.library.SystemCoreConfig
import com.swordfish.lemuroid.lib.library.db.entity.Game
import converters.toIntentExtra
import app.zennoto.trackEventWithParams
import viewmodel.DownloadViewModel
import gba.game.emulator.metaverse.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.utils.launchOnLifecycle
import org.koin.android.ext.android.inject
import app.utils.setOnSafeClickListener
import java.security.InvalidParameterException

class GameMenuCheatsFragment :
    CommonBaseFragment<FragmentCheatsBinding>(FragmentCheatsBinding::class.java) {

    private lateinit var game: Game
    private lateinit var systemCoreConfig: SystemCoreConfig
    /**
     * Flipped by tvEdit and mirrored into adapter.editMode; it starts off, so the first tap shows
     * the cancel label in red.
     */
    private var editMode = false

    private val cheatManager: CheatManager by inject()
    private val billingViewModel: BillingViewModel by inject()

    /**
     * Filled only by the load in loadIntentExtras; edits never touch it, and its size is the id
     * given to new cheats. For example, with 3 stored cheats every added cheat gets id 3.
     */
    private val cheats = ArrayList<CheatCode>()
    /**
     * Built lazily, so the callbacks below may refer to adapter: they only run later, on a row
     * tap.
     */
    private val adapter: CheatAdapter by lazy {
        CheatAdapter().apply {
            // Opens the add dialog prefilled with the row's name and code, and writes the result
            // back into the same position.
            updateCheat = { item, pos ->
                DialogAddCheat(item.name, item.code) { title, code ->
                    val current = adapter.currentList.toMutableList()
                    // pos is the row's index in currentList at the tap. It is used as an index
                    // into a fresh copy of currentList, so the list must not have been reordered
                    // or shortened before the dialog returns.
                    current[pos] = current[pos].copy(name = title, code = code)
                    adapter.submitList(current)
                }.showNow(childFragmentManager, DialogAddCheat::class.java.simpleName)
                childFragmentManager.beginTransaction().commitNow()
            }
            // Copies only the enabled flag from the tapped item into the row at pos; name and code
            // are kept from currentList.
            check = { item, pos ->
                val current = adapter.currentList.toMutableList()
                current[pos] = current[pos].copy(enabled = item.enabled)
                adapter.submitList(current)
            }
            // The row is removed only from the confirm dialog's second (yes) button; the first
            // button adds no action here.
            delete = { _, pos ->
                val dialogDelete = TwoButtonDialog()
                dialogDelete.setTitleRes(R.string.are_you_sure_to_delete)
                dialogDelete.setFirstButtonRes(R.string.no)
                dialogDelete.setSecondButtonRes(R.string.yes)
                dialogDelete.setSecondAction {
                    // Like the edit, this indexes a fresh copy with pos, so the row must still be
                    // at that index when yes is pressed.
                    val current = adapter.currentList.toMutableList()
                    current.removeAt(pos)
                    adapter.submitList(current)
                }
                dialogDelete.showNow(
                    childFragmentManager, TwoButtonDialog::class.simpleName
                )
            }
        }
    }

    private val viewModel: DownloadViewModel by viewModels()

    private fun showAddCheatDialog() {
        // New cheats start enabled and are appended at the end of the list.
        DialogAddCheat { title, code ->
            val current = adapter.currentList.toMutableList()
            current.add(
                CheatCode(
                    cheats.size, title, true, code
                )
            )
            adapter.submitList(current)
        }.showNow(childFragmentManager, DialogAddCheat::class.java.simpleName)
        childFragmentManager.beginTransaction().commitNow()
    }

    private fun setupEditToggle() {
        binding?.apply {
            tvEdit.setOnSafeClickListener {
                editMode = !editMode
                adapter.editMode = editMode
                if (editMode) {
                    tvEdit.text = getString(R.string.cancel)
                    tvEdit.setTextColor(
                        ContextCompat.getColor(
                            root.context, R.color.red_main
                        )
                    )
                } else {
                    tvEdit.text = getString(R.string.edit)
                    tvEdit.setTextColor(
                        ContextCompat.getColor(
                            root.context, R.color.color_B8B8B8
                        )
                    )
                }
            }
        }
    }

    private fun loadIntentExtras() {
        val intentExtras = activity?.intent?.extras
        // A missing bundle, a missing key or a null value all end in InvalidParameterException, so
        // the fragment cannot run without a game.
        game = intentExtras?.getSerializable(
            "EXTRA_GAME"
        ) as Game? ?: throw InvalidParameterException(
            "Missing EXTRA_GAME"
        )

        // Same rule for the core config, whose coreID picks which stored cheats are read and later
        // saved.
        systemCoreConfig =
            intentExtras?.getSerializable(
                "EXTRA_SYSTEM_CORE_CONFIG"
            ) as SystemCoreConfig?
                ?: throw InvalidParameterException(
                    "Missing EXTRA_SYSTEM_CORE_CONFIG"
                )
        launchOnLifecycle(Lifecycle.State.CREATED) {
            val coreId = systemCoreConfig.coreID
            // Reads the cheats stored for this game and core inside the block started by
            // launchOnLifecycle.
            val listCheat = cheatManager.getCheats(game, coreId)
            cheats.addAll(listCheat)
            // Submits the cheats list itself; later edits submit copies, so cheats keeps the
            // loaded rows.
            adapter.submitList(cheats)
            binding?.apply {
                // Set directly here as well as in the list callback, so the first load shows the
                // right view.
                clEmpty.visibility = if (cheats.isEmpty()) View.VISIBLE else View.GONE
                clListCheat.visibility = if (cheats.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    private fun setupListeners() {
        binding?.apply {
            rvCheat.adapter = adapter
            // Receives the list after each change; an empty list shows clEmpty and hides
            // clListCheat.
            adapter.listChangedCallback = {
                binding?.apply {
                    clEmpty.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
                    clListCheat.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
                }
            }
            btnAdd.setOnSafeClickListener {
                showAddCheatDialog()
            }
            btnAddNewCode.setOnSafeClickListener {
                showAddCheatDialog()
            }
            // Logs the use-cheat event, then returns a copy of the current rows as an intent extra
            // with RESULT_OK and closes the activity.
            btnApply.setOnSafeClickListener {
                trackEventWithParams(Analytics.useCheatCode, mapOf(
                    AnalyticsScreen.action to AnalyticsEvent.apply))
                val returnIntent = Intent()
                returnIntent.putExtra(
                    "RESULT_SET_CHEAT_CODE",
                    adapter.currentList.toList().toIntentExtra()
                )
                activity?.setResult(Activity.RESULT_OK, returnIntent)
                activity?.finish()
            }
        }
    }

    /**
     * loadIntentExtras runs first, so game and systemCoreConfig are set before any listener or
     * save can read them.
     */
    override fun onViewReady(savedInstanceState: Bundle?) {
        loadIntentExtras()
        setupListeners()
        setupEditToggle()
        // A cheat dialog the system recreated, after a rotation, comes back without its save
        // action: it gets one that edits the cheat it was opened on, or else adds a cheat.
        (childFragmentManager.findFragmentByTag(DialogAddCheat::class.java.simpleName) as? DialogAddCheat)?.let { dialog ->
            dialog.onSave = { title, code ->
                val current = adapter.currentList.toMutableList()
                val pos = current.indexOfFirst { it.name == dialog.initialName && it.code == dialog.initialCode }
                if (pos >= 0) current[pos] = current[pos].copy(name = title, code = code)
                else current.add(CheatCode(cheats.size, title, true, code))
                adapter.submitList(current)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Persist the edited cheat list once the view is gone
        GlobalScope.launch {
            // Reads the lateinit fields set in loadIntentExtras. The save runs each time the view
            // is destroyed, also after Apply, and it is launched in GlobalScope so it is not
            // cancelled with the view.
            val coreId = systemCoreConfig.coreID
            cheatManager.saveCheats(
                game,
                coreId,
                adapter.currentList.toTypedArray()
            )
        }
    }
}
