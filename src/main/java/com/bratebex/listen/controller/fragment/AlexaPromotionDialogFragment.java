/*
 * Builds an AlertDialog whose message and positive action depend on the promotion type, which must
 * be set with setType before the dialog is created. LOGIN opens LoginActivity for a result and
 * passes it a reason text. LINK starts the intent from AlexaAccountManager right away. The
 * negative button only closes the dialog.
 */
package com.bratebex.listen.controller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.model.AlexaPromotionManager;
import com.bratebex.listen.utils.AlexaAccountManager;

/**
 * Promotes linking the account to the voice assistant. Its button links at once when the user is
 * logged in (LINK), else it asks for the login first, which then links (LOGIN).
 */
public class AlexaPromotionDialogFragment extends DialogFragment {

    /**
     * LINK is used unless setType is called before onCreateDialog.
     */
    private AlexaPromotionManager.PromotionType type = AlexaPromotionManager.PromotionType.LINK;

    public static AlexaPromotionDialogFragment newInstance() {
        AlexaPromotionDialogFragment fragment = new AlexaPromotionDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setType(AlexaPromotionManager.PromotionType type) {
        this.type = type;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ListenMainApplication app = ListenMainApplication.getInstance();
        // Read once when the dialog is built, so calling setType later does not change a dialog
        // that already exists.
        final boolean login = type == AlexaPromotionManager.PromotionType.LOGIN;
        return new AlertDialog.Builder(getActivity())
                .setTitle(app.getLanguageString("alexa_promotion_title"))
                .setMessage(app.getLanguageString(login ? "alexa_user_login_reason_message" : "alexa_promotion_info"))
                .setPositiveButton(app.getLanguageString("alexa_promotion_link_button"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (login) {
                            // Started from the activity rather than the fragment, so result code
                            // 1234 is delivered to the activity's onActivityResult.
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.putExtra("fromSettings", true);
                            intent.putExtra("alexaReasonText", app.getLanguageString("alexa_user_login_reason_message"));
                            getActivity().startActivityForResult(intent, 1234);
                        } else {
                            startActivity(AlexaAccountManager.getInstance().getAlexaAppToAppIntent(getActivity()));
                        }
                    }
                })
                .setNegativeButton(app.getLanguageString("access_misc_close_button"), null)
                .create();
    }
}
