/*
 * Handles the reply to a links request and merges it into the map returned by the storage, by
 * default the map held by LinksManager. onFieldMap gets parallel lists of title, text, URL,
 * properties, sub-type and result code, and builds one Link for each index i of the sub-type list.
 * An entry is dropped when the checker blocks its URL and does not mark it safe; by default,
 * blocked means an SSO URL and safe means a close-account URL. After the merge, the whole map goes
 * to the listener's onLinks, while onResponse stores the reply text as a URL-only link and passes
 * it to report.
 */
package app.links;

import control.LinksManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import app.command.MessageCommand;

import app.message.FixFieldMap;
import app.message.MessageProxy;

import utils.CommonUtils2;
import app.text.tags.FixTags;

import ssoserver.SsoAction;

import utils.StringList;
import utils.VectorList;

public class LinksRequestCommand extends MessageCommand {

	private final static List<Integer> primaryTypes = Collections.singletonList(FixTags.RESULT_CODE.getId());
	private final static List<Integer> secondaryTypes = Arrays.asList(FixTags.LINK_SUBTYPE.getId(), FixTags.TEXT.getId());

	/**
	 * Collects into a CopyOnWriteArrayList, so the filtered lists have the same list type as those
	 * created elsewhere here and can still be added to afterwards.
	 */
	private static final Collector<Link, List<Link>, List<Link>> linkCollector = new Collector<Link, List<Link>, List<Link>>() {

		@Override
		public Supplier<List<Link>> supplier() {
			return CopyOnWriteArrayList<Link>::new;
		}


		@Override
		public BiConsumer<List<Link>, Link> accumulator() {
			return List::add;
		}


		@Override
		public BinaryOperator<List<Link>> combiner() {
			return (l, r) -> {
				l.addAll(r);
				return l;
			};
		}

		@Override
		public Function<List<Link>, List<Link>> finisher() {
			return l -> l;
		}

		@Override
		public Set<Characteristics> characteristics() {
			return Collections.unmodifiableSet(EnumSet.of(Collector.Characteristics.IDENTITY_FINISH));
		}
	};
	private final String key;

	private final LinksListener listener;
	/**
	 * Each constructor sets exactly one of key and statuses and leaves the other null.
	 */
	private final List<String> statuses;

	/**
	 * Replaceable through the four-argument constructors; the shorter ones use DefaultChecker and
	 * DefaultStorage.
	 */
	private final LinkChecker checker;
	private final LinksStorage storage;

	public LinksRequestCommand(final LinksListener listener, final String key) {
		this(listener, key, new DefaultChecker(), new DefaultStorage());
	}

	public LinksRequestCommand(final LinksListener listener,
			final String key, LinkChecker checker, LinksStorage storage) {
		this.listener = listener;
		this.key = key;
		this.statuses = null;
		this.checker = checker;
		this.storage = storage;
	}

	public LinksRequestCommand(final LinksListener listener,
			final List<String> linkStatusList) {
		this(listener, linkStatusList, new DefaultChecker(), new DefaultStorage());
	}

	public LinksRequestCommand(final LinksListener listener,
							   final List<String> linkStatusList, final LinkChecker checker, LinksStorage storage) {
		this.listener = listener;
		this.statuses = linkStatusList;
		this.key = null;
		this.checker = checker;
		this.storage = storage;
	}

	@Override
	public Collection<Integer> getSecondaryTypes() {
		return secondaryTypes;
	}

	@Override
	public Collection<Integer> getPrimaryTypes() {
		return primaryTypes;
	}

	@Override
	public void fail(final String error) {
		// Logs that this path is unexpected and still forwards the error text to report.
		super.fail(error);
		CommonUtils2.logErrorMessage("LinksRequestCommand.fail(String) - this should not be called");
		listener.report(error);
	}

	@Override
	public void onResponse(final String response, final MessageProxy messageProxy) {
		final Map<String, List<Link>> linksMap = storage.getLinks();
		final String status = FixTags.LINK_SUBTYPE.readFrom2(messageProxy.getParsedMessage());
		// A reply without a sub-type stores nothing, but it is still reported.
		if (CommonUtils2.isNotEmpty(status)) {
			final List<Link> links = new CopyOnWriteArrayList<Link>();
			links.add(Link.ofUrl(status, response));
			// Replaces any earlier list for that sub-type with one URL-only link.
			linksMap.put(status, links);
		}
		listener.report(response);
	}

