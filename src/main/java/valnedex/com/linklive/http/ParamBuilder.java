/*
 * Builds a JSON request body for the HTTP layer. newInstance seeds it with the community id,
 * community name and access token read from preferences, defaulting each to an empty string.
 * addAttribute then chains extra fields onto the same object, and toString serialises the result
 * for use as the post body.
 */
package valnedex.com.linklive.http;

import org.json.JSONException;
import org.json.JSONObject;

import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.core.preference.PreferencesManager;

public class ParamBuilder {

    private static final String TAG = ParamBuilder.class.getSimpleName();
    private JSONObject mParam;

    public static ParamBuilder newInstance(PreferencesManager manager) {
        ParamBuilder result = new ParamBuilder();
        result.mParam = new JSONObject();
        String communityId = manager.get("commnunity_id", "");
        String communityName = manager.get("commnunity_name", "");
        String accessToken = manager.get("access_token", "");
        try {
            result.mParam.put("communityId", communityId);
            result.mParam.put("accessToken", accessToken);
            result.mParam.put("communityName", communityName);
        } catch (JSONException e) {
            Logger.d(TAG, e.toString());
            e.printStackTrace();
        }
        return result;
    }

    private ParamBuilder() {
    }

    /**
     * A JSON failure is logged and dropped, and the builder is still returned; putting an existing
     * key, including a seeded one, replaces its value.
     */
    public ParamBuilder addAttribute(String key, Object value) {
        try {
            mParam.put(key, value);
        } catch (JSONException e) {
            Logger.d(TAG, e.toString());
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String toString() {
        return mParam.toString();
    }
}
