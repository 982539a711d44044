package com.ixnozo.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Object to JSON text and back. Fields marked transient are left out. The text is
 * deterministic: object keys are written in sorted order, so equal objects give equal text.
 */
public class JsonSerializationUtil {

    private static final Gson GSON = new Gson();

    public static String toJSON(Object object) {
        return sorted(GSON.toJsonTree(object)).toString();
    }

    /**
     * Empty or blank text gives null; text that is not JSON of the class throws JSONException.
     */
    public static <T> T parseObject(String json, Class<T> clazz) throws JSONException {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            throw new JSONException(e.getMessage());
        } catch (IllegalStateException e) {
            throw new JSONException(e.getMessage());
        }
    }

    private static JsonElement sorted(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject source = element.getAsJsonObject();
            List<String> keys = new ArrayList<String>();
            for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
                keys.add(entry.getKey());
            }
            Collections.sort(keys);
            JsonObject target = new JsonObject();
            for (String key : keys) {
                target.add(key, sorted(source.get(key)));
            }
            return target;
        }
        if (element.isJsonArray()) {
            JsonArray target = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                target.add(sorted(item));
            }
            return target;
        }
        return element;
    }
}