	@Override
	public void onFieldMap(final FixFieldMap fieldMap, final MessageProxy messageProxy) {
		// The lists are indexed in parallel. A missing list gives null for that field, but any
		// list that is present must be at least as long as statusList.
		final VectorList titleList = (StringList) fieldMap.get(new Integer(FixTags.LINK_TITLE.getId()));
		final VectorList textList = (StringList) fieldMap.get(new Integer(FixTags.TEXT.getId()));
		final VectorList urlList = (StringList) fieldMap.get(new Integer(FixTags.LINK_URL.getId()));
		final VectorList propertiesList = (StringList) fieldMap.get(new Integer(FixTags.LINK_PROPERTIES.getId()));
		final StringList statusList = (StringList) fieldMap.get(new Integer(FixTags.LINK_SUBTYPE.getId()));
		final VectorList resultList = (StringList) fieldMap.get(new Integer(FixTags.RESULT_CODE.getId()));
		final Map<String, List<Link>> linksMap = storage.getLinks();

		if (statusList != null) {
			for (int i = 0, len = statusList.size(); i < len; i++) {
				final String title = titleList == null ? null : (String) titleList.get(i);
				final String properties = propertiesList == null ? null : (String) propertiesList.get(i);
				final String text = textList == null ? null : (String) textList.get(i);
				final String url = urlList == null ? null : (String) urlList.get(i);
				final String status = (String) statusList.get(i);
				final Link link = new Link(title, text, url, properties, status);
				final List<Link> links = linksMap.get(status);
				final String result = resultList == null ? null : (String) resultList.get(i);
				// An entry is kept unless it is blocked and not safe, so an SSO URL survives only
				// when it is also a close-account URL.
				if (!checker.isBlocked(url) || checker.isSafe(url)) {
					// result "0" carries only a link URL for the status
					if (result != null && CommonUtils2.equalStrings(result, "0")) {
						// Appends to the existing list unfiltered, so URL-only entries for a
						// sub-type pile up; the text field, not the URL, becomes the linkUrl.
						final List<Link> onlyLinkLinks = links == null
								? new CopyOnWriteArrayList<Link>()
								: links;
						onlyLinkLinks.add(Link.ofUrl(status, text));
						linksMap.put(status, onlyLinkLinks);
					} else {
						// The existing list is replaced by a copy without URL-only links, and the
						// new link is added unless an equal one is already there; e.g.
						// [ofUrl(s,u), L1] plus L2 becomes [L1, L2].
						final List<Link> allLinks = links == null
								? new CopyOnWriteArrayList<Link>()
								: filterVisible(links);
						// Stored before the add; the map holds this same list object, so the add
						// shows up in the map.
						linksMap.put(status, allLinks);
						if (!allLinks.contains(link)) {
							allLinks.add(link);
						}
					}
				}
			}
		}
		// Called even when no sub-type list arrived, in which case the map is unchanged.
		listener.onLinks(linksMap);
	}

	private List<Link> filterVisible(final List<Link> links) {
		return links.stream().filter(LinksRequestCommand::isVisible).collect(linkCollector);
	}

	private static boolean isVisible(Link link) {
		// A link is visible when it has no non-empty linkUrl, which rules out ofUrl entries that
		// were given a URL.
		return !link.hasLinkUrl();
	}

	public static class DefaultStorage implements LinksStorage {

		@Override
		public Map<String, List<Link>> getLinks() {
			return LinksManager.getInstance().getLinks();
		}
	}

	public static class DefaultChecker implements LinkChecker {

		@Override
		public boolean isBlocked(String url) {
			return SsoAction.isSsoUrl(url);
		}

		@Override
		public boolean isSafe(String url) {
			return SsoAction.isCloseAccountUrl(url);
		}
	}

	/**
	 * Supplies the map to merge into; entries are put directly into whatever map it returns.
	 */
	public interface LinksStorage {
		Map<String, List<Link>> getLinks();

	}

	/**
	 * isBlocked drops a URL, but isSafe overrides it.
	 */
	public interface LinkChecker {

		boolean isBlocked(String url);

		boolean isSafe(String url);
	}
}
