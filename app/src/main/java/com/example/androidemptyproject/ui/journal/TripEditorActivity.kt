/*
 * Provides a two-tab editor for creating or changing one fishing trip and its catch rows, and
 * stores them through journalRepository. onCreate builds the views and fills the fixed dropdowns.
 * It then starts a coroutine that loads spots and bait recipes, and only after that loads an
 * existing trip, so the stored ids can be matched against those lists. The selected spot and
 * recipe are kept as indices into the entity lists, not into the dropdown labels. save() reads
 * every field and catch row back from the views into a TripEntity and CatchEntity list, then hands
 * them to saveTrip and finishes.
 */
package com.example.androidemptyproject.ui.journal

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.BaitRecipeEntity
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

class TripEditorActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_TRIP_ID = "trip_id"
        private const val EXTRA_SPECIES = "species"
        private const val EXTRA_SPOT_ID = "spot_id"

        /**
         * Builds the launch intent. A tripId of 0 opens an empty editor, and a positive id loads
         * that trip. A positive spotId preselects that spot if it is found in the stored list.
         * presetSpecies, when given, prefills the species of every catch row added from the
         * button.
         */
        fun intent(
            context: Context,
            tripId: Long = 0,
            presetSpecies: String? = null,
            spotId: Long = 0,
        ): Intent {
            return Intent(context, TripEditorActivity::class.java).apply {
                putExtra(EXTRA_TRIP_ID, tripId)
                putExtra(EXTRA_SPECIES, presetSpecies)
                putExtra(EXTRA_SPOT_ID, spotId)
            }
        }
    }

    private lateinit var catchesContainer: LinearLayout
    private lateinit var editorRoot: View
    private lateinit var spotPicker: MaterialAutoCompleteTextView
    private lateinit var periodPicker: MaterialAutoCompleteTextView
    private lateinit var baitRecipePicker: MaterialAutoCompleteTextView
    private lateinit var weatherPicker: MaterialAutoCompleteTextView
    private lateinit var tidePicker: MaterialAutoCompleteTextView
    private lateinit var windPicker: MaterialAutoCompleteTextView
    private lateinit var bitePicker: MaterialAutoCompleteTextView
    private lateinit var tripDateField: TextInputEditText
    private lateinit var tabLayout: TabLayout
    private lateinit var pageSpot: View
    private lateinit var pageCatch: View
    private lateinit var catchSummary: TextView

    /**
     * In each list the last entry is the unset choice ("未标注" or "未填"). parseBiteScore and
     * setFieldOrDefault rely on these positions.
     */
    private val periods = listOf("清晨", "白天", "午后", "傍晚", "夜间", "未标注")
    private val weathers = listOf("晴", "阴", "雨", "风", "未填")
    private val tides = listOf("涨潮", "落潮", "平潮", "未填")
    private val winds = listOf("微风", "和风", "大风", "未填")
    private val bites = listOf("1 星", "2 星", "3 星", "4 星", "5 星", "未评")

    /**
     * Uses the device's default locale, so only the digits of the date field depend on the locale,
     * not their order.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private var tripId = 0L
    private var spots: List<SpotEntity> = emptyList()
    private var spotLabels: List<String> = emptyList()
    /**
     * Index into spots, not spotLabels; -1 means no spot is chosen, and save() then stores a null
     * spotId.
     */
    private var selectedSpotIndex = -1
    private var baitRecipes: List<BaitRecipeEntity> = emptyList()
    private var baitLabels: List<String> = emptyList()
    private var selectedBaitRecipeIndex = -1
    /**
     * Starts at the current time and is replaced either by pickDate or by the loaded trip's
     * dateMillis.
     */
    private var tripDateMillis = System.currentTimeMillis()
    /**
     * Set on the first save and never cleared, because the activity finishes once saving is done.
     */
    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = "记出钓"
            setNavigationOnClickListener { finish() }
        }

        val content = findViewById<ViewGroup>(R.id.content)
        editorRoot = layoutInflater.inflate(R.layout.activity_trip_editor, content, false)
        content.addView(editorRoot)

        catchesContainer = editorRoot.findViewById(R.id.catches_container)
        spotPicker = editorRoot.findViewById(R.id.spot_picker)
        periodPicker = editorRoot.findViewById(R.id.period)
        baitRecipePicker = editorRoot.findViewById(R.id.bait_recipe_picker)
        weatherPicker = editorRoot.findViewById(R.id.weather)
        tidePicker = editorRoot.findViewById(R.id.tide)
        windPicker = editorRoot.findViewById(R.id.wind)
        bitePicker = editorRoot.findViewById(R.id.bite)
        tripDateField = editorRoot.findViewById(R.id.trip_date)
        tabLayout = editorRoot.findViewById(R.id.trip_tabs)
        pageSpot = editorRoot.findViewById(R.id.page_spot)
        pageCatch = editorRoot.findViewById(R.id.page_catch)
        catchSummary = editorRoot.findViewById(R.id.catch_summary)

        setupTabs()
        // Period defaults to its first entry, while weather, tide, wind and bite default to their
        // trailing unset entry.
        setupDropdown(periodPicker, periods, 0)
        setupDropdown(weatherPicker, weathers, weathers.lastIndex)
        setupDropdown(tidePicker, tides, tides.lastIndex)
        setupDropdown(windPicker, winds, winds.lastIndex)
        setupDropdown(bitePicker, bites, bites.lastIndex)
        refreshDateField()
        tripDateField.setOnClickListener { pickDate() }

        val presetSpecies = intent.getStringExtra(EXTRA_SPECIES)
        tripId = intent.getLongExtra(EXTRA_TRIP_ID, 0)
        val presetSpotId = intent.getLongExtra(EXTRA_SPOT_ID, 0)

        editorRoot.findViewById<MaterialButton>(R.id.btn_add_catch).setOnClickListener {
            addCatchRow(species = presetSpecies)
        }

        // Gives the editor one blank row to start with; loadTrip clears it and rebuilds the rows
        // for an existing trip.
        addCatchRow(species = presetSpecies)
        refreshCatchSummary()

        editorRoot.findViewById<MaterialButton>(R.id.btn_save_ended).setOnClickListener {
            save(status = "ended")
        }
        editorRoot.findViewById<MaterialButton>(R.id.btn_save_draft).setOnClickListener {
            save(status = "draft")
        }

        // Until this coroutine fills spots and baitRecipes, both lists are empty, so a save made
        // earlier stores no spot id and no recipe id.
        lifecycleScope.launch {
            val repo = journalRepository()
            spots = repo.getSpots()
            // Label 0 is the "none" entry, so list positions are one ahead of entity indices.
            spotLabels = listOf("不选已有钓点") + spots.map { it.name }
            setupDropdown(spotPicker, spotLabels, 0)
            // Maps the dropdown position back to an entity index. Position 0 gives -1 (none), and
            // position 3 gives spots[2].
            spotPicker.setOnItemClickListener { _, _, position, _ ->
                selectedSpotIndex = position - 1
            }
            // If the preset id is not among the loaded spots, the picker keeps the "none" label
            // and selectedSpotIndex stays -1.
            if (presetSpotId > 0) {
                val index = spots.indexOfFirst { it.id == presetSpotId }
                if (index >= 0) {
                    selectedSpotIndex = index
                    spotPicker.setText(spotLabels[index + 1], false)
                }
            }

            baitRecipes = repo.getBaitRecipes()
            baitLabels = listOf(getString(R.string.trip_bait_recipe_none)) + baitRecipes.map { it.name }
            setupDropdown(baitRecipePicker, baitLabels, 0)
            baitRecipePicker.setOnItemClickListener { _, _, position, _ ->
                selectedBaitRecipeIndex = position - 1
            }

            // A new trip opens on the catch tab; an existing trip is loaded first and then shown
            // on the spot tab.
            if (tripId <= 0) {
                tabLayout.getTabAt(1)?.select()
                return@launch
            }
            loadTrip()
            tabLayout.getTabAt(0)?.select()
        }
    }

    /**
     * Page visibility is switched only through the selection listener, so tab 0 shows pageSpot and
     * any other tab shows pageCatch.
     */
    private fun setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setText(R.string.trip_tab_spot))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.trip_tab_catch))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val isSpot = tab.position == 0
                pageSpot.visibility = if (isSpot) View.VISIBLE else View.GONE
                pageCatch.visibility = if (isSpot) View.GONE else View.VISIBLE
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        // The first tab added becomes selected before the listener is attached, so the catch page
        // is hidden here by hand.
        pageCatch.visibility = View.GONE
    }

    /**
     * Opens the dialog at the date currently held in tripDateMillis.
     */
    private fun pickDate() {
        val cal = Calendar.getInstance()
        cal.timeInMillis = tripDateMillis
        DatePickerDialog(
            this,
            { _, year, month, day ->
                val chosen = Calendar.getInstance()
                // The dialog's zero-based month goes straight into Calendar, which is zero-based
                // too. The time is fixed at 12:00:00.000, so any two picks of the same day store
                // the same value.
                chosen.set(year, month, day, 12, 0, 0)
                chosen.set(Calendar.MILLISECOND, 0)
                tripDateMillis = chosen.timeInMillis
                refreshDateField()
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    private fun refreshDateField() {
        tripDateField.setText(dateFmt.format(tripDateMillis))
    }

    /**
     * Replaces the adapter and shows the default item without filtering the suggestion list. An
     * out-of-range default is clamped, for example 9 with six items shows index 5. An empty list
     * leaves the text as it was.
     */
    private fun setupDropdown(
        picker: MaterialAutoCompleteTextView,
        items: List<String>,
        defaultIndex: Int,
    ) {
        picker.setAdapter(ArrayAdapter(this, R.layout.item_dropdown, items))
        if (items.isNotEmpty()) {
            picker.setText(items[defaultIndex.coerceIn(items.indices)], false)
        }
    }

    /**
     * Depends on spots and baitRecipes having been loaded first, because stored ids are resolved
     * against them. If the repository finds no trip, every field keeps the defaults set in
     * onCreate.
     */
    private suspend fun loadTrip() {
        val detail = journalRepository().getTripWithCatches(tripId) ?: return
        tripDateMillis = detail.trip.dateMillis
        refreshDateField()
        editorRoot.findViewById<TextInputEditText>(R.id.spot_name)
            .setText(detail.trip.spotNameSnapshot)
        editorRoot.findViewById<TextInputEditText>(R.id.duration)
            .setText(if (detail.trip.durationMinutes > 0) detail.trip.durationMinutes.toString() else "")
        editorRoot.findViewById<TextInputEditText>(R.id.method).setText(detail.trip.method)
        editorRoot.findViewById<TextInputEditText>(R.id.bait).setText(detail.trip.bait)
        editorRoot.findViewById<TextInputEditText>(R.id.remark).setText(detail.trip.remark)
        // Tags are stored as one comma-joined string, and each chip is restored by a substring
        // check on it.
        editorRoot.findViewById<Chip>(R.id.tag_night).isChecked =
            detail.trip.tags.contains("night")
        editorRoot.findViewById<Chip>(R.id.tag_match).isChecked =
            detail.trip.tags.contains("match")

        // A period that is not in the list falls back to the first period, not to the unset entry.
        val periodIndex = periods.indexOf(detail.trip.timePeriod).coerceAtLeast(0)
        periodPicker.setText(periods[periodIndex], false)
        setFieldOrDefault(weatherPicker, weathers, detail.trip.weather)
        setFieldOrDefault(tidePicker, tides, detail.trip.tide)
        setFieldOrDefault(windPicker, winds, detail.trip.wind)
        // A stored score of 3 shows bites[2]; 0 or any value outside 1..5 shows the unset label.
        bitePicker.setText(
            if (detail.trip.biteScore in 1..5) bites[detail.trip.biteScore - 1] else bites.last(),
            false,
        )

        // A recipe id that is no longer among the loaded recipes leaves the picker on the "none"
        // label and the index at -1.
        detail.trip.baitRecipeId?.let { recipeId ->
            val index = baitRecipes.indexOfFirst { it.id == recipeId }
            if (index >= 0) {
                selectedBaitRecipeIndex = index
                baitRecipePicker.setText(baitLabels.getOrNull(index + 1) ?: "", false)
            }
        }

        detail.trip.spotId?.let { spotId ->
            val index = spots.indexOfFirst { it.id == spotId }
            if (index >= 0) {
                selectedSpotIndex = index
                spotPicker.setText(spotLabels.getOrNull(index + 1) ?: "", false)
            }
        }
        catchesContainer.removeAllViews()
        // An existing trip with no catches still gets one blank row. A null weight is shown as an
        // empty field.
        if (detail.catches.isEmpty()) addCatchRow() else detail.catches.forEach { catch ->
            addCatchRow(
                species = catch.species,
                count = catch.count.toString(),
                weight = catch.totalWeightKg?.toString().orEmpty(),
                released = catch.released,
            )
        }
        refreshCatchSummary()
    }

    /**
     * Blank values and values not in options both show the last, unset, option. For example, an
     * unknown stored weather shows "未填", and so does the empty string that save() writes for it.
     */
    private fun setFieldOrDefault(
        picker: MaterialAutoCompleteTextView,
        options: List<String>,
        value: String,
    ) {
        val resolved = value.ifBlank { options.last() }
        picker.setText(if (resolved in options) resolved else options.last(), false)
    }

    private fun addCatchRow(
        species: String? = null,
        count: String = "",
        weight: String = "",
        released: Boolean = false,
    ) {
        val row = LayoutInflater.from(this).inflate(
            R.layout.item_catch_editor,
            catchesContainer,
            false,
        )
        // The number is taken from childCount before the row is added, so the first row reads "收获
        // 1".
        row.findViewById<TextView>(R.id.catch_index).text =
            "收获 ${catchesContainer.childCount + 1}"
        row.findViewById<TextInputEditText>(R.id.species).setText(species.orEmpty())
        row.findViewById<TextInputEditText>(R.id.count).setText(count)
        row.findViewById<TextInputEditText>(R.id.weight).setText(weight)
        row.findViewById<SwitchMaterial>(R.id.released).isChecked = released

        // Only species and count edits trigger a refresh, because weight and the released switch
        // do not appear in the summary.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                refreshCatchSummary()
            }
        }
        row.findViewById<TextInputEditText>(R.id.species).addTextChangedListener(watcher)
        row.findViewById<TextInputEditText>(R.id.count).addTextChangedListener(watcher)

        catchesContainer.addView(row)
        refreshCatchSummary()
    }

    /**
     * Counts only rows whose trimmed species is non-blank and sums their counts, treating
     * non-numeric counts as 0. For example, rows (A,"3"), (B,""), ("","5") give 2 species rows and
     * 3 fish.
     */
    private fun refreshCatchSummary() {
        var speciesRows = 0
        var totalFish = 0
        for (i in 0 until catchesContainer.childCount) {
            val row = catchesContainer.getChildAt(i)
            val species = row.findViewById<TextInputEditText>(R.id.species).text?.toString()?.trim().orEmpty()
            if (species.isNotBlank()) {
                speciesRows++
                totalFish += row.findViewById<TextInputEditText>(R.id.count).text?.toString()?.toIntOrNull() ?: 0
            }
        }
        catchSummary.text = if (speciesRows == 0) {
            getString(R.string.trip_catch_summary_empty)
        } else {
            getString(R.string.trip_catch_summary_format, speciesRows, totalFish)
        }
        // The fish total is added to the catch tab title only when it is above zero, and the plain
        // title is restored otherwise.
        tabLayout.getTabAt(1)?.text = if (totalFish > 0) {
            getString(R.string.trip_tab_catch) + " · ${totalFish}尾"
        } else {
            getString(R.string.trip_tab_catch)
        }
    }

    /**
     * Maps a label's position to a score. "4 星" is at index 3 and gives 4. The unset label (index
     * 5), or text not in the list (-1), gives 0.
     */
    private fun parseBiteScore(label: String?): Int {
        val idx = bites.indexOf(label.orEmpty())
        return if (idx in 0 until 5) idx + 1 else 0
    }

    private fun save(status: String) {
        // A second tap while the first save runs would store the new trip again.
        if (saving) return
        saving = true
        // A blank or non-numeric duration is stored as 0.
        val duration = editorRoot.findViewById<TextInputEditText>(R.id.duration)
            .text.toString().toIntOrNull() ?: 0
        // Typed spot text wins. Only when it is blank is the selected spot's name used, and with
        // no selection the name is empty.
        val spotName = editorRoot.findViewById<TextInputEditText>(R.id.spot_name)
            .text.toString().trim().ifBlank {
                spots.getOrNull(selectedSpotIndex)?.name.orEmpty()
            }
        val spotId = spots.getOrNull(selectedSpotIndex)?.id
        val tags = buildList {
            if (editorRoot.findViewById<Chip>(R.id.tag_night).isChecked) add("night")
            if (editorRoot.findViewById<Chip>(R.id.tag_match).isChecked) add("match")
        }.joinToString(",")

        // The period is never stored empty; missing text becomes the unset label.
        val timePeriod = periodPicker.text?.toString()?.ifBlank { "未标注" } ?: "未标注"
        // A value ending in "未填" is stored as an empty string, which loadTrip turns back into the
        // unset label.
        val weather = weatherPicker.text?.toString()?.takeUnless { it.endsWith("未填") }.orEmpty()
        val tide = tidePicker.text?.toString()?.takeUnless { it.endsWith("未填") }.orEmpty()
        val wind = windPicker.text?.toString()?.takeUnless { it.endsWith("未填") }.orEmpty()

        // Rows with a blank species are dropped. A blank or non-numeric count is saved as 1,
        // unlike the summary, which counts it as 0. A non-numeric weight is saved as null.
        val catchEntities = buildList {
            for (i in 0 until catchesContainer.childCount) {
                val row = catchesContainer.getChildAt(i)
                val species = row.findViewById<TextInputEditText>(R.id.species).text.toString().trim()
                if (species.isBlank()) continue
                add(
                    CatchEntity(
                        tripId = 0L,
                        species = species,
                        count = row.findViewById<TextInputEditText>(R.id.count).text.toString()
                            .toIntOrNull() ?: 1,
                        totalWeightKg = row.findViewById<TextInputEditText>(R.id.weight).text.toString()
                            .toDoubleOrNull(),
                        released = row.findViewById<SwitchMaterial>(R.id.released).isChecked,
                    ),
                )
            }
        }

        // The id is the tripId from the intent, so a new trip carries 0 and an edited one keeps
        // its own id.
        val trip = TripEntity(
            id = tripId,
            dateMillis = tripDateMillis,
            durationMinutes = duration,
            spotId = spotId,
            spotNameSnapshot = spotName,
            method = editorRoot.findViewById<TextInputEditText>(R.id.method).text.toString(),
            bait = editorRoot.findViewById<TextInputEditText>(R.id.bait).text.toString(),
            remark = editorRoot.findViewById<TextInputEditText>(R.id.remark).text.toString(),
            tags = tags,
            status = status,
            timePeriod = timePeriod,
            baitRecipeId = baitRecipes.getOrNull(selectedBaitRecipeIndex)?.id,
            weather = weather,
            tide = tide,
            wind = wind,
            biteScore = parseBiteScore(bitePicker.text?.toString()),
        )

        // The toast and finish() run only after saveTrip returns inside lifecycleScope.
        lifecycleScope.launch {
            journalRepository().saveTrip(trip, catchEntities)
            Toast.makeText(this@TripEditorActivity, "已保存", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
