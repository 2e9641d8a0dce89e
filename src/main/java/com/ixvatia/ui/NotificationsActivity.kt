/*
 * Shows the user's notifications in a vertical list inside the base page's content area, filled
 * from a network request. onCreate inflates the layout and then fetches, and a pull-to-refresh
 * fetches again. Each fetch shows the progress bar and sends the stored user ID and last-seen
 * notification ID to the API on the IO dispatcher. It then switches to the main thread to show
 * either the list, through the inner adapter, or the empty view. The highest notification ID
 * returned is saved, so later requests report it as the last seen.
 */
package com.ixvatia.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvatia.R
import com.ixvatia.network.NotificationItem
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsActivity : BasePageActivity() {

    private lateinit var rvNotifications: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: View
    private lateinit var adapter: NotificationsAdapter

    override fun pageTitleRes(): Int = R.string.nav_notification
    override fun getDrawerMenuId(): Int = R.id.nav_home
    override fun getBottomMenuId(): Int = R.id.bottom_home

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        fetchNotifications()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setupUI must run before fetchNotifications, because the fetch touches the lateinit views
        // that setupUI assigns.
        setupUI()
        fetchNotifications()
    }

    private fun setupUI() {
        // Replace the base page content with this screen's layout
        val container: ViewGroup = contentContainer ?: return
        // Clears the base page's content so that only this screen's layout is shown; attachToRoot
        // is false because the view is added by hand on the next line.
        container.removeAllViews()
        val view = LayoutInflater.from(this).inflate(R.layout.activity_notifications, container, false)
        container.addView(view)

        rvNotifications = view.findViewById(R.id.rvNotifications)
        progressBar = view.findViewById(R.id.progressBar)
        emptyView = view.findViewById(R.id.emptyView)
        adapter = NotificationsAdapter()
        rvNotifications.layoutManager = LinearLayoutManager(this)
        rvNotifications.adapter = adapter
    }

    private fun fetchNotifications() {
        // While loading, only the progress bar is visible, which hides the list or empty view left
        // over from an earlier result.
        progressBar.visibility = View.VISIBLE
        rvNotifications.visibility = View.GONE
        emptyView.visibility = View.GONE

        // Reading preferences and the request run on the IO dispatcher, and every view change
        // below is moved back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val pref = PreferenceManager(this@NotificationsActivity)
                
                // Last notification ID the user has already seen
                val lastSeenId = pref.lastSeenNotificationId
                
                val api = RetrofitClient.apiService
                
                // Send the numeric ID as a string in the request
                val payload = mapOf(
                    "user_id" to pref.userId.toString(),
                    "last_seen_id" to lastSeenId.toString()
                )
                val response = api.getNotifications(payload)
                
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful && response.body()?.success == true) {
                        val list = response.body()?.data?.notifications ?: emptyList()
                        // A missing maxId falls back to 0, and the stored ID only moves forward:
                        // with 12 stored, a maxId of 15 saves 15, while a maxId of 9 leaves 12.
                        val maxId = response.body()?.data?.maxId ?: 0
                        
                        // Update the seen ID in preferences if a new maxId was found
                        if (maxId > lastSeenId) {
                            pref.lastSeenNotificationId = maxId
                        }
                        
                        // A successful but empty list shows the empty view instead of an empty
                        // RecyclerView.
                        if (list.isNotEmpty()) {
                            adapter.updateNotifications(list)
                            rvNotifications.visibility = View.VISIBLE
                            emptyView.visibility = View.GONE
                        } else {
                            rvNotifications.visibility = View.GONE
                            emptyView.visibility = View.VISIBLE
                        }
                    } else {
                        // A failed HTTP status, or a success flag other than true, shows the empty
                        // view with no toast, and the list stays hidden from the loading step.
                        emptyView.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                    showToast(getString(R.string.toast_failed_load_notifications))
                }
            }
        }
    }

    inner class NotificationsAdapter : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {
        /**
         * updateNotifications replaces the whole list, and notifyDataSetChanged then rebinds every
         * row because no diff is computed.
         */
        private var notifications: List<NotificationItem> = emptyList()

        fun updateNotifications(newList: List<NotificationItem>) {
            notifications = newList
            notifyDataSetChanged()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            private val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
            private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            private val unreadIndicator: View = itemView.findViewById(R.id.unreadIndicator)

            fun bind(item: NotificationItem) {
                // Null fields get fixed defaults, so a recycled row never keeps text from its
                // previous item.
                tvTitle.text = item.title ?: "Notification"
                tvMessage.text = item.message ?: ""
                tvTime.text = item.createdAt ?: ""
                // Only an isRead of exactly true hides the dot; false or null shows the item as
                // unread.
                unreadIndicator.visibility = if (item.isRead == true) View.GONE else View.VISIBLE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
            return ViewHolder(view)
        }

        /**
         * The position indexes the current list, whose size getItemCount reports.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(notifications[position])
        override fun getItemCount(): Int = notifications.size
    }
}
