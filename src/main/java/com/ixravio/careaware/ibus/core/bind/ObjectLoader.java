package com.ixravio.careaware.ibus.core.bind;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConnection;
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
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Creates the iBus objects of an environment (connection, directory, file system) and runs their life cycle.
 * <p>
 * {@link AbstractIBusConnection} resolves to the environment's {@link ConnectionConfig#getConnectionClass()},
 * {@link IBusDirectory} to its {@link ConnectionConfig#getDirectoryClass()}, another abstract type to its
 * {@link DefaultBinding}. A class marked {@code @SharedInstance("environment")} is created once per environment, through
 * its constructor, whose parameters are the {@code @Environment} string, the {@link ConnectionConfig} or this loader;
 * then its {@link PostConstruct} methods run. {@link #close()} runs the {@link PreDestroy} methods of all it created.
 */
public class ObjectLoader {
    private static final I18N I18N = I18NFactory.createI18N(ObjectLoader.class);

    private final Map<List<Object>, Object> shared = new HashMap<>();
    private final List<Object> created = new ArrayList<>();

    /**
     * Gets the object of the type for the environment.
     *
     * @throws IBusConnectionException if creating it fails
     */
    public synchronized <T> T getInstance(Class<T> type, String env) throws IBusConnectionException {
        Class<?> impl = type == AbstractIBusConnection.class ? ConnectionConfig.get(env).getConnectionClass()
            : type == IBusDirectory.class ? ConnectionConfig.get(env).getDirectoryClass()
            : Modifier.isAbstract(type.getModifiers()) ? type.getAnnotation(DefaultBinding.class).value() : type;
        SharedInstance sharing = impl.getAnnotation(SharedInstance.class);
        List<Object> key = Arrays.asList(impl, env);
        if (sharing != null && "environment".equals(sharing.value()) && shared.containsKey(key)) {
            return type.cast(shared.get(key));
        }
        Object instance = create(impl, env);
        if (sharing != null && "environment".equals(sharing.value())) {
            shared.put(key, instance);
        }
        created.add(instance);
        return type.cast(instance);
    }

    /** Runs the {@link PreDestroy} methods of every object created, newest first, and forgets them. */
    public void close() {
        List<Object> instances;
        synchronized (this) {
            instances = new ArrayList<>(created);
            created.clear();
            shared.clear();
        }
        Collections.reverse(instances);
        for (Object instance : instances) {
            try {
                invoke(instance, PreDestroy.class);
            } catch (Exception e) {
                I18N.error("error.preDestroy", "Error closing {0}", e, instance);
            }
        }
    }

    private Object create(Class<?> impl, String env) throws IBusConnectionException {
        try {
            Constructor<?> constructor = impl.getDeclaredConstructors()[0];
            Object[] args = new Object[constructor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> param = constructor.getParameterTypes()[i];
                args[i] = param == ConnectionConfig.class ? ConnectionConfig.get(env) : param == ObjectLoader.class ? this : env;
            }
            constructor.setAccessible(true);
            Object instance = constructor.newInstance(args);
            invoke(instance, PostConstruct.class);
            return instance;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IBusConnectionException) {
                throw (IBusConnectionException) e.getCause();
            }
            throw new IBusConnectionException(I18N.translate("error.create", "Error creating {0}", impl.getName()), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IBusConnectionException(I18N.translate("error.create", "Error creating {0}", impl.getName()), e);
        }
    }

    /** Runs the instance's methods that carry the annotation, superclass first. */
    private static void invoke(Object instance, Class<? extends Annotation> annotation) throws ReflectiveOperationException {
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = instance.getClass(); c != Object.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        for (Class<?> c : classes) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation)) {
                    method.setAccessible(true);
                    method.invoke(instance);
                }
            }
        }
    }
}
