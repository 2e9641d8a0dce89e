/*
 * Fills in the navigation drawer's header and rows, attaches their click handlers, and recolors
 * them to mark the current destination, all by looking up fixed view ids under one
 * NestedScrollView. bindStaticUi fills the header from stored user data and gives each row its
 * icon, title and optional subtitle through bindRow, with logout styled by bindLogoutRow.
 * wireClicks turns each row tap into a destination id for the caller's callback and then closes
 * the drawer. applyHighlight repaints the rows for a selected id, and its subtitle colors depend
 * on the visibility bindRow set, so it expects bindStaticUi to have run first. Every lookup
 * tolerates a missing view by skipping it.
 */
package com.ixvatia.ui

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import com.ixvatia.R
import com.ixvatia.utils.PreferenceManager

/**
 * Binds, wires and highlights the rows of the navigation drawer's scroll content.
 */
object NavDrawerSetup {

    fun bindStaticUi(root: NestedScrollView) {
        val ctx = root.context
        val prefs = PreferenceManager(ctx)

        // The initial comes from the same name, so no stored name gives "User" and "U", a stored
        // "ravi" gives "R", and the "U" fallback below applies only to an empty stored name.
        val name = prefs.getUserName() ?: "User"
        root.findViewById<TextView>(R.id.headerName)?.text = name
        // A null mobile number becomes blank text rather than the text "null".
        root.findViewById<TextView>(R.id.headerMobile)?.text = prefs.getUserMobile().orEmpty()
        root.findViewById<TextView>(R.id.headerInitials)?.text =
            name.firstOrNull()?.toString()?.uppercase() ?: "U"

        root.findViewById<TextView>(R.id.tvDrawerAppVersion)?.text =
            ctx.getString(R.string.drawer_app_version_fmt, "1.0")

        bindRow(root, R.id.drawerRowHome, R.drawable.ic_home, ctx.getString(R.string.nav_home))
        bindRow(root, R.id.drawerRowBids, R.drawable.ic_nav_my_bids, ctx.getString(R.string.nav_my_bids))
        bindRow(root, R.id.drawerRowCharts, R.drawable.ic_chart, ctx.getString(R.string.nav_charts))
        bindRow(root, R.id.drawerRowFunds, R.drawable.ic_nav_wallet, ctx.getString(R.string.nav_funds))
        bindRow(root, R.id.drawerRowBank, R.drawable.ic_nav_bank, ctx.getString(R.string.drawer_bank_details))
        bindRow(root, R.id.drawerRowGameRate, R.drawable.ic_gamerate, ctx.getString(R.string.nav_game_rate))
        // Only the YouTube and Share rows pass a subtitle; bindRow hides the subtitle view on
        // every other row.
        bindRow(
            root,
            R.id.drawerRowYoutube,
            R.drawable.ic_nav_youtube,
            ctx.getString(R.string.nav_how_to_play),
            ctx.getString(R.string.drawer_youtube_sub),
        )
        bindRow(
            root,
            R.id.drawerRowShare,
            R.drawable.ic_nav_share,
            ctx.getString(R.string.nav_share),
            ctx.getString(R.string.drawer_share_sub),
        )
        bindRow(root, R.id.drawerRowSettings, R.drawable.ic_nav_settings, ctx.getString(R.string.nav_settings_label))
        bindRow(root, R.id.drawerRowLanguage, R.drawable.ic_lang_globe, ctx.getString(R.string.lang_drawer_entry))
        bindRow(root, R.id.drawerRowPassword, R.drawable.ic_nav_lock, ctx.getString(R.string.change_password))

        // Logout skips bindRow and gets a red title and red icon tile instead.
        bindLogoutRow(root, R.id.drawerRowLogout)
    }

