/*
 * Loads the real bundle implementation from the jars in the application's lib/ext folder and
 * serves it as both the configuring and the running service. Both factory methods share one proxy
 * that is built lazily. The first call builds a class loader over those jars, parented to this
 * class's loader. It then constructs BundleMain reflectively with the context and wraps it so
 * every call runs under the bundle's loader. Later calls return that same proxy, whatever context
 * they pass.
 */
package com.jetbrains.bundle.bootstrap;

import com.jetbrains.launcher.ApplicationFacadeAdapter2;
import com.jetbrains.launcher.ConfiguringService;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.contexts.ApplicationContext;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Bundle extends ApplicationFacadeAdapter2 {
  private final EntryPointProvider myEntryPointProvider = new EntryPointProvider();

  @NotNull
  @Override
  public ConfiguringService createConfiguringService(@NotNull final ApplicationContext context) {
    return (ConfiguringService)myEntryPointProvider.getBundleEntryPoint(context);
  }

  @NotNull
  @Override
  public RunningService createRunningService(@NotNull final ApplicationContext context) {
    // The cast works because the proxy implements both interfaces, so running and configuring
    // calls reach one implementation instance.
    return (RunningService)myEntryPointProvider.getBundleEntryPoint(context);
  }

  private class EntryPointProvider {
    /**
     * The field is volatile so the unlocked null check sees a fully built proxy published by
     * another thread. Once it is set, the context passed to later calls is ignored.
     */
    private volatile Object delegate;
    private final Object monitor = new Object();

    private Object getBundleEntryPoint(@NotNull ApplicationContext ctx) {
      if (delegate == null) {
        synchronized (monitor) {
          if (delegate == null) {
            // The path is appHome/lib/ext, and only jars directly inside it are used, not those in
            // subfolders.
            URLClassLoader extraBundleClassLoader = getClassLoader(new File[] {ctx.getAppFiles().getBaseFiles().getAppHome().toPath()
              .resolve("lib").resolve("ext").toFile()}, Bundle.class.getClassLoader());
            final Object bundleImpl;
            try {
              bundleImpl = Class.forName("com.jetbrains.bundle.BundleMain", true, extraBundleClassLoader)
                .getConstructor(ApplicationContext.class).newInstance(ctx);
            }
            catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException e) {
              throw new RuntimeException("Can not initialize Bundle", e);
            }
            catch (InvocationTargetException e) {
              // The reflective wrapper is unwrapped so the reported cause is the exception
              // BundleMain's constructor itself threw.
              throw new RuntimeException("Can not initialize Bundle", e.getCause() != null ? e.getCause() : e);
            }

            // Each call is forwarded with the bundle's class loader set as the thread context class loader
            delegate = Proxy.newProxyInstance(extraBundleClassLoader, new Class[] {ConfiguringService.class, RunningService.class},
                                              new InvocationHandler() {
                                                @Override
                                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                                  // The caller's context loader is saved so the
                                                  // finally block can restore it, even when the
                                                  // forwarded call throws.
                                                  ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                                                  try {
                                                    Thread.currentThread().setContextClassLoader(bundleImpl.getClass().getClassLoader());
                                                    return method.invoke(bundleImpl, args);
                                                  }
                                                  catch (InvocationTargetException e) {
                                                    // Rethrowing the target's own exception lets callers
                                                    // see the same exception as a direct call would
                                                    // raise.
                                                    throw e.getCause() != null ? e.getCause() : e;
                                                  }
                                                  finally {
                                                    Thread.currentThread().setContextClassLoader(classLoader);
                                                  }
                                                }
                                              });
          }
        }
      }
      return delegate;
    }
  }

  @NotNull
  public static URLClassLoader getClassLoader(@NotNull File[] libDir, ClassLoader parent) {
    List<File> files = new ArrayList<>();

    for (File dir: libDir) {
      // listFiles returns null when the folder is missing or unreadable. That folder is then
      // skipped, and the loader may end up holding no URLs at all.
      File[] lfiles = dir.listFiles((FileFilter)pathname -> pathname.isFile() && pathname.getName().endsWith(".jar"));
      if (lfiles != null) {
        files.addAll(Arrays.asList(lfiles));
      }
    }

    URL[] urls = new URL[files.size()];
    int i = 0;
    for (File file : files) {
      try {
        urls[i] = file.toURI().toURL();
        // The index only advances after a successful conversion, and any failure aborts the whole
        // method.
        i++;
      }
      catch (MalformedURLException e) {
        throw new RuntimeException("Can not initialize Bundle's class loader", e);
      }
    }

    // URLClassLoader asks the parent first, so classes the parent can see win over copies in the
    // extension jars.
    return new URLClassLoader(urls, parent);
  }
}
