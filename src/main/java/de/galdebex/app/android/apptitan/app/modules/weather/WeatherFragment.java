/*
 * Shows a web page named by the item JSON's "parameter" value in a WebView. onCreate parses the
 * JSON and the title from the arguments. onCreateView URL-decodes the value, enables JavaScript,
 * zoom and overview scaling, and loads the page, or shows the empty-view text when
 * app.isValidString rejects the value. Link taps are routed by scheme: tel and mailto go to
 * ExternalServices, http and https load in the same view, and anything else is dropped. onResume
 * and onPause pass the lifecycle on to the WebView.
 */
package de.galdebex.app.android.apptitan.app.modules.weather;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFragment extends Fragment {

	private WebView webView;
	private JSONObject itemJson;

	private String fragmentTitle;
	private String url;
  private TitanApp app;

  public static WeatherFragment newInstance(String fragTitle, JSONObject itemJsonObject) {
		WeatherFragment fragment = new WeatherFragment();
		Bundle args = new Bundle();
		args.putString("fragTitle", fragTitle);
		args.putString("itemJsonObject", itemJsonObject.toString());

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_module_weather, container, false);

    app = TitanApp.getInstance();

    ProgressHelper.show(app.getMainActivity());

		//Get the shortcut data
		url = itemJson.optString("parameter");

		//Initialize the webview.
		webView = rootView.findViewById(R.id.web_module_webview);

		//Load the url.
		if(app.isValidString(url)){
			try {
				// The parameter is stored percent-encoded, so %3A becomes a colon and %2F a slash.
				// UTF-8 is a charset every Java platform must support, so the catch below is not
				// expected to run.
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			//Stub the outgoing webview client urls and handle the urls.
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
					//Intercept the local link and handle it here.
					ExternalServices externalServices = new ExternalServices();

					if(newUrl.startsWith("tel:")){
						externalServices.dialNumber((MainActivity)getActivity(), newUrl);
					} else if (newUrl.startsWith("mailto:")){
						// The mailto: prefix is stripped so only the address part reaches
						// sendEmail.
						externalServices.sendEmail((MainActivity) getActivity(), "", newUrl.replace("mailto:", ""), "", null);
					} else if(newUrl.startsWith("http:") || newUrl.startsWith("https:")){
						view.loadUrl(newUrl);
					}

					// Returning true for every URL stops the WebView from navigating on its own;
					// http and https pages load only through the explicit loadUrl above.
					return true;
				}


				@Override
				public void onPageFinished(WebView view, String url) {
					// Closes the indicator shown in onCreateView; this also runs for every later
					// page that finishes.
					ProgressHelper.dismiss();
				}

			});

			webView.setWebChromeClient(new WebChromeClient());

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			//Adjust the screen with the width and height
			webView.getSettings().setLoadWithOverviewMode(true);
			// Together with overview mode, this lays the page out at its viewport width and opens
			// it zoomed out to fit the screen.
			webView.getSettings().setUseWideViewPort(true);

			//Enable the built-in zoom controls.
			webView.getSettings().setBuiltInZoomControls(true);

			//Hide the horizontal scroll bar.
			webView.setHorizontalScrollBarEnabled(false);

			webView.loadUrl(url);
		} else {
		    String emptyString = getActivity().getResources().getString(R.string.apptitan_empty_view_title);
			webView.loadData(emptyString, "text/html", null);
      // No WebViewClient is installed on this path, so onPageFinished cannot close the indicator
      // and it is dismissed here.
      ProgressHelper.dismiss();
		}

		return rootView;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getArguments() != null){
			String itemJsonObjectString = getArguments().getString("itemJsonObject");
			try {
				itemJson = new JSONObject(itemJsonObjectString);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			fragmentTitle = getArguments().getString("fragTitle");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		((MainActivity)getActivity()).getSupportActionBar().setTitle(fragmentTitle);
		// resumes the WebView that onPause paused
		webView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Asks the WebView to pause work such as animations while the fragment is not in front;
		// the call in onResume undoes this.
		webView.onPause();
	}
}
