package com.sk89q.worldedit.session;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;

/**
 * Stand-in for WorldEdit (not the real one): holds a clipboard and builds pastes of it.
 */
public final class ClipboardHolder {

    private final Clipboard clipboard;

    public ClipboardHolder(Clipboard clipboard) {
        this.clipboard = clipboard;
    }

    public PasteBuilder createPaste(EditSession target) {
        return new PasteBuilder(target);
    }

    /** A paste of the clipboard into a world, its minimum corner at the given position. */
    public final class PasteBuilder {

        private final EditSession target;
        private BlockVector3 to = BlockVector3.at(0, 0, 0);
        private boolean ignoreAirBlocks;

        private PasteBuilder(EditSession target) {
            this.target = target;
        }

        public PasteBuilder to(BlockVector3 position) {
            to = position;
            return this;
        }

        public PasteBuilder ignoreAirBlocks(boolean ignore) {
            ignoreAirBlocks = ignore;
            return this;
        }

        public Operation build() {
            return () -> {
                // The clipboard's minimum corner lands at to, unlike WorldEdit, which places the
                // clipboard's origin there.
                BlockVector3 offset = to.subtract(clipboard.getRegion().getMinimumPoint());
                for (BlockVector3 position : clipboard.getRegion()) {
                    String type = clipboard.getBlock(position);
                    if (!ignoreAirBlocks || !org.bukkit.World.AIR.equals(type)) {
                        target.setBlock(position.add(offset), type);
                    }
                }
            };
        }
    }
}
