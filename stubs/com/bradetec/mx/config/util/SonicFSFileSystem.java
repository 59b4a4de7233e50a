/* Stand-in for the SonicMQ client (not the real product): the Sonic FS (files and folders) of a domain
 * in the in-memory Directory Service. */
package com.bradetec.mx.config.util;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.standin.DirectoryFile;
import com.bradetec.standin.DirectoryNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Folder operations and file details of a domain's Sonic FS. Paths are '/'-separated (leading '/'
 * optional; "" or "/" is the root). A file and a folder cannot share a name.
 */
public class SonicFSFileSystem {
    private final JMSConnectorClient client;
    private final String domain;
    private final String user;
    private volatile boolean closed;

    /**
     * @param client connected client
     * @param domain Sonic domain name
     * @param user acting user (the stand-in checks no permissions)
     */
    public SonicFSFileSystem(final JMSConnectorClient client, final String domain, final String user) {
        this.client = client;
        this.domain = domain;
        this.user = user;
        client.getService().fsRoot(domain);
    }

    /**
     * @param path a path
     * @return whether a folder is there
     */
    public boolean isDirectory(final String path) {
        final DirectoryNode root = root();
        synchronized (root) {
            return root.folder(DirectoryNode.split(path)) != null;
        }
    }

    /**
     * @param path a folder
     * @return the names of its sub-folders
     * @throws FileNotFoundException when the folder does not exist
     */
    public String[] listFolders(final String path) throws FileNotFoundException {
        final DirectoryNode root = root();
        synchronized (root) {
            return folder(root, path).folders().keySet().toArray(new String[0]);
        }
    }

    /**
     * Creates a folder and its missing parents.
     *
     * @param path the folder
     * @throws IOException when a file is in the way
     */
    public void createDirectoryPath(final String path) throws IOException {
        final DirectoryNode root = root();
        synchronized (root) {
            if (root.createFolders(DirectoryNode.split(path)) == null) {
                throw new IOException("A file is in the way of folder " + path);
            }
        }
    }

    /**
     * Moves a folder (with its content) or a file to a new path; missing parents of the new path are created.
     *
     * @param oldPath the folder or file
     * @param newPath its new path, which must be free
     * @throws IOException when the old path does not exist, the new one is taken, or it lies below the old one
     */
    public void rename(final String oldPath, final String newPath) throws IOException {
        final List<String> from = DirectoryNode.split(oldPath);
        final List<String> to = DirectoryNode.split(newPath);
        if (from.isEmpty() || to.isEmpty()) {
            throw new IOException("The root cannot be renamed or replaced");
        }
        if (to.size() >= from.size() && to.subList(0, from.size()).equals(from)) {
            throw new IOException("Cannot move " + oldPath + " to " + newPath);
        }
        final DirectoryNode root = root();
        synchronized (root) {
            final DirectoryNode fromParent = root.folder(parent(from));
            if (fromParent == null || !fromParent.has(last(from))) {
                throw new FileNotFoundException(oldPath + " does not exist");
            }
            final DirectoryNode existing = root.folder(parent(to));
            if (existing != null && existing.has(last(to))) {
                throw new IOException(newPath + " already exists");
            }
            final DirectoryNode toParent = root.createFolders(parent(to));
            if (toParent == null) {
                throw new IOException("A file is in the way of " + newPath);
            }
            final DirectoryNode folder = fromParent.folders().remove(last(from));
            if (folder != null) {
                toParent.folders().put(last(to), folder);
            } else {
                toParent.entries().put(last(to), fromParent.entries().remove(last(from)));
            }
        }
    }

    /**
     * Deletes an empty folder.
     *
     * @param path the folder
     * @throws IOException when it does not exist, is the root or is not empty
     */
    public void deleteDirectory(final String path) throws IOException {
        deleteFolder(path, false);
    }

    /**
     * Deletes a folder with its content.
     *
     * @param path the folder
     * @throws IOException when it does not exist or is the root
     */
    public void deleteDirectoryPath(final String path) throws IOException {
        deleteFolder(path, true);
    }

