/* Stand-in for the SonicMQ client (not the real product): element and transaction access to a domain's
 * Sonic FS in the in-memory Directory Service. */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IBlob;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.standin.DirectoryFile;
import com.bradetec.standin.DirectoryNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Directory Service of one Sonic domain, reached through a {@link JMSConnectorClient}. Names are
 * '/'-separated paths (leading '/' optional).
 */
public class DirectoryServiceProxy {
    /** Meta attribute a folder holds: its full path. */
    public static final String FOLDER_NAME = "_FOLDER_NAME";

    private final JMSConnectorClient client;
    private final String domain;
    private volatile boolean closed;

    /**
     * @param client connected client
     * @param domain Sonic domain name
     */
    public DirectoryServiceProxy(final JMSConnectorClient client, final String domain) {
        this.client = client;
        this.domain = domain;
    }

    /**
     * @param path a folder or file
     * @return its meta attributes (a folder's hold {@value #FOLDER_NAME}), or null when nothing is there
     */
    public HashMap<String, String> getMetaAttributes(final String path) {
        final DirectoryNode root = root();
        synchronized (root) {
            final List<String> names = DirectoryNode.split(path);
            if (root.folder(names) != null) {
                final HashMap<String, String> meta = new HashMap<>();
                meta.put(FOLDER_NAME, DirectoryNode.join(names));
                return meta;
            }
            final DirectoryFile file = file(root, names);
            return file == null ? null : file.getMeta();
        }
    }

    /**
     * @param name a file's full name
     * @param forUpdate whether the element is fetched to be changed (the stand-in always gives a copy
     *            that can be changed and stored through a transaction)
     * @return a copy of the file's element, or null when no file has that name
     */
    public IDirElement getFSElement(final String name, final boolean forUpdate) {
        final DirectoryNode root = root();
        final DirectoryFile file;
        synchronized (root) {
            file = file(root, DirectoryNode.split(name));
        }
        if (file == null) {
            return null;
        }
        final IDirElement element = ElementFactory.createElement(DirectoryNode.join(DirectoryNode.split(name)),
                file.getType(), file.getVersion());
        final IAttributeSet attributes = element.getAttributes();
        for (Map.Entry<String, Object> attribute : file.getAttributes().entrySet()) {
            final Object value = attribute.getValue();
            if (value instanceof Long) {
                attributes.setLongAttribute(attribute.getKey(), (Long) value);
            } else if (value instanceof Integer) {
                attributes.setIntegerAttribute(attribute.getKey(), (Integer) value);
            } else if (value instanceof Boolean) {
                attributes.setBooleanAttribute(attribute.getKey(), (Boolean) value);
            } else {
                attributes.setStringAttribute(attribute.getKey(), (String) value);
            }
        }
        return element;
    }

    /**
     * @param name a file's full name
     * @return its content
     * @throws FileNotFoundException when no file has that name
     */
    public IBlob getBlobByLogicalName(final String name) throws FileNotFoundException {
        final DirectoryNode root = root();
        final DirectoryFile file;
        synchronized (root) {
            file = file(root, DirectoryNode.split(name));
        }
        if (file == null) {
            throw new FileNotFoundException("No file " + name);
        }
        return file::openContent;
    }

    /**
     * @return a new, empty transaction
     */
    public IDSTransaction createTransaction() {
        return new Transaction();
    }

    /**
     * Applies a transaction of this proxy: all of its changes, or none when one fails.
     *
     * @param transaction the transaction
     * @throws IOException when a change cannot be made (a folder or file is in the way, a file is missing)
     */
    public void executeTransaction(final IDSTransaction transaction) throws IOException {
        if (!(transaction instanceof Transaction)) {
            throw new IllegalArgumentException("Not a transaction of this Directory Service: " + transaction);
        }
        final DirectoryNode root = root();
        synchronized (root) {
            final DirectoryNode snapshot = root.copy();
            try {
                for (Change change : ((Transaction) transaction).changes) {
                    change.apply(root);
                }
            } catch (IOException | RuntimeException e) {
                root.restore(snapshot);
                throw e;
            }
        }
    }

    /**
     * Closes the proxy: further requests fail.
     */
    public void close() {
        closed = true;
    }

    private DirectoryNode root() {
        if (closed) {
            throw new MFRuntimeException("The DirectoryServiceProxy is closed");
        }
        return client.getService().fsRoot(domain);
    }

    private static DirectoryFile file(final DirectoryNode root, final List<String> names) {
        if (names.isEmpty()) {
            return null;
        }
        final DirectoryNode parent = root.folder(names.subList(0, names.size() - 1));
        final Object entry = parent == null ? null : parent.entries().get(names.get(names.size() - 1));
        return (DirectoryFile) entry;
    }

    /** One change of a transaction. */
    private interface Change {
        void apply(DirectoryNode root) throws IOException;
    }

    private static final class Transaction implements IDSTransaction {
        private final List<Change> changes = new ArrayList<>();

        @Override
        public void addAttachBlob(final IDirElement update, final InputStream content) throws IOException {
            final String name = update.getIdentity().getName();
            final String type = update.getIdentity().getType();
            final String version = update.getIdentity().getVersion();
            final HashMap<String, Object> attributes = update.getAttributes().getAttributes();
            final byte[] bytes = content.readAllBytes();
            changes.add(root -> {
                final List<String> names = DirectoryNode.split(name);
                if (names.isEmpty()) {
                    throw new IOException("A file needs a name");
                }
                final String leaf = names.get(names.size() - 1);
                final DirectoryNode parent = root.createFolders(names.subList(0, names.size() - 1));
                if (parent == null) {
                    throw new IOException("A file is in the way of the folders of " + name);
                }
                if (parent.folders().containsKey(leaf)) {
                    throw new IOException("A folder called " + name + " already exists");
                }
                final DirectoryFile old = (DirectoryFile) parent.entries().get(leaf);
                final Map<String, String> meta = old == null ? new HashMap<>() : old.getMeta();
                parent.entries().put(leaf, new DirectoryFile(type, version, attributes, meta, bytes));
            });
        }

        @Override
        public void addSetAttributes(final String name, final HashMap<String, String> attributes) {
            final HashMap<String, String> copy = new HashMap<>(attributes);
            changes.add(root -> {
                final List<String> names = DirectoryNode.split(name);
                final DirectoryFile file = file(root, names);
                if (file == null) {
                    throw new FileNotFoundException("No file " + name);
                }
                root.folder(names.subList(0, names.size() - 1)).entries().put(names.get(names.size() - 1),
                        file.withMeta(copy));
            });
        }
    }
}
