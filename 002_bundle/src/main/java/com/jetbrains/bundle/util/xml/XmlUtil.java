/*
 * Parses an XML file with a fresh SAX parser from the platform's default factory and pushes the
 * events to the given handler. Parser setup errors and parse errors reach the caller as checked
 * exceptions.
 */
package com.jetbrains.bundle.util.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlUtil {

    private XmlUtil() {
    }

    public static void parse(@NotNull File file, @NotNull DefaultHandler handler) throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
    }
}
