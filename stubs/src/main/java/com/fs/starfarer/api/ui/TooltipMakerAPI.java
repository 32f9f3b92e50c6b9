// 游戏 API 的替身（stand-in for the game's API, not the game's code）: builds a tooltip: paragraphs, headings, tables.
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface TooltipMakerAPI {

    void addPara(String text, float pad);

    void addPara(String text, Color color, float pad);

    void addPara(String format, float pad, Color highlight, String... highlights);

    void addSectionHeading(String text, Alignment align, float pad);

    void beginTable(Color base, Color dark, Color bright, float itemHeight, Object... columns);

    void addRow(Object... data);

    void addTable(String emptyText, int andMore, float pad);
}
