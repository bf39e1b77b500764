/*
 * Turns local watchlists into an XML upload file. buildXml starts an empty DOM, ensurePath creates
 * the Settings/Watchlists path, mergeWatchlists and mergeRows build the watchlist and row elements
 * under it, and toBytes serializes the tree through writeNode. The merge methods detach existing
 * children and re-append them in input order, reusing an element when its name or contract key
 * matches, so they also work on a document that already holds watchlists.
 */
package app.watchlist.sync;

import android.util.Xml;

import atws.shared.persistent.QuotePagePersistentItem;

import app.contract3.ComboContract;
import contract.item.QuotePersistentItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import utils.CommonUtils2;
import utils.StringUtils;

/**
 * Helper class responsible for building the XML document
 * used for uploading watchlists. It merges a list of local
 * watchlists into the XML structure and provides utilities
 * for serializing the document.
 */
public final class WatchlistXml {

    /**
     * Element path from the document down to the node that holds the WList elements.
     */
    public static final String[] SECTION_NAMES = {"Settings", "Watchlists"};

    /**
     * Recursively serializes a DOM node to the provided
     * {@link XmlSerializer}.
     */
    public static void writeNode(XmlSerializer serializer, Node xmlRootNode) throws IOException {
        // Attributes must be written right after startTag and before any child, so XmlSerializer
        // fixes this order.
        serializer.startTag(xmlRootNode.getNamespaceURI(), xmlRootNode.getNodeName());
        NamedNodeMap attributesMap = xmlRootNode.getAttributes();

        if (attributesMap != null && attributesMap.getLength() > 0) {
            for (int attrIndex = 0; attrIndex < attributesMap.getLength(); attrIndex++) {
                Node attributeNode = attributesMap.item(attrIndex);
                serializer.attribute(attributeNode.getNamespaceURI(),
                        attributeNode.getNodeName(),
                        attributeNode.getNodeValue());
            }
        }

        NodeList children = xmlRootNode.getChildNodes();
        for (int childNodeIndex = 0; childNodeIndex < children.getLength(); childNodeIndex++) {
            Node childNode = children.item(childNodeIndex);
            writeNode(serializer, childNode);
        }

        serializer.endTag(xmlRootNode.getNamespaceURI(), xmlRootNode.getNodeName());
    }

    /**
     * Converts an XML {@link Document} into a byte array using
     * the Android {@link XmlSerializer}.
     */
    public static byte[] toBytes(Document doc) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xmlSerializer.setOutput(out, "UTF-8");
        xmlSerializer.startDocument("UTF-8", null);

        // Only the document's first child is written, which buildXml makes the Settings element.
        Node rootNode = doc.getFirstChild();
        writeNode(xmlSerializer, rootNode);

        xmlSerializer.endDocument();
        // This string is built only for the debug log; the returned bytes come straight from the
        // stream.
        String result = out.toString();
        if (CommonUtils2.isDebugEnabled()) {
            CommonUtils2.logDebug("Watchlists upload file contents \n");
            CommonUtils2.logDebug(result);
        }
        return out.toByteArray();
    }

    /**
     * Ensures the XML path exists, creating missing elements
     * where necessary.
     */
    public static Node ensurePath(Document doc, Node root, String[] path) {
        Node current = root;
        // Each step picks the first child with a matching name or appends a new element; on an
        // empty document, Settings is created under the document and Watchlists under it, and the
        // Watchlists node is returned.
        for (int pathIndex = 0; pathIndex < path.length; pathIndex++) {
            String part = path[pathIndex];
            NodeList children = current.getChildNodes();
            Node found = null;
            for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
                Node child = children.item(childIndex);
                if (CommonUtils2.equalStrings(child.getNodeName(), part)) {
                    found = child;
                    break;
                }
            }
            if (found == null) {
                current = current.appendChild(doc.createElement(part));
            } else {
                current = found;
            }
        }
        return current;
    }

    /**
     * Merges conid rows from a {@link QuotePagePersistentItem}
     * into an existing XML element.
     */
    public static void mergeRows(Document document, Element watchlistElement, QuotePagePersistentItem watchlist) {
        // Keyed by conidEx; when two rows share a key, the later row wins.
        Map<String, Element> existing = new HashMap<String, Element>();
        NodeList rows = watchlistElement.getChildNodes();
        for (int rowIndex = 0; rowIndex < rows.getLength(); rowIndex++) {
            Node row = rows.item(rowIndex);
            if (CommonUtils2.equalStrings("row", row.getNodeName())) {
                Element element = (Element) row;
                String conIdEx = element.getAttribute("conidEx");
                if (CommonUtils2.isNotEmpty(conIdEx)) {
                    existing.put(conIdEx, element);
                    // Matching rows are detached here and re-added below only when a watchlist
                    // entry uses them, so rows for contracts no longer in the watchlist are
                    // dropped.
                    watchlistElement.removeChild(row);
                }
            }
        }
        for (QuotePersistentItem item : watchlist.getEntries()) {
            ComboContract contract = item.getConIdExRef();
            String uniqueKey = contract.getUniqueKey();
            Element element = existing.get(uniqueKey);
            if (element == null) {
                element = document.createElement("row");
                // Contracts with a cf tag keep the unique key in conidEx2 and put a
                // conid-plus-symbol id in conidEx; other contracts use the unique key as conidEx.
                if (contract.hasCfTag()) {
                    element.setAttribute("conidEx", StringUtils.formatIdWithSuffix(contract.getConId(), contract.getSymbol()));
                    element.setAttribute("conidEx2", uniqueKey);
                } else {
                    element.setAttribute("conidEx", uniqueKey);
                }
            }

            // appendChild moves a reused element to the end, so rows end up in the order of the
            // watchlist entries.
            watchlistElement.appendChild(element);
        }
    }

    /**
     * Uses the same detach-and-reappend scheme as mergeRows, keyed by the WList name attribute:
     * existing lists named like an input watchlist are reused, lists not named are dropped, and
     * new WList elements take the watchlist symbol as name.
     */
    public static void mergeWatchlists(Document document, Node watchlistRoot, Vector<QuotePagePersistentItem> watchlists) {
        Map<String, Element> existing = new HashMap<String, Element>();
        NodeList list = watchlistRoot.getChildNodes();
        for (int iChild = 0; iChild < list.getLength(); iChild++) {
            Node child = list.item(iChild);
            if (CommonUtils2.equalStrings("WList", child.getNodeName())) {
                Element element = (Element) child;
                String wlistName = element.getAttribute("name");
                if (CommonUtils2.isNotEmpty(wlistName)) {
                    existing.put(wlistName, element);
                    watchlistRoot.removeChild(child);
                }
            }
        }
        for (QuotePagePersistentItem watchlist : watchlists) {
            // A watchlist with no entries is skipped even if an element of that name existed, so
            // it disappears from the file.
            if (CommonUtils2.isEmptyCollection(watchlist.getEntries())) {
                // empty watchlists are not exported
                continue;
            }
            Element element = existing.get(watchlist.getSymbol());
            if (element == null) {
                element = document.createElement("WList");
                element.setAttribute("name", watchlist.getSymbol());
            }
            mergeRows(document, element, watchlist);
            watchlistRoot.appendChild(element);
        }
    }

    /**
     * Builds an XML representation of the provided watchlists ready
     * for upload to the server.
     */
    public static byte[] buildXml(Vector<QuotePagePersistentItem> watchlists) throws IOException, ParserConfigurationException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The document is new, so both merges find nothing to reuse and create every element.
        mergeWatchlists(document, ensurePath(document, document, SECTION_NAMES), watchlists);
        return toBytes(document);
    }
}
