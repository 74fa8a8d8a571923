package com.solvano.util;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath look-ups and serialization for the DOM documents HibernateUtil and BeanUtil work on.
 */
public class XMLUtil {

	/**
	 * Returns the text of the node the path selects, or null when it selects none.
	 */
	public static String getValue(Document d, String xpath) throws XPathExpressionException {
		Node n = (Node)XPathFactory.newInstance().newXPath().evaluate(xpath, d, XPathConstants.NODE);
		return (n!=null)?n.getTextContent():null;
	}

	/**
	 * The elements the path selects from n, copied into a list so callers may remove them from
	 * the document while they walk it.
	 */
	public static Iterator<Element> getElements(Node n, String xpath) throws XPathExpressionException {
		NodeList nl = (NodeList)XPathFactory.newInstance().newXPath().evaluate(xpath, n, XPathConstants.NODESET);
		List<Element> el = new LinkedList<Element>();
		for(int i=0,il=nl.getLength();i<il;i++) {
			if(nl.item(i) instanceof Element) el.add((Element)nl.item(i));
		}
		return el.iterator();
	}

	/**
	 * A document is written with its XML declaration, any other node without one.
	 */
	public static String dumpXML(Node n) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, (n instanceof Document)?"no":"yes");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(n), new StreamResult(sw));
			return sw.toString();
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
