/* Stand-in for the SonicMQ client (not the real product): a JNDI context over one folder of a domain's
 * tree in the in-memory Directory Service. */
package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.standin.DirectoryNode;
import com.bradetec.standin.DirectoryStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * Names are '/'-separated paths below this context ("" or "/" is this context). Values are stored as
 * serialized copies when Serializable (every lookup gives a fresh copy), else by reference.
 */
final class MFContext implements Context {
    private static final String CONTEXT_CLASS = Context.class.getName();

    private final DirectoryStandIn service;
    private final String domain;
    private final List<String> base;
    private final Hashtable<Object, Object> env;
    private volatile boolean closed;

    MFContext(final DirectoryStandIn service, final String domain, final List<String> base, final Hashtable<?, ?> env) {
        this.service = service;
        this.domain = domain;
        this.base = new ArrayList<>(base);
        this.env = new Hashtable<>(env);
    }

    @Override
    public Object lookup(final String name) throws NamingException {
        final DirectoryNode root = root();
        final Stored stored;
        synchronized (root) {
            final List<String> path = path(name);
            if (root.folder(path) != null) {
                return new MFContext(service, domain, path, env);
            }
            stored = (Stored) parent(root, path, name).entries().get(last(path));
            if (stored == null) {
                throw new NameNotFoundException(name + " not found");
            }
        }
        return stored.value();
    }

    @Override
    public void bind(final String name, final Object obj) throws NamingException {
        final Stored stored = Stored.of(obj);
        final DirectoryNode root = root();
        synchronized (root) {
            final List<String> path = nonRoot(name);
            final DirectoryNode parent = parent(root, path, name);
            if (parent.has(last(path))) {
                throw new NameAlreadyBoundException(name + " is already bound");
            }
            parent.entries().put(last(path), stored);
        }
    }

    @Override
    public void rebind(final String name, final Object obj) throws NamingException {
        final Stored stored = Stored.of(obj);
        final DirectoryNode root = root();
        synchronized (root) {
            final List<String> path = nonRoot(name);
            final DirectoryNode parent = parent(root, path, name);
            if (parent.folders().containsKey(last(path))) {
                throw new NameAlreadyBoundException(name + " is a sub-context");
            }
            parent.entries().put(last(path), stored);
        }
    }

    @Override
    public void unbind(final String name) throws NamingException {
        final DirectoryNode root = root();
        synchronized (root) {
            final List<String> path = nonRoot(name);
            final DirectoryNode parent = parent(root, path, name);
            if (parent.folders().containsKey(last(path))) {
                throw new NamingException(name + " is a sub-context: use destroySubcontext");
            }
            if (parent.entries().remove(last(path)) == null) {
                throw new NameNotFoundException(name + " not found");
            }
        }
    }

    @Override
    public void rename(final String oldName, final String newName) throws NamingException {
        final DirectoryNode root = root();
        synchronized (root) {
            final List<String> from = nonRoot(oldName);
            final List<String> to = nonRoot(newName);
            if (to.size() > from.size() && to.subList(0, from.size()).equals(from)) {
                throw new InvalidNameException("Cannot move " + oldName + " below itself");
            }
            final DirectoryNode fromParent = parent(root, from, oldName);
            final DirectoryNode toParent = parent(root, to, newName);
            if (!fromParent.has(last(from))) {
                throw new NameNotFoundException(oldName + " not found");
            }
            if (toParent.has(last(to))) {
                throw new NameAlreadyBoundException(newName + " is already bound");
            }
            final DirectoryNode folder = fromParent.folders().remove(last(from));
            if (folder != null) {
                toParent.folders().put(last(to), folder);
            } else {
                toParent.entries().put(last(to), fromParent.entries().remove(last(from)));
            }
        }
    }

