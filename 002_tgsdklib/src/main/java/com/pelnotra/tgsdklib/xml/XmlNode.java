/*
 * Holds one element of a parsed XML tree: a label, a tag, optional text content and an ordered
 * list of children. Callers build the tree with addChild and setContent, then read it through
 * getChild, hasChildren and groupByTag.
 */
package com.pelnotra.tgsdklib.xml;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Representation of xml node
 */
class XmlNode {

    private ArrayList<XmlNode> children;
    private String tag;
    private String label;
    private String content;

    XmlNode(String label, String tag) {
        this.children = new ArrayList<>();
        this.label = label;
        this.tag = tag;
    }

    void addChild(XmlNode child) {
        children.add(child);
    }

    /**
     * Only text with a character other than a space or '\n' is kept. For example, "\n  " is
     * ignored and leaves any earlier content in place, while a tab or '\r' counts as content.
     */
    void setContent(String content) {
        boolean isNotEmpty = false;
        if (content != null) {
            for (int i = 0; i < content.length(); ++i ) {
                char c = content.charAt(i);
                if (c != ' ' && c != '\n') {
                    isNotEmpty = true;
                    break;
                }
            }
        }

        if (isNotEmpty) {
            this.content = content;
        }
    }

    String getTag() {
        return tag;
    }

    String getContent() {
        return content;
    }

    boolean hasChildren() {
        return children.size() > 0;
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    XmlNode getChild(int index) {
        if (index < 0 || index >= children.size()) {
            return null;
        }
        return children.get(index);
    }

    /**
     * Each list keeps the children's original order, and a null tag becomes its own key.
     */
    HashMap<String, ArrayList<XmlNode>> groupByTag() {
        HashMap<String, ArrayList<XmlNode>> map = new HashMap<>();
        for (XmlNode child: children) {
            String tag = child.getTag();
            ArrayList<XmlNode> nodes = map.get(tag);

            if (nodes == null) {
                nodes = new ArrayList<>();
                map.put(tag, nodes);
            }

            nodes.add(child);
        }
        return map;
    }

    String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "Tag: " + tag + ", " + children.size() + " children, Content: " + content;
    }

}
