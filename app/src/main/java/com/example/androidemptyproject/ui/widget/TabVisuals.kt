/*
 * Offers stateless helpers that push images, text and click handlers into views found by fixed ids
 * under a given root view, so tab screens fill their backgrounds, banners and empty-state panels
 * the same way. Most image and text lookups use safe calls, so a missing view is skipped. The chip
 * group and the empty-state button views are dereferenced directly and must exist. The overloads
 * that take resource ids resolve their strings through the root's context and delegate to the
 * CharSequence versions.
 */
package com.example.androidemptyproject.ui.widget

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.example.androidemptyproject.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

object TabVisuals {

    /**
     * Does nothing if the root has no tab_bg image view.
     */
    fun bindBackground(root: View, bgRes: Int) {
        root.findViewById<ImageView>(R.id.tab_bg)?.setImageResource(bgRes)
    }

    fun bindBanner(
        bannerRoot: View,
        imageRes: Int,
        title: CharSequence,
        subtitle: CharSequence,
        hero: Boolean = false,
    ) {
        // When no banner card is found, the root itself stands in, so a hero height is applied to
        // the root.
        val card = bannerRoot.findViewById<MaterialCardView>(R.id.tab_banner_card) ?: bannerRoot
        if (hero) {
            val heroHeight = bannerRoot.resources.getDimensionPixelSize(R.dimen.tab_banner_height_hero)
            // The layout params are reassigned rather than only mutated, so the view picks up the
            // new height. Non-hero calls never reset the height, so a banner bound once as hero
            // stays tall.
            card.layoutParams = card.layoutParams.apply { height = heroHeight }
        }
        bannerRoot.findViewById<ImageView>(R.id.banner_image)?.setImageResource(imageRes)
        bannerRoot.findViewById<TextView>(R.id.banner_title)?.text = title
        bannerRoot.findViewById<TextView>(R.id.banner_subtitle)?.text = subtitle
    }

    fun bindBanner(
        bannerRoot: View,
        imageRes: Int,
        titleRes: Int,
        subtitleRes: Int,
        hero: Boolean = false,
    ) {
        bindBanner(
            bannerRoot,
            imageRes,
            bannerRoot.context.getString(titleRes),
            bannerRoot.context.getString(subtitleRes),
            hero,
        )
    }

    fun bindImmersiveBanner(
        bannerRoot: View,
        imageRes: Int,
        titleRes: Int,
        subtitleRes: Int,
    ) {
        bindImmersiveBanner(
            bannerRoot,
            imageRes,
            bannerRoot.context.getString(titleRes),
            bannerRoot.context.getString(subtitleRes),
        )
    }

    /**
     * Fills the same image and text views as bindBanner but never touches the card or its height.
     */
    fun bindImmersiveBanner(
        bannerRoot: View,
        imageRes: Int,
        title: CharSequence,
        subtitle: CharSequence,
    ) {
        bannerRoot.findViewById<ImageView>(R.id.banner_image)?.setImageResource(imageRes)
        bannerRoot.findViewById<TextView>(R.id.banner_title)?.text = title
        bannerRoot.findViewById<TextView>(R.id.banner_subtitle)?.text = subtitle
    }

    /**
     * Cancels the fragment container's padding with matching negative margins so the hero view
     * reaches the container's edges. For example, a paddingTop of 24px gives a topMargin of -24.
     * Returns without change if the container is absent or the hero's params are not margin
     * params.
     */
    fun applyImmersiveBreakout(activity: FragmentActivity, hero: View) {
        val container = activity.findViewById<View>(R.id.fragment_container) ?: return
        val lp = hero.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        lp.topMargin = -container.paddingTop
        lp.marginStart = -container.paddingLeft
        lp.marginEnd = -container.paddingRight
        // The params are written back so the new margins are applied.
        hero.layoutParams = lp
    }

    fun setupEmptyState(
        root: View,
        @DrawableRes illustrationRes: Int,
        title: String,
        message: String,
        chipLabels: List<String>,
        primaryText: String? = null,
        secondaryText: String? = null,
        onPrimary: (() -> Unit)? = null,
        onSecondary: (() -> Unit)? = null,
    ) {
        root.findViewById<ImageView>(R.id.empty_illustration)?.setImageResource(illustrationRes)
        root.findViewById<TextView>(R.id.empty_title)?.text = title
        root.findViewById<TextView>(R.id.empty_message)?.text = message

        val chips = root.findViewById<ChipGroup>(R.id.empty_chips)
        // Old chips are cleared first, so calling this again on the same root replaces the labels
        // instead of appending them. An empty list leaves no chips.
        chips.removeAllViews()
        chipLabels.forEach { label ->
            val chip = Chip(root.context).apply {
                text = label
                // These chips only display a label and do not react to taps.
                isClickable = false
                isCheckable = false
                chipBackgroundColor = ContextCompat.getColorStateList(root.context, R.color.card_background)
                setTextColor(ContextCompat.getColor(root.context, R.color.text_primary))
            }
            chips.addView(chip)
        }

        // A null label hides the button. A listener is installed even when onPrimary is null, and
        // a tap then does nothing.
        root.findViewById<TextView>(R.id.empty_primary).apply {
            if (primaryText != null) {
                visibility = View.VISIBLE
                text = primaryText
                setOnClickListener { onPrimary?.invoke() }
            } else {
                visibility = View.GONE
            }
        }
        root.findViewById<TextView>(R.id.empty_secondary).apply {
            if (secondaryText != null) {
                visibility = View.VISIBLE
                text = secondaryText
                setOnClickListener { onSecondary?.invoke() }
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * Like setupEmptyState, but without chips or a secondary action. Only empty_primary must exist
     * among the views it dereferences directly.
     */
    fun setupEmptyInset(
        root: View,
        @DrawableRes illustrationRes: Int,
        title: String,
        message: String,
        primaryText: String? = null,
        onPrimary: (() -> Unit)? = null,
    ) {
        root.findViewById<ImageView>(R.id.empty_illustration)?.setImageResource(illustrationRes)
        root.findViewById<TextView>(R.id.empty_title)?.text = title
        root.findViewById<TextView>(R.id.empty_message)?.text = message
        root.findViewById<TextView>(R.id.empty_primary).apply {
            if (primaryText != null) {
                visibility = View.VISIBLE
                text = primaryText
                setOnClickListener { onPrimary?.invoke() }
            } else {
                visibility = View.GONE
            }
        }
    }

}
