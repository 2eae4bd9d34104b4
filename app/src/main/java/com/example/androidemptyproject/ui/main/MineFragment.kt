/*
 * Shows the user's profile screen: nickname, bio, login state, four count tiles and a summary of
 * the latest bait experiment, plus tiles and links that open other screens. onViewCreated caches
 * the text views, labels the included tiles and wires every click listener. onResume then calls
 * refreshLoginState and refreshStats, so values reflect changes made in screens opened from here.
 * refreshStats reads profile text at once from JournalPrefs and loads counts from the journal
 * repository in a coroutine tied to the fragment lifecycle. Login goes through an activity-result
 * launcher whose callback updates the hint, and logout clears UserPrefs after a confirm dialog.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.BadgeCalculator
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.bait.GearChecklistActivity
import com.example.androidemptyproject.ui.experiment.BaitExperimentListActivity
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.mine.AboutActivity
import com.example.androidemptyproject.ui.mine.ArticleListActivity
import com.example.androidemptyproject.ui.mine.BadgeListActivity
import com.example.androidemptyproject.ui.mine.EditProfileBottomSheet
import com.example.androidemptyproject.ui.mine.FaqActivity
import com.example.androidemptyproject.ui.shore.ShoreJournalActivity
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.util.JournalPrefs
import com.example.androidemptyproject.util.UserPrefs
import com.example.androidemptyproject.util.journalRepository
import kotlinx.coroutines.launch

/**
 * Passes the layout id to the Fragment constructor, so fragment_mine is inflated without
 * overriding onCreateView.
 */
class MineFragment : Fragment(R.layout.fragment_mine) {

    /**
     * These are assigned in onViewCreated, and refreshStats and refreshLoginState write to them,
     * so both rely on onViewCreated having run first; onResume comes after it in the lifecycle.
     */
    private lateinit var tvLoginHint: TextView
    private lateinit var tvNickname: TextView
    private lateinit var tvBio: TextView
    private lateinit var tvExperimentSummary: TextView

    /**
     * Registered in a property initializer, during construction, because the Activity Result API
     * requires registration before the fragment is created. The hint is updated only when the
     * result is RESULT_OK and extra_login_success is true; a cancel or a missing extra leaves it
     * unchanged until the next onResume.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK &&
            result.data?.getBooleanExtra("extra_login_success", false) == true
        ) {
            refreshLoginState()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_app_main)

        TabVisuals.bindImmersiveBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_mine,
            R.string.banner_mine_title,
            R.string.banner_mine_sub,
        )

        tvLoginHint = view.findViewById(R.id.tv_login_hint)
        tvNickname = view.findViewById(R.id.tv_nickname)
        tvBio = view.findViewById(R.id.tv_bio)
        tvExperimentSummary = view.findViewById(R.id.tv_experiment_summary)

        // Each tile is an included layout whose children share the ids metric_label and metric_num
        // or tool_title, so children are looked up inside the tile root, not the whole view.
        bindMetricTile(view.findViewById(R.id.metric_experiment), R.string.mine_metric_experiment)
        bindMetricTile(view.findViewById(R.id.metric_shore), R.string.mine_metric_shore)
        bindMetricTile(view.findViewById(R.id.metric_read), R.string.mine_metric_read)
        bindMetricTile(view.findViewById(R.id.metric_badge), R.string.mine_metric_badge)

        bindToolTile(view.findViewById(R.id.tile_fav), R.string.mine_tool_fav)
        bindToolTile(view.findViewById(R.id.tile_read), R.string.mine_tool_read)
        bindToolTile(view.findViewById(R.id.tile_gear), R.string.mine_tool_gear)
        bindToolTile(view.findViewById(R.id.tile_edit_profile), R.string.mine_tool_profile)

        // The user info block and the edit-profile tile open the same bottom sheet.
        view.findViewById<View>(R.id.ll_user_info).setOnClickListener { showEditProfile() }

        tvLoginHint.setOnClickListener {
            // The one view serves as both login and logout; the choice reads UserPrefs at tap time
            // rather than the label text.
            if (UserPrefs.isLoggedIn()) showLogoutConfirm() else goLogin()
        }

        view.findViewById<View>(R.id.metric_experiment).setOnClickListener {
            startActivity(Intent(requireContext(), BaitExperimentListActivity::class.java))
        }
        view.findViewById<View>(R.id.metric_shore).setOnClickListener {
            startActivity(ShoreJournalActivity.intent(requireContext()))
        }
        view.findViewById<View>(R.id.metric_read).setOnClickListener {
            // The read metric and the read tool tile both pass "read" to
            // ArticleListActivity.intent, so they open the same list; the favourites tile passes
            // "fav".
            startActivity(ArticleListActivity.intent(requireContext(), "read"))
        }
        view.findViewById<View>(R.id.metric_badge).setOnClickListener {
            startActivity(Intent(requireContext(), BadgeListActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_open_experiment).setOnClickListener {
            startActivity(Intent(requireContext(), BaitExperimentListActivity::class.java))
        }
        view.findViewById<View>(R.id.tile_fav).setOnClickListener {
            startActivity(ArticleListActivity.intent(requireContext(), "fav"))
        }
        view.findViewById<View>(R.id.tile_read).setOnClickListener {
            startActivity(ArticleListActivity.intent(requireContext(), "read"))
        }
        view.findViewById<View>(R.id.tile_gear).setOnClickListener {
            startActivity(Intent(requireContext(), GearChecklistActivity::class.java))
        }
        view.findViewById<View>(R.id.tile_edit_profile).setOnClickListener {
            showEditProfile()
        }
        view.findViewById<TextView>(R.id.link_faq).setOnClickListener {
            startActivity(Intent(requireContext(), FaqActivity::class.java))
        }
        view.findViewById<TextView>(R.id.link_about).setOnClickListener {
            startActivity(Intent(requireContext(), AboutActivity::class.java))
        }
        view.findViewById<TextView>(R.id.link_privacy).setOnClickListener {
            // The privacy policy and user agreement open in the in-app WebViewActivity with a
            // localized title.
            WebViewActivity.start(
                requireContext(),
                "https://legal.example/agreement/APP_ID_PLACEHOLDER/privacy",
                getString(R.string.privacy_policy_title),
            )
        }
        view.findViewById<TextView>(R.id.link_agreement).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                "https://legal.example/agreement/APP_ID_PLACEHOLDER/user",
                getString(R.string.user_agreement_link),
            )
        }
    }

    /**
     * Sets only the label; the number in metric_num is filled in later by refreshStats.
     */
    private fun bindMetricTile(root: View, @StringRes labelRes: Int) {
        root.findViewById<TextView>(R.id.metric_label).setText(labelRes)
    }

