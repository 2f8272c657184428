/*
 * Turns an HTML fragment into text by wrapping it in a body element and parsing it as XML with the
 * JDK DOM parser. getText returns all text of the fragment as one string. getMultiText walks the
 * parsed tree through loopNodes and returns an ordered list of maps, each built by
 * StringUtils.stringToMap from a type constant and a value. Both methods swallow every parse
 * failure, so markup that is not well-formed XML gives "" or an empty list.
 */
package com.neusoft.agiledroid.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HtmlToTextUtil {

    /**
     * Type tag for text found in leaf nodes.
     */
    public static final String TEXT_TYPE_TEXT = "text";

    /**
     * Type tag for the payload of a base64 data URI in an img src.
     */
    public static final String TEXT_TYPE_B64 = "b64";

    /**
     * Type tag for the last path segment of any other img src.
     */
    public static final String TEXT_TYPE_LIMG = "limg";

    public static String getText(String html) {

        String text = "";
        if (StringUtils.isBlank(html)) {
            return text;
        }

        try {
            // The single body root lets several top-level elements parse. An unclosed tag such as
            // <br> or an HTML-only entity such as &nbsp; makes parse throw, and the method then
            // returns "".
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><body>" + html + "</body>";
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder;

            builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            // getTextContent joins every descendant text node in document order with no separator,
            // so "<p>a</p><p>b</p>" gives "ab".
            text = doc.getDocumentElement().getTextContent();

        } catch (Exception e) {
        }

        return text;
    }

    public static List<Map<String, String>> getMultiText(String html) {

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        if (!StringUtils.isBlank(html)) {

            try {
                // The extra p wrapper makes it the body's only child, so loopNodes starts by
                // recursing into it.
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><body><p>" + html + "</p></body>";
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

                DocumentBuilder builder;

                builder = factory.newDocumentBuilder();
                Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                NodeList nodeList = doc.getDocumentElement().getChildNodes();

                loopNodes(nodeList, list);

            } catch (Exception e) {
            }
        }

        return list;
    }

    /**
     * Depth-first and in document order, appending to the caller's list in place.
     */
    private static void loopNodes(NodeList nodeList, List<Map<String, String>> list) {

        int nodeNums = nodeList.getLength();

        for (int i = 0; i < nodeNums; i++) {
            Node node = nodeList.item(i);

            // The tag match ignores case. An img element never recurses into its children.
            if (node.getNodeName().equalsIgnoreCase("IMG")) {
                Node src = node.getAttributes().getNamedItem("src");
                String imgText = src == null ? null : src.getTextContent();

                if (StringUtils.isNotBlank(imgText)) {
                    // For "data:image/png;base64,AAAA", only "AAAA" is kept, and a data URI that is not
                    // base64 gives no entry. Any other src keeps only its last path segment, so
                    // "a/b/c.png" gives "c.png".
                    if (imgText.startsWith("data:")) {
                        if (imgText.indexOf("base64,") != -1) {
                            list.add(StringUtils.stringToMap(TEXT_TYPE_B64, imgText.substring(imgText.indexOf("base64,") +7)));
                        }
                    } else {
                        list.add(StringUtils.stringToMap(TEXT_TYPE_LIMG, imgText.substring(imgText.lastIndexOf("/") +1)));
                    }
                }

            } else if (node.getChildNodes().getLength() == 0
                    && StringUtils.isNotBlank(node.getTextContent())) {
                // Leaves are text, CDATA or comment nodes, or empty elements. An empty element
                // such as <br/> has blank content and adds nothing, and so does whitespace between
                // tags.
                list.add(StringUtils.stringToMap(TEXT_TYPE_TEXT, node.getTextContent()));
            } else if (node != null && node.getChildNodes().getLength() != 0) {
                // An element with children is descended into, and adds nothing itself.
                loopNodes(node.getChildNodes(), list);
            }

        }

    }

}
