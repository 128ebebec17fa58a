/*
 * Static helpers that build, parse, query and serialize DOM documents. The string, file and stream
 * parsers share one factory setup: whitespace-only element content is ignored, and
 * disableExternalEntities turns off external entity, DTD and XInclude loading before a builder is
 * made. The child lookups build an XPath by joining a fragment from the static strings table with
 * the caller's element name, evaluate it against the given node, and turn evaluation failures into
 * null or an empty list instead of exceptions. Serialization uses a Transformer whose factory
 * attribute and output property also come from that table, which the static initializer fills
 * before any method can run.
 */
package com.esri.arcgis.portal.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLUtil {

    /**
     * Parses the whole string as one XML document, with external entity loading off; parser
     * exceptions propagate to the caller.
     */
    public static Document createXMLDocumentFromString(String xmlData) throws Exception {

        Args.checkForNull(xmlData);

        StringReader reader = new StringReader(xmlData);

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(builderFactory);

            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            return builder.parse(new InputSource(reader));
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * With a non-null name the document gets one root element. With null it has no children, so
     * callers must append a root themselves before getDocumentElement returns anything.
     */
    public static Document createNewXMLDocument(String rootElemName) throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setIgnoringElementContentWhitespace(true);

        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document root = builder.newDocument();

        if (rootElemName != null) {
            Element rootElem = root.createElement(rootElemName);
            root.appendChild(rootElem);
        }

        return root;
    }

    /**
     * Callers must both check for null and handle exceptions, because malformed content and other
     * I/O failures are still thrown. The stream is closed in the finally block on every path.
     */
    public static Document openXMLDocument(String fileName) throws Exception {
        Document toReturn = null;

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(fileName);

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory
                    .newInstance();
            builderFactory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(builderFactory);

            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            toReturn = builder.parse(fis);
        } catch (FileNotFoundException e) {
            // a missing file yields null
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        return toReturn;
    }

    /**
     * Uses the same factory setup as the file overload; there is no close call here, so the caller
     * keeps ownership of the stream.
     */
    public static Document openXMLDocument(InputStream inStream) throws Exception {

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setIgnoringElementContentWhitespace(true);
        disableExternalEntities(builderFactory);
        DocumentBuilder builder = builderFactory.newDocumentBuilder();

        return builder.parse(inStream);
    }

    // keeps the parser from resolving external entities and DTDs
    private static void disableExternalEntities(DocumentBuilderFactory builderFactory)
            throws ParserConfigurationException {
        // Each setFeature throws ParserConfigurationException if the underlying parser does not
        // recognise the feature, and that exception reaches the public parse methods.
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builderFactory.setXIncludeAware(false);
    }

    /**
     * Delegates with returnEmptyAsNull set to true, so an element that is missing and one whose
     * text is empty both come back as null.
     */
    public static String getTextContentOfChildElement(Node parentNode,
            String elementName, boolean bAnyDepth) {
        return getTextContentOfChildElement(parentNode, elementName, bAnyDepth,
                true);
    }

    /**
     * Evaluates the XPath as STRING, which gives the string value of the first matching node, or
     * an empty string when nothing matches. bAnyDepth picks between two fragment pairs from the
     * strings table to wrap elementName. Because STRING evaluation gives empty text rather than
     * null for no match, returnEmptyAsNull is what lets callers detect absence; with it false,
     * missing and empty elements both give "".
     */
    public static String getTextContentOfChildElement(Node parentNode,
            String elementName, boolean bAnyDepth, boolean returnEmptyAsNull) {
        Object result = null;

        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();

        String xpathStr = "";

        if (bAnyDepth) {
            xpathStr = strings[12] + elementName + strings[13];
        } else {
            xpathStr = strings[11] + elementName + strings[14];
        }

        try {
            // elementName is concatenated into the expression unescaped, so a name that makes the
            // expression invalid lands in the catch and yields null.
            result = xpath.evaluate(xpathStr, parentNode, XPathConstants.STRING);
        } catch (Exception e) {
            return null;
        }

        if (result == null) {
            return null;
        }

        if (returnEmptyAsNull) {
            String asString = (String) result;
            if (asString.equals("")) {
                return null;
            }
        }

        return (String) result;
    }

    /**
     * Collects, in document order, the value of the first child node of every element matched by
     * strings[2] followed by elemName. Matches with no children are skipped, so the list can be
     * shorter than the match count, and for mixed content only the first child's value is taken.
     * Errors and no matches both give the immutable empty list; a non-empty result is a mutable
     * LinkedList.
     */
    public static List<String> getTextContentOfChildElements(Element parentElem, String elemName) {
        List<String> toReturn = null;

        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();

        String xpathStr = strings[2] + elemName;
        Object result = null;

        try {
            result = xpath.evaluate(xpathStr, parentElem,
                    XPathConstants.NODESET);
        } catch (Exception e) {
            return Collections.emptyList();
        }

        NodeList nodeList = (NodeList) result;

        if (nodeList.getLength() == 0) {
            return Collections.emptyList();
        }

        toReturn = new LinkedList<String>();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node child = nodeList.item(i);
            if (child.getFirstChild() != null) {
                toReturn.add(child.getChildNodes().item(0)
                        .getNodeValue());
            }
        }

        return toReturn;
    }

    /**
     * Returns the first matching node in document order, using prefix strings[0] when bAnyDepth is
     * set and strings[1] otherwise, or null on no match or evaluation error. The result is cast to
     * Element, so a match on a non-element node throws ClassCastException.
     */
    public static Element getChildElement(Element parent, String elementName,
            boolean bAnyDepth) {
        Object result = null;

        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();

        String xpathStr;

        if (bAnyDepth) {
            xpathStr = strings[0] + elementName;
        } else {
            xpathStr = strings[1] + elementName;
        }

        try {
            result = xpath.evaluate(xpathStr, parent, XPathConstants.NODE);
        } catch (Exception e) {
            return null;
        }

        if (result != null) {
            return (Element) result;
        }

        return null;
    }

    /**
     * Follows the same lookup pattern as getTextContentOfChildElements, but with prefix
     * strings[6], and returns the matched nodes themselves, each cast to Element.
     */
    public static List<Element> getChildElements(Element parentElem, String elemName) {
        List<Element> toReturn = null;

        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();

        String xpathStr = strings[6] + elemName;
        Object result = null;

        try {
            result = xpath.evaluate(xpathStr, parentElem,
                    XPathConstants.NODESET);
        } catch (Exception e) {
            return Collections.emptyList();
        }

        NodeList nodeList = (NodeList) result;

        if (nodeList.getLength() == 0) {
            return Collections.emptyList();
        }

        toReturn = new LinkedList<Element>();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node child = nodeList.item(i);
            toReturn.add((Element) child);
        }

        return toReturn;
    }

    /**
     * Unlike the other lookups, this one rethrows XPathExpressionException and returns the raw
     * result, whose type the caller picks with expectedType; for example, XPathConstants.NODESET
     * gives a NodeList.
     */
    public static Object runXPathQuery(String xPathQuery, Node node, QName expectedType) throws XPathExpressionException {
        javax.xml.xpath.XPathFactory xPathFactory = javax.xml.xpath.XPathFactory.newInstance();

        javax.xml.xpath.XPath xPath = xPathFactory.newXPath();

        return xPath.evaluate(xPathQuery, node, expectedType);
    }

    /**
     * Merges adjacent text nodes first, then opens the file, which truncates any existing content,
     * and writes through a writer whose charset is named by strings[7]. The finally block closes
     * the stream after a failed transform too.
     */
    public static void writeXMLDocument(Document xmlDoc, String fileName) throws Exception {
        FileOutputStream fos = null;

        try {
            xmlDoc.normalize();
            fos = new FileOutputStream(fileName);

            TransformerFactory transformerFactory = TransformerFactory
                    .newInstance();
            // TransformerFactory.setAttribute throws IllegalArgumentException when the
            // implementation does not recognise the name, so this method depends on a factory that
            // accepts strings[8].
            transformerFactory.setAttribute(strings[8],
                    new Integer(2));

            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(strings[9], strings[10]);

            Charset utf8 = Charset.forName(strings[7]);

            StreamResult result = new StreamResult(new OutputStreamWriter(fos, utf8));
            DOMSource source = new DOMSource(xmlDoc);
            transformer.transform(source, result);

            fos.flush();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Serializes into an in-memory StringWriter with a transformer configured from strings[5],
     * strings[4] and strings[3]. Unlike writeXMLDocument, it does no normalize step and sets no
     * writer charset.
     */
    public static String xmlDocumentToString(Document xmlDoc) throws Exception {
        TransformerFactory transformerFactory = TransformerFactory
                .newInstance();
        transformerFactory.setAttribute(strings[5],
                new Integer(2));

        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(strings[4], strings[3]);

        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        DOMSource source = new DOMSource(xmlDoc);

        transformer.transform(source, result);

        return writer.toString();
    }

    /**
     * Maps each element node's name to its full text content, which concatenates all descendant
     * text; text, comment and other nodes are skipped. On duplicate names the later element wins,
     * because put replaces the earlier value: <a>1</a><b>2</b><a>3</a> gives {a=3, b=2}. A null
     * list gives an empty mutable map.
     */
    public static Map<String, String> extractProperties(NodeList propList) {
        Map<String, String> result = new HashMap<String, String>();

        if (propList == null) {
            return result;
        }

        for (int i = 0; i < propList.getLength(); i++) {
            Node item = propList.item(i);
            if(item.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            result.put(item.getNodeName(), item.getTextContent());
        }

        return result;
    }

    /**
     * Creates the element without attaching it. Null textContent leaves it childless, while an
     * empty string sets empty text content.
     */
    public static Element createElement(Document doc, String name, String textContent) {
        Element retVal = doc.createElement(name);
        if (textContent != null) {
            retVal.setTextContent(textContent);
        }

        return retVal;
    }

    /**
     * Creating through the parent's owner document lets the node be appended without importNode;
     * it becomes the last child.
     */
    public static Element createChildElement(Element parent, String name, String textContent) {
        Element retVal = createElement(parent.getOwnerDocument(), name, textContent);
        parent.appendChild(retVal);

        return retVal;
    }

    /**
     * Fragments used by the XPath and Transformer methods, looked up by position, so those indexes
     * must stay aligned with the order of the initializer's array.
     */
    private static final String[] strings;

    // the string table is stored encoded and decoded once at class load
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with a five-entry key chosen by position; the character at index 7, for
     * example, uses the key for 7 % 5 = 2. Applying the routine twice restores the input.
     * Interning lets equal results share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
