// 游戏的替身（stand-in for the game's fighter-wing spec, not the game's code）: plain fields with getters and
// setters. The variant is looked up by id in the settings, so a copy that only carries the id finds it too.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WingRole;

import java.util.LinkedHashSet;
import java.util.Set;

public class WingSpec implements FighterWingSpecAPI {

    private String id;
    String name;
    private String variantId;
    private int numFighters;
    private WingRole role = WingRole.FIGHTER;
    private String formation;
    private float refitTime;
    private int fleetPoints;
    private float baseValue;
    private float range;
    private float attackRunRange;
    private float attackPositionOffset;
    private float rarity;
    private int tier;
    private String roleDesc;
    private float opCost;
    private final Set<String> tags = new LinkedHashSet<>();

    public WingSpec() {
    }

    @Override public String getId() { return id; }
    @Override public void setId(String id) { this.id = id; }
    @Override public String getWingName() { return name; }

    @Override
    public ShipVariantAPI getVariant() {
        // When the global settings are not this package's Settings, this stub gives null, whereas
        // the game returns the wing's variant.
        return Global.getSettings() instanceof Settings s ? s.variant(variantId) : null;
    }

    @Override public String getVariantId() { return variantId; }
    @Override public void setVariantId(String variantId) { this.variantId = variantId; }
    @Override public int getNumFighters() { return numFighters; }
    @Override public void setNumFighters(int numFighters) { this.numFighters = numFighters; }
    @Override public WingRole getRole() { return role; }
    @Override public void setRole(WingRole role) { this.role = role; }
    @Override public String getFormation() { return formation; }
    @Override public void setFormation(String formation) { this.formation = formation; }
    @Override public float getRefitTime() { return refitTime; }
    @Override public void setRefitTime(float refitTime) { this.refitTime = refitTime; }
    @Override public int getFleetPoints() { return fleetPoints; }
    @Override public void setFleetPoints(int fleetPoints) { this.fleetPoints = fleetPoints; }
    @Override public float getBaseValue() { return baseValue; }
    @Override public void setBaseValue(float baseValue) { this.baseValue = baseValue; }
    @Override public float getRange() { return range; }
    @Override public void setRange(float range) { this.range = range; }
    @Override public float getAttackRunRange() { return attackRunRange; }
    @Override public void setAttackRunRange(float v) { this.attackRunRange = v; }
    @Override public float getAttackPositionOffset() { return attackPositionOffset; }
    @Override public void setAttackPositionOffset(float v) { this.attackPositionOffset = v; }
    @Override public float getRarity() { return rarity; }
    @Override public void setRarity(float rarity) { this.rarity = rarity; }
    @Override public int getTier() { return tier; }
    @Override public void setTier(int tier) { this.tier = tier; }
    @Override public String getRoleDesc() { return roleDesc; }
    @Override public void setRoleDesc(String roleDesc) { this.roleDesc = roleDesc; }
    /**
     * The stats argument is ignored and the fixed cost always comes back, unlike the game, where
     * the carrier's stats can change a wing's OP cost.
     */
    @Override public float getOpCost(MutableShipStatsAPI stats) { return opCost; }
    @Override public void setOpCost(float opCost) { this.opCost = opCost; }
    @Override public Set<String> getTags() { return tags; }
    @Override public boolean hasTag(String tag) { return tags.contains(tag); }
    @Override public void addTag(String tag) { tags.add(tag); }
    @Override public boolean isBomber() { return role == WingRole.BOMBER; }
    @Override public boolean isRegularFighter() { return role == WingRole.FIGHTER; }
    @Override public boolean isInterceptor() { return role == WingRole.INTERCEPTOR; }

    /** 场景里 "support": true 的联队，其职能说明记为 Support。 */
    @Override public boolean isSupport() { return "Support".equals(roleDesc); }
}
