/*
 * Shows the premium plan title, the product from RevenueCatManager's premium package, a subscribe
 * button and a restore button. The subscribe label uses the trial text when app.isTrialAvailable
 * is true and the activate text otherwise. A tap passes the package identifier, or null when no
 * package is loaded, to PremiumActivity.subscribe. The product line is filled in onResume rather
 * than when the view is made.
 */
package com.bratebex.listen.controller.fragment.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.PremiumActivity;
import com.bratebex.listen.controller.fragment.ListenFragment;
import com.bratebex.listen.model.PremiumInfoItem;
import com.bratebex.listen.model.RevenueCatManager;
import com.revenuecat.purchases.Package;

/**
 * The plan page: the product on offer with its price, the button that buys it (a free trial for
 * those who never had premium) and the one that restores an earlier purchase.
 */
public class PremiumPlanFragment extends ListenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_premium_plan, container, false);
        // The plan title and the button labels come from the feed item, read once here.
        PremiumInfoItem info = app.premiumInfoFeed.getPremiumInfoItem();

        ((TextView) rootView.findViewById(R.id.txtTitle)).setText(info.premiumPlanTitle);

        // Like the info page, the button is a layout with an inner lytButton for the click and
        // txtButtonTitle for the label.
        View btnSubscribe = rootView.findViewById(R.id.btnSubscribe);
        ((TextView) btnSubscribe.findViewById(R.id.txtButtonTitle)).setText(app.isTrialAvailable() ? info.premiumButtonTrial : info.premiumButtonActivate);
        btnSubscribe.findViewById(R.id.lytButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package is read at tap time, not when the view is made, so one that loads
                // later is still used.
                Package premiumPackage = RevenueCatManager.getInstance().getPremiumPackage();
                ((PremiumActivity) getActivity()).subscribe(premiumPackage != null ? premiumPackage.getIdentifier() : null);
            }
        });

        Button btnRestore = rootView.findViewById(R.id.btnRestore);
        btnRestore.setText(info.premiumButtonRestore);
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restoring goes straight to the manager; this page does not handle the outcome.
                RevenueCatManager.getInstance().restorePurchases();
            }
        });
        return rootView;
    }

    /**
     * The offerings may arrive after the page is made.
     */
    @Override
    public void onResume() {
        super.onResume();
        // With no package yet the product line is blank. Otherwise it shows the product title, a
        // line break, then its price. The next resume fills it in if the package arrives later.
        Package premiumPackage = RevenueCatManager.getInstance().getPremiumPackage();
        ((TextView) rootView.findViewById(R.id.txtProduct)).setText(premiumPackage != null
                ? premiumPackage.getProduct().getTitle() + "\n" + premiumPackage.getProduct().getPrice() : "");
    }
}
