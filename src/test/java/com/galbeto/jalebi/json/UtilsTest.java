/*
 * Checks that Utils.formatParams joins entries in insertion order after a "?", form-encoding names
 * and values: spaces become "+", reserved characters are escaped, "é" becomes its UTF-8 bytes and
 * an empty value stays empty.
 */
package com.galbeto.jalebi.json;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void formatParamsEncodesNamesAndValuesAfterAQuestionMark() throws Exception {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("user", "0");
        params.put("q", "chai & café=yes?");
        params.put("a b", "");
        assertEquals("?user=0&q=chai+%26+caf%C3%A9%3Dyes%3F&a+b=", Utils.formatParams(params));
    }
}
