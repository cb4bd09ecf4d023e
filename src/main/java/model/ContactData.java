/*
 * Holds a visitor's contact fields and a list of persons who come along. The same JSON keys are
 * used for reading and writing, so data written by toJson can be read back by fromJson.
 * isIncomplete tells whether the required fields are filled.
 */
package model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.display.AppSettings;

/**
 * A visitor's contact data, with the persons who come along.
 */
public class ContactData {
    public String name;
    public String street;
    public String zip;
    public String city;
    public String phone;
    public String email;
    public String gg;
    public List<AdditionalPerson> additionalPersons = new ArrayList<>();

    public static class AdditionalPerson {
        public String name;
        public String gg;
    }

    /**
     * optString gives "" for a missing key. A field left null when written therefore comes back as
     * "" and not as null.
     */
    public static ContactData fromJson(JSONObject json) {
        ContactData data = new ContactData();
        data.name = json.optString("name");
        data.street = json.optString("street");
        data.zip = json.optString("zip");
        data.city = json.optString("city");
        data.phone = json.optString("phone");
        data.email = json.optString("email");
        data.gg = json.optString("gg");
        JSONArray persons = json.optJSONArray("additionalPersons");
        // A missing "additionalPersons" array leaves the list empty.
        for (int i = 0; persons != null && i < persons.length(); i++) {
            AdditionalPerson person = new AdditionalPerson();
            person.name = persons.optJSONObject(i).optString("name");
            person.gg = persons.optJSONObject(i).optString("gg");
            data.additionalPersons.add(person);
        }
        return data;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so null fields are left out of the
            // JSON.
            json.put("name", name).put("street", street).put("zip", zip).put("city", city)
                    .put("phone", phone).put("email", email).put("gg", gg);
            JSONArray persons = new JSONArray();
            for (AdditionalPerson person : additionalPersons) {
                persons.put(new JSONObject().put("name", person.name).put("gg", person.gg));
            }
            json.put("additionalPersons", persons);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Name, address and phone are needed; the e-mail only when the settings require it.
     */
    public boolean isIncomplete() {
        // Because && binds tighter than ||, an empty e-mail counts only when
        // visitors_require_email is set. For example, with the setting off, a visitor with all
        // other fields filled and no e-mail is complete.
        return TextUtils.isEmpty(name) || TextUtils.isEmpty(street) || TextUtils.isEmpty(zip)
                || TextUtils.isEmpty(city) || TextUtils.isEmpty(phone)
                || AppSettings.getInstance().visitors_require_email && TextUtils.isEmpty(email);
    }
}
