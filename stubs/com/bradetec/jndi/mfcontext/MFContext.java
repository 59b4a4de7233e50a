/* Stand-in for the SonicMQ client (not the real product): a JNDI context over one folder of a domain's
 * tree in the in-memory Directory Service. */
package com.bradetec.jndi.mfcontext;

import static com.bradetec.standin.DirectoryNode.last;
import static com.bradetec.standin.DirectoryNode.split;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.standin.DirectoryNode;
import com.bradetec.standin.DirectoryStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/** Names are '/'-separated paths below this context; lookups give fresh copies. */
final class MFContext implements Context {
    private static final String CONTEXT_CLASS = Context.class.getName();

    private final DirectoryStandIn service;
    private final String domain;
    private final List<String> base;

    MFContext(DirectoryStandIn service, String domain, List<String> base) {
        this.service = service;
        this.domain = domain;
        this.base = base;
    }

    @Override
    public Object lookup(String name) throws NamingException {
        DirectoryNode root = root();
        Stored stored;
        synchronized (root) {
            List<String> path = path(name);
            if (root.folder(path) != null) {
                return new MFContext(service, domain, path);
            }
            stored = (Stored) root.entry(path);
        }
        if (stored == null) {
            throw new NameNotFoundException(name + " not found");
        }
        return stored.value();
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        put(name, obj, false);
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        put(name, obj, true);
    }

    @Override
    public void unbind(String name) throws NamingException {
        edit(name, (parent, leaf) -> {
            if (parent.entries().remove(leaf) == null) {
                throw new NameNotFoundException(name + " not found");
            }
        });
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        // Always throws here, while the javax.naming.Context contract has rename move the binding
        // to the new name.
        throw new OperationNotSupportedException("rename");
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        return new Enumeration<>(bindings(name, false).iterator());
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        return new Enumeration<>(bindings(name, true).iterator());
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        edit(name, (parent, leaf) -> {
            if (parent.has(leaf)) {
                throw new NameAlreadyBoundException(name + " is already bound");
            }
            parent.folders().put(leaf, new DirectoryNode());
        });
        return new MFContext(service, domain, path(name));
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        // JNDI: destroying a name that is not bound succeeds
        edit(name, (parent, leaf) -> parent.folders().remove(leaf));
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    @Override
    public NameParser getNameParser(String name) {
        return CompositeName::new;
    }

    @Override
    public String composeName(String name, String prefix) {
        return prefix.isEmpty() ? name : prefix + "/" + name;
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) {
        // Stores nothing and returns null, while the Context contract adds the property and
        // returns its previous value.
        return null;
    }

    @Override
    public Object removeFromEnvironment(String propName) {
        // Removes nothing and returns null, unlike the Context contract, which returns the removed
        // property's value.
        return null;
    }

    @Override
    public Hashtable<?, ?> getEnvironment() {
        // Always an empty table, since no environment property is ever kept.
        return new Hashtable<>();
    }

    @Override
    public void close() {
        // nothing to release
    }

    @Override
    public String getNameInNamespace() {
        return String.join("/", base);
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        return lookup(string(name));
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        bind(string(name), obj);
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        rebind(string(name), obj);
    }

    @Override
    public void unbind(Name name) throws NamingException {
        unbind(string(name));
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        rename(string(oldName), string(newName));
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        return list(string(name));
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        return listBindings(string(name));
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(string(name));
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(string(name));
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        return lookupLink(string(name));
    }

    @Override
    public NameParser getNameParser(Name name) {
        return getNameParser(string(name));
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        return ((Name) prefix.clone()).addAll(name);
    }

    /** A NamingException with that root cause. */
    static NamingException failure(String message, Throwable cause) {
        NamingException failure = new NamingException(message);
        failure.setRootCause(cause);
        return failure;
    }

    /** The domain's tree; NamingException with root cause MFRuntimeException while it is down. */
    private DirectoryNode root() throws NamingException {
        try {
            return service.jndiRoot(domain);
        } catch (MFRuntimeException e) {
            throw failure(e.getMessage(), e);
        }
    }

    private void put(String name, Object obj, boolean replace) throws NamingException {
        Stored stored = Stored.of(obj);
        edit(name, (parent, leaf) -> {
            if (replace ? parent.folders().containsKey(leaf) : parent.has(leaf)) {
                throw new NameAlreadyBoundException(name + " is already bound");
            }
            parent.entries().put(leaf, stored);
        });
    }

    /** Changes the parent folder of a name, with the tree locked. */
    private void edit(String name, Edit edit) throws NamingException {
        DirectoryNode root = root();
        synchronized (root) {
            List<String> path = path(name);
            DirectoryNode parent = root.parent(path);
            if (parent == null) {
                throw new NameNotFoundException("The context of " + name + " does not exist");
            }
            edit.apply(parent, last(path));
        }
    }

    /** The sub-contexts, then the entries; with or without values. */
    private List<Binding> bindings(String name, boolean withValues) throws NamingException {
        DirectoryNode root = root();
        List<Binding> bindings = new ArrayList<>();
        synchronized (root) {
            DirectoryNode folder = folder(root, name);
            for (String sub : folder.folders().keySet()) {
                List<String> subPath = path(name);
                subPath.add(sub);
                Object context = withValues ? new MFContext(service, domain, subPath) : null;
                bindings.add(new Binding(sub, CONTEXT_CLASS, context));
            }
            for (Map.Entry<String, Object> entry : folder.entries().entrySet()) {
                Stored stored = (Stored) entry.getValue();
                bindings.add(new Binding(entry.getKey(), stored.className(), withValues ? stored.value() : null));
            }
        }
        return bindings;
    }

    private List<String> path(String name) {
        List<String> path = new ArrayList<>(base);
        path.addAll(split(name));
        return path;
    }

    private DirectoryNode folder(DirectoryNode root, String name) throws NamingException {
        List<String> path = path(name);
        DirectoryNode folder = root.folder(path);
        if (folder != null) {
            return folder;
        }
        throw root.entry(path) != null ? new NotContextException(name + " is not a context")
                : new NameNotFoundException(name + " not found");
    }

    private static String string(Name name) {
        return String.join("/", Collections.list(name.getAll()));
    }

    private interface Edit {
        void apply(DirectoryNode parent, String leaf) throws NamingException;
    }

    /** Serialized bytes, or the object itself when it is not Serializable. */
    private record Stored(byte[] bytes, Object reference, String className) {
        static Stored of(Object obj) throws NamingException {
            String className = obj == null ? null : obj.getClass().getName();
            if (!(obj instanceof Serializable)) {
                return new Stored(null, obj, className);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
                objects.writeObject(obj);
            } catch (IOException e) {
                throw failure("Cannot serialize " + className, e);
            }
            return new Stored(out.toByteArray(), null, className);
        }

        /** A fresh copy, resolving classes with the context class loader first. */
        Object value() throws NamingException {
            if (bytes == null) {
                return reference;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    try {
                        return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            }) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw failure("Cannot deserialize " + className, e);
            }
        }
    }

    private record Enumeration<T>(Iterator<? extends T> items) implements NamingEnumeration<T> {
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
            // nothing held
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