    /**
     * Row ids and reported ids differ for some rows, e.g. Bids reports nav_winning and Funds
     * reports nav_wallet; applyHighlight uses the same pairs.
     */
    fun wireClicks(root: NestedScrollView, drawerLayout: DrawerLayout, onItem: (Int) -> Unit) {
        root.findViewById<ImageButton>(R.id.btnDrawerClose)?.setOnClickListener {
            // The close button shuts only the start drawer, while row taps call closeDrawers to
            // shut all of them.
            drawerLayout.closeDrawer(Gravity.START)
        }

        root.findViewById<View>(R.id.drawerRowHome)?.setOnClickListener {
            // onItem runs before the drawer closes, so the callback sees the drawer still open.
            onItem(R.id.nav_home)
            drawerLayout.closeDrawers()
        }
        root.findViewById<View>(R.id.drawerRowBids)?.setOnClickListener {
            onItem(R.id.nav_winning)
            drawerLayout.closeDrawers()
        }
        root.findViewById<View>(R.id.drawerRowCharts)?.setOnClickListener {
            onItem(R.id.nav_charts)
            drawerLayout.closeDrawers()
        }
        root.findViewById<View>(R.id.drawerRowFunds)?.setOnClickListener {
            onItem(R.id.nav_wallet)
            drawerLayout.closeDrawers()
        }
        root.findViewById<View>(R.id.drawerRowBank)?.setOnClickListener {
            onItem(R.id.nav_bank)
            drawerLayout.closeDrawers()
        }
        root.findViewById<View>(R.id.drawerRowGameRate)?.setOnClickListener {
            onItem(R.id.nav_game_rate)
            drawerLayout.closeDrawers()
        }
        root.findViewById<View>(R.id.drawerRowYoutube)?.setOnClickListener {
            onItem(R.id.nav_youtube)
            drawerLayout.closeDrawers()
        }
        root.findViewById<View>(R.id.drawerRowShare)?.setOnClickListener {
            onItem(R.id.nav_share)
            drawerLayout.closeDrawers()
        }
        root.findViewById<View>(R.id.drawerRowSettings)?.setOnClickListener {
            onItem(R.id.nav_settings)
            drawerLayout.closeDrawers()
        }
        root.findViewById<View>(R.id.drawerRowLanguage)?.setOnClickListener {
            onItem(R.id.nav_language)
            drawerLayout.closeDrawers()
        }
        root.findViewById<View>(R.id.drawerRowPassword)?.setOnClickListener {
            onItem(R.id.nav_change_password)
            drawerLayout.closeDrawers()
        }
        // Logout is wired here but has no entry in applyHighlight, so it is never highlighted.
        root.findViewById<View>(R.id.drawerRowLogout)?.setOnClickListener {
            onItem(R.id.nav_logout)
            drawerLayout.closeDrawers()
        }
    }

