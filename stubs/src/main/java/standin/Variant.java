// 游戏的替身（stand-in for the game's ship variant, not the game's code）. Wings are one list indexed by bay:
// its first entries read as the current hull spec's built-in wings (swapping the hull spec changes what they
// read, not the rest of the list); setWingId writes at its index ("" blanks it).
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Variant implements ShipVariantAPI, Cloneable {

    String variantId;
    private ShipHullSpecAPI hullSpec;
    private LinkedHashSet<String> hullMods = new LinkedHashSet<>();
    private LinkedHashSet<String> permaMods = new LinkedHashSet<>();
    private LinkedHashSet<String> sMods = new LinkedHashSet<>();
    private ArrayList<String> wings = new ArrayList<>();
    private LinkedHashMap<String, String> weapons = new LinkedHashMap<>();
    private LinkedHashSet<String> tags = new LinkedHashSet<>();

    Variant(String variantId, ShipHullSpecAPI hullSpec) {
        this.variantId = variantId;
        this.hullSpec = hullSpec;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Variant clone() {
        try {
            Variant copy = (Variant) super.clone();
            copy.hullMods = (LinkedHashSet<String>) hullMods.clone();
            copy.permaMods = (LinkedHashSet<String>) permaMods.clone();
            copy.sMods = (LinkedHashSet<String>) sMods.clone();
            copy.wings = new ArrayList<>(wings);
            copy.weapons = new LinkedHashMap<>(weapons);
            copy.tags = new LinkedHashSet<>(tags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public String getHullVariantId() { return variantId; }
    @Override public ShipHullSpecAPI getHullSpec() { return hullSpec; }
    @Override public void setHullSpecAPI(ShipHullSpecAPI hullSpec) { this.hullSpec = hullSpec; }

    @Override
    public boolean hasHullMod(String id) {
        return hullMods.contains(id) || permaMods.contains(id) || sMods.contains(id)
                || (hullSpec != null && hullSpec.isBuiltInMod(id));
    }

    @Override public boolean hasTag(String tag) { return tags.contains(tag); }
    @Override public Set<String> getPermaMods() { return permaMods; }
    @Override public Set<String> getSMods() { return sMods; }
    @Override public void addMod(String id) { hullMods.add(id); }

    @Override
    public void removeMod(String id) {
        hullMods.remove(id);
        permaMods.remove(id);
        sMods.remove(id);
    }

    /** 变体上的船插（普通、永久、S 插）与当前船体规格的内置船插，按这个顺序、不重复。 */
    public List<String> allModIds() {
        Set<String> ids = new LinkedHashSet<>(hullMods);
        ids.addAll(permaMods);
        ids.addAll(sMods);
        if (hullSpec instanceof HullSpec h) ids.addAll(h.builtInMods());
        return new ArrayList<>(ids);
    }

    @Override public Collection<String> getFittedWeaponSlots() { return new ArrayList<>(weapons.keySet()); }

    @Override
    public WeaponSlotAPI getSlot(String slotId) {
        // Only this package's HullSpec is searched, so with any other hull spec this stub gives
        // null, unlike the game, which looks the slot up on the variant's hull.
        return hullSpec instanceof HullSpec h ? h.slots.get(slotId) : null;
    }

    @Override public String getWeaponId(String slotId) { return weapons.get(slotId); }

    @Override
    public WeaponSpecAPI getWeaponSpec(String slotId) {
        String weaponId = weapons.get(slotId);
        return weaponId == null ? null : Global.getSettings().getWeaponSpec(weaponId);
    }

    public void setWeapon(String slotId, String weaponId) { weapons.put(slotId, weaponId); }

    @Override
    public List<String> getWings() {
        List<String> all = new ArrayList<>(wings);
        int builtIns = builtInWingCount();
        while (all.size() < builtIns) all.add("");
        for (int i = 0; i < builtIns; i++) all.set(i, hullSpec.getBuiltInWings().get(i));
        return all;
    }

    @Override
    public String getWingId(int index) {
        List<String> all = getWings();
        return index >= 0 && index < all.size() ? all.get(index) : null;
    }

    @Override
    public void setWingId(int index, String wingId) {
        if (index < 0) return;
        while (wings.size() <= index) wings.add("");
        wings.set(index, wingId == null ? "" : wingId);
    }

    private int builtInWingCount() {
        return hullSpec == null || hullSpec.getBuiltInWings() == null ? 0 : hullSpec.getBuiltInWings().size();
    }

    Set<String> hullMods() { return hullMods; }
    Set<String> tags() { return tags; }
}
