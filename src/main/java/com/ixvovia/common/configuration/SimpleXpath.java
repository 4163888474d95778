/*
 * Parses XML into a DOM document and answers XPath queries against it. parse replaces the held
 * document. get evaluates an expression against the document parsed last and returns the value of
 * the first matching node.
 */
package com.ixvovia.common.configuration;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class SimpleXpath {
    private final DocumentBuilderFactory documentBuilderFactory
            = DocumentBuilderFactory.newInstance();
    private final XPathFactory xPathFactory;
    /**
     * Set by parse and reused by each get until the next parse.
     */
    private Document document;

    public SimpleXpath() {
        documentBuilderFactory.setNamespaceAware(false);
        // Keep external entities from being resolved while parsing
        for (final String feature : new String[] {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities"}) {
            try {
                documentBuilderFactory.setFeature(feature, false);
            } catch (final ParserConfigurationException e) {
                // feature not supported by this parser
            }
        }
        xPathFactory = XPathFactory.newInstance();
    }

    public void parse(final InputStream input) throws IOException {
        try {
            final DocumentBuilder builder
                    = documentBuilderFactory.newDocumentBuilder();
            // The field is assigned only after parsing succeeds, so a failed parse leaves the
            // earlier document in place.
            document = builder.parse(input);
        } catch (final ParserConfigurationException e) {
            throw new IOException(e);
        } catch (final SAXException e) {
            throw new IOException(e);
        }
    }

    public String get(final String path) {
        // A new XPath object is created, and the path compiled, on every call.
        final XPath xPath = xPathFactory.newXPath();
        try {
            final XPathExpression xPathExpression = xPath.compile(path);
            final Node node = (Node) xPathExpression.evaluate(
                    document, XPathConstants.NODE);
            if (node == null) {
                return null;
            }
            // DOM gives a value only for nodes such as attributes and text.
            // '/configuration/db/@url' returns the attribute's value, while '/configuration/db'
            // returns null for the element itself.
            return node.getNodeValue();
        } catch (final XPathExpressionException e) {
            // A malformed or failing expression yields null, the same as no match.
            return null;
        }
    }
}
