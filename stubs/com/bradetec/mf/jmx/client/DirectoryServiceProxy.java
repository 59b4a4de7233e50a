/* Stand-in for the SonicMQ client (not the real product): element and transaction access to a domain's
 * Sonic FS in the in-memory Directory Service. */
package com.bradetec.mf.jmx.client;

import static com.bradetec.standin.DirectoryNode.join;
import static com.bradetec.standin.DirectoryNode.last;
import static com.bradetec.standin.DirectoryNode.split;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IBlob;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IElementIdentity;
import com.bradetec.standin.DirectoryFile;
import com.bradetec.standin.DirectoryNode;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Sonic FS of one domain. */
public class DirectoryServiceProxy {
    public static final String FOLDER_NAME = "_FOLDER_NAME";

    private final JMSConnectorClient client;
    private final String domain;

    public DirectoryServiceProxy(JMSConnectorClient client, String domain) {
        this.client = client;
        this.domain = domain;
    }

    /** A file's meta attributes, {@value #FOLDER_NAME} for a folder, or null. */
    public HashMap<String, String> getMetaAttributes(String path) {
        DirectoryNode root = root();
        synchronized (root) {
            List<String> names = split(path);
            if (root.folder(names) != null) {
                return new HashMap<>(Map.of(FOLDER_NAME, join(names)));
            }
            DirectoryFile file = (DirectoryFile) root.entry(names);
            return file == null ? null : new HashMap<>(file.meta());
        }
    }

    /** A copy of a file's element, or null when there is no such file. */
    public IDirElement getFSElement(String name, boolean forUpdate) {
        DirectoryFile file = file(name);
        return file == null ? null
                : ElementFactory.createElement(join(split(name)), file.type(), file.version(), file.attributes());
    }

    public IBlob getBlobByLogicalName(String name) throws FileNotFoundException {
        DirectoryFile file = file(name);
        if (file == null) {
            throw new FileNotFoundException("No file " + name);
        }
        return () -> new ByteArrayInputStream(file.content());
    }

    public IDSTransaction createTransaction() {
        return new Transaction(new ArrayList<>());
    }

    public void executeTransaction(IDSTransaction transaction) throws IOException {
        DirectoryNode root = root();
        synchronized (root) {
            for (Change change : ((Transaction) transaction).changes()) {
                change.apply(root);
            }
        }
    }

    public void close() {
        // nothing to release
    }

    private DirectoryNode root() {
        return client.getService().fsRoot(domain);
    }

    private DirectoryFile file(String name) {
        DirectoryNode root = root();
        synchronized (root) {
            return (DirectoryFile) root.entry(split(name));
        }
    }

    private interface Change {
        void apply(DirectoryNode root) throws IOException;
    }

    private record Transaction(List<Change> changes) implements IDSTransaction {
        @Override
        public void addAttachBlob(IDirElement update, InputStream content) throws IOException {
            IElementIdentity identity = update.getIdentity();
            Map<String, Object> attributes = update.getAttributes().getAttributes();
            byte[] bytes = content.readAllBytes();
            changes.add(root -> {
                List<String> names = split(identity.getName());
                DirectoryNode parent = root.createFolders(names.subList(0, names.size() - 1));
                String leaf = last(names);
                if (parent == null || parent.folders().containsKey(leaf)) {
                    throw new IOException("A folder or file is in the way of " + identity.getName());
                }
                DirectoryFile old = (DirectoryFile) parent.entries().get(leaf);
                Map<String, String> meta = old == null ? new HashMap<>() : old.meta();
                parent.entries().put(leaf,
                        new DirectoryFile(identity.getType(), identity.getVersion(), attributes, meta, bytes));
            });
        }

        @Override
        public void addSetAttributes(String name, HashMap<String, String> attributes) {
            Map<String, String> added = new HashMap<>(attributes);
            changes.add(root -> {
                DirectoryFile file = (DirectoryFile) root.entry(split(name));
                if (file == null) {
                    throw new FileNotFoundException("No file " + name);
                }
                file.meta().putAll(added);
            });
        }
    }
}
