package uk.co.mivavik.weather;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the forecast server's XML replies.
 */
public class XMLParser {

	// Identifier
	private final static String TAG					= "XMLParser";

	/**
	 * Text that doesn't parse gives an empty Document, so a search reports no result.
	 */
	public static Document XMLfromString(String xml) {
		DocumentBuilder builder;
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}

		try {
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			if (MainActivity.LOGGING)
				Log.d(TAG, "Could not parse: " + e.getMessage());
			return builder.newDocument();
		}
	}

	/**
	 * The text of the first element named tag under item, "" when there is none.
	 */
	public static String getValue(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return "";
		}
		return nodes.item(0).getTextContent();
	}
}
