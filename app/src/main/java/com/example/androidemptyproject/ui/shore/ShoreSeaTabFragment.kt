/*
 * Lists sea-condition notes from the journal repository's sea note DAO as inflated rows, and lets
 * the user add or delete them. onViewCreated wires the add button and does a first refresh, and
 * onResume refreshes again, so the first display queries twice. Adding goes through a dialog whose
 * three spinners index into fixed option lists, inserts a SeaNoteEntity in lifecycleScope, then
 * refreshes. Each row's delete button removes that note by id and refreshes the same root view.
 */
package com.example.androidemptyproject.ui.shore

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.SeaNoteEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class ShoreSeaTabFragment : Fragment() {

  /**
   * The spinner adapters are built from these same lists, so a selected position is always a valid
   * index back into them when the note is saved.
   */
  private val windOpts = listOf("微风", "和风", "强风", "无风")
  private val waveOpts = listOf("轻浪", "中浪", "大浪", "平静")
  private val visOpts = listOf("清澈", "一般", "浑浊", "有雾")

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_shore_sea_tab, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.findViewById<MaterialButton>(R.id.btn_add_sea).setOnClickListener { showAddSea() }
    refreshSea(view)
  }

  override fun onResume() {
    super.onResume()
    // view is null before onCreateView and after the view is destroyed; the let skips the refresh
    // then.
    view?.let { refreshSea(it) }
  }

  private fun refreshSea(root: View) {
    val container = root.findViewById<LinearLayout>(R.id.sea_notes_container)
    // The container is cleared right away, before the query runs, and again once the DAO returns,
    // so overlapping refreshes don't append duplicate rows.
    container.removeAllViews()
    lifecycleScope.launch {
      val notes = requireContext().journalRepository().seaNoteDao().getAll()
      container.removeAllViews()
      // With no notes, a single gray placeholder line replaces the list and the coroutine returns
      // early.
      if (notes.isEmpty()) {
        val empty = TextView(requireContext()).apply {
          text = getString(R.string.shore_no_sea_notes)
          setTextColor(resources.getColor(R.color.text_gray, null))
          textSize = 13f
        }
        container.addView(empty)
        return@launch
      }
      for (note in notes) {
        val item = layoutInflater.inflate(R.layout.item_hub_my_note, container, false)
        item.findViewById<TextView>(R.id.title).text = "风 ${note.wind} · 浪 ${note.wave} · 能见度 ${note.visibility}"
        // A blank remark is shown as a dash, so every row keeps a visible body line.
        item.findViewById<TextView>(R.id.body).text = note.remark.ifEmpty { "—" }
        item.findViewById<View>(R.id.btn_delete).setOnClickListener {
          lifecycleScope.launch {
            requireContext().journalRepository().seaNoteDao().delete(note.id)
            // The refresh reuses the root captured when the list was built, not the fragment's
            // current view.
            refreshSea(root)
          }
        }
        container.addView(item)
      }
    }
  }

  private fun showAddSea() {
    val ctx = requireContext()
    val layout = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      // These padding values are raw pixels, not dp, so the gap varies with screen density.
      setPadding(48, 24, 48, 0)
    }
    val windSpinner = makeSpinner(ctx, windOpts)
    val waveSpinner = makeSpinner(ctx, waveOpts)
    val visSpinner = makeSpinner(ctx, visOpts)
    val remark = EditText(ctx).apply {
      hint = getString(R.string.shore_sea_remark_hint)
      minLines = 2
    }
    layout.addView(windSpinner)
    layout.addView(waveSpinner)
    layout.addView(visSpinner)
    layout.addView(remark)

    AlertDialog.Builder(ctx)
      .setTitle(R.string.shore_add_sea_note)
      .setView(layout)
      .setPositiveButton(R.string.common_confirm) { _, _ ->
        lifecycleScope.launch {
          requireContext().journalRepository().seaNoteDao().insert(
            SeaNoteEntity(
              wind = windOpts[windSpinner.selectedItemPosition],
              wave = waveOpts[waveSpinner.selectedItemPosition],
              visibility = visOpts[visSpinner.selectedItemPosition],
              remark = remark.text.toString().trim(),
            ),
          )
          // The dialog can be confirmed after the view is gone, so the refresh runs only if a view
          // still exists.
          view?.let { refreshSea(it) }
        }
      }
      .setNegativeButton(R.string.common_cancel, null)
      .show()
  }

  private fun makeSpinner(ctx: Context, items: List<String>): Spinner {
    return Spinner(ctx).apply {
      // The dropdown item layout is also used for the closed spinner's display.
      adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, items)
    }
  }
}
