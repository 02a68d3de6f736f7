package com.belrinia.abbyyOCR;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the recognized business-card XML.
 */
public class RPHandleXML {

	/**
	 * Parses the whole stream into a DOM document.
	 */
	public Document getDocument(InputStream inputStream) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(inputStream);
		document.getDocumentElement().normalize();
		return document;
	}

	/**
	 * Text of the first element named tagName below element, or "" when there is none.
	 */
	public String getValue(Element element, String tagName) {
		NodeList nodes = element.getElementsByTagName(tagName);
		if (nodes.getLength() == 0) {
			return "";
		}
		Node node = nodes.item(0);
		String text = node.getTextContent();
		return text == null ? "" : text.trim();
	}
}
