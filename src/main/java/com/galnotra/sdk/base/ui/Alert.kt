/*
 * SDK dialogs. Alert.Builder shows a message dialog with a confirm and/or cancel button; with
 * setDismissOnClick(false) a button keeps the dialog open. AlertController lays out a ModalActivity's
 * panel the same way (title bar with back and close buttons, hidden until configured; content view;
 * two buttons); dismissing it closes the screen.
 */
package com.galnotra.sdk.base.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes

/**
 * Cannot be instantiated; it only serves as a namespace for Builder.
 */
class Alert private constructor() {
    class Builder(private val context: Context) {
        /**
         * Read inside each click handler, so the value at click time decides whether the dialog
         * closes.
         */
        private var dismissOnClick = true
        private var message = 0
        /**
         * A button label resource paired with its click handler; null leaves that button out.
         */
        private var positive: Pair<Int, (DialogInterface, Int) -> Unit>? = null
        private var negative: Pair<Int, (DialogInterface, Int) -> Unit>? = null

        fun setDismissOnClick(dismiss: Boolean) = apply { dismissOnClick = dismiss }

        fun setMessage(@StringRes message: Int) = apply { this.message = message }

        fun setPositiveButton(@StringRes text: Int, listener: (DialogInterface, Int) -> Unit) =
            apply { positive = text to listener }

        fun setConfirmButton(listener: (DialogInterface, Int) -> Unit) = setPositiveButton(R.string.lilith_sdk_confirm, listener)

        /**
         * The default handler closes the dialog itself, so Cancel still closes it when
         * setDismissOnClick(false) keeps the other buttons from closing it.
         */
        fun setCancelButton(listener: (DialogInterface, Int) -> Unit = { d, _ -> d.dismiss() }) =
            apply { negative = R.string.lilith_sdk_cancel to listener }

        fun show(): AlertDialog {
            val builder = AlertDialog.Builder(context).setMessage(message).setCancelable(false)
            // Null listeners go to the framework here and the real ones are attached after show.
            // The framework's own button handling always dismisses the dialog, while replacing the
            // View click listener lets dismissOnClick decide.
            positive?.let { builder.setPositiveButton(it.first, null) }
            negative?.let { builder.setNegativeButton(it.first, null) }
            // getButton returns the buttons only once the dialog is shown, so the listeners must
            // be attached after this call.
            val dialog = builder.show()
            for ((which, button) in listOf(DialogInterface.BUTTON_POSITIVE to positive, DialogInterface.BUTTON_NEGATIVE to negative)) {
                // continue skips buttons that were never configured.
                val listener = button?.second ?: continue
                dialog.getButton(which).setOnClickListener {
                    listener(dialog, which)
                    if (dismissOnClick) dialog.dismiss()
                }
            }
            return dialog
        }
    }
}

/**
 * Implements DialogInterface so button handlers get the same (dialog, which) arguments as with
 * Alert.Builder; dismiss and cancel both finish the host activity.
 */
class AlertController(private val activity: Activity) : DialogInterface {
    private var dismissOnClick = true
    /**
     * Internal and hidden; nothing in this class makes these two buttons visible or gives them
     * click handlers.
     */
    internal val back = Button(activity).apply { text = "<"; visibility = View.GONE }
    internal val close = Button(activity).apply { text = "X"; visibility = View.GONE }
    private val title = TextView(activity).apply { gravity = Gravity.CENTER }
    private val content = FrameLayout(activity)
    private val negative = Button(activity).apply { visibility = View.GONE }
    private val positive = Button(activity).apply { visibility = View.GONE }

    init {
        // Needs an activity whose layout contains modalPanel, as ModalActivity builds it.
        // Otherwise the lookup yields null and removeAllViews throws.
        val panel = activity.findViewById<ViewGroup>(R.id.modalPanel)
        // Clears the panel so that a second controller on the same activity replaces the layout
        // instead of stacking a second one.
        panel.removeAllViews()
        panel.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(back)
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(close)
        })
        panel.addView(content)
        panel.addView(LinearLayout(activity).apply {
            // Equal weights give each visible button half the row; a lone button fills the row
            // because GONE views take no space.
            addView(negative, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(positive, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
    }

    fun setDismissOnClick(dismiss: Boolean) {
        dismissOnClick = dismiss
    }

    fun setTitle(@StringRes text: Int) = title.setText(text)

    fun setView(view: View) {
        content.removeAllViews()
        content.addView(view)
    }

    fun setPositiveButton(@StringRes text: Int, listener: (DialogInterface?, Int) -> Unit) =
        button(positive, text, DialogInterface.BUTTON_POSITIVE, listener)

    fun setNegativeButton(@StringRes text: Int, listener: (DialogInterface?, Int) -> Unit) =
        button(negative, text, DialogInterface.BUTTON_NEGATIVE, listener)

    private fun button(button: Button, @StringRes text: Int, which: Int, listener: (DialogInterface?, Int) -> Unit) {
        button.setText(text)
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            // Passes this controller as the dialog, so a handler that calls dismiss finishes the
            // activity.
            listener(this, which)
            if (dismissOnClick) dismiss()
        }
    }

    fun refreshResponsive(resolver: ResponsiveResolver) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, resolver.dimen(R.dimen.lilith_sdk_profile_mobile_font_size_lg).toFloat())
        for (b in listOf(negative, positive)) b.refreshTextSize(R.dimen.lilith_sdk_profile_mobile_font_size_md, resolver)
    }

    override fun dismiss() = activity.finish()

    override fun cancel() = activity.finish()
}
