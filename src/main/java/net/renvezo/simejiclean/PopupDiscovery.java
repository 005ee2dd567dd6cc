/*
 * Resolves reflective handles for two popup paths of the host app, a search popup and a campaign
 * popup, by scanning every DEX class in the installed APK files and then checking each found
 * method and field against an expected shape through the host class loader. load is the entry
 * point. It looks up two layout ids and hashes the APK set into a key. It reuses JSON evidence
 * cached in device-protected preferences when that key matches, so the DEX scan only reruns after
 * the files or layout ids change. Each path succeeds or fails on its own through optional, but at
 * least one must resolve. Evidence is kept as descriptor strings, and executable and type turn it
 * back into live reflection objects.
 */
package net.renvezo.simejiclean;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.util.Base64;
import android.widget.PopupWindow;

import java.io.File;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Finds popup, trigger, and caller contracts from DEX and caches them per APK set. */
final class PopupDiscovery {
    /**
     * Returns bindings with at least one non-null profile, or throws. Classes are loaded through
     * classLoader, so the resulting Method and Field objects match the classes the host runs only
     * if that is the host's own loader.
     */
    static Bindings load(Context context, ClassLoader classLoader, ApplicationInfo application)
            throws Exception {
        Resources resources = context.getResources();
        int searchLayout = resources.getIdentifier(
                "layout_sug_view_container",
                "layout",
                application.packageName);
        int campaignLayout = resources.getIdentifier(
                "dialog_by_operate",
                "layout",
                application.packageName);
        // getIdentifier returns 0 for a missing resource. One zero id is still passed on to the
        // other feature's finder, so only both missing aborts here.
        if (searchLayout == 0 && campaignLayout == 0) {
            throw new IllegalStateException("Popup layouts unavailable");
        }
        // The base APK comes first and the splits follow in the platform's order, and key hashes
        // them in that sequence.
        List<String> sources = new ArrayList<>();
        sources.add(application.sourceDir);
        if (application.splitSourceDirs != null) {
            sources.addAll(Arrays.asList(application.splitSourceDirs));
        }
        String key = key(sources, searchLayout, campaignLayout);
        SharedPreferences cache = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("net.renvezo.simejiclean.discovery", Context.MODE_PRIVATE);
        // A matching key is not enough: the cached evidence must also resolve. A parse error, a
        // missing JSON key, a reflection or linkage failure, or both sections absent all land in
        // the catch, which wipes the cache and falls through to a full scan.
        if (key.equals(cache.getString("key", ""))) {
            try {
                JSONObject saved = new JSONObject(cache.getString("evidence", ""));
                JSONObject search = saved.optJSONObject("search");
                JSONObject campaign = saved.optJSONObject("campaign");
                Bindings bindings = new Bindings(
                                search == null
                                        ? null
                                        : resolve(decode(search), classLoader),
                                campaign == null
                                        ? null
                                        : resolveCampaign(decodeCampaign(campaign), classLoader));
                // A stored empty object parses fine but yields two null profiles, so it is
                // rejected like a corrupt entry.
                if (bindings.search() != null || bindings.campaign() != null) {
                    HookEntry.log("DISCOVERY_CACHE_HIT");
                    return bindings;
                }
                throw new IllegalStateException("Empty popup cache");
            } catch (Exception | LinkageError ignored) {
                cache.edit().clear().apply();
                HookEntry.log("DISCOVERY_CACHE_REJECTED");
            }
        }
        List<DexBackedClassDef> dex = new ArrayList<>();
        for (String source : sources) {
            boolean containsDex;
            // The pattern accepts classes.dex, classes2.dex to classes9.dex, and classes10.dex and
            // up, for example classes12.dex through 1[0-9]+. It rejects classes1.dex. Files
            // without such an entry are not handed to dexlib2.
            try (ZipFile zip = new ZipFile(source)) {
                containsDex = zip.stream().anyMatch(entry ->
                        entry.getName().matches("classes(?:[2-9][0-9]*|1[0-9]+)?\\.dex"));
            }
            if (!containsDex) continue;
            // Classes from every DEX entry of every file are pooled into one list, so a feature's
            // classes may span several files.
            var container = DexFileFactory.loadDexContainer(new File(source), Opcodes.getDefault());
            for (String name : container.getDexEntryNames()) {
                dex.addAll(container.getEntry(name).getDexFile().getClasses());
            }
        }
        DexPopupDiscovery.Evidence evidence = optional(
                "search",
                () -> DexPopupDiscovery.find(dex, searchLayout));
        CampaignPopupDiscovery.Evidence campaign = optional(
                "campaign",
                () -> CampaignPopupDiscovery.find(dex, campaignLayout));
        // Finding evidence and resolving it are separate failure points. Evidence found in DEX
        // that fails the runtime checks also yields null.
        Profile profile = evidence == null
                ? null
                : optional("search", () -> resolve(evidence, classLoader));
        CampaignProfile campaignProfile = campaign == null
                ? null
                : optional(
                        "campaign",
                        () -> resolveCampaign(campaign, classLoader));
        if (profile == null && campaignProfile == null) {
            throw new IllegalStateException("No supported popups");
        }
        // Only sections whose profile resolved are written, so the cache holds only evidence that
        // passed resolve or resolveCampaign at least once. apply writes asynchronously.
        JSONObject saved = new JSONObject();
        if (profile != null) saved.put("search", encode(evidence));
        if (campaignProfile != null) saved.put("campaign", encodeCampaign(campaign));
        cache.edit()
                .putString("key", key)
                .putString("evidence", saved.toString())
                .apply();
        HookEntry.log("DISCOVERY_FOUND search=" + (profile != null)
                + " campaign=" + (campaignProfile != null));
        return new Bindings(profile, campaignProfile);
    }

