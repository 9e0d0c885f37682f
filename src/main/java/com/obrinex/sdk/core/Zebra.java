/*
 * Models one Zebra XML message: username, service, event and format attributes plus tables of
 * zevent and zconfig key/value items. ParseZEBRAMessage builds an instance from incoming XML by
 * reading root attributes and passing the first zevent element to processZEvent. That method fills
 * the item table and records any callerP2PAddress in a static field shared by all instances.
 * Outgoing messages go the other way through toXML, which escapes values with XMLEncodeString
 * except for whole CDATA values. getError reads a numeric error_code attribute straight from raw
 * text without parsing XML.
 */
package com.obrinex.sdk.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Zebra Protocol is the way how the client touches the server, server responds
 * to the client.
 * 
 */
public class Zebra implements Serializable {

	private String mFmt = "2.0"; // Default version 2.0
	private String mEvent = null;
	private String mAnchor = null;
	private String mode = null;
	private String mConnectmode =null;
	private String partner =null;

	/**
	 * Filled by setZConfigKeyValue, but toXML always writes an empty zconfig element.
	 */
	private Hashtable<String, String> ZConfigNodes = null;
	/**
	 * Maps item name to text; Hashtable rejects null values, hence the empty-string substitution
	 * in the setters.
	 */
	private Hashtable<String, String> ZEventNodes = null;
	/**
	 * Static, so it holds the last callerP2PAddress seen by any parse, shared across every
	 * instance and thread.
	 */
	private static String gRemoteP2PAddress=null;
	private String mUserName = null;
	private String mService = null;

	/**
	 * default constructor
	 */
	public Zebra() {
		mUserName = "";
		mService = "";
		mEvent = "";
		mFmt = "2.0"; // Default version 2.0

		ZConfigNodes = new Hashtable<String, String>();
		ZEventNodes = new Hashtable<String, String>();
	}

	/**
	 * @param username_
	 * @param service_
	 * @param event_
	 */
	public Zebra(String username_, String service_, String event_) {
		mUserName = username_;
		mService = service_;
		mEvent = event_;
		mAnchor = null;
		mFmt = "2.0"; // Default version 2.0

		ZConfigNodes = new Hashtable<String, String>();
		ZEventNodes = new Hashtable<String, String>();
	}

