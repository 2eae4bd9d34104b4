/*
 * Pulls the h3-titled sections out of an HTML article and flattens the expected ones into short
 * plain text for a Plans record. splitSections maps each heading to the raw HTML after it, and
 * plansFromContent looks up fixed titles in that map. plain strips the markup, and a missing
 * section becomes an empty string.
 */
package com.example.androidemptyproject.util

import android.text.Html

object DecisionArticleParser {

    data class Plans(
        val judgment: String,
        val planA: String,
        val planB: String,
        val onsite: String,
        val pitfalls: String,
    )

    fun plansFromContent(html: String): Plans {
        val sections = splitSections(html)
        return Plans(
            judgment = plain(sections["鱼情判断"].orEmpty()),
            planA = plain(sections["方案A"].orEmpty()).ifBlank { plain(sections["方案 A"].orEmpty()) },
            planB = plain(sections["方案B"].orEmpty()).ifBlank { plain(sections["方案 B"].orEmpty()) },
            onsite = plain(sections["现场怎么选"].orEmpty()),
            pitfalls = plain(sections["常见翻车"].orEmpty()),
        )
    }

    private fun splitSections(html: String): Map<String, String> {
        val result = linkedMapOf<String, String>()
        // The lazy body stops at the next <h3> or at the end of input. A title containing a tag
        // will not match.
        val headingRegex = Regex("<h3>([^<]+)</h3>([\\s\\S]*?)(?=<h3>|$)", RegexOption.IGNORE_CASE)
        headingRegex.findAll(html).forEach { m ->
            val title = m.groupValues[1].trim()
            val body = m.groupValues[2]
            // A repeated title keeps the later body.
            result[title] = body
        }
        return result
    }

    private fun plain(fragment: String): String {
        if (fragment.isBlank()) return ""
        return Html.fromHtml(
            fragment
                .replace(Regex("<li>"), "· ")
                .replace(Regex("</li>"), "\n"),
            Html.FROM_HTML_MODE_LEGACY,
        ).toString()
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
            .take(280)
    }
}
