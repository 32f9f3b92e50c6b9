// 游戏的替身（stand-in for the game's campaign sector, not the game's code）: the player fleet, locations
// holding fleets, factions, the economy, every-frame scripts, registered campaign plugins, listeners and the
// campaign UI with its interaction dialog. Read from the scenario file (../shared/host-standin.md).
package standin;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.BaseCampaignPlugin;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sector implements SectorAPI {

    final Map<String, Faction> factions = new LinkedHashMap<>();
    final Map<String, Location> locations = new LinkedHashMap<>();
    final Economy economy = new Economy();
    final Ui ui = new Ui();
    final List<EveryFrameScript> scripts = new ArrayList<>();
    final List<CampaignPlugin> plugins = new ArrayList<>();
    final List<CampaignEventListener> listeners = new ArrayList<>();
    Fleet playerFleet;

    /** 场景里的 factions、fleets（按 "location" 放进地点，缺省 hyperspace）与 markets。 */
    static Sector of(JSONObject scenario) {
        Sector s = new Sector();
        JSONObject f = scenario.optJSONObject("factions", new JSONObject());
        for (String id : f.keySet()) s.factions.put(id, new Faction(id, f.getJSONObject(id)));
        for (Object o : scenario.optJSONArray("fleets", new JSONArray())) {
            JSONObject j = (JSONObject) o;
            String id = j.getString("id");
            Fleet fleet = new Fleet(id, j.optString("name", id), s.faction(j.optString("faction", "neutral")),
                    j.optBoolean("player"), Host.membersOf(j));
            if (fleet.player) s.playerFleet = fleet;
            s.locations.computeIfAbsent(j.optString("location", "hyperspace"), Location::new).fleets.add(fleet);
        }
        for (Object o : scenario.optJSONArray("markets", new JSONArray())) {
            JSONObject j = (JSONObject) o;
            Economy.Market market = new Economy.Market(j.getString("id"));
            for (Object sub : j.optJSONArray("submarkets", new JSONArray())) {
                JSONObject sj = (JSONObject) sub;
                JSONObject stored = new JSONObject().put("members", sj.optJSONArray("mothballed", new JSONArray()));
                market.submarkets.add(new Economy.Submarket(sj.getString("id"), Host.membersOf(stored)));
            }
            s.economy.markets.add(market);
        }
        return s;
    }

    /** 按 id 找势力；场景里没写的势力是个空的（id 为 player 的算玩家势力）。 */
    public Faction faction(String id) {
        return factions.computeIfAbsent(id, k -> new Faction(k, new JSONObject().put("player", k.equals("player"))));
    }

    /** 各地点里的舰队，按地点顺序。 */
    public List<Fleet> fleets() {
        List<Fleet> out = new ArrayList<>();
        for (Location l : locations.values()) out.addAll(l.fleets);
        return out;
    }

    public Fleet fleet(String id) {
        for (Fleet f : fleets()) if (f.id.equals(id)) return f;
        return null;
    }

    public List<EveryFrameScript> scripts() { return new ArrayList<>(scripts); }
    public List<CampaignPlugin> plugins() { return new ArrayList<>(plugins); }

    /**
     * 读一次档：瞬态的插件（isTransient）与监听不进存档，读档后就没有它们（本 API 只有
     * addTransientListener 一种加法，所以监听全是瞬态的）；脚本随存档留下。
     */
    void load() {
        plugins.removeIf(p -> p instanceof BaseCampaignPlugin b && b.isTransient());
        listeners.clear();
    }

    /** 一帧：推进每个没结束的脚本（启动器里的 sector 不暂停），再去掉结束了的。 */
    void advance(float amount) {
        for (EveryFrameScript s : new ArrayList<>(scripts)) if (!s.isDone()) s.advance(amount);
        scripts.removeIf(EveryFrameScript::isDone);
    }

    /**
     * This is null when the scenario marks no fleet as player, while a game campaign always has a
     * player fleet.
     */
    @Override public CampaignFleetAPI getPlayerFleet() { return playerFleet; }
    /**
     * A location exists here only if some fleet names it, and that includes hyperspace, so a
     * scenario without fleets has none. The game always has hyperspace and its star systems.
     */
    @Override public List<LocationAPI> getAllLocations() { return new ArrayList<>(locations.values()); }
    @Override public List<FactionAPI> getAllFactions() { return new ArrayList<>(factions.values()); }
    @Override public CampaignUIAPI getCampaignUI() { return ui; }
    @Override public EconomyAPI getEconomy() { return economy; }
    @Override public void removeScriptsOfClass(Class<?> c) { scripts.removeIf(s -> s.getClass() == c); }
    @Override public void addScript(EveryFrameScript script) { scripts.add(script); }
    @Override public void registerPlugin(CampaignPlugin plugin) { plugins.add(plugin); }
    @Override public List<CampaignEventListener> getAllListeners() { return new ArrayList<>(listeners); }
    @Override public void removeListener(CampaignEventListener listener) { listeners.remove(listener); }
    @Override public void addTransientListener(CampaignEventListener listener) { listeners.add(listener); }

    /** 一个地点（星系、超空间）和其中的舰队。 */
    public static class Location implements LocationAPI {

        final String name;
        final List<Fleet> fleets = new ArrayList<>();

        Location(String name) {
            this.name = name;
        }

        @Override public List<CampaignFleetAPI> getFleets() { return new ArrayList<>(fleets); }
    }

    /** 战役界面：开着的交互对话框（没有则 null）。 */
    public static class Ui implements CampaignUIAPI {

        Dialog dialog;

        @Override public boolean isShowingDialog() { return dialog != null; }
        @Override public InteractionDialogAPI getCurrentInteractionDialog() { return dialog; }
    }

    /** 交互对话框与它的目标。 */
    record Dialog(SectorEntityToken target) implements InteractionDialogAPI {
        @Override public SectorEntityToken getInteractionTarget() { return target; }
    }
}
