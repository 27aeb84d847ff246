// Stand-in for Capacitor's PluginCall: the options of one call from the web page and its result.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {

    private final JSObject data;
    JSObject result;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return data.has(name) ? data.optString(name) : null;
    }

    public Boolean getBoolean(String name) {
        return data.opt(name) instanceof Boolean ? (Boolean) data.opt(name) : null;
    }

    // Null when the option is missing or no array
    public JSArray getArray(String name) {
        JSONArray array = data.optJSONArray(name);
        try {
            return array == null ? null : new JSArray(array.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void success() {
        success(new JSObject());
    }

    public void success(JSObject data) {
        result = data;
    }
}
