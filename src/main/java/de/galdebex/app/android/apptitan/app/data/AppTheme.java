/*
 * Reads colours and an optional background image from a JSON style object and applies them to the
 * main activity's window, action bar and background image view. setStyle must come first:
 * applyStyle returns false and changes nothing while no style is set. applyStyle fills the
 * nullable colour fields, and each getter returns the matching colour or falls back to
 * defaultColor when that colour is still null. A section absent from the style leaves its fields
 * at the values from the previous call.
 */
package de.galdebex.app.android.apptitan.app.data;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.FileProxy;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import org.json.JSONObject;

public class AppTheme {
	private TitanApp titanApp = TitanApp.getInstance();
	private MainActivity mainActivity;
	private JSONObject style;
	private int defaultColor;
	private Integer tabHighlightColor = null;
	private Integer fontHighlightColor = null;
	private Integer highlightDimColor = null;
	private Integer highlightShadeColor = null;
	private Integer backgroundColor = null;
	private Integer barColor = null;
	private Integer fontColor = null;
	private Integer highlightColor = null;

	public AppTheme() {

	}
	/**
	 * Converts to HSV and lowers the value component by percent/100, so with percent 10 a value of
	 * 0.8 becomes 0.7 before converting back.
	 */
	private int darkenColor(int color, int percent) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Dividing by 100.00 keeps the division floating point; 10/100 in integers would be 0 and
		// leave the colour unchanged.
		hsv[2] -= percent/100.00;
		color = Color.HSVToColor(hsv);
		return color;
	}

	/**
	 * A string that Color.parseColor rejects with IllegalArgumentException, or an empty string
	 * (StringIndexOutOfBoundsException), yields null instead of a colour.
	 */
	public Integer parseColorOrNull(String value) {
		Integer color;
		try {
			color = Color.parseColor(value);
		} catch (IllegalArgumentException | StringIndexOutOfBoundsException iae) {
			color = null;
		}
		return color;
	}

	public void setStyle(JSONObject style) {
		this.style = style;
	}

	public boolean applyStyle () {
		// The activity is fetched again on every call, so later calls use the current main
		// activity.
		mainActivity = titanApp.getMainActivity();
		if (style == null) {
			return false;
		}
		JSONObject window = style.optJSONObject("window");
		JSONObject font = style.optJSONObject("font");
		JSONObject background_image = style.optJSONObject("background_image");
		JSONObject tab = this.style.optJSONObject("tab");
		// Until applyStyle reaches this line, defaultColor is the int default 0, so getters called
		// earlier return 0 for unset colours.
		defaultColor = Color.BLACK;

		if (tab != null) {
			// optString returns an empty string for a missing key, which parseColorOrNull turns
			// into null, so the getter falls back to defaultColor.
			tabHighlightColor = parseColorOrNull(tab.optString("highlightColor"));
		}

		if (window != null) {
			backgroundColor = parseColorOrNull(window.optString("backgroundColor"));
			barColor = parseColorOrNull(window.optString("barColor"));
		}

		if (font != null) {
			fontHighlightColor = parseColorOrNull(font.optString("highlight"));
			// The derived colours are null whenever highlight is missing or unparsable, so their
			// getters fall back to defaultColor as well.
			highlightDimColor = fontHighlightColor == null ? null : darkenColor(fontHighlightColor, 10);
			highlightShadeColor = fontHighlightColor == null ? null : darkenColor(fontHighlightColor, 10);
			fontColor = parseColorOrNull(font.optString("color"));
			highlightColor = parseColorOrNull(font.optString("highlight"));
		}

		// applying background image
		TitanImageView backgroundImageView = mainActivity.findViewById(R.id.window_background_image_view);
		int visibility = View.VISIBLE;
		// The image is loaded only when a src key is present; otherwise the view becomes
		// INVISIBLE, which still keeps its layout space.
		if (background_image != null && background_image.has("src")) {
			backgroundImageView.setUrl(FileProxy.buildUrl(titanApp.getConfig(),background_image.optString("src")))
					.load();
		} else
			visibility = View.INVISIBLE;
		backgroundImageView.setVisibility(visibility);

		// A null colour leaves the current window background and action bar as they are.
		if (backgroundColor != null) {
			mainActivity.getWindow().getDecorView().setBackgroundColor(backgroundColor);
		}

		if (barColor != null) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(barColor));
		}

		return true;
	}

	private android.support.v7.app.ActionBar getSupportActionBar() {
		return mainActivity.getSupportActionBar();
	}

	public int getTabHighlightColor() {
		return tabHighlightColor == null ?  defaultColor : tabHighlightColor;
	}
	public int getFontHighlightColor() {
		return fontHighlightColor == null ?  defaultColor : fontHighlightColor;
	}
	public int getHighlightDimColor() {
		return highlightDimColor == null ?  defaultColor : highlightDimColor;
	}
	public int getHighlightShadeColor() {
		return highlightShadeColor == null ?  defaultColor : highlightShadeColor;
	}

	public int getBackgroundColor() {
		return backgroundColor == null ?  defaultColor : backgroundColor;
	}

	public int getBarColor() {
		return barColor == null ?  defaultColor : barColor;
	}

	public int getFontColor() {
		return fontColor == null ? defaultColor : fontColor;
	}

	public int getHighlightColor() {
		return highlightColor == null ? defaultColor : highlightColor;
	}
}
