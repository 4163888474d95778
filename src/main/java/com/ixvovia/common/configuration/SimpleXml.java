/*
 * Loads XML into a small in-memory tree of elements and answers dotted-path lookups against it.
 * parse streams the input through SAX and builds one Element per start tag, holding its attributes
 * and its direct text. When a pattern is given, it drops each element whose dotted path fails the
 * pattern, together with everything beneath it. get walks that tree from the shared root, one
 * dotted segment per level, and returns an attribute value or an element's text. The tree lives in
 * the instance, so before any parse every get returns null.
 */
package com.ixvovia.common.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class SimpleXml {
    private final SAXParserFactory factory;

    /**
     * One parsed element: its tag as written, its attributes by qualified name, its children in
     * document order, and the character data found directly inside it, which is set only when its
     * end tag is seen.
     */
    private static final class Element {
        public final String tag;
        public final Map<String, String> parameters
                = new HashMap<String, String>();
        public final Deque<Element> children = new LinkedList<Element>();
        public String text = null;

        public Element(final String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            return tag + " " + parameters + " \"" + text + "\" " + children;
        }
    }

    /**
     * Synthetic parent of the document element. Its tag and text stay null, and each parse call
     * appends its top-level element here, so elements from earlier calls remain.
     */
    private final Element root = new Element(null);

    public SimpleXml() {
        factory = SAXParserFactory.newInstance();
        // With namespace processing off, tags and attribute names keep their prefixes as written,
        // and get matches against those names.
        factory.setNamespaceAware(false);
        // Keep external entities from being resolved while parsing
        for (final String feature : new String[] {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities"}) {
            try {
                factory.setFeature(feature, false);
            } catch (final Exception e) {
                // feature not supported by this parser
            }
        }
    }

    public void parse(final InputStream input, final Pattern keep)
            throws IOException {
        try {
            final SAXParser saxparser;
            try {
                // Configuration failures are wrapped into SAXException so that the outer catch
                // turns every parser failure into one IOException.
                saxparser = factory.newSAXParser();
            } catch (final ParserConfigurationException pe) {
                throw new SAXException(pe);
            }
            final XMLReader xr = saxparser.getXMLReader();
            xr.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(final SAXParseException e)
                        throws SAXException {}
                @Override
                public void fatalError(final SAXParseException e)
                        throws SAXException {}
                @Override
                public void error(final SAXParseException e)
                        throws SAXException {}
            });
            // Stack of open elements, starting with the root. startElement pushes onto it and
            // endElement pops from it, so the innermost open element is always last.
            final Deque<Element> current = new LinkedList<Element>();
            current.add(root);
            xr.setContentHandler(new DefaultHandler() {
                // Dotted path of each open kept element, such as 'configuration' and then
                // 'configuration.db'. It moves in step with the element stack.
                private Deque<String> currentKey = new LinkedList<String>();
                private Deque<StringBuilder> currentText
                        = new LinkedList<StringBuilder>();
                // Depth inside a skipped subtree; zero means the current element is being kept.
                private int ignore = 0;

                @Override
                public void startElement(final String uri,
                                         final String localName,
                                         final String qName,
                                         final Attributes attributes)
                        throws SAXException {
                    // Inside a skipped subtree each start tag only deepens the count, so
                    // descendants are dropped without being tested against the pattern.
                    if (ignore > 0) {
                        ignore++;
                        return;
                    }
                    final String key
                            = currentKey.isEmpty() ? qName :
                            currentKey.getLast() + '.' + qName;
                    // The pattern must match the whole dotted path, and a parent that fails hides
                    // its children. To keep 'configuration.db', the pattern must also match
                    // 'configuration'. A null pattern keeps everything.
                    if (keep != null && !keep.matcher(key).matches()) {
                        ignore++;
                        return;
                    }
                    currentKey.add(key);
                    currentText.add(new StringBuilder());
                    final Element e = new Element(qName);
                    final int n = attributes.getLength();
                    for (int i = 0; i < n; i++) {
                        e.parameters.put(attributes.getQName(i),
                                attributes.getValue(i));
                    }
                    // Attaches the element to the innermost open element first, then makes it the
                    // element that receives the following text and children.
                    current.getLast().children.add(e);
                    current.addLast(e);
                }

                @Override
                public void endElement(final String uri,
                                       final String localName,
                                       final String qName)
                        throws SAXException {
                    // Each end tag inside a skipped subtree undoes one level, so the count reaches
                    // zero at the end tag of the element that started the skip.
                    if (ignore > 0) {
                        ignore--;
                        return;
                    }
                    // Pops the element, key and text builder pushed by the matching startElement.
                    // The text includes any whitespace between child elements.
                    final Element e = current.removeLast();
                    e.text = currentText.removeLast().toString();
                    currentKey.removeLast();
                }

                @Override
                public void characters(final char[] ch,
                                       final int start,
                                       final int length)
                        throws SAXException {
                    if (ignore > 0) {
                        return;
                    }
                    // SAX may deliver one run of text in several calls, so each piece is appended
                    // to the builder of the innermost open element.
                    currentText.getLast().append(ch, start, length);
                }
            });
            xr.parse(new InputSource(input));
            // After a complete document only the root should remain on the stack; any other depth
            // is reported as a failure.
            if (current.size() != 1) {
                throw new IOException("Invalid parsing");
            }
        } catch (final SAXException se) {
            throw new IOException(se);
        }
    }

    /**
     * Index of the next '.' at or after from, or the string length when none remains; get treats
     * that case as the last segment.
     */
    private static int findNextSeparator(final String s, final int from) {
        final int k = s.indexOf('.', from);
        if (k < 0) {
            return s.length();
        }
        return k;
    }

    /**
     * Segment text before an optional '#', so 'port#2' gives 'port'. A '#' beyond nextSeparator
     * belongs to a later segment and is ignored.
     */
    private static String extractTag(final String s,
                                     final int from,
                                     final int nextSeparator) {
        final int i = s.indexOf('#', from);
        if (i >= 0 && i < nextSeparator) {
            return s.substring(from, i);
        }
        return s.substring(from, nextSeparator);
    }

    /**
     * Zero-based index after the '#', or 0 when there is none, so 'port#2' gives 2. A non-numeric
     * suffix throws NumberFormatException.
     */
    private static int extractCount(final String s,
                                    final int from,
                                    final int nextSeparator) {
        final int i = s.indexOf('#', from);
        if (i >= 0 && i < nextSeparator) {
            return Integer.parseInt(s.substring(i + 1, nextSeparator));
        }
        return 0;
    }

    /**
     * Each segment but the last names a child element, optionally as '#n' to pick the n-th child
     * with that tag. The last segment names an attribute, or is empty to ask for the text. For
     * 'configuration.db#1.value', it takes the root's first 'configuration' child, then that
     * child's second 'db' child, and returns its 'value' attribute. A segment with no matching
     * child yields null.
     */
    public String get(final String key) {
        Element toDrill = root;
        int from = 0;
        while (true) {
            final int nextSeparator = findNextSeparator(key, from);
            if (nextSeparator == key.length()) {
                // The final segment never selects an element, and an index suffix there is
                // dropped, so 'a.b#1' reads attribute 'b' of 'a'.
                final String tag = extractTag(key, from, nextSeparator);
                // A trailing dot, as in 'configuration.db.', leaves an empty tag and returns that
                // element's text. The empty key returns the root's text, which is null.
                if (tag.isEmpty()) {
                    return toDrill.text;
                }
                return toDrill.parameters.get(tag);
            }
            final String tag = extractTag(key, from, nextSeparator);
            final int count = extractCount(key, from, nextSeparator);
            boolean found = false;
            int k = 0;
            // Only children with a matching tag are counted, so k is the index among siblings with
            // that tag, not among all children.
            for (final Element e: toDrill.children) {
                if (!e.tag.equals(tag)) {
                    continue;
                }
                if (k == count) {
                    toDrill = e;
                    found = true;
                    break;
                }
                k++;
            }
            if (!found) {
                return null;
            }
            from = nextSeparator + 1;
        }
    }
}
