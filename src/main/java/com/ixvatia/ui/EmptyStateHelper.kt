package com.ixvatia.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.ixvatia.R

/**
 * Shared helper for the in-layout "empty state" block made of the views
 * ivEmptyIcon, tvEmptyTitle and tvEmptySubtitle, so the wiring of
 * copy/icon/visibility stays in one place.
 */
object EmptyStateHelper {

    /**
     * Wire up the empty-state block in [container] with the given copy and icon.
     * Tints the icon with `gold_pale`.
     */
    fun configure(
        container: View,
        title: CharSequence,
        subtitle: CharSequence,
        @DrawableRes icon: Int = R.drawable.ic_empty_transactions
    ) {
        // Each lookup is null-safe, so a layout lacking any of the three views is left partly
        // filled rather than crashing.
        container.findViewById<TextView>(R.id.tvEmptyTitle)?.text = title
        container.findViewById<TextView>(R.id.tvEmptySubtitle)?.text = subtitle

        container.findViewById<ImageView>(R.id.ivEmptyIcon)?.let { iv ->
            iv.setImageResource(icon)
            // The tint is applied on every call, so any caller-supplied icon shows in gold_pale.
            ImageViewCompat.setImageTintList(
                iv,
                ContextCompat.getColorStateList(container.context, R.color.gold_pale)
            )
        }
    }

    fun show(container: View) { container.visibility = View.VISIBLE }
    fun hide(container: View) { container.visibility = View.GONE    }
}
