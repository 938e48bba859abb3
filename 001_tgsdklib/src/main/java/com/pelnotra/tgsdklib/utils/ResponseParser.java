package com.pelnotra.tgsdklib.utils;

import com.pelnotra.tgsdklib.xml.TagParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads reply bodies and turns XML replies into the JSON shape of JSON replies.
 */
public class ResponseParser {

    /**
     * Reads to the end without closing; the caller closes. All bytes are decoded at once, so a
     * UTF-8 character split across two reads stays whole.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * An XML reply that cannot be read gives an object whose "error" says so.
     */
    public static JSONObject parseJson(String xml) {
        try {
            return TagParser.parse(xml);
        } catch (Exception e) {
            TGADUtil.warning(e.toString());
            JSONObject error = new JSONObject();
            try {
                error.put("error", "数据解析错误");
            } catch (JSONException ignored) {
            }
            return error;
        }
    }
}
