// Stand-in for the UMeng share SDK (com.umeng.socialize), which no registry serves.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Shares a web link by handing "title / description / url" as text to the platform's app
 * (ACTION_SEND, text/plain, setPackage). The listener hears onStart, then onResult once the app
 * has been started, or onError if no activity of that app takes the intent.
 */
public class ShareAction {

    private final Activity activity;
    private UMWeb web;
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        String pkg = UMShareAPI.packageOf(platform);
        if (pkg == null || web == null) {
            fail(new IllegalStateException(pkg == null ? "no share platform set" : "nothing to share"));
            return;
        }
        String title = web.getTitle();
        String description = web.getDescription();
        StringBuilder text = new StringBuilder();
        append(text, title);
        if (description != null && !description.equals(title)) {
            append(text, description);
        }
        append(text, web.toUrl());

        // Only text is sent, and the UMWeb thumbnail is dropped, whereas the SDK passes it on to
        // the platform.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.toString())
                .setPackage(pkg);
        if (title != null && !title.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        if (listener != null) {
            listener.onStart(platform);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            fail(new ActivityNotFoundException("no activity in " + pkg + " accepts a shared link for "
                    + platform + ": " + e.getMessage()));
            return;
        }
        // onResult fires as soon as the app has started, not when the user finishes sharing as in
        // the UMeng SDK, and onCancel is never called.
        if (listener != null) {
            listener.onResult(platform);
        }
    }

    private void fail(Throwable t) {
        if (listener != null) {
            listener.onError(platform, t);
        }
    }

    private static void append(StringBuilder sb, String part) {
        if (part == null || part.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(part);
    }
}
