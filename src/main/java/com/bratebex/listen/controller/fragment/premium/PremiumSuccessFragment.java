/*
 * Shows the premium success page by filling its title, text and button label from the premium info
 * feed's item. Tapping the button closes the hosting premium activity.
 */
package com.bratebex.listen.controller.fragment.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.PremiumActivity;
import com.bratebex.listen.controller.fragment.ListenFragment;
import com.bratebex.listen.model.PremiumInfoItem;

/**
 * The last premium page, once the premium status has come back: the welcome, and the button that
 * closes the upsell.
 */
public class PremiumSuccessFragment extends ListenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_premium_success, container, false);
        // The premium info feed must already hold its item when this page is created, since its
        // fields are read on the next lines.
        PremiumInfoItem info = app.premiumInfoFeed.getPremiumInfoItem();

        ((TextView) rootView.findViewById(R.id.txtTitle)).setText(info.premiumSuccessTitle);
        ((TextView) rootView.findViewById(R.id.txtInfo)).setText(info.premiumSuccessInfo);

        View btnDone = rootView.findViewById(R.id.btnDone);
        ((TextView) btnDone.findViewById(R.id.txtButtonTitle)).setText(info.premiumButtonSuccess);
        // The listener sits on the button's inner lytButton layout rather than on btnDone itself.
        // The cast requires the host activity to be a PremiumActivity.
        btnDone.findViewById(R.id.lytButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PremiumActivity) getActivity()).close();
            }
        });
        return rootView;
    }
}
