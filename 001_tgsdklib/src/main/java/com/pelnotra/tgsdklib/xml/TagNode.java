/*
 * Tree node for parsed XML: it holds a name, a tag, optional text and an ordered list of children.
 * setText drops text made only of spaces and newlines. Children can be fetched by position or
 * grouped by tag, so callers can look up elements by tag name.
 */
package com.pelnotra.tgsdklib.xml;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 单个Tag信息，一个Tag可嵌套多个子Tag
 */
class TagNode {
    private String name;
    private String tag;             // tag name
    private String text;            // tag content
    private ArrayList<TagNode> children = new ArrayList<>();   // children

    TagNode(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    void addChild(TagNode child) {
        children.add(child);
    }

    void setText(String text) {
        if (text != null) {
            boolean hasContent = false;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // Only spaces and newlines count as blank; a tab or carriage return is content, so
                // "\r\n" is stored.
                if (c != ' ' && c != '\n') {
                    hasContent = true;
                    break;
                }
            }

            // Blank text keeps any earlier text instead of clearing it.
            if (hasContent) this.text = text;
        }
    }

    /**
     * tag name
     *
     * @return String
     */
    String getTag() {
        return tag;
    }

    /**
     * tag value
     *
     * @return String
     */
    String getText() {
        return text;
    }

    boolean hasChildren() {
        return children.size() > 0;
    }

    /**
     * get child atn index
     *
     * @param index child position
     * @return child
     */
    TagNode getChild(int index) {
        // An index out of range gives null instead of throwing.
        if (index < 0 || index >= children.size()) return null;
        return children.get(index);
    }

    /**
     * Keeps document order inside each group; for example, children a, b, a give a → [first a,
     * second a] and b → [b]. A null tag becomes its own key, since HashMap allows a null key.
     */
    HashMap<String, ArrayList<TagNode>> groupChildrenByTag() {
        HashMap<String, ArrayList<TagNode>> nodeHashMap = new HashMap<>();
        for (TagNode node : children) {
            String tag = node.getTag();
            ArrayList<TagNode> nodes = nodeHashMap.get(tag);
            if (nodes == null) {
                nodeHashMap.put(tag, nodes = new ArrayList<>());
            }
            nodes.add(node);
        }

        return nodeHashMap;
    }

    String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Tag: " + tag + ", " + children.size() + " children, Content: " + text;
    }
}
