package com.melvarix.stardock.cargohangar;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.melvarix.stardock.support.HullmodLog;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves the cargo hangar's wings onto a CLONE of the real hull spec, as its built-in wings. Clones
 * are shared between variants with the same bay layout.
 */
public final class BuiltInDecks {

    private BuiltInDecks() {}

    /** Installed record: the CURRENT clone and exactly the wings living in its built-in bay. */
    private static final class Installed {
        final ShipHullSpecAPI clone;
        final List<String> keys;

        Installed(ShipHullSpecAPI clone, List<String> keys) {
            this.clone = clone;
            this.keys = keys;
        }

        boolean sameAs(List<String> others) {
            return keys.equals(others);
        }
    }

    /** Every clone this class has made. When the variant's hull spec is one of these, it holds our built-in bay. */
    private static final Set<ShipHullSpecAPI> CLONES =
            Collections.newSetFromMap(new IdentityHashMap<ShipHullSpecAPI, Boolean>());

    /** ShipVariantAPI → {@link Installed}, keyed by identity. */
    private static final Map<ShipVariantAPI, Installed> INSTALLED = new IdentityHashMap<>();

    /** Built-in bay LAYOUT signature → its SHARED clone spec (see {@link #signatureOf}). */
    private static final Map<String, ShipHullSpecAPI> BY_SIGNATURE = new HashMap<>();

    public static int deckCountOf(ShipVariantAPI v) {
        if (v == null) return 0;
        Installed rec = installedOf(v);
        return rec == null ? 0 : rec.keys.size();
    }

    /** First slot index OUR built-in bay occupies (= the vanilla hull's built-in count), or -1. */
    public static int firstOurSlot(ShipVariantAPI v) {
        if (v == null || !isOurs(v)) return -1;
        ShipHullSpecAPI van = vanillaOf(v);
        return van == null ? -1 : van.getBuiltInWings().size();
    }

    /** Whether {@code v} is currently running on one of our built-in clone hull specs. */
    public static boolean isOurs(ShipVariantAPI v) {
        return v != null && v.getHullSpec() != null && CLONES.contains(v.getHullSpec());
    }

    /** Builds (or swaps to) the clone for this variant with {@code wingKeys} as its built-in wings. */
    public static int install(ShipVariantAPI v, List<String> wingKeys) {
        if (v == null || wingKeys == null || wingKeys.isEmpty()) return 0;
        try {
            ShipHullSpecAPI van = vanillaOf(v);
            if (van == null) return 0;

            List<String> newKeys = new ArrayList<>(wingKeys);
            Installed rec = installedOf(v);
            if (rec != null && rec.clone == v.getHullSpec() && rec.sameAs(newKeys)) return newKeys.size();

            int builtIns = van.getBuiltInWings().size();
            if (builtIns > Math.max(0, van.getFighterBays())) return 0; // More built-ins than bays: leave the ship alone.

            ShipHullSpecAPI clone = make(van, newKeys);
            if (clone == null) return 0;

            // Swap to the clone and lay the player wings after its built-in bay.
            moveTo(v, clone, builtIns + newKeys.size());

            // Only keys the new layout no longer holds are released: a kept key must not lose its last user.
            if (rec != null) releaseAll(rec.keys.stream().filter(k -> !newKeys.contains(k)).toList(), v);
            for (String k : newKeys) VirtualWingSpecs.retain(k, v);
            synchronized (INSTALLED) {
                INSTALLED.put(v, new Installed(clone, newKeys));
            }
            return newKeys.size();
        } catch (Throwable t) {
            HullmodLog.of(BuiltInDecks.class).warn("货舱改机库：装内置机库失败（本舰按未装处理）", t);
            return 0;
        }
    }

    /**
     * Moves the player wings off this variant's clone built-in bay back to its VANILLA spec and
     * releases every key added by {@link #install}.
     */
    public static void remove(ShipVariantAPI v) {
        if (v == null) return;
        try {
            Installed rec = installedOf(v);
            if (isOurs(v)) {
                ShipHullSpecAPI van = vanillaOf(v);
                int builtIns = van == null ? 0 : van.getBuiltInWings().size();
                // Without a usable record, collect OUR keys off the clone's built-in wings.
                List<String> keys = keysOfClone(v, rec);
                moveTo(v, van, builtIns);

                releaseAll(keys, v);
                synchronized (INSTALLED) {
                    INSTALLED.remove(v);
                }
                if (isOurs(v)) {
                    HullmodLog.of(BuiltInDecks.class)
                            .warn("货舱改机库：收回之后规格仍是本件的克隆（这一轮没收回，下一轮再试）；"
                            + describe(v));
                }
                return;
            }
            synchronized (INSTALLED) {
                INSTALLED.remove(v);
            }
        } catch (Throwable t) {
            HullmodLog.of(BuiltInDecks.class).warn("货舱改机库：收回内置机库失败（下一轮再试）", t);
        }
    }

