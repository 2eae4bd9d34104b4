/*
 * Shows a tide-phase reference list read from a bundled JSON asset, and lets the user keep, add
 * and delete personal notes tied to those phases. onViewCreated parses the asset once, fills the
 * mnemonic rows and stores the phase titles. The add-note dialog later offers those titles in its
 * spinner and saves the chosen one as the note's phase. Notes come from a DAO obtained through
 * journalRepository, and every insert or delete calls refreshNotes again, so the list is always
 * rebuilt from storage instead of patched in place.
 */
package com.example.androidemptyproject.ui.shore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.TideNoteEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import org.json.JSONObject

class ShoreTideTabFragment : Fragment() {

    /**
     * Empty until onViewCreated fills it, so a dialog opened before that would show an empty
     * spinner and save the dash fallback.
     */
    private var phaseTitles: List<String> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_shore_tide_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing disclaimer, phases, title or mnemonic key makes the JSONObject getters throw,
        // so the asset must supply all four.
        val text = requireContext().assets.open("tide_mnemonics.json").reader().use { it.readText() }
        val json = JSONObject(text)
        view.findViewById<TextView>(R.id.disclaimer).text = json.getString("disclaimer")
        val mnemoCont = view.findViewById<LinearLayout>(R.id.mnemonic_container)
        mnemoCont.removeAllViews()
        val arr = json.getJSONArray("phases")
        val titles = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            titles.add(o.getString("title"))
            // Reuses the preset row layout, hiding its detail and save views so only the title and
            // mnemonic remain visible.
            val item = layoutInflater.inflate(R.layout.item_hub_preset, mnemoCont, false)
            item.findViewById<TextView>(R.id.title).text = o.getString("title")
            item.findViewById<TextView>(R.id.period).text = o.getString("mnemonic")
            item.findViewById<TextView>(R.id.detail).visibility = View.GONE
            item.findViewById<TextView>(R.id.btn_save).visibility = View.GONE
            mnemoCont.addView(item)
        }
        phaseTitles = titles

        view.findViewById<MaterialButton>(R.id.btn_add_note).setOnClickListener { showAddNote() }
        refreshNotes(view)
    }

    override fun onResume() {
        super.onResume()
        // On first display this runs right after onViewCreated, so notes load twice; later resumes
        // pick up changes made elsewhere.
        view?.let { refreshNotes(it) }
    }

    fun refreshNotes(root: View) {
        val container = root.findViewById<LinearLayout>(R.id.my_notes_container)
        // The DAO work runs in the fragment's lifecycleScope, so it is cancelled when the fragment
        // is destroyed.
        lifecycleScope.launch {
            val dao = journalRepository(requireContext()).tideNoteDao()
            val list = dao.getAll()
            // Cleared only once the notes are loaded, so overlapping refreshes don't stack duplicates
            container.removeAllViews()
            // An empty table gets a single gray placeholder line instead of rows, and the loop is
            // skipped.
            if (list.isEmpty()) {
                val t = TextView(requireContext())
                t.text = getString(R.string.shore_no_tide_notes)
                t.setTextColor(t.resources.getColor(R.color.text_gray, null))
                t.textSize = 13f
                container.addView(t)
                return@launch
            }
            for (e in list) {
                val v = layoutInflater.inflate(R.layout.item_hub_my_note, container, false)
                v.findViewById<TextView>(R.id.title).text = e.phase
                v.findViewById<TextView>(R.id.body).text = e.note
                // Each delete button captures its own note's id and the same root, then rebuilds
                // the whole list after the delete finishes.
                v.findViewById<View>(R.id.btn_delete).setOnClickListener {
                    lifecycleScope.launch {
                        val dao = journalRepository(requireContext()).tideNoteDao()
                        dao.delete(e.id)
                        refreshNotes(root)
                    }
                }
                container.addView(v)
            }
        }
    }

    private fun showAddNote() {
        val ctx = requireContext()
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val spinner = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, phaseTitles)
        }
        val input = EditText(ctx).apply {
            hint = getString(R.string.shore_tide_note_hint)
            minLines = 3
        }
        box.addView(spinner)
        box.addView(input)
        AlertDialog.Builder(ctx)
            .setTitle(R.string.shore_add_tide_note)
            .setView(box)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                // Falls back to a dash when no phase is selected
                val phase = phaseTitles.getOrElse(spinner.selectedItemPosition) { "\u2014" }
                val note = input.text.toString().trim()
                // The note is trimmed before this check, so whitespace-only input counts as empty
                // and nothing is inserted.
                if (note.isEmpty()) {
                    Toast.makeText(ctx, R.string.shore_note_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                lifecycleScope.launch {
                    val dao = journalRepository(requireContext()).tideNoteDao()
                    dao.insert(TideNoteEntity(phase = phase, note = note))
                    // The view can be gone by the time the insert completes, in which case no
                    // refresh runs here; the next onViewCreated or onResume reloads the list.
                    view?.let { refreshNotes(it) }
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
