/*
 * Shows a bottom sheet built from the promotion item held by MigrationPromoManager: its icon,
 * title and description, a promo button tinted with the app colour, and a cancel button. The promo
 * button logs a click event, opens BrowserActivity on the item's promoUrl and then dismisses the
 * sheet. Cancel only dismisses. Both buttons close the sheet through dismiss, which reaches
 * onDismiss, so a promo tap logs both promo_webpage_click and promo_dismissed.
 */
package com.bratebex.listen.controller.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.BrowserActivity;
import com.bratebex.listen.model.migration.MigrationPromoItem;
import com.bratebex.listen.model.migration.MigrationPromoManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The drawer form of the migration promotion: its icon, texts, the button to its page and cancel.
 */
public class MigrationPromoDialogFragment extends BottomSheetDialogFragment {

    /**
     * Takes no arguments; the content comes from MigrationPromoManager when the view is built, not
     * from the bundle.
     */
    public static MigrationPromoDialogFragment newInstance() {
        MigrationPromoDialogFragment fragment = new MigrationPromoDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_migration_promo, container, false);
        final MigrationPromoItem item = MigrationPromoManager.getInstance().getItem();
        // With no item there is nothing to show, so the sheet closes itself. The inflated but
        // unfilled view is still returned, because onCreateView must give back a view.
        if (item == null) {
            dismiss();
            return view;
        }
        // Only values beginning with "http" (so https too) are loaded. Any other value, or null,
        // leaves the layout's own image in place.
        if (item.iconImageUrl != null && item.iconImageUrl.startsWith("http")) {
            GlideApp.with(this).load(item.iconImageUrl).into((ImageView) view.findViewById(R.id.imgIcon));
        }
        ((TextView) view.findViewById(R.id.txtTitle)).setText(item.title);
        ((TextView) view.findViewById(R.id.txtDescription)).setText(item.description);

        CardView promoButton = view.findViewById(R.id.btnPromo);
        // The button background follows the app's colour and its text is set to white, so the
        // label stays readable on that colour.
        promoButton.setCardBackgroundColor(ListenMainApplication.getInstance().getAppColor());
        TextView txtButtonTitle = promoButton.findViewById(R.id.txtButtonTitle);
        txtButtonTitle.setTextColor(getResources().getColor(R.color.white));
        txtButtonTitle.setText(item.promoButtonText);
        promoButton.findViewById(R.id.lytButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().sendEvent("migration", "promo_webpage_click", "", 0);
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                // The extras are the url, no browser controls, the promo title and app tinting,
                // all read by BrowserActivity.
                intent.putExtra("url", item.promoUrl);
                intent.putExtra("showControls", false);
                intent.putExtra("title", item.title);
                intent.putExtra("appTint", true);
                startActivity(intent);
                // The sheet closes after the page is started, so it is gone when the user comes
                // back.
                dismiss();
            }
        });

        TextView cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setText(item.cancelButtonText);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The event is sent before super closes the dialog.
        AnalyticsManager.getInstance().sendEvent("migration", "promo_dismissed", "", 0);
        super.onDismiss(dialog);
    }
}
