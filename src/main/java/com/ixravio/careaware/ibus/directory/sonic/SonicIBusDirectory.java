/*
 * Backs the bus directory with a JNDI naming context for one environment, built from settings that
 * SonicUtils supplies, with directories as subcontexts and entries as bindings. connect creates
 * the context at startup; if that fails while the local store is enabled, the instance still comes
 * up, reports downtime, and a background task retries until a connect succeeds. The read methods
 * switch the same way at run time: a naming failure rooted in MFRuntimeException marks the
 * directory disconnected, starts the retry task and answers from the local store, while write
 * methods only report the error. Every naming call runs with this class's loader as the thread's
 * context loader, and the caller's loader is restored afterwards.
 */
package com.ixravio.careaware.ibus.directory.sonic;

import com.ixravio.careaware.ibus.connection.impl.InternalUtils;
import com.ixravio.careaware.ibus.connection.sonic.SonicUtils;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.directory.IBusDirectory;
import com.ixravio.careaware.ibus.directory.IBusDirectoryException;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.bradetec.mf.common.MFRuntimeException;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The implementation of {@link IBusDirectory} that interacts directly with Sonic.
 */
@SharedInstance("environment")
public class SonicIBusDirectory extends IBusDirectory {
    private static final I18N I18N = I18NFactory.createI18N(SonicIBusDirectory.class);
    /**
     * A Runnable that owns its own scheduler; its start is idempotent, so each failing read may
     * call it without stacking retry tasks.
     */
    private final ReconnectThread reconnectThread = new ReconnectThread();
    /**
     * Replaced by the retry thread on reconnect while request threads read it, hence volatile; it
     * is null until the first successful connect.
     */
    private volatile Context mfContext;
    /**
     * Starts false and is set only once a context has been created; the read paths clear it when
     * they fall back to the local store, and isInDowntime reports its inverse.
     */
    private volatile boolean isConnected;
    /**
     * Keeps a second shutdown hook from being registered when connect runs again from the retry
     * task.
     */
    private boolean shutdownHookAdded;

    /**
     * Instantiates a new bus directory. Should only be constructed via injection.
     *
     * @param env The environment the bus directory is scoped to.
     */
    SonicIBusDirectory(@Environment final String env) {
        super(env, true);
    }

    /**
     * Connects to the Sonic directory service
     *
     * @throws IBusDirectoryException if the connection fails and the local store cannot be used
     */
    @PostConstruct
    void connect() throws IBusDirectoryException {
        connect(false);
    }

