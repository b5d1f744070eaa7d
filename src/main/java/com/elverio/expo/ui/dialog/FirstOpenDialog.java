/*
 * Shows a one-screen dialog from a layout and closes it on back press or when its root layout is
 * tapped, with the tap handed to a separate listener class.
 */
package com.elverio.expo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.elverio.expo.R;

public class FirstOpenDialog extends Dialog {
    private LinearLayout llt;

    public FirstOpenDialog(Context context) {
        super(context, R.style.VersionDialog);
        setContentView(R.layout.dialog_first_open);
        llt = (LinearLayout) findViewById(R.id.llt_first_open);
        llt.setOnClickListener(new FirstOpenDialogRootClickHandler(this));
    }

    /**
     * Called back by FirstOpenDialogRootClickHandler, which passes along the tapped view.
     */
    void dismissOnClick(View view) {
        dismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
}
