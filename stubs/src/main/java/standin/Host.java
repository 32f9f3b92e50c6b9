// 游戏的替身（stand-in for the game's loader, not the game's code）: what the game does to load the mod and to
// build ships (../shared/host-standin.md, steps 1 and 2), plainly: read the scenario's specs, read
// mod_info.json, create and call its modPlugin, read data/hullmods/hull_mods.csv (one shared script per id,
// its spec set; fields hold no commas), and build a ship from a variant through the installed hullmods.
// The game's own hullmods are ids only, but for one plain rule: converted_hangar gives +1 fighter bay.
package standin;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Host {

    public static Settings settings;
    public static BaseModPlugin modPlugin;
    public static final Map<String, HullModSpec> HULLMODS = new LinkedHashMap<>();

    private Host() {
    }

    /** 读场景文件、装好设置，再像游戏那样加载模组；返回场景。 */
    public static JSONObject load(Path scenarioFile) throws Exception {
        logToStdout();
        JSONObject scenario = new JSONObject(Files.readString(scenarioFile, StandardCharsets.UTF_8));
        settings = new Settings(scenario);
        Global.setSettings(settings);
        Global.setSector(null);
        Global.setCombatEngine(null);
        applicationLoad();
        return scenario;
    }

    private static void applicationLoad() throws Exception {
        JSONObject info = new JSONObject(read("mod_info.json"));
        modPlugin = (BaseModPlugin) Class.forName(info.getString("modPlugin")).getDeclaredConstructor().newInstance();
        // Only onApplicationLoad is called on the mod plugin here; the game calls its other hooks,
        // such as onGameLoad, later, when a campaign starts or loads.
        modPlugin.onApplicationLoad();
        HULLMODS.clear();
        String[] rows = read("data/hullmods/hull_mods.csv").split("\r?\n");
        List<String> head = List.of(rows[0].split(",", -1));
        for (int r = 1; r < rows.length; r++) {
            if (rows[r].isBlank()) continue;
            String[] f = rows[r].split(",", -1);
            String id = f[head.indexOf("id")];
            BaseHullMod script = (BaseHullMod) Class.forName(f[head.indexOf("script")])
                    .getDeclaredConstructor().newInstance();
            HullModSpec spec = new HullModSpec(id, f[head.indexOf("name")], f[head.indexOf("desc")],
                    f[head.indexOf("sModDesc")], f[head.indexOf("hidden")].equalsIgnoreCase("TRUE"), script);
            script.spec = spec;
            HULLMODS.put(id, spec);
        }
    }

    private static String read(String name) throws IOException {
        return Files.readString(Settings.modRoot().resolve(name), StandardCharsets.UTF_8);
    }

    /** 场景里一支舰队的成员。 */
    public static List<Member> membersOf(JSONObject fleet) {
        List<Member> out = new ArrayList<>();
        for (Object o : fleet.optJSONArray("members", new JSONArray())) {
            JSONObject m = (JSONObject) o;
            String id = m.getString("id");
            out.add(new Member(id, m.optString("name", id), m.optBoolean("flagship"),
                    (float) m.optDouble("x", 0), (float) m.optDouble("y", 0), (float) m.optDouble("facing", 0),
                    (float) m.optDouble("pullBackFightersAt", Double.POSITIVE_INFINITY),
                    settings.variantOf(id + "_variant", m.getJSONObject("variant"))));
        }
        return out;
    }

    /**
     * 按变体造船：新的 stats → 每个装着的船插 applyEffectsBeforeShipCreation → 船（武器按弹药加成满弹）
     * → 同一批船插 applyEffectsAfterShipCreation。
     */
    public static Ship build(Variant variant, FleetMemberAPI member, String name) {
        Stats stats = new Stats(variant, member);
        ShipAPI.HullSize size = variant.getHullSpec().getHullSize();
        List<String> ids = variant.allModIds();
        for (String id : ids) {
            HullModSpec mod = HULLMODS.get(id);
            if (mod != null) mod.script.applyEffectsBeforeShipCreation(size, stats, id);
            else if (id.equals("converted_hangar")) stats.getNumFighterBays().modifyFlat(id, 1f);
        }
        Ship ship = new Ship(name, variant, stats, member);
        for (String slotId : variant.getFittedWeaponSlots()) {
            WeaponSpec spec = (WeaponSpec) variant.getWeaponSpec(slotId);
            Slot slot = (Slot) variant.getSlot(slotId);
            if (spec == null || slot == null) continue;
            int max = spec.usesAmmo() ? (int) ammoBonus(stats, spec.type).computeEffective(spec.maxAmmo) : 0;
            ship.weapons.add(new Weapon(spec, slot, ship, max));
        }
        for (String id : ids) {
            HullModSpec mod = HULLMODS.get(id);
            if (mod != null) mod.script.applyEffectsAfterShipCreation(ship, id);
        }
        return ship;
    }

    private static StatBonus ammoBonus(Stats stats, WeaponAPI.WeaponType type) {
        if (type == WeaponAPI.WeaponType.BALLISTIC) return stats.getBallisticAmmoBonus();
        if (type == WeaponAPI.WeaponType.ENERGY) return stats.getEnergyAmmoBonus();
        return stats.getMissileAmmoBonus();
    }

    /** 日志（log4j 1.2）写到标准输出，UTF-8。 */
    static void logToStdout() {
        Logger root = Logger.getRootLogger();
        if (root.getAllAppenders().hasMoreElements()) return;
        ConsoleAppender console = new ConsoleAppender(new PatternLayout("%-5p [%c{1}] %m%n"));
        console.setEncoding("UTF-8");
        console.activateOptions();
        root.addAppender(console);
    }
}
