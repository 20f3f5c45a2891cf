/*
 * Tests snapshot and restore commands end to end: the files they write, the blocks a restore puts
 * back, their refusals, listing and deletion, and persistence across a restart. One test calls
 * RestoreManager directly to cancel a restore, and to let one time out, before it pastes. Each
 * test starts with Pit created and stone at 1,64,1, and with no snapshot yet.
 */
package com.torvario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvario.core.RestoreManager;
import com.torvario.model.Arena;
import com.torvario.model.Snapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotCommandsTest {

    @TempDir
    Path folder;

    private ServerHarness harness;
    private Player alex;
    private World world;

    @BeforeEach
    void startWithPit() throws Exception {
        harness = new ServerHarness(folder);
        alex = harness.player("Alex");
        world = alex.getWorld();
        harness.createPit(alex);
        world.setBlock(1, 64, 1, "stone");
    }

    @Test
    void snapshotThenRestorePutsEveryBlockBack() throws Exception {
        // The words after the snapshot name become its description, "first try".
        String created = harness.run(alex, "torvario snapshot Pit base first try");
        assertTrue(created.contains("Snapshot 'base' created successfully!") && created.contains(" B (200 blocks)"), created);
        // The schematic file is named from the lower-case arena name and the snapshot name.
        assertTrue(Files.exists(folder.resolve("plugins/TorvaRio/snapshots/pit_base.schem")));
        assertTrue(Files.readString(folder.resolve("plugins/TorvaRio/snapshots.yml")).contains("description: first try"));
        assertEquals("\u00a7aSnapshot '\u00a7ebase\u00a7a' created for arena '\u00a7ePit\u00a7a'!",
                ((TorvaRioPlugin) harness.plugin).getMessageManager().getRawMessage("snapshot.created", "base", "Pit"));

        world.setBlock(1, 64, 1, "dirt");
        // 2,65,2 was air when the snapshot was taken; 10,64,1 lies just outside Pit, whose x range
        // ends at 9.
        world.setBlock(2, 65, 2, "glass");
        world.setBlock(10, 64, 1, "glass");
        String restored = harness.run(alex, "torvario restore Pit base");
        assertTrue(restored.contains("Arena 'Pit' successfully restored to snapshot 'base'!") && restored.contains("Restoration completed in"), restored);
        assertEquals("stone", world.getBlock(1, 64, 1));
        // The restore puts back every block in the region, air included, and leaves blocks outside
        // the region alone.
        assertEquals("air", world.getBlock(2, 65, 2));
        assertEquals("glass", world.getBlock(10, 64, 1));
    }

    @Test
    void restoreCancelledOrTimedOutBeforeItsTurnPastesNothing() throws Exception {
        harness.run(alex, "torvario snapshot Pit base");
        world.setBlock(1, 64, 1, "dirt");
        TorvaRioPlugin plugin = (TorvaRioPlugin) harness.plugin;
        RestoreManager restores = plugin.getRestoreManager();
        Arena pit = plugin.getArenaManager().getArena("Pit");
        Snapshot base = plugin.getSnapshotManager().getSnapshot("Pit", "base");

        // restoreArena returns a future and registers the operation, which is the only active
        // entry here.
        var cancelled = restores.restoreArena(pit, base, alex);
        RestoreManager.RestoreOperation operation = restores.getActiveRestorations().values().iterator().next();
        // This thread spins until the operation reports RESTORING_BLOCKS; runUntilIdle has not yet
        // let queued server work run.
        while (operation.getStatus() != RestoreManager.RestoreStatus.RESTORING_BLOCKS) {
            Thread.sleep(5);
        }
        assertTrue(restores.cancelRestoration(operation.getOperationId()));
        // Right after the cancel, the arena still counts as being restored.
        assertTrue(restores.isArenaBeingRestored(pit));
        harness.server.runUntilIdle();
        // Once queued work drains, the future reports failure, the status is CANCELLED and the
        // dirt is untouched.
        assertFalse(cancelled.get().isSuccess());
        assertEquals(RestoreManager.RestoreStatus.CANCELLED, operation.getStatus());
        assertEquals("dirt", world.getBlock(1, 64, 1));

        // No tick runs while the worker waits, as when the main thread lags for 30 seconds.
        assertFalse(restores.restoreArena(pit, base, alex).get(40, TimeUnit.SECONDS).isSuccess());
        // Draining the queue after the time-out must still paste nothing.
        harness.server.runUntilIdle();
        assertEquals("dirt", world.getBlock(1, 64, 1));
    }

    @Test
    void snapshotAndRestoreRefuseWhatTheyCannotDo() throws Exception {
        harness.run(alex, "torvario snapshot Pit base");

        assertTrue(harness.run(alex, "torvario snapshot Nosuch base").contains("Arena 'Nosuch' not found!"));
        // Both arena and snapshot names match regardless of case, so "BASE" clashes with "base".
        assertTrue(harness.run(alex, "torvario snapshot pit BASE").contains("Snapshot 'BASE' already exists in arena 'pit'"));
        // The console cannot take a snapshot.
        assertTrue(harness.console("torvario snapshot Pit other").contains("This command can only be used by players!"));
        assertTrue(harness.run(alex, "torvario restore Pit nosuch").contains("Snapshot 'nosuch' not found in arena 'Pit'"));
        assertTrue(harness.run(alex, "torvario restore Nosuch base").contains("Arena 'Nosuch' not found!"));

        Path config = folder.resolve("plugins/TorvaRio/config.yml");
        // Lowering max-snapshots-per-arena to 1 and reloading makes the existing "base" fill the
        // limit.
        Files.writeString(config, Files.readString(config).replace("max-snapshots-per-arena: 10", "max-snapshots-per-arena: 1"));
        harness.console("torvario reload");
        assertTrue(harness.run(alex, "torvario snapshot Pit second").contains("Arena has reached maximum snapshot limit (1)"));
    }

    @Test
    void listInfoStatusAndDeleteKeepTheArenaCount() throws Exception {
        harness.run(alex, "torvario snapshot Pit base first try");
        // The snapshot count shows up in both arena info and arena stats.
        assertTrue(harness.run(alex, "torvario arena info Pit").contains("Snapshots: 1"));
        assertTrue(harness.run(alex, "torvario arena stats").contains("Total Snapshots: 1"));

        String all = harness.run(alex, "torvario list");
        assertTrue(all.contains("Arena: Pit") && all.contains("base (") && all.contains("200 blocks"), all);
        assertTrue(harness.run(alex, "torvario list pit").contains("Snapshots for arena pit (1 total)"));
        String info = harness.run(alex, "torvario info Pit base");
        assertTrue(info.contains("Status: Ready") && info.contains("Description: first try"), info);
        // With nothing running, status reports no active operations.
        assertTrue(harness.run(alex, "torvario status").contains("No active snapshot operations"));

        assertTrue(harness.run(alex, "torvario delete Pit base").contains("Snapshot 'base' deleted successfully!"));
        // Deleting a snapshot also removes its schematic file.
        assertFalse(Files.exists(folder.resolve("plugins/TorvaRio/snapshots/pit_base.schem")));
        assertTrue(harness.run(alex, "torvario remove Pit base").contains("Snapshot 'base' not found in arena 'Pit'"));
        // The arena's snapshot count drops back to 0 after the delete.
        assertTrue(harness.run(alex, "torvario arena list").contains("Pit (200 blocks, 0 snapshots)"));
        assertTrue(harness.run(alex, "torvario list").contains("No snapshots found"));
    }

    @Test
    void snapshotsAndCountsSurviveARestart() throws Exception {
        harness.run(alex, "torvario snapshot Pit base");
        harness = harness.restart();
        // The player and world are fetched again from the restarted server.
        alex = harness.player("Alex");
        world = alex.getWorld();

        assertTrue(harness.run(alex, "torvario arena list").contains("Pit (200 blocks, 1 snapshots)"));
        assertTrue(harness.run(alex, "torvario list Pit").contains("base"));
        assertTrue(harness.run(alex, "torvario restore Pit base").contains("successfully restored"));
        // The snapshot loaded from disk after the restart still restores the stone.
        assertEquals("stone", world.getBlock(1, 64, 1));
    }
}
