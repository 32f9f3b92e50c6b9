// 游戏的替身（stand-in for the game's refit screen, not the game's code）: the listing of one ship
// (../shared/host-standin.md, step 3) and the scenario's "refitActions", done in order.
package standin;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Refit {

    private static final float WIDTH = 400f;

    private Refit() {
    }

    /** refit FILE：玩家舰队每艘船的清单，然后逐条做改装动作，每条之后再列一次那艘船。 */
    public static void run(Path file, PrintStream out) throws Exception {
        JSONObject scenario = Host.load(file);
        Map<String, Member> members = new LinkedHashMap<>();
        for (Object f : scenario.optJSONArray("fleets", new JSONArray())) {
            if (!((JSONObject) f).optBoolean("player")) continue;
            for (Member m : Host.membersOf((JSONObject) f)) members.put(m.getId(), m);
        }
        for (Member m : members.values()) listing(m).forEach(out::println);
        for (Object o : scenario.optJSONArray("refitActions", new JSONArray())) {
            JSONObject a = (JSONObject) o;
            Member m = members.get(a.getString("member"));
            out.println(">> refit " + a);
            apply(m.getVariant(), a);
            listing(m).forEach(out::println);
        }
    }

    /** 一次改装动作：卸下、装上、S 插、换联队（替换装配的联队）。 */
    public static void apply(com.fs.starfarer.api.combat.ShipVariantAPI v, JSONObject a) {
        for (Object id : a.optJSONArray("remove", new JSONArray())) v.removeMod(String.valueOf(id));
        for (Object id : a.optJSONArray("add", new JSONArray())) v.addMod(String.valueOf(id));
        for (Object id : a.optJSONArray("sMods", new JSONArray())) v.getSMods().add(String.valueOf(id));
        JSONArray wings = a.optJSONArray("wings");
        if (wings == null) return;
        int builtIns = v.getHullSpec().getBuiltInWings().size();
        int oldLen = v.getWings().size();
        int i = builtIns;
        for (Object id : wings) v.setWingId(i++, String.valueOf(id));
        while (i < oldLen) v.setWingId(i++, "");
    }

    /**
     * 一艘船在改装界面上的样子。先按船插选单问一遍（选单可能改动变体），再造一次船读数值与说明。
     */
    public static List<String> listing(Member m) {
        List<String> out = new ArrayList<>();
        m.setVariant(m.getVariant(), false, true);
        Ship ship = m.ship();
        out.add("== " + m.name() + " (" + ship.getHullSpec().getHullId() + ")");
        List<String> installed = new ArrayList<>();
        for (HullModSpec mod : Host.HULLMODS.values()) {
            if (ship.getVariant().hasHullMod(mod.id)) {
                installed.add(mod.id);
            } else if (!mod.hidden && mod.script.showInRefitScreenModPickerFor(ship)) {
                out.add(mod.script.isApplicableToShip(ship) ? "applicable " + mod.id + ": yes"
                        : "applicable " + mod.id + ": no — " + mod.script.getUnapplicableReason(ship));
            }
        }
        m.setVariant(m.getVariant(), false, true);
        ship = m.ship();
        out.add("cargo: " + (int) ship.stats.getCargoMod().computeEffective(ship.hull().cargo));
        out.add("fighter bays: " + ship.getNumFighterBays());
        List<String> wings = new ArrayList<>();
        for (String id : ship.getVariant().getWings()) {
            if (id == null || id.isEmpty()) continue;
            wings.add(Host.settings.getFighterWingSpec(id) == null ? id + " (unresolved)" : id);
        }
        out.add("wings: " + String.join(", ", wings));
        ship.getAllWeapons().forEach(w -> out.add("weapon " + w.getSlot().getId() + " " + w.getId()
                + ": ammo " + w.getAmmo() + " / max " + w.getMaxAmmo()));
        out.add("missile max speed bonus: " + percent(ship.stats.getMissileMaxSpeedBonus().computeEffective(100f)));
        out.add("missile acceleration bonus: " + percent(ship.stats.getMissileAccelerationBonus().computeEffective(100f)));
        out.add("supplies to recover: " + ship.stats.getSuppliesToRecover().getModifiedValue());
        out.add("CR per deployment: x" + ship.stats.getCRPerDeploymentPercent().getMult());
        for (String id : installed) {
            HullModSpec mod = Host.HULLMODS.get(id);
            if (mod.hidden) continue;
            Tooltip tip = new Tooltip();
            tip.lines.add("-- " + id + " " + mod.name + ": " + describe(mod, ship.getHullSize()));
            mod.script.addPostDescriptionSection(tip, ship.getHullSize(), ship, WIDTH, false);
            if (ship.getVariant().getSMods().contains(id)) sModSection(mod, tip, ship);
            out.addAll(tip.lines);
        }
        return out;
    }

    private static String percent(float of100) {
        return Math.round(of100 - 100f) + "%";
    }

    /** 说明里的 %s 依次填 getDescriptionParam(0..)。 */
    static String describe(HullModSpec mod, ShipAPI.HullSize size) {
        StringBuilder sb = new StringBuilder();
        String[] parts = mod.desc.split("%s", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) sb.append(mod.script.getDescriptionParam(i - 1, size));
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** S 插说明段：游戏按名字调脚本的 addSModEffectSection（替身的 BaseHullMod 不声明它）。 */
    private static void sModSection(HullModSpec mod, TooltipMakerAPI tip, Ship ship) {
        try {
            Method m = mod.script.getClass().getMethod("addSModEffectSection", TooltipMakerAPI.class,
                    ShipAPI.HullSize.class, ShipAPI.class, float.class, boolean.class, boolean.class);
            m.invoke(mod.script, tip, ship.getHullSize(), ship, WIDTH, false, false);
        } catch (NoSuchMethodException e) {
            // 没有 S 插说明段的船插
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
