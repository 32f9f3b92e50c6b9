// 游戏的替身（stand-in for the game's economy, not the game's code）: markets, their submarkets, and each
// submarket's cargo with its mothballed ships.
package standin;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

import java.util.ArrayList;
import java.util.List;

public class Economy implements EconomyAPI {

    final List<Market> markets = new ArrayList<>();

    @Override public List<MarketAPI> getMarketsCopy() { return new ArrayList<>(markets); }

    public static class Market implements MarketAPI {

        final String id;
        final List<Submarket> submarkets = new ArrayList<>();

        Market(String id) {
            this.id = id;
        }

        @Override public List<SubmarketAPI> getSubmarketsCopy() { return new ArrayList<>(submarkets); }
    }

    public static class Submarket implements SubmarketAPI {

        final String id;
        final Cargo cargo;

        Submarket(String id, List<Member> mothballed) {
            this.id = id;
            this.cargo = new Cargo(mothballed);
        }

        @Override public CargoAPI getCargo() { return cargo; }
    }

    public static class Cargo implements CargoAPI {

        final Fleet.Data mothballed;

        Cargo(List<Member> mothballed) {
            this.mothballed = new Fleet.Data(mothballed);
        }

        @Override public FleetDataAPI getMothballedShips() { return mothballed; }
    }
}
