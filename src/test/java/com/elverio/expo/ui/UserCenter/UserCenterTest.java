/*
 * Robolectric tests of the user centre tab inside MainActivity. They cover the profile display and
 * pull-to-refresh, picking and uploading an avatar through ImageSelectorActivity, and offering,
 * downloading and installing an update, both from the version row and from the start-up dialog.
 * setUp takes the server from a fresh start, and tearDown puts the server's version number back to
 * 0 after the update tests raise it. The tests click real views, read started activities, dialogs
 * and downloads through Robolectric shadows, and use AppTestSupport.waitFor for answers that
 * arrive asynchronously. Both update tests first call readyDownloads and end with
 * assertInstalledOnCompletion, which checks the install intent sent after the download-complete
 * broadcast.
 */
package com.elverio.expo.ui.UserCenter;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverio.expo.AppTestSupport;
import com.elverio.expo.R;
import com.elverio.expo.data.api.ApiFactory;
import com.elverio.expo.data.api.ExpoApi;
import com.elverio.expo.server.ExpoServer;
import com.elverio.expo.ui.Main.MainActivity;
import com.elverio.expo.ui.dialog.VersionDialog;
import com.elverio.expo.util.PackageUtils;
import com.elverio.expo.util.PermissionUtils;
import com.elverio.expo.util.PrefUtils;
import com.elverio.expo.util.download.DownLoadProgress;
import com.elverio.expo.util.download.DownloadUtil;
import com.jaiky.imagespickers.ImageSelectorActivity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private static final String PWD = "secret1";
    private static final String APK = "download/expo-stand-in.apk";
    private static final String INSTALL_URI = "content://com.elverio.expo.downloadmaster.fileprovider/download/expo-stand-in.apk";

    private ExpoServer server;
    private Application app;

    @Before
    public void setUp() {
        server = AppTestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Version numbers set by the update tests would otherwise stay on the server after those
        // tests finish.
        server.setVersionNum(0);
    }

    @Test
    public void profileShowsLogInThenTheServersDataAndRefreshes() throws Exception {
        // register leaves the app logged out, so the name row first shows the login prompt
        // asserted below.
        String email = register("uc-profile");
        MainActivity main = startApp();
        TextView name = main.findViewById(R.id.tv_realname);
        TextView mail = main.findViewById(R.id.fuc_tv_email);
        ImageView head = main.findViewById(R.id.fuc_iv_headimg);
        assertEquals(main.getString(R.string.fuc_login), name.getText().toString());

        name.performClick();
        // Clicking the name while logged out starts the login screen; AppTestSupport.logIn
        // completes that login from the captured intent.
        AppTestSupport.logIn(shadowOf(main).getNextStartedActivity(), email, PWD);
        AppTestSupport.waitFor(() -> email.contentEquals(mail.getText()));
        assertEquals(main.getString(R.string.fuc_setrealname), name.getText().toString());

        // Name and picture change on the server (as from another device); a pull shows them.
        ExpoApi api = ApiFactory.getExpoApiSingleton();
        // These calls go straight through the API singleton and block until the server answers.
        // The user centre views learn of the changes only through the pull-to-refresh below.
        api.UserInfoEdit("Ada").blockingFirst();
        String pic = api.UploadHeadImg(MultipartBody.Part.createFormData("picture", "a.png",
                RequestBody.create(MediaType.parse("image/png"), photo()))).blockingFirst().Data;
        // Keeping the current drawable lets the last wait check that a new image was set, not just
        // that some image is present.
        Drawable before = head.getDrawable();
        // The fragment's root view is cast to SwipeRefreshLayout so it can be pulled; a different
        // root layout would fail here with a ClassCastException.
        AppTestSupport.pullToRefresh((SwipeRefreshLayout) userCentre(main).getView());
        AppTestSupport.waitFor(() -> "Ada".contentEquals(name.getText()));
        assertEquals(pic, PrefUtils.getUserPic());
        AppTestSupport.waitFor(() -> head.getDrawable() != null && head.getDrawable() != before);
    }

    @Test
    public void avatarPickedFromTheHeadImageIsUploadedStoredAndShown() throws Exception {
        String email = register("uc-avatar");
        File photo = photo();

        MainActivity main = startApp();
        ImageView head = main.findViewById(R.id.fuc_iv_headimg);
        // The photo button also requires a login first; the login screen it opens is completed the
        // same way as in the profile test.
        main.findViewById(R.id.fuc_ib_photo).performClick();
        AppTestSupport.logIn(shadowOf(main).getNextStartedActivity(), email, PWD);

        // Drains the for-result starts recorded so far, so the next call sees only what the
        // head-image click starts.
        startedForResult(main);
        head.performClick();
        // Without the permissions they are asked for (one set at a time) and no picker opens.
        assertEquals(Collections.singletonList(PermissionUtils.REQUEST_CAMERA), startedForResult(main));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With all three permissions granted, the same click now gets past the permission check
        // and starts the picker for a result.
        head.performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(main).getNextStartedActivityForResult();
        // Building the picker from the captured intent gives it the extras ImageSelector set; its
        // onCreate then starts the system image picker.
        ImageSelectorActivity picker = Robolectric.buildActivity(ImageSelectorActivity.class, toPicker.intent).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Plays the system picker's answer back with the file Uri of the generated photo; the
        // picker then processes the file and sets its own result.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Drawable before = head.getDrawable();
        // Hands the picker's result code and data to the main screen under the original intent, as
        // the system does when a started screen returns.
        shadowOf(main).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // This toast appears only after the upload has been answered, so it marks the point where
        // the stored picture can be checked.
        AppTestSupport.waitFor(() -> main.getString(R.string.picpick_txxgcg).equals(AppTestSupport.latestToast()));
        assertTrue(PrefUtils.getUserPic().startsWith(server.baseUrl() + "upload/head/"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.elverio.expo.action.userheadimg".equals(i.getAction())));
        AppTestSupport.waitFor(() -> head.getDrawable() != null && head.getDrawable() != before);
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        readyDownloads();
        // With the server at the installed version code, no update is offered: the label shows the
        // fuc_newversion text and the row gets no click listener.
        int installed = PackageUtils.getAppVersionCode(app);
        server.setVersionNum(installed);
        MainActivity main = startApp();
        TextView version = main.findViewById(R.id.fuc_tv_version);
        View row = main.findViewById(R.id.fs_rlt_update);
        AppTestSupport.waitFor(() -> main.getString(R.string.fuc_newversion).contentEquals(version.getText()));
        assertFalse(row.hasOnClickListeners());

        // One above the installed code makes the server offer a newer version; the refresh shows
        // the offer in red and makes the row clickable.
        server.setVersionNum(installed + 1);
        AppTestSupport.pullToRefresh((SwipeRefreshLayout) userCentre(main).getView());
        AppTestSupport.waitFor(() -> "New version 1.0.0 available".contentEquals(version.getText()));
        assertEquals(main.getResources().getColor(R.color.textRed), version.getCurrentTextColor());

        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VersionDialog);
        assertEquals("Stand-in release. Bug fixes and faster article lists.",
                ((TextView) dialog.findViewById(R.id.tv_log)).getText().toString());
        dialog.findViewById(R.id.btn_update).performClick();
        // Without the write permission, the update button requests it with code 12001 instead of
        // starting a download.
        assertEquals(12001, shadowOf(main).getLastRequestedPermission().requestCode);

        // The row is clicked again after the grant, and the new dialog it opens is read with
        // getLatestDialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_update).performClick();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Request 0 is the first download enqueued in this test, so it must point at the APK on
        // the server.
        assertEquals(server.baseUrl() + APK, shadowOf(downloads.getRequest(0)).getUri().toString());
        assertEquals(main.getString(R.string.version_downning), AppTestSupport.latestToast());

        assertInstalledOnCompletion();
    }

    @Test
    public void updateOfferedAtStartIsDownloadedAndInstalled() throws Exception {
        readyDownloads();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        server.setVersionNum(PackageUtils.getAppVersionCode(app) + 1);
        startApp();
        // With a newer version on the server, the dialog opens on its own once the start-up check
        // has been answered.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VersionDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_update).performClick();
        // Both permissions were granted before start-up, so the update button goes straight to the
        // DownLoadProgress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownLoadProgress);

        // DownloadTask looks for an earlier download of the file on its own thread, then asks for it.
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // The request is enqueued off the main thread, so the test waits for it instead of reading
        // it straight after the click.
        AppTestSupport.waitFor(() -> downloads.getRequestCount() == 1);
        assertEquals(server.baseUrl() + APK, shadowOf(downloads.getRequest(0)).getUri().toString());

        assertInstalledOnCompletion();
    }

    /** The system's completion broadcast for download 0 sends the install screen the APK. */
    private void assertInstalledOnCompletion() {
        // The loop pops every start recorded so far, so the next started activity read after the
        // broadcast must be the install screen.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // Id 0 is the download that both calling tests read with getRequest(0).
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Runs the main looper so the app's receiver handles the broadcast and starts the install
        // screen before the check.
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(INSTALL_URI, install.getData().toString());
        // The read grant must be set on the intent, or the installer could not open the content
        // URI.
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Readies the downloads as on a device, where the public Download folder lies inside external
     * storage as the FileProvider's paths expect; Robolectric keeps the two apart, so the folder is
     * linked where it belongs. DownloadUtil and FileProvider keep in statics what they were first
     * given (a context, the folders); each test has a new application and folders, so those go.
     */
    private static void readyDownloads() throws IOException {
        // Clearing "instant" makes DownloadUtil build a new instance with this test's application
        // instead of keeping the previous test's.
        ReflectionHelpers.setStaticField(DownloadUtil.class, "instant", null);
        // An empty cache makes FileProvider read its paths again against this test's folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // createSymbolicLink creates the link at the first path, pointing to the second. It fails
        // if that path already exists, so the folder must not have been made earlier in the test.
        Files.createSymbolicLink(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).toPath(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toPath());
    }

    /** The request codes of the screens started for a result since the last call. */
    private static List<Integer> startedForResult(Activity activity) {
        List<Integer> codes = new ArrayList<>();
        // Each call removes the entry it returns, so the loop also empties the queue that the next
        // call reads.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            codes.add(r.requestCode);
        }
        return codes;
    }

    /** A new account on the stand-in; the app stays logged out. */
    private static String register(String prefix) {
        String email = AppTestSupport.uniqueEmail(prefix);
        AppTestSupport.register(email, PWD);
        PrefUtils.cleanHeaderValue();
        return email;
    }

    private File photo() throws IOException {
        File photo = new File(app.getCacheDir(), "photo.png");
        // A 64x48 RGB image, all black because new pixels start at zero, written as a PNG by the
        // JVM's ImageIO. It serves both as the upload body and as the picked photo.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        return photo;
    }

    /** The shared start, then one more run of the main looper before the test looks. */
    private static MainActivity startApp() {
        MainActivity main = AppTestSupport.startApp();
        // The extra idle lets work that the start posted to the main looper finish before the test
        // reads views.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static UserCenterFragment userCentre(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserCenterFragment) {
                return (UserCenterFragment) f;
            }
        }
        // Fails with a clear message if MainActivity holds no UserCenterFragment, instead of a
        // null pointer later in the test.
        throw new AssertionError("no user centre");
    }
}