    @Override
    public NamingEnumeration<NameClassPair> list(final String name) throws NamingException {
        final DirectoryNode root = root();
        final List<NameClassPair> pairs = new ArrayList<>();
        synchronized (root) {
            final DirectoryNode folder = folder(root, name);
            for (String sub : folder.folders().keySet()) {
                pairs.add(new NameClassPair(sub, CONTEXT_CLASS));
            }
            for (Map.Entry<String, Object> entry : folder.entries().entrySet()) {
                pairs.add(new NameClassPair(entry.getKey(), ((Stored) entry.getValue()).className));
            }
        }
        return new Enumeration<>(pairs);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(final String name) throws NamingException {
        final DirectoryNode root = root();
        final List<Binding> bindings = new ArrayList<>();
        final List<Map.Entry<String, Object>> entries = new ArrayList<>();
        synchronized (root) {
            final DirectoryNode folder = folder(root, name);
            final List<String> path = path(name);
            for (String sub : folder.folders().keySet()) {
                final List<String> subPath = new ArrayList<>(path);
                subPath.add(sub);
                bindings.add(new Binding(sub, CONTEXT_CLASS, new MFContext(service, domain, subPath, env)));
            }
            entries.addAll(folder.entries().entrySet());
        }
        for (Map.Entry<String, Object> entry : entries) {
            final Stored stored = (Stored) entry.getValue();
            bindings.add(new Binding(entry.getKey(), stored.className, stored.value()));
        }
        return new Enumeration<>(bindings);
    }

    @Override
    public Context createSubcontext(final String name) throws NamingException {
        final DirectoryNode root = root();
        synchronized (root) {
            final List<String> path = nonRoot(name);
            final DirectoryNode parent = parent(root, path, name);
            if (parent.has(last(path))) {
                throw new NameAlreadyBoundException(name + " is already bound");
            }
            parent.folders().put(last(path), new DirectoryNode());
            return new MFContext(service, domain, path, env);
        }
    }

    @Override
    public void destroySubcontext(final String name) throws NamingException {
        final DirectoryNode root = root();
        synchronized (root) {
            final List<String> path = nonRoot(name);
            final DirectoryNode parent = parent(root, path, name);
            if (parent.entries().containsKey(last(path))) {
                throw new NotContextException(name + " is not a context");
            }
            final DirectoryNode folder = parent.folders().get(last(path));
            if (folder != null && !folder.isEmpty()) {
                throw new ContextNotEmptyException(name + " is not empty");
            }
            // JNDI: destroying a name that is not bound succeeds
            parent.folders().remove(last(path));
        }
    }

    @Override
    public Object lookupLink(final String name) throws NamingException {
        return lookup(name);
    }

    @Override
    public NameParser getNameParser(final String name) throws NamingException {
        return CompositeName::new;
    }

    @Override
    public String composeName(final String name, final String prefix) throws NamingException {
        return prefix.isEmpty() ? name : prefix + "/" + name;
    }

    @Override
    public Object addToEnvironment(final String propName, final Object propVal) throws NamingException {
        return env.put(propName, propVal);
    }

    @Override
    public Object removeFromEnvironment(final String propName) throws NamingException {
        return env.remove(propName);
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        return new Hashtable<>(env);
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        return String.join("/", base);
    }

    @Override
    public Object lookup(final Name name) throws NamingException {
        return lookup(str(name));
    }

    @Override
    public void bind(final Name name, final Object obj) throws NamingException {
        bind(str(name), obj);
    }

    @Override
    public void rebind(final Name name, final Object obj) throws NamingException {
        rebind(str(name), obj);
    }

    @Override
    public void unbind(final Name name) throws NamingException {
        unbind(str(name));
    }

    @Override
    public void rename(final Name oldName, final Name newName) throws NamingException {
        rename(str(oldName), str(newName));
    }

    @Override
    public NamingEnumeration<NameClassPair> list(final Name name) throws NamingException {
        return list(str(name));
    }

    @Override
    public NamingEnumeration<Binding> listBindings(final Name name) throws NamingException {
        return listBindings(str(name));
    }

    @Override
    public void destroySubcontext(final Name name) throws NamingException {
        destroySubcontext(str(name));
    }

    @Override
    public Context createSubcontext(final Name name) throws NamingException {
        return createSubcontext(str(name));
    }

    @Override
    public Object lookupLink(final Name name) throws NamingException {
        return lookupLink(str(name));
    }

    @Override
    public NameParser getNameParser(final Name name) throws NamingException {
        return getNameParser(str(name));
    }

    @Override
    public Name composeName(final Name name, final Name prefix) throws NamingException {
        return ((Name) prefix.clone()).addAll(name);
    }

    @Override
    public String toString() {
        return "MFContext[" + service.getAddress() + ", " + domain + ", " + DirectoryNode.join(base) + "]";
    }

    /** The domain's tree; fails with the MFRuntimeException as root cause while the service is down. */
    private DirectoryNode root() throws NamingException {
        if (closed) {
            throw new NamingException("The context is closed");
        }
        try {
            return service.jndiRoot(domain);
        } catch (MFRuntimeException e) {
            final NamingException failure = new NamingException(e.getMessage());
            failure.setRootCause(e);
            throw failure;
        }
    }

    private List<String> path(final String name) {
        final List<String> path = new ArrayList<>(base);
        path.addAll(DirectoryNode.split(name));
        return path;
    }

    private List<String> nonRoot(final String name) throws InvalidNameException {
        if (DirectoryNode.split(name).isEmpty()) {
            throw new InvalidNameException("An empty name is not allowed here");
        }
        return path(name);
    }

    private static DirectoryNode parent(final DirectoryNode root, final List<String> path, final String name)
            throws NamingException {
        final DirectoryNode parent = root.folder(path.subList(0, path.size() - 1));
        if (parent == null) {
            throw new NameNotFoundException("The context of " + name + " does not exist");
        }
        return parent;
    }

    private DirectoryNode folder(final DirectoryNode root, final String name) throws NamingException {
        final List<String> path = path(name);
        final DirectoryNode folder = root.folder(path);
        if (folder == null) {
            final DirectoryNode parent = path.isEmpty() ? null : root.folder(path.subList(0, path.size() - 1));
            if (parent != null && parent.entries().containsKey(last(path))) {
                throw new NotContextException(name + " is not a context");
            }
            throw new NameNotFoundException(name + " not found");
        }
        return folder;
    }

    private static String last(final List<String> path) {
        return path.get(path.size() - 1);
    }

    private static String str(final Name name) {
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < name.size(); i++) {
            if (buf.length() > 0) {
                buf.append('/');
            }
            buf.append(name.get(i));
        }
        return buf.toString();
    }

