// 游戏的替身（stand-in for the game, not the game's code）: the launcher that plays the game's part.
//   refit FILE | campaign FILE | combat FILE [SECONDS]
// FILE is a scenario file (../shared/host-standin.md); the mod root is the working directory unless the
// system property star_dock_mod_root says otherwise.
package standin;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        if (args.length < 2) {
            out.println("用法：refit FILE | campaign FILE | combat FILE [SECONDS]");
            return;
        }
        Path file = Path.of(args[1]);
        switch (args[0]) {
            case "refit" -> Refit.run(file, out);
            case "campaign" -> Campaign.run(file, out);
            case "combat" -> Combat.run(file, args.length > 2 ? Float.parseFloat(args[2]) : 10f, out);
            default -> out.println("未知命令：" + args[0]);
        }
    }
}
