/*
 * Shows shore fishing rig setups in two lists: read-only presets parsed from a bundled JSON asset,
 * and the user's saved rigs read from the local rig table. Each preset card has a save button that
 * copies it into that table, each saved card has a delete button, and a dialog adds a custom rig.
 * Every insert and delete ends by calling refreshMyRigs, which clears and rebuilds the saved list
 * from the DAO. All database calls run in lifecycleScope coroutines.
 */
package com.example.androidemptyproject.ui.shore

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.RigSetupEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import org.json.JSONObject

class ShoreRigTabFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_shore_rig_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The asset must exist and hold an object with a "presets" array, or opening or parsing
        // throws and the view never finishes setting up.
        val json = requireContext().assets.open("rig_presets.json")
            .bufferedReader().use { it.readText() }
        val presetsJson = JSONObject(json)

        // 加载预设
        val presetContainer = view.findViewById<LinearLayout>(R.id.preset_container)
        // Clears anything the layout placed in the container, so only parsed presets are shown.
        presetContainer.removeAllViews()
        val presets = presetsJson.getJSONArray("presets")
        for (i in 0 until presets.length()) {
            // Every preset is bound with saveable true, so each card here gets a working save
            // button.
            bindPresetCard(presetContainer, presets.getJSONObject(i), saveable = true)
        }

        view.findViewById<MaterialButton>(R.id.btn_add_rig).setOnClickListener {
            showAddRig()
        }

        // On first display onResume refreshes again right after this, so two loads can be in
        // flight at once.
        refreshMyRigs(view)
    }

    override fun onResume() {
        super.onResume()
        // Reloads after returning to the fragment; the view is null once it has been destroyed,
        // and then nothing happens.
        view?.let { refreshMyRigs(it) }
    }

    /**
     * The title, mainLine, subLine, hook, sinker and targetFish keys are required, and getString
     * throws when one is missing. The note is optional: optString yields an empty string, so the
     * detail text ends with a newline and nothing after it.
     */
    private fun bindPresetCard(
        parent: LinearLayout,
        preset: JSONObject,
        saveable: Boolean
    ) {
        val card = layoutInflater.inflate(R.layout.item_hub_preset, parent, false)

        card.findViewById<TextView>(R.id.title).text = preset.getString("title")
        card.findViewById<TextView>(R.id.period).text =
            "${preset.getString("mainLine")} · 子线 ${preset.getString("subLine")}"
        card.findViewById<TextView>(R.id.detail).text =
            "钩 ${preset.getString("hook")} · 坠 ${preset.getString("sinker")} · ${preset.getString("targetFish")}\n${preset.optString("note")}"

        val saveBtn = card.findViewById<TextView>(R.id.btn_save)
        if (saveable) {
            saveBtn.setOnClickListener {
                // Each tap inserts a new row, so tapping twice on one preset stores two copies.
                lifecycleScope.launch {
                    val dao = requireContext().journalRepository().rigSetupDao()
                    dao.insert(
                        RigSetupEntity(
                            mainLine = preset.getString("mainLine"),
                            subLine = preset.getString("subLine"),
                            hook = preset.getString("hook"),
                            sinker = preset.getString("sinker"),
                            targetFish = preset.getString("targetFish"),
                            note = preset.optString("note"),
                        )
                    )
                    Toast.makeText(requireContext(), R.string.shore_rig_saved, Toast.LENGTH_SHORT).show()
                    // The view may be gone by the time the insert finishes, hence the null check
                    // before refreshing.
                    view?.let { refreshMyRigs(it) }
                }
            }
        } else {
            saveBtn.visibility = View.GONE
        }

        parent.addView(card)
    }

    /**
     * Clears at once so stale rows disappear while the query runs, then fills the container with
     * one card per stored rig.
     */
    fun refreshMyRigs(root: View) {
        val container = root.findViewById<LinearLayout>(R.id.my_rigs_container)
        container.removeAllViews()

        lifecycleScope.launch {
            val dao = requireContext().journalRepository().rigSetupDao()
            val rigs = dao.getAll()
            // Clear again so overlapping refreshes don't append duplicate rows
            container.removeAllViews()
            // An empty table shows a single grey hint line instead of cards.
            if (rigs.isEmpty()) {
                container.addView(TextView(requireContext()).apply {
                    text = getString(R.string.shore_no_rigs)
                    setTextColor(resources.getColor(R.color.text_gray, null))
                    textSize = 13f
                })
            } else {
                rigs.forEach { rig ->
                    val card = layoutInflater.inflate(R.layout.item_hub_my_note, container, false)
                    card.findViewById<TextView>(R.id.title).text =
                        "${rig.targetFish} · ${rig.mainLine}"
                    card.findViewById<TextView>(R.id.body).text =
                        "子线 ${rig.subLine} · 钩 ${rig.hook} · 坠 ${rig.sinker}\n${rig.note}"
                    // Each delete listener captures its own rig and root, removes that row by id,
                    // then rebuilds the whole list.
                    card.findViewById<View>(R.id.btn_delete).setOnClickListener {
                        lifecycleScope.launch {
                            val dao = requireContext().journalRepository().rigSetupDao()
                            dao.delete(rig.id)
                            refreshMyRigs(root)
                        }
                    }
                    container.addView(card)
                }
            }
        }
    }

    private fun showAddRig() {
        val ctx = requireContext()
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so the dialog's margins vary with screen density.
            setPadding(48, 24, 48, 0)
        }

        val mainLine = createField(ctx, "主线")
        val subLine = createField(ctx, "子线")
        val hook = createField(ctx, "钩型")
        val sinker = createField(ctx, "坠重")
        val targetFish = createField(ctx, "目标鱼")
        val note = createField(ctx, "备注").apply { minLines = 2 }

        listOf(mainLine, subLine, hook, sinker, targetFish, note).forEach { container.addView(it) }

        AlertDialog.Builder(ctx)
            .setTitle(R.string.shore_add_rig)
            .setView(container)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                if (mainLine.text.isBlank()) {
                    Toast.makeText(ctx, R.string.shore_rig_main_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                lifecycleScope.launch {
                    val dao = requireContext().journalRepository().rigSetupDao()
                    dao.insert(RigSetupEntity(
                        mainLine = mainLine.text.toString().trim(),
                        subLine = subLine.text.toString().trim(),
                        hook = hook.text.toString().trim(),
                        sinker = sinker.text.toString().trim(),
                        targetFish = targetFish.text.toString().trim().ifEmpty { "—" },
                        note = note.text.toString().trim(),
                    ))
                    view?.let { refreshMyRigs(it) }
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun createField(ctx: Context, hint: String): EditText {
        // The label shows only as a hint, so it vanishes once the field has text.
        return EditText(ctx).apply { this.hint = hint }
    }
}
