/*
 * Creates extra fighter-wing specs that copy a source wing but carry a different fighter count. It
 * registers them in the game's wing registry under a key built from the source id and the count,
 * and removes them once no variant uses them. ensure picks the key form and hands off to
 * ensureUnder, which reuses a registered key or builds a copy with copyOf and registers it through
 * a method handle, recording the key in CREATED. retain and release track which variants hold each
 * key in USERS, and the last release calls reclaim, which removes only keys listed in CREATED.
 * reviveFromVariants rebuilds keys found on loaded variants whose specs are no longer registered.
 */
package com.melvarix.stardock.cargohangar;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.melvarix.stardock.support.HullmodLog;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds fighter-wing specs with a chosen fighter count under keys of the form KEY_PREFIX + source + "_"
 * + N + KEY_SUFFIX. It registers them through a registry class looked up by name, counts the
 * variants that use each key, and removes a key only if this class created it.
 */
public final class VirtualWingSpecs {

    /**
     * Registry class and member names resolved at runtime: REGISTER_METHOD is looked up as a
     * static (String, spec) method and REGISTRY_FIELD as a static Map field of that class.
     */
    private static final String REGISTRY_FQCN = "com.fs.starfarer.loading.K";
    private static final String REGISTER_METHOD = "o00000";
    private static final String REGISTRY_FIELD = "o00000";
    // 非自带或不满编时给现造联队的 OP，让它装不上
    private static final float UNINSTALLABLE_OP = 1000f;
    // 本插件现造联队键的前缀
    private static final String KEY_PREFIX = "star_dock_vk_";
    // 键名后缀
    private static final String KEY_SUFFIX = "_wing";
    // 现造联队额外加的隐藏标签
    private static final String[] HIDE_TAGS = {"no_drop", "no_sell", "restricted", "hide_in_codex"};

    private static MethodHandle registerHandle;   // K.o00000(String, spec) 注册方法
    private static MethodHandle mapHandle;        // K.o00000 那张注册表 map 的 getter，回收时从里面摘键
    private static Class<?> registryClass;
    /**
     * Implementation class of the last copied spec; it decides whether the cached register handle
     * can be reused and which class loader registryClass uses.
     */
    private static Class<?> specImpl;
    /**
     * These flags are set after the first failed lookup, so later calls return null without
     * retrying or warning again.
     */
    private static boolean registerUnavailable;
    private static boolean mapUnavailable;

    // key -> 挂着它的变体
    private static final Map<String, Set<ShipVariantAPI>> USERS = new HashMap<>();

    /**
     * Keys already warned about; warnOnce logs each non-null key once, while a null key is logged
     * every time.
     */
    private static final Set<String> WARNED = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * Source ids whose coexistence message has been logged, so ensure reports each source once.
     */
    private static final Set<String> COEXIST_LOGGED = Collections.synchronizedSet(new LinkedHashSet<String>());
    // 本插件现造过的 key，只有这里面的才会从注册表里摘
    private static final Set<String> CREATED = Collections.synchronizedSet(new LinkedHashSet<String>());

    private VirtualWingSpecs() {
    }

    /**
     * Returns null for an empty id or a missing source spec. The key uses the trimmed id unless a
     * wing with that trimmed id also exists: source "foo_wing" with 4 fighters gives
     * star_dock_vk_foo_4_wing when no "foo" wing exists, and star_dock_vk_foo_wing_4_wing when one
     * does.
     */
    public static FighterWingSpecAPI ensure(String sourceWingId, int numFighters, boolean asBuiltIn) {
        if (sourceWingId == null || sourceWingId.isEmpty()) {
            return null;
        }

        // 去掉 "_wing" 的同名联队也存在时，按原样源 id 拼键
        String canonical = canonicalSourceOf(sourceWingId);
        // An id without the suffix trims to itself, so the lookup is skipped and canonicalExists
        // stays false.
        boolean canonicalExists = !canonical.equals(sourceWingId) && specOrNull(canonical) != null;
        String used = sourceForKey(canonicalExists, sourceWingId);
        if (canonicalExists && COEXIST_LOGGED.add(sourceWingId)) {
            HullmodLog.of(VirtualWingSpecs.class).info(
                    "货舰改机库：" + sourceWingId + " 与 " + canonical + " 两支联队并存，这一型按**原样源 id** 拼键"
                            + "（键=" + keyFor(used, numFighters) + "）");
        }
        return ensureUnder(keyFor(used, numFighters), sourceWingId, numFighters, asBuiltIn);
    }

