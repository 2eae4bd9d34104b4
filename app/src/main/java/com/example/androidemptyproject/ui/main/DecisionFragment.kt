/*
 * Shows a random encyclopedia article as a choice between two plans and lets the user pick plan A
 * or B. On save, it stores the pick and a matching review row in DecisionReviewStore, then opens
 * that review's detail screen. onViewCreated loads the repository, builds the article pool and
 * looks up the views. It then defines local helpers that close over those views, wires the
 * listeners and shows a first article. The fields current and selected carry the state between the
 * helpers and the listeners. onResume refreshes only the stats line.
 */
package com.example.androidemptyproject.ui.main

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.DecisionPick
import com.example.androidemptyproject.data.local.DecisionReviewStore
import com.example.androidemptyproject.data.local.ReviewRow
import com.example.androidemptyproject.encyclopedia.Article
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.review.ReviewDetailActivity
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.DecisionArticleParser
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlin.random.Random

class DecisionFragment : Fragment() {

    /**
     * Article on screen; null until the first showArticle call, and the save and read actions do
     * nothing while it is null.
     */
    private var current: Article? = null
    /**
     * Holds PICK_A, PICK_B or null; showArticle clears it, so a pick never carries over to the
     * next scenario.
     */
    private var selected: String? = null
    private var articlePool: List<Article> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_decision, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the filter below, which reads EncyclopediaRepository.articles.
        EncyclopediaRepository.load(requireContext())

        // Scenarios come from these categories; fall back to every article if none match.
        articlePool = EncyclopediaRepository.articles.filter {
            // The repository must hold at least one article, because the pool is indexed with
            // Random.nextInt(size), which throws when size is 0.
            it.categoryId in setOf("rumen", "jiqiao", "jingyan", "daquan")
        }.ifEmpty { EncyclopediaRepository.articles }

        val cover = view.findViewById<ImageView>(R.id.img_cover)
        val category = view.findViewById<TextView>(R.id.tv_category)
        val scenario = view.findViewById<TextView>(R.id.tv_scenario)
        val summary = view.findViewById<TextView>(R.id.tv_summary)
        val judgment = view.findViewById<TextView>(R.id.tv_judgment)
        val planA = view.findViewById<TextView>(R.id.tv_plan_a)
        val planB = view.findViewById<TextView>(R.id.tv_plan_b)
        val onsite = view.findViewById<TextView>(R.id.tv_onsite)
        val lastPick = view.findViewById<TextView>(R.id.tv_last_pick)
        val compareStrip = view.findViewById<TextView>(R.id.tv_compare_strip)
        val cardA = view.findViewById<MaterialCardView>(R.id.card_plan_a)
        val cardB = view.findViewById<MaterialCardView>(R.id.card_plan_b)
        val save = view.findViewById<MaterialButton>(R.id.btn_save_pick)
        val adjust = view.findViewById<MaterialButton>(R.id.btn_toggle_adjust)
        val adjustPanel = view.findViewById<View>(R.id.panel_adjust)
        val next = view.findViewById<MaterialButton>(R.id.btn_next_scenario)
        val read = view.findViewById<MaterialButton>(R.id.btn_read_article)

        // Restyles both cards from selected. The chosen card gets a thick stroke in its own colour
        // (brand for A, warm for B) at full opacity. The other card gets a thin neutral stroke and
        // drops to 0.72 alpha. With no pick, both cards are thin, neutral and opaque.
        fun refreshSelectionUi() {
            val ctx = requireContext()
            val onColor = ContextCompat.getColor(ctx, R.color.brand_primary)
            val warmColor = ContextCompat.getColor(ctx, R.color.accent_warm)
            val neutral = ContextCompat.getColor(ctx, R.color.hairline_divider)
            val density = resources.displayMetrics.density
            // Converts dp to pixels, truncating and keeping a 2 px and 1 px minimum; at density
            // 1.5 this gives 3 and 1, and at density 0.75 it gives 2 and 1.
            val strokeBig = (2 * density).toInt().coerceAtLeast(2)
            val strokeSm = (1 * density).toInt().coerceAtLeast(1)
            when (selected) {
                PICK_A -> {
                    cardA.strokeWidth = strokeBig
                    cardA.setStrokeColor(onColor)
                    cardA.alpha = 1f
                    cardB.strokeWidth = strokeSm
                    cardB.setStrokeColor(neutral)
                    cardB.alpha = 0.72f
                    compareStrip.text = getString(
                        R.string.decision_compare_strip,
                        getString(R.string.decision_plan_a_short)
                    )
                }
                PICK_B -> {
                    cardB.strokeWidth = strokeBig
                    cardB.setStrokeColor(warmColor)
                    cardB.alpha = 1f
                    cardA.strokeWidth = strokeSm
                    cardA.setStrokeColor(neutral)
                    cardA.alpha = 0.72f
                    compareStrip.text = getString(
                        R.string.decision_compare_strip,
                        getString(R.string.decision_plan_b_short)
                    )
                }
                else -> {
                    cardA.strokeWidth = strokeSm
                    cardA.setStrokeColor(neutral)
                    cardA.alpha = 1f
                    cardB.strokeWidth = strokeSm
                    cardB.setStrokeColor(neutral)
                    cardB.alpha = 1f
                    compareStrip.text = getString(R.string.decision_compare_none)
                }
            }
        }

        // Treats the first entry returned by the store as the latest pick and formats its choice
        // label and title.
        fun bindLast() {
            val last = DecisionReviewStore.decisions(requireContext()).firstOrNull()
            if (last != null) {
                lastPick.text = getString(
                    R.string.decision_last_pick_fmt,
                    last.choice,
                    last.title
                )
            } else {
                lastPick.text = getString(R.string.decision_last_empty)
            }
        }

