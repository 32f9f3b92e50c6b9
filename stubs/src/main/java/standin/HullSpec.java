// 游戏的替身（stand-in for the game's hull spec, not the game's code）: plain fields from the scenario file.
// clone() returns a HullSpec with its own copies of the built-in wings and built-in mods.
package standin;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HullSpec implements ShipHullSpecAPI, Cloneable {

    String id, name;
    ShipAPI.HullSize size = ShipAPI.HullSize.FRIGATE;
    float cargo, suppliesToRecover, hitpoints, radius, maxSpeed, acceleration, turnRate;
    int fighterBays;
    Map<String, Slot> slots = new LinkedHashMap<>();
    Set<String> tags = new LinkedHashSet<>();
    private List<String> builtInMods = new ArrayList<>();
    private List<String> builtInWings = new ArrayList<>();

    @Override
    public HullSpec clone() {
        try {
            HullSpec copy = (HullSpec) super.clone();
            copy.builtInMods = new ArrayList<>(builtInMods);
            copy.builtInWings = new ArrayList<>(builtInWings);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public String getHullId() { return id; }
    @Override public String getHullName() { return name; }
    @Override public ShipAPI.HullSize getHullSize() { return size; }
    @Override public float getCargo() { return cargo; }
    @Override public int getFighterBays() { return fighterBays; }
    @Override public float getSuppliesToRecover() { return suppliesToRecover; }
    @Override public boolean isBuiltInMod(String modId) { return builtInMods.contains(modId); }
    @Override public void addBuiltInMod(String modId) { if (!builtInMods.contains(modId)) builtInMods.add(modId); }
    @Override public List<String> getBuiltInWings() { return builtInWings; }
    @Override public List<WeaponSlotAPI> getAllWeaponSlotsCopy() { return new ArrayList<>(slots.values()); }

    List<String> builtInMods() { return builtInMods; }
}
