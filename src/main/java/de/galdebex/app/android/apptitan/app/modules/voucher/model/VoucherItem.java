/*
 * Holds one voucher's JSON and exposes its fields as strings for the list and detail views.
 * getValidFrom and getValidUntil each read the "date" value of a nested object, parse it with the
 * pattern yyyy-MM-dd hh:mm:ss, and reformat it as a two-digit day, month and year separated by
 * dots.
 */
package de.galdebex.app.android.apptitan.app.modules.voucher.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Wraps one voucher's JSON. Field accessors use optString, so a missing key gives the library
 * default (null for the image) and does not throw.
 */
public class VoucherItem {
  private JSONObject json;

  public VoucherItem(JSONObject json) {
    this.json = json;
  }

  public JSONObject getJson() {
    return json;
  }

  public String getTitle() {
    return json.optString("title");
  }

  public String getUuid() {
    return json.optString("uuid");
  }

  public String getDescription() {
    return json.optString("description");
  }

  public String getImage() {
    // Passing null as the fallback makes a missing key return null; VoucherViewHolder relies on
    // that to hide the image.
    return json.optString("image", null);
  }

  public String getValidFrom() {
    JSONObject dateJson = json.optJSONObject("valid_from");

    if(dateJson != null) {
      String dateString = dateJson.optString("date");

      if(dateString != null) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.GERMANY);

        try {
          Date date = format.parse(dateString);
          return new SimpleDateFormat("dd.MM.yy", Locale.GERMANY).format(date);
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }

  public String getValidUntil() {
    JSONObject dateJson = json.optJSONObject("valid_until");

    if(dateJson != null) {
      String dateString = dateJson.optString("date");

      if(dateString != null) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.GERMANY);

        try {
          Date date = format.parse(dateString);
          return new SimpleDateFormat("dd.MM.yy", Locale.GERMANY).format(date);
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    }

    return null;
  }
}
