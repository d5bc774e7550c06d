package unnamed;

import java.util.Vector;

/**
 * The map scene: its map id, tile map, the roles on it (the party first, then the NPCs) and its
 * trigger areas.
 */
public final class BattleScene {

    public int mapId;
    public TileMap tileMap;
    public Role[] roles = new Role[0];
    public Vector triggers = new Vector();

    /**
     * The party, in order, followed by the given NPCs; each takes this scene as its own.
     */
    public final void loadSprites(Vector npcs) {
        Role[] party = GameData.partyRoles;
        roles = new Role[party.length + npcs.size()];
        System.arraycopy(party, 0, roles, 0, party.length);
        for (int i = 0; i < npcs.size(); i++) {
            roles[party.length + i] = (Role) npcs.elementAt(i);
        }
        for (int i = 0; i < roles.length; i++) {
            roles[i].scene = this;
        }
    }

    public final void loadTriggers(Vector areas) {
        triggers = areas;
    }

    /**
     * The finished battle ends; the scene keeps its roles.
     */
    public final void endBattle() {
        GameData gameData = GameData.getInstance();
        gameData.battleOver = false;
        gameData.inBattle = false;
        gameData.enemies = null;
    }

    /**
     * Empties the roles and triggers and drops the tile map; mapId stays for the next loadBattle.
     */
    public final void clear() {
        roles = new Role[0];
        triggers = new Vector();
        tileMap = null;
    }
}
