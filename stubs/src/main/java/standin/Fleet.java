// 游戏的替身（stand-in for the game's campaign fleet, not the game's code）: a fleet on the map (id, name,
// faction, player flag, members, the battle it is in), its fleet data, and a campaign battle.
package standin;

import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.List;

public class Fleet implements CampaignFleetAPI {

    final String id, name;
    final Faction faction;
    final boolean player;
    final Data data;
    Battle battle;

    Fleet(String id, String name, Faction faction, boolean player, List<Member> members) {
        this.id = id;
        this.name = name;
        this.faction = faction;
        this.player = player;
        this.data = new Data(members);
    }

    public Member member(String memberId) {
        for (Member m : data.members) if (m.getId().equals(memberId)) return m;
        return null;
    }

    public List<Member> members() { return data.members; }

    @Override public String getId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isPlayerFleet() { return player; }
    @Override public FactionAPI getFaction() { return faction; }
    @Override public FleetDataAPI getFleetData() { return data; }
    @Override public BattleAPI getBattle() { return battle; }

    /** 舰队（或封存舰船）的成员。 */
    public static class Data implements FleetDataAPI {

        final List<Member> members;

        Data(List<Member> members) {
            this.members = new ArrayList<>(members);
        }

        @Override public List<FleetMemberAPI> getMembersListCopy() { return new ArrayList<>(members); }
    }

    /** 一场战役战斗：双方舰队、开战时的快照，打完了没有。 */
    public static class Battle implements BattleAPI {

        final List<CampaignFleetAPI> sides, snapshot;
        boolean done;

        Battle(List<CampaignFleetAPI> sides) {
            this.sides = new ArrayList<>(sides);
            this.snapshot = new ArrayList<>(sides);
        }

        @Override public List<CampaignFleetAPI> getBothSides() { return new ArrayList<>(sides); }
        @Override public List<CampaignFleetAPI> getSnapshotBothSides() { return new ArrayList<>(snapshot); }
        @Override public boolean isDone() { return done; }
    }
}
