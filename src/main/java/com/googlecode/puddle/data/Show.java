package com.googlecode.puddle.data;

import java.util.Date;

/**
 * One alert of a feed. urlLink is the alert's page, urlEnclosure its photo.
 */
public class Show {
	public enum DOWNLOAD {
		NA
	}

	private String title;
	private String description;
	private String urlLink;
	private Date date;
	private String urlEnclosure;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrlLink() {
		return urlLink;
	}

	public void setUrlLink(String urlLink) {
		this.urlLink = urlLink;
	}

	/**
	 * The publication date, or null when the feed gave none that could be read.
	 */
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getUrlEnclosure() {
		return urlEnclosure;
	}

	public void setUrlEnclosure(String urlEnclosure) {
		this.urlEnclosure = urlEnclosure;
	}
}
