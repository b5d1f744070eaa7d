/*
 * Tests the letter list reached from the user centre. A new account has three unread letters, and
 * opening one marks it read, lowers the badge and the stored count, and makes the list reload from
 * the server. With twelve letters the list loads its second page once, and reading a letter from
 * that page reloads page one. asSent rebuilds the detail intent through a Parcel, so the detail
 * screen sees the letter as it was before the list changed it.
 */
package com.elverio.expo.ui.MyLetter;

import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.bean.InternalLetterList;
import com.elverio.expo.ui.LetterDetail.LetterDetailActivity;
import com.elverio.expo.ui.Main.MainActivity;
import com.elverio.expo.ui.UserCenter.UserCenterFragment;
import com.elverio.expo.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyLetterTest {
    /**
     * The password used for the test account.
     */
    private static final String PWD = "secret1";

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
    }

    @Test
    public void readingAnUnreadLetterMarksItReadAndLowersTheBadge() {
        AppTestSupport.registerAndLogIn(AppTestSupport.uniqueEmail("my-letter"), PWD);
        MainActivity main = AppTestSupport.startApp();
        TextView badge = main.findViewById(R.id.fuc_tv_msg_count);
        // The badge shows the three unread letters of a new account before the list is opened.
        AppTestSupport.waitFor(() -> "3".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.fuc_rlt_msg).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserCenterFragment.RequestCode_Letter, open.requestCode);
        MyLetterActivity screen = Robolectric.buildActivity(MyLetterActivity.class, open.intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.content_list);
        // Three letters give 4 rows, and each letter row shows its unread dot.
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertEquals("Welcome to the Expo", text(list, 0, R.id.tv_title));
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, dot(list, i));
        }

        // Kept so that a reload can be detected when the list's adapter is no longer the same
        // object.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        // The click hides row 0's dot at once, before the detail screen is built.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        AppTestSupport.waitFor(() -> dot(list, 0) == View.GONE);
        LetterDetailActivity letter = Robolectric.buildActivity(LetterDetailActivity.class,
                asSent(shadowOf(screen).getNextStartedActivity())).setup().get();
        assertEquals("Welcome to the Expo", ((TextView) letter.findViewById(R.id.tv_title)).getText().toString());

        // Badge, stored count and server all drop from 3 to 2 after the letter is read.
        AppTestSupport.waitFor(() -> "2".contentEquals(badge.getText()));
        assertEquals(2, PrefUtils.getUnReadCount());
        assertEquals(2, (int) ApiFactory.getExpoApiSingleton().GetUnReadLetterCount().blockingFirst().Data);
        // The list reloads on the unread change and shows the server's read state.
        AppTestSupport.waitFor(() -> list.getAdapter() != shown && list.getAdapter().getItemCount() == 4);
        assertEquals(View.GONE, dot(list, 0));
        assertEquals(View.VISIBLE, dot(list, 1));
    }

    @Test
    public void lettersArePagedOnceAndAReadLetterReloadsThemFromPageOne() {
        String email = AppTestSupport.uniqueEmail("my-letter");
        AppTestSupport.registerAndLogIn(email, PWD);
        // i runs from 4 to 12, adding nine letters to the three a new account has, which gives
        // twelve: 11 rows at first and 13 after the second page.
        for (int i = 4; i <= 12; i++) {
            AppTestSupport.server().sendLetter(email, "Letter " + i);
        }
        MyLetterActivity screen = Robolectric.buildActivity(MyLetterActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.content_list);
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);

        // Reaching the end again before page 2 has come loads it once.
        assertEquals(13, AppTestSupport.reachEndTwiceWhileLoading(list));

        // Reading a letter of page 2 changes the unread count, which reloads page 1.
        RecyclerView.Adapter<?> paged = list.getAdapter();
        // Row 11 is one of the two letters that the second page added.
        list.scrollToPosition(11);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(11).itemView.findViewById(R.id.card_view).performClick();
        Robolectric.buildActivity(LetterDetailActivity.class, asSent(shadowOf(screen).getNextStartedActivity())).setup();
        // The read changes the unread count, so a new adapter replaces the paged one and shows
        // page 1 again with 11 rows.
        AppTestSupport.waitFor(() -> list.getAdapter() != paged);
        assertEquals(11, list.getAdapter().getItemCount());
    }

    /**
     * On a device the intent is parcelled as the screen starts, before the list marks its letter
     * read; Robolectric passes on the list's own letter, so a copy is made as it was sent.
     */
    private static Intent asSent(Intent intent) {
        // A Parcel from obtain() is recycled in the finally block even if reading fails.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Reading starts from the position that writing left, so it is reset to 0 to read the
            // intent from its start.
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            InternalLetterList.ListBean letter = (InternalLetterList.ListBean) copy.getSerializableExtra(LetterDetailActivity.LetterKey);
            // Status 0 is set on the copy only, so the detail screen gets the status from before
            // the list's click.
            letter.setReadStatus(0);
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Returns the visibility of a row's unread dot; the row must be laid out for its view holder
     * to exist.
     */
    private static int dot(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_status).getVisibility();
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
