/*
 * Starts the real game once in a headless MicroEmulator, then checks the game-data singleton
 * against the shipped data files: map loading, party, inventory, shops, saves and drawing. Each
 * test begins from a reset instance with the record stores deleted and the alternate start off, so
 * nothing carries between tests except the instance the host started. Screens are checked by
 * painting into an offscreen 240 by 320 image and counting the pixels of one colour with pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * What the game's data core does, run in MicroEmulator after the real GameMIDlet started, on
 * the shipped data files.
 */
public class GameDataTest {

    /** The dialog box's fill, and the colour of the placeholder button image. */
    private static final int BOX = 806761;
    private static final int BUTTON = 0x00868b;
    /**
     * The instance made while the host started the game; later resets replace the singleton, so
     * this one keeps the start-up state that the dialog test reads.
     */
    private static GameData started;
    /**
     * The fresh instance for the current test, taken after reset in newGame; a test that resets
     * again must fetch the new instance itself.
     */
    private GameData data;

    @BeforeClass
    public static void startGame() {
        // Runs the MIDlet through startApp, which loads settings and slot headers and enters the
        // start map before any test runs.
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMIDlet"});
        started = GameData.getInstance();
    }

    @Before
    public void newGame() {
        // reset comes first because it replaces the singleton; fetching data before it would hand
        // the test the old instance.
        GameData.getInstance().reset();
        // The flag is static, so reset leaves it alone, and a test that set it would otherwise
        // change the start map of every later test.
        GameFlags.isAlternate = false;
        // With the stores deleted, each test starts with no settings, slot headers or saves on
        // record.
        MIDletBridge.getRecordStoreManager().deleteStores();
        data = GameData.getInstance();
        data.updatePathStep(0);
    }