    /** The BUILT-IN wing keys to release: the {@code rec} keys when present, else OUR keys off the clone. */
    private static List<String> keysOfClone(ShipVariantAPI v, Installed rec) {
        if (rec != null && rec.keys != null && !rec.keys.isEmpty()) return rec.keys;
        List<String> out = new ArrayList<>();
        try {
            ShipHullSpecAPI clone = v.getHullSpec();
            List<String> bi = clone == null ? null : clone.getBuiltInWings();
            for (int i = 0; bi != null && i < bi.size(); i++) {
                String id = bi.get(i);
                if (VirtualWingSpecs.isOurKey(id)) out.add(id);
            }
        } catch (Throwable ignored) {
            // Return whatever keys were collected so far.
        }
        return out;
    }

    /**
     * For a variant not on one of our clones: takes OUR keys found past the vanilla built-in count
     * among the non-empty wings and puts them back into a clone's built-in bay.
     */
    public static int reattachFromVariant(ShipVariantAPI v) {
        if (v == null || isOurs(v)) return 0;
        try {
            List<String> wings = v.getWings();
            if (wings == null || wings.isEmpty()) return 0;
            ShipHullSpecAPI van = vanillaOf(v);
            if (van == null) return 0;
            int builtIns = van.getBuiltInWings().size();
            List<String> ours = new ArrayList<>();
            int slot = 0;
            for (String id : wings) {
                // Only non-empty entries are counted.
                if (id != null && !id.isEmpty() && slot++ >= builtIns && VirtualWingSpecs.isOurKey(id)) ours.add(id);
            }
            if (ours.isEmpty()) return 0;
            ShipHullSpecAPI clone = make(van, ours);
            if (clone == null) return 0;
            moveTo(v, clone, builtIns + ours.size());
            for (String k : ours) VirtualWingSpecs.retain(k, v);
            synchronized (INSTALLED) {
                INSTALLED.put(v, new Installed(clone, ours));
            }
            HullmodLog.of(BuiltInDecks.class).info(
                    "货舱改机库：联队表里有本件的键落在**非内置段**（读档之后克隆规格不在就会出现）"
                    + "⇒ 已重新接回运行期层，共 " + ours.size() + " 条；" + describe(v));
            return ours.size();
        } catch (Throwable t) {
            HullmodLog.of(BuiltInDecks.class).warn("货舱改机库：把读档残留的内置联队键接回来失败"
                    + "（这一轮本件可能显示为不生效）", t);
            return 0;
        }
    }

    /** Built-in wing count of the vanilla hull spec (0 when it can't be resolved). */
    public static int hullBuiltInWingCount(ShipVariantAPI v) {
        ShipHullSpecAPI van = vanillaOf(v);
        return van == null ? 0 : van.getBuiltInWings().size();
    }

    /** Reclaims every installed variant whose ship no longer carries the hullmod; returns the count. */
    public static int revertStaleInstalls() {
        int n = 0;
        List<ShipVariantAPI> snapshot;
        synchronized (INSTALLED) {
            snapshot = new ArrayList<>(INSTALLED.keySet());
        }
        for (ShipVariantAPI v : snapshot) {
            try {
                if (v == null || !isOurs(v)) continue;
                if (v.hasHullMod("star_dock_cargo_to_hangar")) continue;
                HullmodLog.of(BuiltInDecks.class).info("货舱改机库：本舰已经没有本船插，收回内置机库；"
                        + describe(v));
                remove(v);
                n++;
            } catch (Throwable t) {
                HullmodLog.of(BuiltInDecks.class).warn("货舱改机库：收残留内置机库失败（下次再试）", t);
            }
        }
        return n;
    }

    /** One-line log summary: hull id, variant id, our slot start, deck count and the wing table. */
    public static String describe(ShipVariantAPI v) {
        if (v == null) return "变体=（空）";
        StringBuilder sb = new StringBuilder();
        sb.append("船体=").append(v.getHullSpec() == null ? "（无规格）" : v.getHullSpec().getHullId())
                .append(" 变体=").append(v.getHullVariantId())
                .append(" 内置段起点=").append(firstOurSlot(v))
                .append(" 内置机库=").append(deckCountOf(v))
                .append(" 联队表=[");
        List<String> w = v.getWings();
        for (int i = 0; w != null && i < w.size(); i++) {
            String id = w.get(i);
            if (i > 0) sb.append(", ");
            sb.append(i).append(':').append(id == null || id.isEmpty() ? "（空）" : id);
        }
        sb.append(']');
        return sb.toString();
    }

