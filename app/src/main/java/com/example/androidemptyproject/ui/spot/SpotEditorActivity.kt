/*
 * Shows a form for creating or editing one SpotEntity, with the mode set by the id passed in the
 * intent extra: 0 means a new spot. For a positive id, onCreate loads the stored spot through
 * journalRepository in lifecycleScope and fills the fields. The save button reads the fields back
 * into a new SpotEntity that carries the same id, passes it to saveSpot and finishes once that
 * call returns. A change listener keeps the rating label in step with the slider.
 */
package com.example.androidemptyproject.ui.spot

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class SpotEditorActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ID = "id"
        /**
         * Builds the launch intent under the same extra key onCreate reads. The default of 0 opens
         * an empty form for a new spot.
         */
        fun intent(context: Context, spotId: Long = 0L): Intent =
            Intent(context, SpotEditorActivity::class.java).putExtra(EXTRA_ID, spotId)
    }

    /**
     * These are the dropdown options for the water field. The first entry is filled in when a
     * loaded spot has a blank water type.
     */
    private val waterTypes = listOf("江河水系", "湖泊", "水库", "池塘", "海钓", "其它")

    /**
     * Set once in onCreate and copied into the saved entity, so saving an edit keeps the id that
     * was loaded.
     */
    private var spotId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        spotId = intent.getLongExtra(EXTRA_ID, 0L)
        setContentView(R.layout.activity_simple_toolbar)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = if (spotId == 0L) "新增钓点" else "编辑钓点"
        toolbar.setNavigationOnClickListener { finish() }

        val container = findViewById<ViewGroup>(R.id.content)
        // The view is inflated with attachToRoot false and then added explicitly, so the form sits
        // inside the toolbar layout's content container.
        val form = layoutInflater.inflate(R.layout.activity_spot_editor, container, false)
        container.addView(form)

        val water = form.findViewById<MaterialAutoCompleteTextView>(R.id.water)
        water.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, waterTypes))

        val ratingSlider = form.findViewById<Slider>(R.id.rating_slider)
        val ratingLabel = form.findViewById<TextView>(R.id.rating_label)
        ratingSlider.addOnChangeListener { _, value, _ ->
            ratingLabel.text = "${value.toInt()} 分"
        }
        // The listener fires only on changes, so the label is filled once here for the slider's
        // starting value.
        ratingLabel.text = "${ratingSlider.value.toInt()} 分"

        // Only positive ids trigger a load, and a missing extra reads as 0. If getSpot returns
        // null, the form stays blank but keeps the id.
        if (spotId > 0L) {
            lifecycleScope.launch {
                val repo = journalRepository(this@SpotEditorActivity)
                repo.getSpot(spotId)?.let { spot ->
                    form.findViewById<TextInputEditText>(R.id.name).setText(spot.name)
                    // Passing false sets the text without filtering, so the dropdown does not pop
                    // open while the form is being filled.
                    water.setText(spot.waterType.ifBlank { waterTypes.first() }, false)
                    form.findViewById<TextInputEditText>(R.id.depth).setText(spot.depth)
                    form.findViewById<TextInputEditText>(R.id.bottom).setText(spot.bottom)
                    form.findViewById<TextInputEditText>(R.id.bait).setText(spot.bait)
                    form.findViewById<TextInputEditText>(R.id.season).setText(spot.season)
                    form.findViewById<TextInputEditText>(R.id.note).setText(spot.note)
                    // The stored rating is clamped before it reaches the slider. A stored 0
                    // becomes 1 and 7.5 becomes 5, and the label truncates, so 3.7 shows as 3.
                    val r = spot.rating.coerceIn(1f, 5f)
                    ratingSlider.value = r
                    ratingLabel.text = "${r.toInt()} 分"
                }
            }
        }

        form.findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            // Only the name is trimmed and required. The other fields are saved exactly as typed,
            // and the water type may be empty.
            val name = form.findViewById<TextInputEditText>(R.id.name).text.toString().trim()
            if (name.isBlank()) {
                Toast.makeText(this, "请填写钓点名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val spot = SpotEntity(
                id = spotId,
                name = name,
                waterType = water.text?.toString().orEmpty(),
                depth = form.findViewById<TextInputEditText>(R.id.depth).text.toString(),
                bottom = form.findViewById<TextInputEditText>(R.id.bottom).text.toString(),
                bait = form.findViewById<TextInputEditText>(R.id.bait).text.toString(),
                season = form.findViewById<TextInputEditText>(R.id.season).text.toString(),
                note = form.findViewById<TextInputEditText>(R.id.note).text.toString(),
                rating = ratingSlider.value,
            )
            // finish runs only after saveSpot returns. If the activity is destroyed first,
            // lifecycleScope cancels both steps.
            lifecycleScope.launch {
                journalRepository(this@SpotEditorActivity).saveSpot(spot)
                finish()
            }
        }
    }
}
