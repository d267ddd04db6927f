// Stand-in for Mixin's weaving (host stand-in, stubs/): no bytecode is changed. Each host method
// that a mixin targets calls head(...) first; it runs the registered @Inject(at = @At("HEAD"))
// handlers for that class and method with the call's arguments and a real CallbackInfo, and the
// host method returns early when one cancels. Handlers run on one instance of the mixin class.
package net.fabricmc.loader.impl;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MixinHooks {
    private record Handler(Method method, Object owner, boolean cancellable) {}

    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    private MixinHooks() {}

    public static void register(Class<?> mixin) throws Exception {
        Object owner = null;
        for (Method m : mixin.getDeclaredMethods()) {
            Inject inject = m.getAnnotation(Inject.class);
            if (inject == null) continue;
            boolean head = false;
            for (At at : inject.at()) head |= "HEAD".equals(at.value());
            // Other injection points are skipped without a word here, where Mixin would apply
            // them.
            if (!head) continue;
            m.setAccessible(true);
            if (owner == null && !Modifier.isStatic(m.getModifiers())) {
                var ctor = mixin.getDeclaredConstructor();
                ctor.setAccessible(true);
                owner = ctor.newInstance();
            }
            for (String target : targets(mixin)) {
                for (String name : inject.method()) {
                    // The descriptor is dropped, so every overload of a name shares these
                    // handlers; Mixin matches the descriptor given.
                    String plain = name.contains("(") ? name.substring(0, name.indexOf('(')) : name;
                    HANDLERS.computeIfAbsent(target + "#" + plain, k -> new ArrayList<>())
                            .add(new Handler(m, owner, inject.cancellable()));
                }
            }
        }
    }

    /** Runs the HEAD handlers of target#method; true when one of them cancelled the call. */
    public static boolean head(Class<?> target, String method, Object... args) {
        List<Handler> handlers = HANDLERS.get(target.getName() + "#" + method);
        if (handlers == null) return false;
        for (Handler h : handlers) {
            CallbackInfo ci = new CallbackInfo(method, h.cancellable());
            // A handler may take the target's arguments and the CallbackInfo, or the CallbackInfo
            // alone, as Mixin allows.
            Object[] full = new Object[]{ci};
            if (h.method().getParameterCount() > 1) {
                full = new Object[args.length + 1];
                System.arraycopy(args, 0, full, 0, args.length);
                full[args.length] = ci;
            }
            try {
                h.method().invoke(Modifier.isStatic(h.method().getModifiers()) ? null : h.owner(), full);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Mixin handler " + h.method() + " failed", e.getCause() != null ? e.getCause() : e);
            }
            if (ci.isCancelled()) return true;
        }
        return false;
    }

    /** @Mixin is kept only in the class file, so its targets are read with ASM. */
    private static List<String> targets(Class<?> mixin) throws Exception {
        List<String> out = new ArrayList<>();
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            List<AnnotationNode> annotations = node.invisibleAnnotations == null ? List.of() : node.invisibleAnnotations;
            for (AnnotationNode a : annotations) {
                if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || a.values == null) continue;
                for (int i = 0; i < a.values.size(); i += 2) {
                    Object v = a.values.get(i + 1);
                    if (a.values.get(i).equals("value")) for (Object t : (List<?>) v) out.add(((Type) t).getClassName());
                }
            }
        }
        return out;
    }
}
