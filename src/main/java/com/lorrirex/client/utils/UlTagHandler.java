/*
 * Supplies list formatting for Html.fromHtml: each opening li starts a new line with a bullet, and
 * each closing ul adds a newline.
 */
package com.lorrirex.client.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class UlTagHandler implements Html.TagHandler {
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equals("ul") && !opening)                  output.append("\n");
        if (tag.equals("li") && opening)                   output.append("\n" + String.valueOf(Html.fromHtml("&#8226;")));
    }
}
