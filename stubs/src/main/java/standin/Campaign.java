// 游戏的替身（stand-in for the game's campaign, not the game's code）: what the game does in the campaign
// (../shared/host-standin.md, step 4), each step callable: load, ticks, interaction, battle, despawn, save;
// a scenario's "steps" run them in its order, with building a member's ship and taking a hullmod off a variant.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseCampaignEventListener;
import com.fs.starfarer.api.campaign.BaseCampaignPlugin;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.loading.K;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Campaign {

    /** 两帧之间的墙钟间隔：兜底脚本按 System.nanoTime 节流，每 0.5 秒才扫一次。 */
    private static final long TICK_GAP_MS = 550;

    public final Sector sector;
    /** 开局时的全部舰队（消失了的也留着，好看它们后来的样子）。 */
    private final List<Fleet> fleets;
    private Map<String, String> last = new LinkedHashMap<>();
    /** 场景的 "steps"（没有则 null，照默认顺序走）。 */
    private final JSONArray steps;

    private Campaign(Sector sector, JSONArray steps) {
        this.sector = sector;
        this.fleets = sector.fleets();
        this.steps = steps;
    }

    /** 读场景、加载模组（Host.load），按场景造 sector 并装进 Global。 */
    public static Campaign start(Path file) throws Exception {
        JSONObject scenario = Host.load(file);
        Sector sector = Sector.of(scenario);
        Global.setSector(sector);
        return new Campaign(sector, scenario.optJSONArray("steps"));
    }

    /** 读档：瞬态插件与监听不留（Sector.load），再 onGameLoad(false)。 */
    public void load() {
        sector.load();
        Host.modPlugin.onGameLoad(false);
    }

    /** 一帧：先等过节流间隔，再推进 sector 的脚本。 */
    public void tick() throws InterruptedException {
        Thread.sleep(TICK_GAP_MS);
        // Each tick passes a fixed 0.1 to the sector, where the game passes each frame's measured
        // time, so the number of ticks, not the 550 ms sleep, sets how much script time passes.
        sector.advance(0.1f);
    }

    /** 与舰队交互：对话框以它为目标，问每个注册的 CampaignPlugin 要对话插件（模组都不给，照常对话）。 */
    public void meet(Fleet fleet) {
        sector.ui.dialog = new Sector.Dialog(fleet);
        for (CampaignPlugin p : sector.plugins()) {
            if (p instanceof BaseCampaignPlugin b) b.pickInteractionDialogPlugin(fleet);
        }
    }

    /** 关掉交互对话框。 */
    public void leave() {
        sector.ui.dialog = null;
    }

    /** 这支舰队与玩家舰队开战（还没打完）。 */
    public Fleet.Battle join(Fleet fleet) {
        Fleet.Battle b = new Fleet.Battle(List.of(fleet, sector.playerFleet));
        fleet.battle = b;
        sector.playerFleet.battle = b;
        return b;
    }

    /** 战斗打完（玩家胜）：告诉每个监听 reportBattleOccurred，再 reportBattleFinished；双方离开战斗。 */
    public void finish(Fleet.Battle b) {
        b.done = true;
        for (CampaignEventListener l : sector.getAllListeners()) {
            if (l instanceof BaseCampaignEventListener e) e.reportBattleOccurred(sector.playerFleet, b);
        }
        for (CampaignEventListener l : sector.getAllListeners()) {
            if (l instanceof BaseCampaignEventListener e) e.reportBattleFinished(sector.playerFleet, b);
        }
        for (Object side : b.sides) ((Fleet) side).battle = null;
    }

    /** 舰队离开 sector：从地点里拿掉，再告诉监听（替身的 FleetDespawnReason 没有取值，传 null）。 */
    public void despawn(Fleet fleet) {
        for (Sector.Location l : sector.locations.values()) l.fleets.remove(fleet);
        for (CampaignEventListener l : sector.getAllListeners()) {
            if (l instanceof BaseCampaignEventListener e) e.reportFleetDespawned(fleet, null, null);
        }
    }

    /** 存档：beforeGameSave()。 */
    public void save() {
        Host.modPlugin.beforeGameSave();
    }

    /** campaign FILE：按场景的 "steps"（没有则按游戏的顺序）走一遍，每步之后印出它改了什么。 */
    public static void run(Path file, PrintStream out) throws Exception {
        Campaign c = start(file);
        c.changes(out, "scenario as saved", false);
        if (c.steps != null) {
            for (Object step : c.steps) c.step(String.valueOf(step), out);
            return;
        }
        out.println(">> onGameLoad(false)");
        c.load();
        c.changes(out, "after onGameLoad", true);
        for (int i = 1; i <= 3; i++) {
            out.println(">> advance scripts, tick " + i);
            c.tick();
            c.changes(out, "after tick " + i, true);
        }
        Fleet gone = null;
        for (Fleet f : c.fleets) {
            if (f.player) continue;
            out.println(">> interaction with " + f.id);
            c.meet(f);
            c.changes(out, "after interaction with " + f.id, true);
            out.println(">> battle " + f.id + " vs " + c.sector.playerFleet.id);
            c.finish(c.join(f));
            c.leave();
            c.changes(out, "after battle with " + f.id, true);
            gone = f;
        }
        if (gone != null) {
            out.println(">> fleet despawned: " + gone.id);
            c.despawn(gone);
            c.changes(out, "after despawn of " + gone.id, true);
        }
        out.println(">> beforeGameSave()");
        c.save();
        c.changes(out, "after beforeGameSave", true);
    }

    /** "steps" 里的一步；不认得的步或 id 只印一行，接着走。build 造船如刷新舰队 / 改装界面，remove 不重造。 */
    private void step(String step, PrintStream out) throws InterruptedException {
        String[] w = step.trim().split("\\s+");
        Fleet fleet = w.length == 2 ? sector.fleet(w[1]) : null;
        Member member = w.length > 1 ? member(w[1]) : null;
        String unknown = switch (w[0] + "/" + w.length) {
            case "load/1", "tick/1", "leave/1", "save/1" -> null;
            case "meet/2", "battle/2", "despawn/2" -> fleet == null ? "未知舰队：" + w[1] : null;
            case "build/2" -> member == null ? "未知成员：" + w[1] : null;
            case "remove/3" -> member == null ? "未知成员：" + w[1]
                    : member.getVariant().hasHullMod(w[2]) ? null : w[1] + " 的变体上没有船插：" + w[2];
            default -> "未知步骤：" + step;
        };
        if (unknown != null) {
            out.println(unknown);
            return;
        }
        out.println(">> " + step);
        switch (w[0]) {
            case "load" -> load();
            case "tick" -> tick();
            case "meet" -> meet(fleet);
            case "leave" -> leave();
            case "battle" -> finish(join(fleet));
            case "despawn" -> despawn(fleet);
            case "save" -> save();
            case "build" -> member.setVariant(member.getVariant(), false, true);
            default -> member.getVariant().removeMod(w[2]);
        }
        changes(out, "after " + step, true);
    }

    /** 按 id 找成员：开局的各舰队里，再是各市场的封存舰船。 */
    private Member member(String id) {
        for (Fleet f : fleets) if (f.member(id) != null) return f.member(id);
        for (Economy.Market market : sector.economy.markets) {
            for (Economy.Submarket sub : market.submarkets) {
                for (Member m : sub.cargo.mothballed.members) if (m.getId().equals(id)) return m;
            }
        }
        return null;
    }

    /** 印出与上一次相比变了的事实，一行一条。 */
    private void changes(PrintStream out, String title, boolean bays) {
        out.println("== " + title);
        Map<String, String> now = facts(bays);
        int n = 0;
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (e.getValue().equals(last.get(e.getKey()))) continue;
            out.println(e.getKey() + ": " + e.getValue());
            n++;
        }
        for (String k : last.keySet()) {
            if (!now.containsKey(k)) {
                out.println(k + ": (gone)");
                n++;
            }
        }
        if (n == 0) out.println("(no change)");
        last = now;
    }

    /**
     * 此刻的事实：势力清单、脚本 / 插件 / 监听（按类计数）、地点里的舰队、对话框、每艘船的船插与联队
     * （NPC 船还有是否挂着货舱改机库、读档后造出的船的机库数）、封存舰船的联队、注册表里的预定联队。
     */
    private Map<String, String> facts(boolean bays) {
        Map<String, String> f = new LinkedHashMap<>();
        for (Faction x : new TreeMap<>(sector.factions).values()) {
            f.put("faction " + x.id + " known hullmods", String.valueOf(x.knownHullMods));
            f.put("faction " + x.id + " priority hullmods", String.valueOf(x.priorityHullMods));
            f.put("faction " + x.id + " known fighters", String.valueOf(x.knownFighters));
            f.put("faction " + x.id + " priority fighters", String.valueOf(x.priorityFighters));
        }
        f.put("scripts", countByClass(sector.scripts));
        f.put("plugins", countByClass(sector.plugins));
        f.put("listeners", countByClass(sector.listeners));
        for (Sector.Location l : sector.locations.values()) {
            f.put("location " + l.name + " fleets", String.valueOf(l.fleets.stream().map(x -> x.id).toList()));
        }
        f.put("dialog target", sector.ui.dialog == null ? "none" : sector.ui.dialog.target().getId());
        for (Fleet fleet : fleets) {
            for (Member m : fleet.members()) {
                String k = "member " + fleet.id + "/" + m.getId();
                Variant v = (Variant) m.getVariant();
                f.put(k + " hullmods", String.valueOf(v.allModIds()));
                if (!fleet.player) {
                    f.put(k + " carries star_dock_cargo_to_hangar", v.hasHullMod("star_dock_cargo_to_hangar") ? "yes" : "no");
                    if (bays) f.put(k + " fighter bays", String.valueOf(m.ship().getNumFighterBays()));
                }
                f.put(k + " wings", wings(v));
            }
        }
        for (Economy.Market market : sector.economy.markets) {
            for (Economy.Submarket sub : market.submarkets) {
                for (Member m : sub.cargo.mothballed.members) {
                    f.put("mothballed " + market.id + "/" + sub.id + "/" + m.getId() + " wings", wings(m.getVariant()));
                }
            }
        }
        List<String> virtual = new ArrayList<>();
        K.o00000.forEach((id, spec) -> {
            if (id.startsWith("star_dock_vk_")) virtual.add(id + " ×" + spec.getNumFighters());
        });
        f.put("registry virtual wings", String.valueOf(virtual));
        return f;
    }

    private static String wings(ShipVariantAPI v) {
        return String.valueOf(v.getWings().stream().filter(w -> w != null && !w.isEmpty()).toList());
    }

    private static String countByClass(List<?> objects) {
        Map<String, Integer> n = new TreeMap<>();
        for (Object o : objects) n.merge(o.getClass().getSimpleName(), 1, Integer::sum);
        return n.toString();
    }
}
