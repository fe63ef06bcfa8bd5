package me.quavotec.blockedrooms.game;

/** Where a game is in its lifecycle. */
public enum GameState {
    /** Admitting players and waiting for the minimum to be reached. */
    WAITING,
    /** The lobby countdown is running, or waiting for the mazes. */
    STARTING,
    /** A match is in progress. */
    PLAYING
}