    /**
     * Swallows any Exception or LinkageError, such as a NoClassDefFoundError while resolving, logs
     * only the feature and the exception's simple name, and returns null. Other Errors still
     * propagate.
     */
    private static <T> T optional(String feature, Callable<T> discovery) {
        try {
            return discovery.call();
        } catch (Exception | LinkageError e) {
            HookEntry.log("POPUP_UNAVAILABLE " + feature
                    + ": " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * The hashed text holds a schema tag, both layout ids and, for each file, its path, size and
     * modification time, plus the name, CRC and uncompressed size of each .dex entry. A change to
     * any of these gives a new key. Raising the schema number invalidates every existing cache
     * when the JSON layout changes. Entries are sorted by name, so zip order does not affect the
     * key.
     */
    private static String key(
            List<String> sources, int searchLayout, int campaignLayout) throws Exception {
        StringBuilder builder = new StringBuilder("schema=2;search=")
                .append(searchLayout).append(";campaign=").append(campaignLayout);
        for (String source : sources) {
            File file = new File(source);
            builder.append('\n').append(source).append(':')
                    .append(file.length()).append(':').append(file.lastModified());
            try (ZipFile zip = new ZipFile(file)) {
                for (ZipEntry entry : zip.stream()
                        .filter(e -> e.getName().endsWith(".dex"))
                        .sorted(Comparator.comparing(ZipEntry::getName))
                        .collect(Collectors.toList())) {
                    builder.append(':').append(entry.getName())
                            .append(':').append(entry.getCrc())
                            .append(':').append(entry.getSize());
                }
            }
        }
        return Base64.encodeToString(
                MessageDigest.getInstance("SHA-256")
                        .digest(builder.toString().getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
    }

    /**
     * The gate must return int and take one interface parameter that the popup class implements.
     * The accessor must be a static no-argument method returning the gate's own class. The closer
     * must take a Class, return void and live in that same class. Any mismatch throws, so load
     * treats the search path as unavailable.
     */
    private static Profile resolve(DexPopupDiscovery.Evidence evidence, ClassLoader classLoader)
            throws Exception {
        Class<?> popup = type(evidence.popup(), classLoader);
        Method gate = (Method) executable(evidence.gate(), classLoader);
        Method closer = (Method) executable(evidence.closer(), classLoader);
        Method accessor = (Method) executable(evidence.accessor(), classLoader);
        if (gate.getReturnType() != int.class
                || gate.getParameterCount() != 1
                || !gate.getParameterTypes()[0].isInterface()
                || !gate.getParameterTypes()[0].isAssignableFrom(popup)) {
            throw new IllegalStateException("Gate contract changed");
        }
        // Only fields the popup class declares itself count; a PopupWindow field inherited from a
        // superclass does not satisfy this.
        boolean window = false;
        for (Field field : popup.getDeclaredFields()) {
            window |= PopupWindow.class.isAssignableFrom(field.getType());
        }
        if (!window
                || !Arrays.equals(closer.getParameterTypes(), new Class<?>[] { Class.class })
                || closer.getReturnType() != void.class
                || !Modifier.isStatic(accessor.getModifiers())
                || accessor.getParameterCount() != 0
                || accessor.getReturnType() != gate.getDeclaringClass()
                || closer.getDeclaringClass() != gate.getDeclaringClass()) {
            throw new IllegalStateException("Popup manager contract changed");
        }
        // A renamed field throws NoSuchFieldException here. The required value 3 is carried into
        // Profile.cancel unchanged.
        Field cancel = gate.getDeclaringClass().getDeclaredField(evidence.cancelField());
        cancel.setAccessible(true);
        if (cancel.getType() != int.class
                || !Modifier.isStatic(cancel.getModifiers())
                || !Modifier.isFinal(cancel.getModifiers())
                || cancel.getInt(null) != 3) {
            throw new IllegalStateException("Native cancellation changed");
        }
        List<Executable> callers = new ArrayList<>();
        for (DexPopupDiscovery.Signature caller : evidence.callers()) {
            callers.add(executable(caller, classLoader));
        }
        // Both an empty caller list and one longer than 32 are rejected.
        if (callers.isEmpty() || callers.size() > 32) {
            throw new IllegalStateException("Caller contract changed");
        }
        return new Profile(
                popup,
                gate,
                closer,
                accessor,
                3,
                List.copyOf(callers));
    }

    /**
     * The filter must be an instance method returning boolean with no parameters, declared on a
     * class that implements DialogInterface.OnCancelListener. The trigger must be an instance int
     * field of that class. A static final int constant on it must equal
     * CampaignPopupDiscovery.KEYBOARD.
     */
    private static CampaignProfile resolveCampaign(
            CampaignPopupDiscovery.Evidence evidence,
            ClassLoader classLoader) throws Exception {
        Method filter = (Method) executable(evidence.filter(), classLoader);
        Class<?> campaign = filter.getDeclaringClass();
        if (filter.getReturnType() != boolean.class
                || filter.getParameterCount() != 0
                || Modifier.isStatic(filter.getModifiers())
                || !DialogInterface.OnCancelListener.class
                        .isAssignableFrom(campaign)) {
            throw new IllegalStateException("Campaign filter contract changed");
        }
        Field trigger = campaign.getDeclaredField(evidence.trigger());
        if (trigger.getType() != int.class || Modifier.isStatic(trigger.getModifiers())) {
            throw new IllegalStateException("Campaign trigger contract changed");
        }
        // Made accessible here because isKeyboardCampaign reads this field later on host instances
        // without any further setup.
        trigger.setAccessible(true);
        Field keyboard = campaign.getDeclaredField(CampaignPopupDiscovery.KEYBOARD_CONSTANT);
        keyboard.setAccessible(true);
        if (keyboard.getType() != int.class
                || !Modifier.isStatic(keyboard.getModifiers())
                || !Modifier.isFinal(keyboard.getModifiers())
                || keyboard.getInt(null) != CampaignPopupDiscovery.KEYBOARD) {
            throw new IllegalStateException("Keyboard campaign trigger changed");
        }
        // Same 1 to 32 bound as the search callers.
        List<Executable> callers = new ArrayList<>();
        for (DexPopupDiscovery.Signature caller : evidence.callers()) {
            callers.add(executable(caller, classLoader));
        }
        if (callers.isEmpty() || callers.size() > 32) {
            throw new IllegalStateException("Campaign caller contract changed");
        }
        return new CampaignProfile(filter, trigger, List.copyOf(callers));
    }

    /**
     * Only declared members are searched, not inherited ones. Overloads are told apart by exact
     * parameter types. The name "<init>" selects a constructor. Only methods are checked for
     * return type, since constructors have none.
     */
    private static Executable executable(
            DexPopupDiscovery.Signature signature, ClassLoader classLoader) throws Exception {
        Class<?> owner = type(signature.owner(), classLoader);
        Class<?>[] parameters = new Class<?>[signature.parameters().size()];
        for (int index = 0; index < parameters.length; index++) {
            parameters[index] = type(signature.parameters().get(index), classLoader);
        }
        Executable result = signature.name().equals("<init>")
                ? owner.getDeclaredConstructor(parameters)
                : owner.getDeclaredMethod(signature.name(), parameters);
        if (result instanceof Method method
                && method.getReturnType() != type(signature.returns(), classLoader)) {
            throw new IllegalStateException("Return type changed");
        }
        result.setAccessible(true);
        return result;
    }

    /**
     * Single-letter primitive descriptors map directly. "Lcom/example/Foo;" loses its L and
     * semicolon to become "com.example.Foo". An array such as "[Lcom/example/Foo;" only has its
     * slashes replaced, which is the form Class.forName takes for arrays. Passing false means no
     * static initializer runs during resolution.
     */
    private static Class<?> type(String descriptor, ClassLoader classLoader)
            throws ClassNotFoundException {
        return switch (descriptor) {
            case "V" -> void.class;
            case "Z" -> boolean.class;
            case "B" -> byte.class;
            case "C" -> char.class;
            case "S" -> short.class;
            case "I" -> int.class;
            case "J" -> long.class;
            case "F" -> float.class;
            case "D" -> double.class;
            default -> Class.forName(
                descriptor.startsWith("L")
                    ? descriptor.substring(1, descriptor.length() - 1).replace('/', '.')
                    : descriptor.replace('/', '.'),
                    false,
                    classLoader);
        };
    }

    /**
     * The keys written here must match the ones the JSONObject overload below reads. There, a
     * missing key throws JSONException, which load turns into a cache rejection.
     */
    private static JSONObject signature(DexPopupDiscovery.Signature value) throws JSONException {
        return new JSONObject()
                .put("owner", value.owner())
                .put("name", value.name())
                .put("parameters", new JSONArray(value.parameters()))
                .put("returns", value.returns());
    }

    private static DexPopupDiscovery.Signature signature(JSONObject value) throws JSONException {
        List<String> parameters = new ArrayList<>();
        JSONArray array = value.getJSONArray("parameters");
        for (int index = 0; index < array.length(); index++) {
            parameters.add(array.getString(index));
        }
        return new DexPopupDiscovery.Signature(
                value.getString("owner"),
                value.getString("name"),
                List.copyOf(parameters),
                value.getString("returns"));
    }

    /**
     * Field names must stay in step with decode. Changing them without raising the schema tag in
     * key makes old caches fail to decode and get discarded.
     */
    private static JSONObject encode(DexPopupDiscovery.Evidence evidence) throws JSONException {
        JSONArray callers = new JSONArray();
        for (DexPopupDiscovery.Signature caller : evidence.callers()) {
            callers.put(signature(caller));
        }
        return new JSONObject()
                .put("popup", evidence.popup())
                .put("gate", signature(evidence.gate()))
                .put("cancel", evidence.cancelField())
                .put("closer", signature(evidence.closer()))
                .put("accessor", signature(evidence.accessor()))
                .put("callers", callers);
    }

    private static DexPopupDiscovery.Evidence decode(JSONObject value) throws JSONException {
        List<DexPopupDiscovery.Signature> callers = new ArrayList<>();
        JSONArray array = value.getJSONArray("callers");
        for (int index = 0; index < array.length(); index++) {
            callers.add(signature(array.getJSONObject(index)));
        }
        return new DexPopupDiscovery.Evidence(
                value.getString("popup"),
                signature(value.getJSONObject("gate")),
                value.getString("cancel"),
                signature(value.getJSONObject("closer")),
                signature(value.getJSONObject("accessor")),
                List.copyOf(callers));
    }

    /**
     * Mirrors encode for the campaign path. decodeCampaign reads the same three keys.
     */
    private static JSONObject encodeCampaign(
            CampaignPopupDiscovery.Evidence evidence) throws JSONException {
        JSONArray callers = new JSONArray();
        for (DexPopupDiscovery.Signature caller : evidence.callers()) {
            callers.put(signature(caller));
        }
        return new JSONObject()
                .put("filter", signature(evidence.filter()))
                .put("trigger", evidence.trigger())
                .put("callers", callers);
    }

    private static CampaignPopupDiscovery.Evidence decodeCampaign(
            JSONObject value) throws JSONException {
        JSONArray array = value.getJSONArray("callers");
        List<DexPopupDiscovery.Signature> callers = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            callers.add(signature(array.getJSONObject(index)));
        }
        return new CampaignPopupDiscovery.Evidence(
                signature(value.getJSONObject("filter")),
                value.getString("trigger"),
                List.copyOf(callers));
    }

    private PopupDiscovery() {}

    /**
     * Either profile may be null, but load never returns both null.
     */
    record Bindings(Profile search, CampaignProfile campaign) {}

    /**
     * cancel is always 3, because resolve only builds a Profile after reading that value from the
     * host's static final field.
     */
    record Profile(
            Class<?> popup,
            Method gate,
            Method closer,
            Method accessor,
            int cancel,
            List<Executable> callers) {}

    record CampaignProfile(
            Method filter,
            Field trigger,
            List<Executable> callers) {
        /**
         * Requires the exact class, so a subclass instance returns false. A null instance returns
         * false without touching the field. The read relies on setAccessible having been called in
         * resolveCampaign.
         */
        boolean isKeyboardCampaign(Object instance) throws IllegalAccessException {
            return instance != null
                    && filter.getDeclaringClass() == instance.getClass()
                    && trigger.getInt(instance) == CampaignPopupDiscovery.KEYBOARD;
        }
    }
}