        // Sets current and clears selected before calling refreshSelectionUi, so both cards return
        // to the neutral state for the new scenario.
        fun showArticle(article: Article) {
            current = article
            selected = null
            category.text = article.category
            scenario.text = article.title
            summary.text = article.summary
            val plan = DecisionArticleParser.plansFromContent(article.content)
            // Any plan section the parser leaves blank falls back to a fixed string resource, so
            // no text view is left empty.
            judgment.text = plan.judgment.ifBlank { getString(R.string.decision_judgment_fallback) }
            planA.text = plan.planA.ifBlank { getString(R.string.decision_plan_a_fallback) }
            planB.text = plan.planB.ifBlank { getString(R.string.decision_plan_b_fallback) }
            onsite.text = plan.onsite.ifBlank { getString(R.string.decision_onsite_fallback) }
            loadCover(cover, article.cover)
            bindStats(view)
            bindLast()
            refreshSelectionUi()
        }

        // planName is the full plan label stored in the review row; choiceShort is the short label
        // stored in the decision pick and later shown by bindLast.
        fun pickChoice(planName: String, choiceShort: String) {
            val a = current ?: return
            // For example, article id "x1" at 1700000000000 ms gives "d_x1_1700000000000"; the
            // same id opens the review screen at the end of this method.
            val reviewId = "d_${a.id}_${System.currentTimeMillis()}"
            val plan = DecisionArticleParser.plansFromContent(a.content)
            // Takes the first non-blank line of the pitfalls text. "\n  \nStay calm\nMore" yields
            // "Stay calm", while all-blank text yields "" and then the placeholder.
            val pitfallLine = plan.pitfalls.lines().firstOrNull { it.isNotBlank() }.orEmpty()
            val pitfall = pitfallLine.ifBlank {
                getString(R.string.decision_review_pitfall_placeholder)
            }
            // The clock is read separately for the id, the pick and the review, so the three
            // timestamps can differ by a few milliseconds.
            DecisionReviewStore.addDecision(
                requireContext(),
                DecisionPick(
                    a.id,
                    a.title,
                    choiceShort,
                    System.currentTimeMillis()
                )
            )
            val nextFix = getString(R.string.decision_review_next_placeholder)
            DecisionReviewStore.addReview(
                requireContext(),
                ReviewRow(
                    reviewId,
                    a.title,
                    planName,
                    pitfall,
                    nextFix,
                    System.currentTimeMillis()
                )
            )
            // Only the last-pick line is refreshed here; the stats line updates in onResume when
            // the user returns from the review screen.
            bindLast()
            Toast.makeText(requireContext(), R.string.decision_saved_toast, Toast.LENGTH_SHORT).show()
            startActivity(ReviewDetailActivity.intent(requireContext(), reviewId))
        }

        cardA.setOnClickListener {
            selected = PICK_A
            refreshSelectionUi()
        }
        cardB.setOnClickListener {
            selected = PICK_B
            refreshSelectionUi()
        }
        save.setOnClickListener {
            // Saving requires a pick. A and B each map to a full plan name for the review and a
            // short choice label for the decision.
            when (selected) {
                PICK_A -> pickChoice(
                    getString(R.string.decision_plan_a),
                    getString(R.string.decision_choice_a_short)
                )
                PICK_B -> pickChoice(
                    getString(R.string.decision_plan_b),
                    getString(R.string.decision_choice_b_short)
                )
                else -> Toast.makeText(requireContext(), R.string.decision_pick_required, Toast.LENGTH_SHORT).show()
            }
        }
        adjust.setOnClickListener {
            // Toggles the panel between VISIBLE and GONE; any other visibility state becomes
            // VISIBLE.
            adjustPanel.visibility = if (adjustPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // Draws uniformly from the pool, so the same article can come up twice in a row.
        next.setOnClickListener { showArticle(articlePool[Random.nextInt(articlePool.size)]) }
        read.setOnClickListener {
            val a = current ?: return@setOnClickListener
            startActivity(ArticleDetailActivity.intent(requireContext(), a.id))
        }

        // Shows the first scenario only after every listener and helper is in place.
        showArticle(articlePool[Random.nextInt(articlePool.size)])
    }

    override fun onResume() {
        super.onResume()
        // view is null once the fragment's view is destroyed, so stats are refreshed only while a
        // view exists.
        view?.let { bindStats(it) }
    }

    /**
     * Shows the count of stored decisions next to the size of the review list in one formatted
     * line.
     */
    private fun bindStats(view: View) {
        val dc = DecisionReviewStore.decisionCount(requireContext())
        val stats = view.findViewById<TextView>(R.id.tv_stats)
        val rc = DecisionReviewStore.reviews(requireContext()).size
        stats.text = getString(R.string.decision_stats_fmt, dc, rc)
    }

    // Falls back to a placeholder drawable when the asset can't be opened or decoded.
    private fun loadCover(img: ImageView, cover: String) {
        // decodeStream returns null for data it can't decode, and checkNotNull turns that into an
        // exception so runCatching takes the fallback path; use closes the stream either way.
        runCatching {
            requireContext().assets.open(cover).use {
                img.setImageBitmap(checkNotNull(BitmapFactory.decodeStream(it)))
            }
        }.onFailure {
            img.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.bg_tab_wiki))
        }
    }

    companion object {
        /**
         * These are the only values other than null that selected takes, and the when blocks
         * switch on them.
         */
        private const val PICK_A = "a"
        private const val PICK_B = "b"
    }
}
