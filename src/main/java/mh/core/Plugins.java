/*
 * Loads plugin dex files from the libs folder under Kernel.luaDir() and creates objects from them.
 * loader copies the dex into app-private storage, builds a DexClassLoader for each name and
 * native-library directory pair, and caches it. create resolves a class through that loader and
 * casts a new instance to the requested type.
 */
package mh.core;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class Plugins {
    /**
     * Keyed by name and native directory, and guarded by the class lock that the synchronized
     * loader holds.
     */
    private static final Map<String, ClassLoader> LOADERS = new HashMap<String, ClassLoader>();

    private Plugins() {}

    static synchronized ClassLoader loader(String name, String nativeDir) throws IOException {
        final String key = name + "|" + nativeDir;
        final ClassLoader cached = LOADERS.get(key);
        if (cached != null) return cached;
        final File source = new File(Kernel.luaDir(), "libs/" + name + ".dex");
        if (!source.isFile()) {
            throw new IOException("缺少组件 libs/" + name + ".dex，请重新安装");
        }
        final Context context = Kernel.context();
        final File target = context.getDir("plugins", Context.MODE_PRIVATE);
        // The copy's name encodes the source size and modification time in seconds. For example,
        // name x, 1234 bytes, modified at 5000 ms gives x-1234-5.dex, so a changed source produces
        // a fresh copy.
        final File current = new File(target, name + "-" + source.length() + "-" + (source.lastModified() / 1000L) + ".dex");
        if (!current.isFile() || current.length() != source.length()) {
            final File[] old = target.listFiles();
            if (old != null) for (File file : old) {
                if (file.getName().startsWith(name + "-")) file.delete();
            }
            Files.copyFile(source, current);
            // Recent Android versions refuse to load writable dex files dynamically.
            current.setReadOnly();
        }
        final File optimized = context.getDir("plugins_opt", Context.MODE_PRIVATE);
        final ClassLoader loader = new DexClassLoader(current.getAbsolutePath(), optimized.getAbsolutePath(), nativeDir, Plugins.class.getClassLoader());
        LOADERS.put(key, loader);
        return loader;
    }

    static <T> T create(String name, String className, Class<T> type, String nativeDir) throws Exception {
        // The class is initialized on load, and cast throws ClassCastException if the created
        // object is not a T.
        final Class<?> pluginClass = Class.forName(className, true, loader(name, nativeDir));
        return type.cast(pluginClass.getDeclaredConstructor().newInstance());
    }
}
