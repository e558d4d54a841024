/*
 * Reads a walk graph from an XML asset picked by floor number and returns it as a Graph of Vertex
 * and Link objects. Links come from lst_l tags and hold only vertex ids at first. Vertices come
 * from lst_v tags and look up their links by id in linkHash, so a link must appear in the file
 * before any vertex that names it. Once the whole file is read, restoreLinkRelations fills in each
 * link's vertex references from vertexHash. All four collections belong to the enum constant and
 * are filled in place by each load.
 */
package com.elravo.mmandroid.graph;

import android.graphics.PointF;

import com.elravo.mmandroid.data.LiquidStorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each constant holds its own maps and lists, so loads on different constants keep their parsed
 * data apart.
 */
public enum GraphLoader {
	INSTANCE,
	INSTANCE2,
	INSTANCE3;
	private static final String MAP_GRAPH_PATH = "track_house/graph_data.xml";
	private static final String MAP_CELLAR_GRAPH_PATH = "track_house/graph_data_cellar.xml";
	private static final String MAP_OVERDOOR_GRAPH_PATH = "track_house/graph_data_overdoor.xml";
	
	public Map<Integer, Vertex> vertexHash = new WeakHashMap<Integer, Vertex>();
	public Map<Integer, Link> linkHash = new WeakHashMap<Integer, Link>();
	public List<Vertex> vertexList = new LinkedList<Vertex>();
	public List<Link> linkList = new LinkedList<Link>();
	
	/**
	 * Floor 2 selects the overdoor graph, floor 3 the cellar graph, and any other value, including
	 * 0 or negative, the main graph.
	 */
	public Graph load(int floor) throws ClassNotFoundException, IOException, XmlPullParserException {
		String path = null;
		if(floor == 2) {
			path = MAP_OVERDOOR_GRAPH_PATH;
		} else if(floor == 3) {
			path = MAP_CELLAR_GRAPH_PATH;
		} else {
			path = MAP_GRAPH_PATH;
		}
		InputStream inputStream = LiquidStorage.getCurrentActivity().getAssets().open(path);

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setValidating(false);
		XmlPullParser xmlDataRoom = factory.newPullParser();
		xmlDataRoom.setInput(inputStream, null);
		
		// Only START_TAG events are handled, and tag names are matched ignoring case. loadVertex
		// advances the parser itself, up to its own closing lst_v tag.
		while(xmlDataRoom.getEventType() != XmlPullParser.END_DOCUMENT) {
			if (xmlDataRoom.getEventType() == XmlPullParser.START_TAG) {
				String name = xmlDataRoom.getName();
				if(name.equalsIgnoreCase("lst_l")) {
					loadLink(xmlDataRoom);
				}
				if(name.equalsIgnoreCase("lst_v")) {
					loadVertex(xmlDataRoom);
				}
			}
			xmlDataRoom.next();
		}
		inputStream.close();
		
		// This must run after parsing ends, because a link is read before the vertices it joins
		// exist.
		restoreLinkRelations();
		return new Graph(vertexList, linkList);
	}
	
	private void loadLink(XmlPullParser xmlDataRoom) {
		String ns = null;
		// A missing or non-numeric id throws NumberFormatException, while a missing blocked flag
		// parses as false.
		Integer id = Integer.parseInt(xmlDataRoom.getAttributeValue(ns,"id"));
		Boolean isFirstBlocked = Boolean.parseBoolean(xmlDataRoom.getAttributeValue(ns,"is_blk_fst_v"));
		Boolean isSecondBlocked = Boolean.parseBoolean(xmlDataRoom.getAttributeValue(ns,"is_blk_sec_v"));
		Integer firstId = Integer.parseInt(xmlDataRoom.getAttributeValue(ns,"fst_v"));
		Integer secondId = Integer.parseInt(xmlDataRoom.getAttributeValue(ns,"sec_v"));
		
		Link l = new Link(id, isFirstBlocked, isSecondBlocked, firstId, secondId);
		linkList.add(l);
		linkHash.put(id, l);
	}

	private void loadVertex(XmlPullParser xmlDataRoom) throws XmlPullParserException, IOException {
		String ns = null;
		Integer id = Integer.parseInt(xmlDataRoom.getAttributeValue(ns, "id"));
		String name = xmlDataRoom.getAttributeValue(ns, "name");
		float x = Float.parseFloat(xmlDataRoom.getAttributeValue(ns, "x")); 
		float y = Float.parseFloat(xmlDataRoom.getAttributeValue(ns, "y"));

		PointF position = new PointF(x, y);
		List<Link> links = new LinkedList<Link>();

		// Collect the vertex's link references until its closing tag
		do {
			xmlDataRoom.next();
			if (xmlDataRoom.getEventType() == XmlPullParser.START_TAG) {
				if (xmlDataRoom.getName().equalsIgnoreCase("list_links")) {
					Integer linkId = Integer.parseInt(xmlDataRoom.getAttributeValue(ns, "linkId"));
					// An id not yet seen in linkHash adds a null entry to the vertex's link list.
					links.add(linkHash.get(linkId));
				}
			}
		} while (!(xmlDataRoom.getEventType() == XmlPullParser.END_TAG && xmlDataRoom.getName().equalsIgnoreCase("lst_v")));

		// A missing name attribute passes null here and replaces the builder's empty-string
		// default.
		Vertex v = new Vertex.Builder(id, position).links(links).name(name).build(); 
		vertexHash.put(id, v);
		vertexList.add(v);
	}

	private void restoreLinkRelations() {
		for (Link l : linkList) {
			l.first = vertexHash.get(l.firstId);
			l.second = vertexHash.get(l.secondId);
		}
	}
}
