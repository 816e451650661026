/*
 * Models form field names and validation errors as sealed hierarchies that turn themselves into
 * user-facing text through a Context's string resources. Each FieldError carries its field's
 * label, and three of the four error kinds place the label's own describe output into their
 * template. The covariant L parameter lets callers hold errors limited to one label kind, such as
 * a list of FieldError<PredefinedLabel>.
 */
package com.mirivia.ekismid

import android.content.Context
import android.util.Patterns

/**
 * The name of a form field, as shown to the user.
 */
sealed class FieldLabel {
    abstract fun describe(context: Context): String

    /**
     * Each subclass only fixes a string resource, so describe always resolves through getString.
     */
    sealed class PredefinedLabel(private val nameRes: Int) : FieldLabel() {
        override fun describe(context: Context): String = context.getString(nameRes)

        class EmailLabel : PredefinedLabel(R.string.field_label_email)
        class DescriptionLabel : PredefinedLabel(R.string.field_label_description)
        class HorseLabel : PredefinedLabel(R.string.field_label_horse)
        class MarketAdTitleLabel : PredefinedLabel(R.string.field_label_market_ad_title)
    }
}

/**
 * A wrong or missing form value, tied to the label of its field.
 */
sealed class FieldError<out L : FieldLabel>(val label: L) {
    abstract fun describe(context: Context): String

    sealed class EmailFieldError<out L : FieldLabel>(label: L) : FieldError<L>(label) {
        /**
         * Unlike the other errors, this one puts the rejected value into the message, not the
         * label.
         */
        class InvalidEmailError<out L : FieldLabel>(label: L, val value: String) : EmailFieldError<L>(label) {
            override fun describe(context: Context): String = context.getString(R.string.field_error_invalid_email, value)
        }

        class EmptyEmailError<out L : FieldLabel>(label: L) : EmailFieldError<L>(label) {
            override fun describe(context: Context): String = context.getString(R.string.field_error_required, label.describe(context))
        }

        companion object {
            /**
             * matches() needs the whole string to fit the pattern, so an address with surrounding
             * text fails.
             */
            fun isValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }

    sealed class RequiredFieldError<out L : FieldLabel>(label: L) : FieldError<L>(label) {
        class EmptyRequiredFieldError<out L : FieldLabel>(label: L) : RequiredFieldError<L>(label) {
            override fun describe(context: Context): String = context.getString(R.string.field_error_required, label.describe(context))
        }
    }

    class MessageFieldError<out L : FieldLabel>(label: L) : FieldError<L>(label) {
        override fun describe(context: Context): String = context.getString(R.string.field_error_choose, label.describe(context))
    }
}
