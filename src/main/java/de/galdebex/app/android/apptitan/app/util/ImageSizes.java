package de.galdebex.app.android.apptitan.app.util;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.util.FileProxy;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;

public class ImageSizes {

    /**
     * Returns the current defined thumbnail size by image DPI
     */
    public static String getThumbnailSize() {
        //Identify image format by display-metrics
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Metrics come from the main activity's display, so this must run while a main activity is
        // set.
        TitanApp.getInstance().getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Only exact low, medium and high densities match; every other density maps to
        // "thumbnail_x_large".
        if(outMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH){
            return "thumbnail_large";
        }else if (outMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM){
            return "thumbnail_medium";
        }else if (outMetrics.densityDpi == DisplayMetrics.DENSITY_LOW){
            return "thumbnail_small";
        }else {
            return "thumbnail_x_large";
        }
    }

    /**
     * Resolves the server image element to the requested scale mode.
     * EXTERNAL will return the external url to avoid any local scaling.
     * @param remoteUrl full url over the apiendpoint
     * @return parsed url fitting our needs
     */
    public static String resolveImageUrl(String remoteUrl, ImageScaleMode mode){
        LunaMasApplication config = TitanApp.getInstance().getConfig();
        String size;
        switch(mode){
            case THUMBNAIL: size = getThumbnailSize(); break;
            case SCALE_TO_WIDTH: size = getScaleWidthSize(); break;
            // EXTERNAL returns the url untouched and skips FileProxy.
            case EXTERNAL: return remoteUrl;
            // Any other mode requests the "photo" size.
            default: size = "photo"; break;
        }
        return FileProxy.buildUrl(config, remoteUrl, size);
    }

    /**
     * Returns the current defined size for scaling to a width by image resolution
     */
    public static String getScaleWidthSize(){
        DisplayMetrics outMetrics = new DisplayMetrics();
        TitanApp.getInstance().getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        //Identify image format by display-metrics
        int width;
        // In landscape the height is used, so the same bucket is chosen in either orientation.
        if(TitanApp.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            width = outMetrics.widthPixels;
        }else{
            //handle landscape as well so the image will have full width
            width = outMetrics.heightPixels;
        }

        // This picks the smallest bucket at or above the width, e.g. 1080 gives "w1280"; anything
        // above 1600 gives "w1920".
        if (width <= 320) {
            return "w320";
        } else if (width <= 640) {
            return "w640";
        } else if (width <= 960) {
            return "w960";
        } else if (width <= 1280) {
            return "w1280";
        } else if (width <= 1600) {
            return "w1600";
        } else if (width <= 1920) {
            return "w1920";
        } else {
            return "w1920";
        }
    }

}
