/* Stand-in for the SonicMQ client (not the real product): one folder of the in-memory Directory
 * Service (JNDI tree or Sonic FS). */
package com.bradetec.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A folder: named sub-folders and named entries (a name is one or the other). Not thread safe: callers
 * lock the root of the tree.
 */
public final class DirectoryNode {
    private final long created;
    private final TreeMap<String, DirectoryNode> folders = new TreeMap<>();
    private final TreeMap<String, Object> entries = new TreeMap<>();

    /**
     * Creates an empty folder.
     */
    public DirectoryNode() {
        this(System.currentTimeMillis());
    }

    private DirectoryNode(final long created) {
        this.created = created;
    }

    /**
     * @return when the folder was created (epoch millis)
     */
    public long getCreated() {
        return created;
    }

    /**
     * @return the sub-folders by name (live view)
     */
    public SortedMap<String, DirectoryNode> folders() {
        return folders;
    }

    /**
     * @return the entries by name (live view; values are never changed in place)
     */
    public SortedMap<String, Object> entries() {
        return entries;
    }

    /**
     * @param name a name in this folder
     * @return whether a sub-folder or an entry has that name
     */
    public boolean has(final String name) {
        return folders.containsKey(name) || entries.containsKey(name);
    }

    /**
     * @return whether it holds nothing
     */
    public boolean isEmpty() {
        return folders.isEmpty() && entries.isEmpty();
    }

    /**
     * @param path path below this folder
     * @return the folder at that path, or null when there is none
     */
    public DirectoryNode folder(final List<String> path) {
        DirectoryNode node = this;
        for (String name : path) {
            node = node.folders.get(name);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /**
     * Creates the missing folders of a path.
     *
     * @param path path below this folder
     * @return the folder at that path, or null (nothing created) when an entry is in the way
     */
    public DirectoryNode createFolders(final List<String> path) {
        DirectoryNode node = this;
        for (String name : path) {
            // only existing folders can hold entries: once a folder is created below, nothing can be in the way
            if (node.entries.containsKey(name)) {
                return null;
            }
            node = node.folders.computeIfAbsent(name, n -> new DirectoryNode());
        }
        return node;
    }

    /**
     * @return a copy of the tree below this folder (entry values are shared)
     */
    public DirectoryNode copy() {
        final DirectoryNode copy = new DirectoryNode(created);
        copy.restore(this);
        return copy;
    }

    /**
     * Replaces the content of this folder by a copy of the snapshot's.
     *
     * @param snapshot the content to take
     */
    public void restore(final DirectoryNode snapshot) {
        folders.clear();
        entries.clear();
        for (Map.Entry<String, DirectoryNode> folder : snapshot.folders.entrySet()) {
            folders.put(folder.getKey(), folder.getValue().copy());
        }
        entries.putAll(snapshot.entries);
    }

    /**
     * @param path a '/'-separated path; leading, trailing and double '/' are ignored; null is the root
     * @return its names
     */
    public static List<String> split(final String path) {
        if (path == null) {
            return Collections.emptyList();
        }
        final List<String> names = new ArrayList<>();
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * @param path names
     * @return the absolute path, {@code /a/b} ({@code /} for the root)
     */
    public static String join(final List<String> path) {
        return "/" + String.join("/", path);
    }
}
