package com.jalnerix.tvapp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/*
 * Fetches the servers' XML replies and reads values out of them
 */
public class XMLParser {

	/**
	 * GETs the url and returns the body, or "" when the request fails.
	 */
	public String getXmlFromUrl(String url) {
		return getXmlFromUrl(url, null);
	}

	/**
	 * POSTs the form (as "name=value&..." with encoded values) when there is one, so that what it
	 * holds stays out of the address; returns the body, or "" when the request fails.
	 */
	public String getXmlFromUrl(String url, String form) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(20 * 1000);
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Utils.CopyStream(is, os);
			is.close();
			connection.disconnect();
			return os.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Parses the xml, or returns null when it cannot be parsed.
	 */
	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The text of the first child element named tag, or "" when there is none.
	 */
	public String getValue(Element item, String tag) {
		NodeList n = item.getElementsByTagName(tag);
		if (n.getLength() == 0) {
			return "";
		}
		return n.item(0).getTextContent();
	}
}
