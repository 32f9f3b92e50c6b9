// 游戏 API 的替身（stand-in for the game's API, not the game's code）: hullmod base class. The launcher sets the
// public spec field. isSMod: the variant's S-mod ids contain this spec's id; the picker shows the mod and
// it applies unless a subclass says otherwise; other methods do nothing and answer false / null.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class BaseHullMod {

    public HullModSpecAPI spec;

    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
    }

    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
    }

    public void advanceInCombat(ShipAPI ship, float amount) {
    }

    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship,
            float width, boolean isForModSpec) {
    }

    public boolean isApplicableToShip(ShipAPI ship) {
        return true;
    }

    public String getUnapplicableReason(ShipAPI ship) {
        return null;
    }

    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        return null;
    }

    public boolean affectsOPCosts() {
        return false;
    }

    public boolean showInRefitScreenModPickerFor(ShipAPI ship) {
        return true;
    }

    public boolean isSMod(MutableShipStatsAPI stats) {
        return sModOn(stats == null ? null : stats.getVariant());
    }

    public boolean isSMod(ShipAPI ship) {
        return sModOn(ship == null ? null : ship.getVariant());
    }

    private boolean sModOn(ShipVariantAPI variant) {
        // 替身的 spec（standin.HullModSpec）带着 hull_mods.csv 的 id
        String id = spec instanceof standin.HullModSpec s ? s.id : null;
        return variant != null && id != null && variant.getSMods() != null && variant.getSMods().contains(id);
    }
}
