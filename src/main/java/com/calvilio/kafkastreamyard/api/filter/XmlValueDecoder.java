/*
 * Parses an XML string with StAX into nested maps and lists: the result maps the root's local name
 * to a one-item sequence holding the root's value. An element becomes its plain text when it has
 * no attributes or children. Otherwise it becomes an ordered map with "@attributes", one sequence
 * per child name, and "@text" for non-blank text. DTDs and external entities are switched off, DTD
 * and entity-reference events are rejected, and input size, nesting depth and element count are
 * capped. Any parse failure surfaces as IllegalArgumentException.
 */
package com.calvilio.kafkastreamyard.api.filter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Safe StAX decoder that keeps a convenient JSON object/array projection for SL. */
final class XmlValueDecoder {

    /**
     * Input length is checked once before parsing; depth and element count are checked per element
     * inside readElement.
     */
    private static final int MAX_INPUT_CHARS = 10_000_000;
    private static final int MAX_DEPTH = 256;
    private static final int MAX_ELEMENTS = 200_000;
    private static final String ATTRIBUTES_PROPERTY = "@attributes";
    private static final String TEXT_PROPERTY = "@text";

    Object decode(String raw) {
        String xml = Objects.toString(raw, "");
        if (xml.length() > MAX_INPUT_CHARS) throw new IllegalArgumentException("XML payload is too large");
        XMLInputFactory factory = newFactory();
        try {
            XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));
            try {
                // Skips the start-document event and any comments or processing instructions
                // before the root, aborting if a DTD appears.
                while (reader.hasNext() && reader.getEventType() != XMLStreamReader.START_ELEMENT) {
                    rejectUnsafeEvent(reader.getEventType());
                    reader.next();
                }
                if (reader.getEventType() != XMLStreamReader.START_ELEMENT) {
                    throw new XMLStreamException("XML document has no root element");
                }
                String rootName = reader.getLocalName();
                // A one-slot array lets the recursive readElement calls share a single running
                // count across the whole tree.
                int[] elementCount = {0};
                Object rootValue = readElement(reader, 1, elementCount);
                // After the root closes, only non-element events such as comments or whitespace
                // may follow; a second root is rejected.
                while (reader.hasNext()) {
                    int event = reader.next();
                    rejectUnsafeEvent(event);
                    if (event == XMLStreamReader.START_ELEMENT) {
                        throw new XMLStreamException("XML document has multiple root elements");
                    }
                }
                Map<String, Object> document = new LinkedHashMap<>();
                // The root is wrapped in a sequence so it has the same shape as child groups;
                // "<a>1</a>" decodes to {a: ["1"]}.
                document.put(rootName, XmlValueSequence.of(rootValue));
                return document;
            } finally {
                // The reader is closed on both the success path and the exception path.
                reader.close();
            }
        } catch (XMLStreamException e) {
            throw new IllegalArgumentException("Invalid or unsafe XML payload", e);
        }
    }

    /**
     * A cheap pre-check that looks only at the first non-whitespace character; it does not
     * validate the document.
     */
    static boolean looksLikeXml(String raw) {
        String value = Objects.toString(raw, "").stripLeading();
        return value.startsWith("<");
    }

    private static XMLInputFactory newFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // Required properties fail fast with IllegalStateException if the StAX implementation
        // rejects them. Optional ones are skipped, and the resolver below still refuses any
        // external resource request.
        setRequiredProperty(factory, XMLInputFactory.IS_NAMESPACE_AWARE, true);
        setRequiredProperty(factory, XMLInputFactory.SUPPORT_DTD, false);
        setRequiredProperty(factory, XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        setProperty(factory, XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
        setProperty(factory, XMLInputFactory.IS_COALESCING, true);
        setProperty(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "");
        setProperty(factory, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setXMLResolver((publicID, systemID, baseURI, namespace) -> {
            throw new XMLStreamException("External XML resources are disabled");
        });
        return factory;
    }

    private static void setRequiredProperty(XMLInputFactory factory, String property, Object value) {
        try {
            factory.setProperty(property, value);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Required XML parser property is unsupported: " + property, e);
        }
    }

    private static void setProperty(XMLInputFactory factory, String property, Object value) {
        try {
            factory.setProperty(property, value);
        } catch (IllegalArgumentException ignored) {
            // Not every StAX implementation exposes optional JAXP properties.
        }
    }

    /**
     * Expects the reader on the element's START_ELEMENT and leaves it on the matching END_ELEMENT,
     * so the caller's loop resumes after this element. The root is depth 1, so 256 nested levels
     * are allowed.
     */
    private static Object readElement(XMLStreamReader reader, int depth, int[] elementCount)
            throws XMLStreamException {
        if (depth > MAX_DEPTH) throw new XMLStreamException("XML nesting is too deep");
        elementCount[0]++;
        if (elementCount[0] > MAX_ELEMENTS) throw new XMLStreamException("XML contains too many elements");

        Map<String, String> attributes = readAttributes(reader);
        Map<String, XmlValueSequence> children = new LinkedHashMap<>();
        StringBuilder text = new StringBuilder();

        while (reader.hasNext()) {
            int event = reader.next();
            rejectUnsafeEvent(event);
            if (event == XMLStreamReader.START_ELEMENT) {
                String childName = reader.getLocalName();
                // A child with one of these names would collide with the reserved @attributes or
                // @text keys in the element map.
                if (ATTRIBUTES_PROPERTY.equals(childName) || TEXT_PROPERTY.equals(childName)) {
                    throw new XMLStreamException("XML element name uses a reserved SL property: " + childName);
                }
                Object childValue = readElement(reader, depth + 1, elementCount);
                // Repeated siblings with the same name collect into one sequence in document
                // order: "<r><i>1</i><i>2</i></r>" gives {r: [{i: ["1","2"]}]}.
                children.computeIfAbsent(childName, ignored -> new XmlValueSequence()).add(childValue);
                continue;
            }
            if (event == XMLStreamReader.CHARACTERS
                    || event == XMLStreamReader.CDATA
                    || event == XMLStreamReader.SPACE) {
                // Text segments are joined across interleaved children, so the mixed content
                // "a<b/>c" yields @text "ac".
                text.append(reader.getText());
                continue;
            }
            if (event == XMLStreamReader.END_ELEMENT) break;
        }

        // A text-only element returns its string directly, which is empty for an element like
        // "<x/>".
        if (attributes.isEmpty() && children.isEmpty()) return text.toString();

        Map<String, Object> element = new LinkedHashMap<>();
        if (!attributes.isEmpty()) element.put(ATTRIBUTES_PROPERTY, attributes);
        element.putAll(children);
        // Whitespace-only text, such as indentation between children, is dropped. Non-blank text
        // is kept unstripped.
        if (!text.toString().isBlank()) element.put(TEXT_PROPERTY, text.toString());
        return element;
    }

    private static Map<String, String> readAttributes(XMLStreamReader reader) throws XMLStreamException {
        Map<String, String> attributes = new LinkedHashMap<>();
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            String name = reader.getAttributeLocalName(i);
            // For example, prefixed attributes p:id and q:id share the local name id, so the
            // second one triggers this error.
            if (attributes.putIfAbsent(name, reader.getAttributeValue(i)) != null) {
                // SL exposes local-name attributes through @attributes, so those collisions are ambiguous.
                throw new XMLStreamException("Ambiguous XML attributes with local name: " + name);
            }
        }
        return attributes;
    }

    private static void rejectUnsafeEvent(int event) throws XMLStreamException {
        // Every event read is checked, so a DTD or an unexpanded entity reference anywhere in the
        // document aborts decoding.
        if (event == XMLStreamReader.DTD || event == XMLStreamReader.ENTITY_REFERENCE) {
            throw new XMLStreamException("DTD and entity references are disabled");
        }
    }

    /**
     * An ArrayList subtype holding every value decoded for one element name; a child seen once
     * still yields a one-item sequence.
     */
    static final class XmlValueSequence extends ArrayList<Object> {
        static XmlValueSequence of(Object value) {
            XmlValueSequence sequence = new XmlValueSequence();
            sequence.add(value);
            return sequence;
        }
    }
}
