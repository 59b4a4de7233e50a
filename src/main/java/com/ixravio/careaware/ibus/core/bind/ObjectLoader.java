package com.ixravio.careaware.ibus.core.bind;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConnection;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.directory.IBusDirectory;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Creates the iBus objects of an environment (connection, directory, file system) and runs their life cycle.
 * <p>
 * A requested type resolves to the class to create: {@link AbstractIBusConnection} to the environment's
 * {@link ConnectionConfig#getConnectionClass()}, {@link IBusDirectory} to its {@link ConnectionConfig#getDirectoryClass()},
 * another abstract type to the class named by its {@link DefaultBinding}, and a concrete class to itself. A class
 * annotated <code>@SharedInstance("environment")</code> is created once per environment. The class is created
 * through its constructor (any visibility) whose parameters are each an {@link Environment} string, a
 * {@link ConnectionConfig} or this loader; then its {@link PostConstruct} methods run. {@link #close()} runs the
 * {@link PreDestroy} methods of everything created.
 */
public class ObjectLoader {
    /** Scope of {@link SharedInstance} that shares one instance per environment. */
    private static final String ENVIRONMENT_SCOPE = "environment";

    private static final I18N I18N = I18NFactory.createI18N(ObjectLoader.class);

    /** Shared instances by class and environment. */
    private final Map<List<Object>, Object> shared = new HashMap<>();
    /** Every instance created, in order of creation. */
    private final List<Object> created = new ArrayList<>();

    /**
     * Creates a loader holding no objects.
     */
    public ObjectLoader() {
        // objects are created on request
    }

    /**
     * Gets an object of the given type for an environment: the shared instance when its class has one, else a new
     * one.
     *
     * @param type
     *            type requested, not <code>null</code>.
     * @param env
     *            environment name, not <code>null</code>.
     * @return the object, not <code>null</code>.
     * @throws IBusConnectionException
     *             if its constructor or a {@link PostConstruct} method fails (an {@link IBusConnectionException} or
     *             unchecked exception they throw is thrown as is, any other is the cause of the exception thrown).
     * @throws IllegalArgumentException
     *             if the type cannot be resolved to a class with a usable constructor.
     * @throws IllegalStateException
     *             if the environment has no connection type (for the connection and directory types).
     */
    public synchronized <T> T getInstance(final Class<T> type, final String env) throws IBusConnectionException {
        Class<?> impl = resolve(type, env);
        SharedInstance sharing = impl.getAnnotation(SharedInstance.class);
        if (sharing == null) {
            sharing = type.getAnnotation(SharedInstance.class);
        }
        List<Object> key = null;
        if (sharing != null) {
            if (!ENVIRONMENT_SCOPE.equals(sharing.value())) {
                throw new IllegalArgumentException(I18N.translate("error.scope", "Unsupported shared instance scope {0} of {1}",
                        sharing.value(), impl.getName()));
            }
            key = Arrays.asList(impl, env);
            Object instance = shared.get(key);
            if (instance != null) {
                return type.cast(instance);
            }
        }

        Object instance = create(impl, env);
        if (key != null) {
            shared.put(key, instance);
        }
        created.add(instance);
        return type.cast(instance);
    }

    /**
     * Runs the {@link PreDestroy} methods of every object created, newest first, and forgets them. A failing method is
     * logged and does not stop the others.
     */
    public void close() {
        List<Object> instances;
        synchronized (this) {
            instances = new ArrayList<>(created);
            created.clear();
            shared.clear();
        }
        Collections.reverse(instances);
        for (Object instance : instances) {
            for (Method method : lifecycleMethods(instance.getClass(), PreDestroy.class)) {
                try {
                    method.invoke(instance);
                } catch (InvocationTargetException e) {
                    I18N.error("error.preDestroy", "Error closing {0}", e.getCause(), instance.getClass().getName());
                } catch (Exception e) {
                    I18N.error("error.preDestroy", "Error closing {0}", e, instance.getClass().getName());
                }
            }
        }
    }

    private Class<?> resolve(final Class<?> type, final String env) {
        if (type == AbstractIBusConnection.class) {
            return checkAssignable(type, ConnectionConfig.get(env).getConnectionClass());
        }
        if (type == IBusDirectory.class) {
            return checkAssignable(type, ConnectionConfig.get(env).getDirectoryClass());
        }
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            DefaultBinding binding = type.getAnnotation(DefaultBinding.class);
            if (binding == null) {
                throw new IllegalArgumentException(I18N.translate("error.noBinding",
                        "No default binding for abstract type {0}", type.getName()));
            }
            return checkAssignable(type, binding.value());
        }
        return type;
    }

    private static Class<?> checkAssignable(final Class<?> type, final Class<?> impl) {
        if (!type.isAssignableFrom(impl) || impl.isInterface() || Modifier.isAbstract(impl.getModifiers())) {
            throw new IllegalArgumentException(I18N.translate("error.badBinding",
                    "{0} is not a concrete implementation of {1}", impl.getName(), type.getName()));
        }
        return impl;
    }

    private Object create(final Class<?> impl, final String env) throws IBusConnectionException {
        Constructor<?> constructor = findConstructor(impl);
        Class<?>[] paramTypes = constructor.getParameterTypes();
        Object[] args = new Object[paramTypes.length];
        for (int i = 0; i < args.length; i++) {
            if (paramTypes[i] == ConnectionConfig.class) {
                args[i] = ConnectionConfig.get(env);
            } else if (paramTypes[i] == ObjectLoader.class) {
                args[i] = this;
            } else {
                args[i] = env;
            }
        }

        I18N.trace("Creating {0} for environment {1}", impl.getName(), env);
        Object instance;
        try {
            constructor.setAccessible(true);
            instance = constructor.newInstance(args);
            for (Method method : lifecycleMethods(impl, PostConstruct.class)) {
                method.invoke(instance);
            }
        } catch (InvocationTargetException e) {
            throw failure(impl, e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw failure(impl, e);
        }
        return instance;
    }

    /** The constructor with the most parameters, all of which this loader can fill. */
    private static Constructor<?> findConstructor(final Class<?> impl) {
        Constructor<?> found = null;
        for (Constructor<?> constructor : impl.getDeclaredConstructors()) {
            if (canFill(constructor)
                    && ((found == null) || (constructor.getParameterCount() > found.getParameterCount()))) {
                found = constructor;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException(I18N.translate("error.noConstructor",
                    "{0} has no constructor taking only @Environment String, ConnectionConfig and ObjectLoader parameters",
                    impl.getName()));
        }
        return found;
    }

    private static boolean canFill(final Constructor<?> constructor) {
        Class<?>[] paramTypes = constructor.getParameterTypes();
        Annotation[][] annotations = constructor.getParameterAnnotations();
        for (int i = 0; i < paramTypes.length; i++) {
            boolean isEnv = (paramTypes[i] == String.class)
                    && Arrays.stream(annotations[i]).anyMatch(a -> a instanceof Environment);
            if (!isEnv && (paramTypes[i] != ConnectionConfig.class) && (paramTypes[i] != ObjectLoader.class)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The no-argument methods of a class and its superclasses that carry the annotation, superclass first; a method
     * overridden further down runs once.
     */
    private static List<Method> lifecycleMethods(final Class<?> impl, final Class<? extends Annotation> annotation) {
        List<List<Method>> perClass = new ArrayList<>();
        Set<String> overridden = new HashSet<>();
        for (Class<?> c = impl; (c != null) && (c != Object.class); c = c.getSuperclass()) {
            List<Method> methods = new ArrayList<>();
            for (Method method : c.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.isSynthetic() || (method.getParameterCount() != 0)) {
                    continue;
                }
                boolean isPrivate = Modifier.isPrivate(method.getModifiers());
                if (method.isAnnotationPresent(annotation) && (isPrivate || !overridden.contains(method.getName()))) {
                    method.setAccessible(true);
                    methods.add(method);
                }
                if (!isPrivate) {
                    overridden.add(method.getName());
                }
            }
            perClass.add(0, methods);
        }
        List<Method> all = new ArrayList<>();
        perClass.forEach(all::addAll);
        return all;
    }

    private static IBusConnectionException failure(final Class<?> impl, final Throwable cause) {
        if (cause instanceof IBusConnectionException) {
            return (IBusConnectionException) cause;
        }
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new IBusConnectionException(I18N.translate("error.create", "Error creating {0}: {1}", impl.getName(),
                String.valueOf(cause)), cause);
    }
}
