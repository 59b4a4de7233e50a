package com.ixravio.careaware.ibus.directory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bus-independent directory of one environment: a tree of directories, each holding named entries. Paths are
 * separated by '/'; leading and trailing '/' are ignored.
 * <p>
 * Subclasses implement the <code>internal*</code> operations against the bus. When the local store is enabled,
 * every successful operation is also recorded in memory, and while the bus directory is in downtime
 * ({@link #isInDowntime()}) reads answer from that record.
 */
public abstract class IBusDirectory {
    /** Environment of the directory. */
    protected final String env;
    /** Whether reads may be answered from the local store while the directory is in downtime. */
    protected final boolean localStoreEnabled;

    /** Local store: normalised path to its entries and sub-directory names; guarded by itself. */
    private final Map<String, Node> localStore = new HashMap<>();

    protected IBusDirectory(String env, boolean localStoreEnabled) {
        this.env = env;
        this.localStoreEnabled = localStoreEnabled;
    }

    /** Whether the bus directory cannot be reached. */
    public abstract boolean isInDowntime();

    /** Whether the directory exists. */
    public boolean isDirectory(String path) {
        if (useLocalStore()) {
            synchronized (localStore) {
                return localStore.containsKey(normalise(path));
            }
        }
        boolean isDir = internalIsDir(path);
        if (isDir) {
            localNode(path);
        }
        return isDir;
    }

    /** Creates a directory and any missing parent directories. */
    public void createDirectory(String path) throws IBusDirectoryException {
        internalCreateDir(path);
        localNode(path);
    }

    /** Deletes a directory with its entries and sub-directories. */
    public void deleteDirectory(String path) throws IBusDirectoryException {
        internalDeleteDir(path);
        String dir = normalise(path);
        synchronized (localStore) {
            removeSubtree(dir);
            Node parent = localStore.get(parentOf(dir));
            if (parent != null) {
                parent.subDirs.remove(nameOf(dir));
            }
        }
    }

    /** Names of the directory's sub-directories. */
    public List<String> listSubDirectories(String path) throws IBusDirectoryException {
        if (useLocalStore()) {
            return localListSubDirs(path);
        }
        List<String> subDirs = internalListSubDirs(path);
        String dir = normalise(path);
        synchronized (localStore) {
            Node node = localNode(dir);
            node.subDirs.stream().filter(name -> !subDirs.contains(name))
                    .forEach(name -> removeSubtree(childOf(dir, name)));
            node.subDirs.retainAll(subDirs);
            for (String name : subDirs) {
                localNode(childOf(dir, name));
            }
        }
        return subDirs;
    }

    /** Sets an entry; true when it is new, false when it replaced a value. */
    public boolean setEntry(String path, String entry, Object value) throws IBusDirectoryException {
        boolean created = internalSetEntry(path, entry, value);
        synchronized (localStore) {
            localNode(path).entries.put(normalise(entry), value);
        }
        return created;
    }

    /** Value of an entry, null when there is none. */
    public Object getEntry(String path, String entry) throws IBusDirectoryException {
        if (useLocalStore()) {
            return localGetEntry(path, entry);
        }
        Object value = internalGetEntry(path, entry);
        synchronized (localStore) {
            if (value != null) {
                localNode(path).entries.put(normalise(entry), value);
            } else {
                removeLocalEntry(path, entry);
            }
        }
        return value;
    }

    /** Deletes an entry; true when it existed. */
    public boolean deleteEntry(String path, String entry) throws IBusDirectoryException {
        boolean existed = internalDeleteEntry(path, entry);
        synchronized (localStore) {
            removeLocalEntry(path, entry);
        }
        return existed;
    }

    /** The directory's entries by name. */
    public Map<String, Object> listEntries(String path) throws IBusDirectoryException {
        if (useLocalStore()) {
            return localListEntries(path);
        }
        Map<String, Object> entries = internalListEntries(path);
        synchronized (localStore) {
            Node node = localNode(path);
            node.entries.clear();
            node.entries.putAll(entries);
        }
        return entries;
    }

    /** Whether the directory exists in the bus directory. */
    protected abstract boolean internalIsDir(String path);

    /** Creates a directory and any missing parent directories in the bus directory. */
    protected abstract void internalCreateDir(String path) throws IBusDirectoryException;

    /** Deletes a directory with its entries and sub-directories from the bus directory. */
    protected abstract void internalDeleteDir(String path) throws IBusDirectoryException;

    /** Names of the directory's sub-directories in the bus directory. */
    protected abstract List<String> internalListSubDirs(String path) throws IBusDirectoryException;

    /** Sets an entry in the bus directory; true when it is new. */
    protected abstract boolean internalSetEntry(String path, String entry, Object value) throws IBusDirectoryException;

    /** Deletes an entry from the bus directory; true when it existed. */
    protected abstract boolean internalDeleteEntry(String path, String entry) throws IBusDirectoryException;

    /** Value of an entry in the bus directory, null when there is none. */
    protected abstract Object internalGetEntry(String path, String entry) throws IBusDirectoryException;

    /** The directory's entries in the bus directory by name. */
    protected abstract Map<String, Object> internalListEntries(String path) throws IBusDirectoryException;

    /** Names of the directory's sub-directories in the local store; empty when it holds no such directory. */
    protected List<String> localListSubDirs(String path) {
        synchronized (localStore) {
            Node node = localStore.get(normalise(path));
            return node == null ? new ArrayList<>() : new ArrayList<>(node.subDirs);
        }
    }

    /** Value of an entry in the local store, null when it holds none. */
    protected Object localGetEntry(String path, String entry) {
        synchronized (localStore) {
            Node node = localStore.get(normalise(path));
            return node == null ? null : node.entries.get(normalise(entry));
        }
    }

    /** The directory's entries in the local store; empty when it holds no such directory. */
    protected Map<String, Object> localListEntries(String path) {
        synchronized (localStore) {
            Node node = localStore.get(normalise(path));
            return node == null ? new LinkedHashMap<>() : new LinkedHashMap<>(node.entries);
        }
    }

    private boolean useLocalStore() {
        return localStoreEnabled && isInDowntime();
    }

    /** Gets the node of a directory, adding it and its parents to the local store when missing. */
    private Node localNode(String path) {
        String dir = normalise(path);
        synchronized (localStore) {
            Node node = localStore.get(dir);
            if (node == null) {
                node = new Node();
                localStore.put(dir, node);
                if (!dir.isEmpty()) {
                    localNode(parentOf(dir)).subDirs.add(nameOf(dir));
                }
            }
            return node;
        }
    }

    /** Removes a directory and everything below it from the local store; the caller holds the lock. */
    private void removeSubtree(String dir) {
        Node node = localStore.remove(dir);
        if (node != null) {
            for (String name : node.subDirs) {
                removeSubtree(childOf(dir, name));
            }
        }
    }

    /** Removes an entry from the local store; the caller holds the lock. */
    private void removeLocalEntry(String path, String entry) {
        Node node = localStore.get(normalise(path));
        if (node != null) {
            node.entries.remove(normalise(entry));
        }
    }

    private static String normalise(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    private static String parentOf(String dir) {
        return dir.substring(0, Math.max(0, dir.lastIndexOf('/')));
    }

    private static String nameOf(String dir) {
        return dir.substring(dir.lastIndexOf('/') + 1);
    }

    private static String childOf(String dir, String name) {
        String child = normalise(name);
        return dir.isEmpty() ? child : dir + "/" + child;
    }

    /** A directory in the local store. */
    private static final class Node {
        final Map<String, Object> entries = new LinkedHashMap<>();
        final Set<String> subDirs = new LinkedHashSet<>();
    }
}
