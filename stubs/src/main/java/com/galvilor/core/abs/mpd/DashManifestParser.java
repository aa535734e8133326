// Stand-in for ExoPlayer's DASH manifest parser (DashManifestParser), which the SDK carries renamed and no registry serves.
package com.galvilor.core.abs.mpd;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the type and the base URL of an MPD.
 */
public class DashManifestParser {

    /**
     * @param url  the URL the manifest was loaded from
     * @param data the manifest's bytes
     * @throws IOException if data is not an MPD document
     */
    public DashManifest parse(String url, byte[] data) throws IOException {
        Element mpd;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                // No DTDs, so no external entities are fetched.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Throws on fatal errors without printing them.
            builder.setErrorHandler(new DefaultHandler());
            mpd = builder.parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("not an MPD: " + e.getMessage(), e);
        }
        String name = mpd.getLocalName() != null ? mpd.getLocalName() : mpd.getTagName();
        if (!"MPD".equals(name)) {
            throw new IOException("not an MPD: root element " + mpd.getTagName());
        }
        boolean dynamic = "dynamic".equals(mpd.getAttribute("type"));
        // The first BaseURL in document order is the outermost one, so it resolves against the
        // manifest URL alone.
        NodeList baseUrls = mpd.getElementsByTagNameNS("*", "BaseURL");
        String base = baseUrls.getLength() > 0 ? baseUrls.item(0).getTextContent().trim() : "";
        return new DashManifest(dynamic, resolve(url, base.isEmpty() ? "./" : base));
    }

    private static String resolve(String url, String spec) {
        try {
            return new URL(new URL(url), spec).toString();
        } catch (MalformedURLException e) {
            return spec;
        }
    }
}
