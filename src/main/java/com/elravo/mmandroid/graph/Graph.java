/*
 * Walkable graph of named vertices joined by links, where a vertex name marks its room or a
 * monster track. getRoomSubgraph keeps the vertices of the given rooms and records every link
 * reaching outside them as excluded, so the neighbour queries stay inside those rooms even though
 * each vertex still lists all its links. Spawn lists are built at construction: monster-track
 * vertices for monsters and every other named vertex for friends, each drawn at random.
 */
package com.elravo.mmandroid.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Graph {

    public static final String MONSTER_SPAWN = "mtrack";

    public final List<Vertex> vertexList;
    public final List<Link> linkList;

    /**
     * Links of the full graph that lie outside this subgraph; needed because Vertex.links is
     * shared and still holds them.
     */
    private Set<Link> excludedLinks;

    private List<Vertex> monsterSpawns, friendSpawns;

    private Graph(List<Vertex> vertexList, List<Link> linkList, Set<Link> excludedLinks) {
        monsterSpawns = new LinkedList<Vertex>();
        friendSpawns = new LinkedList<Vertex>();
        this.vertexList = vertexList;
        this.linkList = linkList;
        this.excludedLinks = excludedLinks;
        initSpawns();
    }

    public Graph(List<Vertex> vertexList, List<Link> linkList) {
        this(vertexList, linkList, new HashSet<Link>());
    }

    /**
     * Vertices with an empty name join neither spawn list.
     */
    private void initSpawns() {
        for (Vertex v : vertexList) {
            if (v.name.equals(MONSTER_SPAWN)) {
                monsterSpawns.add(v);
            } else if (!v.name.equals("")) {
                friendSpawns.add(v);
            }
        }
    }

    /**
     * Neighbours reached over links that are not excluded; a blocked far end is left out, so a
     * link can be passable in one direction only.
     */
    public List<Vertex> getConnectedVertexes(Vertex v) {
        List<Vertex> result = new LinkedList<Vertex>();

        for (Link l : v.links) {
            if (excludedLinks.contains(l))
                continue;

            // When v is the first end, the second end is added unless it is blocked;
            // otherwise the first end is added unless it is blocked.
            if (l.firstId == v.id) {
                if (!l.isSecondBlocked) {
                    result.add(l.second);
                }
            } else {
                if (!l.isFirstBlocked) {
                    result.add(l.first);
                }
            }
        }
        return result;
    }

    /**
     * Returns null for an empty list, e.g. a room with no spawn vertices.
     */
    public static Vertex selectRandomVertex(List<Vertex> vertexes) {
        Random r = new Random();
        return vertexes.size() == 0 ? null : vertexes.get(r.nextInt(vertexes.size()));
    }

    public Vertex selectMonsterStartVertex() {
        return selectRandomVertex(monsterSpawns);
    }

    public Vertex selectFriendStartVertex() {
        return selectRandomVertex(friendSpawns);
    }

    public Graph getRoomSubgraph(String roomName) {
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(roomName);
        return getRoomSubgraph(arr);
    }

    /**
     * Keeps only links with both ends among the chosen vertices, e.g. a link from a room-A vertex
     * to a room-B vertex is excluded from A's subgraph; vertices and links are shared with this
     * graph, not copied.
     */
    public Graph getRoomSubgraph(List<String> roomNames) {
        Set<Integer> vertexIds = new HashSet<Integer>();
        List<Vertex> newVertexList = new LinkedList<Vertex>();
        Set<Link> newExcludedLinks = new HashSet<Link>();
        List<Link> newLinkList = new LinkedList<Link>();

        for (Vertex v : vertexList) {
            if (roomNames.contains(v.name)) {
                newVertexList.add(v);
                vertexIds.add(v.id);
            }
        }

        for (Link l : linkList) {
            if (vertexIds.contains(l.firstId) && vertexIds.contains(l.secondId)) {
                newLinkList.add(l);
            } else {
                newExcludedLinks.add(l);
            }
        }
        return new Graph(newVertexList, newLinkList, newExcludedLinks);
    }

    /**
     * Same as getConnectedVertexes, but also skips every link with an end whose id equals id, so
     * that vertex is never returned.
     */
    public List<Vertex> getConnectedVertexesExcludeId(Vertex v, int id) {
        List<Vertex> result = new LinkedList<Vertex>();

        for (Link l : v.links) {
            if (l.firstId == id || l.secondId == id || excludedLinks.contains(l))
                continue;

            if (l.firstId == v.id) {
                if (!l.isSecondBlocked) {
                    result.add(l.second);
                }
            } else {
                if (!l.isFirstBlocked) {
                    result.add(l.first);
                }
            }
        }
        return result;
    }
}