    // -- impl -----------------------------------------------------------------------------------

    private static Installed installedOf(ShipVariantAPI v) {
        synchronized (INSTALLED) {
            return INSTALLED.get(v);
        }
    }

    /** Stock VANILLA hull spec, re-read from Settings by id so cloning a clone never nests. */
    private static ShipHullSpecAPI vanillaOf(ShipVariantAPI v) {
        if (v == null || v.getHullSpec() == null) return null;
        try {
            return Global.getSettings().getHullSpec(v.getHullSpec().getHullId());
        } catch (Throwable t) {
            return null;
        }
    }

    /** A clone of {@code van} with {@code keys} added as built-in wings and the guard hullmod built in. */
    private static ShipHullSpecAPI make(ShipHullSpecAPI van, List<String> keys) throws Throwable {
        // One shared clone per (base hull + bay layout).
        String sig = signatureOf(van, keys);
        synchronized (BY_SIGNATURE) {
            ShipHullSpecAPI hit = BY_SIGNATURE.get(sig);
            if (hit != null) return hit;
        }

        // Call the concrete class's clone() through a virtual method handle.
        Class<?> cls = van.getClass();
        MethodHandle h = MethodHandles.lookup().findVirtual(cls, "clone", MethodType.methodType(cls));
        Object o = h.invoke(van);
        if (!(o instanceof ShipHullSpecAPI) || o == van) return null; // clone must BE a distinct spec
        ShipHullSpecAPI clone = (ShipHullSpecAPI) o;
        for (String k : keys) clone.getBuiltInWings().add(k);
        clone.addBuiltInMod("star_dock_cargo_to_hangar_guard");
        CLONES.add(clone);
        synchronized (BY_SIGNATURE) {
            // Another caller may have registered the same layout meanwhile — keep the FIRST one.
            ShipHullSpecAPI prior = BY_SIGNATURE.get(sig);
            if (prior != null) return prior;
            BY_SIGNATURE.put(sig, clone);
        }
        return clone;
    }

    /** Layout signature of the bay our clone would carry — the shared-clone key. */
    private static String signatureOf(ShipHullSpecAPI van, List<String> keys) {
        String id = "?";
        int builtIns = -1;
        try {
            if (van != null) {
                id = van.getHullId();
                List<String> bi = van.getBuiltInWings();
                builtIns = bi == null ? 0 : bi.size();
            }
        } catch (Throwable ignored) {
            // fall back to the defaults above
        }
        return signatureOf(id, builtIns, keys);
    }

    /** Hull id, built-in count and keys joined into one signature string. */
    static String signatureOf(String hullId, int builtInCount, List<String> keys) {
        StringBuilder sb = new StringBuilder(96);
        sb.append(hullId == null ? "?" : hullId);
        sb.append('|').append(builtInCount);
        sb.append('|');
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) sb.append('\u0001');
                sb.append(keys.get(i));
            }
        }
        return sb.toString();
    }

    private static List<String> playerWingsOf(ShipVariantAPI v) {
        try {
            return CargoToHangarMath.playerWingsFrom(v.getWings(), hullBuiltInWingCount(v));
        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Rebuilds the wing tail from the player wings taken from the CURRENT table and swaps the
     * hull spec to {@code target}.
     */
    private static void moveTo(ShipVariantAPI v, ShipHullSpecAPI target, int from) {
        List<String> mine = playerWingsOf(v);
        int oldLen = v.getWings() == null ? 0 : v.getWings().size();
        if (target != null) v.setHullSpecAPI(target);
        writeWings(v, mine, from, oldLen);
    }

    /** Writes {@code mine} at {@code from}.. then BLANKS the tail so no stale key survives. */
    private static void writeWings(ShipVariantAPI v, List<String> mine, int from, int oldLen) {
        int i = from;
        for (String id : mine) v.setWingId(i++, id);
        while (i < oldLen) v.setWingId(i++, "");
    }

    /** Releases every distinct key in {@code keys}. */
    private static void releaseAll(List<String> keys, ShipVariantAPI variant) {
        if (keys == null || keys.isEmpty()) return;
        Set<String> seen = new LinkedHashSet<>(keys);
        for (String k : seen) VirtualWingSpecs.release(k, variant);
    }

}
