// 游戏 API 的替身（stand-in for the game's API, not the game's code）: the campaign sector.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;

import java.util.List;

/**
 * Declares only part of the game's SectorAPI methods.
 */
public interface SectorAPI {

    CampaignFleetAPI getPlayerFleet();

    List<LocationAPI> getAllLocations();

    List<FactionAPI> getAllFactions();

    CampaignUIAPI getCampaignUI();

    EconomyAPI getEconomy();

    void removeScriptsOfClass(Class<?> c);

    void addScript(EveryFrameScript script);

    void registerPlugin(CampaignPlugin plugin);

    List<CampaignEventListener> getAllListeners();

    void removeListener(CampaignEventListener listener);

    void addTransientListener(CampaignEventListener listener);
}
