/*
 * Shows the stored decision reviews as three sections grouped by verdict, or an empty panel whose
 * button opens MainActivity on the home tab. The view is set up once in onViewCreated, and
 * bindList rebuilds the list then and again on every onResume. This means a row edited in
 * ReviewDetailActivity shows its new state when the user comes back. Each row carries its id into
 * the detail screen.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.DecisionReviewStore
import com.example.androidemptyproject.data.local.ReviewRow
import com.example.androidemptyproject.ui.review.ReviewDetailActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReviewFragment : Fragment() {
    /**
     * Month-day plus 24-hour time with no year, in the device's default time zone.
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_review, container, false)

    /**
     * Runs after onViewCreated, so the first display binds the list twice; removeAllViews in
     * bindList keeps that from duplicating rows.
     */
    override fun onResume() {
        super.onResume()
        view?.let { bindList(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_log)
        TabVisuals.setupEmptyInset(
            view.findViewById(R.id.empty_review),
            R.drawable.img_empty_review,
            getString(R.string.empty_review_title),
            getString(R.string.empty_review_message),
            getString(R.string.empty_review_primary),
        ) {
            startActivity(
                Intent(requireContext(), MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_TAB, R.id.tab_home),
            )
        }
        // Runs after setupEmptyInset has configured the panel; the ?. skips it when the panel has
        // no illustration child.
        view.findViewById<View>(R.id.empty_review)
            .findViewById<View>(R.id.empty_illustration)
            ?.visibility = View.GONE
        bindList(view)
    }

    private fun bindList(view: View) {
        val empty = view.findViewById<View>(R.id.empty_review)
        val scroll = view.findViewById<View>(R.id.review_scroll)
        val host = view.findViewById<LinearLayout>(R.id.section_host)
        val rows = DecisionReviewStore.reviews(requireContext())
        val hasData = rows.isNotEmpty()
        // Exactly one of the empty panel and the scroll view is visible. When there is no data,
        // the method returns before clearing host, so old rows stay attached but hidden.
        empty.visibility = if (hasData) View.GONE else View.VISIBLE
        scroll.visibility = if (hasData) View.VISIBLE else View.GONE
        if (!hasData) return

        // Clearing is required because this method runs on every resume; without it, each return
        // to the tab would append another copy of the sections.
        host.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())

        // Always adds the header. An empty group gets a no-data line instead of rows, with 12dp of
        // bottom padding converted to pixels (density 2.0 gives 24 px).
        fun addSection(title: String, items: List<ReviewRow>) {
            val header = inflater.inflate(R.layout.item_review_section_header, host, false) as TextView
            header.text = title
            host.addView(header)
            if (items.isEmpty()) {
                val empty = TextView(requireContext()).apply {
                    text = getString(R.string.chart_no_data)
                    setTextColor(resources.getColor(R.color.text_secondary, null))
                    textSize = 13f
                    setPadding(0, 0, 0, (12 * resources.displayMetrics.density).toInt())
                }
                host.addView(empty)
                return
            }
            for (row in items) {
                host.addView(inflateRow(inflater, host, row))
            }
        }

        // KEEP and USE share the first section. A verdict outside the four constants matches no
        // filter and is never shown. Each filter keeps the store's order.
        addSection(
            getString(R.string.review_section_keep),
            rows.filter { it.verdict == ReviewRow.VERDICT_KEEP || it.verdict == ReviewRow.VERDICT_USE },
        )
        addSection(
            getString(R.string.review_section_overturn),
            rows.filter { it.verdict == ReviewRow.VERDICT_OVERTURN },
        )
        addSection(
            getString(R.string.review_section_pending),
            rows.filter { it.verdict == ReviewRow.VERDICT_PENDING },
        )
    }

    private fun inflateRow(
        inflater: LayoutInflater,
        parent: ViewGroup,
        row: ReviewRow,
    ): View {
        val item = inflater.inflate(R.layout.item_review_row, parent, false)
        item.findViewById<TextView>(R.id.tv_scenario).text = row.scenario
        item.findViewById<TextView>(R.id.tv_choice).text =
            "${fmt.format(Date(row.timestamp))} · ${row.choice}"
        item.findViewById<TextView>(R.id.tv_pitfall).text =
            getString(R.string.review_pitfall_fmt, row.pitfall)
        item.findViewById<TextView>(R.id.tv_next).text =
            getString(R.string.review_next_fmt, row.nextFix)
        // Set only if the row layout has a tap-hint view.
        item.findViewById<TextView>(R.id.tv_tap_hint)?.text = getString(R.string.review_tap_edit)
        item.setOnClickListener {
            startActivity(ReviewDetailActivity.intent(requireContext(), row.id))
        }
        return item
    }
}
