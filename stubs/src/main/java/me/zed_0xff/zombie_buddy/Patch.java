/*
 * Stand-in for the ZombieBuddy loader's Patch annotation, which the loader supplies in the game.
 * A class carrying it names the game method whose entry and exit its annotated methods hook.
 */
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the game method, by class and method name, that the annotated class hooks. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Patch {
    String className();

    String methodName();

    /** A static method run before the hooked method's body. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnEnter {
    }

    /** A static method run after the hooked method's body. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnExit {
    }
}
