// 游戏的替身（stand-in for the game's tooltip, not the game's code）: text only. Paragraphs are lines, %s
// are filled by String.format when highlights are given, a table is a header line and a line per row, cells joined by " | ".
package standin;

import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class Tooltip implements TooltipMakerAPI {

    public final List<String> lines = new ArrayList<>();
    private int rows;

    @Override public void addPara(String text, float pad) { lines.add(text); }
    @Override public void addPara(String text, Color color, float pad) { lines.add(text); }

    @Override
    public void addPara(String format, float pad, Color highlight, String... highlights) {
        lines.add(highlights.length == 0 ? format : String.format(format, (Object[]) highlights));
    }

    @Override public void addSectionHeading(String text, Alignment align, float pad) { lines.add("== " + text); }

    @Override
    public void beginTable(Color base, Color dark, Color bright, float itemHeight, Object... columns) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i + 1 < columns.length; i += 2) names.add(String.valueOf(columns[i]));
        lines.add("| " + String.join(" | ", names));
        rows = 0;
    }

    /** 每格是（对齐，颜色，文字）三个一组。 */
    @Override
    public void addRow(Object... data) {
        List<String> cells = new ArrayList<>();
        for (int i = 2; i < data.length; i += 3) cells.add(String.valueOf(data[i]));
        lines.add("| " + String.join(" | ", cells));
        rows++;
    }

    @Override public void addTable(String emptyText, int andMore, float pad) { if (rows == 0) lines.add(emptyText); }
}
