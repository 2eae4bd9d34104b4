/*
 * Splits HTML article content into a lead and `<h3>` sections, then fills a container with one
 * inflated row per section. bind calls split, chooses between the plain fallback view and the row
 * list, and turns every HTML piece into plain text through plain. The container is rebuilt from
 * scratch on each call.
 */
package com.example.androidemptyproject.util

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.example.androidemptyproject.R

/** Lays out an article's `<h3>` sections as numbered item_article_section rows. */
object ArticleSectionBinder {

    /**
     * Group 1 is the heading text, which cannot contain tags because of `[^<]+`. Group 2 is the
     * body up to the next `<h3>` or the end. `[\s\S]` lets the body span newlines, and the lazy
     * quantifier stops it at the first following heading.
     */
    private val headingRegex = Regex("<h3>([^<]+)</h3>([\\s\\S]*?)(?=<h3>|$)", RegexOption.IGNORE_CASE)

    /** Title and body of each section, in order; the text before the first heading is the lead. */
    fun split(content: String): Pair<String, List<Pair<String, String>>> {
        // When there is no `<h3>` this falls back to content.length, so the lead is the whole
        // string. For example, "Intro<h3>A</h3>x" gives the lead "Intro" and the sections [("A",
        // "x")].
        val first = Regex("<h3>", RegexOption.IGNORE_CASE).find(content)?.range?.first ?: content.length
        val sections = headingRegex.findAll(content).map { it.groupValues[1].trim() to it.groupValues[2] }.toList()
        return content.substring(0, first) to sections
    }

    /**
     * With no sections the whole content goes to [fallback]; otherwise the fallback shows only
     * the lead text, and is hidden when there is none. [compact] keeps each body to three lines.
     */
    fun bind(container: LinearLayout, inflater: LayoutInflater, content: String, fallback: TextView, compact: Boolean) {
        // Cleared first so that binding again into the same container does not stack rows from an
        // earlier article.
        container.removeAllViews()
        val (lead, sections) = split(content)
        if (sections.isEmpty()) {
            container.visibility = View.GONE
            fallback.visibility = View.VISIBLE
            fallback.text = plain(content)
            return
        }
        container.visibility = View.VISIBLE
        fallback.visibility = if (lead.isBlank()) View.GONE else View.VISIBLE
        fallback.text = plain(lead)
        sections.forEachIndexed { i, (title, body) ->
            val row = inflater.inflate(R.layout.item_article_section, container, false)
            // One-based and zero-padded: the third section is labelled "03".
            row.findViewById<TextView>(R.id.section_index).text = "%02d".format(i + 1)
            row.findViewById<TextView>(R.id.section_title).text = title
            row.findViewById<TextView>(R.id.section_body).apply {
                text = plain(body)
                if (compact) maxLines = 3
            }
            container.addView(row)
        }
    }

    /**
     * Strips tags and decodes entities, then trims the whitespace that block tags leave at the
     * edges.
     */
    private fun plain(html: String): String =
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()
}
