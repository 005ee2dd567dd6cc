// Stand-in for the Xposed framework, the host program that loads modules into apps on a phone. It
// loads the module that META-INF/xposed/java_init.list names, makes the module's callbacks, runs a
// hooked method through its hooks when the host calls it, and keeps the remote preferences.
package io.github.libxposed.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Framework {
    private static final Map<Method, List<Hook>> HOOKS = new ConcurrentHashMap<>();
    private static volatile Context storage;

    private record Hook(XposedModule module, XposedInterface.Hooker hooker) {}

    private Framework() {}

    /** Where the remote preferences are kept: one preferences file of this context per group. */
    public static void keepPreferencesIn(Context context) {
        storage = context;
    }

    public static SharedPreferences preferences(String group) {
        return storage.getSharedPreferences("remote_" + group, Context.MODE_PRIVATE);
    }

    static void log(String line) {
        System.out.println("[framework] " + line);
    }

    static XposedInterface.HookHandle hook(
            XposedModule module, Executable target, XposedInterface.Hooker hooker) {
        // A constructor given as the target fails the cast to Method here, so this stub hooks only
        // methods, unlike the framework, which hooks constructors as well.
        List<Hook> hooks = HOOKS.computeIfAbsent((Method) target, key -> new CopyOnWriteArrayList<>());
        Hook hook = new Hook(module, hooker);
        hooks.add(hook);
        return () -> hooks.remove(hook);
    }

    /** Starts a process, with no hooks yet, and loads the module that java_init.list names. */
    public static XposedModule load(String process) throws ReflectiveOperationException, IOException {
        HOOKS.clear();
        XposedModule module = (XposedModule) Class.forName(list("java_init.list").get(0))
                .getDeclaredConstructor().newInstance();
        module.onModuleLoaded(() -> process);
        return module;
    }

    /** Tells the module that a package of its scope is loaded in the process. */
    public static void packageReady(XposedModule module, ApplicationInfo application,
            ClassLoader loader, boolean first) throws IOException {
        if (!list("scope.list").contains(application.packageName)) return;
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override public boolean isFirstPackage() { return first; }
            @Override public String getPackageName() { return application.packageName; }
            @Override public ClassLoader getClassLoader() { return loader; }
            @Override public ApplicationInfo getApplicationInfo() { return application; }
        });
    }

    /**
     * Replaces the module by a new instance, which gets what the old one saved and its hooks; an
     * old instance that saves nothing stays.
     */
    public static XposedModule hotReload(XposedModule old, String process)
            throws ReflectiveOperationException {
        XposedModule next = old.getClass().getDeclaredConstructor().newInstance();
        Object[] state = new Object[1];
        boolean handed = old.onHotReloading(new XposedModuleInterface.HotReloadingParam() {
            @Override public Object getSavedInstanceState() { return state[0]; }
            @Override public void setSavedInstanceState(Object saved) { state[0] = saved; }
        });
        if (!handed) return old;
        List<XposedInterface.HookHandle> handles = new ArrayList<>();
        for (List<Hook> hooks : HOOKS.values())
            for (Hook hook : hooks)
                if (hook.module() == old) handles.add(() -> hooks.remove(hook));
        next.onHotReloaded(new XposedModuleInterface.HotReloadedParam() {
            @Override public String getProcessName() { return process; }
            @Override public Object getSavedInstanceState() { return state[0]; }
            @Override public List<XposedInterface.HookHandle> getOldHookHandles() { return handles; }
        });
        return next;
    }

    /**
     * Calls a method as the runtime does once it is hooked: the before callbacks, the original
     * unless one of them set a result, then the after callbacks.
     */
    public static Object call(Method target, Object thisObject, Object... args) throws Throwable {
        List<Hook> hooks = List.copyOf(HOOKS.getOrDefault(target, List.of()));
        XposedInterface.Invocation call = new XposedInterface.Invocation(thisObject, args);
        for (Hook hook : hooks) hook.hooker().before(call);
        if (!call.skipped) {
            Method original = original(target);
            try {
                call.result = original.invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                // When the original throws, the exception leaves here before any after callback
                // runs, unlike the framework, which still runs the after callbacks and lets them
                // see or replace the throwable.
                throw e.getCause();
            }
        }
        for (int index = hooks.size() - 1; index >= 0; index--) hooks.get(index).hooker().after(call);
        return call.result;
    }

    private static Method original(Method target) {
        Method original;
        try {
            original = target.getDeclaringClass().getDeclaredMethod(
                    target.getName() + "$original", target.getParameterTypes());
        } catch (NoSuchMethodException notLoadedByHost) {
            original = target;
        }
        original.setAccessible(true);
        return original;
    }

    /** Where each method of a class that {@link #hostLoader} loaded enters the hooks. */
    public static Object enter(Class<?> owner, String name, String descriptor, Object thisObject,
            Object[] args) throws Throwable {
        for (Method method : owner.getDeclaredMethods())
            if (method.getName().equals(name) && Type.getMethodDescriptor(method).equals(descriptor))
                return call(method, thisObject, args);
        throw new NoSuchMethodError(name + descriptor);
    }

    /**
     * The host app's class loader: it defines the classes of the given package itself, each
     * method moved to name$original behind one that calls {@link #enter}, as a hook trampoline
     * would on a phone.
     */
    public static ClassLoader hostLoader(ClassLoader parent, String hostPackage) {
        return new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(hostPackage + ".")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try (InputStream in = getParent().getResourceAsStream(
                            name.replace('.', '/') + ".class")) {
                        if (in == null) throw new ClassNotFoundException(name);
                        byte[] code = instrument(in.readAllBytes());
                        return defineClass(name, code, 0, code.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
    }

    private static byte[] instrument(byte[] code) {
        ClassReader reader = new ClassReader(code);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            private String owner;

            @Override
            public void visit(int version, int access, String name, String signature,
                    String superName, String[] interfaces) {
                owner = name;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                    String signature, String[] exceptions) {
                int skipped = Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNTHETIC;
                if (name.startsWith("<") || (access & skipped) != 0)
                    return super.visitMethod(access, name, descriptor, signature, exceptions);
                GeneratorAdapter entry = new GeneratorAdapter(super.visitMethod(
                        access, name, descriptor, signature, exceptions), access, name, descriptor);
                entry.visitCode();
                entry.push(Type.getObjectType(owner));
                entry.push(name);
                entry.push(descriptor);
                if ((access & Opcodes.ACC_STATIC) != 0) entry.visitInsn(Opcodes.ACONST_NULL);
                else entry.loadThis();
                entry.loadArgArray();
                entry.invokeStatic(Type.getType(Framework.class), new org.objectweb.asm.commons.Method(
                        "enter", "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;"
                                + "Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;"));
                Type returns = Type.getReturnType(descriptor);
                if (returns.getSort() == Type.VOID) entry.pop();
                else entry.unbox(returns);
                entry.returnValue();
                entry.endMethod();
                int hidden = access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
                return super.visitMethod(hidden, name + "$original", descriptor, signature, exceptions);
            }
        }, 0);
        return writer.toByteArray();
    }

    private static List<String> list(String name) throws IOException {
        try (InputStream in = Framework.class.getClassLoader()
                .getResourceAsStream("META-INF/xposed/" + name)) {
            if (in == null) throw new IOException("No META-INF/xposed/" + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .map(String::trim).filter(line -> !line.isEmpty()).toList();
        }
    }
}
