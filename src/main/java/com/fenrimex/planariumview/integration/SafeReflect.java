/*
 * Finds a public method by name and parameter types alone, whatever its return type, and binds it
 * once as a method handle. find walks the owner class, its superclasses and its interfaces
 * breadth-first. For each public type, read parses that type's class file with ASM and returns the
 * first method whose descriptor starts with the wanted parameter list. That full descriptor
 * becomes a MethodType for a public lookup, and the resulting Call hides whether a receiver must
 * be passed.
 */
package com.fenrimex.planariumview.integration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Liaison optionnelle légère : ASM lit le fichier de classe pour trouver la méthode publique recherchée
 * d'après ses paramètres, puis java.lang.invoke la lie une fois.
 */
public final class SafeReflect {

    private SafeReflect() {}

    /** Appel d’une méthode trouvée par descripteur JVM. */
    public static final class Call {
        /**
         * Fixed arity makes a varargs target take its array argument exactly as passed, instead of
         * collecting trailing arguments into a new array.
         */
        private final MethodHandle handle;
        private final boolean isStatic;

        private Call(MethodHandle handle, boolean isStatic) {
            this.handle = handle.asFixedArity();
            this.isStatic = isStatic;
        }

        /**
         * For instance methods, target is put in front as the receiver, so args {a, b} become
         * {target, a, b}. For static methods, target is ignored. Any Throwable from the call is
         * wrapped, including a wrong argument count or type.
         */
        public Object invoke(Object target, Object... args) throws InvocationTargetException {
            try {
                if (isStatic) return handle.invokeWithArguments(args);
                Object[] all = new Object[args.length + 1];
                all[0] = target;
                System.arraycopy(args, 0, all, 1, args.length);
                return handle.invokeWithArguments(all);
            } catch (Throwable e) {
                throw new InvocationTargetException(e);
            }
        }
    }

    /**
     * The search prefix is the parameter list in JVM form, e.g. (int.class, String.class) gives
     * "(ILjava/lang/String;)". The closing ')' stops a method with extra parameters from matching.
     * The return type is left open.
     */
    public static Call find(Class<?> owner, String name, Class<?>... params)
            throws ReflectiveOperationException {
        StringBuilder wanted = new StringBuilder("(");
        for (Class<?> param : params) wanted.append(Type.getDescriptor(param));
        String prefix = wanted.append(')').toString();

        Deque<Class<?>> queue = new ArrayDeque<>();
        Set<Class<?>> seen = new HashSet<>();
        queue.add(owner);
        while (!queue.isEmpty()) {
            Class<?> type = queue.poll();
            // An interface reached through several parents is visited only once.
            if (!seen.add(type)) continue;
            // Non-public types are not searched, because a public lookup can only reach members of
            // public classes.
            Found found = Modifier.isPublic(type.getModifiers()) ? read(type, name, prefix) : null;
            if (found != null) {
                // Bootstrap classes have a null loader, so the system loader resolves the
                // descriptor's types instead.
                ClassLoader loader = owner.getClassLoader() != null
                        ? owner.getClassLoader()
                        : ClassLoader.getSystemClassLoader();
                MethodType methodType = MethodType.fromMethodDescriptorString(found.descriptor, loader);
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                return found.isStatic
                        ? new Call(lookup.findStatic(type, name, methodType), true)
                        : new Call(lookup.findVirtual(type, name, methodType), false);
            }
            if (type.getSuperclass() != null) queue.add(type.getSuperclass());
            for (Class<?> parent : type.getInterfaces()) queue.add(parent);
        }
        // Reached when no public type in the hierarchy declares a match. The message carries the
        // parameter prefix that was searched.
        throw new NoSuchMethodException(owner.getName() + "." + name + prefix);
    }

    private record Found(String descriptor, boolean isStatic) {}

    /**
     * Returns null when the class file resource is missing or no method matches, which lets find
     * move on to the parents. Synthetic and non-public methods never match.
     */
    private static Found read(Class<?> type, String name, String prefix) throws ReflectiveOperationException {
        String path = type.getName().replace('.', '/') + ".class";
        ClassLoader loader = type.getClassLoader();
        try (InputStream in = loader != null
                ? loader.getResourceAsStream(path)
                : ClassLoader.getSystemResourceAsStream(path)) {
            if (in == null) return null;
            // A one-element array lets the anonymous visitor hand its match back out.
            Found[] result = new Found[1];
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(
                        int access, String methodName, String descriptor, String signature, String[] exceptions) {
                    if (result[0] == null && methodName.equals(name) && descriptor.startsWith(prefix)
                            && (access & Opcodes.ACC_PUBLIC) != 0
                            && (access & Opcodes.ACC_SYNTHETIC) == 0) {
                        result[0] = new Found(descriptor, (access & Opcodes.ACC_STATIC) != 0);
                    }
                    // Returning null means no method body is visited.
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return result[0];
        } catch (IOException e) {
            throw new ReflectiveOperationException("Lecture de " + path + " impossible", e);
        }
    }
}