    /**
     * Counts the pixels of the rectangle whose RGB, alpha masked off, equals color; getRGB fills
     * rgb row by row with width as the scanlength, so a 140 by 10 area gives 1400 entries.
     */
    private static int pixels(Image image, int x, int y, int width, int height, int color) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == color) {
                count++;
            }
        }
        return count;
    }

    // The host starts the game, which enters map 0 and shows its name in the dialog box.
    @Test
    public void startShowsStartMapNameInDialog() throws Exception {
        assertEquals("青石村", started.mapDisplayName);
        // The screen is the Canvas that startApp made current; paint is protected, so reflection
        // calls it onto an offscreen image.
        Canvas screen = (Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        Image shot = Image.createImage(240, 320);
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(screen, shot.getGraphics());
        // All 1400 pixels of this band are box fill, so the box covers it with nothing drawn over.
        assertEquals(140 * 10, pixels(shot, 50, 145, 140, 10, BOX));
        // The higher band holds the map name, so some of its 2800 pixels differ from the fill.
        assertTrue(pixels(shot, 50, 112, 140, 20, BOX) < 140 * 20);
    }

    // A new game enters the start map with the lead role, its gear and starting items.
    @Test
    public void newGameEntersStartMap() {
        // With no save and the flag off, loadBattle builds a new game on map 0.
        data.loadBattle();
        Role lead = GameData.partyRoles[0];
        assertEquals(1, GameData.partyRoles.length);
        assertEquals("林风", lead.name);
        assertEquals("木剑", data.weaponSlots[0].name);
        assertEquals(4, data.equipSlots[0].defense);
        assertEquals(0, ((Magic) lead.magics.elementAt(0)).id);
        assertEquals(3, data.itemBag.size());
        assertEquals(3, ((Item) data.itemBag.elementAt(0)).count);
        assertEquals("村口", data.mapSubName);
        assertEquals(4, data.battleScene.tileMap.width);
        assertEquals(96, lead.mapX);
        assertEquals(128, lead.mapY);
        assertEquals(1, lead.layer);
        Role[] roles = data.battleScene.roles;
        // The scene holds the party first and then the map's NPCs, so the lead is entry 0 and the
        // two NPCs follow it.
        assertEquals(3, roles.length);
        assertSame(lead, roles[0]);
        assertEquals("/role/elder.ani", roles[1].aniPath);
        assertEquals(128, roles[1].hitBox.width);
        assertEquals("/role/merchant.ps", roles[2].folder);
        // This NPC and the second trigger start hidden and inactive while story variables 5 and 6
        // are still 0.
        assertFalse(roles[2].visible);
        assertEquals(2, data.battleScene.triggers.size());
        assertTrue(((Rect) data.battleScene.triggers.elementAt(0)).active);
        assertFalse(((Rect) data.battleScene.triggers.elementAt(1)).active);
    }

    @Test
    public void alternateStartUsesSecondStartMap() {
        // The flag must be set before loadBattle, which then picks map 1 with its own name,
        // weather and lead position.
        GameFlags.isAlternate = true;
        data.loadBattle();
        assertEquals(1, data.battleScene.mapId);
        assertEquals("松林小径", data.mapDisplayName);
        assertEquals(2, data.mapWeather);
        assertEquals(48, GameData.partyRoles[0].mapX);
    }

    @Test
    public void switchVariablesShowNpcAndActivateTrigger() {
        // The variables are set before loadBattle so the map's conditions see them as it loads;
        // together they show the hidden NPC and activate the second trigger.
        data.playerData.getVars()[5] = 1;
        data.playerData.getVars()[6] = 1;
        data.loadBattle();
        assertTrue(data.battleScene.roles[2].visible);
        assertTrue(((Rect) data.battleScene.triggers.elementAt(1)).active);
    }

    // Switching to another map, then ending a battle on it.
    @Test
    public void changeMapThenEndBattle() {
        data.loadBattle();
        // clearBattle empties the old scene; the new mapId and isMapSwitching then make loadBattle
        // enter map 1 instead of starting anew.
        data.clearBattle();
        data.battleScene.mapId = 1;
        data.isMapSwitching = true;
        data.loadBattle();
        assertEquals("松林小径", data.mapDisplayName);
        assertEquals(3, data.battleScene.tileMap.width);
        assertEquals(2, data.battleScene.roles.length);
        assertEquals("/role/guard.ani", data.battleScene.roles[1].aniPath);
        assertEquals(1, data.battleScene.triggers.size());
        // With battleOver and inBattle set, loadBattle ends the battle instead: both flags and the
        // enemies are cleared while the map's two roles stay.
        data.battleOver = true;
        data.inBattle = true;
        data.enemies = new Enemy[] {GameData.loadEnemy(0)};
        data.loadBattle();
        assertFalse(data.battleOver);
        assertFalse(data.inBattle);
        assertNull(data.enemies);
        assertEquals(2, data.battleScene.roles.length);
    }

    // Roles, enemies and tips.
    @Test
    public void looksUpRolesEnemiesAndTips() {
        Role role = GameData.loadRole(1);
        assertEquals("苏月", role.name);
        assertEquals("/battle/battlerole/suyue_b.ani", role.battleAni);
        assertEquals("/role/suyue.ani", role.aniPath);
        assertEquals("suyue.ps", role.imageFile);
        assertEquals(30, role.magic);
        assertEquals(1, role.weaponId);
        Enemy enemy = GameData.loadEnemy(1);
        assertEquals("山贼", enemy.name);
        assertEquals(90, enemy.hp);
        assertEquals(3, enemy.skills[0]);
        assertEquals(2, enemy.drops.length);
        // Nine calls in all: the ninth tip is expected to equal the first, so the tips repeat
        // within eight.
        String first = data.nextText().text;
        for (int i = 1; i < 8; i++) {
            data.nextText();
        }
        assertEquals(first, data.nextText().text);
    }

    // The bags stack items and magic by id; gear is bagged only when asked.
    @Test
    public void inventoryStacksById() {
        // Adds of the same id stack: item 3 gets 2 and then 5 for a count of 7, and item 4 is the
        // only other entry.
        data.addItem(3, 2, true);
        data.addItem(4, 1, true);
        data.addItem(3, 5, true);
        assertEquals(2, data.itemBag.size());
        assertEquals(7, ((Item) data.itemBag.elementAt(0)).count);
        // Magic stacks the same way, 1 plus 2 giving a count of 3.
        data.loadMagic(2, 1, true);
        data.loadMagic(3, 1, true);
        data.loadMagic(2, 2, true);
        assertEquals(2, data.magicBag.size());
        assertEquals(3, ((Magic) data.magicBag.elementAt(0)).count);
        // The boolean decides bagging: only the weapon and the equip loaded with true land in
        // their bags.
        assertEquals("铁剑", data.loadWeapon(3, true).name);
        data.loadWeapon(4, false);
        data.loadEquip(3, true);
        data.loadEquip(2, false);
        assertEquals(1, data.weaponBag.size());
        assertEquals(1, data.equipBag.size());
        assertEquals(9, ((Equip) data.equipBag.elementAt(0)).defense);
    }

    @Test
    public void missionsAreAddedAndRemoved() {
        // After adding missions 0 and 2 and removing mission 0, one mission is left, the one
        // loaded second.
        data.loadMission(0);
        data.loadMission(2);
        data.removeMission(0);
        assertEquals(1, data.missionList.size());
        assertEquals("驱赶野狼", ((Mission) data.missionList.elementAt(0)).name);
    }

    // An empty list keeps the previous shop's stock until clearShop.
    @Test
    public void shopStockFillsAndClears() {
        data.loadShop(0);
        assertEquals("杂货铺", data.shopName);
        assertEquals("长枪", data.shopWeapons[1].name);
        assertEquals(9, data.shopEquips[0].defense);
        assertEquals(3, data.shopItems.length);
        // Shop 1 replaces the weapons and items, but its equip list is empty, so shop 0's equip is
        // still on sale.
        data.loadShop(1);
        assertEquals("木剑", data.shopWeapons[0].name);
        assertEquals(9, data.shopEquips[0].defense);
        assertEquals(1, data.shopItems.length);
        data.clearShop();
        assertNull(data.shopName);
        assertNull(data.shopWeapons);
        assertNull(data.shopEquips);
        assertNull(data.shopItems);
    }

    // Followers walk pathStep apart; a removed role leaves and rejoins as it was.
    @Test
    public void partyJoinsFollowsLeavesAndRejoins() {
        data.loadBattle();
        Role lead = GameData.partyRoles[0];
        data.addPartyRole(GameData.loadRole(1));
        data.addPartyRole(GameData.loadRole(2));
        // Each step moves the lead one pixel right and pushes its path one entry older: entry k
        // ends as 106 minus k for k up to 9, and the entries beyond still hold the starting 96.
        for (int step = 1; step <= 10; step++) {
            lead.mapX = 96 + step;
            lead.refresh();
        }
        // The first follower stands at 101, entry 5, and the second at 96, entry 10 or later, so
        // the followers stand five entries apart.
        data.updatePartyPositions();
        assertEquals(101, GameData.partyRoles[1].mapX);
        assertEquals(96, GameData.partyRoles[2].mapX);
        // One weapon for the lead plus one per joined role makes 3, and the scene grows from 3
        // roles to 5.
        assertEquals(3, data.weaponBag.size());
        assertEquals(5, data.battleScene.roles.length);

        Role second = GameData.partyRoles[1];
        second.level = 9;
        // Removing the role takes it out of the party and the scene and takes its weapon and equip
        // out of the bags; the later role moves up to index 1.
        data.removeRole(1);
        assertEquals(2, GameData.partyRoles.length);
        assertEquals(2, GameData.partyRoles[1].roleId);
        assertEquals(4, data.battleScene.roles.length);
        assertEquals(2, data.weaponBag.size());
        assertEquals(2, data.equipBag.size());

        // Rejoining hands back the removed object, with level 9 and its magic intact, rather than
        // the freshly loaded role, and its gear returns to the bags with owner 1.
        data.addPartyRole(GameData.loadRole(1));
        assertSame(second, GameData.partyRoles[2]);
        assertEquals(9, second.level);
        assertEquals(1, second.magics.size());
        assertEquals(3, data.weaponBag.size());
        assertEquals(1, ((Equip) data.equipBag.elementAt(2)).owner);
    }

    // Gear adds to stats; items scale with the role and some ids get special bonuses.
    @Test
    public void statsAndItemEffects() {
        data.loadBattle();
        Role lead = GameData.partyRoles[0];
        // Expected totals for the lead's starting gear; items 10 and 12 give a skill bonus, while
        // item 11 gives a level bonus instead.
        assertEquals(24, data.getWeaponAttack(lead));
        assertEquals(12, data.getEquipAttack(lead));
        assertEquals(14, data.getWeaponSpeed(lead));
        assertEquals(15, GameData.calcItemMagicBonus(data.addItem(1, 0, false), lead));
        assertEquals(35, GameData.calcItemPhysBonus(data.addItem(2, 0, false), lead));
        assertEquals(20, GameData.getItemSkillBonus(data.addItem(10, 0, false), lead));
        assertEquals(18, GameData.getItemSkillBonus(data.addItem(12, 0, false), lead));
        assertEquals(0, GameData.getItemSkillBonus(data.addItem(11, 0, false), lead));
        assertEquals(20, GameData.getItemLevelBonus(data.addItem(11, 0, false)));
        assertEquals(0, GameData.getItemLevelBonus(data.addItem(10, 0, false)));
    }

    @Test
    public void itemBonusScaledPartIsAtLeastOne() {
        // With magic forced down to 1, the item bonuses still come out at 11 and 21, and a fresh
        // role 1 gets a weapon attack of 10.
        Role weak = GameData.loadRole(2);
        weak.magic = 1;
        assertEquals(11, GameData.calcItemMagicBonus(data.addItem(1, 0, false), weak));
        assertEquals(21, GameData.calcItemPhysBonus(data.addItem(0, 0, false), weak));
        assertEquals(10, data.getWeaponAttack(GameData.loadRole(1)));
    }

    @Test
    public void settingsSurviveSaveAndLoad() {
        data.vibrateOn = false;
        data.isBgmEnabled = false;
        GameFlags.isAlternate = true;
        // A save, then a flip of all three values, then a load must bring the saved values back,
        // the static flag included.
        data.saveSettings();
        data.vibrateOn = true;
        data.isBgmEnabled = true;
        GameFlags.isAlternate = false;
        data.loadSettings();
        assertFalse(data.vibrateOn);
        assertFalse(data.isBgmEnabled);
        assertTrue(GameFlags.isAlternate);
    }

    @Test
    public void loadingWithNothingSavedChangesNothing() {
        data.vibrateOn = false;
        // The stores are empty, so each load finds no record and leaves fields as they were:
        // vibrateOn keeps its false, and no slot or party appears.
        data.loadSettings();
        data.loadRmsInfo();
        data.loadGame(0);
        assertFalse(data.vibrateOn);
        assertTrue(data.isBgmEnabled);
        assertFalse(data.isStoryReady);
        assertEquals(0, data.rmsFlags[0]);
        assertNull(GameData.partyRoles);
    }

    @Test
    public void slotHeadersSurviveSaveAndLoad() {
        data.loadBattle();
        GameData.partyRoles[0].level = 7;
        // Writes only slot 1's header from the lead; after reset a fresh instance reads it back
        // while slots 0 and 2 stay empty.
        data.saveRmsInfo((byte) 1);
        data.reset();
        GameData loaded = GameData.getInstance();
        loaded.loadRmsInfo();
        assertTrue(loaded.isStoryReady);
        assertEquals(1, loaded.rmsFlags[1]);
        assertEquals("林风", loaded.rmsNames[1]);
        assertEquals(7, loaded.rmsLevels[1]);
        // The time fields are compared with the saving instance's values rather than fixed
        // numbers.
        assertEquals(data.rmsYears[1], loaded.rmsYears[1]);
        assertEquals(data.rmsMinutes[1], loaded.rmsMinutes[1]);
        assertEquals(0, loaded.rmsFlags[0]);
        assertNull(loaded.rmsNames[2]);
    }

    // A saved game comes back whole and resumes on its map.
    @Test
    public void gameSurvivesSaveAndLoad() {
        data.loadBattle();
        data.addPartyRole(GameData.loadRole(1));
        data.addPartyRole(GameData.loadRole(2));
        // After two joins and the removal of role 1, the party is the lead and role 2.
        data.removeRole(1);
        GameData.partyRoles[1].hp = 33;
        data.playerData.getVars()[9] = 42;
        data.gold = 1234;
        // Item 9 is new to the bag, so it grows from 3 starting items to 4.
        data.addItem(9, 4, true);
        data.loadMagic(3, 2, true);
        data.loadMission(1);
        data.clearBattle();
        data.battleScene.mapId = 1;
        data.isMapSwitching = true;
        data.loadBattle();
        data.saveGame(2);
        data.reset();

        GameData loaded = GameData.getInstance();
        loaded.loadGame(2);
        // needsReload is set so that loadBattle rebuilds saved map 1 from the loaded state rather
        // than starting a new game.
        loaded.needsReload = true;
        loaded.loadBattle();
        assertEquals(42, loaded.playerData.getVars()[9]);
        assertEquals(1, loaded.battleScene.mapId);
        assertEquals("松林小径", loaded.mapDisplayName);
        assertEquals(1234, loaded.gold);
        assertEquals(2, GameData.partyRoles.length);
        assertEquals(33, GameData.partyRoles[1].hp);
        assertEquals(2, ((Magic) GameData.partyRoles[1].magics.elementAt(0)).id);
        assertEquals(4, loaded.itemBag.size());
        assertEquals(4, ((Item) loaded.itemBag.elementAt(3)).count);
        assertEquals(2, loaded.weaponBag.size());
        assertEquals("石锤", loaded.weaponSlots[2].name);
        assertEquals(14, loaded.getEquipAttack(GameData.partyRoles[1]) - 7);
        assertEquals(2, ((Magic) loaded.magicBag.elementAt(0)).count);
        assertEquals(1, loaded.missionList.size());
        // Two party members plus map 1's one NPC.
        assertEquals(3, loaded.battleScene.roles.length);

        // Role 1 was saved while out of the party; rejoining gives it level 2, magic 1 and its
        // weapon back in the bag.
        loaded.addPartyRole(GameData.loadRole(1));
        Role back = GameData.partyRoles[2];
        assertEquals(2, back.level);
        assertEquals(1, ((Magic) back.magics.elementAt(0)).id);
        assertEquals(3, loaded.weaponBag.size());

        // A save where role 2 never joined leaves its slots empty, whatever this session holds.
        loaded.reset();
        // A save made before role 2 joins must empty role 2's slots on load, even though this
        // session filled them.
        data = GameData.getInstance();
        data.loadBattle();
        data.saveGame(1);
        data.addPartyRole(GameData.loadRole(2));
        data.loadGame(1);
        assertNull(data.weaponSlots[2]);
        assertNull(data.equipSlots[2]);
    }

    @Test
    public void resetStartsAFreshGame() {
        data.loadBattle();
        data.playerData.getVars()[5] = 1;
        // reset drops the instance, the static party and the story variables; a new game then
        // builds the same three roles as at first.
        data.reset();
        GameData fresh = GameData.getInstance();
        assertNotSame(data, fresh);
        assertNull(GameData.partyRoles);
        assertEquals(0, fresh.playerData.getVars()[5]);
        fresh.loadBattle();
        assertEquals(3, fresh.battleScene.roles.length);
    }

    @Test
    public void setStateGivesModeSevenItsState() {
        // setState enters mode 7 and stores the state in that mode's object; entering mode 2
        // switches away, and the next setState finds the same mode-7 object again.
        data.setState((byte) 3);
        ModeState modes = GameState.getInstance().modeState;
        ModeState seven = modes.current();
        assertEquals(3, seven.state);
        modes.enter((byte) 2);
        assertNotSame(seven, modes.current());
        data.setState((byte) 4);
        assertSame(seven, modes.current());
        assertEquals(4, seven.state);
    }

    // The dialog marks the chosen answer; images are cached by path.
    @Test
    public void drawsDialogsAndCachesImages() {
        // loadCachedImage returns the same Image for a repeated path.
        Image corner = data.loadCachedImage("/ui/corner.png");
        assertSame(corner, data.loadCachedImage("/ui/corner.png"));
        Image edge = data.loadCachedImage("/ui/edge.png");
        Image button = data.loadCachedImage("/ui/button.png");
        Image yes = Image.createImage(240, 320);
        // The two dialogs differ only in the chosen answer: 0 puts the button image under the left
        // answer and 1 under the right.
        GameData.drawDialog(yes.getGraphics(), "继续？", 0, 0, 0, 0, 0, false, corner, edge, button);
        Image no = Image.createImage(240, 320);
        GameData.drawDialog(no.getGraphics(), "继续？", 0, 0, 0, 0, 1, false, corner, edge, button);
        assertTrue(pixels(yes, 48, 140, 62, 12, BUTTON) > 0);
        assertEquals(0, pixels(yes, 115, 140, 20, 12, BUTTON));
        assertTrue(pixels(no, 115, 140, 20, 12, BUTTON) > 0);
        assertEquals(0, pixels(no, 48, 140, 62, 12, BUTTON));
        assertTrue(pixels(yes, 50, 112, 140, 20, BOX) < 140 * 20);
        Image framed = Image.createImage(240, 320);
        // drawFrame fills the inside with the first colour, so a 60 by 20 patch inside is all
        // 0x123456, and draws the second colour along the top row.
        GameData.drawFrame(framed.getGraphics(), corner, corner, edge, true, 10, 10, 100, 60, 1, 2, 8,
                0x123456, 0x654321);
        assertEquals(60 * 20, pixels(framed, 30, 30, 60, 20, 0x123456));
        assertTrue(pixels(framed, 20, 11, 80, 1, 0x654321) > 0);
    }
}
