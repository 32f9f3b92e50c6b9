// 游戏的替身（stand-in for the game's hullmod spec, not the game's code）: one row of hull_mods.csv.
package standin;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;

public class HullModSpec implements HullModSpecAPI {

    public final String id, name, desc, sModDesc;
    public final boolean hidden;
    public final BaseHullMod script;

    HullModSpec(String id, String name, String desc, String sModDesc, boolean hidden, BaseHullMod script) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.sModDesc = sModDesc;
        this.hidden = hidden;
        this.script = script;
    }

    @Override
    public String getSModDescription(ShipAPI.HullSize hullSize) {
        return sModDesc == null || sModDesc.isEmpty() ? null : sModDesc;
    }
}
