/*
 * Tests the autorestore subcommands and tab completion for the torvario command. Before each test,
 * Pit is created and the snapshot "base" is taken while 1,64,1 holds stone, so a restore shows up
 * as that block turning back to stone. Time advances only through ticks(), which lets the tests
 * check exactly when a scheduled restore fires. Schedules are also checked across disable, enable,
 * remove, reload and a full restart.
 */
package com.torvario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoRestoreAndCompletionTest {

    @TempDir
    Path folder;

    private ServerHarness harness;
    private Player alex;
    private World world;

    @BeforeEach
    void startWithPitAndBase() throws Exception {
        harness = new ServerHarness(folder);
        alex = harness.player("Alex");
        world = alex.getWorld();
        harness.createPit(alex);
        // The stone is placed before the snapshot, so the snapshot records it.
        world.setBlock(1, 64, 1, "stone");
        harness.run(alex, "torvario snapshot Pit base");
    }

    /**
     * Advances the scheduler the given number of ticks, then runs until idle so any work those
     * ticks started finishes before the assertions.
     */
    private void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            harness.server.getScheduler().tick();
        }
        harness.server.runUntilIdle();
    }

    @Test
    void setRestoresTheArenaEveryInterval() throws Exception {
        assertTrue(harness.console("torvario autorestore set Pit base 30")
                .contains("Auto-restore configured for arena 'Pit' every 30 seconds using snapshot 'base'."));
        // The schedule is written to config.yml, not only kept in memory.
        assertTrue(Files.readString(folder.resolve("plugins/TorvaRio/config.yml")).contains("interval-seconds: 30"));
        String list = harness.console("torvario autorestore list");
        // The listing uses the lower-case key "pit" for the arena.
        assertTrue(list.contains("Auto-restore is currently enabled. Active schedules: 1") && list.contains("pit -> base every 30s [active]"), list);

        world.setBlock(1, 64, 1, "dirt");
        // 30 seconds is 600 ticks at 20 per second; after 550 ticks the first restore has not
        // fired yet.
        ticks(550);
        assertEquals("dirt", world.getBlock(1, 64, 1));
        // After 610 ticks in total, the first interval has passed and the block is back to stone.
        ticks(60);
        assertEquals("stone", world.getBlock(1, 64, 1));
    }

    @Test
    void setRefusesBadArguments() throws Exception {
        assertTrue(harness.console("torvario autorestore set Pit base").contains("Usage: /torvario autorestore set"));
        // 29 is below the 30-second minimum; the maximum is 86400 seconds.
        assertTrue(harness.console("torvario autorestore set Pit base 29").contains("Interval must be between 30 and 86400 seconds."));
        // A unit suffix such as "s" is refused; only a plain integer is accepted.
        assertTrue(harness.console("torvario autorestore set Pit base 60s").contains("Interval must be a whole number of seconds."));
        assertTrue(harness.console("torvario autorestore set Nosuch base 60").contains("Arena 'Nosuch' not found!"));
        assertTrue(harness.console("torvario autorestore set Pit nosuch 60").contains("Snapshot 'nosuch' not found in arena 'Pit'"));
        // None of the refused sets above left a schedule behind.
        assertTrue(harness.console("torvario autorestore list").contains("No auto-restore schedules configured."));
    }

    @Test
    void disableEnableRemoveAndHelp() throws Exception {
        harness.console("torvario autorestore set Pit base 30");

        // disable keeps the schedule but marks it inactive and drops the active count to 0.
        assertTrue(harness.console("torvario autorestore disable").contains("Auto-restore schedules disabled."));
        String list = harness.console("torvario autorestore list");
        assertTrue(list.contains("currently disabled. Active schedules: 0") && list.contains("pit -> base every 30s [inactive]"), list);
        harness.console("torvario autorestore enable");
        assertTrue(harness.console("torvario autorestore list").contains("[active]"));

        assertTrue(harness.console("torvario autorestore remove Pit").contains("Removed auto-restore schedule for arena 'Pit'."));
        // "delete" reaches the same removal path, and there is nothing left to remove.
        assertTrue(harness.console("torvario autorestore delete Pit").contains("No auto-restore schedule exists for arena 'Pit'."));
        assertTrue(harness.console("torvario autorestore list").contains("Active schedules: 0"));

        String help = harness.console("torvario autorestore help");
        assertTrue(help.contains("/torvario autorestore list") && help.contains("/torvario autorestore set <arena> <snapshot> <intervalSeconds>"), help);
        // Bare "autorestore" also prints the help, including disable.
        assertTrue(harness.console("torvario autorestore").contains("/torvario autorestore disable"));
    }

    @Test
    void schedulesSurviveReloadAndRestart() throws Exception {
        harness.console("torvario autorestore set Pit base 30");

        // reload rereads the config, and the schedule comes back active.
        harness.console("torvario reload");
        assertTrue(harness.console("torvario autorestore list").contains("pit -> base every 30s [active]"));
        harness = harness.restart();
        // After a restart the old world belongs to the stopped server, so it is fetched again
        // through the new one.
        world = harness.player("Alex").getWorld();
        assertTrue(harness.console("torvario autorestore list").contains("pit -> base every 30s [active]"));
        world.setBlock(1, 64, 1, "dirt");
        // One full 30-second interval after the restart is enough for the reloaded schedule to
        // restore the block.
        ticks(600);
        assertEquals("stone", world.getBlock(1, 64, 1));
    }

    @Test
    void tabCompletionOffersWhatComesNext() throws Exception {
        var console = harness.server.getConsoleSender();
        assertEquals(List.of("arena", "autorestore"), harness.server.tabComplete(console, "torvario a"));
        // Prefixes match regardless of case, and arena names complete in their stored case, "Pit".
        assertEquals(List.of("Pit"), harness.server.tabComplete(console, "torvario restore P"));
        // Once the arena is typed, even in lower case, its snapshot names are offered.
        assertEquals(List.of("base"), harness.server.tabComplete(console, "torvario restore pit "));
        assertEquals(List.of("base"), harness.server.tabComplete(console, "torvario info Pit b"));
        assertEquals(List.of("Pit"), harness.server.tabComplete(console, "torvario arena info "));
        // Only the first two arena subcommands are checked, since more follow.
        assertEquals(List.of("create", "delete"), harness.server.tabComplete(console, "torvario arena ").subList(0, 2));
        assertEquals(List.of("delete", "disable"), harness.server.tabComplete(console, "torvario autorestore d"));
        assertEquals(List.of("Pit"), harness.server.tabComplete(console, "torvario autorestore set p"));
        assertEquals(List.of("base"), harness.server.tabComplete(console, "torvario autorestore set Pit b"));
        // An empty interval offers these preset values, none of them below the 30-second minimum.
        assertEquals(List.of("60", "300", "600", "1800"), harness.server.tabComplete(console, "torvario autorestore set Pit base "));

        Player guest = harness.player("Guest");
        guest.setOp(false);
        // A non-op player gets no suggestions at all, while the op Alex does.
        assertTrue(harness.server.tabComplete(guest, "torvario ").isEmpty());
        assertFalse(harness.server.tabComplete(alex, "torvario ").isEmpty());
    }
}
