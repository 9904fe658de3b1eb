package com.zalmevik.nextcharge;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the JSON object at a URL with an HTTP GET; null when the request or the parsing fails.
 */
public class JSONParser {

    public JSONObject getJSONFromUrl(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Utils.CopyStream(connection.getInputStream(), body);
            connection.disconnect();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Throwable e) {
            return null;
        }
    }
}
