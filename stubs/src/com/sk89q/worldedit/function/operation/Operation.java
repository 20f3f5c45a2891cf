package com.sk89q.worldedit.function.operation;

/**
 * Stand-in for WorldEdit (not the real one): a piece of block work, done by Operations.complete.
 */
public interface Operation {

    void run();
}
