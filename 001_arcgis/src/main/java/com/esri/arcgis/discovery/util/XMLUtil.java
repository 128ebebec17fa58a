/*
 * Wraps the JAXP DOM, XPath and Transformer APIs to parse XML from a string, a file or a stream,
 * to build new documents and elements, to pull text or elements out of a node with XPath, and to
 * write a document back to a file or a string. Each method that parses turns off external entities
 * and external DTD loading before its builder is made, and every builder is set to ignore
 * element-content whitespace. The query and output methods build their XPath expressions and
 * transformer settings from a fifteen-entry string table, which the static initializer fills once
 * when the class is initialized. Most query helpers swallow evaluation errors and return null or
 * an empty list, while the parse and write methods let exceptions through.
 */
package com.esri.arcgis.discovery.util;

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
     * Fifteen strings used as XPath prefixes and suffixes and as transformer attribute, output
     * property and charset names; entries 0, 1 and 9 to 14 feed the queries, and entries 2 to 8
     * feed the two serializers.
     */
    private static final String[] strings;

    static {
        // Fills the table in order, one entry per pass of the outer loop: step starts at -1, so
        // the default case writes index 0 and moves to step 0, then each case k writes index k+1
        // and moves to step k+1, until case 13 writes index 14 and leaves the loop.
        String[] table = new String[15];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int step = -1;
        block1 : while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            // The inner loop alternates between the end check and XORing one character, so each
            // character is transformed exactly once; a one-character input just starts on the XOR
            // branch.
            boolean readyToCheck = length != 1;
            while (true) {
                if (!readyToCheck) {
                    // undo the rolling five-value XOR key on the next character
                    int charIndex = position;
                    while (true) {
                        int key;
                        // The key repeats every five positions, e.g. position 7 gives 7 % 5 = 2
                        // and key 102, the same key as position 2.
                        switch (position % 5) {
                            case 0:
                                key = 124;
                                break;
                            case 1:
                                key = 66;
                                break;
                            case 2:
                                key = 102;
                                break;
                            case 3:
                                key = 118;
                                break;
                            default:
                                key = 77;
                                break;
                        }
                        chars[charIndex] = (char) (chars[charIndex] ^ key);
                        ++position;
                        if (length != 0) break;
                        charIndex = length;
                    }
                    readyToCheck = true;
                    continue;
                }
                if (length <= position) {
                    // Interning makes each table entry the canonical String instance for its
                    // contents.
                    String decoded = new String(chars).intern();
                    switch (currentStep) {
                        case 0: {
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue block1;
                        }
                        case 1: {
                            target[index] = decoded;
                            target = table;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue block1;
                        }
                        case 2: {
                            target[index] = decoded;
                            target = table;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue block1;
                        }
                        case 3: {
                            target[index] = decoded;
                            target = table;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue block1;
                        }
                        case 4: {
                            target[index] = decoded;
                            target = table;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue block1;
                        }
                        case 5: {
                            target[index] = decoded;
                            target = table;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue block1;
                        }
                        case 6: {
                            target[index] = decoded;
                            target = table;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue block1;
                        }
                        case 7: {
                            target[index] = decoded;
                            target = table;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue block1;
                        }
                        case 8: {
                            target[index] = decoded;
                            target = table;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue block1;
                        }
                        case 9: {
                            target[index] = decoded;
                            target = table;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue block1;
                        }
                        case 10: {
                            target[index] = decoded;
                            target = table;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue block1;
                        }
                        case 11: {
                            target[index] = decoded;
                            target = table;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue block1;
                        }
                        case 12: {
                            target[index] = decoded;
                            target = table;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue block1;
                        }
                        case 13: {
                            target[index] = decoded;
                            break block1;
                        }
                        default: {
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue block1;
                        }
                    }
                }
                // Not yet at the end, so the next pass XORs the character at position.
                readyToCheck = false;
            }
        }
        strings = table;
    }

    // keeps parsed documents from pulling in external files or URLs
    private static void disableExternalEntities(DocumentBuilderFactory documentBuilderFactory) {
        // All three features are set inside one try, so if the first setFeature throws, the later
        // two are not attempted either.
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (ParserConfigurationException parserConfigurationException) {
            // parser without these features keeps its defaults
        }
    }

    public static Document createXMLDocumentFromString(String xmlData) throws Exception {
        Args.checkForNull(xmlData);
        StringReader stringReader = new StringReader(xmlData);
        // The reader is closed in the finally block even when parsing throws; parser and
        // configuration exceptions reach the caller unchanged.
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(documentBuilderFactory);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            return documentBuilder.parse(new InputSource(stringReader));
        }
        finally {
            stringReader.close();
        }
    }

    public static Document createNewXMLDocument(String rootElemName) throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setIgnoringElementContentWhitespace(true);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.newDocument();
        // A null root name yields a document with no elements, for the caller to add its own root;
        // nothing is parsed here, so no entity settings are needed.
        if (rootElemName != null) {
            document.appendChild(document.createElement(rootElemName));
        }
        return document;
    }

    public static Document openXMLDocument(String filename) throws Exception {
        FileInputStream fileInputStream = null;
        Document document = null;
        try {
            // A missing or unopenable file makes this constructor throw FileNotFoundException,
            // which the catch turns into a null return; parse errors and other exceptions still
            // propagate after the stream is closed.
            fileInputStream = new FileInputStream(filename);
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(documentBuilderFactory);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.parse(fileInputStream);
        }
        catch (FileNotFoundException fileNotFoundException) {
            return null;
        }
        finally {
            // Once opened, the stream is closed in every case, including after a parse failure.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                throw fileNotFoundException;
            }
        }
        return document;
    }

    public static Document openXMLDocument(InputStream inStream) throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setIgnoringElementContentWhitespace(true);
        disableExternalEntities(documentBuilderFactory);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // The caller's stream is parsed but not closed here; the caller keeps ownership of it.
        return documentBuilder.parse(inStream);
    }

    public static String getTextContentOfChildElement(Node parentNode, String elementName, boolean bAnyDepth) {
        // Delegates with returnEmptyAsNull set to true, so an empty result comes back as null.
        return XMLUtil.getTextContentOfChildElement(parentNode, elementName, bAnyDepth, true);
    }

    public static String getTextContentOfChildElement(Node parentNode, String elementName, boolean bAnyDepth, boolean returnEmptyAsNull) {
        XPath xPath = XPathFactory.newInstance().newXPath();
        String query = null;
        // bAnyDepth picks the pair of table entries (10 and 12, or 11 and 9) that are wrapped
        // around elementName, which is inserted into the expression as is.
        if (bAnyDepth) {
            query = strings[10] + elementName + strings[12];
        } else {
            query = strings[11] + elementName + strings[9];
        }
        String textContent = null;
        try {
            // When the expression selects nodes, the STRING result is the string value of the
            // first one, or an empty string if none match, so a missing element and an empty one
            // look the same at this point.
            textContent = (String)xPath.evaluate(query, parentNode, XPathConstants.STRING);
            if (textContent == null) {
                return null;
            }
            // With returnEmptyAsNull true, an empty string becomes null; with false, the caller
            // gets the empty string back.
            if (returnEmptyAsNull && textContent.equals("")) {
                return null;
            }
            return textContent;
        }
        catch (Exception exception) {
            // Any failure, including an expression made invalid by characters in elementName,
            // yields null instead of an exception.
            return null;
        }
    }

    public static List<String> getTextContentOfChildElements(Element parentElement, String elementName) {
        // The expression is table entry 0 followed directly by elementName.
        String query = strings[0] + elementName;
        NodeList nodeList = null;
        try {
            nodeList = (NodeList)XPathFactory.newInstance().newXPath().evaluate(query, parentElement, XPathConstants.NODESET);
        }
        catch (Exception exception) {
            // Both a failure and an empty match return the shared immutable empty list, while a
            // match returns a new LinkedList, so callers should not count on being able to add to
            // the result.
            return Collections.emptyList();
        }
        int length = nodeList.getLength();
        if (length == 0) {
            return Collections.emptyList();
        }
        List<String> textContents = new LinkedList<String>();
        int i = 0;
        while (i < length) {
            Node node = nodeList.item(i);
            // Only the value of each node's first child is taken: if that child is text, its text;
            // if it is an element, getNodeValue gives null and a null is added. For example,
            // <v>a<!--c-->b</v> yields "a".
            if (node != null && node.getChildNodes() != null && (node.getChildNodes().item(0) != null || Args.b != 0)) {
                textContents.add(node.getChildNodes().item(0).getNodeValue());
            }
            ++i;
            if (Args.b != 0) break;
        }
        return textContents;
    }

    public static Element getChildElement(Element parentElement, String elementName, boolean anyDepth) {
        // anyDepth chooses table entry 14 or 13 as the prefix, and elementName follows it
        // directly.
        String query = anyDepth ? strings[14] + elementName : strings[13] + elementName;
        Object object = null;
        try {
            // NODE evaluation returns the first selected node in document order, or null when
            // nothing matches; evaluation errors also end in null.
            object = XPathFactory.newInstance().newXPath().evaluate(query, parentElement, XPathConstants.NODE);
        }
        catch (Exception exception) {
            return null;
        }
        return object != null ? (Element)object : null;
    }

    public static List<Element> getChildElements(Element parentElement, String elementName) {
        // The expression is table entry 1 followed directly by elementName; as in
        // getTextContentOfChildElements, an error and an empty match share the immutable empty
        // list.
        String query = strings[1] + elementName;
        NodeList nodeList = null;
        try {
            nodeList = (NodeList)XPathFactory.newInstance().newXPath().evaluate(query, parentElement, XPathConstants.NODESET);
        }
        catch (Exception exception) {
            return Collections.emptyList();
        }
        int length = nodeList.getLength();
        if (length == 0) {
            return Collections.emptyList();
        }
        List<Element> elements = new LinkedList<Element>();
        int i = 0;
        while (i < length) {
            // Each selected node is cast to Element; the try above covers only evaluation, so a
            // ClassCastException here reaches the caller.
            elements.add((Element)nodeList.item(i));
            ++i;
            if (Args.b != 0) break;
        }
        return elements;
    }

    /**
     * Unlike the other query helpers, this one lets evaluation errors propagate; qName picks the
     * result type, such as XPathConstants.NODESET for a NodeList or STRING for a String, and the
     * caller casts the returned Object to match.
     */
    public static Object runXPathQuery(String query, Node node, QName qName) throws XPathExpressionException {
        XPath xPath = XPathFactory.newInstance().newXPath();
        return xPath.evaluate(query, node, qName);
    }

    public static void writeXMLDocument(Document xmlDoc, String filename) throws Exception {
        FileOutputStream fileOutputStream = null;
        try {
            // normalize merges adjacent text nodes and drops empty ones across the whole document,
            // so the caller's document is changed by this call.
            xmlDoc.normalize();
            // Opening the stream creates the file or truncates an existing one, so a later failure
            // in transform leaves a truncated or partly written file.
            fileOutputStream = new FileOutputStream(filename);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // The factory attribute named by entry 8 is given the integer 2, output property entry
            // 6 is set to entry 5, and entry 7 names the writer's charset.
            transformerFactory.setAttribute(strings[8], new Integer(2));
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(strings[6], strings[5]);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, Charset.forName(strings[7]));
            StreamResult streamResult = new StreamResult(outputStreamWriter);
            DOMSource domSource = new DOMSource(xmlDoc);
            transformer.transform(domSource, streamResult);
            // The file stream is flushed here and closed in the finally block, which also runs
            // when the transform fails.
            fileOutputStream.flush();
        }
        finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    public static String xmlDocumentToString(Document xmlDoc) throws Exception {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // Same transformer setup as writeXMLDocument, using entries 3, 2 and 4; output goes to an
        // in-memory StringWriter, so no charset is applied and the whole serialized document comes
        // back as one string.
        transformerFactory.setAttribute(strings[3], new Integer(2));
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(strings[2], strings[4]);
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        DOMSource domSource = new DOMSource(xmlDoc);
        transformer.transform(domSource, streamResult);
        return stringWriter.toString();
    }

    public static Map<String, String> extractProperties(NodeList propList) {
        // A null list gives a new empty map that the caller may fill.
        Map<String, String> properties = new HashMap<String, String>();
        if (propList == null) {
            return properties;
        }
        int i = 0;
        while (i < propList.getLength()) {
            Node node = propList.item(i);
            // Only element nodes count, so text and comment nodes between them are skipped; each
            // element maps its tag name to its full text content, including the text of
            // descendants, and a repeated name keeps the last value: <a>1</a><a>2</a> gives {a=2}.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                properties.put(node.getNodeName(), node.getTextContent());
            }
            ++i;
        }
        return properties;
    }

    public static Element createElement(Document document, String tagName, String textContent) {
        Element element = document.createElement(tagName);
        // A null textContent leaves the element empty; the element belongs to the document but is
        // not attached, so the caller must append it.
        if (textContent != null) {
            element.setTextContent(textContent);
        }
        return element;
    }

    public static Element createChildElement(Element parentElement, String tagName, String textContent) {
        // The element is created through the parent's owner document, so it can be appended
        // without importing, and it becomes the parent's last child.
        Element element = XMLUtil.createElement(parentElement.getOwnerDocument(), tagName, textContent);
        parentElement.appendChild(element);
        return element;
    }
}
