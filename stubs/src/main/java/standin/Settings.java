// 游戏的替身（stand-in for the game's settings, not the game's code）: hull, weapon and wing specs read from
// the scenario file. Wing specs live in the registry com.fs.starfarer.loading.K and are read from it live.
// loadJSON reads a file under the mod root (system property star_dock_mod_root, default: the working dir).
package standin;

import com.fs.starfarer.api.SettingsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.loading.WingRole;
import com.fs.starfarer.loading.K;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings implements SettingsAPI {

    final Map<String, HullSpec> hulls = new LinkedHashMap<>();
    final Map<String, WeaponSpec> weapons = new LinkedHashMap<>();
    private final Map<String, Variant> variants = new LinkedHashMap<>();

    /** 读场景文件里的 hulls / weapons / wings；联队登记进 K。 */
    Settings(JSONObject scenario) {
        K.o00000.clear();
        JSONObject h = scenario.optJSONObject("hulls", new JSONObject());
        for (String id : h.keySet()) hulls.put(id, hullOf(id, h.getJSONObject(id)));
        JSONObject w = scenario.optJSONObject("weapons", new JSONObject());
        for (String id : w.keySet()) weapons.put(id, weaponOf(id, w.getJSONObject(id)));
        JSONObject wings = scenario.optJSONObject("wings", new JSONObject());
        for (String id : wings.keySet()) {
            JSONObject j = wings.getJSONObject(id);
            WingSpec spec = new WingSpec();
            spec.setId(id);
            spec.name = j.optString("name", id);
            spec.setNumFighters(j.optInt("fighters"));
            spec.setOpCost((float) j.optDouble("op", 0));
            spec.setRefitTime((float) j.optDouble("refitTime", 0));
            spec.setRange((float) j.optDouble("range", 0));
            spec.setRole(WingRole.valueOf(j.optString("role", "FIGHTER")));
            if (j.optBoolean("support")) spec.setRoleDesc("Support");
            for (Object tag : j.optJSONArray("tags", new JSONArray())) spec.addTag(String.valueOf(tag));
            String variantId = id + "_variant";
            spec.setVariantId(variantId);
            variants.put(variantId, variantOf(variantId, j.optJSONObject("variant", new JSONObject())));
            K.o00000(id, spec);
        }
    }

    Variant variant(String variantId) {
        return variantId == null ? null : variants.get(variantId);
    }

    /** 场景里的一份变体：{"hull", "weapons", "wings", "hullMods", "sMods", "permaMods"}。 */
    Variant variantOf(String variantId, JSONObject j) {
        String hullId = j.getString("hull");
        HullSpec hull = hulls.get(hullId);
        if (hull == null) throw new IllegalArgumentException("场景里没有船体 " + hullId);
        Variant v = new Variant(variantId, hull);
        JSONObject w = j.optJSONObject("weapons", new JSONObject());
        for (String slot : w.keySet()) v.setWeapon(slot, w.getString(slot));
        int i = hull.getBuiltInWings().size();
        for (Object wing : j.optJSONArray("wings", new JSONArray())) v.setWingId(i++, String.valueOf(wing));
        for (Object id : j.optJSONArray("hullMods", new JSONArray())) v.addMod(String.valueOf(id));
        for (Object id : j.optJSONArray("permaMods", new JSONArray())) v.getPermaMods().add(String.valueOf(id));
        for (Object id : j.optJSONArray("sMods", new JSONArray())) v.getSMods().add(String.valueOf(id));
        return v;
    }

    private static HullSpec hullOf(String id, JSONObject j) {
        HullSpec h = new HullSpec();
        h.id = id;
        h.name = j.optString("name", id);
        h.size = ShipAPI.HullSize.valueOf(j.optString("size", "FRIGATE"));
        h.cargo = (float) j.optDouble("cargo", 0);
        h.fighterBays = j.optInt("fighterBays");
        h.suppliesToRecover = (float) j.optDouble("suppliesToRecover", 0);
        h.hitpoints = (float) j.optDouble("hitpoints", 0);
        h.radius = (float) j.optDouble("radius", 0);
        h.maxSpeed = (float) j.optDouble("maxSpeed", 0);
        h.acceleration = (float) j.optDouble("acceleration", 0);
        h.turnRate = (float) j.optDouble("turnRate", 0);
        JSONObject slots = j.optJSONObject("slots", new JSONObject());
        for (String slotId : slots.keySet()) {
            JSONObject s = slots.getJSONObject(slotId);
            h.slots.put(slotId, new Slot(slotId, WeaponAPI.WeaponType.valueOf(s.optString("type", "BALLISTIC")),
                    WeaponAPI.WeaponSize.valueOf(s.optString("size", "SMALL")), s.optBoolean("builtIn"),
                    s.optBoolean("decorative"), s.optBoolean("system")));
        }
        for (Object mod : j.optJSONArray("builtInMods", new JSONArray())) h.addBuiltInMod(String.valueOf(mod));
        for (Object wing : j.optJSONArray("builtInWings", new JSONArray())) h.getBuiltInWings().add(String.valueOf(wing));
        for (Object tag : j.optJSONArray("tags", new JSONArray())) h.tags.add(String.valueOf(tag));
        return h;
    }

    private static WeaponSpec weaponOf(String id, JSONObject j) {
        WeaponSpec w = new WeaponSpec();
        w.id = id;
        w.name = j.optString("name", id);
        w.type = WeaponAPI.WeaponType.valueOf(j.optString("type", "BALLISTIC"));
        w.size = WeaponAPI.WeaponSize.valueOf(j.optString("size", "SMALL"));
        w.maxAmmo = j.optInt("maxAmmo");
        w.damagePerShot = (float) j.optDouble("damagePerShot", 0);
        w.fluxPerSecond = (float) j.optDouble("fluxPerSecond", 0);
        w.range = (float) j.optDouble("range", 0);
        w.cooldown = (float) j.optDouble("cooldown", 0);
        for (Object hint : j.optJSONArray("hints", new JSONArray())) w.hints.add(WeaponAPI.AIHints.valueOf(String.valueOf(hint)));
        return w;
    }

    @Override
    public List<FighterWingSpecAPI> getAllFighterWingSpecs() {
        return new ArrayList<>(K.o00000.values());
    }

    @Override public FighterWingSpecAPI getFighterWingSpec(String wingId) { return K.o00000.get(wingId); }
    /**
     * An unknown hull id gives null here, while the game throws.
     */
    @Override public ShipHullSpecAPI getHullSpec(String hullId) { return hulls.get(hullId); }
    @Override public WeaponSpecAPI getWeaponSpec(String weaponId) { return weapons.get(weaponId); }
    /**
     * Builds a path from category and id, so any pair gives a path. The game instead looks the
     * name up in its settings' graphics entries.
     */
    @Override public String getSpriteName(String category, String id) { return "graphics/" + category + "/" + id + ".png"; }

    @Override
    public JSONObject loadJSON(String filename, String modId) throws IOException, JSONException {
        // modId is ignored: the file is always read under the one mod root, while the game reads
        // it from the named mod.
        return new JSONObject(Files.readString(modRoot().resolve(filename), StandardCharsets.UTF_8));
    }

    static Path modRoot() {
        return Path.of(System.getProperty("star_dock_mod_root", "."));
    }
}