    /**
     * 在给定键下按源联队造一份指定架数的联队；造不出或注册不上就回源 spec。
     */
    public static FighterWingSpecAPI ensureUnder(String key, String sourceWingId, int numFighters, boolean asBuiltIn) {
        FighterWingSpecAPI source = specOrNull(sourceWingId);
        if (source == null) {
            return null;
        }
        try {
            // A zero or negative count gives back the unmodified source instead of an empty wing.
            if (numFighters <= 0) {
                return source;
            }
            // With a 3-fighter source, a count of 3 or 5 is full strength and 2 is not.
            boolean fullStrength = numFighters >= source.getNumFighters();
            // A spec already registered under the key is returned as is, whatever its count, so
            // repeated calls register nothing new.
            FighterWingSpecAPI hit = specOrNull(key);
            if (hit != null) {
                return hit;
            }
            // 只有自带且满编时沿用源 OP
            float op = asBuiltIn && fullStrength ? source.getOpCost(null) : UNINSTALLABLE_OP;
            // copyOf returns null when the source class's no-argument constructor produces
            // something that is not a wing spec.
            FighterWingSpecAPI made = copyOf(source, key, numFighters, op);
            if (made == null) {
                return source;
            }
            if (!register(key, made)) {
                return source;
            }
            HullmodLog.of(VirtualWingSpecs.class).info(
                    "货舰改机库：现造预定联队 " + key + "（源=" + sourceWingId + "，架数=" + numFighters
                            + "，op=" + (int) op + "）");
            return made;
        } catch (Throwable t) {
            // Any throw, including from the reflective constructor, falls back to the source; the
            // warning key combines source and count, so each pair is logged once.
            warnOnce("造不出预定联队（" + sourceWingId + " × " + numFighters + " 架），那块机库按满编处理",
                    sourceWingId + "_" + numFighters, t);
            return source;
        }
    }

    /**
     * Builds the key from the trimmed source whether or not a wing with that trimmed id exists.
     */
    public static String keyOf(String sourceWingId, int numFighters) {
        return keyFor(sourceForKey(false, sourceWingId), numFighters);
    }

    /**
     * Source "foo" and 6 fighters give "star_dock_vk_foo_6_wing".
     */
    private static String keyFor(String source, int numFighters) {
        return KEY_PREFIX + source + "_" + numFighters + KEY_SUFFIX;
    }

    /** 去掉源 id 的 "_wing" 后缀；只剩后缀本身时不裁。 */
    public static String canonicalSourceOf(String source) {
        if (source == null || source.isEmpty()) return source;
        if (!source.endsWith(KEY_SUFFIX)) return source;
        String trimmed = source.substring(0, source.length() - KEY_SUFFIX.length());
        return trimmed.isEmpty() ? source : trimmed;
    }

    /** 拼键用的源名：同名联队并存时用原样源，否则用去后缀的源。 */
    public static String sourceForKey(boolean canonicalExists, String source) {
        if (source == null || source.isEmpty()) return source;
        return canonicalExists ? source : canonicalSourceOf(source);
    }

    /** 从键里拆出源 id（{@code KEY_PREFIX + src + _ + N + _wing}）。非本插件键 / 拆不动 → null。 */
    public static String sourceOfKey(String key) {
        // For "star_dock_vk_foo_bar_6_wing" the split point is the '_' before 6, so the result is
        // "foo_bar"; underscores inside the source survive because the split uses the last one.
        int cut = fighterStart(key);
        if (cut < 0) {
            return null;
        }
        return key.substring(KEY_PREFIX.length(), cut);
    }

