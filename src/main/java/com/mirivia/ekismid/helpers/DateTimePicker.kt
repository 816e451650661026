/*
 * Date arithmetic helpers and wrappers that open the platform date and time pickers. The three
 * "between" methods each compare two Calendars in their own way: elapsed milliseconds for days,
 * year-and-month counters for months, and calendar fields for years. Each picker copies the given
 * Date into a Calendar captured by its listener. The listener overwrites only the chosen fields
 * and passes the result back. The dialog is shown before it is returned, so the caller only keeps
 * it to dismiss it later.
 */
package com.mirivia.ekismid.helpers

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.text.format.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

object DateTimePicker {

    fun daysBetween(calendarStart: Calendar, calendarEnd: Calendar): Int {
        // Elapsed milliseconds are truncated toward zero, so 36 hours gives 1 day, and an end
        // before the start gives a negative count.
        val diff = calendarEnd.timeInMillis - calendarStart.timeInMillis
        return TimeUnit.MILLISECONDS.toDays(diff).toInt()
    }

    fun monthsBetween(calendarStart: Calendar, calendarEnd: Calendar): Int {
        // Each date becomes a running month count (year × 12 + month), so days are ignored: the
        // last day of one month to the first of the next gives 1, in either order.
        val a = calendarStart.get(Calendar.YEAR) * 12 + calendarStart.get(Calendar.MONTH)
        val b = calendarEnd.get(Calendar.YEAR) * 12 + calendarEnd.get(Calendar.MONTH)
        return Math.abs(b - a)
    }

    fun yearsBetween(calendarStart: Calendar, calendarEnd: Calendar): Int {
        val diffYear = calendarEnd.get(Calendar.YEAR) - calendarStart.get(Calendar.YEAR)
        // A year only counts once the end's month and day reach the start's; month 5 day 10 to ten
        // years later month 5 day 9 yields 10 − 1 = 9.
        if (calendarStart.get(Calendar.MONTH) > calendarEnd.get(Calendar.MONTH) ||
            calendarStart.get(Calendar.MONTH) == calendarEnd.get(Calendar.MONTH) &&
            calendarStart.get(Calendar.DAY_OF_MONTH) > calendarEnd.get(Calendar.DAY_OF_MONTH)) {
            return diffYear - 1
        }
        return diffYear
    }

    fun showDatePicker(context: Context, date: Date?, onCancel: (() -> Unit)? = null, onDatePick: (Date) -> Unit): Dialog {
        val calendar = Calendar.getInstance()
        calendar.time = date
        val dialog = DatePickerDialog(context, DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
            calendar.set(year, month, day)
            onDatePick(calendar.time)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        dialog.setOnCancelListener(DialogInterface.OnCancelListener {
            onCancel?.invoke()
        })
        dialog.show()
        return dialog
    }

    fun showTimePicker(context: Context, date: Date?, onCancel: (() -> Unit)? = null, onTimePick: (Date) -> Unit): Dialog {
        val calendar = Calendar.getInstance()
        calendar.time = date
        val dialog = TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            onTimePick(calendar.time)
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context))
        dialog.setOnCancelListener(DialogInterface.OnCancelListener {
            onCancel?.invoke()
        })
        dialog.show()
        return dialog
    }
}
