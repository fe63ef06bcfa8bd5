/*
 * Lists three monster kinds as plain constants.
 */
package me.quavotec.blockedrooms.game;

/** The kinds of monster. */
public enum MonsterKind {
    SKELETON,
    MIMIC,
    ARMOR_STAND
}