    private fun bindToolTile(root: View, @StringRes titleRes: Int) {
        root.findViewById<TextView>(R.id.tool_title).setText(titleRes)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so profile and counts update after returning from any screen
        // opened here.
        refreshLoginState()
        refreshStats()
    }

    private fun refreshStats() {
        val defaultNick = getString(R.string.mine_default_nickname)
        val defaultBio = getString(R.string.mine_bio_default)
        // The migration runs before nickname and bio are read, so migrated values show in this
        // same pass. Blank stored values fall back to the defaults, e.g. a nickname of "  " shows
        // the default nickname.
        JournalPrefs.migrateLegacyProfile(defaultNick, defaultBio)
        tvNickname.text = JournalPrefs.nickname.ifBlank { defaultNick }
        tvBio.text = JournalPrefs.bio.ifBlank { defaultBio }

        // The season badge looks up each read article's category.
        EncyclopediaRepository.load(requireContext())
        // The coroutine is cancelled when the fragment is destroyed; the repository calls suspend,
        // so the UI writes below happen after they return.
        lifecycleScope.launch {
            val repo = requireContext().journalRepository()
            val experiments = repo.getBaitExperiments()
            // Shore total combines tide notes, rig setups and sea notes
            val shoreCount = repo.tideNoteCount() + repo.rigSetupCount() + repo.seaNoteCount()
            // compute takes trips (called with true), all catches, the spot count, all read
            // progress and the recipe count; unlockedCount reduces its result to the single number
            // on the badge tile.
            val badges = BadgeCalculator.compute(
                repo.getTrips(true),
                repo.allCatches(),
                repo.spotCount(),
                repo.readProgressDao().getAll(),
                repo.baitRecipeCount(),
            )
            val readCount = repo.readCount()
            val badgeUnlocked = BadgeCalculator.unlockedCount(badges)

            // view can be null if the fragment's view was destroyed while the queries ran; the
            // safe calls then skip the update.
            view?.findViewById<View>(R.id.metric_experiment)
                ?.findViewById<TextView>(R.id.metric_num)
                ?.text = experiments.size.toString()
            view?.findViewById<View>(R.id.metric_shore)
                ?.findViewById<TextView>(R.id.metric_num)
                ?.text = shoreCount.toString()
            view?.findViewById<View>(R.id.metric_read)
                ?.findViewById<TextView>(R.id.metric_num)
                ?.text = readCount.toString()
            view?.findViewById<View>(R.id.metric_badge)
                ?.findViewById<TextView>(R.id.metric_num)
                ?.text = badgeUnlocked.toString()

            // The latest experiment is the one with the largest createdAt; a blank hypothesis is
            // shown as a dash, and no experiments shows the empty message.
            val latest = experiments.maxByOrNull { it.createdAt }
            tvExperimentSummary.text = if (latest != null) {
                getString(
                    R.string.mine_experiment_summary_fmt,
                    latest.hypothesis.ifBlank { "—" },
                )
            } else {
                getString(R.string.mine_experiment_empty)
            }
        }
    }

    private fun showEditProfile() {
        // The callback reruns refreshStats so an edited nickname and bio appear without waiting
        // for onResume.
        EditProfileBottomSheet.show(this) { refreshStats() }
    }

    private fun refreshLoginState() {
        // Returns early when the fragment is not attached, since getString needs a context and
        // would throw otherwise.
        if (!isAdded) return
        if (UserPrefs.isLoggedIn()) {
            tvLoginHint.text = getString(R.string.mine_logout)
        } else {
            tvLoginHint.text = getString(R.string.mine_login_now)
        }
    }

    private fun goLogin() {
        // Started through loginLauncher rather than startActivity so the result reaches the
        // callback on loginLauncher.
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun showLogoutConfirm() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.mine_logout_confirm_title)
            .setMessage(R.string.mine_logout_confirm_message)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                UserPrefs.clear()
                // UserPrefs is cleared only on confirm; cancel dismisses the dialog with no
                // change, and the hint then switches back to the login text.
                refreshLoginState()
                Toast.makeText(requireContext(), R.string.mine_logout_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
