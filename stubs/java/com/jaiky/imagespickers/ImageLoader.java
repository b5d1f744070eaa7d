// Stand-in for the jaiky image picker library (com.jaiky.imagespickers), which no registry serves.
package com.jaiky.imagespickers;

import android.content.Context;
import android.widget.ImageView;

/** Loads an image file path into a view; supplied by the app (e.g. with Glide). */
public interface ImageLoader {
    void displayImage(Context context, String path, ImageView imageView);
}
