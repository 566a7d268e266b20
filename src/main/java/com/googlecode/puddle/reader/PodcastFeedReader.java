package com.googlecode.puddle.reader;

import com.googlecode.puddle.data.Podcast;
import com.googlecode.puddle.data.Show;
import com.obmetra.amberalert.HttpUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an RSS 2.0 feed into a Podcast with its Shows, in feed order.
 */
public class PodcastFeedReader {
	private static final String RFC822_DATE = "EEE, dd MMM yyyy HH:mm:ss Z";

	/**
	 * Throws when the feed can't be fetched or parsed. The Podcast's url is the url that was read.
	 */
	public static Podcast readPodcastFromUrl(String url) throws Exception {
		URLConnection conn = new URL(url).openConnection();
		conn.setConnectTimeout(HttpUtils.CONNECT_TIMEOUT);
		conn.setReadTimeout(HttpUtils.READ_TIMEOUT);
		Document doc;
		InputStream is = conn.getInputStream();
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} finally {
			is.close();
		}

		Element channel = (Element) doc.getElementsByTagName("channel").item(0);
		Podcast p = new Podcast();
		p.setUrl(url);
		p.setTitle(childText(channel, "title"));
		p.setDescription(childText(channel, "description"));

		NodeList items = channel.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			Show s = new Show();
			s.setTitle(childText(item, "title"));
			s.setDescription(childText(item, "description"));
			s.setUrlLink(childText(item, "link"));
			String date = childText(item, "pubDate");
			if (date != null) {
				try {
					s.setDate(new SimpleDateFormat(RFC822_DATE, Locale.US).parse(date));
				} catch (ParseException e) {
					// the alert is kept without a date
				}
			}
			Element enclosure = child(item, "enclosure");
			if (enclosure != null) {
				s.setUrlEnclosure(enclosure.getAttribute("url"));
			}
			p.getShows().add(s);
		}
		return p;
	}

	/**
	 * The first direct child element with this name, so that an item's title is not taken for
	 * the channel's.
	 */
	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String childText(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}
}
