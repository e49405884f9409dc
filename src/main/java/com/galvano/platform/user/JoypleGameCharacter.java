/*
 * Value object whose five fields are final and set once by the constructor, so a character never
 * changes after it is built. The constructor stores whatever it is given, null strings included.
 */
package com.galvano.platform.user;

/**
 * A game character: its id, name, server id and server name, and level.
 */
public class JoypleGameCharacter {

    private final String mCharacterId;
    private final String mCharacterName;
    private final String mServerId;
    private final String mServerName;
    private final int mLevel;

    public JoypleGameCharacter(String characterId, String characterName, String serverId, String serverName, int level) {
        this.mCharacterId = characterId;
        this.mCharacterName = characterName;
        this.mServerId = serverId;
        this.mServerName = serverName;
        this.mLevel = level;
    }

    public String getCharacterId() {
        return mCharacterId;
    }
}
