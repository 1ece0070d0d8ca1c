package de.galdebex.android.toolbox.media.image.scale;

/**
 * How an image is requested from the server: a thumbnail, scaled to the screen width, fitted
 * (the full photo) or the external url as it is.
 */
public enum ImageScaleMode {
    THUMBNAIL,
    SCALE_TO_WIDTH,
    SCALE_TO_FIT,
    EXTERNAL
}
