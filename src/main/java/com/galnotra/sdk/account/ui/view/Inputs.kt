/*
 * The input fields of the account screens: an email field with a clear button, a password field,
 * each checking its value and showing why it is refused; and the picker of remembered accounts (a
 * row showing the chosen account, which opens the list of the others).
 */
package com.galnotra.sdk.account.ui.view

import android.content.Context
import android.util.Patterns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.TextView
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.ui.ResponsiveResolver
import com.galnotra.sdk.base.ui.refreshTextSize
import com.galnotra.sdk.base.ui.view.getValue
import com.galnotra.sdk.biz.account_ui.R

class EmailInput(val editText: EditText, clearButton: View) {
    init {
        // Clears only the text; an error already shown stays until the next validate.
        clearButton.setOnClickListener { editText.setText("") }
    }

    fun validate(): Boolean {
        val valid = Patterns.EMAIL_ADDRESS.matcher(editText.getValue()).matches()
        // A valid value clears any earlier error on the field.
        editText.error = if (valid) null else editText.context.getString(R.string.lilith_sdk_email_invalid)
        return valid
    }
}

class PasswordInput(val editText: EditText) {
    fun validate(): Boolean {
        // Checks length only: "12345" fails and "123456" passes.
        val valid = editText.getValue().length >= MIN_LENGTH
        editText.error = if (valid) null else editText.context.getString(R.string.lilith_sdk_password_invalid)
        return valid
    }

    companion object {
        const val MIN_LENGTH = 6
    }
}

/**
 * Starts with the first remembered account selected; an empty list leaves the selection null and
 * the row blank.
 */
class AccountPickerView(context: Context, private val users: List<AutoLoginUser>) {
    private var selected: AutoLoginUser? = users.firstOrNull()
    val view: TextView = TextView(context).apply {
        text = selected?.let(::label)
        // The listener reads popup only when tapped, after popup has been built.
        setOnClickListener { popup.show() }
    }
    private val popup: ListPopupWindow = ListPopupWindow(context).apply {
        anchorView = view
        // Labels are listed in the same order as users, so the clicked position indexes users
        // directly.
        setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1, users.map(::label)))
        setOnItemClickListener { _, _, position, _ ->
            selected = users[position]
            view.text = label(users[position])
            dismiss()
        }
    }

    private fun label(user: AutoLoginUser) =
        "${user.name ?: user.appUid} (${user.loginType?.name?.removePrefix("TYPE_")?.removeSuffix("_LOGIN")?.lowercase()})"

    fun getSelectedUser(): AutoLoginUser? = selected

    fun dismissPopupWindow() = popup.dismiss()

    fun refreshResponsive(resolver: ResponsiveResolver) {
        view.refreshTextSize(R.dimen.lilith_sdk_profile_mobile_font_size_md, resolver)
        // The row's minimum height comes from the resolver, like its text size.
        view.minHeight = resolver.dimen(R.dimen.lilith_sdk_picker_row_height)
    }
}
