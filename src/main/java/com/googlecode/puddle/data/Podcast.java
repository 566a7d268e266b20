package com.googlecode.puddle.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One alert list: a feed with its title, description, url and the alerts read from it.
 */
public class Podcast {
	private String title;
	private String description;
	private String url;
	private final List<Show> shows = new ArrayList<Show>();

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The alerts in feed order, newest first.
	 */
	public List<Show> getShows() {
		return shows;
	}
}