    /**
     * Highlights the drawer row matching [selectedId]. Bids=[R.id.nav_winning].
     * Settings row also covers profile.
     */
    fun applyHighlight(root: NestedScrollView, @IdRes selectedId: Int) {
        val ctx = root.context
        val tv = TypedValue()
        // Unselected rows get back the theme's selectable item background, which undoes any
        // earlier highlight on that row.
        ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        val defaultBg = tv.resourceId

        val goldPale = ContextCompat.getColor(ctx, R.color.gold_light)
        val ink = ContextCompat.getColor(ctx, R.color.text_on_cream)
        val inkOnGold = ContextCompat.getColor(ctx, R.color.text_on_dark)
        val muted = ContextCompat.getColor(ctx, R.color.nav_unselected)
        // iconYellow and goldPale resolve to the same color resource.
        val iconYellow = ContextCompat.getColor(ctx, R.color.gold_light)
        val iconGold = ContextCompat.getColor(ctx, R.color.gold_dark)

        // A row counts as selected when selectedId equals any of its ids. For example, nav_profile
        // matches the Settings row's second id and highlights that row.
        fun row(rowId: Int, vararg ids: Int) {
            val v = root.findViewById<View>(rowId) ?: return
            val sel = selectedId in ids
            v.setBackgroundResource(if (sel) R.drawable.drawer_row_highlight else defaultBg)
            val title = v.findViewById<TextView>(R.id.drawerRowTitle)
            title?.setTextColor(if (sel) goldPale else ink)
            // Bold is set in both directions, so a row that was selected before goes back to
            // normal weight.
            title?.paint?.isFakeBoldText = sel
            val sub = v.findViewById<TextView>(R.id.drawerRowSubtitle)
            // Only visible subtitles are recolored. bindRow makes a subtitle visible only for rows
            // given one, so hidden subtitles keep their color.
            if (sub?.visibility == View.VISIBLE) {
                sub.setTextColor(if (sel) inkOnGold else muted)
            }
            // SRC_IN replaces the icon's color while keeping its alpha shape, so the same drawable
            // can show either tint.
            v.findViewById<ImageView>(R.id.drawerRowIcon)?.setColorFilter(
                if (sel) iconYellow else iconGold,
                android.graphics.PorterDuff.Mode.SRC_IN,
            )
        }

        row(R.id.drawerRowHome, R.id.nav_home)
        row(R.id.drawerRowBids, R.id.nav_winning)
        row(R.id.drawerRowCharts, R.id.nav_charts)
        row(R.id.drawerRowFunds, R.id.nav_wallet)
        row(R.id.drawerRowBank, R.id.nav_bank)
        row(R.id.drawerRowGameRate, R.id.nav_game_rate)
        row(R.id.drawerRowYoutube, R.id.nav_youtube)
        row(R.id.drawerRowShare, R.id.nav_share)
        // Settings passes two ids, so both the settings and profile destinations highlight this
        // row.
        row(R.id.drawerRowSettings, R.id.nav_settings, R.id.nav_profile)
        row(R.id.drawerRowLanguage, R.id.nav_language)
        row(R.id.drawerRowPassword, R.id.nav_change_password)
    }

    private fun bindLogoutRow(root: NestedScrollView, rowId: Int) {
        // A missing logout row is skipped silently, like every other lookup here.
        val row = root.findViewById<View>(rowId) ?: return
        row.findViewById<ImageView>(R.id.drawerRowIcon)?.setImageResource(R.drawable.ic_nav_logout)
        row.findViewById<TextView>(R.id.drawerRowTitle)?.apply {
            text = root.context.getString(R.string.nav_logout)
            // A literal color is used here rather than a color resource, so this title does not
            // follow theme colors.
            setTextColor(Color.parseColor("#EF4444"))
        }
        row.findViewById<FrameLayout>(R.id.drawerIconTile)?.setBackgroundResource(R.drawable.drawer_icon_tile_bg_red)
    }

    private fun bindRow(
        root: NestedScrollView,
        rowId: Int,
        @DrawableRes iconRes: Int,
        title: String,
        subtitle: String? = null,
        colored: Boolean = true,
    ) {
        // colored defaults to true and no call here passes false, so every icon bound through
        // bindRow gets the gold_dark tint.
        val row = root.findViewById<View>(rowId) ?: return
        row.findViewById<ImageView>(R.id.drawerRowIcon)?.apply {
            setImageResource(iconRes)
            if (colored) {
                setColorFilter(ContextCompat.getColor(root.context, R.color.gold_dark), android.graphics.PorterDuff.Mode.SRC_IN)
            } else {
                clearColorFilter()
            }
        }
        row.findViewById<TextView>(R.id.drawerRowTitle)?.text = title
        row.findViewById<TextView>(R.id.drawerRowSubtitle)?.apply {
            // With a null subtitle, any earlier text is left in place and only hidden. Visibility
            // is set on every call, so rebinding a row without a subtitle hides one that was shown
            // before.
            if (subtitle != null) {
                text = subtitle
            }
            visibility = if (subtitle != null) View.VISIBLE else View.GONE
        }
    }
}
