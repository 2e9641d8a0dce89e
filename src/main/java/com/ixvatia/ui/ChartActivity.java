/*
 * Shows a chart web page in a WebView, with the URL and a game name for the title passed as intent
 * extras. The page stays hidden while loading: onPageStarted shows the progress bar and makes the
 * WebView invisible, and onPageFinished runs a script that hides parts of the page and restyles
 * its body. When the script returns, a delayed main-thread task swaps the progress bar for the
 * WebView. Back navigation steps through the WebView's history before leaving, and onDestroy
 * destroys the WebView.
 */
package com.ixvatia.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatia.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ChartActivity extends BaseLocaleActivity {
    /**
     * Intent extra keys read in onCreate; callers must use the same strings.
     */
    public static final String EXTRA_CHART_URL = "chart_url";
    public static final String EXTRA_GAME_NAME = "game_name";
    /**
     * The companion holds no members, so this instance only exists to be referenced.
     */
    public static final Companion Companion = new Companion(null);

    private WebView webView;
    private ProgressBar progressBar;
    private TextView tvTitle;
    private ImageView btnBack;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    // Hides the page's own header and footer, then shows the page after a short delay.
    private final void hideHeaderFooter() {
        // Everything inside a table is always left visible. Outside tables the script hides
        // matches for the selector list, links whose text contains any of four listed words,
        // elements whose trimmed text equals one phrase in any letter case (plus a parent whose
        // whole text is that phrase), and paragraphs containing any of the footer strings. Each
        // hidden element gets display none, so it gives up its space.
        webView.evaluateJavascript(
                "(function() {\n" +
                "    // List of selectors to hide\n" +
                "    var hideSelectors = [\n" +
                "        '.logo',\n" +
                "        '.chart-h1',\n" +
                "        '.para3',\n" +
                "        '.chart-result',\n" +
                "        'footer',\n" +
                "        '.footer-text-div',\n" +
                "        '.faq-heading',\n" +
                "        '.small-heading',\n" +
                "        '.faq-title',\n" +
                "        '.faq-ans',\n" +
                "        '.ftr-icon',\n" +
                "        'h1',\n" +
                "        'h2'\n" +
                "    ];\n" +
                "    \n" +
                "    // Hide each selector\n" +
                "    hideSelectors.forEach(function(selector) {\n" +
                "        var elements = document.querySelectorAll(selector);\n" +
                "        elements.forEach(function(el) {\n" +
                "            el.style.display = 'none';\n" +
                "        });\n" +
                "    });\n" +
                "    \n" +
                "    // Hide links outside table (but keep Go to Bottom/Top)\n" +
                "    var links = document.querySelectorAll('a');\n" +
                "    links.forEach(function(link) {\n" +
                "        if (link.closest('table')) return;\n" +
                "        var text = (link.innerText || '').toLowerCase();\n" +
                "        if (text.includes('refresh') || \n" +
                "            text.includes('dpboss') ||\n" +
                "            text.includes('contact') ||\n" +
                "            text.includes('matka play')) {\n" +
                "            link.style.display = 'none';\n" +
                "        }\n" +
                "    });\n" +
                "    \n" +
                "    // Hide any element containing exact \"Matka Play\" text\n" +
                "    var allEls = document.querySelectorAll('a, button, div, span, p, input, li, section');\n" +
                "    allEls.forEach(function(el) {\n" +
                "        if (el.closest('table')) return;\n" +
                "        var text = (el.innerText || el.value || '').trim();\n" +
                "        if (text === 'Matka Play' || text === 'MATKA PLAY' || text.toLowerCase() === 'matka play') {\n" +
                "            el.style.display = 'none';\n" +
                "            if (el.parentElement && !el.parentElement.closest('table')) {\n" +
                "                var parentText = (el.parentElement.innerText || '').trim().toLowerCase();\n" +
                "                if (parentText === 'matka play') {\n" +
                "                    el.parentElement.style.display = 'none';\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "    });\n" +
                "    \n" +
                "    // Hide paragraphs outside table with footer content\n" +
                "    var footerTexts = ['DPBoss', 'FAQ', 'Frequently', 'All Rights', '1998', 'Astrologer'];\n" +
                "    var allP = document.querySelectorAll('p');\n" +
                "    allP.forEach(function(p) {\n" +
                "        if (p.closest('table')) return;\n" +
                "        var text = p.innerText || '';\n" +
                "        for (var i = 0; i < footerTexts.length; i++) {\n" +
                "            if (text.includes(footerTexts[i])) {\n" +
                "                p.style.display = 'none';\n" +
                "                break;\n" +
                "            }\n" +
                "        }\n" +
                "    });\n" +
                "    \n" +
                "    // Style body\n" +
                "    document.body.style.padding = '5px';\n" +
                "    document.body.style.margin = '0';\n" +
                "    document.body.style.backgroundColor = '#E8F4FC';\n" +
                "    \n" +
                "    return 'done';\n" +
                "})()",
                result -> {
                    // The script's return value is ignored; the WebView is shown 150 ms after it
                    // finishes, giving the page time to redraw without the hidden parts before it
                    // becomes visible.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // GONE, so the progress bar also gives up its layout space.
                        progressBar.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }, 150L);
                });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private final void setupWebView() {
        // This color is drawn behind the page wherever the page paints nothing.
        webView.setBackgroundColor(Color.parseColor("#1A1208"));
        WebSettings settings = webView.getSettings();
        // JavaScript must be on, or the script in hideHeaderFooter cannot run.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With the wide viewport and overview mode, the page is laid out at its own width and then
        // zoomed out to fit the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Pinch zoom is on while the on-screen zoom buttons stay hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished page, including pages reached through links, so each one
                // is cleaned up before it is shown.
                hideHeaderFooter();
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the view's layout size so the screen does not jump when it
                // reappears.
                webView.setVisibility(View.INVISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
    }

    public void onBackPressed() {
        // Each back press first goes one page back in the WebView's history, and leaves the
        // activity only when no earlier page is left.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        this.webView = findViewById(R.id.webView);
        this.progressBar = findViewById(R.id.progressBar);
        this.tvTitle = findViewById(R.id.tvTitle);
        this.btnBack = findViewById(R.id.btnBack);
        // A missing game name falls back to "Chart", so the title reads "Chart Panel Chart"; an
        // extra of "Day" gives "Day Panel Chart".
        String gameName = getIntent().getStringExtra(EXTRA_GAME_NAME);
        if (gameName == null) {
            gameName = "Chart";
        }
        String chartUrlExtra = getIntent().getStringExtra(EXTRA_CHART_URL);
        // A missing URL becomes an empty string, so that one emptiness check covers both cases.
        String chartUrl = chartUrlExtra == null ? "" : chartUrlExtra;
        tvTitle.setText(gameName + " Panel Chart");
        // The header back button is forwarded to the OnBackPressedDispatcher rather than finishing
        // the activity directly.
        btnBack.setOnClickListener(view -> {
            getOnBackPressedDispatcher().onBackPressed();
        });
        // Hidden before any load starts, so nothing shows until the first page has been processed.
        webView.setVisibility(View.INVISIBLE);
        setupWebView();
        // With no URL nothing is loaded, so onPageStarted never fires and the WebView stays
        // invisible.
        if (chartUrl.length() > 0) {
            webView.loadUrl(chartUrl);
        }
    }

    protected void onDestroy() {
        // Destroyed before super.onDestroy; no WebView method may be called after this.
        webView.destroy();
        super.onDestroy();
    }
}
