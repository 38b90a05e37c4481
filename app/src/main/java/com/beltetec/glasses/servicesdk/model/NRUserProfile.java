/*
 * Carries the user's handedness value and serializes it as a JSON object with a single
 * "handedness" key, for example {"handedness":1}.
 */
package com.beltetec.glasses.servicesdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NRUserProfile {
    public int handedness;

    public NRUserProfile(int handedness) {
        this.handedness = handedness;
    }


    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("handedness", handedness);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
