package com.sk89q.worldedit.function.operation;

/**
 * Stand-in for WorldEdit (not the real one): runs operations to their end.
 */
public final class Operations {

    private Operations() {
    }

    public static void complete(Operation operation) {
        operation.run();
    }
}
