// 游戏的替身（stand-in for the game's faction, not the game's code）: what a faction knows, as live mutable
// sets whose iterators remove (the mod removes through them).
package standin;

import com.fs.starfarer.api.campaign.FactionAPI;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Faction implements FactionAPI {

    final String id;
    final boolean player;
    final Set<String> knownHullMods, priorityHullMods, knownFighters, priorityFighters;

    /** 场景里的 {"player", "knownHullMods", "priorityHullMods", "knownFighters", "priorityFighters"}。 */
    Faction(String id, JSONObject j) {
        this.id = id;
        player = j.optBoolean("player");
        knownHullMods = set(j, "knownHullMods");
        priorityHullMods = set(j, "priorityHullMods");
        knownFighters = set(j, "knownFighters");
        priorityFighters = set(j, "priorityFighters");
    }

    private static Set<String> set(JSONObject j, String name) {
        Set<String> out = new LinkedHashSet<>();
        for (Object o : j.optJSONArray(name, new JSONArray())) out.add(String.valueOf(o));
        return out;
    }

    @Override public String getId() { return id; }
    @Override public boolean isPlayerFaction() { return player; }
    @Override public Set<String> getKnownHullMods() { return knownHullMods; }
    @Override public Set<String> getPriorityHullMods() { return priorityHullMods; }
    @Override public Set<String> getKnownFighters() { return knownFighters; }
    @Override public Set<String> getPriorityFighters() { return priorityFighters; }
    @Override public void removeKnownFighter(String wingId) { knownFighters.remove(wingId); }
    @Override public void removePriorityFighter(String wingId) { priorityFighters.remove(wingId); }
}
