/*
 * Drives the arena subcommands through ServerHarness, as a player or as the console, and checks
 * the text each one sends back and what ends up in arenas.yml. Each test gets a fresh folder and
 * server from start(). Most tests first build the 200-block arena Pit with createPit, then go
 * through create, list, info, near, stats, delete and validate. They also check that arenas
 * survive a restart, and that names shown in chat carry click actions.
 */
package com.torvario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArenaCommandsTest {

    /**
     * JUnit gives each test a new empty directory, so files the plugin writes in one test never
     * reach another.
     */
    @TempDir
    Path folder;

    private ServerHarness harness;
    private Player alex;

    @BeforeEach
    void start() throws Exception {
        // Each test starts its own server on that folder, with WorldEdit and the plug-in already
        // loaded.
        harness = new ServerHarness(folder);
        // Alex holds the selections used by createPit and select, and is credited as the arena's
        // creator ("by Alex").
        alex = harness.player("Alex");
    }

    @Test
    void createSavesTheSelectionAndRefusesBadRequests() throws Exception {
        // A player who has made no selection gets the selection hint and no arena.
        assertTrue(harness.run(harness.player("Nobody"), "torvario arena create Pit").contains("Check your WorldEdit selection"));
        assertTrue(harness.createPit(alex).contains("Arena 'Pit' created successfully!"));
        // run waits until the server is idle, so the arena is already written to arenas.yml when
        // the reply is read.
        assertTrue(Files.readString(folder.resolve("plugins/TorvaRio/arenas.yml")).contains("Pit:"));

        // The lower-case "pit" is refused because Pit exists, so arena names clash regardless of
        // case; the reply echoes the name as typed.
        assertTrue(harness.run(alex, "torvario arena create pit").contains("Arena 'pit' already exists!"));
        assertTrue(harness.run(alex, "torvario arena create").contains("Usage: /arena create <name>"));
        // This box holds 101x101x100 = 1,020,100 blocks, above the max-arena-size of 1000000 that
        // the default config holds.
        harness.select(alex, "100,0,0", "200,100,99");
        assertTrue(harness.run(alex, "torvario arena create Huge").contains("Failed to create arena"));
        // The console has no selection to take a region from, so create is refused for it.
        assertTrue(harness.console("torvario arena create Pit").contains("This command can only be used by players!"));
    }

    @Test
    void listInfoNearAndStatsShowTheArena() throws Exception {
        harness.createPit(alex);

        // 200 blocks is 10x5x4 for 0,64,0 to 9,68,3; no snapshot has been taken yet.
        assertTrue(harness.run(alex, "torvario arena list").contains("Pit (200 blocks, 0 snapshots)"));
        // The extra argument filters the list, and "zz" matches no arena.
        assertTrue(harness.run(alex, "torvario arena list zz").contains("No arenas match pattern: zz"));
        String info = harness.run(alex, "torvario arena info pit");
        // The center is the midpoint of each axis: (0+9)/2 = 4.5, (64+68)/2 = 66.0 and (0+3)/2 =
        // 1.5.
        assertTrue(info.contains("World: world") && info.contains("Size: 10x5x4 (200 blocks)")
                && info.contains("Center: 4.5, 66.0, 1.5") && info.contains("by Alex"), info);
        assertTrue(harness.run(alex, "torvario arena info nosuch").contains("Arena 'nosuch' not found!"));

        // At x=20 the nearest block of Pit is x=9, while y=66 and z=1 lie inside the box, so the
        // distance is 20-9 = 11.0.
        alex.teleport(new org.bukkit.Location(alex.getWorld(), 20, 66, 1));
        assertTrue(harness.run(alex, "torvario arena near 50").contains("Pit - 11.0 blocks away"));
        // 11 blocks is beyond a radius of 10, so Pit is left out.
        assertTrue(harness.run(alex, "torvario arena near 10").contains("No arenas found within 10 blocks"));
        // Radius 0 is rejected, and so is 1001 below, which puts the allowed range at 1 to 1000.
        assertTrue(harness.run(alex, "torvario arena near 0").contains("Radius must be between 1 and 1000 blocks"));
        assertTrue(harness.run(alex, "torvario arena near 1001").contains("Radius must be between 1 and 1000 blocks"));
        assertTrue(harness.run(alex, "torvario arena near abc").contains("Invalid radius: abc"));

        String stats = harness.run(alex, "torvario arena stats");
        assertTrue(stats.contains("Total Arenas: 1") && stats.contains("Total Blocks: 200") && stats.contains("world: 1 arenas"), stats);
        // Bare "arena" with no subcommand prints the arena help.
        String help = harness.run(alex, "torvario arena");
        assertTrue(help.contains("/arena validate <name>") && help.contains("/arena stats"), help);
    }

    @Test
    void deletedArenaStaysGoneAfterRestart() throws Exception {
        harness.createPit(alex);

        assertTrue(harness.run(alex, "torvario arena delete pit").contains("Arena 'pit' deleted successfully!"));
        // "remove" reaches the same delete path, which now finds nothing.
        assertTrue(harness.run(alex, "torvario arena remove pit").contains("Arena 'pit' not found!"));
        // restart shuts this server down and starts a new one on the same folder, so the list
        // reflects only what was saved.
        harness = harness.restart();
        assertTrue(harness.console("torvario arena list").contains("No arenas found"));
    }

    @Test
    void arenaInAWorldNotYetLoadedIsKept() throws Exception {
        harness.createPit(alex);
        // The server is stopped before the file is edited, so the edit is what the next start
        // reads.
        harness.server.shutdown();
        Path arenas = folder.resolve("plugins/TorvaRio/arenas.yml");
        // Points the stored arena at a world named "nether" in place of "world".
        Files.writeString(arenas, Files.readString(arenas).replace("world: world", "world: nether"));

        harness = new ServerHarness(folder);
        // The arena is still loaded and listed even though its world changed.
        assertTrue(harness.console("torvario arena list").contains("Pit (200 blocks, 0 snapshots)"));
        assertTrue(((TorvaRioPlugin) harness.plugin).getArenaManager().saveAllArenas());
        // Saving writes the "nether" world name back rather than dropping the arena.
        assertTrue(Files.readString(arenas).contains("world: nether"));
    }

    @Test
    void validateChecksTheSelectionUnderTheName() throws Exception {
        // validate needs a selection, just as create does.
        assertTrue(harness.run(harness.player("Nobody"), "torvario arena validate Pit").contains("Check your WorldEdit selection"));
        harness.createPit(alex);

        assertTrue(harness.run(alex, "torvario arena validate Pit").contains("Arena 'Pit' already exists"));
        // This box shares exactly one block with Pit, at 9,64,3 (x 9 with 9, y 64 with 64, z 3
        // with 3).
        harness.select(alex, "9,60,3", "20,64,10");
        assertTrue(harness.run(alex, "torvario arena validate Other").contains("Arena would overlap with existing arenas: Pit"));
        // Starting at x=10, the box only touches Pit's face at x=9 and shares no block.
        harness.select(alex, "10,60,3", "20,64,10");
        assertTrue(harness.run(alex, "torvario arena validate Other").contains("Arena 'Other' can be created from your selection."));
        assertTrue(harness.run(alex, "torvario arena validate").contains("Usage: /arena validate <name>"));
    }

    @Test
    void clickableNamesRunTorvarioCommands() throws Exception {
        harness.createPit(alex);
        // The snapshot gives "torvario list" an entry that can carry a click action.
        harness.run(alex, "torvario snapshot Pit base");
        List<Component> received = new ArrayList<>();
        // This sender keeps each Component it is sent, so click events can be read; it grants
        // every permission.
        CommandSender reader = new CommandSender() {
            @Override
            public String getName() {
                return "Reader";
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public void sendMessage(Component message) {
                received.add(message);
            }
        };

        harness.server.dispatch(reader, "torvario arena list");
        harness.server.dispatch(reader, "torvario list");
        List<String> clicks = new ArrayList<>();
        received.forEach(message -> collectClicks(message, clicks));
        // Exactly two click actions appear, in reading order: the arena name opens arena info, and
        // the snapshot entry opens snapshot info, both using the stored case "Pit".
        assertEquals(List.of("/torvario arena info Pit", "/torvario info Pit base"), clicks);
    }

    /**
     * Walks the component tree depth-first, parent before children, so clicks are collected in the
     * order the text reads.
     */
    private static void collectClicks(Component component, List<String> clicks) {
        if (component.clickEvent() != null) {
            clicks.add(component.clickEvent().value());
        }
        component.children().forEach(child -> collectClicks(child, clicks));
    }
}
