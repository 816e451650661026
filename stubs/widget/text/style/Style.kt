// Stands in for the text-style helper of the divider / sticky-header RecyclerView library.
package widget.text.style

import android.widget.TextView

/** Shows the view's text in the given colour. */
fun styleText(view: TextView, color: Int) = view.setTextColor(color)
