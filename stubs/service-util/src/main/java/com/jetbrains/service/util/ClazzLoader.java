/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calls a method of a class that lives in the jars of a service's lib folders.
 */
public final class ClazzLoader {
    private ClazzLoader() {
    }

    @Nullable
    public static Object callMethod(@NotNull File[] libDirs, @NotNull String className, @NotNull String methodName,
                                    @NotNull Class<?>[] parameterTypes, @NotNull Object[] arguments) throws NoSuchMethodException {
        return callMethod(libDirs, className, methodName, parameterTypes, arguments, null);
    }

    /**
     * Loads the class from the jars of the given folders (the class loader's parent is {@code parent}, or the loader of this
     * class when null) and calls the method: a static one directly, otherwise on an instance made with the no-argument
     * constructor. The class loader is the thread's context class loader during the call.
     *
     * @throws NoSuchMethodException if the class has no such public method
     * @throws StatusException on any other failure
     */
    @Nullable
    public static Object callMethod(@NotNull File[] libDirs, @NotNull String className, @NotNull String methodName,
                                    @NotNull Class<?>[] parameterTypes, @NotNull Object[] arguments,
                                    @Nullable ClassLoader parent) throws NoSuchMethodException {
        ClassLoader loader = new URLClassLoader(getJarUrls(libDirs), parent != null ? parent : ClazzLoader.class.getClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class<?> clazz = Class.forName(className, true, loader);
            Method method = clazz.getMethod(methodName, parameterTypes);
            Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
            return method.invoke(target, arguments);
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw new StatusException(String.format("%s.%s failed: %s", className, methodName, e.getCause()), e.getCause());
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new StatusException(String.format("Can not call %s.%s: %s", className, methodName, e), e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @NotNull
    private static URL[] getJarUrls(@NotNull File[] libDirs) {
        List<URL> urls = new ArrayList<>();
        for (File libDir : libDirs) {
            File[] jars = libDir.listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars != null) {
                for (File jar : jars) {
                    try {
                        urls.add(jar.toURI().toURL());
                    } catch (MalformedURLException e) {
                        throw new StatusException("Bad jar path " + jar, e);
                    }
                }
            }
        }
        return urls.toArray(new URL[0]);
    }
}
