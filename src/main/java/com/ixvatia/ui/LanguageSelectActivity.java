/*
 * Lets the user pick one language from LanguageManager's supported list, then saves it and moves
 * on. onCreate reads the stored language into selected and gives it to the adapter. A tapped row
 * calls back into the activity, which updates selected and tells the adapter to redraw only the
 * old and new rows. So the activity's selected and the adapter's selectedCode stay equal. The
 * button persists selected and leaves this screen.
 */
package com.ixvatia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvatia.R;
import com.ixvatia.utils.LanguageManager;
import com.ixvatia.utils.PreferenceManager;

import java.util.List;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Language selection screen.
 *
 *  1. No user logged in → welcome title + subtitle copy + "Continue" button
 *  2. On save → LanguageManager.set() → routes to HomeActivity if logged in,
 *               LoginActivity if not
 */
public final class LanguageSelectActivity extends BaseLocaleActivity {

    /**
     * Replaced in onCreate by the stored language before any row can be tapped.
     */
    private String selected = "en";
    private LangAdapter adapter;
    private PreferenceManager preferenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_select);

        // Must be created before applyWelcomeOrReturningCopy, which reads the login state from it.
        preferenceManager = new PreferenceManager(this);

        // Apply first-launch vs returning-user copy
        applyWelcomeOrReturningCopy();

        // This one value seeds both the activity's choice and the adapter's check mark. If the
        // user taps nothing, saving writes it back unchanged.
        selected = LanguageManager.INSTANCE.get(this);

        // Load languages from LanguageManager
        List<Triple<String, String, String>> langs = LanguageManager.INSTANCE.getSUPPORTED();

        RecyclerView rv = findViewById(R.id.langRecycler);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The lambda reads the adapter field only on a tap, which comes after the field is
        // assigned. It updates both copies of the choice, and Unit.INSTANCE is what Function1
        // requires as a return value.
        adapter = new LangAdapter(langs, selected, code -> {
            selected = code;
            adapter.setSelected(code);
            return Unit.INSTANCE;
        });
        rv.setAdapter(adapter);

        // Save / Continue button
        ((TextView) findViewById(R.id.btnSaveLanguage)).setOnClickListener(v -> onSave());
    }

    // First launch vs returning user

    /**
     * If no user is logged in, shows the welcome copy and a "Continue" button;
     * otherwise the layout's default copy stays.
     */
    private void applyWelcomeOrReturningCopy() {
        // A logged-in user keeps the copy the layout already has.
        if (preferenceManager.isLoggedIn()) return;

        ((TextView) findViewById(R.id.tvLangHeaderTitle))
                .setText(R.string.lang_welcome_title);
        ((TextView) findViewById(R.id.tvLangHeaderSubtitle))
                .setText(R.string.lang_welcome_subtitle);
        ((TextView) findViewById(R.id.btnSaveLanguage))
                .setText(R.string.lang_continue);
    }

    // Save / routing

    /**
     * Persists the chosen locale to LanguageManager, then routes to the
     * correct next screen.
     *
     * A logged-in user is sent to HomeActivity in a cleared task, so pressing
     * Back there does NOT return to LanguageSelectActivity.
     */
    private void onSave() {
        LanguageManager.INSTANCE.set(this, selected);

        Intent next;
        // The login branch adds no flags; in both branches finish() drops this screen, so Back
        // from the next screen does not return here.
        if (preferenceManager.isLoggedIn()) {
            next = new Intent(this, HomeActivity.class);
            next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            next = new Intent(this, LoginActivity.class);
        }
        startActivity(next);
        finish();
    }

    // Adapter

    private static final class LangAdapter extends RecyclerView.Adapter<LangAdapter.VH> {

        /**
         * Each Triple is (language code, native name, subtitle), in the order onBindViewHolder
         * reads it.
         */
        private final List<Triple<String, String, String>> items;
        private final Function1<String, Unit> onClick;
        /**
         * If this matches no item's code, no row shows the check mark.
         */
        private String selectedCode;

        LangAdapter(List<Triple<String, String, String>> items,
                    String initialSelected,
                    Function1<String, Unit> onClick) {
            this.items = items;
            this.onClick = onClick;
            this.selectedCode = initialSelected;
        }

        /**
         * Looks up the three row views once, so binding does not search the row again.
         */
        static final class VH extends RecyclerView.ViewHolder {
            final TextView tvNative;
            final TextView tvSubtitle;
            final ImageView ivCheck;

            VH(View root) {
                super(root);
                tvNative   = root.findViewById(R.id.tvLangNative);
                tvSubtitle = root.findViewById(R.id.tvLangSubtitle);
                ivCheck    = root.findViewById(R.id.ivLangCheck);
            }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language_row, parent, false);
            return new VH(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(VH holder, int pos) {
            Triple<String, String, String> item = items.get(pos);
            String code       = item.getFirst();
            String nativeName = item.getSecond();
            String sub        = item.getThird();

            holder.tvNative.setText(nativeName);
            holder.tvSubtitle.setText(sub);

            boolean isSel = code.equals(selectedCode);
            holder.itemView.setSelected(isSel);
            // INVISIBLE rather than GONE keeps the check mark's space, so rows do not shift when
            // the choice moves.
            holder.ivCheck.setVisibility(isSel ? View.VISIBLE : View.INVISIBLE);

            // Set again on every bind, so a recycled row reports the code of the item it now
            // shows.
            holder.itemView.setOnClickListener(v -> onClick.invoke(code));
        }

        /**
         * Finds the first row matching the current code and the first matching the new one, then
         * rebinds just those two. For example, with en, fr and de and en selected, tapping de
         * gives old 0 and newPos 2. The lookup must run before selectedCode changes at the
         * assignment below, or old would equal newPos. Tapping the selected row again notifies the
         * same row twice.
         */
        void setSelected(String code) {
            int old = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getFirst().equals(selectedCode)) {
                    old = i;
                    break;
                }
            }
            int newPos = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getFirst().equals(code)) {
                    newPos = i;
                    break;
                }
            }
            selectedCode = code;
            // An index of -1 means the code was not in the list, so there is no row to refresh.
            if (old >= 0) notifyItemChanged(old);
            if (newPos >= 0) notifyItemChanged(newPos);
        }
    }
}
