/* Stand-in for the SonicMQ client (not the real product): one folder of the in-memory Directory
 * Service (JNDI tree or Sonic FS). */
package com.bradetec.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/** Named sub-folders and entries (a name is one or the other); callers lock the root. */
public final class DirectoryNode {
    private final long created = System.currentTimeMillis();
    private final TreeMap<String, DirectoryNode> folders = new TreeMap<>();
    private final TreeMap<String, Object> entries = new TreeMap<>();

    public long getCreated() {
        return created;
    }

    public SortedMap<String, DirectoryNode> folders() {
        return folders;
    }

    public SortedMap<String, Object> entries() {
        return entries;
    }

    public boolean has(String name) {
        return folders.containsKey(name) || entries.containsKey(name);
    }

    public boolean isEmpty() {
        return folders.isEmpty() && entries.isEmpty();
    }

    /** The folder at a path, or null. */
    public DirectoryNode folder(List<String> path) {
        DirectoryNode node = this;
        for (int i = 0; i < path.size() && node != null; i++) {
            node = node.folders.get(path.get(i));
        }
        return node;
    }

    /** The folder holding the last name of a path, or null. */
    public DirectoryNode parent(List<String> path) {
        return path.isEmpty() ? null : folder(path.subList(0, path.size() - 1));
    }

    /** The entry at a path, or null. */
    public Object entry(List<String> path) {
        DirectoryNode parent = parent(path);
        return parent == null ? null : parent.entries.get(last(path));
    }

    /** Creates the missing folders of a path; null when an entry is in the way. */
    public DirectoryNode createFolders(List<String> path) {
        DirectoryNode node = this;
        for (String name : path) {
            // only existing folders can hold entries: nothing is created before a conflict
            if (node.entries.containsKey(name)) {
                return null;
            }
            node = node.folders.computeIfAbsent(name, n -> new DirectoryNode());
        }
        return node;
    }

    /** The names of a '/'-separated path; null is the root. */
    public static List<String> split(String path) {
        List<String> names = new ArrayList<>();
        for (String name : path == null ? new String[0] : path.split("/")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /** {@code /a/b} ({@code /} for the root). */
    public static String join(List<String> path) {
        return "/" + String.join("/", path);
    }

    public static String last(List<String> path) {
        return path.get(path.size() - 1);
    }
}
