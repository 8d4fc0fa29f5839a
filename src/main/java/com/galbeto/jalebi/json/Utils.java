/*
 * Holds one static helper that turns a parameter map into a URL query string.
 */
package com.galbeto.jalebi.json;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    /**
     * Builds the query string of a request, with its leading '?', names and values URL-encoded
     */
    public static String formatParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The first pair gets '?' and the rest get '&'. For example, {id=5, about="hi there"}
            // gives ?id=5&about=hi+there, in the HashMap's iteration order. An empty map gives an
            // empty string.
            query.append(query.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }
}
