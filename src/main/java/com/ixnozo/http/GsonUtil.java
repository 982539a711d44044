package com.ixnozo.http;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class GsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * The value under key in a JSON object as text; "" for null, non-JSON or a missing key.
     * Never throws.
     */
    public static String getStringFromJSON(String json, String key) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                return "";
            }
            JsonObject object = root.getAsJsonObject();
            JsonElement value = object.get(key);
            if (value == null || value.isJsonNull()) {
                return "";
            }
            if (value.isJsonPrimitive()) {
                return value.getAsString();
            }
            return value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A top-level JSON array read into a list of the class.
     */
    public static <T> List<T> jsonToArrayList(String json, Class<T> clazz) {
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        List<T> list = new ArrayList<T>();
        for (JsonElement element : array) {
            list.add(GSON.fromJson(element, clazz));
        }
        return list;
    }
}
