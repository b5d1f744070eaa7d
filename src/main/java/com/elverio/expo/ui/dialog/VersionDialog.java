/*
 * Shows a version notice with a log text, a close icon and an update button. The close icon
 * dismisses the dialog through VersionDialogCloseHandler. The caller supplies the update action
 * through setUpdateLsn and the log text through setVersionNumberModel.
 */
package com.elverio.expo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.R;
import com.elverio.expo.data.bean.VersionNumberModel;

public class VersionDialog extends Dialog {
    private ImageView ivClose;
    private TextView tvLog;
    private Button btnUpdate;

    private View.OnClickListener lsnClose;
    private Context context;

    private VersionNumberModel versionNumberModel;

    public VersionDialog(Context context) {
        super(context, R.style.VersionDialog);
        this.context = context;

        // initLsn must run first because initView attaches lsnClose to the close icon; in the
        // reverse order it would attach null.
        initLsn();
        initView();
    }

    private void initLsn() {
        lsnClose = new VersionDialogCloseHandler(this);
    }

    private void initView() {
        setContentView(R.layout.dialog_version);
        ivClose = (ImageView) findViewById(R.id.iv_close);
        ivClose.setOnClickListener(lsnClose);
        tvLog = (TextView) findViewById(R.id.tv_log);
        btnUpdate = (Button) findViewById(R.id.btn_update);
    }

    void dismissOnClick(View view) {
        dismiss();
    }

    /**
     * The views exist from construction on, so this works any time afterward; tapping update does
     * not dismiss the dialog by itself.
     */
    public void setUpdateLsn(View.OnClickListener listener) {
        btnUpdate.setOnClickListener(listener);
    }

    /**
     * The model must be non-null, since its info is read at once.
     */
    public void setVersionNumberModel(VersionNumberModel versionNumberModel) {
        this.versionNumberModel = versionNumberModel;
        tvLog.setText(this.versionNumberModel.getInfo());
    }
}
