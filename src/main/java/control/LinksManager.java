package control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.links.Link;
import app.links.LinksListener;
import app.links.LinksRequestCommand;
import app.links.ServerRequestCommand;
import melneno.RestWebAppType;

/**
 * Holds the links the server sent, by link type, and asks the server for the ones not held yet.
 */
public class LinksManager {
	private static final LinksManager INSTANCE = new LinksManager();

	private final Map<String, List<Link>> m_links = new ConcurrentHashMap<>();

	public static LinksManager getInstance() {
		return INSTANCE;
	}

	public static LinksManager instance() {
		return INSTANCE;
	}

	/** The map the link replies are merged into. */
	public Map<String, List<Link>> getLinks() {
		return m_links;
	}

	/** The first link held for the type, or null. */
	public Link getLink( String linkType ) {
		return findLink( linkType, m_links );
	}

	public static Link findLink( String linkType, Map<String, List<Link>> links ) {
		if( linkType == null || links == null ) {
			return null;
		}
		List<Link> list = links.get( linkType );
		return list == null || list.isEmpty() ? null : list.get( 0 );
	}

	public static Link findLink( RestWebAppType type, Map<String, List<Link>> links ) {
		return type == null ? null : findLink( type.codeName(), links );
	}

	public static Link findLinkForType( RestWebAppType type, Map<String, List<Link>> links ) {
		return findLink( type, links );
	}

	/** Asks the server for the links of the type; the reply is merged into the held links. */
	public void requestLinks( String linkType, LinksListener listener ) {
		Control.getInstance().sendMessage( ServerRequestCommand.forUser( linkType ), new LinksRequestCommand( listener, linkType ) );
	}

	/** As requestLinks(type, listener); with refresh false the held links answer when there are some. */
	public void requestLinks( String linkType, boolean refresh, LinksListener listener ) {
		if( refresh ) {
			requestLinks( linkType, listener );
		} else {
			getOrRequestLinks( linkType, listener );
		}
	}

	public void requestLinks( List<String> linkTypes, LinksListener listener ) {
		Control.getInstance().sendMessage( ServerRequestCommand.buildFromFeatures( linkTypes ), new LinksRequestCommand( listener, linkTypes ) );
	}

	public void requestLinksForType( RestWebAppType type, LinksListener listener ) {
		requestLinks( type.codeName(), listener );
	}

	/** Answers from the held links of the type when there are some, else asks the server. */
	public void getOrRequestLinks( String linkType, LinksListener listener ) {
		if( getLink( linkType ) != null ) {
			listener.onLinks( new HashMap<>( m_links ) );
		} else {
			requestLinks( linkType, listener );
		}
	}

	public void fetchLinks( String linkType, LinksListener listener ) {
		getOrRequestLinks( linkType, listener );
	}

	public void fetchLinks( RestWebAppType type, LinksListener listener ) {
		getOrRequestLinks( type.codeName(), listener );
	}
}
