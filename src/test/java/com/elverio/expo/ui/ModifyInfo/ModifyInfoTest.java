/*
 * Follows editing the display name from the user centre. The edit button starts ModifyInfoActivity
 * for a result, that screen rejects a blank name and saves a trimmed one, and its result is passed
 * back to MainActivity, which then shows the name the server also returns.
 */
package com.elverio.expo.ui.ModifyInfo;

import android.widget.EditText;
import android.widget.TextView;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.ui.Main.MainActivity;
import com.elverio.expo.ui.UserCenter.UserCenterFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModifyInfoTest {
    /**
     * The password used for the test account.
     */
    private static final String PWD = "secret1";

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
    }

    @Test
    public void nameEditedFromTheUserCentreIsSavedAndShown() {
        String email = AppTestSupport.uniqueEmail("modify-info");
        AppTestSupport.registerAndLogIn(email, PWD);
        MainActivity main = AppTestSupport.startApp();
        TextView name = main.findViewById(R.id.tv_realname);
        // A new account has no name, so the label shows the fuc_setrealname prompt until a name is
        // saved.
        AppTestSupport.waitFor(() -> main.getString(R.string.fuc_setrealname).contentEquals(name.getText()));

        main.findViewById(R.id.btn_edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        // The request code is checked because receiveResult below returns the result under this
        // same intent.
        assertEquals(UserCenterFragment.RequestCode_ModifyInfo, edit.requestCode);
        ModifyInfoActivity screen = Robolectric.buildActivity(ModifyInfoActivity.class, edit.intent).setup().get();
        // The screen fills the email field with the account's email.
        assertEquals(email, ((EditText) screen.findViewById(R.id.et_mail)).getText().toString());
        EditText uname = screen.findViewById(R.id.et_uname);

        // A name of spaces alone is refused: the hint toast is shown and the screen stays open.
        uname.setText("   ");
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals(screen.getString(R.string.modify_info_uname_hint), AppTestSupport.latestToast());
        assertFalse(screen.isFinishing());

        // " Grace " is accepted and stored trimmed as "Grace", as both the label and the server
        // check below show.
        uname.setText(" Grace ");
        screen.findViewById(R.id.btn_save).performClick();
        AppTestSupport.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.common_save_succ), AppTestSupport.latestToast());
        // Robolectric does not deliver the result by itself, so the screen's result code and
        // intent are handed to main by hand.
        shadowOf(main).receiveResult(edit.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppTestSupport.waitFor(() -> "Grace".contentEquals(name.getText()));
        // The server returns the same trimmed name.
        assertEquals("Grace", ApiFactory.getExpoApiSingleton().GetUserInfo().blockingFirst().getRealName());
    }
}
