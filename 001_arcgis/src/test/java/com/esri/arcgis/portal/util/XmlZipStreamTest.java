/*
 * Checks the portal and discovery variants of XMLUtil and ZipUtil against the same expectations,
 * plus the portal StreamUtil and TemplateEditor. The XML checks parse a small fixed document, look
 * up children by tag name, keep text under a declared encoding, build documents and answer null
 * for a missing file. The zip checks write entries from arrays or from a folder and unzip from a
 * path or a stream. They cross the two variants' output and refuse an entry that would land
 * outside the target.
 */
package com.esri.arcgis.portal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlZipStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The document has a child with a single value, a child whose own children become properties,
     * and a repeated child, one for each kind of lookup.
     */
    private static final String XML = "<root><name>site</name><props><a>1</a><b>2</b></props>"
            + "<item>x</item><item>y</item></root>";

    @Test
    public void bothXmlUtilitiesParseAndLookUpChildren() throws Exception {
        Element root = XMLUtil.createXMLDocumentFromString(XML).getDocumentElement();
        assertEquals("site", XMLUtil.getTextContentOfChildElement(root, "name", false));
        assertNull(XMLUtil.getTextContentOfChildElement(root, "missing", true));
        assertNull(XMLUtil.getChildElement(root, "missing", false));
        // extractProperties turns each child element into a name-to-text entry, so a and b become
        // {a=1, b=2}.
        assertEquals("{a=1, b=2}", XMLUtil.extractProperties(XMLUtil.getChildElement(root, "props", false).getChildNodes()).toString());
        assertEquals(2, XMLUtil.getChildElements(root, "item").size());
        assertEquals(Arrays.asList("x", "y"), XMLUtil.getTextContentOfChildElements(root, "item"));
        Element withEmpty = XMLUtil.createXMLDocumentFromString("<root><item>x</item><item/></root>").getDocumentElement();
        // An element with no text is left out of the list of texts, so two elements give one item.
        assertEquals(Arrays.asList("x"), XMLUtil.getTextContentOfChildElements(withEmpty, "item"));

        root = com.esri.arcgis.discovery.util.XMLUtil.createXMLDocumentFromString(XML).getDocumentElement();
        assertEquals("site", com.esri.arcgis.discovery.util.XMLUtil.getTextContentOfChildElement(root, "name", true));
        assertNull(com.esri.arcgis.discovery.util.XMLUtil.getChildElement(root, "missing", true));
        Element props = com.esri.arcgis.discovery.util.XMLUtil.getChildElement(root, "props", false);
        assertEquals("{a=1, b=2}", com.esri.arcgis.discovery.util.XMLUtil.extractProperties(props.getChildNodes()).toString());
        assertEquals(2, com.esri.arcgis.discovery.util.XMLUtil.getChildElements(root, "item").size());
        assertEquals(Arrays.asList("x", "y"), com.esri.arcgis.discovery.util.XMLUtil.getTextContentOfChildElements(root, "item"));
        // The discovery variant answers an empty list, not null, when no child has the name.
        assertEquals(Collections.emptyList(), com.esri.arcgis.discovery.util.XMLUtil.getChildElements(root, "missing"));
    }

    @Test
    public void bothXmlUtilitiesReadTheTextWhateverEncodingItDeclares() throws Exception {
        // The text must come back unchanged whatever encoding the declaration names. A parser that
        // re-encodes the string in one encoding and decodes it in the declared one would garble
        // the accented character.
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><name>caf\u00e9</name>";
        assertEquals("caf\u00e9", XMLUtil.createXMLDocumentFromString(xml).getDocumentElement().getTextContent());
        assertEquals("caf\u00e9", com.esri.arcgis.discovery.util.XMLUtil.createXMLDocumentFromString(xml)
                .getDocumentElement().getTextContent());
    }

    @Test
    public void bothXmlUtilitiesBuildDocumentsAndMissFilesQuietly() throws Exception {
        Document doc = XMLUtil.createNewXMLDocument("list");
        XMLUtil.createChildElement(doc.getDocumentElement(), "entry", "v");
        assertEquals("v", XMLUtil.getTextContentOfChildElement(doc.getDocumentElement(), "entry", false));
        // A missing file gives null rather than an exception, in both variants.
        assertNull(XMLUtil.openXMLDocument(new File(tmp.getRoot(), "none.xml").getPath()));
        assertNull(com.esri.arcgis.discovery.util.XMLUtil.openXMLDocument(new File(tmp.getRoot(), "none.xml").getPath()));
        assertEquals("root", com.esri.arcgis.discovery.util.XMLUtil.openXMLDocument(
                new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getTagName());
    }

    @Test
    public void bothZipUtilitiesZipAndUnzipEntriesOfAnySize() throws Exception {
        // One entry sits in a subfolder, so unzipping must create the folders an entry name
        // implies; the two contents also differ in length.
        String[] names = { "a.txt", "dir/b.txt" };
        byte[][] contents = { "alpha".getBytes(), "a longer second entry".getBytes() };

        File portalZip = new File(tmp.getRoot(), "portal.zip");
        ZipUtil.zip(portalZip.getPath(), names, contents);
        File portalOut = tmp.newFolder("portal");
        ZipUtil.unzip(portalZip.getPath(), portalOut.getPath());
        assertContents(portalOut, names, contents);

        File discoveryZip = new File(tmp.getRoot(), "discovery.zip");
        com.esri.arcgis.discovery.util.ZipUtil.zip(discoveryZip.getPath(), names, contents);
        File discoveryOut = tmp.newFolder("discovery");
        // The discovery variant is unzipped from an open stream instead of a path.
        com.esri.arcgis.discovery.util.ZipUtil.unzip(Files.newInputStream(discoveryZip.toPath()), discoveryOut.getPath());
        assertContents(discoveryOut, names, contents);

        File folderZip = new File(tmp.getRoot(), "folder.zip");
        // Zipping a folder must store names relative to it. The folder the portal variant unzipped
        // is zipped again and unzipped by the discovery variant, and the same names come out.
        ZipUtil.zip(portalOut.getPath(), folderZip.getPath());
        File again = tmp.newFolder("again");
        com.esri.arcgis.discovery.util.ZipUtil.unzip(folderZip.getPath(), again.getPath());
        assertContents(again, names, contents);

        // a folder given relative to the working folder, with a trailing separator
        String relative = new File("").getAbsoluteFile().toPath().relativize(portalOut.toPath()) + File.separator;
        File portalRelativeZip = new File(tmp.getRoot(), "portal-relative.zip");
        // Entries must still be named relative to the folder itself, so that unzipping into a
        // fresh folder puts a.txt and dir/b.txt directly in it.
        ZipUtil.zip(relative, portalRelativeZip.getPath());
        File discoveryRelativeZip = new File(tmp.getRoot(), "discovery-relative.zip");
        com.esri.arcgis.discovery.util.ZipUtil.zip(relative, discoveryRelativeZip.getPath());
        for (File zip : new File[] { portalRelativeZip, discoveryRelativeZip }) {
            File out = tmp.newFolder(zip.getName() + "-out");
            ZipUtil.unzip(zip.getPath(), out.getPath());
            assertContents(out, names, contents);
        }

        // an empty folder gives an empty zip
        File empty = tmp.newFolder("empty");
        File portalEmptyZip = new File(tmp.getRoot(), "portal-empty.zip");
        ZipUtil.zip(empty.getPath(), portalEmptyZip.getPath());
        File discoveryEmptyZip = new File(tmp.getRoot(), "discovery-empty.zip");
        com.esri.arcgis.discovery.util.ZipUtil.zip(empty.getPath(), discoveryEmptyZip.getPath());
        for (File zip : new File[] { portalEmptyZip, discoveryEmptyZip }) {
            // Opening with ZipFile also checks that the archive is well formed, not only that it
            // has no entries.
            try (ZipFile read = new ZipFile(zip)) {
                assertEquals(0, read.size());
            }
        }
    }

    /**
     * Compares each named file under dir with its expected bytes; extra files in dir are not
     * checked.
     */
    private static void assertContents(File dir, String[] names, byte[][] contents) throws IOException {
        for (int i = 0; i < names.length; i++) {
            assertArrayEquals(contents[i], Files.readAllBytes(new File(dir, names[i]).toPath()));
        }
    }

    @Test
    public void bothZipUtilitiesRefuseAnEntryOutsideTheTarget() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        // The archive is written directly with ZipOutputStream so that its only entry name can
        // climb one level above the folder it is unzipped into.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
            out.closeEntry();
        }
        File target = tmp.newFolder("target");
        try {
            ZipUtil.unzip(zip.getPath(), target.getPath());
            fail("not refused");
        } catch (IOException expected) {
        }
        try {
            com.esri.arcgis.discovery.util.ZipUtil.unzip(zip.getPath(), target.getPath());
            fail("not refused");
        } catch (IOException expected) {
        }
        // Both unzips must throw IOException and leave nothing in the target's parent, the place
        // the entry name resolves to.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void byteStreamsAreReadAndWrittenWhole() throws Exception {
        // With 5000 bytes, any copy done in blocks of 4096 or fewer must loop more than once to
        // return the whole array.
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 7);
        assertArrayEquals(data, StreamUtil.readBytesFromStream(new ByteArrayInputStream(data)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeBytesToStream(data, out);
        assertArrayEquals(data, out.toByteArray());
        out = new ByteArrayOutputStream();
        StreamUtil.writeToStream(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
        try {
            // A null array throws NullPointerException instead of writing nothing.
            StreamUtil.writeBytesToStream(null, new ByteArrayOutputStream());
            fail("not refused");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void aTemplateHasItsTokensReplacedAndWritten() throws Exception {
        File file = tmp.newFile("server.xml");
        Files.write(file.toPath(), "port=@PORT@ host=@HOST@".getBytes(StandardCharsets.UTF_8));
        // replace substitutes one token and write saves the result over the same file; a token not
        // given, here @HOST@, stays as it is.
        new TemplateEditor(file.getPath()).replace("@PORT@", "7080").write();
        assertEquals("port=7080 host=@HOST@", FileUtil.readFileAsString(file.getPath()));

        File template = tmp.newFile("server.template");
        Files.write(template.toPath(), "@A@-@B@".getBytes(StandardCharsets.UTF_8));
        // With two paths the text is read from the template and written to the first file,
        // replacing what it held. replace with a map substitutes every token and also returns the
        // new text.
        TemplateEditor editor = new TemplateEditor(file.getPath(), template.getPath());
        java.util.Map<String, String> tokens = new java.util.HashMap<String, String>();
        tokens.put("@A@", "1");
        tokens.put("@B@", "2");
        assertEquals("1-2", editor.replace(tokens));
        editor.write();
        assertEquals("1-2", FileUtil.readFileAsString(file.getPath()));
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileIsNoTemplate() throws Exception {
        // A missing path already fails at construction, before any replace or write.
        new TemplateEditor(new File(tmp.getRoot(), "none").getPath());
    }
}
