// Stand-in for the jaiky image picker library (com.jaiky.imagespickers), which no registry serves.
package com.jaiky.imagespickers;

import android.app.Activity;
import android.content.Intent;

/** Opens {@link ImageSelectorActivity} for result with the config's request code (1002 by default). */
public class ImageSelector {

    public static void open(Activity activity, ImageConfig config) {
        if (activity == null || config == null) {
            throw new IllegalArgumentException("activity and config are required");
        }
        Intent intent = new Intent(activity, ImageSelectorActivity.class)
                .putExtra(ImageSelectorActivity.EXTRA_FILE_PATH, config.getFilePath())
                .putExtra(ImageSelectorActivity.EXTRA_CROP, config.isCrop())
                .putExtra(ImageSelectorActivity.EXTRA_ASPECT_X, config.getAspectX())
                .putExtra(ImageSelectorActivity.EXTRA_ASPECT_Y, config.getAspectY())
                .putExtra(ImageSelectorActivity.EXTRA_OUTPUT_X, config.getOutputX())
                .putExtra(ImageSelectorActivity.EXTRA_OUTPUT_Y, config.getOutputY())
                .putExtra(ImageSelectorActivity.EXTRA_STATUS_BAR_COLOR, config.getSteepToolBarColor());
        activity.startActivityForResult(intent, config.getRequestCode());
    }
}
