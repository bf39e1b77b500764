/*
 * Holds one link entry: a title, display name, URL and a string of property flags, typed as URL
 * (0) or phone (1) and grouped by a sub-type. Flags are single letters: 'A' together with the
 * showBulletins URL marks a bulletin link, 'W' a web link, and 'S' means the stored URL is encoded
 * and is decoded by getResolvedUrl. A separate linkUrl is set only by ofUrl, which gives an entry
 * carrying just a sub-type and a URL. equals and hashCode ignore both title and linkUrl.
 */
package app.links;

import app.ids.StringIds;

import app.resources.AndroidResources;

import app.text.CommonUtils2;

import utils.Encoding;
import utils.Predicate2;
import utils.StringUtils;

public class Link {

	/**
	 * Picks bulletin links out of a collection; objects that are not Links are rejected.
	 */
	public static final Predicate2 BULLETIN_FILTER = new Predicate2() {
		@Override
		public boolean accept(final Object obj) {
			return obj instanceof Link && ((Link)obj).isShowBulletins();
		}
	};
	
	private final String title;
	private final String displayName;
	private final String url;
	/**
	 * Not final, because ofUrl assigns it after construction.
	 */
	private String linkUrl;
	private final String subType;
	private final String properties;
	private final int type;

	public Link(final String title, final String displayName,
			final String url, final String subType) {
		this(title, displayName, url, "E", subType);
	}
	
	private Link(final String title, final String displayName,
			final String url, final String properties, final int type,
			final String subType) {
		// A title without text falls back to the URL, so ofUrl links get a null title.
		this.title = !CommonUtils2.hasText(title) ? url : title;
		// Phone links get the localized phone label appended, e.g. "Support" becomes "Support (" +
		// label + ")".
		this.displayName = type == 1 ? StringUtils.concat4(displayName, " (",
				AndroidResources.getString(StringIds.PHONE_LABEL), ")") : displayName;
		this.url = url;
		this.properties = properties;
		this.type = type;
		this.subType = subType;
	}

	public Link(final String title, final String displayName,
			final String url, final String properties, final String subType) {
		this(title, displayName, url, properties, 0, subType);
	}

	public static Link ofUrl(final String name, final String url) {
		// Every field except subType is null, so two ofUrl links with the same name are equal even
		// if their URLs differ.
		Link link = new Link(null, null, null, null, 0, name);
		link.linkUrl = url;
		return link;
	}

	public String getUrl() {
		return url;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getDisplayName() {
		return displayName;
	}

	public static Link ofPhone(final String title, final String displayName,
			final String url, final String subType) {
		return new Link(title, displayName, url, "E", 1, subType);
	}

	public static Link ofLink(final String title, final String displayName,
			final String url, final String subType) {
		return new Link(title, displayName, url, "E", 0, subType);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain Link.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final Link other = (Link) obj;
		if (type != other.type) {
			return false;
		}
		if (!CommonUtils2.equalStrings(displayName, other.displayName)) {
			return false;
		}
		if (!CommonUtils2.equalStrings(url, other.url)) {
			return false;
		}
		if (!CommonUtils2.equalStrings(subType, other.subType)) {
			return false;
		}
		if (!CommonUtils2.equalStrings(properties, other.properties)) {
			return false;
		}
		return true;
	}

	public String getTitle() {
		return title;
	}

	private boolean hasAlertProperty() {
		return CommonUtils2.isNotEmpty(properties)
				&& properties.indexOf(('A')) >= 0;
	}

	public boolean isAvailable() {
		// Compares the decoded URL when the 'S' flag is set.
		return !CommonUtils2.equalStrings(getResolvedUrl(), "UNAVAILABLE");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		// Null fields hash to the distinct constants 17, 13 and 11. subType is dereferenced
		// directly, so a Link must have a non-null subType to be hashed.
		result = prime * result
				+ (displayName != null ? displayName.hashCode() : 17);
		result = prime * result + (url != null ? url.hashCode() : 13);
		result = prime * result + (properties != null ? properties.hashCode() : 11);
		result = prime * result + type;
		result = prime * result + subType.hashCode();
		return result;
	}
	
	public boolean hasLinkUrl() {
		return CommonUtils2.isNotEmpty(linkUrl);
	}

	public boolean isPhone() {
		return this.type == 1;
	}

	public boolean isLinkUrlBlank() {
		return CommonUtils2.isEmptyText(linkUrl);
	}

	public boolean isUrl() {
		return this.type == 0;
	}

	public boolean isShowBulletins() {
		// Needs both the 'A' flag and that exact URL, compared case-insensitively; the URL alone
		// is not enough.
		return hasAlertProperty() && CommonUtils2.isNotEmpty(url)
				&& url.equalsIgnoreCase("mobiletws://showBulletins");
	}

	public boolean isWebProperty() {
		return CommonUtils2.isNotEmpty(properties)
				&& properties.contains("W");
	}

	public String getSubType() {
		return subType;
	}

	public String getResolvedUrl() {
		return CommonUtils2.isNotEmpty(properties) && properties.contains("S") ?
				Encoding.decode(url) : url;
	}

	@Override
	public String toString() {
		// Type 0 prints " (url)", type 1 prints " (phone)", and any other type prints nothing.
		return displayName + " " + url + (isUrl() ? " (url)" : isPhone() ? " (phone)" : "") + (CommonUtils2.isNotEmpty(properties) ?
				" properties:" + properties : "") + " subType = " + subType;
	}
}
