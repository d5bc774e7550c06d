/*
 * Holds the running game's shared state and moves it between the bundled binary tables, the map
 * scene and record-store saves. getInstance hands out one lazily built object, and loadBattle
 * builds or rebuilds the map scene: on a new game it reads the start map, the leader and the
 * starting items, and for every map it reads the event sprites and triggers from the event table.
 * The load helpers turn table records into roles, weapons, equipment, magic, items, missions,
 * shops and enemies, adding them to the bags when asked. saveGame and loadGame write and read one
 * slot as a fixed series of records, so their field order must match; saveRmsInfo and loadRmsInfo
 * keep the three-slot summary, and saveSettings and loadSettings keep the options. The remaining
 * helpers compute equipment and item bonuses and draw framed boxes and yes/no dialogs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameData {

    /**
     * Singleton held by getInstance; reset nulls it, so the next getInstance builds a fresh object
     * with constructor defaults.
     */
    private static GameData instance;
    /**
     * Folder put in front of map and party role art paths in loadRole, loadEvents, loadStartMap
     * and addPartyRole; it is public and not final, so a change applies to every later load.
     */
    public static String rolePath = "/role/";
    /**
     * Prefix for battle animation paths built in loadRole, e.g. "a.xml" becomes
     * "/battle/battlerole/a.ani".
     */
    private static String battleRolePath = "/battle/battlerole/";
    private GameState gameState;
    public PlayerData playerData;
    /**
     * Trigger rectangles of the current map, static and so shared by every instance; loadBattle
     * reads events only while this list is empty, and clearBattle, reset and the reload branch of
     * loadBattle empty it.
     */
    private static Vector eventTriggers = new Vector(20);
    /**
     * Role sprites for the current map's events, filled by loadEvents beside the trigger list and
     * handed to the scene only while the battle is not over.
     */
    private static Vector eventSprites = new Vector(20);
    public Role leadRole;
    /**
     * Current party in join order, static; index 0 is the leader whose path the followers trace,
     * and addPartyRole and removeRole replace the array with a new one rather than resizing it.
     */
    public static Role[] partyRoles;
    public Enemy[] enemies;
    public boolean inBattle;
    /**
     * Fixed at 20 by the constructor; updatePathStep divides it into four to get the follower
     * spacing.
     */
    private byte pathLength;
    /**
     * Spacing, in leader path entries, between consecutive followers; it starts at 0, so every
     * follower takes the leader's first path entry until updatePathStep runs.
     */
    public byte pathStep;
    public BattleScene battleScene;
    private RmsStore rmsStore;
    /**
     * When true, loadBattle rebuilds the scene on the map read by loadGame instead of a start map,
     * and addPartyRole skips the starter gear; loadBattle clears it once done, and loadSettings
     * and loadRmsInfo clear it whenever their input opens.
     */
    public boolean needsReload;
    /**
     * Store and record names: settings go to one store, the slot summary to another, and each save
     * slot writes to the third store under these keys with the slot number appended.
     */
    private String smsStoreName;
    private String smsRecordKey;
    private String rmsInfoName;
    private String contentRecordKey;
    private String legameStoreName;
    private String varsRecordKey;
    private String sceneRecordKey;
    private String actorRecordKey;
    private String removeActorRecordKey;
    private String removeActorMagicRecordKey;
    private String itemInBagKey;
    private String weaponInBagKey;
    private String weaponInHandKey;
    private String equipInBagKey;
    private String equipInHandKey;
    private String magicInBagKey;
    private String magicInHandKey;
    private String haveMissionKey;
    public String mapDisplayName;
    public int mapWeather;
    public String mapSubName;
    public boolean isPaused;
    public boolean isTransitioning;
    public int selectedIndex;
    public boolean battleOver;
    public boolean isSaving;
    public boolean isGameOver;
    public boolean isPlayerTurn;
    public boolean isAutoBattle;
    public boolean isMissionDone;
    public boolean isSkipped;
    public boolean isSpecialUnlocked;
    public boolean isEventPlaying;
    public int gold;
    boolean isMapSwitching;
    boolean isSoundOn;
    boolean isMusicOn;
    boolean isStoryReady;
    public boolean isMenuOpen;
    public boolean isLocked;
    boolean isPaintDirty;
    boolean isLoaded;
    public String currentScene;
    public int currentMapId;
    public boolean isNewGame;
    public boolean vibrateOn;
    public boolean isHintShown;
    public boolean isBgmEnabled;
    public boolean isDirty;
    public Weapon[] weaponSlots;
    public Equip[] equipSlots;
    public Vector weaponBag;
    public Vector equipBag;
    public Vector magicBag;
    public Vector missionList;
    private int textIndex;
    public Vector itemBag;
    public String shopName;
    public Weapon[] shopWeapons;
    public Item[] shopItems;
    public Equip[] shopEquips;
    /**
     * Summary of the three save slots, indexed 0 to 2: a flag of 1 marks a slot in use, and the
     * other arrays hold the leader's name and level and the save time, with the month counted from
     * 1.
     */
    public byte[] rmsFlags;
    public String[] rmsNames;
    public short[] rmsLevels;
    public short[] rmsYears;
    public byte[] rmsMonths;
    public byte[] rmsDays;
    public byte[] rmsHours;
    public byte[] rmsMinutes;
    public byte[] rmsSeconds;
    /**
     * Map id read by loadGame and given to the new scene by loadBattle when needsReload is set.
     */
    private int savedMapId;
    /**
     * Roles that left the party, kept with their stats and magic so addPartyRole can bring the
     * same object back and saveGame can store them.
     */
    private Vector removedRoles;
    /**
     * Images by resource path, created on the first loadCachedImage call.
     */
    public Hashtable imageCache;

    /**
     * Builds the single instance on first use; synchronized, so two threads can't both see null
     * and build two objects.
     */
    public static final synchronized GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    /**
     * Sets the values a new game starts from: 500 gold, no selection (-1), vibration and music on,
     * three weapon and equipment slots indexed by role id, and all three save slots marked unused.
     */
    GameData() {
        gameState = GameState.getInstance();
        playerData = PlayerData.getInstance();// 主要变量数据 剧情开关数据
        pathLength = (byte) 20;
        pathStep = (byte) 0;
        smsStoreName = "smsinfo";
        smsRecordKey = "sms_record";
        rmsInfoName = "rmsinfo";
        contentRecordKey = "content_record";
        legameStoreName = "legame";
        varsRecordKey = "vars_record";
        sceneRecordKey = "scene_record";
        actorRecordKey = "actor_record";
        removeActorRecordKey = "removeActor_record";
        removeActorMagicRecordKey = "removeActorMagicWeapon_record";
        itemInBagKey = "itemInBag_record";
        weaponInBagKey = "weaponInBag_record";
        weaponInHandKey = "weaponInHand_record";
        equipInBagKey = "equipInBag_record";
        equipInHandKey = "equipInHand_record";
        magicInBagKey = "magicWeaponInBag_record";
        magicInHandKey = "magicWeaponInHand_record";
        haveMissionKey = "haveMissionInHand_record";
        selectedIndex = -1;
        gold = 500;
        vibrateOn = true;
        isBgmEnabled = true;
        weaponSlots = new Weapon[3];
        equipSlots = new Equip[3];
        weaponBag = new Vector(10);
        equipBag = new Vector(10);
        magicBag = new Vector(10);
        missionList = new Vector(10);
        textIndex = 0;
        itemBag = new Vector(10);
        rmsFlags = (new byte[]{
                    0, 0, 0
                });
        rmsNames = (new String[]{
                    null, null, null
                });
        rmsLevels = (new short[]{
                    1, 1, 1
                });
        rmsYears = (new short[]{
                    1, 1, 1
                });
        rmsMonths = (new byte[]{
                    1, 1, 1
                });
        rmsDays = (new byte[]{
                    1, 1, 1
                });
        rmsHours = (new byte[]{
                    1, 1, 1
                });
        rmsMinutes = (new byte[]{
                    1, 1, 1
                });
        rmsSeconds = (new byte[]{
                    1, 1, 1
                });
        removedRoles = new Vector();
    }

    /**
     * Gets the scene in one of three ways, then loads the map tiles for the scene's map id, the
     * map's events and the party placement. It needs partyRoles to hold a leader, since the last
     * steps use partyRoles[0].
     */
    public final void loadBattle() {// 加载战斗
        // Reload after loadGame: the old scene and both event lists are dropped so the saved map's
        // events are read afresh, while the party built by loadGame is kept.
        if (needsReload) {
            if (battleScene != null) {
                clearBattle();// 清除战斗数据
                battleScene = null;
            }
            eventTriggers.removeAllElements();// 移除所有事件触发器
            eventSprites.removeAllElements();// 移除所有事件精灵
            if (battleScene == null) {
                battleScene = new BattleScene();// 创建一个新的战斗场景对象
                battleScene.mapId = savedMapId;//设置读档时的地图ID
            }
            needsReload = false;//加载完
        } else if (GameFlags.isAlternate) {
            if (battleScene == null) {
                battleScene = new BattleScene();//创建战斗场景
                loadFirstRole();//加载第一个人物
                loadItems();//加载物品
                loadStartMap();//加载起始地图
            }
        } else if (battleScene == null) {// 第二次加载了
            System.out.println("第二次加载啦~~~~~");
            battleScene = new BattleScene();//创建战斗场景
            battleScene.mapId = 0;
            loadFirstRole();//加载第一个人物
            loadItems();//加载物品
            loadStartMap();//加载起始地图 
        }
        // The map table record gives the display name (string 0), the tile file name (string 1),
        // the sub name (string 2) and the weather value (value 3).
        int mapId = battleScene.mapId;
        BinFile binFile = new BinFile("/data/map.bin");
        BinRecord binRec = binFile.getRecord(mapId);

        mapDisplayName = binRec.getString(0);
        mapSubName = binRec.getString(2);
        mapWeather = binRec.values[3];
        String mapFile = binRec.getString(1);
        // A name that contains "xml" is cut just before it and ends in "map" instead, e.g.
        // "town.xml" becomes "town.map" and loads from "/map/town.map".
        int xmlIndex;
        if ((xmlIndex = mapFile.indexOf("xml")) != -1) {
            mapFile = mapFile.substring(0, xmlIndex);
            mapFile = new StringBuffer().append(mapFile).append("map").toString();
        }
        System.out.println(mapFile);
        // A load failure is only printed and leaves the scene's tileMap as it was; mapId is
        // rewritten only after a successful load.
        try {
            battleScene.tileMap = new TileMap(new StringBuffer().append("/map/").append(mapFile).toString(), "/map/", false);//加载地图文件
            battleScene.mapId = mapId;//赋值正确ID
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Events are read once per emptied list, so coming back to a scene without clearing keeps
        // the sprites and triggers already built.
        if (eventTriggers.isEmpty()) {
            loadEvents();// 加载事件
        }
        System.out.println(new StringBuffer().append("battleOver").append(battleOver).toString());
        // While battleOver is false the event sprites go into the scene; otherwise the scene is
        // told to end the battle and gets no sprites, though the triggers below are passed either
        // way.
        if (!battleOver) {
            if (eventSprites != null) {
                battleScene.loadSprites(eventSprites);
            }
        } else {
            battleScene.endBattle();//结束战斗
        }
        if (eventTriggers != null) {
            battleScene.loadTriggers(eventTriggers);
        }
        // During a map switch the leader and followers keep their positions; otherwise the leader
        // is restored and the followers are laid out on its path.
        if (!isMapSwitching) {//不切换地图
            partyRoles[0].restore();// 恢复队伍中第一个角色的状态。
            updatePartyPositions();//更新队伍成员位置
        }
        // Flags the shared game state dirty and asks for a garbage collection after the large
        // table and map loads.
        gameState.dirty = true;
        System.gc();

    }

    /**
     * Reads record 0 of the start map table for the active mode: value 0 is the map id, and values
     * 3, 4 and 5 are the leader's x, y and layer. It writes into battleScene and leadRole, so both
     * must exist first.
     */
    private void loadStartMap() {// 加载起始地图
        BinRecord binRec;
        if (GameFlags.isAlternate) {
            BinFile binFile = new BinFile("/data/startmap1.bin");
            binRec = binFile.getRecord(0);
        } else {
            BinFile binFile = new BinFile("/data/startmap.bin");
            binRec = binFile.getRecord(0);
        }
        battleScene.mapId = binRec.values[0];
        int mapX = binRec.values[3];
        int mapY = binRec.values[4];
        int layer = binRec.values[5];
        leadRole.mapX = mapX;
        leadRole.mapY = mapY;
        leadRole.layer = layer;
        // The leader starts visible, active, on frame 0 and with move mode 0, the same mode
        // addPartyRole gives a lone leader.
        leadRole.visible = true;
        leadRole.active = true;
        leadRole.frame = 0;
        leadRole.moveMode = 0;
        leadRole.folder = rolePath;
    }

    /**
     * Reads "/event/m" plus the map id, e.g. "/event/m12" for map 12, and turns each record into
     * either a sprite or a trigger rectangle; the record index becomes the rectangle's id so later
     * code can tell the events apart. Values 1 to 4 are x, y, width and height, string 5 the
     * image, value 6 the kind, value 7 the direction or trigger type, and values 8 to 10 the
     * switch variable, comparator and value.
     */
    private void loadEvents() { //加载所有事件
        BinFile binFile = new BinFile(new StringBuffer().append("/event/m").append(battleScene.mapId).toString());
        binFile.load();
        int eventCount = binFile.count();
        for (int idx = 0; idx < eventCount; ++idx) {
            BinRecord binRec = binFile.getRecord(idx);
            int x = binRec.values[1];
            int y = binRec.values[2];
            int width = binRec.values[3];
            int height = binRec.values[4];
            String imageName = binRec.getString(5);
            int switchVarId = binRec.values[8];
            int comparator = binRec.values[9];
            int value = binRec.values[10];
            // imageName不为空且长度不为0时创建角色，否则创建触发区域
            if (imageName != null && imageName.length() != 0) {
                Role newRole = new Role();//创建一个新的角色对象
                int xmlIndex;
                //检查图片名称是否包含"xml"
                if ((xmlIndex = imageName.indexOf("xml")) != -1) {
                    imageName = imageName.substring(0, xmlIndex);
                    imageName = new StringBuffer().append(imageName).append("ani").toString();
                    newRole.isAni = true;
                }
                // 检查图片名称是否包含"png"
                int pngIndex;
                if ((pngIndex = imageName.indexOf("png")) != -1) {
                    imageName = imageName.substring(0, pngIndex);
                    imageName = new StringBuffer().append(imageName).append("ps").toString();
                    newRole.isAni = false;
                    newRole.isPng = true;
                }
                newRole.mapX = x;//角色在地图上的x坐标
                newRole.mapY = y;//角色在地图上的y坐标
                // 创建一个Rect对象，表示角色的边界框
                Rect rect = new Rect(-width >> 1, -height, width, height, idx);
                newRole.bounds = rect;//设置角色的边界框
                newRole.frame = (byte) 0;//设置角色的帧索引为0
                newRole.moveMode = (byte) 1;//设置角色的移动模式为1
                newRole.active = true;//设置角色为活动状态
                newRole.visible = true;//设置角色为可见状态
                newRole.direction = (byte) binRec.values[7];//设置角色的方向
                newRole.kind = binRec.values[6];//设置角色的类型
                // Kinds 3 and 4 get square hit boxes centred on the sprite, 128 and 64 pixels
                // across; other kinds get no hit box here.
                if (newRole.kind == 3) {//根据角色类型设置其碰撞框
                    newRole.hitBox = new Rect(-64, -64, 128, 128);
                }
                if (newRole.kind == 4) {
                    newRole.hitBox = new Rect(-32, -32, 64, 64);
                }
                //检查角色是否有动画
                if (newRole.isAni) {
                    // Animated sprites keep the plain role folder plus a full animation path; the
                    // others use folder plus name as their folder, e.g. "/role/box.ps".
                    newRole.aniPath = new StringBuffer().append(rolePath).append(imageName).toString();//设置角色动画路径
                    newRole.folder = rolePath;
                } else {
                    newRole.folder = new StringBuffer().append(rolePath).append(imageName).toString();//设置角色文件夹路径
                }
                // 如果switchVarId不是-1，则根据比较运算符调整角色的可见性
                if (switchVarId != -1) {
                    // The sprite is hidden unless the switch variable passes its comparator: 1
                    // needs var == value, 2 needs var != value, 3 needs var < value, 4 needs var
                    // <= value, 5 needs var > value, and 6 needs var >= value. Example: comparator
                    // 3 with value 5 hides it once the variable reaches 5. Any other comparator
                    // leaves it visible.
                    switch (comparator) {
                        case 1:
                            if (playerData.getVars()[switchVarId] != value) {
                                newRole.visible = false;
                            }
                            break;
                        case 2:
                            if (playerData.getVars()[switchVarId] == value) {
                                newRole.visible = false;
                            }
                            break;
                        case 3:
                            if (playerData.getVars()[switchVarId] >= value) {
                                newRole.visible = false;
                            }
                            break;
                        case 4:
                            if (playerData.getVars()[switchVarId] > value) {
                                newRole.visible = false;
                            }
                            break;
                        case 5:
                            if (playerData.getVars()[switchVarId] <= value) {
                                newRole.visible = false;
                            }
                            break;
                        case 6:
                            if (playerData.getVars()[switchVarId] < value) {
                                newRole.visible = false;
                            }
                            break;
                    }
                }
                eventSprites.addElement(newRole);//将角色（NPC）加入事件精灵列表
            } else {
                // Trigger areas use x and y as their top-left corner directly, unlike sprites, and
                // value 7 becomes the trigger type.
                Rect trigger = new Rect(x, y, width, height, idx);
                trigger.active = true;
                trigger.triggerType = (byte) binRec.values[7];
                // Same comparator table as for sprites, but a failed test turns the trigger
                // inactive instead of hiding it.
                if (switchVarId != -1) {
                    switch (comparator) {
                        case 1:
                            if (playerData.getVars()[switchVarId] != value) {
                                trigger.active = false;
                            }
                            break;
                        case 2:
                            if (playerData.getVars()[switchVarId] == value) {
                                trigger.active = false;
                            }
                            break;
                        case 3:
                            if (playerData.getVars()[switchVarId] >= value) {
                                trigger.active = false;
                            }
                            break;
                        case 4:
                            if (playerData.getVars()[switchVarId] > value) {
                                trigger.active = false;
                            }
                            break;
                        case 5:
                            if (playerData.getVars()[switchVarId] <= value) {
                                trigger.active = false;
                            }
                            break;
                        case 6:
                            if (playerData.getVars()[switchVarId] < value) {
                                trigger.active = false;
                            }
                            break;
                    }
                }
                eventTriggers.addElement(trigger);
            }
        }
    }

    /**
     * Builds a party role from record roleId of role.bin and rewrites its asset names. The battle
     * animation becomes "/battle/battlerole/" plus the name with "xml" swapped for "ani", the map
     * animation gets the same swap under "/role/", and the image has "png" swapped for "ps" with
     * no folder. Stats come from fixed value columns, and weaponId, equipId and magicId name the
     * starter gear that addPartyRole grants. It is static, so loadGame can call it for each saved
     * role.
     */
    public static Role loadRole(int roleId) {
        BinFile binFile = new BinFile("/data/role.bin");
        BinRecord binRec = binFile.getRecord(roleId);
        Role newRole = new Role();
        newRole.roleId = roleId;
        newRole.name = binRec.getString(0);
        newRole.imageFile = binRec.getString(1);
        newRole.battleAni = binRec.getString(2);
        newRole.aniPath = binRec.getString(3);
        String fileName = newRole.battleAni;
        int battleAniIndex;
        // Example: "hero.xml" gives "/battle/battlerole/hero.ani"; a name without "xml" only gets
        // the prefix.
        if ((battleAniIndex = fileName.indexOf("xml")) != -1) {
            newRole.battleAni = fileName.substring(0, battleAniIndex);
            newRole.battleAni = new StringBuffer().append(newRole.battleAni).append("ani").toString();
        }
        newRole.battleAni = new StringBuffer().append(battleRolePath).append(newRole.battleAni).toString();
        String aniPath = newRole.aniPath;
        int aniPathIndex;
        if ((aniPathIndex = aniPath.indexOf("xml")) != -1) {
            newRole.aniPath = aniPath.substring(0, aniPathIndex);
            newRole.aniPath = new StringBuffer().append(newRole.aniPath).append("ani").toString();
        }
        newRole.aniPath = new StringBuffer().append(rolePath).append(newRole.aniPath).toString();
        fileName = newRole.imageFile;
        int imageFileIndex;
        if ((imageFileIndex = fileName.indexOf("png")) != -1) {
            newRole.imageFile = fileName.substring(0, imageFileIndex);
            newRole.imageFile = new StringBuffer().append(newRole.imageFile).append("ps").toString();
        }
        newRole.level = binRec.values[4];
        newRole.hp = binRec.values[5];
        newRole.mp = binRec.values[6];
        newRole.hpMax = binRec.values[7];
        newRole.strength = binRec.values[8];
        newRole.mpMax = binRec.values[9];
        newRole.magic = binRec.values[10];
        newRole.attack = binRec.values[11];
        newRole.defense = binRec.values[12];
        newRole.speed = binRec.values[14];
        newRole.intelligence = binRec.values[15];
        newRole.luck = binRec.values[16];
        newRole.weaponId = binRec.values[18];
        newRole.equipId = binRec.values[19];
        newRole.layer = binRec.values[20];
        newRole.magicId = binRec.values[23];
        return newRole;
    }

    /**
     * Loads role 0 as the leader; it joins the party only when no party exists, so a party still
     * held in the static array keeps its members.
     */
    private void loadFirstRole() {
        //加载第一个角色数据
        leadRole = loadRole(0);
        if (leadRole != null) {
            leadRole.frame = (byte) 0;
            if (partyRoles == null) {
                addPartyRole(leadRole);//添加角色到队伍成员列表
            }
        }
    }

    /**
     * Fills weapon slot roleIndex, whose index is the role id, with a fresh copy of weapon
     * weaponId. Slots run from 0 to 2, so roleIndex must be below 3. Unlike loadWeapon it leaves
     * the bag alone.
     */
    private void setWeaponSlot(int roleIndex, int weaponId) {
        BinFile binFile = new BinFile("/data/weapon.bin");
        Weapon weapon = new Weapon();
        BinRecord binRec = binFile.getRecord(weaponId);
        weapon.load(binRec);
        weapon.id = weaponId;
        weaponSlots[roleIndex] = weapon;
        System.out.println(new StringBuffer().append("weaponInHandName").append(weaponSlots[roleIndex].name).toString());
        System.out.println(new StringBuffer().append("weaponInHandID").append(weaponSlots[roleIndex].id).toString());
    }

    /**
     * Does the same for equipment, then copies the equipment's bonus to each party member whose
     * roleId equals the slot index, so partyRoles must already be set.
     */
    private void setEquipSlot(int roleIndex, int equipId) {
        BinFile binFile = new BinFile("/data/equip.bin");
        Equip equip = new Equip();
        BinRecord binRec = binFile.getRecord(equipId);
        equip.load(binRec);
        equip.id = equipId;
        equipSlots[roleIndex] = equip;
        for (int i = 0; i < partyRoles.length; i++) {
            if (partyRoles[i].roleId == roleIndex) {
                partyRoles[i].equipBonus = equipSlots[roleIndex].bonus;
            }
        }
    }

    /**
     * Reads a fresh Weapon for weaponId on each call, so two calls with the same id make two
     * separate bag entries rather than a stack; shops pass false to get a display copy only.
     */
    public final Weapon loadWeapon(int weaponId, boolean addToInventory) {
        BinFile binFile = new BinFile("/data/weapon.bin");
        Weapon weapon = new Weapon();
        BinRecord binRec = binFile.getRecord(weaponId);
        weapon.load(binRec);
        weapon.id = weaponId;
        if (addToInventory) {
            weaponBag.addElement(weapon);
        }
        System.gc();
        return weapon;
    }

    /**
     * Equipment counterpart of loadWeapon with the same rules: a new object per call, appended to
     * equipBag only when asked.
     */
    public final Equip loadEquip(int equipId, boolean addToInventory) {
        BinFile binFile = new BinFile("/data/equip.bin");
        Equip equip = new Equip();
        BinRecord binRec = binFile.getRecord(equipId);
        equip.load(binRec);
        equip.id = equipId;
        if (addToInventory) {
            equipBag.addElement(equip);
        }
        System.gc();
        return equip;
    }

    /**
     * Reads magic record magicId. With addToInventory it stacks the magic in magicBag: a matching
     * id raises the existing entry's count by quantity; otherwise the new object gets count =
     * quantity and is appended. Example: if the bag holds id 4 with count 2, loadMagic(4, 3, true)
     * leaves one entry with count 5. The freshly read object is what comes back, so after a stack
     * its count is not the bag's.
     */
    public final Magic loadMagic(int magicId, int quantity, boolean addToInventory) {
        BinFile binFile = new BinFile("/data/Magic.bin");
        Magic magic = new Magic();
        magic.id = magicId;
        BinRecord binRec = binFile.getRecord(magicId);
        magic.name = binRec.getString(0);
        magic.power = binRec.values[1];
        magic.range = binRec.values[2];
        magic.cost = binRec.values[3];
        magic.hitRate = binRec.values[5];
        magic.duration = binRec.values[6];
        magic.speed = binRec.values[7];
        magic.cast = binRec.values[8];
        magic.magicType = binRec.values[9];
        magic.target = binRec.values[10];
        magic.aniFile = binRec.getString(14);
        magic.sound = binRec.getString(16);
        magic.dmgMin = binRec.values[17];
        magic.dmgMax = binRec.values[18];
        magic.rate = binRec.values[19];
        magic.hpChange = binRec.values[20];
        magic.extra = binRec.getInts(21);
        boolean isNew = false;
        if (addToInventory) {
            if (magicBag.size() > 0) {
                for (int i = 0; i < magicBag.size(); i++) {
                    if (((Magic) magicBag.elementAt(i)).id == magic.id) {
                        ((Magic) magicBag.elementAt(i)).count += quantity;
                        return magic;
                    }
                    // Reached on the last entry without a match, which marks the magic as new.
                    if (i == magicBag.size() - 1) {
                        isNew = true;
                        break;
                    }
                }
                if (isNew) {
                    magic.count = quantity;
                    magicBag.addElement(magic);
                    return magic;
                } else {
                    return magic;
                }
            } else {
                magic.count = quantity;
                magicBag.addElement(magic);
                return magic;
            }
        } else {
            return magic;
        }
    }

    /**
     * Reads the name and description for missionId and appends the mission to missionList, even if
     * one with that id is already there.
     */
    public final Mission loadMission(int missionId) {
        BinFile binFile = new BinFile("/data/mission.bin");
        Mission mission = new Mission();
        BinRecord binRec = binFile.getRecord(missionId);
        mission.name = binRec.getString(0);
        mission.desc = binRec.getString(1);
        mission.id = missionId;
        missionList.addElement(mission);
        System.gc();
        return mission;
    }

    /**
     * Cycles through text records 0 to 7: after record 7 is read textIndex is 8, and the next call
     * wraps it to 0 before reading. Each call builds a new BinFile for text.bin.
     */
    public final TextEntry nextText() {
        if (textIndex > 7) {
            textIndex = 0;
        }
        BinFile binFile = new BinFile("/data/text.bin");
        TextEntry text = new TextEntry();
        BinRecord binRec = binFile.getRecord(textIndex);
        text.text = binRec.getString(0);
        textIndex++;
        return text;
    }

    /**
     * Removes the missions whose id equals missionId from missionList.
     */
    public final void removeMission(int missionId) {
        for (int i = 0; i < missionList.size(); i++) {
            if (missionId == ((Mission) missionList.elementAt(i)).id) {
                missionList.removeElementAt(i);
            }
        }
        System.gc();
    }

    /**
     * Reads item itemId and, like loadMagic, stacks it in itemBag by id when addToInventory is
     * set: an existing entry gains quantity, otherwise the new item is added with count =
     * quantity. Example: adding id 7 twice with quantities 2 and 3 gives one entry of count 5.
     * Shops pass quantity 0 and false to get an unbagged copy, and the returned object is the
     * fresh one either way.
     */
    public final Item addItem(int itemId, int quantity, boolean addToInventory) {
        BinFile binFile = new BinFile("/data/item.bin");
        Item item = new Item();
        item.id = itemId;
        boolean isNew = false;
        BinRecord binRec = binFile.getRecord(itemId);
        item.load(binRec);
        if (addToInventory) {
            if (itemBag.size() > 0) {
                for (int i = 0; i < itemBag.size(); i++) {
                    if (((Item) itemBag.elementAt(i)).id == item.id) {
                        ((Item) itemBag.elementAt(i)).count += quantity;
                        return item;
                    }
                    if (i == itemBag.size() - 1) {
                        isNew = true;
                        break;
                    }
                }
                if (isNew) {
                    item.count = quantity;
                    itemBag.addElement(item);
                    return item;
                } else {
                    return item;
                }
            } else {
                item.count = quantity;
                itemBag.addElement(item);
                return item;
            }
        } else {
            return item;
        }
    }

    /**
     * New-game setup: scans every record of item.bin and bags each item whose record sets inBag,
     * using the record index as its id; no stacking happens here.
     */
    private void loadItems() {
        BinFile binFile = new BinFile("/data/item.bin");
        for (int i = 0; i < binFile.count(); i++) {
            Item item = new Item();
            BinRecord binRec = binFile.getRecord(i);
            item.load(binRec);
            item.id = i;
            if (item.inBag) {
                itemBag.addElement(item);
            }
        }
    }

    /**
     * Fills the shop arrays from record shopId: list 1 holds weapon ids, list 3 item ids and list
     * 2 equipment ids. An empty list leaves the matching array as it was, so entries from an
     * earlier shop stay until clearShop nulls them. None of these copies go into a bag.
     */
    public final void loadShop(int shopId) {
        BinFile binFile = new BinFile("/data/shop.bin");
        BinRecord binRec = binFile.getRecord(shopId);
        shopName = binRec.getString(0);
        {
            int[] weaponIds = binRec.getInts(1);
            System.out.println(new StringBuffer().append("vv1").append(weaponIds.length).toString());
            if (weaponIds.length > 0) {
                shopWeapons = new Weapon[weaponIds.length];
                for (int i = 0; i < weaponIds.length; ++i) {
                    shopWeapons[i] = loadWeapon(weaponIds[i], false);
                }
            }
        }
        {
            int[] itemIds = binRec.getInts(3);
            System.out.println(new StringBuffer().append("vv2").append(itemIds.length).toString());
            if (itemIds.length > 0) {
                shopItems = new Item[itemIds.length];
                for (int i = 0; i < itemIds.length; ++i) {
                    shopItems[i] = addItem(itemIds[i], 0, false);
                }
            }
        }
        {
            int[] equipIds = binRec.getInts(2);
            System.out.println(new StringBuffer().append("vv3").append(equipIds.length).toString());
            if (equipIds.length > 0) {
                System.out.println(new StringBuffer().append("vv3").append(equipIds.length).toString());
                shopEquips = new Equip[equipIds.length];
                for (int i = 0; i < equipIds.length; ++i) {
                    shopEquips[i] = loadEquip(equipIds[i], false);
                }
            }
        }
    }

    public final void clearShop() {
        shopName = null;
        shopWeapons = null;
        shopItems = null;
        shopEquips = null;
    }

    /**
     * Builds an enemy from record enemyId of enemy.bin, with int lists 14 and 15 becoming its
     * skills and drops. It is static and changes no GameData state.
     */
    public static Enemy loadEnemy(int enemyId) {
        BinFile binFile = new BinFile("/data/enemy.bin");
        Enemy enemy = new Enemy();
        enemy.id = enemyId;
        BinRecord binRec = binFile.getRecord(enemyId);
        enemy.name = binRec.getString(0);
        enemy.attack = binRec.values[1];
        enemy.defense = binRec.values[2];
        enemy.magic = binRec.values[3];
        enemy.speed = binRec.values[4];
        enemy.drops = binRec.getInts(15);
        enemy.battleAni = binRec.getString(5);
        System.out.println(new StringBuffer().append("monsterBattleAni").append(enemy.battleAni).toString());
        enemy.hp = binRec.values[6];
        enemy.mp = binRec.values[7];
        enemy.exp = binRec.values[8];
        enemy.money = binRec.values[9];
        enemy.dodge = binRec.values[10];
        enemy.steal = binRec.values[11];
        enemy.resist = binRec.values[12];
        enemy.level = binRec.values[13];
        enemy.skills = binRec.getInts(14);
        return enemy;
    }

    /**
     * Drops the singleton, the scene, both static event lists, the static party and the player
     * variables. The next getInstance builds a new object with constructor defaults, while code
     * still holding this object sees its other fields unchanged.
     */
    public final void reset() {
        instance = null;
        battleScene = null;
        eventTriggers.removeAllElements();
        eventSprites.removeAllElements();
        partyRoles = null;
        playerData.clear();
    }

    /**
     * Needs battleScene to exist. It clears the scene and each event sprite's battle state before
     * emptying both lists, which also makes the next loadBattle read the events again.
     */
    public final void clearBattle() {
        battleScene.clear();//清空场景
        int spriteCount = eventSprites.size();
        for (int i = 0; i < spriteCount; i++) {
            ((Role) eventSprites.elementAt(i)).clearBattleState();
        }
        eventSprites.removeAllElements();
        eventTriggers.removeAllElements();
        System.gc();
    }

    /**
     * Switches the mode state machine to mode 7, then sets stateId on the state it made current;
     * current() must be read after enter for the value to land on the new state.
     */
    public final void setState(byte stateId) {
        gameState.modeState.enter((byte) 7);
        ((ModeState) gameState.modeState.current()).state = stateId;
    }

    /**
     * Writes three booleans to the settings record in the order vibration, music, then the
     * alternate-mode flag; loadSettings reads them back in that order, so both must change
     * together. Failures are only printed.
     */
    public final void saveSettings() {
        DataOutputStream dataOut = null;
        try {
            rmsStore = new RmsStore();
            rmsStore.open(smsStoreName);
            dataOut = rmsStore.openOutput(smsRecordKey, false);
            dataOut.writeBoolean(vibrateOn);
            dataOut.writeBoolean(isBgmEnabled);
            dataOut.writeBoolean(GameFlags.isAlternate);
            rmsStore.commit(smsRecordKey);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataOut != null) {
                    dataOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        rmsStore = null;
    }

    /**
     * Reads the three booleans back; if the record is missing or short, the exception is printed
     * and any values already read stay set. When the input opened, the finally block also clears
     * needsReload.
     */
    public final void loadSettings() {
        DataInputStream dataIn = null;
        try {
            rmsStore = new RmsStore();
            rmsStore.open(smsStoreName);
            dataIn = rmsStore.openInput(smsRecordKey);
            getInstance().vibrateOn = dataIn.readBoolean();
            getInstance().isBgmEnabled = dataIn.readBoolean();
            GameFlags.isAlternate = dataIn.readBoolean();
            dataIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataIn != null) {
                    getInstance().needsReload = false;
                    dataIn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        rmsStore = null;
    }

    /**
     * Marks slot slotIndex (0 to 2) as used with the leader's name and level and the current time
     * in GMT+8, then rewrites the summary of all three slots. Each slot is a flag byte, followed,
     * for used slots only, by the name, level, year, month, day, hour, minute and second.
     */
    public final void saveRmsInfo(byte slotIndex) {
        DataOutputStream dataOut = null;
        rmsFlags[slotIndex] = 1;
        System.out.println(new StringBuffer().append("createRmsInfo flag[rmsNum]=").append(rmsFlags[slotIndex]).toString());
        rmsNames[slotIndex] = partyRoles[0].name;
        rmsLevels[slotIndex] = (short) partyRoles[0].level;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        System.out.println(new StringBuffer().append("calendar.getTime=").append(calendar.getTime()).toString());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        rmsYears[slotIndex] = (short) year;
        // Calendar counts months from 0, so January is stored as 1.
        rmsMonths[slotIndex] = (byte) (month + 1);
        rmsDays[slotIndex] = (byte) day;
        rmsHours[slotIndex] = (byte) hour;
        rmsMinutes[slotIndex] = (byte) minute;
        rmsSeconds[slotIndex] = (byte) second;
        System.out.println(new StringBuffer().append("names[rmsNum]=").append(rmsNames[slotIndex]).toString());
        System.out.println(new StringBuffer().append("levels[rmsNum]=").append(rmsLevels[slotIndex]).toString());
        System.out.println(new StringBuffer().append("生成时间=").append(rmsYears[slotIndex]).append("/").append(rmsMonths[slotIndex]).append("/").append(rmsDays[slotIndex]).append(" ").append(rmsHours[slotIndex]).append(":").append(rmsMinutes[slotIndex]).append(":").append(rmsSeconds[slotIndex]).toString());
        try {
            rmsStore = new RmsStore();
            rmsStore.open(rmsInfoName);
            dataOut = rmsStore.openOutput(contentRecordKey, false);
            // Unused slots write only their 0 flag, so the record length depends on how many slots
            // are in use; loadRmsInfo relies on the flag to know what follows.
            for (int i = 0; i < 3; i++) {
                System.out.println(new StringBuffer().append("saveRmsInfo flag[").append(i).append("]=").append(rmsFlags[i]).toString());
                dataOut.writeByte(rmsFlags[i]);
                if (rmsFlags[i] == 1) {
                    dataOut.writeUTF(rmsNames[i]);
                    dataOut.writeShort(rmsLevels[i]);
                    dataOut.writeShort(rmsYears[i]);
                    dataOut.writeByte(rmsMonths[i]);
                    dataOut.writeByte(rmsDays[i]);
                    dataOut.writeByte(rmsHours[i]);
                    dataOut.writeByte(rmsMinutes[i]);
                    dataOut.writeByte(rmsSeconds[i]);
                    System.out.println(new StringBuffer().append("names[").append(i).append("]=").append(rmsNames[i]).toString());
                    System.out.println(new StringBuffer().append("levels[").append(i).append("]=").append(rmsLevels[i]).toString());
                    System.out.println(new StringBuffer().append("years[").append(i).append("]=").append(rmsYears[i]).toString());
                    System.out.println(new StringBuffer().append("months[").append(i).append("]=").append(rmsMonths[i]).toString());
                    System.out.println(new StringBuffer().append("days[").append(i).append("]=").append(rmsDays[i]).toString());
                    System.out.println(new StringBuffer().append("hours[").append(i).append("]=").append(rmsHours[i]).toString());
                    System.out.println(new StringBuffer().append("minutes[").append(i).append("]=").append(rmsMinutes[i]).toString());
                    System.out.println(new StringBuffer().append("seconds[").append(i).append("]=").append(rmsSeconds[i]).toString());
                }
            }
            rmsStore.commit(contentRecordKey);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataOut != null) {
                    dataOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        rmsStore = null;
    }

    /**
     * Reads the summary written by saveRmsInfo into the rms arrays; a slot with flag 0 keeps its
     * constructor defaults. isStoryReady turns true as soon as the record opens, before any slot
     * is read.
     */
    public final void loadRmsInfo() {
        DataInputStream dataIn = null;
        try {
            rmsStore = new RmsStore();
            rmsStore.open(rmsInfoName);
            dataIn = rmsStore.openInput(contentRecordKey);
            isStoryReady = true;
            for (int i = 0; i < 3; i++) {
                rmsFlags[i] = dataIn.readByte();
                System.out.println(new StringBuffer().append("loadRmsInfo flag[").append(i).append("]=").append(rmsFlags[i]).toString());
                if (rmsFlags[i] == 1) {
                    System.out.println(new StringBuffer().append("names[").append(i).append("]=").append(rmsNames[i]).toString());
                    System.out.println(new StringBuffer().append("levels[").append(i).append("]=").append(rmsLevels[i]).toString());
                    System.out.println(new StringBuffer().append("years[").append(i).append("]=").append(rmsYears[i]).toString());
                    System.out.println(new StringBuffer().append("months[").append(i).append("]=").append(rmsMonths[i]).toString());
                    System.out.println(new StringBuffer().append("days[").append(i).append("]=").append(rmsDays[i]).toString());
                    System.out.println(new StringBuffer().append("hours[").append(i).append("]=").append(rmsHours[i]).toString());
                    System.out.println(new StringBuffer().append("minutes[").append(i).append("]=").append(rmsMinutes[i]).toString());
                    System.out.println(new StringBuffer().append("seconds[").append(i).append("]=").append(rmsSeconds[i]).toString());
                    rmsNames[i] = dataIn.readUTF();
                    rmsLevels[i] = dataIn.readShort();
                    rmsYears[i] = dataIn.readShort();
                    rmsMonths[i] = dataIn.readByte();
                    rmsDays[i] = dataIn.readByte();
                    rmsHours[i] = dataIn.readByte();
                    rmsMinutes[i] = dataIn.readByte();
                    rmsSeconds[i] = dataIn.readByte();
                }
            }

            dataIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataIn != null) {
                    getInstance().needsReload = false;
                    dataIn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        rmsStore = null;
    }

    /**
     * Writes slot slotIndex as thirteen separate records in the legame store, each named by its
     * key plus the slot number, e.g. "vars_record2". The order is: 256 variables, map id, party
     * with gold and the unlock flag, departed roles, their magic, item bag, weapon bag, weapon
     * slots, equipment bag, equipment slots, magic bag, party magic, then missions. battleScene
     * and partyRoles must exist, and a failure stops at that record, leaving the earlier records
     * committed.
     */
    public final void saveGame(int slotIndex) {
        DataOutputStream dataOut = null;
        try {
            rmsStore = new RmsStore();
            rmsStore.open(legameStoreName);
            dataOut = rmsStore.openOutput(new StringBuffer().append(varsRecordKey).append(slotIndex).toString(), false);
            // writeShort stores the low 16 bits of each variable.
            for (int i = 0; i < 256; i++) {//256个变量数据
                dataOut.writeShort(playerData.getVars()[i]);
            }
            rmsStore.commit(new StringBuffer().append(varsRecordKey).append(slotIndex).toString());
            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(sceneRecordKey).append(slotIndex).toString(), false);
            dataOut.writeShort(battleScene.mapId);//把当前地图ID储存
            rmsStore.commit(new StringBuffer().append(sceneRecordKey).append(slotIndex).toString());
            //这里存的是队伍的信息 每个角色的属性 金币和是否解锁特殊人物信息
            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(actorRecordKey).append(slotIndex).toString(), false);
            dataOut.writeShort(partyRoles.length);//队伍人数
            for (int i = 0; i < partyRoles.length; i++) {
                writeRole(partyRoles[i], dataOut);
            }
            dataOut.writeInt(gold);//金币
            dataOut.writeBoolean(isSpecialUnlocked);//是否解锁特殊剧情
            rmsStore.commit(new StringBuffer().append(actorRecordKey).append(slotIndex).toString());
            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(removeActorRecordKey).append(slotIndex).toString(), false);
            //这里的是离队角色信息
            dataOut.writeShort(removedRoles.size());//离队角色人数
            for (int i = 0; i < removedRoles.size(); i++) {
                writeRole((Role) removedRoles.elementAt(i), dataOut);
            }
            rmsStore.commit(new StringBuffer().append(removeActorRecordKey).append(slotIndex).toString());
            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(removeActorMagicRecordKey).append(slotIndex).toString(), false);
            //这里的是离队角色的技能
            if (removedRoles.size() == 0) {
                dataOut.writeBoolean(false);
            } else {
                dataOut.writeBoolean(true);
                for (int i = 0; i < removedRoles.size(); i++) {
                    dataOut.writeShort(((Role) removedRoles.elementAt(i)).magics.size());
                    for (int j = 0; j < ((Role) removedRoles.elementAt(i)).magics.size(); j++) {
                        writeMagic((Magic) ((Role) removedRoles.elementAt(i)).magics.elementAt(j), dataOut);
                    }
                }
            }

            rmsStore.commit(new StringBuffer().append(removeActorMagicRecordKey).append(slotIndex).toString());
            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(itemInBagKey).append(slotIndex).toString(), false);
            //这里是背包里全部物品的ID和数量
            dataOut.writeShort(itemBag.size());
            for (int i = 0; i < itemBag.size(); i++) {
                dataOut.writeShort(((Item) itemBag.elementAt(i)).id);
                dataOut.writeShort(((Item) itemBag.elementAt(i)).count);
            }
            rmsStore.commit(new StringBuffer().append(itemInBagKey).append(slotIndex).toString());
            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(weaponInBagKey).append(slotIndex).toString(), false);

            // Each bagged weapon is stored as its id plus its inBag flag; each bagged piece of
            // equipment below is its id plus its owner.
            dataOut.writeShort(weaponBag.size());
            for (int i = 0; i < weaponBag.size(); i++) {
                dataOut.writeShort(((Weapon) weaponBag.elementAt(i)).id);
                dataOut.writeBoolean(((Weapon) weaponBag.elementAt(i)).inBag);
            }

            rmsStore.commit(new StringBuffer().append(weaponInBagKey).append(slotIndex).toString());
            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(weaponInHandKey).append(slotIndex).toString(), false);
            //写入各角色手上的武器
            dataOut.writeShort(weaponSlots.length);//数量 和 每个武器 ID
            // All three slots are written in role-id order, with -1 for an empty slot, so loadGame
            // can rebuild slot i from entry i.
            for (int i = 0; i < weaponSlots.length; i++) {
                if (weaponSlots[i] != null) {
                    dataOut.writeShort(weaponSlots[i].id);
                    System.out.println(new StringBuffer().append("weapon").append(weaponSlots[i].name).toString());
                } else {
                    dataOut.writeShort(-1);
                }
            }
            rmsStore.commit(new StringBuffer().append(weaponInHandKey).append(slotIndex).toString());
            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(equipInBagKey).append(slotIndex).toString(), false);
            dataOut.writeShort(equipBag.size());
            for (int i = 0; i < equipBag.size(); i++) {
                dataOut.writeShort(((Equip) equipBag.elementAt(i)).id);
                dataOut.writeShort(((Equip) equipBag.elementAt(i)).owner);
            }
            rmsStore.commit(new StringBuffer().append(equipInBagKey).append(slotIndex).toString());
            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(equipInHandKey).append(slotIndex).toString(), false);
            //写入各角色身上的装备
            dataOut.writeShort(equipSlots.length);
            for (int i = 0; i < equipSlots.length; i++) {
                if (equipSlots[i] != null) {
                    dataOut.writeShort(equipSlots[i].id);
                } else {
                    dataOut.writeShort(-1);
                }
            }
            rmsStore.commit(new StringBuffer().append(equipInHandKey).append(slotIndex).toString());
            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(magicInBagKey).append(slotIndex).toString(), false);
            dataOut.writeShort(magicBag.size());
            for (int i = 0; i < magicBag.size(); i++) {
                dataOut.writeShort(((Magic) magicBag.elementAt(i)).id);
                dataOut.writeShort(((Magic) magicBag.elementAt(i)).count);
            }
            rmsStore.commit(new StringBuffer().append(magicInBagKey).append(slotIndex).toString());
            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(magicInHandKey).append(slotIndex).toString(), false);
            // There is no leading count here: one magic list per party member, in party order, so
            // the reader must already know the party size from the actor record.
            for (int i = 0; i < partyRoles.length; i++) {
                dataOut.writeShort(partyRoles[i].magics.size());
                for (int j = 0; j < partyRoles[i].magics.size(); j++) {
                    writeMagic((Magic) partyRoles[i].magics.elementAt(j), dataOut);
                }
            }
            rmsStore.commit(new StringBuffer().append(magicInHandKey).append(slotIndex).toString());

            dataOut = null;
            dataOut = rmsStore.openOutput(new StringBuffer().append(haveMissionKey).append(slotIndex).toString(), false);
            dataOut.writeShort(missionList.size());
            for (int i = 0; i < missionList.size(); i++) {
                dataOut.writeShort(((Mission) missionList.elementAt(i)).id);
            }
            rmsStore.commit(new StringBuffer().append(haveMissionKey).append(slotIndex).toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataOut != null) {
                    dataOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        rmsStore = null;
    }

    /**
     * Field order shared with both role readers in loadGame: id, position, layer, direction and
     * level as shorts; hp, mp, their maxima, strength and magic as ints; the combat stats and
     * equipBonus as shorts; then the two asset paths and bonusApplied.
     */
    private static void writeRole(Role role, DataOutputStream dataOut)
            throws IOException {
        dataOut.writeShort(role.roleId);
        dataOut.writeShort(role.mapX);
        dataOut.writeShort(role.mapY);
        dataOut.writeShort(role.layer);
        dataOut.writeShort(role.dir);
        dataOut.writeShort(role.level);
        dataOut.writeInt(role.hp);
        dataOut.writeInt(role.mp);
        dataOut.writeInt(role.hpMax);
        dataOut.writeInt(role.strength);
        dataOut.writeInt(role.mpMax);
        dataOut.writeInt(role.magic);
        dataOut.writeShort(role.attack);
        dataOut.writeShort(role.defense);
        dataOut.writeShort(role.resist);
        dataOut.writeShort(role.speed);
        dataOut.writeShort(role.intelligence);
        dataOut.writeShort(role.luck);
        dataOut.writeShort(role.equipBonus);
        dataOut.writeUTF(role.aniPath);
        dataOut.writeUTF(role.imageFile);
        dataOut.writeBoolean(role.bonusApplied);
    }

    /**
     * Only the id is stored; loadGame rebuilds the rest of the magic from Magic.bin.
     */
    private static void writeMagic(Magic magic, DataOutputStream dataOut)
            throws IOException {
        dataOut.writeShort(magic.id);
    }

    /**
     * Reads the records saveGame wrote for slotIndex in the same order. It sets savedMapId but
     * does not build the scene; loadBattle does that when needsReload is set. Any exception is
     * printed and stops the load, leaving the records read so far applied.
     */
    public final void loadGame(int slotIndex) {
        DataInputStream dataIn = null;
        try {
            rmsStore = new RmsStore();
            rmsStore.open(legameStoreName);
            dataIn = rmsStore.openInput(new StringBuffer().append(varsRecordKey).append(slotIndex).toString());
            for (int i = 0; i < 256; i++) {
                playerData.getVars()[i] = dataIn.readShort();
            }
            dataIn.close();
            dataIn = null;
            dataIn = rmsStore.openInput(new StringBuffer().append(sceneRecordKey).append(slotIndex).toString());
            savedMapId = dataIn.readShort();
            dataIn.close();
            dataIn = null;
            // removedRoles is emptied before the party is rebuilt, so addPartyRole can't swap a
            // saved member for a departed role from earlier play.
            removedRoles.removeAllElements();
            dataIn = rmsStore.openInput(new StringBuffer().append(actorRecordKey).append(slotIndex).toString());
            byte roleCount = (byte) dataIn.readShort();
            partyRoles = null;
            // Each member starts from its role.bin record, which supplies fields the save lacks,
            // such as the name and the starter gear ids, and then takes its saved stats; role 0
            // becomes leadRole. addPartyRole grants starter gear only when needsReload is false
            // and bonusApplied is false, so the saved bonusApplied keeps the gear from being
            // granted twice.
            for (int i = 0; i < roleCount;) {
                short roleId = dataIn.readShort();
                Role role = loadRole(roleId);
                if (roleId == 0) {
                    leadRole = role;
                }
                role.roleId = roleId;
                role.mapX = dataIn.readShort();
                role.mapY = dataIn.readShort();
                role.layer = dataIn.readShort();
                role.dir = dataIn.readShort();
                role.level = dataIn.readShort();
                role.hp = dataIn.readInt();
                role.mp = dataIn.readInt();
                role.hpMax = dataIn.readInt();
                role.strength = dataIn.readInt();
                role.mpMax = dataIn.readInt();
                role.magic = dataIn.readInt();
                role.attack = dataIn.readShort();
                role.defense = dataIn.readShort();
                role.resist = dataIn.readShort();
                role.speed = dataIn.readShort();
                role.intelligence = dataIn.readShort();
                role.luck = dataIn.readShort();
                role.equipBonus = dataIn.readShort();
                role.aniPath = dataIn.readUTF();
                role.imageFile = dataIn.readUTF();
                role.bonusApplied = dataIn.readBoolean();
                addPartyRole(role);
                i++;
            }
            // Gold and the unlock flag follow the members in the same record.
            gold = dataIn.readInt();
            isSpecialUnlocked = dataIn.readBoolean();
            dataIn.close();
            dataIn = null;
            dataIn = rmsStore.openInput(new StringBuffer().append(removeActorRecordKey).append(slotIndex).toString());
            // Departed roles are plain Role objects holding only the saved fields, without
            // role.bin data.
            byte removedCount = (byte) dataIn.readShort();
            for (int i = 0; i < removedCount;) {
                Role role = new Role();
                role.roleId = dataIn.readShort();
                role.mapX = dataIn.readShort();
                role.mapY = dataIn.readShort();
                role.layer = dataIn.readShort();
                role.dir = dataIn.readShort();
                role.level = dataIn.readShort();
                role.hp = dataIn.readInt();
                role.mp = dataIn.readInt();
                role.hpMax = dataIn.readInt();
                role.strength = dataIn.readInt();
                role.mpMax = dataIn.readInt();
                role.magic = dataIn.readInt();
                role.attack = dataIn.readShort();
                role.defense = dataIn.readShort();
                role.resist = dataIn.readShort();
                role.speed = dataIn.readShort();
                role.intelligence = dataIn.readShort();
                role.luck = dataIn.readShort();
                role.equipBonus = dataIn.readShort();
                role.aniPath = dataIn.readUTF();
                role.imageFile = dataIn.readUTF();
                role.bonusApplied = dataIn.readBoolean();
                removedRoles.addElement(role);
                i++;
            }
            dataIn.close();
            dataIn = null;
            dataIn = rmsStore.openInput(new StringBuffer().append(removeActorMagicRecordKey).append(slotIndex).toString());
            // The flag mirrors saveGame: true means one magic list follows for each departed role
            // just read.
            boolean hasRemovedRoles = dataIn.readBoolean();
            if (hasRemovedRoles) {
                for (int i = 0; i < removedRoles.size(); i++) {
                    ((Role) removedRoles.elementAt(i)).magics.removeAllElements();
                    int magicCount = dataIn.readShort();
                    for (int j = 0; j < magicCount; j++) {
                        Role role = (Role) removedRoles.elementAt(i);
                        Magic magic = loadMagic(dataIn.readShort(), 1, false);
                        role.magics.addElement(magic);
                    }
                }
            }
            dataIn.close();
            dataIn = null;
            dataIn = rmsStore.openInput(new StringBuffer().append(itemInBagKey).append(slotIndex).toString());
            // The bags are cleared first and refilled through the same helpers used in play, so
            // items and magic stack by id, and weapons and equipment get fresh copies whose saved
            // inBag flag or owner is then set.
            int itemCount = dataIn.readShort();
            itemBag.removeAllElements();
            for (int i = 0; i < itemCount; i++) {
                int itemId = dataIn.readShort();
                int itemQuantity = dataIn.readShort();
                addItem(itemId, itemQuantity, true);
            }
            dataIn.close();
            dataIn = null;
            dataIn = rmsStore.openInput(new StringBuffer().append(weaponInBagKey).append(slotIndex).toString());
            int weaponCount = dataIn.readShort();
            weaponBag.removeAllElements();
            for (int i = 0; i < weaponCount; i++) {
                Weapon weapon = loadWeapon(dataIn.readShort(), true);
                weapon.inBag = dataIn.readBoolean();
            }
            dataIn.close();
            dataIn = null;
            dataIn = rmsStore.openInput(new StringBuffer().append(weaponInHandKey).append(slotIndex).toString());
            // Slot i takes entry i, and -1 empties it. setEquipSlot below also copies equipment
            // bonuses onto party members, which works because the party is already loaded.
            int handWeaponCount = dataIn.readShort();
            for (int i = 0; i < handWeaponCount; i++) {
                int weaponId = dataIn.readShort();
                if (weaponId != -1) {
                    setWeaponSlot(i, weaponId);
                } else {
                    weaponSlots[i] = null;
                }
            }
            dataIn.close();
            dataIn = null;
            dataIn = rmsStore.openInput(new StringBuffer().append(equipInBagKey).append(slotIndex).toString());
            int equipCount = dataIn.readShort();
            equipBag.removeAllElements();
            for (int i = 0; i < equipCount; i++) {
                Equip equip = loadEquip(dataIn.readShort(), true);
                equip.owner = dataIn.readShort();
            }
            dataIn.close();
            dataIn = null;
            dataIn = rmsStore.openInput(new StringBuffer().append(equipInHandKey).append(slotIndex).toString());
            int handEquipCount = dataIn.readShort();
            for (int i = 0; i < handEquipCount; i++) {
                int equipId = dataIn.readShort();
                if (equipId != -1) {
                    setEquipSlot(i, equipId);
                } else {
                    equipSlots[i] = null;
                }
            }
            dataIn.close();
            dataIn = null;
            dataIn = rmsStore.openInput(new StringBuffer().append(magicInBagKey).append(slotIndex).toString());
            int magicCount = dataIn.readShort();
            magicBag.removeAllElements();
            for (int i = 0; i < magicCount; i++) {
                int magicId = dataIn.readShort();
                int magicQuantity = dataIn.readShort();
                loadMagic(magicId, magicQuantity, true);
            }
            dataIn.close();
            dataIn = null;
            dataIn = rmsStore.openInput(new StringBuffer().append(magicInHandKey).append(slotIndex).toString());
            // Reads one magic list per current party member, so the party size must match the one
            // saved.
            for (int i = 0; i < partyRoles.length; i++) {
                partyRoles[i].magics.removeAllElements();
                int partyMagicCount = dataIn.readShort();
                for (int j = 0; j < partyMagicCount; j++) {
                    Role role = partyRoles[i];
                    Magic magic = loadMagic(dataIn.readShort(), 1, false);
                    role.magics.addElement(magic);
                }
            }
            dataIn.close();
            dataIn = null;
            dataIn = rmsStore.openInput(new StringBuffer().append(haveMissionKey).append(slotIndex).toString());
            int missionCount = dataIn.readShort();
            missionList.removeAllElements();
            // Each mission goes through loadMission, which appends it to the freshly cleared list.
            for (int i = 0; i < missionCount;) {
                loadMission(dataIn.readShort());
                i++;
            }
            dataIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        rmsStore = null;
    }

    /**
     * Appends role to the party by copying the array into one a slot longer. If the role's id is
     * in removedRoles, that saved object replaces the argument, is taken out of the list, and its
     * slot weapon and equipment go back into the bags. The new member is then linked to the scene,
     * set up and given move mode 3 as a follower or 0 as a lone leader; next the leader is
     * restored or refreshed, starter gear is granted once, and the followers are laid out on the
     * leader's path.
     */
    public final void addPartyRole(Role role) {
        if (partyRoles == null) {
            partyRoles = new Role[1];
        } else {
            Role[] tempRoles = new Role[partyRoles.length + 1];
            System.arraycopy(partyRoles, 0, tempRoles, 0, partyRoles.length);
            partyRoles = tempRoles;
        }
        for (int i = 0; i < removedRoles.size(); i++) {
            if (((Role) removedRoles.elementAt(i)).roleId != role.roleId) {
                continue;
            }
            role = (Role) removedRoles.elementAt(i);
            removedRoles.removeElementAt(i);
            // Rejoining uses the ids still held in this role's weapon and equipment slots, so both
            // slots must be filled.
            Weapon weapon = loadWeapon(weaponSlots[role.roleId].id, true);
            weapon.inBag = true;
            Equip equip = loadEquip(equipSlots[role.roleId].id, true);
            equip.owner = role.roleId;
            break;
        }
        partyRoles[partyRoles.length - 1] = role;
        partyRoles[partyRoles.length - 1].scene = battleScene;
        partyRoles[partyRoles.length - 1].isAni = true;
        partyRoles[partyRoles.length - 1].visible = true;
        partyRoles[partyRoles.length - 1].active = true;
        partyRoles[partyRoles.length - 1].frame = (byte) 0;
        partyRoles[partyRoles.length - 1].folder = rolePath;
        partyRoles[partyRoles.length - 1].setup();
        if (partyRoles.length > 1) {
            partyRoles[partyRoles.length - 1].moveMode = (byte) 3;
        } else {
            partyRoles[partyRoles.length - 1].moveMode = (byte) 0;
        }
        if (partyRoles[0].path == null) {
            partyRoles[0].restore();
        } else {
            partyRoles[0].refresh();
        }
        // Starter gear: the role's weapon and equipment go into the bags and its slots, and its
        // starting magic into its list; bonusApplied blocks a second grant when the role rejoins
        // or is reloaded.
        if (!needsReload && !role.bonusApplied) {
            Weapon weapon = loadWeapon(role.weaponId, true);
            weapon.inBag = true;
            Equip equip = loadEquip(role.equipId, true);
            equip.owner = role.roleId;
            setWeaponSlot(role.roleId, role.weaponId);
            setEquipSlot(role.roleId, role.equipId);
            role.magics.addElement(loadMagic(role.magicId, 1, false));
            role.bonusApplied = true;
        }
        updatePartyPositions();
    }

    /**
     * Sets the follower spacing to a quarter of pathLength, rounded up: 20 gives 5, and 21 would
     * give 6.
     */
    public final void updatePathStep(int stepIndex) {
        byte baseStep = (byte) (pathLength / 4);
        byte remainder = (byte) (pathLength % 4);
        if (remainder > 0) {
            pathStep = (byte) (baseStep + 1);
        } else {
            pathStep = baseStep;
        }
    }

    /**
     * Moves the party member with roleId to removedRoles. Bag entries matching its equipped weapon
     * and equipment are dropped, it is cut from battleScene.roles and from partyRoles by shifting
     * later entries left and trimming the last slot, and the new leader is refreshed. The role's
     * weapon and equipment slots must be filled and battleScene must exist. Example: removing B
     * from A, B, C shifts the party to A, C, C and trims it to A, C.
     */
    public final void removeRole(int roleId) {
        boolean foundRole = false;

        for (int i = 0; i < partyRoles.length; i++) {
            if (partyRoles[i].roleId == roleId) {
                for (int j = 0; j < equipBag.size(); j++) {
                    // Equipment is matched by its equipped id and this role as owner, weapons by
                    // their equipped id and the inBag flag.
                    if (equipSlots[partyRoles[i].roleId].id == ((Equip) equipBag.elementAt(j)).id && ((Equip) equipBag.elementAt(j)).owner == partyRoles[i].roleId) {
                        equipBag.removeElementAt(j);
                    }
                }
                for (int j = 0; j < weaponBag.size(); j++) {
                    if (weaponSlots[partyRoles[i].roleId].id == ((Weapon) weaponBag.elementAt(j)).id && ((Weapon) weaponBag.elementAt(j)).inBag) {
                        weaponBag.removeElementAt(j);
                    }
                }
                // The scene list is compacted the same way as the party below, then trimmed by
                // one.
                int battleRolesLength = battleScene.roles.length;
                // 从场景角色列表中移出该角色，后面的角色前移
                for (int j = 0; j < battleRolesLength; j++) {
                    if (battleScene.roles[j] == partyRoles[i]) {
                        foundRole = true;
                    }
                    if (foundRole && j < battleScene.roles.length - 1) {
                        battleScene.roles[j] = battleScene.roles[j + 1];
                    }
                }
                Role roleToRemove = partyRoles[i];
                // 加入离队角色列表
                removedRoles.addElement(roleToRemove);
                foundRole = false;
                for (int j = 0; partyRoles != null && j < partyRoles.length; j++) {
                    if (partyRoles[j] == roleToRemove) {
                        foundRole = true;
                    }
                    if (foundRole && j < partyRoles.length - 1) {
                        partyRoles[j] = partyRoles[j + 1];
                    }
                }
                Role[] updatedPartyRoles = new Role[partyRoles.length - 1];
                System.arraycopy(partyRoles, 0, updatedPartyRoles, 0, partyRoles.length - 1);
                partyRoles = updatedPartyRoles;
                partyRoles[0].refresh();
                Role[] updatedBattleRoles = new Role[battleScene.roles.length - 1];
                System.arraycopy(battleScene.roles, 0, updatedBattleRoles, 0, battleScene.roles.length - 1);
                battleScene.roles = updatedBattleRoles;
                break;
            }
        }
    }

    /**
     * Places follower i on entry i × pathStep of the leader's path, copying x, y and layer.
     * Example with pathStep 5: the second member takes entry 5 and the third takes entry 10. The
     * leader's path must be non-null and longer than (party size − 1) × pathStep.
     */
    public final void updatePartyPositions() {
        int positionStep = 0;
        int[][] leaderPath = partyRoles[0].path;
        for (int i = 0; partyRoles != null && i < partyRoles.length; i++) {
            if (i != 0) {
                partyRoles[i].mapX = leaderPath[(positionStep + 1) * pathStep][0];
                partyRoles[i].mapY = leaderPath[(positionStep + 1) * pathStep][1];
                partyRoles[i].layer = leaderPath[(positionStep + 1) * pathStep][2];
                positionStep++;
            }
        }
    }

    /**
     * Returns magicBase plus magicRate percent of the role's magic, with 1 used for the scaled
     * part when it is 0 or less. Example: base 30, rate 50 and magic 40 give 30 + 20 = 50; with
     * magic 1 the scaled part is 0, so the result is 31.
     */
    public static int calcItemMagicBonus(Item item, Role role) {
        int baseBonus = item.magicBase;
        int roleMagicBonus = (item.magicRate * role.magic) / 100;
        int finalBonus = baseBonus + (roleMagicBonus > 0 ? roleMagicBonus : 1);
        return finalBonus;
    }

    /**
     * Same rule on the physical side with physBase, physRate and strength: base 10, rate 120 and
     * strength 25 give 10 + 30 = 40.
     */
    public static int calcItemPhysBonus(Item item, Role role) {
        int baseBonus = item.physBase;
        int roleBonus = (item.physRate * role.strength) / 100;
        int totalBonus = baseBonus + (roleBonus > 0 ? roleBonus : 1);
        return totalBonus;
    }

    /**
     * Item 10 yields 20, item 12 yields the role's attack, and any other item yields 0.
     */
    public static int getItemSkillBonus(Item item, Role role) {
        if (item.id == 10) {
            return 20;
        } else if (item.id == 12) {
            return role.attack;
        }
        return 0;
    }

    /**
     * Item 11 yields 20; every other item yields 0.
     */
    public static int getItemLevelBonus(Item item) {
        int bonus;
        if (item.id == 11) {
            bonus = 20;
        } else {
            bonus = 0;
        }
        return bonus;
    }

    /**
     * Weapon slots are indexed by role id, so only a role with id 0 to 2 and a filled slot gets a
     * bonus. Example: attack 15 plus a slot weapon of attack 8 returns 23.
     */
    public final int getWeaponAttack(Role role) {
        int bonus = 0;
        for (int j = 0; j < getInstance().weaponSlots.length; j++) {
            if (weaponSlots[j] != null && role.roleId == j) {
                bonus = getInstance().weaponSlots[j].attack;
            }
        }
        return role.attack + bonus;
    }

    /**
     * Adds the defense of the equipment in the role's slot to the role's defense, with the same
     * role-id indexing.
     */
    public final int getEquipAttack(Role role) {
        int bonus = 0;
        for (int j = 0; j < getInstance().equipSlots.length; j++) {
            if (equipSlots[j] != null && role.roleId == j) {
                bonus = getInstance().equipSlots[j].defense;
            }
        }
        return role.defense + bonus;
    }

    /**
     * Adds the speed of the weapon in the role's slot to the role's speed, e.g. 10 + 3 = 13.
     */
    public final int getWeaponSpeed(Role role) {
        int bonus = 0;
        for (int j = 0; j < getInstance().weaponSlots.length; j++) {
            if (weaponSlots[j] != null && role.roleId == j) {
                bonus = getInstance().weaponSlots[j].speed;
            }
        }
        return role.speed + bonus;
    }

    /**
     * Draws a framed box clipped to its own rectangle.
     */
    public static void drawFrame(Graphics g, Image leftImg, Image rightImg, Image midImg, boolean border,
            int x, int y, int width, int height, int minLength, int sideEdge, int bottomEdge,
            int boxColor, int borderColor) {
        int midWidth;
        int midHeight;
        g.setClip(x, y, width, height);
        g.setColor(boxColor);

        // The fill is inset by sideEdge on both sides and runs from y + 1 down to y + height −
        // bottomEdge.
        g.fillRect(x + sideEdge, y + 1, width - sideEdge * 2, height - 1 - bottomEdge);
        // The top-left corner is drawn as it is, and a mirrored copy anchored on the right edge
        // forms the top-right corner.
        GraphicsUtil.drawImage(g, leftImg, x, y, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawImage(g, leftImg, 0, 0, leftImg.getWidth(), leftImg.getHeight(), Sprite.TRANS_MIRROR, x + width, y, Graphics.TOP | Graphics.RIGHT);
        // The shift applies after the subtraction: width 180 with an 8-pixel corner gives ((90 −
        // 8) >> 2) + 1 = 21 top and bottom pieces from each side, and height 70 gives (70 − 8) >>
        // 2 = 15 side pieces.
        midWidth = ((width >> 1) - leftImg.getWidth() >> 2) + 1;
        midHeight = height - leftImg.getHeight() >> 2;
        int tempX;
        int idx;
        int tempY;
        // Image mode: edge pieces run from both corners toward the middle along the top and,
        // rotated 180°, along the bottom at y + height − bottomEdge; the sides use 270° and 90°
        // rotations, stepped by the piece width.
        if (!border) {
            idx = 0;
            while (idx < midWidth) {
                GraphicsUtil.drawImage(g, midImg,
                        x + leftImg.getWidth() + idx * midImg.getWidth(), y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(midImg, 0, 0,
                        midImg.getWidth(), midImg.getHeight(),
                        Sprite.TRANS_NONE,
                        x + width - leftImg.getWidth() - idx * midImg.getWidth(),
                        y + 1,
                        Graphics.TOP | Graphics.RIGHT);
                tempX = x + leftImg.getWidth() + idx * midImg.getWidth();
                tempY = y + height - bottomEdge;
                GraphicsUtil.drawImage(g, midImg, 0, 0, midImg.getWidth(), midImg.getHeight(), Sprite.TRANS_ROT180, tempX, tempY, Graphics.TOP | Graphics.LEFT);
                tempX = x + width - leftImg.getWidth() - idx * midImg.getWidth();
                tempY = y + height - bottomEdge;
                GraphicsUtil.drawImage(g, midImg, 0, 0, midImg.getWidth(),
                        midImg.getHeight(), Sprite.TRANS_ROT180, tempX, tempY, Graphics.TOP | Graphics.RIGHT);
                ++idx;
            }
            idx = 0;
            while (idx < midHeight) {
                GraphicsUtil.drawImage(g, midImg, 0, 0, midImg.getWidth(), midImg.getHeight(), Sprite.TRANS_ROT270,
                        x + sideEdge, y + leftImg.getHeight() + idx * midImg.getWidth(), Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawImage(g, midImg,
                        0, 0, midImg.getWidth(), midImg.getHeight(), Sprite.TRANS_ROT90,
                        x + width - sideEdge, y + leftImg.getHeight() + idx * midImg.getWidth(), Graphics.TOP | Graphics.RIGHT);
                ++idx;
            }
            // The bottom corners sit just below the last side piece, at y + corner height +
            // midHeight × piece width, drawn from flipped copies of the corner.
            GraphicsUtil.drawImage(g, leftImg, 0, 0,
                    leftImg.getWidth(), leftImg.getHeight(), Sprite.TRANS_MIRROR_ROT180,
                    x, y + leftImg.getHeight() + midHeight * midImg.getWidth(), Graphics.BOTTOM | Graphics.LEFT);
            GraphicsUtil.drawImage(g, leftImg, 0, 0, leftImg.getWidth(), leftImg.getHeight(), Sprite.TRANS_ROT180,
                    x + width, y + leftImg.getHeight() + midHeight * midImg.getWidth(), Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            // Line mode: the edges become lines in borderColor between the corner areas, and only
            // the bottom corners are drawn, taken from rightImg at leftImg's width.
            g.setColor(borderColor);
            g.drawLine(x + leftImg.getWidth(), y + 1,
                    x + width - leftImg.getWidth(), y + 1);
            g.drawLine(x + leftImg.getWidth(), y - bottomEdge + height - 1,
                    x + width - leftImg.getWidth(), y - bottomEdge + height - 1);
            g.drawLine(x + sideEdge, y + leftImg.getHeight(),
                    x + sideEdge, y + height - leftImg.getHeight());

            g.drawLine(x - sideEdge + width - 1, y + leftImg.getHeight(),
                    x - sideEdge + width - 1,
                    y + height - leftImg.getHeight());
            GraphicsUtil.drawImage(g, rightImg, 0, 0, leftImg.getWidth(),
                    rightImg.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
            GraphicsUtil.drawImage(g, rightImg, 0, 0, leftImg.getWidth(),
                    rightImg.getHeight(), Sprite.TRANS_ROT180, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Resets the clip to the fixed 240 by 320 rectangle, not to the clip that was set before
        // the call.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Returns the image for path, loading it only when the path is not yet in the cache; later
     * calls for the same path return the stored object.
     */
    public final Image loadCachedImage(String path) {
        Image img;
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        if (imageCache.containsKey(path)) {
            img = (Image) imageCache.get(path);
        } else {
            img = null;
            try {
                img = GraphicsUtil.loadImage(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageCache.put(path, img);
        }
        return img;
    }

    /**
     * Draws a fixed 180 by 70 frame at (30, 100) and a title centred at x 120. With isUp set, only
     * the title is drawn, in the other colour pair; otherwise "是" and "否" follow, and btnSelected
     * 0 or 1 highlights one of them and puts the pointer before it, while any other value
     * highlights neither.
     */
    public static void drawDialog(Graphics g, String title, int x, int y, int width,
            int height, int btnSelected, boolean isUp, Image cornerImg, Image edgeImg, Image btnImg) {
        drawFrame(g, cornerImg, cornerImg, edgeImg, false,
                30, 100, 180, 70,
                1, 2, 8,
                806761,
                34443);
        if (isUp) {
            GraphicsUtil.drawText(g, title, 120, 115,
                    0xff0000,
                    0xffffff,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            GraphicsUtil.drawText(g, title, 120, 115,
                    0xffffff,
                    0x000000,
                    Graphics.TOP | Graphics.HCENTER);
            // The right and left anchors make "是" end at x 100 and "否" start at x 140.
            g.drawString("是", 100, 145, Graphics.TOP | Graphics.RIGHT);
            g.drawString("否", 140, 145, Graphics.TOP | Graphics.LEFT);
            if (btnSelected == 0) {
                // The mirrored pointer is drawn 20 pixels before the start of "是", whose right
                // edge is at 100.
                GraphicsUtil.drawImage(g, btnImg, 0, 0, btnImg.getWidth(), btnImg.getHeight(), Sprite.TRANS_MIRROR, 100 - GraphicsUtil.font.stringWidth("是") - 20, 145, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawText(g, "是", 100, 145, 65535, 16777215, Graphics.TOP | Graphics.RIGHT);
            } else if (btnSelected == 1) {
                GraphicsUtil.drawImage(g, btnImg, 0, 0, btnImg.getWidth(), btnImg.getHeight(), Sprite.TRANS_MIRROR, 120, 145, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawText(g, "否", 140, 145, 65535, 16777215, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
