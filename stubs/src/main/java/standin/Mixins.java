// Part of the stand-in host, in place of the Mixin runtime, which would rewrite the game's classes:
// it reads the mixin configs that the mods name, indexes each @Inject handler by target class,
// method and @At, and the stand-in game's injection points call the handlers through inject().
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {

    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";

    private record Handler(Method method, Object instance, boolean cancellable) {}

    /** Keyed by "target class#method@at". */
    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();
    /** One instance of each mixin class with instance handlers, kept across loads. */
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private Mixins() {}

    /** Replaces the index with the handlers of every mod's configs: "mixins" plus "client" or "server". */
    public static void load(Dist dist) {
        HANDLERS.clear();
        ClassLoader loader = Mixins.class.getClassLoader();
        for (ModFiles.ModFile file : ModFiles.scan()) {
            for (String config : file.mixinConfigs()) {
                try (InputStream in = loader.getResourceAsStream(config)) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    String pkg = json.get("package").getAsString();
                    for (String list : new String[]{"mixins", dist == Dist.CLIENT ? "client" : "server"}) {
                        JsonArray names = json.has(list) ? json.getAsJsonArray(list) : new JsonArray();
                        for (int i = 0; i < names.size(); i++) register(pkg + "." + names.get(i).getAsString(), loader);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Mixin config " + config + " could not be applied", e);
                }
            }
        }
    }

    private static void register(String className, ClassLoader loader) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        AnnotationNode mixin = find(node.invisibleAnnotations, MIXIN);
        if (mixin == null) mixin = find(node.visibleAnnotations, MIXIN);
        for (Object value : values(mixin, "value")) targets.add(((Type) value).getClassName());
        for (Object value : values(mixin, "targets")) targets.add(((String) value).replace('/', '.'));

        Class<?> mixinClass = Class.forName(className, true, loader);
        Object instance = INSTANCES.get(mixinClass);
        for (MethodNode m : node.methods) {
            // Only @Inject is handled. Other Mixin annotations such as @Redirect, @Overwrite and
            // @Shadow have no effect in this stub.
            AnnotationNode inject = find(m.visibleAnnotations, INJECT);
            if (inject == null) continue;
            Method method = Arrays.stream(mixinClass.getDeclaredMethods())
                    .filter(r -> r.getName().equals(m.name) && Type.getMethodDescriptor(r).equals(m.desc))
                    .findFirst().orElseThrow();
            method.setAccessible(true);
            if (!Modifier.isStatic(method.getModifiers()) && instance == null) {
                // Instance handlers run on one shared instance of a generated subclass of the
                // mixin class. In the Mixin runtime they run with this as the target object
                // instead, so the target's fields are not reachable from them here.
                instance = instantiate(mixinClass);
                INSTANCES.put(mixinClass, instance);
            }
            boolean cancellable = values(inject, "cancellable").contains(Boolean.TRUE);
            for (Object target : values(inject, "method")) {
                // Only the name before the descriptor is kept, so every overload of that name
                // matches. Mixin narrows the match by the descriptor when one is given.
                String name = ((String) target).split("\\(")[0];
                for (Object at : values(inject, "at")) {
                    // Only the @At value is read; target, ordinal and shift are ignored. Handlers
                    // run only where the calling code invokes inject(), not at rewritten points in
                    // the target's bytecode.
                    String point = (String) values((AnnotationNode) at, "value").get(0);
                    for (String cls : targets) {
                        HANDLERS.computeIfAbsent(cls + "#" + name + "@" + point, k -> new ArrayList<>())
                                .add(new Handler(method, Modifier.isStatic(method.getModifiers()) ? null : instance, cancellable));
                    }
                }
            }
        }
    }

    /** Calls the handlers of an injection point with its arguments and a CallbackInfo. */
    public static CallbackInfo inject(String targetClass, String method, String at, Object... args) {
        CallbackInfo result = new CallbackInfo(method, true);
        for (Handler h : HANDLERS.getOrDefault(targetClass + "#" + method + "@" + at, List.of())) {
            CallbackInfo ci = new CallbackInfo(method, h.cancellable());
            Object[] full = Arrays.copyOf(args, args.length + 1);
            full[args.length] = ci;
            try {
                h.method().invoke(h.instance(), full);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (ci.isCancelled()) {
                result.cancel();
                break;
            }
        }
        return result;
    }

    /** An instance of an abstract mixin class: a concrete subclass made at run time. */
    private static Object instantiate(Class<?> mixinClass) throws Exception {
        String superName = Type.getInternalName(mixinClass);
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, superName + "$StandIn", null, superName, null);
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        cw.visitEnd();
        Class<?> impl = MethodHandles.privateLookupIn(mixinClass, MethodHandles.lookup()).defineClass(cw.toByteArray());
        return impl.getDeclaredConstructor().newInstance();
    }

    private static AnnotationNode find(List<AnnotationNode> annotations, String desc) {
        if (annotations == null) return null;
        return annotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    /** An annotation value as a list (arrays come as lists, a single value as a list of one). */
    private static List<Object> values(AnnotationNode annotation, String name) {
        if (annotation == null || annotation.values == null) return List.of();
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) {
                Object v = annotation.values.get(i + 1);
                return v instanceof List<?> list ? new ArrayList<>(list) : List.of(v);
            }
        }
        return List.of();
    }
}
