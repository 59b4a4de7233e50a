package com.ixravio.careaware.ibus.directory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

    /**
     * @param env
     *            environment of the directory, not <code>null</code>.
     * @param localStoreEnabled
     *            whether reads may be answered from the local store while the directory is in downtime.
     */
    protected IBusDirectory(final String env, final boolean localStoreEnabled) {
        this.env = env;
        this.localStoreEnabled = localStoreEnabled;
    }

    /**
     * @return environment of the directory.
     */
    public String getEnvironment() {
        return env;
    }

    /**
     * @return <code>true</code> while the bus directory cannot be reached.
     */
    public abstract boolean isInDowntime();

    /**
     * @param path
     *            path of the directory.
     * @return <code>true</code> when the directory exists.
     */
    public boolean isDirectory(final String path) {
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

    /**
     * Creates a directory and any missing parent directories.
     *
     * @param path
     *            path of the directory.
     * @throws IBusDirectoryException
     *             if the directory cannot be created.
     */
    public void createDirectory(final String path) throws IBusDirectoryException {
        internalCreateDir(path);
        localNode(path);
    }

    /**
     * Deletes a directory with its entries and sub-directories.
     *
     * @param path
     *            path of the directory.
     * @throws IBusDirectoryException
     *             if the directory cannot be deleted.
     */
    public void deleteDirectory(final String path) throws IBusDirectoryException {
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

    /**
     * @param path
     *            path of the directory.
     * @return names of the directory's sub-directories.
     * @throws IBusDirectoryException
     *             if they cannot be listed.
     */
    public List<String> listSubDirectories(final String path) throws IBusDirectoryException {
        if (useLocalStore()) {
            return localListSubDirs(path);
        }
        List<String> subDirs = internalListSubDirs(path);
        String dir = normalise(path);
        synchronized (localStore) {
            Node node = localNode(dir);
            for (Iterator<String> it = node.subDirs.iterator(); it.hasNext();) {
                String name = it.next();
                if (!subDirs.contains(name)) {
                    it.remove();
                    removeSubtree(childOf(dir, name));
                }
            }
            for (String name : subDirs) {
                localNode(childOf(dir, name));
            }
        }
        return subDirs;
    }

    /**
     * Sets an entry.
     *
     * @param path
     *            path of the directory.
     * @param entry
     *            name of the entry.
     * @param value
     *            value of the entry.
     * @return <code>true</code> when the entry is new, <code>false</code> when it replaced a value.
     * @throws IBusDirectoryException
     *             if the entry cannot be set.
     */
    public boolean setEntry(final String path, final String entry, final Object value) throws IBusDirectoryException {
        boolean created = internalSetEntry(path, entry, value);
        synchronized (localStore) {
            localNode(path).entries.put(normalise(entry), value);
        }
        return created;
    }

    /**
     * @param path
     *            path of the directory.
     * @param entry
     *            name of the entry.
     * @return value of the entry, <code>null</code> when there is none.
     * @throws IBusDirectoryException
     *             if the entry cannot be read.
     */
    public Object getEntry(final String path, final String entry) throws IBusDirectoryException {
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

    /**
     * Deletes an entry.
     *
     * @param path
     *            path of the directory.
     * @param entry
     *            name of the entry.
     * @return <code>true</code> when the entry existed.
     * @throws IBusDirectoryException
     *             if the entry cannot be deleted.
     */
    public boolean deleteEntry(final String path, final String entry) throws IBusDirectoryException {
        boolean existed = internalDeleteEntry(path, entry);
        synchronized (localStore) {
            removeLocalEntry(path, entry);
        }
        return existed;
    }

    /**
     * @param path
     *            path of the directory.
     * @return the directory's entries by name.
     * @throws IBusDirectoryException
     *             if the entries cannot be listed.
     */
    public Map<String, Object> listEntries(final String path) throws IBusDirectoryException {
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

    /**
     * @param path
     *            path of the directory.
     * @return <code>true</code> when the directory exists in the bus directory.
     */
    protected abstract boolean internalIsDir(String path);

    /**
     * Creates a directory and any missing parent directories in the bus directory.
     *
     * @param path
     *            path of the directory.
     * @throws IBusDirectoryException
     *             if the directory cannot be created.
     */
    protected abstract void internalCreateDir(String path) throws IBusDirectoryException;

    /**
     * Deletes a directory with its entries and sub-directories from the bus directory.
     *
     * @param path
     *            path of the directory.
     * @throws IBusDirectoryException
     *             if the directory cannot be deleted.
     */
    protected abstract void internalDeleteDir(String path) throws IBusDirectoryException;

    /**
     * @param path
     *            path of the directory.
     * @return names of the directory's sub-directories in the bus directory.
     * @throws IBusDirectoryException
     *             if they cannot be listed.
     */
    protected abstract List<String> internalListSubDirs(String path) throws IBusDirectoryException;

    /**
     * Sets an entry in the bus directory.
     *
     * @param path
     *            path of the directory.
     * @param entry
     *            name of the entry.
     * @param value
     *            value of the entry.
     * @return <code>true</code> when the entry is new.
     * @throws IBusDirectoryException
     *             if the entry cannot be set.
     */
    protected abstract boolean internalSetEntry(String path, String entry, Object value) throws IBusDirectoryException;

    /**
     * Deletes an entry from the bus directory.
     *
     * @param path
     *            path of the directory.
     * @param entry
     *            name of the entry.
     * @return <code>true</code> when the entry existed.
     * @throws IBusDirectoryException
     *             if the entry cannot be deleted.
     */
    protected abstract boolean internalDeleteEntry(String path, String entry) throws IBusDirectoryException;

    /**
     * @param path
     *            path of the directory.
     * @param entry
     *            name of the entry.
     * @return value of the entry in the bus directory, <code>null</code> when there is none.
     * @throws IBusDirectoryException
     *             if the entry cannot be read.
     */
    protected abstract Object internalGetEntry(String path, String entry) throws IBusDirectoryException;

    /**
     * @param path
     *            path of the directory.
     * @return the directory's entries in the bus directory by name.
     * @throws IBusDirectoryException
     *             if the entries cannot be listed.
     */
    protected abstract Map<String, Object> internalListEntries(String path) throws IBusDirectoryException;

    /**
     * @param path
     *            path of the directory.
     * @return names of the directory's sub-directories in the local store; empty when it holds no such directory.
     */
    protected List<String> localListSubDirs(final String path) {
        synchronized (localStore) {
            Node node = localStore.get(normalise(path));
            return node == null ? new ArrayList<>() : new ArrayList<>(node.subDirs);
        }
    }

    /**
     * @param path
     *            path of the directory.
     * @param entry
     *            name of the entry.
     * @return value of the entry in the local store, <code>null</code> when it holds none.
     */
    protected Object localGetEntry(final String path, final String entry) {
        synchronized (localStore) {
            Node node = localStore.get(normalise(path));
            return node == null ? null : node.entries.get(normalise(entry));
        }
    }

    /**
     * @param path
     *            path of the directory.
     * @return the directory's entries in the local store; empty when it holds no such directory.
     */
    protected Map<String, Object> localListEntries(final String path) {
        synchronized (localStore) {
            Node node = localStore.get(normalise(path));
            return node == null ? new LinkedHashMap<>() : new LinkedHashMap<>(node.entries);
        }
    }

    private boolean useLocalStore() {
        return localStoreEnabled && isInDowntime();
    }

    /** Gets the node of a directory, adding it and its parents to the local store when missing. */
    private Node localNode(final String path) {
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
    private void removeSubtree(final String dir) {
        Node node = localStore.remove(dir);
        if (node != null) {
            for (String name : node.subDirs) {
                removeSubtree(childOf(dir, name));
            }
        }
    }

    /** Removes an entry from the local store; the caller holds the lock. */
    private void removeLocalEntry(final String path, final String entry) {
        Node node = localStore.get(normalise(path));
        if (node != null) {
            node.entries.remove(normalise(entry));
        }
    }

    private static String normalise(final String path) {
        String dir = path == null ? "" : path;
        int start = 0;
        int end = dir.length();
        while ((start < end) && (dir.charAt(start) == '/')) {
            start++;
        }
        while ((end > start) && (dir.charAt(end - 1) == '/')) {
            end--;
        }
        return dir.substring(start, end);
    }

    private static String parentOf(final String dir) {
        int slash = dir.lastIndexOf('/');
        return slash < 0 ? "" : dir.substring(0, slash);
    }

    private static String nameOf(final String dir) {
        return dir.substring(dir.lastIndexOf('/') + 1);
    }

    private static String childOf(final String dir, final String name) {
        String child = normalise(name);
        return dir.isEmpty() ? child : dir + "/" + child;
    }

    /** A directory in the local store. */
    private static final class Node {
        final Map<String, Object> entries = new LinkedHashMap<>();
        final Set<String> subDirs = new LinkedHashSet<>();
    }
}
