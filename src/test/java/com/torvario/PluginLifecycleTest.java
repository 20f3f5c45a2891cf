/*
 * Tests the plug-in's life cycle: enabling from plugin.yml, disabling on shutdown, the top-level
 * admin commands with their permission check, config reload, and refusing to enable without
 * WorldEdit. Each test builds its own ServerHarness in a fresh folder.
 */
package com.torvario;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {

    @TempDir
    Path folder;

    @Test
    void startEnablesFromPluginYmlAndStopDisables() throws Exception {
        ServerHarness harness = new ServerHarness(folder);
        String version = harness.plugin.getPluginMeta().getVersion();

        assertTrue(harness.plugin.isEnabled());
        // The plugin.yml version must start with three dot-separated numbers; anything may follow
        // them.
        assertTrue(version.matches("\\d+\\.\\d+\\.\\d+.*"), version);
        assertTrue(harness.log().contains("TorvaRio v" + version + " enabled successfully"));
        // On first start, the default config is written into the plug-in's folder.
        assertTrue(Files.readString(folder.resolve("plugins/TorvaRio/config.yml")).contains("max-arena-size: 1000000"));
        assertTrue(harness.console("torvario ver").contains("TorvaRio v" + version + " by TorvaRio Team"));

        harness.server.shutdown();
        assertFalse(harness.plugin.isEnabled());
        // The disable message is the last line the console receives.
        assertTrue(harness.log().endsWith("TorvaRio disabled successfully!"));
    }

    @Test
    void adminCommandsAnswerAndCheckPermission() throws Exception {
        ServerHarness harness = new ServerHarness(folder);

        String help = harness.console("torvario");
        assertTrue(help.contains("Arena Management:") && help.contains("Snapshot Management:") && help.contains("Automatic Restore:"), help);
        String debug = harness.console("torvario debug");
        // A fresh config leaves auto-restore switched off.
        assertTrue(debug.contains("Plugin Status: ENABLED") && debug.contains("Auto-Restore Enabled: NO"), debug);
        String unknown = harness.console("torvario nosuch");
        // An unknown subcommand is named and followed by the command help.
        assertTrue(unknown.contains("Unknown subcommand: nosuch") && unknown.contains("TorvaRio Commands"), unknown);

        Player guest = harness.player("Guest");
        guest.setOp(false);
        // A non-op player is refused even for help.
        assertTrue(harness.run(guest, "torvario help").contains("You don't have permission to do that!"));
        assertTrue(harness.run(guest, "torvario arena list").contains("You don't have permission to do that!"));
    }

    @Test
    void reloadRereadsConfig() throws Exception {
        ServerHarness harness = new ServerHarness(folder);
        Path config = folder.resolve("plugins/TorvaRio/config.yml");
        // The default prefix must match this text exactly, or replace changes nothing and the
        // prefix checks below fail.
        Files.writeString(config, Files.readString(config).replace("prefix: '§8[§bTorvaRio§8]§r '", "prefix: '[Arenas] '"));

        // The reply already uses the new prefix, so reload rereads config.yml before answering.
        assertTrue(harness.console("torvario reload").endsWith("[Arenas] TorvaRio reloaded successfully!"));
        assertTrue(harness.console("torvario version").startsWith("[Arenas] TorvaRio v"));
    }

    @Test
    void disablesItselfWithoutWorldEdit() throws Exception {
        // Passing false disables WorldEdit before the plug-in loads.
        ServerHarness harness = new ServerHarness(folder, false);

        assertFalse(harness.plugin.isEnabled());
        assertTrue(harness.log().contains("Failed to enable TorvaRio: WorldEdit is required but not available!"));
        // The failed plug-in leaves no torvario command, so the server answers that the command is
        // unknown.
        assertTrue(harness.console("torvario").contains("Unknown command"));
    }
}
