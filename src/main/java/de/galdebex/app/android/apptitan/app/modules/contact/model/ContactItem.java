/*
 * Wraps one JSON object from the contact data together with a row type that the contact list uses
 * to choose how to draw it: 0 for a summary or placeholder row, 1 for a contact or header, 2 for a
 * category header. Each text getter reads its key with optString and a null default, passes the
 * value to the app's isValidString and returns null when that check fails. Title, name and
 * description values are XML-unescaped; address and contact fields are returned as stored.
 */
package de.galdebex.app.android.apptitan.app.modules.contact.model;

import de.galdebex.app.android.apptitan.app.TitanApp;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactItem {

    private JSONObject json;
    private int type;
    /**
     * Taken from the app singleton at construction and used only for isValidString.
     */
    private TitanApp titanApp;

    /**
     * type is stored as given; json is null for the placeholder rows the contact list adds to
     * empty lists.
     */
    public ContactItem(JSONObject json, int type) {
        this.json = json;
        this.type = type;
        this.titanApp = TitanApp.getInstance();
    }

    public JSONObject getJson() {
        return json;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        String url = json.optString("url", null);
        if(!titanApp.isValidString(url)) return null;
        return url;

    }

    public String getTitle() {
        String title = json.optString("title", null);
        // isValidString runs before unescaping, so the check sees the raw escaped text.
        if(!titanApp.isValidString(title)) return null;
        // Reverses XML escaping, so "&amp;" becomes "&". The address and contact fields further
        // down are returned without this.
        return StringEscapeUtils.unescapeXml(title);
    }

    public String getFirstName() {
        String firstName = json.optString("first_name", null);
        if(!titanApp.isValidString(firstName)) return null;
        return StringEscapeUtils.unescapeXml(firstName);
    }

    public String getLastName() {
        String lastName = json.optString("last_name", null);
        if(!titanApp.isValidString(lastName)) return null;
        return StringEscapeUtils.unescapeXml(lastName);
    }

    /**
     * Joins first and last name with one space only when both pass the check. First Anna and last
     * Berg give Anna Berg, only Berg gives Berg, and neither gives an empty string rather than
     * null. Unescaping is applied to the joined result.
     */
    public String getFullName() {
        String fullName = "";
        String firstName = json.optString("first_name", null);
        String lastName = json.optString("last_name", null);
        if(!titanApp.isValidString(firstName)) fullName = "";
        else fullName = firstName;
        if(titanApp.isValidString(lastName)) {
            if(fullName.length() != 0)
                fullName = fullName + " " + lastName;
            else
                fullName = lastName;
        }
        return StringEscapeUtils.unescapeXml(fullName);
    }

    public String getDescription() {
        String description = json.optString("description", null);
        if(!titanApp.isValidString(description)) return null;
        return StringEscapeUtils.unescapeXml(description);
    }


    /**
     * Items without a category, or whose category has no weight, weigh 0, so they sort together
     * with weight-0 categories.
     */
    public int getWeight() {
        JSONObject category = json.optJSONObject("category");
        if (category == null) {
            return 0;
        }

        return category.optInt("weight", 0);
    }

    /**
     * Returns the category title, or "general_category" when the item has no category.
     */
    public String getCategoryTitle() {
        JSONObject category = json.optJSONObject("category");
        if (category == null) {
            return "general_category";
        }
        // A category object without a title yields null here, unlike the missing-category case,
        // which yields general_category.
        return category.optString("title", null);
    }

    public String getStreet() {
        String Street = json.optString("street", null);
        if(!titanApp.isValidString(Street)) return null;

        return Street;
    }

    public String getZipCode() {
        String ZipCode = json.optString("zip_code", null);
        if(!titanApp.isValidString(ZipCode)) return null;

        return ZipCode;
    }

    public String getCity() {
        String City = json.optString("city", null);
        if(!titanApp.isValidString(City)) return null;

        return City;
    }

    public String getCountry() {
        String Country = json.optString("country", null);
        if(!titanApp.isValidString(Country)) return null;

        return Country;
    }

    public String getTelephone() {
        String Telephone = json.optString("telephone", null);
        if(!titanApp.isValidString(Telephone)) return null;

        return Telephone;
    }

    public String getFax() {
        String Fax = json.optString("fax", null);
        if(!titanApp.isValidString(Fax)) return null;

        return Fax;
    }

    public String getMobile() {
        String Mobile = json.optString("mobile", null);
        if(!titanApp.isValidString(Mobile)) return null;

        return Mobile;
    }

    public String getMail() {
        String Mail = json.optString("mail", null);
        if(!titanApp.isValidString(Mail)) return null;

        return Mail;
    }

    public String getCompany() {
        String Company = json.optString("company", null);
        if(!titanApp.isValidString(Company)) return null;

        return Company;
    }

    public String getDepartment() {
        String Department = json.optString("department", null);
        if(!titanApp.isValidString(Department)) return null;

        return Department;
    }

    /**
     * getString throws when file or the key is missing, so each lookup is wrapped. src is tried
     * first, then string_id, and null is returned when neither exists.
     */
    public String getImageSource() {
        String imageSrc;
        try {
            imageSrc = json.getJSONObject("file").getString("src");
        } catch (JSONException e) {
            e.printStackTrace();
            imageSrc = null;
        }
        // fall back to the string id when no source exists
        if (imageSrc == null) {
            try {
                imageSrc = json.getJSONObject("file").getString("string_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return imageSrc;
    }
}
