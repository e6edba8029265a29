package com.bratebex.listen.controller.activity;

import android.view.KeyEvent;
import android.view.View;

import com.bratebex.listen.R;

/**
 * A screen over the current one (translucent theme): back hides it at once, without a transition.
 */
public class ListenOverlayActivity extends ListenActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View root = findViewById(R.id.root);
            if (root != null) {
                root.setVisibility(View.GONE);
            }
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