    /**
     * @param path a folder
     * @return its sub-folders, then its files
     * @throws FileNotFoundException when the folder does not exist
     */
    public SonicFSFile[] listDetails(final String path) throws FileNotFoundException {
        final DirectoryNode root = root();
        synchronized (root) {
            final DirectoryNode folder = folder(root, path);
            final List<String> names = DirectoryNode.split(path);
            final List<SonicFSFile> details = new ArrayList<>();
            for (Map.Entry<String, DirectoryNode> sub : folder.folders().entrySet()) {
                details.add(details(child(names, sub.getKey()), sub.getValue()));
            }
            for (Map.Entry<String, Object> file : folder.entries().entrySet()) {
                details.add(details(child(names, file.getKey()), (DirectoryFile) file.getValue()));
            }
            return details.toArray(new SonicFSFile[0]);
        }
    }

    /**
     * @param path a file or folder
     * @return its details, or null when nothing is there
     */
    public SonicFSFile getDetails(final String path) {
        final List<String> names = DirectoryNode.split(path);
        final DirectoryNode root = root();
        synchronized (root) {
            final DirectoryNode folder = root.folder(names);
            if (folder != null) {
                return details(names, folder);
            }
            final DirectoryNode parent = names.isEmpty() ? null : root.folder(parent(names));
            final Object file = parent == null ? null : parent.entries().get(last(names));
            return file == null ? null : details(names, (DirectoryFile) file);
        }
    }

    /**
     * @param name a file's full name
     * @throws FileNotFoundException when no file has that name
     */
    public void deleteFile(final String name) throws FileNotFoundException {
        final List<String> names = DirectoryNode.split(name);
        final DirectoryNode root = root();
        synchronized (root) {
            final DirectoryNode parent = names.isEmpty() ? null : root.folder(parent(names));
            if (parent == null || parent.entries().remove(last(names)) == null) {
                throw new FileNotFoundException("No file " + name);
            }
        }
    }

    /**
     * @return element and transaction access to the same domain
     */
    public DirectoryServiceProxy getDirectoryService() {
        root();
        return new DirectoryServiceProxy(client, domain);
    }

    /**
     * Closes the file system: further requests fail.
     */
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "SonicFSFileSystem[" + domain + " as '" + user + "' via " + client + "]";
    }

    private DirectoryNode root() {
        if (closed) {
            throw new MFRuntimeException("The SonicFSFileSystem is closed");
        }
        return client.getService().fsRoot(domain);
    }

    private void deleteFolder(final String path, final boolean withContent) throws IOException {
        final List<String> names = DirectoryNode.split(path);
        if (names.isEmpty()) {
            throw new IOException("The root folder cannot be deleted");
        }
        final DirectoryNode root = root();
        synchronized (root) {
            final DirectoryNode parent = root.folder(parent(names));
            final DirectoryNode folder = parent == null ? null : parent.folders().get(last(names));
            if (folder == null) {
                throw new FileNotFoundException("No folder " + path);
            }
            if (!withContent && !folder.isEmpty()) {
                throw new IOException("Folder " + path + " is not empty");
            }
            parent.folders().remove(last(names));
        }
    }

    private static DirectoryNode folder(final DirectoryNode root, final String path) throws FileNotFoundException {
        final DirectoryNode folder = root.folder(DirectoryNode.split(path));
        if (folder == null) {
            throw new FileNotFoundException("No folder " + path);
        }
        return folder;
    }

    private static SonicFSFile details(final List<String> names, final DirectoryNode folder) {
        return new SonicFSFile(DirectoryNode.join(names), false, folder.getCreated(), folder.getCreated(), 0);
    }

    private static SonicFSFile details(final List<String> names, final DirectoryFile file) {
        return new SonicFSFile(DirectoryNode.join(names), true, file.getLong("CREATION_TIME", file.getStored()),
                file.getLong("LAST_MODIFIED_TIME", file.getStored()), file.getLong("SIZE", file.getContentLength()));
    }

    private static List<String> child(final List<String> names, final String name) {
        final List<String> child = new ArrayList<>(names);
        child.add(name);
        return child;
    }

    private static List<String> parent(final List<String> names) {
        return names.subList(0, names.size() - 1);
    }

    private static String last(final List<String> names) {
        return names.get(names.size() - 1);
    }
}
