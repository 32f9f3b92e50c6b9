// 游戏的替身（stand-in for the game's weapon slot, not the game's code）.
package standin;

import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import org.lwjgl.util.vector.Vector2f;

public class Slot implements WeaponSlotAPI {

    final String id;
    final WeaponAPI.WeaponType type;
    final WeaponAPI.WeaponSize size;
    final boolean builtIn, decorative, system;

    Slot(String id, WeaponAPI.WeaponType type, WeaponAPI.WeaponSize size,
         boolean builtIn, boolean decorative, boolean system) {
        this.id = id;
        this.type = type;
        this.size = size;
        this.builtIn = builtIn;
        this.decorative = decorative;
        this.system = system;
    }

    @Override public String getId() { return id; }
    @Override public boolean isDecorative() { return decorative; }
    @Override public boolean isBuiltIn() { return builtIn; }
    @Override public boolean isSystemSlot() { return system; }
    @Override public WeaponAPI.WeaponType getWeaponType() { return type; }
    @Override public WeaponAPI.WeaponSize getSlotSize() { return size; }
    /** 槽位在船体上的位置：替身不摆槽位，都在船心。 */
    @Override public Vector2f getLocation() { return new Vector2f(); }
}
