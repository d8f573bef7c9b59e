/*
 * Stand-in for the ZombieBuddy loader's Exposer, which the loader supplies in the game. It keeps
 * each exposed class under its Lua name, so the stand-in host can hand Lua calls to it.
 */
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registry of the classes that Lua scripts may call, by the name they see. */
public final class Exposer {

    /** Marks a class as meant for Lua under the given name. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface LuaClass {
        String name();
    }

    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();

    private Exposer() {
    }

    /** Makes the class's static methods callable from Lua under {@code name}. */
    public static void exposeClass(Class<?> cls, String name) {
        CLASSES.put(name, cls);
    }

    /** The class exposed under {@code name}, or null. */
    public static Class<?> exposed(String name) {
        return CLASSES.get(name);
    }
}
