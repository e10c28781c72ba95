// Stand-in for Fabric Loader: loads the game and mod through itself, weaving in the mixins that fabric.mod.json
// names (@Inject before the returns only), runs the client entrypoints, then starts the game.
package net.fabricmc.loader;

import com.google.gson.*;
import java.io.*;
import java.util.*;
import net.fabricmc.api.ClientModInitializer;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.*;

import static org.objectweb.asm.Opcodes.*;

public class Launcher extends ClassLoader {
    private final Map<String, ClassNode> mixins = new HashMap<>();

    private Launcher() {
        super(Launcher.class.getClassLoader());
    }

    public static void main(String[] args) throws Exception {
        Launcher loader = new Launcher();
        JsonObject mod = loader.json("fabric.mod.json");
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            JsonObject json = loader.json(config.getAsString());
            String pkg = json.get("package").getAsString().replace('.', '/') + "/";
            for (JsonElement name : json.getAsJsonArray("mixins")) {
                ClassNode mixin = loader.node(pkg + name.getAsString());
                Type target = (Type) ((List<?>) mixin.invisibleAnnotations.get(0).values.get(1)).get(0);
                loader.mixins.put(target.getInternalName(), mixin);
            }
        }
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            Object init = loader.loadClass(entry.getAsString()).getDeclaredConstructor().newInstance();
            ((ClientModInitializer) init).onInitializeClient();
        }
        loader.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private JsonObject json(String name) {
        return new JsonParser().parse(new InputStreamReader(getResourceAsStream(name))).getAsJsonObject();
    }

    private ClassNode node(String name) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = getResourceAsStream(name + ".class")) {
            new ClassReader(in).accept(node, 0);
        }
        return node;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> loaded = findLoadedClass(name);
        if (loaded != null) return loaded;
        if (name.matches("(java|javax|jdk|sun|io\\.netty|net\\.fabricmc)\\..*")) return super.loadClass(name, resolve);
        try {
            ClassNode node = node(name.replace('.', '/'));
            ClassNode mixin = mixins.get(node.name);
            if (mixin != null) weave(node, mixin);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            byte[] bytes = writer.toByteArray();
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private static void weave(ClassNode target, ClassNode mixin) {
        for (MethodNode method : mixin.methods) {
            if (method.visibleAnnotations == null) continue;
            List<?> names = (List<?>) method.visibleAnnotations.get(0).values.get(1);
            MethodNode copy = new MethodNode(method.access, method.name, method.desc, method.signature, null);
            method.accept(new MethodRemapper(copy, new SimpleRemapper(mixin.name, target.name)));
            for (MethodNode into : target.methods) {
                if (!names.contains(into.name)) continue;
                for (AbstractInsnNode insn : into.instructions.toArray()) {
                    // Only plain RETURN opcodes are matched and the @At value is never read,
                    // whereas Mixin places the injection where @At names.
                    if (insn.getOpcode() != RETURN) continue;
                    InsnList call = new InsnList();
                    call.add(new VarInsnNode(ALOAD, 0));
                    // Null goes where Mixin passes a CallbackInfo object, so an injected method
                    // must not use its callback argument here.
                    call.add(new InsnNode(ACONST_NULL));
                    call.add(new MethodInsnNode(INVOKEVIRTUAL, target.name, copy.name, copy.desc));
                    into.instructions.insertBefore(insn, call);
                }
            }
            target.methods.add(copy);
        }
    }
}
