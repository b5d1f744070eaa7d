// Stand-in for the jaiky image picker library (com.jaiky.imagespickers), which no registry serves.
package com.jaiky.imagespickers;

/** Settings for one {@link ImageSelector#open} call, made with {@link Builder}. */
public class ImageConfig {

    public static final int DEFAULT_REQUEST_CODE = 1002;

    private final ImageLoader imageLoader;
    private final int steepToolBarColor;
    private final int titleBgColor;
    private final int titleTextColor;
    private final int titleSubmitTextColor;
    private final boolean singleSelect;
    private final boolean showCamera;
    private final String filePath;
    private final boolean crop;
    private final int aspectX;
    private final int aspectY;
    private final int outputX;
    private final int outputY;
    private final int requestCode;

    private ImageConfig(Builder b) {
        imageLoader = b.imageLoader;
        steepToolBarColor = b.steepToolBarColor;
        titleBgColor = b.titleBgColor;
        titleTextColor = b.titleTextColor;
        titleSubmitTextColor = b.titleSubmitTextColor;
        singleSelect = b.singleSelect;
        showCamera = b.showCamera;
        filePath = b.filePath;
        crop = b.crop;
        aspectX = b.aspectX;
        aspectY = b.aspectY;
        outputX = b.outputX;
        outputY = b.outputY;
        requestCode = b.requestCode;
    }

    public ImageLoader getImageLoader() { return imageLoader; }
    public int getSteepToolBarColor() { return steepToolBarColor; }
    public int getTitleBgColor() { return titleBgColor; }
    public int getTitleTextColor() { return titleTextColor; }
    public int getTitleSubmitTextColor() { return titleSubmitTextColor; }
    public boolean isSingleSelect() { return singleSelect; }
    public boolean isShowCamera() { return showCamera; }
    /** Folder for written images, relative to external storage (e.g. "/expo/images"). */
    public String getFilePath() { return filePath; }
    public boolean isCrop() { return crop; }
    public int getAspectX() { return aspectX; }
    public int getAspectY() { return aspectY; }
    public int getOutputX() { return outputX; }
    public int getOutputY() { return outputY; }
    public int getRequestCode() { return requestCode; }

    public static class Builder {
        private final ImageLoader imageLoader;
        private int steepToolBarColor;
        private int titleBgColor;
        private int titleTextColor;
        private int titleSubmitTextColor;
        private boolean singleSelect;
        private boolean showCamera;
        private String filePath = "/temp/pictures";
        private boolean crop;
        private int aspectX = 1;
        private int aspectY = 1;
        private int outputX;
        private int outputY;
        private int requestCode = DEFAULT_REQUEST_CODE;

        public Builder(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
        }

        public Builder steepToolBarColor(int color) {
            this.steepToolBarColor = color;
            return this;
        }

        public Builder titleBgColor(int color) {
            this.titleBgColor = color;
            return this;
        }

        public Builder titleTextColor(int color) {
            this.titleTextColor = color;
            return this;
        }

        public Builder titleSubmitTextColor(int color) {
            this.titleSubmitTextColor = color;
            return this;
        }

        public Builder singleSelect() {
            this.singleSelect = true;
            return this;
        }

        public Builder showCamera() {
            this.showCamera = true;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        /** Crop to aspectX:aspectY and scale the result to outputX x outputY pixels. */
        public Builder crop(int aspectX, int aspectY, int outputX, int outputY) {
            if (aspectX <= 0 || aspectY <= 0 || outputX < 0 || outputY < 0) {
                throw new IllegalArgumentException("bad crop " + aspectX + ":" + aspectY
                        + " " + outputX + "x" + outputY);
            }
            this.crop = true;
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            this.outputX = outputX;
            this.outputY = outputY;
            return this;
        }

        public ImageConfig build() {
            return new ImageConfig(this);
        }
    }
}
