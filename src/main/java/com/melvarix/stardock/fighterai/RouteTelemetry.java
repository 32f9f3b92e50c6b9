/*
 * Keeps a per-fighter snapshot of route-planning state and mirrors it into the ship's custom data
 * under fixed string keys, so other code can read it back by key. fill overwrites every field from
 * a WingPlan and the per-frame values passed in, copying each vector so later changes by the
 * caller do not leak in. publish then writes the snapshot to the ship, and clear removes the same
 * keys. The expected order is fill then publish each frame, with clear when the snapshot should
 * disappear; clear does nothing unless an earlier publish finished. A system property read once at
 * class load can switch all writing off.
 */
package com.melvarix.stardock.fighterai;

import com.fs.starfarer.api.combat.ShipAPI;

import org.lwjgl.util.vector.Vector2f;

/**
 * 单机路线遥测。
 *
 * 由 fill(...) 接收本帧状态后覆盖，publish(...) 写入舰船 custom data。
 * 写入开关默认开启；显式 -Dstar_dock_route_probe=off/false/0 可关闭。
 */
final class RouteTelemetry {
    /**
     * Evaluated once when the class initialises, so changing the system property later in the run
     * has no effect on publish.
     */
    private static final boolean ENABLED = probeEnabled();

    /**
     * Trims and lower-cases the value, so " OFF " or "False" turn writing off. A missing property,
     * any other text such as "no", or an exception while reading the property all leave it on.
     */
    private static boolean probeEnabled() {
        try {
            String raw = System.getProperty("star_dock_route_probe");
            if (raw == null) return true;
            String v = raw.trim().toLowerCase();
            return !"off".equals(v) && !"false".equals(v) && !"0".equals(v);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Returns the same load-time switch that gates publish.
     */
    static boolean enabledForProbe() {
        return ENABLED;
    }

    /**
     * Custom-data keys written by publish and removed by clear. Every key here appears in both
     * methods, so a new key must be added to both or it will linger after clear.
     */
    static final String K_T = "star_dock_route_t";
    static final String K_ACTIVE = "star_dock_route_active";
    static final String K_DIR = "star_dock_route_dir";
    static final String K_KIND = "star_dock_route_kind";
    /**
     * K_POWER carries the rays field; there is no separate power value.
     */
    static final String K_POWER = "star_dock_route_power";
    static final String K_BEAMS = "star_dock_route_beams";
    static final String K_TDIST = "star_dock_route_tdist";
    static final String K_TARGETID = "star_dock_route_targetid";
    static final String K_TARGETKIND = "star_dock_route_targetkind";
    static final String K_AVOID = "star_dock_route_avoid";
    static final String K_TARGETDIR = "star_dock_route_targetdir";
    static final String K_AIM = "star_dock_route_aim";
    static final String K_THREAT = "star_dock_route_threat";
    static final String K_THREATDIST = "star_dock_route_threatdist";
    static final String K_SEP = "star_dock_route_sep";
    static final String K_NEIGHBORS = "star_dock_route_neighbors";
    static final String K_OVERLAPS = "star_dock_route_overlaps";
    /**
     * K_ACTION_MODE receives the same kind label as K_KIND.
     */
    static final String K_ACTION_MODE = "star_dock_route_action_mode";
    static final String K_SLOT = "star_dock_route_slot";
    static final String K_FORMATION = "star_dock_route_formation";
    static final String K_DANGER = "star_dock_route_danger";
    static final String K_DANGER_RAW = "star_dock_route_danger_raw";
    static final String K_MOVE_MODE = "star_dock_route_move_mode";
    static final String K_SLOT_X = "star_dock_route_slotx";
    static final String K_SLOT_Y = "star_dock_route_sloty";
    static final String K_ARRIVE = "star_dock_route_arrive";
    static final String K_REJOIN = "star_dock_route_rejoin";
    static final String K_FACE_SLOT = "star_dock_route_face_slot";
    static final String K_OVERLAPS_WING = "star_dock_route_overlaps_wing";
    static final String K_ESCAPE = "star_dock_route_escape";
    static final String K_ESCAPE_AGE = "star_dock_route_escape_age";
    static final String K_ESCAPE_READY = "star_dock_route_escape_ready";
    static final String K_DANGER_TIER = "star_dock_route_danger_tier";
    static final String K_MEDIUM_COMMIT = "star_dock_route_medium_commit";
    static final String K_TARGET_SRC = "star_dock_route_target_src";
    static final String K_PLAYER_MANUAL = "star_dock_route_player_manual";
    static final String K_WHY = "star_dock_route_why";
    static final String K_ESCAPE_X = "star_dock_route_escape_x";
    static final String K_ESCAPE_Y = "star_dock_route_escape_y";

    /**
     * Engine time of the last fill, taken from FighterMotion.engineTime().
     */
    float time;
    boolean active;
    /**
     * Label of the plan's action mode. It is ATTACK_SHIP's label before any fill and whenever fill
     * sees no plan.
     */
    String kind = WingActionMode.ATTACK_SHIP.label;
    int rays;
    int beams;
    int neighbors;
    int overlaps;
    /**
     * Stays -1 until fill supplies a slot index; formation stays 1 until a plan gives its nominal
     * count.
     */
    int slot = -1;
    int formation = 1;
    /**
     * Distances and the arrive and rejoin values start at -1 before the first fill. fill resets
     * threatDist to -1 on every call and copies the others from its arguments.
     */
    float targetDist = -1f;
    /**
     * Identity hash of the plan target, or 0 without a target. targetKind is 1 for a ship target,
     * 2 for any other entity and 0 for none.
     */
    int targetId;
    int targetKind;
    float threatDist = -1f;
    float danger;
    float dangerRaw;
    /**
     * Private copy of the slot position. It is null when fill receives none, and publish then
     * writes null for both slot coordinates.
     */
    Vector2f slotPos;
    float arrive = -1f;
    float rejoin = -1f;
    boolean faceSlot;
    int overlapsWing;
    boolean escaping;
    /** 逃逸驾龄。 */
    float escapeAge;
    boolean mediumCommit;
    /** 逃逸有位可去。 */
    boolean escapeReady;
    int dangerTier;
    /**
     * Holds the WingMoveMode level number rather than the enum; it defaults to SAFE's level when
     * there is no plan.
     */
    int moveMode;
    int targetSource;
    boolean playerManual;
    int why;
    /**
     * Copied from the plan's escapePoint only while the plan reports escapeReady. Otherwise it is
     * null, which makes publish remove the escape coordinate keys.
     */
    Vector2f escapePos;
    /**
     * Vector fields are copies owned by this object. publish copies them again, so code that reads
     * them back from custom data cannot change this snapshot.
     */
    Vector2f dir;
    Vector2f avoid;
    Vector2f targetDir;
    Vector2f aim;
    Vector2f threat;
    Vector2f sep;
    /**
     * Set by a completed publish and reset by clear, so clear only touches the ship when keys were
     * actually written.
     */
    private boolean published;

    /**
     * Overwrites every data field in one pass, falling back to a no-plan default field by field
     * when plan is null. No value from an earlier frame survives, and all vectors are defensive
     * copies.
     */
    void fill(ShipAPI ship, WingPlan plan, int slot, Vector2f slotPos, float arrive, float rejoin,
              float targetDist, Vector2f dir, Vector2f aim, Vector2f sep, int neighbors, int overlaps,
              int overlapsWing, boolean faceSlot, float danger, float dangerRaw) {
        this.time = FighterMotion.engineTime();
        // A braking plan counts as inactive, as does no plan at all.
        this.active = plan != null && !plan.brake;
        this.kind = plan == null ? WingActionMode.ATTACK_SHIP.label : plan.actionMode.label;
        this.slot = slot;
        this.slotPos = slotPos == null ? null : new Vector2f(slotPos);
        this.arrive = arrive;
        this.rejoin = rejoin;
        this.formation = plan == null ? 1 : plan.nominalCount;
        this.targetDist = targetDist;
        // identityHashCode identifies the target object itself, ignoring equals. Two different
        // targets can still share a value.
        this.targetId = plan != null && plan.target != null ? System.identityHashCode(plan.target) : 0;
        this.targetKind = plan != null && plan.target != null ? (plan.target instanceof ShipAPI ? 1 : 2) : 0;
        this.danger = danger;
        this.dangerRaw = dangerRaw;
        this.neighbors = neighbors;
        this.overlaps = overlaps;
        this.overlapsWing = overlapsWing;
        this.faceSlot = faceSlot;
        this.escaping = plan != null && plan.escaping;
        // 把逃逸点元信息/danger 档带上。
        this.escapeReady = plan != null && plan.escapeReady;
        this.dangerTier = plan == null ? 0 : plan.dangerTier;
        this.moveMode = plan == null ? WingMoveMode.SAFE.level : plan.moveMode.level;
        this.escapeAge = plan == null ? 0f : plan.escapeAge;
        this.mediumCommit = plan != null && plan.mediumCommit;
        this.targetSource = plan == null ? 0 : plan.targetSource;
        this.playerManual = plan != null && plan.playerManual;
        this.why = plan == null ? 0 : plan.why;
        this.escapePos = (plan != null && plan.escapeReady) ? new Vector2f(plan.escapePoint) : null;
        // Rays, beams, threat distance, avoid and threat have no source among fill's inputs, so
        // each call resets them to 0, -1 or null.
        this.rays = 0;
        this.beams = 0;
        this.threatDist = -1f;
        this.dir = dir == null ? null : new Vector2f(dir);
        this.aim = aim == null ? null : new Vector2f(aim);
        this.sep = sep == null ? null : new Vector2f(sep);
        this.avoid = null;
        this.threat = null;
        // Unit direction from this ship to the plan target. It stays null unless the plan, its
        // target, the ship and both locations are all present.
        this.targetDir = (plan != null && plan.target != null && plan.target.getLocation() != null
                && ship != null && ship.getLocation() != null)
                ? EvadeGeometry.unit(EvadeGeometry.sub(plan.target.getLocation(), ship.getLocation())) : null;
    }

    /**
     * Writes nothing when the load-time switch is off or ship is null. Every vector is copied
     * again, and all booleans except active go out as 1 or 0. An exception stops the writes part
     * way and leaves published unchanged, so clear runs only after a publish that completed.
     */
    void publish(ShipAPI ship) {
        if (!ENABLED) return;
        try {
            if (ship == null) return;
            ship.setCustomData(K_T, time);
            ship.setCustomData(K_ACTIVE, active);
            ship.setCustomData(K_DIR, dir == null ? null : new Vector2f(dir));
            ship.setCustomData(K_KIND, kind);
            ship.setCustomData(K_POWER, rays);
            ship.setCustomData(K_BEAMS, beams);
            ship.setCustomData(K_TDIST, targetDist);
            ship.setCustomData(K_TARGETID, targetId);
            ship.setCustomData(K_TARGETKIND, targetKind);
            ship.setCustomData(K_AVOID, avoid == null ? null : new Vector2f(avoid));
            ship.setCustomData(K_TARGETDIR, targetDir == null ? null : new Vector2f(targetDir));
            ship.setCustomData(K_AIM, aim == null ? null : new Vector2f(aim));
            ship.setCustomData(K_THREAT, threat == null ? null : new Vector2f(threat));
            ship.setCustomData(K_THREATDIST, threatDist);
            ship.setCustomData(K_SEP, sep == null ? null : new Vector2f(sep));
            ship.setCustomData(K_NEIGHBORS, neighbors);
            ship.setCustomData(K_OVERLAPS, overlaps);
            ship.setCustomData(K_ACTION_MODE, kind);
            ship.setCustomData(K_SLOT, slot);
            ship.setCustomData(K_FORMATION, formation);
            ship.setCustomData(K_DANGER, danger);
            ship.setCustomData(K_DANGER_RAW, dangerRaw);
            // Slot coordinates are written as boxed floats, or null when there is no slot
            // position.
            ship.setCustomData(K_SLOT_X, slotPos == null ? null : slotPos.x);
            ship.setCustomData(K_SLOT_Y, slotPos == null ? null : slotPos.y);
            ship.setCustomData(K_ARRIVE, arrive);
            ship.setCustomData(K_REJOIN, rejoin);
            ship.setCustomData(K_FACE_SLOT, faceSlot ? 1 : 0);
            ship.setCustomData(K_OVERLAPS_WING, overlapsWing);
            ship.setCustomData(K_ESCAPE, escaping ? 1 : 0);
            ship.setCustomData(K_ESCAPE_READY, escapeReady ? 1 : 0);
            ship.setCustomData(K_DANGER_TIER, dangerTier);
            ship.setCustomData(K_MOVE_MODE, moveMode);
            ship.setCustomData(K_ESCAPE_AGE, escapeAge);
            ship.setCustomData(K_MEDIUM_COMMIT, mediumCommit ? 1 : 0);
            ship.setCustomData(K_TARGET_SRC, targetSource);
            ship.setCustomData(K_PLAYER_MANUAL, playerManual ? 1 : 0);
            ship.setCustomData(K_WHY, why);
            // Unlike the other optional values, which are written as null, the escape coordinates
            // are removed when there is no escape point.
            if (escapePos == null) {
                ship.removeCustomData(K_ESCAPE_X);
                ship.removeCustomData(K_ESCAPE_Y);
            } else {
                ship.setCustomData(K_ESCAPE_X, escapePos.x);
                ship.setCustomData(K_ESCAPE_Y, escapePos.y);
            }
            // Reached only after all writes succeeded.
            published = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resets published before touching the ship, so the key removal runs at most once per publish
     * even when ship is null or a removal throws.
     */
    void clear(ShipAPI ship) {
        if (!published) return;
        published = false;
        try {
            if (ship == null) return;
            ship.removeCustomData(K_T);
            ship.removeCustomData(K_ACTIVE);
            ship.removeCustomData(K_DIR);
            ship.removeCustomData(K_KIND);
            ship.removeCustomData(K_POWER);
            ship.removeCustomData(K_BEAMS);
            ship.removeCustomData(K_TDIST);
            ship.removeCustomData(K_TARGETID);
            ship.removeCustomData(K_TARGETKIND);
            ship.removeCustomData(K_AVOID);
            ship.removeCustomData(K_TARGETDIR);
            ship.removeCustomData(K_AIM);
            ship.removeCustomData(K_THREAT);
            ship.removeCustomData(K_THREATDIST);
            ship.removeCustomData(K_SEP);
            ship.removeCustomData(K_NEIGHBORS);
            ship.removeCustomData(K_OVERLAPS);
            ship.removeCustomData(K_ACTION_MODE);
            ship.removeCustomData(K_SLOT);
            ship.removeCustomData(K_FORMATION);
            ship.removeCustomData(K_DANGER);
            ship.removeCustomData(K_DANGER_RAW);
            ship.removeCustomData(K_SLOT_X);
            ship.removeCustomData(K_SLOT_Y);
            ship.removeCustomData(K_ARRIVE);
            ship.removeCustomData(K_REJOIN);
            ship.removeCustomData(K_FACE_SLOT);
            ship.removeCustomData(K_OVERLAPS_WING);
            ship.removeCustomData(K_ESCAPE);
            ship.removeCustomData(K_ESCAPE_READY);
            ship.removeCustomData(K_DANGER_TIER);
            ship.removeCustomData(K_MOVE_MODE);
            ship.removeCustomData(K_ESCAPE_AGE);
            ship.removeCustomData(K_MEDIUM_COMMIT);
            ship.removeCustomData(K_TARGET_SRC);
            ship.removeCustomData(K_PLAYER_MANUAL);
            ship.removeCustomData(K_WHY);
            ship.removeCustomData(K_ESCAPE_X);
            ship.removeCustomData(K_ESCAPE_Y);
        } catch (Throwable ignored) {
        }
    }
}