    /**
     * With isReconnect true every failure propagates, so the retry task sees it and keeps its
     * schedule; with false, a failure is absorbed when the local store is enabled and the retry
     * task takes over.
     */
    private void connect(boolean isReconnect) throws IBusDirectoryException {
        try {
            try {
                String busDirURL = SonicUtils.getBusDirUrl(env);
                I18N.log("log.connect",
                        "Attempting to establish a bus directory connection to SonicMQ environment {0} at {1}",
                        env, busDirURL);
                final Hashtable<String, String> props = SonicUtils.getDirectoryServiceEnv(env, busDirURL);

                // The context loader is swapped only around context creation and restored in
                // finally, so the caller's thread is left as it was.
                final ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                    final Context oldCtx = mfContext;
                    // The new context is assigned before the previous one is closed; on the first
                    // connect oldCtx is null.
                    mfContext = new InitialContext(props);
                    isConnected = true;
                    SonicUtils.closeNoLog(oldCtx);
                } finally {
                    Thread.currentThread().setContextClassLoader(oldLoader);
                }
                // The hook reads mfContext when it runs, so it closes whichever context is current
                // at exit, not necessarily the one created here.
                if (!shutdownHookAdded) {
                    shutdownHookAdded = true;
                    Runtime.getRuntime().addShutdownHook(new Thread() {
                        @Override
                        public void run() {
                            ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
                            try {
                                Thread.currentThread().setContextClassLoader(SonicIBusDirectory.this.getClass().getClassLoader());
                                SonicUtils.closeNoLog(mfContext);
                            } finally {
                                Thread.currentThread().setContextClassLoader(oldLoader);
                            }
                        }
                    });
                }
                I18N.log("log.connected",
                        "Successfully established a bus directory connection to SonicMQ environment {0}", env);
            } catch (Exception e) {
                // Rethrown exceptions land in the outer catch below and are wrapped as
                // IBusDirectoryException.
                if (!localStoreEnabled || isReconnect) {
                    throw e;
                }
                I18N.error(
                        "error.failConnectUseLocal",
                        "Failed to connect to Sonic bus directory. Using local store cache and attempting reconnection in the background.",
                        e);
                // Returning normally here lets construction finish with isConnected still false,
                // so the directory starts in downtime.
                reconnectThread.start();
            }
        } catch (Exception e) {
            I18N.trace("Failed to connect to Sonic bus directory.", e);
            throw new IBusDirectoryException(I18N.translate("error.failConnect",
                    "Failed to connect to Sonic bus directory."), e);
        }
    }

    /**
     * Disconnects from Sonic and cleans up any resources.
     */
    @PreDestroy
    void disconnect() {
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            SonicUtils.closeNoLog(mfContext);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
        // Stopping the retry scheduler here also covers an instance whose first connect never
        // succeeded.
        this.reconnectThread.stop();
    }

    @Override
    public boolean isInDowntime() {
        // True both when the first connect failed and after a read path fell back to the local
        // store, until a reconnect succeeds.
        return !isConnected;
    }

    @Override
    protected boolean internalIsDir(final String path) {
        // Null, empty and "/" all name the root, which counts as existing without any naming call.
        if (path == null || path.length() == 0 || path.equals("/")) {
            // root
            return true;
        }

        try {
            ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                // Existence is tested by listing the path; any failure, whether a missing name, a
                // non-context binding or a lost connection, yields false.
                mfContext.list(path);
            } finally {
                Thread.currentThread().setContextClassLoader(oldLoader);
            }
            return true;
        } catch (final Exception ne) {
            return false;
        }
    }

    @Override
    protected void internalCreateDir(final String path) throws IBusDirectoryException {
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            // Determine the parts of the path
            final String trimmedPath = path.startsWith("/") ? path.substring(1) : path;
            // Example: "/a/b" trims to "a/b" and splits into {"a","b"}, so the loop checks and
            // creates "a" and then "a/b", parent before child.
            final String[] dirs = trimmedPath.split("/");
            for (int i = 0; i < dirs.length; i++) {
                final String fullPath = getFullPath(dirs, i + 1);
                // If the section doesn't exist, create it.
                if (!internalIsDir(fullPath)) {
                    // createSubcontext needs its parent to exist, which the earlier iterations of
                    // the loop have ensured.
                    mfContext.createSubcontext(fullPath);
                }
            }
        } catch (final Exception ne) {
            throw new IBusDirectoryException(I18N.translate("error.createDir", "Error creating directory: {0}", path),
                    ne);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    @Override
    protected void internalDeleteDir(final String path) throws IBusDirectoryException {
        try {
            // Trim any trailing slash
            final String dirToDelete = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            // Plain entries are collected first and unbound only after the enumeration has been
            // read in full.
            final List<String> entries = new ArrayList<>();

            ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                // Delete all the directories entries.
                final NamingEnumeration<NameClassPair> ne = mfContext.list(dirToDelete);
                while (ne.hasMore()) {
                    final NameClassPair nc = ne.next();
                    // Bindings whose class name equals javax.naming.Context, ignoring case, are
                    // subdirectories left to the recursion below; all others are entries.
                    if (!nc.getClassName().equalsIgnoreCase(Context.class.getName())) {
                        entries.add(nc.getName());
                    }
                }

                for (String entry : entries) {
                    // Each entry goes through internalDeleteEntry, whose existed result is ignored
                    // here.
                    internalDeleteEntry(dirToDelete, entry);
                }

                // Recursively delete all the sub dirs
                for (String subDir : listSubDirectories(dirToDelete)) {
                    // Depth-first: each child is emptied and destroyed before its parent's
                    // destroySubcontext runs.
                    internalDeleteDir(dirToDelete + "/" + subDir);
                }

                // Now delete the dir itself
                mfContext.destroySubcontext(dirToDelete);
            } finally {
                Thread.currentThread().setContextClassLoader(oldLoader);
            }
        } catch (final Exception ne) {
            // Failures from nested calls, including an IBusDirectoryException from a child
            // directory, are wrapped again with this directory's path.
            throw new IBusDirectoryException(I18N.translate("error.deleteDir", "Error deleting directory: {0}", path),
                    ne);
        }
    }

    @Override
    protected List<String> internalListSubDirs(final String path) throws IBusDirectoryException {
        try {
            List<String> subDirs = new ArrayList<>();

            ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                final NamingEnumeration<NameClassPair> ne = mfContext.list(path);
                while (ne.hasMore()) {
                    final NameClassPair nc = ne.next();
                    // Only bindings reported with the Context class name count as subdirectories,
                    // and each is added by its listed name rather than a full path.
                    if (nc.getClassName().equalsIgnoreCase(Context.class.getName())) {
                        subDirs.add(nc.getName());
                    }
                }

                return subDirs;
            } finally {
                Thread.currentThread().setContextClassLoader(oldLoader);
            }
        } catch (final NamingException ne) {
            // A naming failure whose root cause is MFRuntimeException is treated as a lost
            // connection: with the local store enabled, the answer comes from the cache and the
            // retry task is started; any other failure is reported.
            if (ne.getRootCause() instanceof MFRuntimeException && localStoreEnabled) {
                isConnected = false;
                this.reconnectThread.start();
                return localListSubDirs(path);
            } else {
                throw new IBusDirectoryException(I18N.translate("error.listSubDir",
                        "Error loading sub directories for path: {0}", path), ne);
            }
        } catch (final Exception ne) {
            throw new IBusDirectoryException(I18N.translate("error.listSubDir",
                    "Error loading sub directories for path: {0}", path), ne);
        }
    }

    @Override
    protected boolean internalSetEntry(final String path, final String entry, final Object value)
            throws IBusDirectoryException {
        try {
            // Determine what the full pathway to the entry is.
            final String fullPath = getFullPath(path, entry);

            ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                try {

                     // If the entry does not exist, it can be bound. If it already exists, rebind it;
                     // if the stored value can't be deserialized, unbind and bind it again.
                    mfContext.bind(fullPath, value);
                    // Returns true only when the binding is new; both replacement paths below
                    // return false.
                    return true;
                } catch (final NameAlreadyBoundException e) {
                    // Entry exists
                    mfContext.rebind(fullPath, value);
                    return false;
                } catch (final NamingException namingEx) {
                    // NameAlreadyBoundException is caught first because it is itself a
                    // NamingException; of the other naming failures, only a stored value that
                    // cannot be deserialized is handled, by unbinding and binding afresh, and the
                    // rest are rethrown and wrapped below.
                    if (namingEx.getCause() instanceof InvalidClassException) {
                        mfContext.unbind(fullPath);
                        mfContext.bind(fullPath, value);
                        return false;
                    } else {
                        throw namingEx;
                    }
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldLoader);
            }
        } catch (final Exception ne) {
            throw new IBusDirectoryException(I18N.translate("error.setEntry", "Error setting entry: {0} at path: {1}",
                    entry, path), ne);
        }
    }

    @Override
    protected boolean internalDeleteEntry(final String path, final String entry) throws IBusDirectoryException {
        try {
            boolean existed;
            try {
                // Existence is probed with internalGetEntry, which may answer from the local
                // store; if the probe fails, the entry is assumed to exist, so the result can be
                // true for a name that was absent.
                existed = internalGetEntry(path, entry) != null;
            } catch (final Exception e) {
                existed = true;
            }
            ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                // A NameNotFoundException from unbind, such as for a missing parent path, is
                // turned into false by the catch below.
                mfContext.unbind(getFullPath(path, entry));
            } finally {
                Thread.currentThread().setContextClassLoader(oldLoader);
            }

            return existed;
        } catch (final NameNotFoundException ne) {
            return false;
        } catch (final Exception ne) {
            throw new IBusDirectoryException(I18N.translate("error.deleteEntry",
                    "Error deleting entry: {0} at path: {1}", entry, path), ne);
        }
    }

    @Override
    protected Object internalGetEntry(final String path, final String entry) throws IBusDirectoryException {
        try {
            ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                try {
                    // If the lookup can't find the name, fall back to searching through the
                    // list bindings of the path.
                    return mfContext.lookup(getFullPath(path, entry));
                } catch (final NameNotFoundException e) {
                    // Fallback when lookup by full path fails: scans the bindings of path,
                    // matching entry as given or with one leading slash removed, so entry "/x"
                    // matches binding "x"; returns null when nothing matches, so a missing entry
                    // is not an error.
                    final NamingEnumeration<Binding> ne = mfContext.listBindings(path);
                    while (ne.hasMore()) {
                        final Binding bind = ne.next();
                        if (bind.getName().equals(entry)
                                || (entry.startsWith("/") && bind.getName().equals(entry.substring(1)))) {
                            return bind.getObject();
                        }
                    }
                    return null;
                }
            }  finally {
                Thread.currentThread().setContextClassLoader(oldLoader);
            }
        } catch (final NamingException ne) {
            // Same lost-connection handling as internalListSubDirs, answering from the local
            // store's copy of the entry.
            if (ne.getRootCause() instanceof MFRuntimeException && localStoreEnabled) {
                isConnected = false;
                this.reconnectThread.start();
                return localGetEntry(path, entry);
            } else {
                throw new IBusDirectoryException(I18N.translate("error.getEntry",
                        "Error getting entry: {0} on path: {1}", entry, path), ne);
            }
        } catch (final Exception ne) {
            throw new IBusDirectoryException(I18N.translate("error.getEntry", "Error getting entry: {0} on path: {1}",
                    entry, path), ne);
        }
    }

    @Override
    protected Map<String, Object> internalListEntries(final String path) throws IBusDirectoryException {
        try {
            ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                // LinkedHashMap keeps the order in which the provider enumerates bindings; every
                // binding is included, with no Context class-name filter of the kind
                // internalListSubDirs applies.
                final Map<String, Object> entries = new LinkedHashMap<>();
                final NamingEnumeration<Binding> ne = mfContext.listBindings(path);
                while (ne.hasMore()) {
                    final Binding bind = ne.next();
                    entries.put(bind.getName(), bind.getObject());
                }

                return entries;
            }  finally {
                Thread.currentThread().setContextClassLoader(oldLoader);
            }
        } catch (final NamingException ne) {
            if (ne.getRootCause() instanceof MFRuntimeException && localStoreEnabled) {
                isConnected = false;
                this.reconnectThread.start();
                return localListEntries(path);
            } else {
                throw new IBusDirectoryException(I18N.translate("error.listEntries",
                        "Error listing entries on path: {0}", path), ne);
            }
        } catch (final Exception ne) {
            throw new IBusDirectoryException(I18N.translate("error.listEntries", "Error listing entries on path: {0}",
                    path), ne);
        }
    }

    @Override
    protected void finalize() {
        // Delegates to disconnect so that a collected instance closes its context and stops its
        // retry scheduler.
        disconnect();
    }

    /**
     * Joins with exactly one slash: ("a","x"), ("a","/x") and ("a/","/x") all give "a/x", and a
     * null path gives "/x".
     */
    private static String getFullPath(final String path, final String entry) {
        final String p = path == null ? "" : path;
        if (p.endsWith("/")) {
            return p + (entry.startsWith("/") ? entry.substring(1) : entry);
        }

        return p + (entry.startsWith("/") ? "" : "/") + entry;
    }

    /**
     * Joins the first num elements with "/" and no leading slash; dirs {"a","b","c"} with num 2
     * gives "a/b".
     */
    private static String getFullPath(final String[] dirs, final int num) {
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < num; i++) {
            if (buf.length() > 0) {
                buf.append("/");
            }
            buf.append(dirs[i]);
        }

        return buf.toString();
    }

    /**
     * Retry task run on its own single-thread scheduler; start and stop are synchronized, so
     * concurrent read failures create at most one executor.
     */
    private class ReconnectThread implements Runnable {
        /**
         * Null whenever no retry is scheduled; start relies on that to decide whether to create
         * one.
         */
        private volatile ScheduledExecutorService executor;

        @Override
        public void run() {
            try {
                // On success the scheduler is shut down and cleared, so a later read failure can
                // start a new one; on failure the exception is swallowed and the next attempt
                // follows 30 seconds after this one ends.
                connect(true);
                stop();
            } catch (Exception e) {
                // No option but to continue attempting reconnect.
            }
        }

        synchronized void start() {
            if (executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor(
                        InternalUtils.nonContextualThreadFactory("SonicIBusDirectory Reconnect Thread - " + env));
                // First attempt 15 seconds after start, then 30 seconds from the end of one
                // attempt to the start of the next, so attempts never overlap.
                executor.scheduleWithFixedDelay(this, 15, 30, TimeUnit.SECONDS);
            }
        }

        synchronized void stop() {
            // Called from run on the executor's own thread as well as from disconnect; clearing
            // the field lets a later start create a fresh executor.
            IBusUtils.shutdownExecutor(executor, 0, TimeUnit.MILLISECONDS);
            executor = null;
        }
    }
}
