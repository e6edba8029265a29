/*
 * Fills the premium info layout from the premium info feed's item: the title, the benefits joined
 * one per line, and a choose-plan button that hands control to the PremiumActivity host.
 */
package com.bratebex.listen.controller.fragment.premium;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.PremiumActivity;
import com.bratebex.listen.controller.fragment.ListenFragment;
import com.bratebex.listen.model.PremiumInfoItem;

/**
 * The first premium page: what premium gives, and the button on to the plan.
 */
public class PremiumInfoFragment extends ListenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_premium_info, container, false);
        // The item is read once, when the view is built, so later feed changes do not show until
        // the view is made again.
        PremiumInfoItem info = app.premiumInfoFeed.getPremiumInfoItem();

        ((TextView) rootView.findViewById(R.id.txtTitle)).setText(info.premiumTitle);
        ((TextView) rootView.findViewById(R.id.txtBenefits)).setText(TextUtils.join("\n", info.premiumBenefits));

        // The button is a layout whose inner lytButton takes the click and whose txtButtonTitle
        // holds the label.
        View btnChoosePlan = rootView.findViewById(R.id.btnChoosePlan);
        ((TextView) btnChoosePlan.findViewById(R.id.txtButtonTitle)).setText(info.premiumButtonChoosePlan);
        // The listener goes on the inner layout, so the clickable area is that layout. The host
        // must be a PremiumActivity.
        btnChoosePlan.findViewById(R.id.lytButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PremiumActivity) getActivity()).choosePlan();
            }
        });
        return rootView;
    }
}