    /** 从键里拆出架数（{@code KEY_PREFIX + src + _ + N + _wing}）。非本插件键 / 拆不动 → {@code -1}。 */
    public static int fightersOfKey(String key) {
        int cut = fighterStart(key);
        if (cut < 0) {
            return -1;
        }
        // cut 指向 N 前面那个 '_'
        int end = cut + 1;
        while (end < key.length() && Character.isDigit(key.charAt(end))) {
            end++;
        }
        try {
            return Integer.parseInt(key.substring(cut + 1, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 源名 → 候选源联队 id（原文，以及不以 {@code _wing} 结尾时再加一个带后缀的）；空源出空数组。 */
    public static String[] sourceCandidates(String source) {
        if (source == null || source.isEmpty()) return new String[0];
        if (source.endsWith(KEY_SUFFIX)) return new String[]{source};
        return new String[]{source, source + KEY_SUFFIX};
    }

    // 候选里第一个真存在的源联队 id，都不存在则 null
    public static String resolveSourceWing(String source) {
        // Candidates are tried in order, so the bare id wins over the "_wing" form when both wings
        // exist.
        for (String candidate : sourceCandidates(source)) {
            if (specOrNull(candidate) != null) return candidate;
        }
        return null;
    }

    /** 键里源名与架数之间那个 '_' 的位置；非法 → -1。 */
    private static int fighterStart(String key) {
        if (key == null || !key.startsWith(KEY_PREFIX)) {
            return -1;
        }
        String body = key.substring(KEY_PREFIX.length());
        // A body without the suffix is parsed as it is, and a body that is only "_wing" is not
        // trimmed to empty.
        if (body.endsWith(KEY_SUFFIX) && body.length() > KEY_SUFFIX.length()) {
            body = body.substring(0, body.length() - KEY_SUFFIX.length());
        }
        int cut = body.lastIndexOf('_');
        // A cut at 0 means an empty source and a cut at the end means a missing count; for
        // "star_dock_vk_foo_6_wing" the body is "foo_6", cut is 3, and 13 + 3 = 16 is returned.
        if (cut <= 0 || cut >= body.length() - 1) {
            return -1;
        }
        for (int i = cut + 1; i < body.length(); i++) {
            if (!Character.isDigit(body.charAt(i))) {
                return -1;
            }
        }
        return KEY_PREFIX.length() + cut;
    }

    /** 这个键是不是本插件的前缀。 */
    public static boolean isOurKey(String wingId) {
        return wingId != null && wingId.startsWith(KEY_PREFIX);
    }

    /** 联队 id 是不是按这个源（或其去后缀形式）拼出的本插件键。 */
    public static boolean isOurs(String wingId, String sourceWingId) {
        if (wingId == null || sourceWingId == null) {
            return false;
        }
        String parsed = sourceOfKey(wingId);
        if (parsed == null) {
            return false;
        }
        // Both forms are accepted because ensure may build the key from either the raw or the
        // trimmed source id.
        return parsed.equals(sourceWingId) || parsed.equals(canonicalSourceOf(sourceWingId));
    }

    /** 记下这个变体在用这枚键。 */
    public static void retain(String key, ShipVariantAPI variant) {
        if (key == null || key.isEmpty() || variant == null) {
            return;
        }
        if (!isOurKey(key)) {
            return;
        }
        synchronized (USERS) {
            Set<ShipVariantAPI> users = USERS.get(key);
            if (users == null) {
                // Variants are compared by identity, so two distinct but equal variant objects
                // count as separate users.
                users = Collections.newSetFromMap(new IdentityHashMap<ShipVariantAPI, Boolean>());
                USERS.put(key, users);
            }
            users.add(variant);
        }
    }

    /** 这个变体不再用这枚键；没人用了就回收。 */
    public static void release(String key, ShipVariantAPI variant) {
        if (key == null || key.isEmpty()) {
            return;
        }
        if (!isOurKey(key)) {
            return;
        }
        boolean last;
        synchronized (USERS) {
            Set<ShipVariantAPI> users = USERS.get(key);
            // A key with no recorded users is treated as released for the last time and goes to
            // reclaim.
            if (users == null) {
                last = true;
            } else {
                users.remove(variant);
                last = users.isEmpty();
                if (last) {
                    USERS.remove(key);
                }
            }
        }
        // reclaim runs after the USERS lock is released, so registry work and the cleanup callback
        // happen without holding it.
        if (last) {
            reclaim(key);
        }
    }

    /** 使用表的快照副本。 */
    public static Map<String, Set<ShipVariantAPI>> usersSnapshot() {
        // The map and each user set are copied under the lock, so callers can iterate the result
        // without holding USERS.
        Map<String, Set<ShipVariantAPI>> copy = new HashMap<String, Set<ShipVariantAPI>>();
        synchronized (USERS) {
            for (Map.Entry<String, Set<ShipVariantAPI>> e : USERS.entrySet()) {
                copy.put(e.getKey(), new LinkedHashSet<ShipVariantAPI>(e.getValue()));
            }
        }
        return copy;
    }

    /** 从注册表里摘掉本插件造的键 */
    private static void reclaim(String key) {
        // 先让 FactionWingCleanup 处理，它不放行就不回收
        if (CREATED.contains(key) && !FactionWingCleanup.beforeReclaim(key)) {
            // FactionWingCleanup is asked only for keys this class created; a false answer leaves
            // the key in CREATED and in the registry, so a later release can try again.
            return;
        }
        try {
            // Removing the key from CREATED here also means a second reclaim of the same key does
            // nothing.
            if (key == null || !CREATED.remove(key)) {
                // 不是本插件造的键不碰
                return;
            }
            MethodHandle getter = mapHandle();
            if (getter == null) {
                return;
            }
            Object map = getter.invoke();
            // The getter's result must be a Map before anything is removed; a key absent from the
            // map logs nothing.
            if (map instanceof Map) {
                if (((Map<?, ?>) map).remove(key) != null) {
                    HullmodLog.of(VirtualWingSpecs.class).info(
                            "货舰改机库：回收预定联队 " + key + "（场上已经没有舰还挂着它）");
                }
            }
        } catch (Throwable t) {
            warnOnce("回收预定联队失败（键留在注册表里，不影响效果）", key, t);
        }
    }

    /** @return 本轮扫描的汇总行（同时写 log） */
    public static String reviveFromVariants(Iterable<ShipVariantAPI> variants) {
        int scanned = 0;
        int revived = 0;

        int unrecovered = 0;
        int failed = 0;
        if (variants != null) {
            for (ShipVariantAPI variant : variants) {
                if (variant == null) {
                    continue;
                }
                scanned++;
                try {
                    int[] counts = reviveOnVariant(variant);
                    revived += counts[0];
                    unrecovered += counts[1];
                    failed += counts[2];
                } catch (Throwable t) {
                    failed++;
                    // Every variant's throw shares the warning key "revive", so only the first one
                    // is logged, though each is counted in failed.
                    warnOnce("读档联队键巡检失败（这一份变体跳过，下次读档再试）", "revive", t);
                }
            }
        }
        String line = "读档联队键巡检完成（扫描变体 " + scanned + " 份，"
                + "复活 " + revived + " 条，未救回 " + unrecovered + " 条，失败 " + failed + " 条）";
        HullmodLog.of(VirtualWingSpecs.class).info("货舰改机库：" + line);
        return line;
    }

    /**
     * Returns counts in the order {revived, unrecovered, failed} for the wings of one variant.
     */
    private static int[] reviveOnVariant(ShipVariantAPI variant) {
        List<String> wings = variant.getWings();
        if (wings == null) {
            return new int[]{0, 0, 0};
        }
        int revived = 0;
        int unrecovered = 0;
        int failed = 0;
        int count = wings.size();
        for (int i = 0; i < count; i++) {
            String id = variant.getWingId(i);
            if (!isOurKey(id)) {
                continue;  // 别家联队跳过
            }
            // A key still registered is not rebuilt, but this variant is recorded as its user too,
            // so the key is reclaimed only when no variant holds it any more.
            if (specOrNull(id) != null) {
                retain(id, variant);
                continue;
            }
            // Source and count come from the key: "star_dock_vk_foo_4_wing" resolves to "foo" or
            // "foo_wing", whichever exists first, with 4 fighters.
            String source = resolveSourceWing(sourceOfKey(id));
            int num = fightersOfKey(id);
            if (source == null || num <= 0) {
                // 源联队找不到，只记下，不改存档
                unrecovered++;
                warnOnce("读档时这条联队键查不到源联队（键=" + id + "）—— 不改存档、不摘除",
                        id, null);
                continue;
            }
            // asBuiltIn is true, so a full-strength rebuild keeps the source OP; ensureUnder
            // returns null only when the source spec is missing.
            if (ensureUnder(id, source, num, true) == null) {
                failed++;
                warnOnce("读档时注册不回这条预定联队（键=" + id + "）", id, null);
                continue;
            }
            retain(id, variant);
            revived++;
            HullmodLog.of(VirtualWingSpecs.class).info(
                    "货舰改机库：读档键复活 " + id + "（源=" + source + "，架数=" + num + "）");
        }
        return new int[]{revived, unrecovered, failed};
    }

    /** 用源 spec 的实现类新建一份，抄结构字段，换键、架数和 OP。 */
    private static FighterWingSpecAPI copyOf(FighterWingSpecAPI source, String key, int numFighters, float opCost)
            throws Throwable {
        Class<?> impl = source.getClass();
        // The copy uses the source's own runtime class, so registerHandleFor can look up the
        // register method for exactly that type.
        MethodHandle ctor = MethodHandles.lookup().findConstructor(impl, MethodType.methodType(void.class));
        Object made = ctor.invoke();
        if (!(made instanceof FighterWingSpecAPI spec)) {
            return null;
        }
        spec.setId(key);
        spec.setVariantId(source.getVariantId());
        spec.setNumFighters(numFighters);
        spec.setRole(source.getRole());
        spec.setFormation(source.getFormation());
        spec.setRefitTime(source.getRefitTime());
        spec.setFleetPoints(source.getFleetPoints());
        spec.setBaseValue(source.getBaseValue());
        spec.setRange(source.getRange());
        spec.setAttackRunRange(source.getAttackRunRange());
        spec.setAttackPositionOffset(source.getAttackPositionOffset());
        spec.setRarity(source.getRarity());
        spec.setTier(source.getTier());
        spec.setRoleDesc(source.getRoleDesc());
        spec.setOpCost(opCost);
        // Source tags pass through copyableTag first, and HIDE_TAGS are then added whether or not
        // the source had them.
        Set<String> tags = source.getTags();
        if (tags != null) {
            for (String tag : tags) {
                if (!copyableTag(tag)) {
                    continue;
                }
                spec.addTag(tag);
            }
        }
        for (String tag : HIDE_TAGS) {
            spec.addTag(tag);
        }
        // specImpl is set only after a successful copy; registerHandleFor compares against it.
        specImpl = impl;
        return spec;
    }

    // 不抄以数字结尾的标签和 *_bp 标签
    static boolean copyableTag(String tag) {
        // "fighter3" and "foo_bp" are dropped, while "carrier" is kept.
        if (tag == null || tag.isEmpty()) {
            return false;
        }
        if (autofitCategoryTag(tag)) {
            return false;
        }
        if (tag.endsWith("_bp")) {
            return false;
        }
        return true;
    }

    // 以能解析成 int 的数字串结尾的标签
    private static boolean autofitCategoryTag(String tag) {
        int i = tag.length();
        // Scans back over the trailing digits; a run too long for int fails parseInt and counts as
        // not matching.
        while (i > 0 && Character.isDigit(tag.charAt(i - 1))) {
            i--;
        }
        if (i == tag.length()) {
            return false;
        }
        try {
            Integer.parseInt(tag.substring(i));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean register(String key, FighterWingSpecAPI spec) {
        try {
            MethodHandle handle = registerHandleFor(spec.getClass());
            if (handle == null) {
                return false;
            }
            handle.invoke(key, spec);
            CREATED.add(key);
            return true;
        } catch (Throwable t) {
            // If the call threw but the key now resolves, registration counts as done, but CREATED
            // is not updated, so reclaim will never remove that key.
            if (specOrNull(key) != null) {
                return true;
            }
            warnOnce("预定联队注册失败（键=" + key + "），那块机库按满编处理", key, t);
            return false;
        }
    }

    /** 返回 null 表示拿不到；返回的句柄是 {@code (String, spec) -> void}。 */
    private static MethodHandle registerHandleFor(Class<?> impl) throws Throwable {
        // The cached handle is reused only for the same implementation class, because the
        // looked-up method type includes impl.
        if (registerHandle != null && specImpl == impl) {
            return registerHandle;
        }
        if (registerUnavailable) {
            return null;
        }
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
            Class<?> registry = registryClass();
            MethodHandle handle = lookup.findStatic(
                    registry, REGISTER_METHOD,
                    MethodType.methodType(void.class, String.class, impl));
            registerHandle = handle;
            specImpl = impl;
            return handle;
        } catch (Throwable t) {
            // One failed lookup disables registration for all later calls.
            registerUnavailable = true;
            warnOnce("拿不到引擎联队注册表（com.fs.starfarer.loading.K），本件无法现造预定联队（那块机库按满编处理）",
                    "registry", t);
            return null;
        }
    }

    /** 注册表静态字段 K.o00000（Map）的 getter；拿不到返回 null。 */
    private static MethodHandle mapHandle() {
        if (mapHandle != null) {
            return mapHandle;
        }
        if (mapUnavailable) {
            return null;
        }
        try {
            Class<?> registry = registryClass();
            // A private lookup inside the registry class is used to read its static map field.
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(registry, MethodHandles.lookup());
            MethodHandle handle = lookup.findStaticGetter(registry, REGISTRY_FIELD, Map.class);
            mapHandle = handle;
            return handle;
        } catch (Throwable t) {
            mapUnavailable = true;
            warnOnce("拿不到联队注册表那张 map 的句柄，预定联队无法回收（只会留在表里，效果不受影响）",
                    "map", t);
            return null;
        }
    }

    private static Class<?> registryClass() throws ClassNotFoundException {
        if (registryClass != null) {
            return registryClass;
        }
        // 优先用 spec 实现类的 loader，还没有时用本类的
        ClassLoader loader = specImpl != null
                ? specImpl.getClassLoader()
                : VirtualWingSpecs.class.getClassLoader();
        // Class.forName initializes the class with the chosen loader, and the result is cached, so
        // the loader is chosen only once.
        registryClass = Class.forName(REGISTRY_FQCN, true, loader);
        return registryClass;
    }

    /** 诊断用：回收通道是否可用，以及注册表条数与引擎联队总数是否一致。 */
    public static String reclaimChannelReading() {
        try {
            MethodHandle getter = mapHandle();
            if (getter == null) {
                return "不可用";
            }
            Object got = getter.invoke();
            if (!(got instanceof Map)) {
                return "不可用（字段不是 Map）";
            }
            int inTable = ((Map<?, ?>) got).size();
            int engine = Global.getSettings().getAllFighterWingSpecs().size();
            return "可用（表内 " + inTable + " 条，getAllFighterWingSpecs()=" + engine
                    + (inTable == engine ? "，同一张表" : "，**不一致**") + "）";
        } catch (Throwable t) {
            return "不可用（" + t.getClass().getSimpleName() + "）";
        }
    }

    private static FighterWingSpecAPI specOrNull(String wingId) {
        if (wingId == null || wingId.isEmpty()) {
            return null;
        }
        try {
            return Global.getSettings().getFighterWingSpec(wingId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void warnOnce(String what, String key, Throwable t) {
        if (key != null && !WARNED.add(key)) {
            return;
        }
        // t may be null, since the revive warnings pass none.
        HullmodLog.of(VirtualWingSpecs.class).warn("货舰改机库：" + what, t);
    }
}