	public static void setGlobalP2PAddressfromZebra(String addr){
		gRemoteP2PAddress=addr;
	}
	public static String getGlobalP2PAddressfromZebra(){
		return gRemoteP2PAddress;
	}
	/**
	 * A plain case-sensitive substring test, so any text containing zebra passes here and is then
	 * left to the XML parser.
	 */
	public static boolean isZebraMessage(String zebraMessage) {
		boolean ret = false;
		if (zebraMessage != null) {
			if (zebraMessage.contains("zebra")) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Method to parse Zebra Message and Save information
	 * 
	 * @param zebraMessage
	 * @return
	 */
	public synchronized static Zebra ParseZEBRAMessage(String zebraMessage) {
		// Returns null when the text is not a zebra message, the parser cannot be built or the XML
		// fails to parse; synchronized serializes parses, including their writes to the shared P2P
		// address.
		if (zebraMessage != null && isZebraMessage(zebraMessage)) {
			String mUserName = null;
			String mService = null;
			String mEvent = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep DTDs and entity expansion out of incoming messages
			try {
				// If the parser lacks this feature the exception is ignored, and parsing goes on
				// with only entity expansion turned off.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db;
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return null;
			}
			Document doc;
			try {
				Logger.info("zebra message is "+zebraMessage.toString()+ "size is "+zebraMessage.getBytes());
				ByteArrayInputStream bs = new ByteArrayInputStream(
						zebraMessage.getBytes(StandardCharsets.UTF_8));
				Logger.info("bs: "+bs);
				doc = db.parse(bs);
				Logger.info("doc: "+doc);
			} catch (SAXException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			Element root = doc.getDocumentElement();
			NamedNodeMap attr = root.getAttributes();
			Logger.info("attr length is" + attr.getLength());
			for (int k = 0; k < attr.getLength(); k++) {
				Node attribute = attr.item(k);
				String attrName = attribute.getNodeName();
				String attrValue = attribute.getNodeValue();
				// anchor, fmt and unknown names are ignored, so a parsed object keeps format 2.0
				// and a null anchor; attributes that are absent leave their fields null.
				if (attrName.equals("username"))
					mUserName = attrValue;
				else if (attrName.equals("service"))
					mService = attrValue;
				else if (attrName.equals("anchor")) {
					// anchor is nothing but the connection id
					// Here not being used.
				} else if (attrName.equals("event"))
					mEvent = attrValue;
				else if (attrName.equals("fmt")) {
					// Format of Zebra Message: not used now.
				}
			}

			Zebra zebra = new Zebra(mUserName, mService, mEvent);

			// Process ZEvent Call Processing
			processZEvent(zebra, root);

			return zebra;
		}

		return null;
	}

	/**
	 * Iterates the zevent child nodes and sets them into the Zebra object.
	 * 
	 * @param zebraObj
	 * @param root
	 */
	private static void processZEvent(Zebra zebraObj, Element root) {

		// getElementsByTagName searches all descendants in document order, so only the first
		// zevent anywhere under the root is read.
		NodeList zevent = root.getElementsByTagName("zevent");

		if (zevent.item(0) != null) {
			Node infos = zevent.item(0);

			Node child = infos.getFirstChild();
			// Every child node counts, text nodes included; the loop walks siblings as many times
			// as the child list is long, and a whitespace text node would be stored under the name
			// #text.
			for (int i = 0; i < infos.getChildNodes().getLength(); i++) {
				final String keyName = child.getNodeName();
				// getTextContent joins all text beneath the element, so nested elements come back
				// as one concatenated string.
				String keyValue = child.getTextContent();

				if (keyValue == null) { // fall back to the first child's value
					if (child.getFirstChild() != null) {
						keyValue = child.getFirstChild().getNodeValue();
					}
				}

				// Only an item_keys element carrying a mode attribute sets the object's mode; that
				// element is still stored as an item as well.
				if (keyName.equalsIgnoreCase("item_keys")
						&& child.getAttributes().getNamedItem("mode") != null) {
					zebraObj.mode = child.getAttributes().getNamedItem("mode")
							.getNodeValue();
				}

				// Put the value to the ZEventObject
				zebraObj.setZEventKeyValue(keyName, keyValue);
				// Matched case-insensitively; each such item overwrites the static address.
				if(keyName.equalsIgnoreCase("callerP2PAddress"))
				{
					Zebra.setGlobalP2PAddressfromZebra(keyValue);
				}

				try {
					child = child.getNextSibling();
				} catch (Exception e) {
					Logger.info("exception in getting the next sibling"
							+ e.getMessage());
				}
			}

		}
	}

	public String getFormatType() {
		return mFmt;
	}

	public void setFormatType(String mFmt) {
		this.mFmt = mFmt;
	}

	public String getEventType() {
		return mEvent;
	}

	public void setEventType(String mEvent) {
		this.mEvent = mEvent;
	}

	public String getZEventMode() {
		return mode;
	}

	public void setZEventMode(String mode) {
		this.mode = mode;
	}

	/**
	 * A null value is stored as empty text; a null key would still make the Hashtable throw.
	 */
	public void setZEventKeyValue(String keyName, String value) {
		if (value == null) {
			value = "";
		}
		ZEventNodes.put(keyName, value);
	}

	/**
	 * the following method would be used to set values into ZConfig of the
	 * specified event object.
	 * 
	 * @param keyName
	 * @param value
	 *            void
	 */
	public void setZConfigKeyValue(String keyName, String value) {
		if (value == null) {
			value = "";
		}
		ZConfigNodes.put(keyName, value);
	}

	public String getZEventKeyValue(String keyName) {
		// A null key gives empty text, while an unknown key gives null.
		return keyName == null ? "" : ZEventNodes.get(keyName);
	}

	/**
	 * @param keyName
	 * @return String
	 */
	public String getZConfigKeyValue(String keyName) {
		return keyName == null ? "" : ZConfigNodes.get(keyName);
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	/**
	 * Method to return Zebra Object's values in XML format, with an empty ZConfig.
	 * 
	 * @return String
	 */
	public String toXML() {
		// Attribute values pass through String.valueOf, so a null username is written as the text
		// null; partner is written only when it has non-blank text.
		StringBuffer createdXml = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		createdXml.append("<zebra fmt=\"").append(XMLEncodeString(String.valueOf(mFmt))).append("\" ");
		createdXml.append("username=\"").append(XMLEncodeString(String.valueOf(mUserName))).append("\" ");
		createdXml.append("service=\"").append(XMLEncodeString(String.valueOf(mService))).append("\" ");
		if(partner!=null && !partner.trim().equals("")){
		    createdXml.append("partner=\"").append(XMLEncodeString(partner)).append("\" ");	
		}
		createdXml.append("event=\"").append(XMLEncodeString(String.valueOf(mEvent))).append("\">");
		createdXml.append("<zconfig></zconfig>");

		// now the following stages will append ZEvents information only

		createdXml.append("<zevent>");

		// Now iterate and print the table into XML.
		Set<Map.Entry<String, String>> entrySet = ZEventNodes.entrySet();

		// Hashtable iteration order is not defined, so item order can differ between calls; item
		// names are written without escaping and must be valid element names.
		Iterator<Map.Entry<String, String>> it = entrySet.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			createdXml.append("<").append(entry.getKey()).append(">");
			// For example, a value a<b is written as a&lt;b, while <![CDATA[a<b]]> is written
			// unchanged.
			createdXml.append(isCDATASection(entry.getValue()) ? entry
					.getValue() : XMLEncodeString(entry.getValue()));
			createdXml.append("</").append(entry.getKey()).append(">");
		}

		createdXml.append("</zevent>");// close zevent tag
		createdXml.append("</zebra>");// close zebra tag

		return createdXml.toString();
	}

	/**
	 * True when the value is one whole CDATA section, which goes into the XML as it is.
	 */
	private static boolean isCDATASection(String value) {
		// value must be non-null, which the setters ensure; requiring the first ]]> to be the last
		// three characters rejects text like <![CDATA[x]]>y]]>, whose section would close early.
		return value.startsWith("<![CDATA[") && value.endsWith("]]>") && value.indexOf("]]>") == value.length() - 3;
	}

	/**
	 * 
	 * <Event XML Encoding: We should use &amp; if somewhere & occurs>
	 * 
	 * @param xmlKeyValueString
	 * @return String
	 */
	private String XMLEncodeString(String xmlKeyValueString) {

		// & is replaced first so the ampersands of entities added below are not escaped again;
		// a<b&c becomes a&lt;b&amp;c.
		xmlKeyValueString = xmlKeyValueString.replaceAll("&", "&amp;");
		xmlKeyValueString = xmlKeyValueString.replaceAll("<", "&lt;");
		xmlKeyValueString = xmlKeyValueString.replaceAll(">", "&gt;");
		xmlKeyValueString = xmlKeyValueString.replaceAll("\"", "&quot;");
		xmlKeyValueString = xmlKeyValueString.replaceAll("'", "&apos;");
		xmlKeyValueString = xmlKeyValueString.replaceAll("\u0019", "&apos;");

		return xmlKeyValueString;
	}

	public static int getError(String zebraString) {
		String error_code=null;
		String[] zebraComponents = zebraString.split(" ");
		for(int i=0;i<zebraComponents.length;i++){
			if(zebraComponents[i].contains("error_code=")){
				// The 12 skipped is the length of error_code="; for the token error_code="404" it
				// takes characters 12 up to the closing quote, giving 404.
				error_code=zebraComponents[i].substring(zebraComponents[i].lastIndexOf("error_code=\"")+12,zebraComponents[i].lastIndexOf("\""));
				break;
			}
		}
		
		// With no error_code token the result is -31; a non-numeric code throws
		// NumberFormatException.
		return error_code!=null?Integer.parseInt(error_code):-31;
	}

}
