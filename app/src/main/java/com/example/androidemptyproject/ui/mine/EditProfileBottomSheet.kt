/*
 * Opens a bottom sheet whose two fields start from the stored JournalPrefs values. Cancel closes
 * it and drops the edits. Save writes both fields back, closes the sheet, then calls the caller's
 * callback.
 */
package com.example.androidemptyproject.ui.mine

import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.JournalPrefs
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

/** Edits the profile's nickname and bio; a field left blank shows the default text again. */
object EditProfileBottomSheet {

    fun show(fragment: Fragment, onSaved: () -> Unit) {
        val context = fragment.requireContext()
        // Inflated with a null parent because the BottomSheetDialog supplies the container when
        // setContentView is called.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_profile, null)
        val nickname = view.findViewById<TextInputEditText>(R.id.input_nickname)
        val bio = view.findViewById<TextInputEditText>(R.id.input_bio)
        nickname.setText(JournalPrefs.nickname)
        bio.setText(JournalPrefs.bio)
        val dialog = BottomSheetDialog(context)
        dialog.setContentView(view)
        view.findViewById<MaterialButton>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            // Both fields are written on every save, even ones left unchanged. A null text becomes
            // an empty string, and surrounding spaces are trimmed before storing.
            JournalPrefs.nickname = nickname.text?.toString()?.trim().orEmpty()
            JournalPrefs.bio = bio.text?.toString()?.trim().orEmpty()
            dialog.dismiss()
            // Runs only after both prefs are written and the sheet is dismissed, so the caller
            // reads the new values when it refreshes.
            onSaved()
        }
        dialog.show()
    }
}
