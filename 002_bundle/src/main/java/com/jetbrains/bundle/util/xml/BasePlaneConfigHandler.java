/*
 * SAX handler that copies the text of selected elements into a Properties object, keyed by element
 * name. startElement remembers a matching name, characters stores the next text seen and forgets
 * the name, and endElement forgets it again so text after a closing tag is never stored under that
 * name.
 */
package com.jetbrains.bundle.util.xml;

import java.util.Collection;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BasePlaneConfigHandler extends DefaultHandler {

    private final Properties myProperties;
    private final Collection<String> myPropertyNames;

    private String propName;

    public BasePlaneConfigHandler(@NotNull Properties properties, @NotNull Collection<String> propertiesToParse) {
        super();
        myProperties = properties;
        myPropertyNames = propertiesToParse;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (myPropertyNames.contains(qName)) {
            propName = qName;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (propName != null) {
            // Only the first characters callback after a match is kept; an element with no text
            // sets nothing, and a repeated element overwrites the earlier value.
            myProperties.setProperty(propName, new String(ch, start, length));
            propName = null;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        propName = null;
    }
}
