/*
 * Wraps one game's visitor ContactData under the JSON key "contact".
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contact data a visitor registered for one game.
 */
public class GameContactData {
    public ContactData contactData;

    public GameContactData(ContactData contactData) {
        this.contactData = contactData;
    }

    public static GameContactData fromJson(JSONObject json) throws JSONException {
        // Throws JSONException when "contact" is missing, which is what toJson writes for a null
        // contactData.
        return new GameContactData(ContactData.fromJson(json.getJSONObject("contact")));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (contactData != null) {
            json.put("contact", contactData.toJson());
        }
        return json;
    }
}