    /** A stored value: serialized bytes, or the object itself when it is not Serializable. */
    private static final class Stored {
        private final byte[] bytes;
        private final Object reference;
        private final String className;

        private Stored(final byte[] bytes, final Object reference, final String className) {
            this.bytes = bytes;
            this.reference = reference;
            this.className = className;
        }

        static Stored of(final Object obj) throws NamingException {
            final String className = obj == null ? null : obj.getClass().getName();
            if (!(obj instanceof Serializable)) {
                return new Stored(null, obj, className);
            }
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
                    objects.writeObject(obj);
                }
                return new Stored(out.toByteArray(), null, className);
            } catch (IOException e) {
                final NamingException failure = new NamingException("Cannot serialize " + className);
                failure.setRootCause(e);
                throw failure;
            }
        }

        Object value() throws NamingException {
            if (bytes == null) {
                return reference;
            }
            try (ObjectInputStream in = new ContextLoaderInputStream(new ByteArrayInputStream(bytes))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                final NamingException failure = new NamingException("Cannot deserialize " + className);
                failure.setRootCause(e);
                throw failure;
            }
        }
    }

    /** Resolves classes through the thread's context class loader first (as the callers expect). */
    private static final class ContextLoaderInputStream extends ObjectInputStream {
        ContextLoaderInputStream(final InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            final ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    // fall back to the default resolution
                }
            }
            return super.resolveClass(desc);
        }
    }

    private static final class Enumeration<T> implements NamingEnumeration<T> {
        private final Iterator<T> items;

        Enumeration(final List<T> items) {
            this.items = items.iterator();
        }

        @Override
        public T next() {
            return items.next();
        }

        @Override
        public boolean hasMore() {
            return items.hasNext();
        }

        @Override
        public void close() {
            // nothing held: the items were copied when the enumeration was made
        }

        @Override
        public boolean hasMoreElements() {
            return items.hasNext();
        }

        @Override
        public T nextElement() {
            return items.next();
        }
    }
}
