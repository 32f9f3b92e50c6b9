package com.melvarix.stardock.npcguard;

import com.melvarix.stardock.core.HullModIds;

import java.util.Collection;
import java.util.Iterator;

/**
 * 「只给玩家用」护栏的纯逻辑：识别本插件的 hullmod id，并从名单里剔除这些项目。
 * <p>
 * 此类不碰仿真对象；真正操作 FactionAPI / FleetMemberAPI 等的调用在 {@link PlayerOnlyGuard}。
 */
public final class NpcGuardMath {

    /** 本插件全部 hullmod id，取自 {@link HullModIds#ALL}。 */
    public static final String[] OUR_HULLMOD_IDS = HullModIds.ALL;

    private NpcGuardMath() {}

    /** {@code hullModId} 是否属于本插件的项目。null 安全（返回 false）。 */
    public static boolean isOurs(String hullModId) {
        if (hullModId == null) return false;
        for (String id : OUR_HULLMOD_IDS) {
            if (id.equals(hullModId)) return true;
        }
        return false;
    }

    /**
     * 从 {@code ids} 中「原地」移除所有我方项目（经迭代器删除），返回摘除条数。
     * 只剔除本插件的 id，其余 id 一律保留。null 或空集合返回 0。
     */
    public static int scrub(Collection<String> ids) {
        if (ids == null || ids.isEmpty()) return 0;
        int n = 0;
        // Removing through the iterator is what allows deletion while walking. A collection
        // without remove support throws out of here.
        Iterator<String> it = ids.iterator();
        while (it.hasNext()) {
            if (isOurs(it.next())) {
                it.remove();
                // Duplicates are each removed and each counted.
                n++;
            }
        }
        return n;
    }
}
