package com.sk89q.worldedit.session;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.BukkitPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for WorldEdit (not the real one): each player's session, kept by name.
 */
public final class SessionManager {

    private final Map<String, LocalSession> sessions = new ConcurrentHashMap<>();

    public LocalSession get(BukkitPlayer player) {
        return sessions.computeIfAbsent(player.name(), name -> new LocalSession());
    }
}
