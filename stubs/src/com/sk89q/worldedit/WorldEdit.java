package com.sk89q.worldedit;

import com.sk89q.worldedit.session.SessionManager;
import com.sk89q.worldedit.world.World;

/**
 * Stand-in for WorldEdit (not the real one): the players' sessions and edit sessions on worlds.
 */
public final class WorldEdit {

    private static final WorldEdit INSTANCE = new WorldEdit();

    private final SessionManager sessionManager = new SessionManager();

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public EditSession newEditSession(World world) {
        return new EditSession(world);
    }
}
