package com.pelnotra.tgsdklib.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an XML reply into a {@link TagNode} tree and turns it into the JSON shape of a JSON reply.
 * <p/>
 * The root element is the reply object. An element with child elements is an object keyed by
 * their tag names; one whose children are all {@code <item>} is an array; a tag repeated in one
 * element is an array too. Any other element is its text, or "" when it has none.
 */
public class TagParser {

    /**
     * The tag that marks array elements.
     */
    static final String ITEM = "item";

    public static JSONObject parse(String xml) throws XmlPullParserException, IOException, JSONException {
        Object reply = toJson(readTree(xml));
        // A root with only text converts to a String and is rejected here.
        if (!(reply instanceof JSONObject)) {
            throw new JSONException("reply is not an object");
        }
        return (JSONObject) reply;
    }

    static TagNode readTree(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        Deque<TagNode> open = new ArrayDeque<>();
        TagNode root = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                TagNode parent = open.peek();
                String tag = parser.getName();
                // The first argument joins the parent's name and this tag with "/": a parent named
                // "reply" and tag "ad" give "reply/ad".
                TagNode node = new TagNode(parent == null ? tag : parent.getName() + "/" + tag, tag);
                if (parent == null) {
                    root = node;
                } else {
                    parent.addChild(node);
                }
                open.push(node);
            } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                // Whitespace between child tags also arrives as TEXT events for the open element.
                open.peek().setText(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                // In well-formed XML each END_TAG closes the most recent START_TAG; on malformed
                // input, the parser throws first.
                open.pop();
            }
        }
        if (root == null) {
            throw new XmlPullParserException("no root element");
        }
        return root;
    }

    private static Object toJson(TagNode node) throws JSONException {
        if (!node.hasChildren()) {
            // Text counts only when an element has no child elements: <a>x<b>y</b></a> gives
            // {"b":"y"}.
            return node.getText() == null ? "" : node.getText();
        }
        HashMap<String, ArrayList<TagNode>> groups = node.groupChildrenByTag();
        // Only when item is the sole tag. A single <item> still gives a one-element array;
        // <l><item/><x/></l> gives an object with an "item" key.
        if (groups.size() == 1 && groups.containsKey(ITEM)) {
            return toArray(groups.get(ITEM));
        }
        JSONObject object = new JSONObject();
        for (Map.Entry<String, ArrayList<TagNode>> group : groups.entrySet()) {
            ArrayList<TagNode> nodes = group.getValue();
            // A tag seen once becomes a plain value and a repeated tag becomes an array. Key order
            // follows the HashMap, not the document.
            object.put(group.getKey(), nodes.size() == 1 ? toJson(nodes.get(0)) : toArray(nodes));
        }
        return object;
    }

    private static JSONArray toArray(ArrayList<TagNode> nodes) throws JSONException {
        JSONArray array = new JSONArray();
        for (TagNode node : nodes) {
            array.put(toJson(node));
        }
        return array;
    }
}
