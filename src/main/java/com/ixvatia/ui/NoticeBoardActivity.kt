/*
 * Shows a notice board page. It inflates its layout into the base page's content container, loads
 * the notice text over the network, and switches between a loading spinner, a card with the
 * rendered HTML notice, and an empty view. onCreate runs setupUI before fetchNoticeBoard, because
 * the fetch uses the view fields that setupUI assigns. Pull-to-refresh repeats the fetch. The
 * request runs on the IO dispatcher, and every view change is moved back to the main thread.
 */
package com.ixvatia.ui

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoticeBoardActivity : BasePageActivity() {

    private val drawerMenuId = R.id.nav_notice
    private val bottomMenuId = R.id.bottom_home

    override fun pageTitleRes() = R.string.nav_notice
    override fun getDrawerMenuId() = drawerMenuId
    override fun getBottomMenuId() = bottomMenuId

    private lateinit var tvNoticeContent: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: LinearLayout
    private lateinit var noticeCard: android.view.View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUI()
        fetchNoticeBoard()
    }

    private fun setupUI() {
        // Without a container no view is inflated, so the lateinit view fields stay unassigned.
        val container = contentContainer ?: return
        container.removeAllViews()

        // Inflating with attachToRoot false and then calling addView attaches the page once, after
        // the old children were removed.
        val view = LayoutInflater.from(this).inflate(R.layout.activity_notice_board, container, false)
        container.addView(view)

        tvNoticeContent = view.findViewById(R.id.tvNoticeContent)
        progressBar = view.findViewById(R.id.progressBar)
        emptyView = view.findViewById(R.id.emptyView)
        noticeCard = view.findViewById(R.id.noticeCard)
    }

    private fun fetchNoticeBoard() {
        // Each fetch, including a refresh, starts from the loading state with both result views
        // hidden.
        progressBar.visibility = android.view.View.VISIBLE
        noticeCard.visibility = android.view.View.GONE
        emptyView.visibility = android.view.View.GONE

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitClient.getApiService()
                // The notice comes from the contact endpoint's data.noticeBoard field, requested
                // with no parameters.
                val response = apiService.getContact(emptyMap())

                withContext(Dispatchers.Main) {
                    progressBar.visibility = android.view.View.GONE
                    // Both the HTTP status and the body's success flag must pass; a null body
                    // counts as a failure.
                    if (response.isSuccessful && response.body()?.success == true) {
                        // A missing body, data or field becomes an empty string. Like a notice of
                        // only spaces, it then shows the empty view.
                        val notice = response.body()?.data?.noticeBoard ?: ""
                        if (notice.isNotBlank()) {
                            // Render HTML content
                            tvNoticeContent.text = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                Html.fromHtml(notice, Html.FROM_HTML_MODE_COMPACT)
                            } else {
                                @Suppress("DEPRECATION")
                                Html.fromHtml(notice)
                            }
                            tvNoticeContent.visibility = android.view.View.VISIBLE
                            noticeCard.visibility = android.view.View.VISIBLE
                            emptyView.visibility = android.view.View.GONE
                        } else {
                            noticeCard.visibility = android.view.View.GONE
                            emptyView.visibility = android.view.View.VISIBLE
                        }
                    } else {
                        // The notice card stays hidden here because the fetch already hid it.
                        emptyView.visibility = android.view.View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // Any exception, such as a network error, shows the empty view and a toast.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = android.view.View.GONE
                    emptyView.visibility = android.view.View.VISIBLE
                    showToast(getString(R.string.toast_failed_load_notice))
                }
            }
        }
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        fetchNoticeBoard()
    }
}
