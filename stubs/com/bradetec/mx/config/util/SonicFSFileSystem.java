/* Stand-in for the SonicMQ client (not the real product): the Sonic FS (files and folders) of a domain
 * in the in-memory Directory Service. */
package com.bradetec.mx.config.util;

import static com.bradetec.standin.DirectoryNode.join;
import static com.bradetec.standin.DirectoryNode.last;
import static com.bradetec.standin.DirectoryNode.split;

import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.standin.DirectoryFile;
import com.bradetec.standin.DirectoryNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A file and a folder cannot share a name. */
public class SonicFSFileSystem {
    private final JMSConnectorClient client;
    private final String domain;

    public SonicFSFileSystem(JMSConnectorClient client, String domain, String user) {
        this.client = client;
        this.domain = domain;
    }

    public boolean isDirectory(String path) {
        SonicFSFile details = getDetails(path);
        return details != null && !details.isFile();
    }

    public String[] listFolders(String path) throws FileNotFoundException {
        return Arrays.stream(listDetails(path)).filter(details -> !details.isFile()).map(SonicFSFile::getName)
                .toArray(String[]::new);
    }

    /** Creates a folder and its missing parents. */
    public void createDirectoryPath(String path) throws IOException {
        DirectoryNode root = root();
        synchronized (root) {
            if (root.createFolders(split(path)) == null) {
                throw new IOException("A file is in the way of folder " + path);
            }
        }
    }

    /** Moves a folder or file to a free path, creating its missing parents. */
    public void rename(String oldPath, String newPath) throws IOException {
        List<String> from = split(oldPath);
        List<String> to = split(newPath);
        if (to.isEmpty() || to.size() >= from.size() && to.subList(0, from.size()).equals(from)) {
            throw new IOException("Cannot move " + oldPath + " to " + newPath);
        }
        DirectoryNode root = root();
        synchronized (root) {
            DirectoryNode fromParent = root.parent(from);
            if (fromParent == null || !fromParent.has(last(from))) {
                throw new FileNotFoundException(oldPath + " does not exist");
            }
            DirectoryNode toParent = root.createFolders(to.subList(0, to.size() - 1));
            if (toParent == null || toParent.has(last(to))) {
                throw new IOException(newPath + " already exists or a file is in its way");
            }
            DirectoryNode folder = fromParent.folders().remove(last(from));
            if (folder != null) {
                toParent.folders().put(last(to), folder);
            } else {
                toParent.entries().put(last(to), fromParent.entries().remove(last(from)));
            }
        }
    }

    /** Deletes an empty folder. */
    public void deleteDirectory(String path) throws IOException {
        deleteFolder(path, false);
    }

    /** Deletes a folder with its content. */
    public void deleteDirectoryPath(String path) throws IOException {
        deleteFolder(path, true);
    }

    /** The sub-folders, then the files. */
    public SonicFSFile[] listDetails(String path) throws FileNotFoundException {
        DirectoryNode root = root();
        synchronized (root) {
            DirectoryNode folder = root.folder(split(path));
            if (folder == null) {
                throw new FileNotFoundException("No folder " + path);
            }
            List<SonicFSFile> details = new ArrayList<>();
            folder.folders().forEach((name, sub) -> details.add(details(path + "/" + name, sub)));
            folder.entries().forEach((name, file) -> details.add(details(path + "/" + name, file)));
            return details.toArray(new SonicFSFile[0]);
        }
    }

    /** Details of a file or folder, or null. */
    public SonicFSFile getDetails(String path) {
        List<String> names = split(path);
        DirectoryNode root = root();
        synchronized (root) {
            DirectoryNode folder = root.folder(names);
            return details(path, folder != null ? folder : root.entry(names));
        }
    }

    public void deleteFile(String name) throws FileNotFoundException {
        List<String> names = split(name);
        DirectoryNode root = root();
        synchronized (root) {
            DirectoryNode parent = root.parent(names);
            if (parent == null || parent.entries().remove(last(names)) == null) {
                throw new FileNotFoundException("No file " + name);
            }
        }
    }

    public DirectoryServiceProxy getDirectoryService() {
        return new DirectoryServiceProxy(client, domain);
    }

    public void close() {
        // nothing to release
    }

    private DirectoryNode root() {
        return client.getService().fsRoot(domain);
    }

    private void deleteFolder(String path, boolean withContent) throws IOException {
        List<String> names = split(path);
        DirectoryNode root = root();
        synchronized (root) {
            DirectoryNode parent = root.parent(names);
            DirectoryNode folder = parent == null ? null : parent.folders().get(last(names));
            if (folder == null) {
                throw new FileNotFoundException("No folder " + path);
            }
            if (!withContent && !folder.isEmpty()) {
                throw new IOException("Folder " + path + " is not empty");
            }
            parent.folders().remove(last(names));
        }
    }

    /** Details of a DirectoryFile or DirectoryNode, or null. */
    private static SonicFSFile details(String path, Object node) {
        String fullName = join(split(path));
        if (node instanceof DirectoryFile file) {
            return new SonicFSFile(fullName, true, file.number("CREATION_TIME"), file.number("LAST_MODIFIED_TIME"),
                    file.number("SIZE"));
        }
        DirectoryNode folder = (DirectoryNode) node;
        return folder == null ? null : new SonicFSFile(fullName, false, folder.getCreated(), folder.getCreated(), 0);
    }
}
