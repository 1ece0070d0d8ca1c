package de.galdebex.app.android.apptitan.app.uielements.titanList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.logging.FLog;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.NetworkUtils;

import org.json.JSONObject;

/**
 * Default Imageview that lets us load graphics out of a url and shows a
 * "No connection" and an "Error" message.
 */
public class TitanImageView extends LinearLayout {

    /**
     * Fresco view that shows the image. It sits inside the inflated layout, so it is not this view
     * itself.
     */
    private SimpleDraweeView imageView; //the ui view showing the image
    private View rootView;
    /**
     * Filled only by the second pipeline fetch in load(), so it stays null for resource-only
     * loads.
     */
    private Bitmap bitmap;
    private String imageUrl = null; //url of the image to load
    private String fallbackUrl = null; //alternative url, in case theres an error loading the default url
    /**
     * -1 means no resource is set. Any other value makes load() ignore imageUrl.
     */
    private int resourceId = -1;
    /**
     * -1 means no fallback. onFailure consumes it once and then resets it to -1.
     */
    private int fallbackResourceId = -1;
    private Integer noConnectionResId = R.drawable.imageloader_no_connection;
    private Integer errorResId = R.drawable.imageloader_error;
    private Context context;

    private ScalingUtils.ScaleType scaleType = null;
    private boolean circle = false;
    private boolean hideOnFailure = false;

    public TitanImageView(Context context) {
        super(context);
        this.context = context;
        initViews(context);
    }

    public TitanImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    public TitanImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews(context);
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 is 27.5 + 0.5, which gives 28px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private void initViews(Context context) {
        // Inflating with this as the parent attaches the layout and returns this, so rootView is
        // this view. Hiding it hides the whole widget.
        rootView = LayoutInflater.from(context).inflate(R.layout.titan_imageview_layout, this);
        imageView = rootView.findViewById(R.id.fresco_imageview);
    }


    /**
     * Loads a packaged drawable through the same drawee via a res URI, so the rounding and scale
     * type set on the hierarchy still apply.
     */
    private void showResource(int resId) {
        Uri picUri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(resId))
                .build();

        imageView.setImageURI(picUri);
    }


    /**
     * Takes effect only on the next load(). There is no way to turn it off again.
     */
    public TitanImageView setCircle() {
        circle = true;
        return this;
    }

    public TitanImageView setScaleType(ScalingUtils.ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    /**
     * Setters only store values and return this for chaining. Nothing is shown until load() is
     * called.
     */
    public TitanImageView setResourceId(Integer resId) {
        this.resourceId = resId;
        return this;
    }

    public TitanImageView setUrl(String url) {
        this.imageUrl = url;
        return this;
    }

    //apply the margins (in dp) given by the json object
    public void applyMargins(JSONObject p) {

        // Missing keys count as 0dp. These values become margins, not padding. Example: "left": 8
        // at density 2 gives a 16px margin.
        int left = p.optInt("left",0);
        int top = p.optInt("top",0);
        int right = p.optInt("right",0);
        int bottom = p.optInt("bottom",0);

        // Replaces any existing layout params, forcing full width and wrap-content height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(
                dpToPx(left),
                dpToPx(top),
                dpToPx(right),
                dpToPx(bottom)
        );

        this.setLayoutParams(lp);

    }


    /**
     * Load an image from the provided url. Loads the error icon from resources when an error occured.
     */
    public void load() {

        // Rounding and scale type are set on the hierarchy before the image is assigned, so they
        // apply to the first frame shown.
        if (circle) {
            RoundingParams roundingParams = RoundingParams.asCircle();
            imageView.getHierarchy().setRoundingParams(roundingParams);
        }

        if (scaleType != null) {
            imageView.getHierarchy().setActualImageScaleType(scaleType);
        }

        // A resource id wins over a URL. When none is set, imageUrl must be non-null here.
        if (resourceId != -1) {
            showResource(resourceId);
        } else {

            ImageDecodeOptions imageDecodeOptions = ImageDecodeOptions.newBuilder()
                    .build();

            // FULL_FETCH lets the request go to the network. EXIF auto-rotation is on, and
            // progressive rendering is off.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(imageUrl))
                    .setImageDecodeOptions(imageDecodeOptions)
                    .setAutoRotateEnabled(true)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                    .setProgressiveRenderingEnabled(false)
                    .build();

            // The listener resizes the view once the image info is known and runs the fallback
            // chain on failure.
            AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(new ImageLoadListener())
                    .setImageRequest(imageRequest).build();

            imageView.setController(draweeController);



            // This is a separate fetch of the same request, independent of the drawee, used only
            // to capture a Bitmap for getBitmap(). Its callbacks run on whichever thread delivers
            // the result. The pipeline releases its bitmap once onNewResultImpl returns, so a
            // copy is kept.
            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, context);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(Bitmap bp) {
                    bitmap = bp == null ? null : bp.copy(bp.getConfig(), false);
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {

                }

            }, CallerThreadExecutor.getInstance());
        }

    }

    /**
     * Returns null until the separate fetch has delivered a result.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public SimpleDraweeView getImageView() {
        return imageView;
    }


    /**
     * Inner class, so it reads and changes the outer view's state, and calls load() again on
     * failure.
     */
    class ImageLoadListener extends BaseControllerListener {

        /**
         * Resizes the view to fill the width and derive its height. Example: a 1200x800 image
         * gives a ratio of 1.5, so a 360px-wide view becomes 240px tall.
         */
        void adjustAspectRatio(ImageInfo imageInfo) {

            if (imageInfo != null) {
                if (scaleType != null) {
                    //don't set aspect ratio if no scale type set
                    imageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    imageView.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                }
            }
        }

        @Override
        public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
            // Assumes the pipeline passes an ImageInfo object.
            handleFinal(id, (ImageInfo) imageInfo, animatable);
        }

        @Override
        public void onIntermediateImageSet(String id, Object imageInfo) {
            // Intermediate images also adjust the ratio, so the layout is sized before the final
            // image arrives.
            handleIntermediate(id, (ImageInfo) imageInfo);
        }

        public void handleIntermediate(String id, ImageInfo imageInfo) {
            adjustAspectRatio(imageInfo);
        }

        public void handleFinal(String id, ImageInfo imageInfo, Animatable anim) {
            adjustAspectRatio(imageInfo);
        }


        @Override
        public void onFailure(String id, Throwable throwable) {
            // Fallback order on failure: fallback URL, then fallback resource, then hide the view
            // or show a status icon.
            FLog.e(getClass(), throwable, "Error loading %s", id);

            if (!(fallbackUrl == null)) {
                //we had an error loading the default url, retry with the fallback url
                imageUrl = fallbackUrl;
                // Cleared before reloading so that a failing fallback URL falls through to the
                // next step instead of retrying forever.
                fallbackUrl = null;

                //reload with new url
                load();

            } else if (fallbackResourceId != -1) {
                //we had an error loading the default image, retry displaying fallback image
                resourceId = fallbackResourceId;
                // Cleared so the fallback resource is used at most once.
                fallbackResourceId = -1;
                showResource(resourceId);
            } else {

                if (hideOnFailure) {
                    // GONE also gives up the view's layout space.
                    rootView.setVisibility(View.GONE);
                } else {
                    //we had an error loading the default url, and no fallback url could be loaded...
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        //show no connection icon
                        showResource(noConnectionResId);
                    } else {
                        //show error icon
                        showResource(errorResId);
                    }
                }
            }

        }

    }


}
