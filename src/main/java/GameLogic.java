/*
 * Runs the per-tick rules and the drawing of a tile-based action game on a 132 by 176 J2ME LCDUI
 * canvas. It covers player walking, jumping, resting with potion healing, melee and ranged
 * attacks, enemy patrol, chase, shooting, death and revival, projectiles, hazards, keys, doors and
 * level exits. The owning GameScreen feeds keyPressed and keyReleased, which set direction flags
 * and call playerAction, then calls run once per tick to advance timers and actors, and paint to
 * draw the state run leaves behind. startGame must come first to build the player and the sprite
 * sheets; loadLevel then rebuilds each level, and loadEnemy, addPickup and addMarker append level
 * content. storedState gates all of it: 0 is live play and -2 moves on to the next level.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most timers here change by 100 per run call, so a value of 2000 lasts about 20 ticks.
 */
public final class GameLogic {

    // Positions and speeds are 16.16 fixed point values
    Image hudImg;
    Image statusIconsImg;
    Image invincibleIconImg;
    Image weaponIconsImg;
    Image keyIconsImg;
    Image hazardImg;
    Image weaponSpritesImg;
    /**
     * Replaced on every loadLevel and nulled by clearLevel. In each tileData row, columns 0 and 1
     * hold the tile position, column 4 is rewritten when a tile is consumed or opened, and column
     * 5 is the kind code that drives movement, projectiles and interaction.
     */
    TileMap gameMap;
    /**
     * Three reserves of 25 healing units each. Resting spends the one at currentPotion, one unit
     * per heal step, then moves down to the next lower index.
     */
    byte[] potions;
    /**
     * One row per weapon level from 0 to 4. Column 0 is the owned flag (1 once picked up), 1 the
     * damage per hit, 2 the full ammo count, 3 the ammo left, and 4 the projectile speed in whole
     * units, which shoot converts to fixed point.
     */
    byte[][] weaponDamageTable;
    /**
     * Indexed by a key's low-nibble bit value: 1, 2, 4 and 8 map to icon and name slots 0 to 3,
     * and every other index holds -1.
     */
    byte[] keyIconIndices;
    /**
     * Weapon sprite offsets in pixels from the player sprite, as [row][facing-1][x or y]. Rows 0
     * to 3 serve weapon levels 1 to 4 at rest; rows 4 to 7 serve the same levels while attacking
     * or shooting.
     */
    byte[][][] weaponOffsets;
    /**
     * Fixed point muzzle offset added to a shooter's position, indexed by facing minus one. Facing
     * 1 shifts 0.1875 tiles left, facing 2 shifts 0.375 right, facing 3 shifts 0.125 right, and
     * facing 4 adds nothing.
     */
    int[][] directionVectors;
    /**
     * Scratch list for depth sorting in paint. loadLevel sizes it to one more than the enemy count
     * so the player and every visible enemy fit, and paint nulls each slot after drawing it.
     */
    Mover[] drawOrder;
    /**
     * Grown one element at a time by loadEnemy. Entries are not removed during a level; dead
     * enemies are hidden and later revived instead.
     */
    Mover[] enemies;
    /**
     * Grown by addPickup. Each pickup's insertTime holds its tile index and its newMoveType holds
     * its tile kind code.
     */
    Mover[] pickups;
    /**
     * Two colours per key, at 2*key and 2*key+1, used for the two lines of that key's HUD mark.
     */
    int[] keyColors;
    /**
     * Indexed by levelTheme. loadLevel fills only the current theme's slot, so paint relies on
     * levelTheme staying unchanged after loading.
     */
    ImageTiler[] enemySprites;
    /**
     * Cleared when the player dies. While it is false, run drops all direction flags and
     * keyPressed ignores input until the death countdown ends.
     */
    boolean playerActive;
    /**
     * Shows the heart icon while heartTimer, set by a health tile, counts down.
     */
    boolean heartBounce;
    /**
     * Toggled by the respawn blink; paint skips the player sprite while it is false.
     */
    boolean playerVisible;
    /**
     * Set by paint when the hazard effect lies below the player, so the effect is painted after
     * the player and weapon instead of before them.
     */
    boolean deferHazardDraw;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    boolean upPressed;
    /**
     * Asks run to place the player at respawnX and respawnY on the next tick. loadLevel sets it so
     * that the first tick puts the player on the start tile.
     */
    boolean shouldRespawn;
    /**
     * True while loadLevel runs, including its minimum-delay loop.
     */
    boolean loading;
    /**
     * True after a move ends on a hazard tile. run then deals 10 life every 750 timer units until
     * a later move ends elsewhere or the player respawns.
     */
    boolean onHazard;
    boolean invincible = false;
    /**
     * Bit set of collected keys, using the low-nibble bits of key tiles; doors compare their own
     * nibble against it.
     */
    byte collectedKeys;
    /**
     * Ranges from 0 to 4 and indexes weaponDamageTable. Levels 0 and 1 attack in melee; levels 2
     * to 4 fire projectiles.
     */
    byte weaponLevel;
    byte healAmount;
    /**
     * Current level number. startGame with level n loads map l(n+1), and loadLevel then stores n+1
     * here. run ends the game once an exit is reached at stage 6 or above.
     */
    byte stage;
    /**
     * Index into potions for healing. It drops by one each time a potion empties, and at -1 no
     * further healing can start.
     */
    byte currentPotion;
    /**
     * Tileset id copied from TileMap after loading. It selects the enemy sprites, how projectiles
     * are drawn, the hazard frames and the enemy shot sound.
     */
    byte levelTheme;
    /**
     * Chooses which respawn coordinate run replaces from the checkpoint when the player already
     * stands on the respawn point: 1 or 2 for x, 3 or 4 for y.
     */
    int respawnAxis;
    /**
     * Mode of play: -1 while loading or after reset, 0 playing, -2 after the exit tile is reached,
     * 1 after the menu key, 2 after game over and 3 after the last level. paint draws only at 0 or
     * above, and values 2, 3 and 4 block keyPressed.
     */
    byte storedState;
    /**
     * Life points added per heal step while resting.
     */
    byte healPerTick;
    /**
     * Heal steps wait until this reaches zero. It is set to 2 after each heal and counts down only
     * while resting.
     */
    byte healCooldown;
    /**
     * Facing restored on respawn, taken from the last safe walking step.
     */
    byte respawnFacing;
    /**
     * Decremented once per death; run starts the game over sequence when it reaches zero.
     */
    byte lives;
    /**
     * Counts down by 3 per tick after a respawn. Odd values show the player and even values hide
     * it, and while it is positive, projectiles do no damage to the player.
     */
    byte blinkTimer;
    /**
     * Frame offset in the weapon sheet for the current weapon level and pose.
     */
    byte weaponFrameBase;
    /**
     * Point probed by the interact key, one tile ahead in the facing direction.
     */
    Vec2 probePos;
    /**
     * hitDelta and aimDelta are reused buffers for the enemy-versus-player vector in melee hits
     * and in enemy aiming; startGame allocates them.
     */
    Vec2 hitDelta;
    Vec2 aimDelta;
    /**
     * Last marker added, and also the loop variable when paint walks through the markers.
     */
    Vec2 markerPos;
    /**
     * Owning screen, which supplies strings, sounds, saving, random numbers, the options menu and
     * the mode fields that run switches.
     */
    GameScreen parent;
    /**
     * Countdown in steps of 100. After a death it delays the respawn; once lives reach zero it
     * delays the switch to game over.
     */
    int deathTimer;
    /**
     * Enemy position in map pixels, compared with the camera to decide which enemies are on or
     * near the screen.
     */
    int enemyScreenX;
    int enemyScreenY;
    int pickupScreenX;
    int pickupScreenY;
    /**
     * Fixed point pixels per rest timer unit, derived from the starting restTimer so the rest
     * gauge shrinks as the timer counts down.
     */
    int restGaugeScale;
    /**
     * Fixed point pixels per invincibility unit, derived from the starting timer in the same way
     * as the rest gauge.
     */
    int invincibleGaugeScale;
    /**
     * Player position in map pixels, 16 per tile, with the jump height subtracted from y; the
     * camera is derived from it.
     */
    int playerPixelX;
    int playerPixelY;
    /**
     * Top-left corner of the camera in map pixels. It keeps the player 66 pixels from the left and
     * 88 from the top, the centre of the 132 by 176 screen.
     */
    int screenX;
    int screenY;
    /**
     * Scratch tile index shared by the interact probe and the movement path check.
     */
    int tileIndex;
    /**
     * Remaining invincibility in steps of 100; the 32768 granted by a pickup lasts about 328
     * ticks.
     */
    int invincibilityTimer = 0;
    Image playerImg;
    Image playerGlowImg;
    /**
     * True while resting should spend potions on healing. It is cleared at full life, when a
     * potion empties, or when resting ends.
     */
    boolean healing;
    /**
     * Grows by 100 per tick and drives the two-frame hazard animation.
     */
    long frameCounter;
    /**
     * Loop variable for paint's projectile pass.
     */
    Mover drawnProjectile;
    /**
     * The player actor, created by startGame and reused across levels.
     */
    Mover playerMover;
    /**
     * Time spent on a hazard since the last damage, in steps of 100.
     */
    short hazardTimer;
    /**
     * Rest duration left. Resting starts it at 16384 and ends after about 164 ticks, once the
     * player is idle.
     */
    int restTimer;
    /**
     * Message display time. It is decremented by paint rather than run, so its length depends on
     * how often paint is called.
     */
    short messageTimer;
    /**
     * Heart icon time: 1000 after a health tile, about 10 ticks.
     */
    int heartTimer;
    /**
     * Fixed point pixels per ammo unit, so full ammo spans the 27-pixel HUD line that starts at x
     * 97.
     */
    int weaponAmmoScale;
    /**
     * Life bar length in pixels: life times 15073 (about 0.23 in fixed point), then converted to
     * an integer, so full life of 100 gives a fixed value just under 23.
     */
    int lifeBarWidth;
    /**
     * Healing gauge length in fixed point: units left in the current potion times 20971, so a full
     * potion of 25 gives just under 8.0.
     */
    int potionBarWidth;
    /**
     * Last safe position recorded by a walking step; respawn falls back to it.
     */
    int checkpointX;
    int checkpointY;
    /**
     * Where run places the player on respawn. A jump that lands badly sets it to the take-off
     * point.
     */
    int respawnX;
    int respawnY;
    int weaponDir;
    int drawX;
    int drawY;
    /**
     * Scratch value reused by shoot, paint and playerAction; nothing reads it across calls.
     */
    int tempValue;
    /**
     * How close the player must be, on each axis, for an enemy to start chasing and shooting.
     */
    int senseRange;
    /**
     * Probe point ahead of a projectile, converted to tile coordinates for the wall test.
     */
    int projectileX;
    int projectileY;
    int projectileTile;
    ImageTiler statusIcons;
    ImageTiler weaponIcons;
    ImageTiler keyIcons;
    ImageTiler playerSprite;
    ImageTiler playerGlowSprite;
    ImageTiler hazardSprite;
    ImageTiler weaponSprite;
    String message;
    /**
     * Live projectiles: run moves and removes them, and paint draws them.
     */
    Vector projectileList;
    /**
     * Marker positions in fixed point, drawn every frame with sprite frame 4 of the map's sprite
     * set and emptied by clearLevel.
     */
    Vector markers = new Vector();

    /**
     * Sets defaults only. No player, sprites or map exist until startGame runs, so run and paint
     * must not be called before it.
     */
    public GameLogic(GameScreen screen) {
        directionVectors = new int[][] {{-12288, 0}, {24576, 0}, {8192, 0}, {0, 0}};
        weaponOffsets = new byte[][][] {{{-4, 2}, {-1, 2}, {-1, 4}, {-3, 1}}, {{-3, 6}, {-2, 6}, {-2, 6}, {-5, 6}},
                {{-3, 6}, {-2, 6}, {-2, 6}, {-5, 6}}, {{-3, 6}, {-2, 6}, {-2, 6}, {-5, 6}},
                {{0, 2}, {-5, 2}, {-8, 1}, {-3, 2}}, {{-4, 6}, {-1, 6}, {-3, 6}, {-5, 6}},
                {{-4, 6}, {-1, 6}, {-3, 6}, {-5, 6}}, {{-4, 6}, {-1, 6}, {-3, 6}, {-5, 6}}};
        message = "";
        keyColors = new int[] {10057472, 16768358, 2267392, 11206519, 3104209, 8956671, 8912896, 16729156};
        keyIconIndices = new byte[] {-1, 0, 1, -1, 2, -1, -1, -1, 3};
        weaponLevel = 0;
        pickups = new Mover[0];
        onHazard = false;
        healPerTick = 1;
        healCooldown = 0;
        healAmount = 50;
        // Healing starts from the last potion and works down towards index 0.
        currentPotion = 2;
        potions = new byte[] {25, 25, 25};
        respawnFacing = 1;
        playerActive = true;
        deathTimer = 2000;
        blinkTimer = 127;
        playerVisible = true;
        screenX = 0;
        screenY = 0;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        collectedKeys = 0;
        projectileList = new Vector();
        enemies = new Mover[0];
        enemySprites = new ImageTiler[4];
        drawOrder = new Mover[0];
        loading = false;
        stage = 0;
        levelTheme = 0;
        parent = screen;
        // All weapons start unowned with zero stats. run copies configTable values into this table
        // when the game is completed.
        weaponDamageTable = new byte[5][5];
        // -1 keeps paint and run idle until loadLevel switches to play.
        storedState = -1;
    }

    /**
     * Advances the game by one tick, and every timer here changes by 100 units per call. The order
     * of steps matters. Exit and game over handling come first and return early. Then come timers,
     * healing and death, then projectiles, the player's auto-approach and movement, then the
     * camera, then enemies (which use the fresh camera), and finally hazard damage.
     */
    public final void run() {
        // A dead player cannot hold directions, so a respawned player does not walk off until a
        // key is pressed again.
        if (!this.playerActive) {
            this.rightPressed = false;
            this.upPressed = false;
            this.downPressed = false;
            this.leftPressed = false;
        }
        // The exit tile set -2 during playerAction. Below stage 6 the next level is loaded after
        // saving progress; from stage 6 on, the game ends.
        if (this.storedState == -2) {
            this.messageTimer = 0;
            if (this.stage < 6) {
                this.parent.loadState = 1;
                // continueLevel records the level just finished before saving, and since stage
                // holds that level, stage + 1 is the next map.
                this.parent.continueLevel = this.stage;
                this.parent.saveGame();
                loadLevel(this.stage + 1);
                this.parent.loadState = 0;
                return;
            } else {
                this.storedState = 3;
                this.parent.continueLevel = 0;
                // Copies each configTable row into the matching weaponDamageTable row before
                // saving, so configTable must have at most 5 rows of at most 5 entries.
                for (byte b = 0; b < this.parent.configTable.length; ++b) {
                    System.arraycopy(this.parent.configTable[b], 0, this.weaponDamageTable[b], 0, this.parent.configTable[b].length);
                }
                this.parent.saveGame();
                resetGame();
                this.parent.state = 9;
                this.parent.stage = 11;
                this.playerActive = true;
                return;
            }
        }
        // Everything below runs only in live play.
        if (this.storedState == 0) {
            // With no lives left, this waits out deathTimer in steps of 100, then resets this
            // object and hands the parent its game over mode.
            if (this.lives == 0) {
                if (this.deathTimer > 0) {
                    this.deathTimer -= 100;
                    return;
                }
                this.storedState = 2;
                resetGame();
                this.parent.resetProgress();
                this.parent.state = 8;
                this.parent.stage = 3;
                this.playerActive = true;
                return;
            }
            if (this.heartTimer > 0) {
                this.heartTimer -= 100;
            } else {
                this.heartBounce = false;
            }
            this.lifeBarWidth = this.playerMover.lifePower * 15073;
            this.lifeBarWidth = FixedMath.toInt(this.lifeBarWidth);
            // Invincibility ends once the timer is used up; a timer that is still positive while
            // the flag is already false changes nothing.
            if (this.invincibilityTimer > 0 && this.invincible) {
                this.invincibilityTimer -= 100;
            } else {
                this.invincible = false;
            }
            // Healing happens only while resting (state 2, or 21 to 24 while turning during rest),
            // on every other tick. The cooldown of 2 drops to 1 later in the same tick, to 0 on
            // the next tick, and the tick after that heals again. So a 25-unit potion restores up
            // to 25 life over about 50 ticks.
            if ((this.playerMover.newState == 2
                    || this.playerMover.newState >= 21 && this.playerMover.newState <= 24)
                    && this.healCooldown <= 0
                    && this.healing
                    && this.currentPotion >= 0) {
                // Life is capped at 100.
                this.playerMover.lifePower = (this.playerMover.lifePower
                        + this.healPerTick > 100 ? (byte) 100
                        : (byte) (this.playerMover.lifePower + this.healPerTick));
                this.healCooldown = 2;
                if (this.currentPotion >= 0 && this.potions.length >= this.currentPotion) {
                    --this.potions[this.currentPotion];
                }
                // Recomputed after the unit is spent: 24 units left gives 24 * 20971, about 7.68
                // in fixed point.
                this.potionBarWidth = this.potions[this.currentPotion] * 20971;
                if (this.playerMover.lifePower == 100) {
                    this.healing = false;
                }
                // An empty potion stops healing and moves to the next lower potion; below 0, the
                // condition for starting a heal fails.
                if (this.potions[this.currentPotion] <= 0) {
                    this.healing = false;
                    --this.currentPotion;
                }
            }
            // Leaving rest for any other state cancels healing.
            if (this.playerMover.newState != 2 && (this.playerMover.newState < 21 || this.playerMover.newState > 24)) {
                this.healing = false;
            }
            // The cooldown runs down only while resting, so leaving rest keeps any pending wait.
            if (this.healCooldown > 0
                    && (this.playerMover.newState == 2 || this.playerMover.newState >= 21 && this.playerMover.newState <= 24)) {
                --this.healCooldown;
            }
            // Zero life becomes the dead state 8. The block after this runs only once per death
            // because it clears playerActive.
            if (this.playerMover.newState != 8 && this.playerMover.lifePower <= 0) {
                this.playerMover.newState = 8;
            }
            // Counts the death once: lives drop, hazard damage stops and the 2000 countdown
            // starts.
            if (this.playerMover.newState == 8 && this.playerActive) {
                this.playerMover.lifePower = 0;
                --this.lives;
                this.onHazard = false;
                this.playerActive = false;
                this.deathTimer = 2000;
            }
            // The countdown is tested before it is decremented. Starting from 2000 on the tick of
            // death, the player returns on the 22nd tick, when the value has reached -100.
            if (!this.playerActive) {
                if (this.deathTimer < 0) {
                    this.playerActive = true;
                    this.playerMover.newState = 0;
                    this.shouldRespawn = true;
                }
                this.deathTimer -= 100;
            }
            // Puts the player back at the respawn point with start, target and actual positions
            // equal, so nothing moves. Height is set to zero, the saved facing is restored, and
            // blinkTimer restarts at 127.
            if (this.shouldRespawn) {
                // If the player already stands on the respawn point, one coordinate is taken from
                // the checkpoint instead, chosen by respawnAxis.
                if (this.playerMover.actPos.posX == this.respawnX && this.playerMover.actPos.posY == this.respawnY) {
                    if (this.respawnAxis == 2) {
                        this.respawnX = this.checkpointX;
                    } else if (this.respawnAxis == 1) {
                        this.respawnX = this.checkpointX;
                    } else if (this.respawnAxis == 3) {
                        this.respawnY = this.checkpointY;
                    } else if (this.respawnAxis == 4) {
                        this.respawnY = this.checkpointY;
                    }
                }
                this.playerMover.newState = 0;
                this.playerMover.actPos.posX = this.respawnX;
                this.playerMover.actPos.posY = this.respawnY;
                this.playerMover.actPos.posZ = 0;
                this.playerMover.startPos.posX = this.respawnX;
                this.playerMover.startPos.posY = this.respawnY;
                this.playerMover.targetPos.posX = this.respawnX;
                this.playerMover.targetPos.posY = this.respawnY;
                this.playerMover.newDirection = this.respawnFacing;
                // A respawn after death refills life; the respawn right after loadLevel, where
                // life is already 100, leaves it unchanged.
                if (this.playerMover.lifePower <= 0) {
                    this.playerMover.lifePower = 100;
                }
                this.shouldRespawn = false;
                this.onHazard = false;
                this.blinkTimer = 127;
            }
            // Starting at 127, the timer runs 127, 124, 121 and so on, alternating odd and even.
            // The player therefore flickers every tick for 43 ticks, until the value drops below
            // 1.
            if (this.blinkTimer > 0) {
                if (this.blinkTimer % 2 == 0) {
                    this.playerVisible = false;
                } else {
                    this.playerVisible = true;
                }
                this.blinkTimer -= 3;
            } else {
                this.playerVisible = true;
                this.shouldRespawn = false;
            }
            // Projectiles move in six sub-steps per tick. Each sub-step uses 1093, about one sixth
            // of the 6554 used for actors, so wall and hit tests run six times along each tick's
            // path.
            if (this.projectileList.size() > 0) {
                // Finished projectiles are gathered here and removed after all passes, since
                // removing from a Vector while enumerating it can skip elements.
                Vector spent = new Vector();
                for (int i = 6; --i >= 0; ) {
                    Enumeration projectileEnumeration = this.projectileList.elements();
                    while (projectileEnumeration.hasMoreElements()) {
                        Mover projectile = (Mover) projectileEnumeration.nextElement();
                        // A projectile whose parent is null was finished in an earlier pass and is
                        // skipped until removal.
                        if (projectile.parent == null) {
                            continue;
                        }
                        // The probe point is pushed ahead of the projectile according to its
                        // direction before the tile lookup.
                        this.projectileX = projectile.actPos.posX;
                        this.projectileY = projectile.actPos.posY;
                        if (projectile.newDirection == 2) {
                            this.projectileX -= 2500;
                        } else if (projectile.newDirection == 1) {
                            this.projectileX += 55000;
                        } else if (projectile.newDirection == 3) {
                            this.projectileY += 5000;
                        } else if (projectile.newDirection == 4) {
                            this.projectileY -= 5000;
                        }
                        this.projectileX = FixedMath.toInt(this.projectileX);
                        this.projectileY = FixedMath.toInt(this.projectileY);
                        this.projectileTile = this.gameMap.tileAt(this.projectileX, this.projectileY);
                        // The tile is looked up before the move, so the wall test uses the
                        // position from before this sub-step.
                        projectile.update(1093);
                        // Solid, health, invincibility, door and exit kinds stop projectiles,
                        // unless the tile carries the enemy flag.
                        if (this.projectileTile != -1 && (this.gameMap.tileData[this.projectileTile][5] == TileMap.TILE_SOLID
                                || this.gameMap.tileData[this.projectileTile][5] == TileMap.TILE_HEALTH
                                || this.gameMap.tileData[this.projectileTile][5] == TileMap.TILE_INVINCIBILITY
                                || (this.gameMap.tileData[this.projectileTile][5] & 0xe0) == TileMap.KIND_DOOR
                                || this.gameMap.tileData[this.projectileTile][5] == TileMap.KIND_LOCKED_EXIT)
                                && (this.gameMap.tileData[this.projectileTile][5] & TileMap.FLAG_ENEMY) != TileMap.FLAG_ENEMY) {
                            projectile.insertTime = 0;
                            projectile.parent = null;
                            spent.addElement(projectile);
                            continue;
                        }
                        // Any visible, live enemy other than the shooter that is within 0.125
                        // tiles on both axes takes the projectile's damage and is stunned in state
                        // 6 for 300. The loop does not stop at the first hit, so every enemy in
                        // range during that pass is hit.
                        int j = this.enemies.length;
                        while (--j >= 0) {
                            if (!this.enemies[j].isVisible || this.enemies[j].newState >= 7 || projectile.parent == this.enemies[j]
                                    || Math.abs(this.enemies[j].actPos.posX - projectile.actPos.posX) >= 8192
                                    || Math.abs(this.enemies[j].actPos.posY - projectile.actPos.posY) >= 8192) {
                                continue;
                            }
                            this.enemies[j].lifePower -= projectile.lifePower;
                            this.enemies[j].newState = 6;
                            this.enemies[j].insertTime = 300;
                            this.enemies[j].targetPos.posX = this.enemies[j].actPos.posX;
                            this.enemies[j].targetPos.posY = this.enemies[j].actPos.posY;
                            projectile.insertTime = 0;
                            projectile.parent = null;
                            spent.addElement(projectile);
                        }
                        // The player is hit by any projectile not fired by the player, inside the
                        // same 0.125-tile box. During the respawn blink the projectile is still
                        // used up, but without damage.
                        if (projectile.parent != this.playerMover
                                && Math.abs(this.playerMover.actPos.posX - projectile.actPos.posX) < 8192
                                && Math.abs(this.playerMover.actPos.posY - projectile.actPos.posY) < 8192) {
                            if (this.blinkTimer <= 0) {
                                this.playerMover.lifePower -= projectile.lifePower;
                                this.playerMover.newState = 5;
                                this.playerMover.insertTime = 0;
                                // Frame 35 plus the facing is the player's hurt pose, also used
                                // for hazard damage.
                                this.playerMover.configure(this.playerMover.newDirection + 35, 1, 0, Mover.FLAG_NONE);
                            }
                            projectile.insertTime = 0;
                            projectile.parent = null;
                            spent.addElement(projectile);
                        }
                        // insertTime grows by 16 per sub-step, 96 per tick, so a projectile
                        // expires during its 16th tick.
                        if (projectile.insertTime >= 1500) {
                            projectile.parent = null;
                            spent.addElement(projectile);
                            continue;
                        }
                        projectile.insertTime += 16;
                    }
                }
                Enumeration spentEnumeration = spent.elements();
                while (spentEnumeration.hasMoreElements()) {
                    Mover projectile = (Mover) spentEnumeration.nextElement();
                    this.projectileList.removeElement(projectile);
                }
                spent.removeAllElements();
            }
            // Auto-approach: when a live enemy sits within one tile straight ahead on the facing
            // axis, the player's target is changed.
            Vec2 offset = new Vec2();
            int i = this.enemies.length;
            while (--i >= 0) {
                if (!this.enemies[i].isVisible || this.enemies[i].newState >= 7 && this.enemies[i].newState != 13) {
                    continue;
                }
                offset.posX = this.enemies[i].actPos.posX - this.playerMover.actPos.posX;
                offset.posY = this.enemies[i].actPos.posY - this.playerMover.actPos.posY;
                // Each clause needs the enemy on exactly the same row or column and on the side
                // the player faces: facing 2 with the enemy to the right, 1 to the left, 4 below,
                // or 3 above.
                if ((Math.abs(offset.posX) <= 65536 && offset.posX > 0 && this.playerMover.newDirection == 2 && offset.posY == 0)
                        || (Math.abs(offset.posX) <= 65536 && offset.posX < 0 && this.playerMover.newDirection == 1 && offset.posY == 0)
                        || (Math.abs(offset.posY) <= 65536 && offset.posY > 0 && this.playerMover.newDirection == 4 && offset.posX == 0)
                        || (Math.abs(offset.posY) <= 65536 && offset.posY < 0 && this.playerMover.newDirection == 3 && offset.posX == 0)) {
                    // Melee weapons walk the player up to 29491 (about 0.45 tiles) short of the
                    // enemy; ranged weapons hold the player in place.
                    if (this.weaponLevel < 2) {
                        if (offset.posX > 0) {
                            offset.posX = 29491;
                        } else if (offset.posX < 0) {
                            offset.posX = -29491;
                        }
                        if (offset.posY > 0) {
                            offset.posY = 29491;
                        } else if (offset.posY < 0) {
                            offset.posY = -29491;
                        }
                        this.playerMover.targetPos.posX = this.enemies[i].actPos.posX - offset.posX;
                        this.playerMover.targetPos.posY = this.enemies[i].actPos.posY - offset.posY;
                    } else {
                        this.playerMover.targetPos.posX = this.playerMover.actPos.posX;
                        this.playerMover.targetPos.posY = this.playerMover.actPos.posY;
                    }
                }
            }
            // Moves the player by one actor step; isIdle afterwards tells whether the target was
            // reached.
            this.playerMover.update(6554);
            // Falling into a pit (state 3) or landing a jump badly (state 9) becomes death once
            // the movement ends.
            if ((this.playerMover.newState == 9 || this.playerMover.newState == 3) && this.playerMover.isIdle) {
                this.playerMover.newState = 8;
            }
            // Jump arc: height follows FixedMath.sin of insertTime, which rises by 50 per tick.
            // After 11 ticks it passes 512, the state drops by one and height returns to zero. A
            // normal jump (1) therefore ends standing (0), and a bad one (9) ends dead (8).
            if (this.playerMover.newState == 1 || this.playerMover.newState == 9) {
                this.playerMover.actPos.posZ = FixedMath.sin(this.playerMover.insertTime);
                this.playerMover.insertTime += 50;
                if (this.playerMover.insertTime > 512) {
                    --this.playerMover.newState;
                    this.playerMover.actPos.posZ = 0;
                }
            } else if (this.playerMover.newState == 2) {
                // Rest ends on its own only once restTimer is used up and the player is idle.
                if (this.restTimer <= 0 && this.playerMover.isIdle) {
                    this.playerMover.newState = 0;
                } else {
                    this.restTimer -= 100;
                }
            } else if (this.playerMover.newState > 10) {
                if (this.playerMover.newState < 20) {
                    if (this.playerMover.insertTime == 200) {
                        this.playerMover.newDirection = this.playerMover.newState - 10;
                        this.playerMover.configure((this.playerMover.newDirection - 1) * 2, 1, 0, Mover.FLAG_NONE);
                        this.playerMover.newState = 0;
                    } else {
                        this.playerMover.insertTime += 100;
                    }
                } else if (this.playerMover.insertTime == 200) {
                    this.playerMover.newDirection = this.playerMover.newState - 20;
                    this.playerMover.configure((this.playerMover.newDirection - 1) * 3 + 16, 1, 0, Mover.FLAG_NONE);
                    this.playerMover.newState = 2;
                } else {
                    this.playerMover.insertTime += 100;
                }
            } else if (this.playerMover.newState == 4 || this.playerMover.newState == 5 || this.playerMover.newState == 6) {
                if (this.playerMover.insertTime == 300) {
                    this.playerMover.newState = 0;
                    this.playerMover.actPos.posZ = 0;
                } else {
                    if (this.playerMover.actPos.posZ > 0) {
                        this.playerMover.actPos.posZ -= 16384;
                    }
                    this.playerMover.insertTime += 100;
                }
            }
            // When the player is idle, held keys get another chance to start a move through
            // playerAction(-1). If none starts, the frame is reset to the still frame for the
            // current facing.
            if (this.playerMover.isIdle && !playerAction(-1)) {
                if (this.playerMover.newState == 2 || (this.playerMover.newState >= 21 && this.playerMover.newState <= 24)) {
                    // Resting still frames are 16, 19, 22 and 25, one per facing; each case maps a
                    // walking or resting frame of a facing onto its still frame.
                    switch (this.playerMover.startFrame) {
                        case 0:
                        case 16:
                            this.playerMover.configure(16, 1, 0, Mover.FLAG_NONE);
                            break;
                        case 2:
                        case 19:
                            this.playerMover.configure(19, 1, 0, Mover.FLAG_NONE);
                            break;
                        case 4:
                        case 22:
                            this.playerMover.configure(22, 1, 0, Mover.FLAG_NONE);
                            break;
                        case 6:
                        case 25:
                            this.playerMover.configure(25, 1, 0, Mover.FLAG_NONE);
                            break;
                    }
                } else if (this.playerMover.newState != 4 && this.playerMover.newState != 5 && this.playerMover.newState != 6) {
                    // Standing still frames are 0, 2, 4 and 6. Each case list gathers the stand,
                    // jump, rest, shoot, attack and hurt frames of one facing; for facing 1 these
                    // are 0, 8, 16, 28, 32 and 36.
                    switch (this.playerMover.startFrame) {
                        case 0:
                        case 8:
                        case 16:
                        case 28:
                        case 32:
                        case 36:
                            this.playerMover.configure(0, 1, 0, Mover.FLAG_NONE);
                            break;
                        case 2:
                        case 10:
                        case 19:
                        case 29:
                        case 33:
                        case 37:
                            this.playerMover.configure(2, 1, 0, Mover.FLAG_NONE);
                            break;
                        case 4:
                        case 12:
                        case 22:
                        case 30:
                        case 34:
                        case 38:
                            this.playerMover.configure(4, 1, 0, Mover.FLAG_NONE);
                            break;
                        case 6:
                        case 14:
                        case 25:
                        case 31:
                        case 35:
                        case 39:
                            this.playerMover.configure(6, 1, 0, Mover.FLAG_NONE);
                            break;
                    }
                }
            }
            // There are 16 pixels per tile: a player at x 5.5 tiles is at pixel 88, which gives a
            // camera x of 22.
            this.playerPixelX = FixedMath.toInt(FixedMath.mul(this.playerMover.actPos.posX, FixedMath.toFixed(16)));
            this.playerPixelY = FixedMath.toInt(
                    FixedMath.mul(this.playerMover.actPos.posY - this.playerMover.actPos.posZ, FixedMath.toFixed(16)));
            this.screenX = this.playerPixelX - 66;
            this.screenY = this.playerPixelY - 88;
            // Enemy pass, run after the camera update.
            int k = this.enemies.length;
            while (--k >= 0) {
                // Enemies killed by projectiles are switched to dying here, with 10000 on their
                // timer and their movement stopped.
                if (this.enemies[k].lifePower <= 0 && this.enemies[k].newState < 7) {
                    this.enemies[k].newState = 7;
                    this.enemies[k].insertTime = 10000;
                    this.enemies[k].targetPos.posX = this.enemies[k].actPos.posX;
                    this.enemies[k].targetPos.posY = this.enemies[k].actPos.posY;
                }
                this.enemyScreenX = FixedMath.toInt(FixedMath.mul(this.enemies[k].actPos.posX, 16 << 16));
                this.enemyScreenY = FixedMath.toInt(FixedMath.mul(this.enemies[k].actPos.posY, 16 << 16));
                // Enemies within 48 pixels of the 132 by 176 view are processed. Those in state 8
                // or above are processed anywhere, so their revival timer keeps running.
                if (this.enemyScreenX >= this.screenX - 48 && this.enemyScreenX <= this.screenX + 180
                        && this.enemyScreenY >= this.screenY - 48 && this.enemyScreenY <= this.screenY + 224
                        || this.enemies[k].newState >= 8) {
                    // State 8 is the hidden wait before revival.
                    if (this.enemies[k].newState == 8) {
                        this.enemies[k].isVisible = false;
                    } else {
                        this.enemies[k].isVisible = true;
                    }
                    // Melee hits are checked only on the tick when the attack's insertTime equals
                    // 100, the first run after the swing, so each swing hits an enemy at most
                    // once. The enemy must be within one tile on both axes and on the facing side.
                    if (this.enemies[k].newState < 7 && this.playerMover.newState == 4
                            && this.playerMover.insertTime == 100
                            && Math.abs(this.playerMover.actPos.posX - this.enemies[k].actPos.posX) <= 65536
                            && Math.abs(this.playerMover.actPos.posY - this.enemies[k].actPos.posY) <= 65536) {
                        Vec2.subtract(this.hitDelta, this.enemies[k].actPos, this.playerMover.actPos);
                        if ((this.hitDelta.posX <= 0 && this.playerMover.newDirection == 1)
                                || (this.hitDelta.posX >= 0 && this.playerMover.newDirection == 2)
                                || (this.hitDelta.posY <= 0 && this.playerMover.newDirection == 3)
                                || (this.hitDelta.posY >= 0 && this.playerMover.newDirection == 4)) {
                            // Melee damage comes from column 1 of the current weapon row. An enemy
                            // left at zero life or less goes straight to dying and skips its AI
                            // this tick.
                            this.enemies[k].lifePower -= this.weaponDamageTable[this.weaponLevel][1];
                            this.parent.playTrack(3);
                            this.enemies[k].newState = 6;
                            this.enemies[k].insertTime = 400;
                            this.enemies[k].targetPos.posX = this.enemies[k].actPos.posX;
                            this.enemies[k].targetPos.posY = this.enemies[k].actPos.posY;
                            if (this.enemies[k].lifePower <= 0) {
                                this.enemies[k].newState = 7;
                                this.enemies[k].insertTime = 10000;
                                continue;
                            }
                        }
                    }
                    // While the player is invincible, enemies in states up to 5 are frozen; only
                    // stunned, dying and hidden ones keep updating.
                    if (!this.invincible || this.enemies[k].newState > 5) {
                        this.enemies[k].update(6554);
                        // Detection range is the enemy's own range plus about 0.15 tiles; a
                        // resting player is detected from about 1.15 tiles.
                        this.senseRange = this.enemies[k].wanderToleranceX + 10000;
                        if (this.playerMover.newState == 2 || (this.playerMover.newState >= 21 && this.playerMover.newState <= 24)) {
                            this.senseRange = 75536;
                        }
                        // Enemy types 1 and 2 cannot spot the player while they are more than 1024
                        // off the tile grid on both axes.
                        boolean canSee = true;
                        if (this.enemies[k].newMoveType != 0
                                && this.enemies[k].newMoveType != 3
                                && (this.enemies[k].actPos.posX & 0xffff) > 1024
                                && (this.enemies[k].actPos.posY & 0xffff) > 1024) {
                            canSee = false;
                        }
                        // Seeing the player switches the enemy to chase-and-shoot state 3. Failing
                        // to see the player from state 2 or 3 resets the enemy to patrol and sends
                        // it back towards its start point.
                        if (this.enemies[k].newState < 6 && canSee
                                && Math.abs(this.playerMover.actPos.posX - this.enemies[k].actPos.posX) <= this.senseRange
                                && Math.abs(this.playerMover.actPos.posY - this.enemies[k].actPos.posY) <= this.senseRange) {
                            this.enemies[k].newState = 3;
                        } else if (this.enemies[k].newState == 2 || this.enemies[k].newState == 3) {
                            this.enemies[k].newState = 0;
                            this.enemies[k].speed = 0;
                            if (this.enemies[k].newMoveType != 3) {
                                this.enemies[k].maxSpeed = 65536;
                            } else {
                                this.enemies[k].maxSpeed = 0;
                            }
                            this.enemies[k].targetPos.posX = this.enemies[k].startPos.posX;
                            this.enemies[k].targetPos.posY = this.enemies[k].startPos.posY;
                        }
                        // Types 1 to 3 run the patrol and attack machine below; other types get no
                        // state changes here.
                        switch (this.enemies[k].newMoveType) {
                            case 1:
                            case 2:
                            case 3:
                                switch (this.enemies[k].newState) {
                                    case 0:
                                        // Patrol: on arrival with insertTime 0, the enemy waits in
                                        // state 1 for 2500 (25 ticks). That wait ends with
                                        // insertTime -1, and on the next idle tick the enemy heads
                                        // wanderDist past its start point, on the side opposite
                                        // its position, along turnAxis. Example: start x 10,
                                        // wanderDist 3 and position 12 give target 7.
                                        if (this.enemies[k].isIdle) {
                                            if (this.enemies[k].insertTime == 0) {
                                                this.enemies[k].insertTime = 2500;
                                                this.enemies[k].newState = 1;
                                                break;
                                            } else {
                                                this.enemies[k].insertTime = 0;
                                                this.enemies[k].maxSpeed = 65536;
                                                if (this.enemies[k].newMoveType == 3) {
                                                    this.enemies[k].maxSpeed = 0;
                                                }
                                                if (this.enemies[k].turnAxis == TileMap.FLAG_HORIZONTAL) {
                                                    this.enemies[k].targetPos.posY = this.enemies[k].startPos.posY;
                                                    if (this.enemies[k].actPos.posX < this.enemies[k].startPos.posX) {
                                                        this.enemies[k].targetPos.posX = this.enemies[k].startPos.posX
                                                                + this.enemies[k].wanderDist;
                                                        break;
                                                    } else {
                                                        this.enemies[k].targetPos.posX = this.enemies[k].startPos.posX
                                                                - this.enemies[k].wanderDist;
                                                        break;
                                                    }
                                                } else {
                                                    this.enemies[k].targetPos.posX = this.enemies[k].startPos.posX;
                                                    if (this.enemies[k].actPos.posY < this.enemies[k].startPos.posY) {
                                                        this.enemies[k].targetPos.posY = this.enemies[k].startPos.posY
                                                                + this.enemies[k].wanderDist;
                                                        break;
                                                    } else {
                                                        this.enemies[k].targetPos.posY = this.enemies[k].startPos.posY
                                                                - this.enemies[k].wanderDist;
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            break;
                                        }
                                    case 1:
                                    case 6:
                                    case 7:
                                    case 8:
                                        // Shared countdown for waiting (1), stunned (6), dying (7)
                                        // and hidden (8). Dying becomes hidden for another 10000,
                                        // hidden revives in place with fresh life, and the others
                                        // return to patrol.
                                        if (this.enemies[k].insertTime > 0) {
                                            this.enemies[k].insertTime -= 100;
                                            break;
                                        } else {
                                            this.enemies[k].insertTime = -1;
                                            if (this.enemies[k].newState == 7) {
                                                this.enemies[k].newState = 8;
                                                this.enemies[k].insertTime = 10000;
                                                break;
                                            } else if (this.enemies[k].newState == 8) {
                                                setEnemyLife(this.enemies[k]);
                                                this.enemies[k].targetPos.posX = this.enemies[k].actPos.posX;
                                                this.enemies[k].targetPos.posY = this.enemies[k].actPos.posY;
                                                this.enemies[k].newState = 0;
                                                break;
                                            } else {
                                                this.enemies[k].newState = 0;
                                                break;
                                            }
                                        }
                                    case 3:
                                    case 13:
                                        // Attack cycle: state 3 counts down, then fires once and
                                        // shows the firing pose as state 13 for 300. State 13 then
                                        // returns to 3 with 2000, leaving roughly 25 ticks between
                                        // shots.
                                        if (this.enemies[k].insertTime > 0) {
                                            this.enemies[k].insertTime -= 100;
                                            break;
                                        } else {
                                            if (this.enemies[k].newState == 13) {
                                                this.enemies[k].insertTime = 2000;
                                                this.enemies[k].newState = 3;
                                            } else if (this.enemies[k].newState == 3) {
                                                this.enemies[k].insertTime = 300;
                                                this.enemies[k].newState = 13;
                                                Vec2 muzzle = new Vec2(0, 0);
                                                // Shots leave from the enemy's muzzle offset towards
                                                // the player's position at that moment, and the
                                                // enemy type plus one selects the weapon row.
                                                muzzle.posX = this.enemies[k].actPos.posX
                                                        + this.directionVectors[this.enemies[k].newDirection - 1][0];
                                                muzzle.posY = this.enemies[k].actPos.posY
                                                        + this.directionVectors[this.enemies[k].newDirection - 1][1];
                                                shoot(muzzle, this.playerMover.actPos,
                                                        (byte) (this.enemies[k].newMoveType + 1), this.enemies[k]);
                                            }
                                            // While attacking, the enemy keeps the player as its
                                            // target with maxSpeed 0.
                                            this.enemies[k].targetPos.posX = this.playerMover.actPos.posX;
                                            this.enemies[k].targetPos.posY = this.playerMover.actPos.posY;
                                            this.enemies[k].maxSpeed = 0;
                                            break;
                                        }
                                }
                                break;
                        }
                    }
                    // Animation is chosen after the AI for every processed enemy, frozen ones
                    // included.
                    updateEnemyAnimation(this.enemies[k]);
                } else {
                    this.enemies[k].isVisible = false;
                }
            }
            // Hazard damage: 10 life every 750 units spent on the hazard, which is every 8th tick,
            // with the hurt pose. A jump in progress (state 1) postpones the damage.
            if (this.onHazard) {
                this.hazardTimer += 100;
            }
            if (this.hazardTimer >= 750
                    && this.onHazard
                    && this.playerMover.newState != 1) {
                this.hazardTimer = 0;
                this.playerMover.lifePower -= 10;
                this.playerMover.newState = 5;
                this.playerMover.insertTime = 0;
                this.playerMover.configure(this.playerMover.newDirection + 35, 1, 0, Mover.FLAG_NONE);
            }
            this.frameCounter += 100L;
        }
    }

    /**
     * Adds one enemy from a map entry at whole tile coordinates. The type value packs the actor
     * type, a horizontal flag, a wander distance and a detection range, unpacked with TileMap
     * masks; type 3 gets maxSpeed 0. Types below 3 with a wander distance start towards a random
     * point up to wanderDist on either side of the start along their axis, because the remainder
     * of nextInt keeps its sign. Each call copies the array into one that is one longer, so n
     * enemies cost about n squared over 2 copies.
     */
    public final void loadEnemy(int posX, int posY, int type) {
        int actorType = (type & TileMap.MASK_TYPE) >> 4;
        int turnAxis = type & TileMap.FLAG_HORIZONTAL;
        int moverX = posX << 16;
        int moverY = posY << 16;
        Mover mover = new Mover(moverX, moverY);
        mover.newState = 0;
        mover.insertTime = 0;
        mover.maxSpeed = 65536;
        if (actorType == 3) {
            mover.maxSpeed = 0;
        }
        mover.turnAxis = turnAxis;
        // The masked wander field is shifted down by 2 and then into 16.16 fixed point.
        mover.wanderDist = (type & TileMap.MASK_WANDER) >> 2 << 16;
        // Detection range in whole units from the masked bits, converted to fixed point.
        mover.wanderToleranceX = (type & TileMap.MASK_RANGE) << 16;
        if (actorType < 3 && mover.wanderDist != 0) {
            if (turnAxis == TileMap.FLAG_HORIZONTAL) {
                mover.targetPos.posX = moverX + this.parent.random.nextInt() % mover.wanderDist;
                mover.targetPos.posY = mover.actPos.posY;
            } else {
                mover.targetPos.posX = mover.actPos.posX;
                mover.targetPos.posY = moverY + this.parent.random.nextInt() % mover.wanderDist;
            }
        }
        mover.newMoveType = actorType;
        setEnemyLife(mover);
        // An enemy with no facing gets facing 1, so directionVectors[newDirection - 1] stays in
        // range when it shoots.
        if (mover.newDirection == 0) {
            mover.newDirection = 1;
        }
        Mover[] monsterArray = new Mover[this.enemies.length];
        System.arraycopy(this.enemies, 0, monsterArray, 0, this.enemies.length);
        this.enemies = new Mover[this.enemies.length + 1];
        System.arraycopy(monsterArray, 0, this.enemies, 0, monsterArray.length);
        this.enemies[this.enemies.length - 1] = mover;
    }

    /**
     * Appends a visible pickup at whole tile coordinates, growing the array by one. insertTime
     * holds tileId so hidePickup and the weapon pickup in playerAction can find the entry from a
     * tile index. newMoveType holds the tile kind, which paint uses to choose between a key icon
     * and a weapon icon.
     */
    public final void addPickup(int tileId, int posX, int posY, int type) {
        Mover mover = new Mover(posX << 16, posY << 16);
        mover.isVisible = true;
        mover.insertTime = tileId;
        mover.newMoveType = type;
        Mover[] moverArray = new Mover[this.pickups.length];
        System.arraycopy(this.pickups, 0, moverArray, 0, this.pickups.length);
        this.pickups = new Mover[this.pickups.length + 1];
        System.arraycopy(moverArray, 0, this.pickups, 0, moverArray.length);
        this.pickups[this.pickups.length - 1] = mover;
    }

    /**
     * Creates a projectile from one point towards another and adds it to projectileList for run to
     * move. Enemy shots use level as the weaponDamageTable row; player shots use the current
     * weaponLevel. Damage comes from column 1 and speed from column 4. tempValue is then reused
     * for the sound: track 0, or track 4 for enemy shots in theme 2. The shooter is kept as parent
     * so run can skip hits on the shooter and tell player shots from enemy shots.
     */
    public final void shoot(Vec2 from, Vec2 to, byte level, Mover shooter) {
        Mover projectile = new Mover(from, to);
        projectile.useOrigin = true;
        projectile.parent = shooter;
        if (shooter != this.playerMover) {
            this.tempValue = level;
        } else {
            this.tempValue = this.weaponLevel;
        }
        projectile.lifePower = this.weaponDamageTable[this.tempValue][1];
        projectile.maxSpeed = FixedMath.toFixed(this.weaponDamageTable[this.tempValue][4]);
        this.projectileList.addElement(projectile);
        this.tempValue = 0;
        if (this.levelTheme == 2 && shooter != this.playerMover) {
            this.tempValue = 4;
        }
        this.parent.playTrack(this.tempValue);
    }

    /**
     * Stores a marker at whole tile coordinates in fixed point; markerPos keeps the last one
     * added.
     */
    public final void addMarker(int posX, int posY) {
        this.markerPos = new Vec2(posX << 16, posY << 16);
        this.markers.addElement(this.markerPos);
    }

    /**
     * Draws one frame from the state run leaves: the map, pickups, projectiles, the player and
     * visible enemies in depth order, markers, and then the HUD. Nothing is drawn while
     * storedState is negative, that is while loading or after the exit is reached. Clip changes
     * keep actors out of the top 16 HUD rows and keep the gauges inside the top rows. paint also
     * counts down messageTimer.
     */
    public final void paint(Graphics graphics) {
        if (this.storedState >= 0) {
            this.gameMap.drawMap(graphics, this.screenX, this.screenY);
            int pickup = this.pickups.length;
            while (--pickup >= 0) {
                if (this.pickups[pickup].isVisible) {
                    // Tile position times 16 gives map pixels; subtracting the camera gives screen
                    // pixels.
                    this.pickupScreenX = (this.pickups[pickup].actPos.posX >> 16) * 16 - this.screenX;
                    this.pickupScreenY = (this.pickups[pickup].actPos.posY >> 16) * 16 - this.screenY;
                    // Key pickups use the icon for their key bit, offset by 2 pixels. Other
                    // pickups are weapons whose kind code minus 7 is both their weapon level and
                    // their icon frame.
                    if ((this.pickups[pickup].newMoveType & 0xf0) == TileMap.KIND_KEY) {
                        this.keyIcons.frame = this.keyIconIndices[this.pickups[pickup].newMoveType & 0xf];
                        this.keyIcons.x = this.pickupScreenX + 2;
                        this.keyIcons.y = this.pickupScreenY + 2;
                        this.keyIcons.paint(graphics);
                        continue;
                    }
                    this.weaponIcons.frame = this.pickups[pickup].newMoveType - 7;
                    this.weaponIcons.x = this.pickupScreenX;
                    this.weaponIcons.y = this.pickupScreenY;
                    this.weaponIcons.paint(graphics);
                }
            }
            // Projectiles, actors and markers are clipped to the area below the HUD strip.
            graphics.setClip(0, 16, 132, 160);
            Enumeration projectileEnumeration = this.projectileList.elements();
            while (projectileEnumeration.hasMoreElements()) {
                this.drawnProjectile = (Mover) projectileEnumeration.nextElement();
                // Projectile screen position: map pixels plus 8 in x and minus 4 in y, less the
                // camera.
                this.drawX = FixedMath.toInt(FixedMath.mul(this.drawnProjectile.actPos.posX, 16 << 16)) + 8 - this.screenX;
                this.drawY = FixedMath.toInt(FixedMath.mul(this.drawnProjectile.actPos.posY, 16 << 16)) - 4 - this.screenY;
                int size = 2;
                // 0 = plain dash, 1 = beam from the start point, 2 = square blob
                int style = 0;
                // The player's weapon-4 shot, recognised by its damage value, and theme 1 enemy
                // shots with the weapon-2 damage value are drawn as a line back to their start
                // point. Theme 2 enemy shots are 3-pixel squares, and everything else is a short
                // dash.
                if (this.drawnProjectile.parent == this.playerMover) {
                    if (this.drawnProjectile.lifePower == this.weaponDamageTable[4][1]) {
                        graphics.setColor(65280);
                        style = 1;
                    }
                } else if (this.levelTheme == 1) {
                    if (this.drawnProjectile.lifePower == this.weaponDamageTable[2][1]) {
                        graphics.setColor(16711680);
                        style = 1;
                    }
                } else if (this.levelTheme == 2) {
                    graphics.setColor(11197951);
                    size = 3;
                    style = 2;
                }
                if (style == 0) {
                    graphics.setColor(16777096);
                    // Dashes lie along x for directions 1 and 2 and along y for the others.
                    if (this.drawnProjectile.newDirection < 3) {
                        graphics.fillRect(this.drawX, this.drawY, size, 1);
                        continue;
                    }
                    graphics.fillRect(this.drawX, this.drawY, 1, size);
                    continue;
                }
                if (style == 2) {
                    graphics.fillRect(this.drawX - 1, this.drawY - 1, size, size);
                    continue;
                }
                if (style == 1) {
                    graphics.drawLine(FixedMath.toInt(FixedMath.mul(this.drawnProjectile.startPos.posX, 16 << 16)) + 8 - this.screenX,
                            FixedMath.toInt(FixedMath.mul(this.drawnProjectile.startPos.posY, 16 << 16)) - 4 - this.screenY,
                            this.drawX, this.drawY);
                }
            }
            // Slot 0 holds the player and visible enemies follow. Because every slot is nulled
            // after drawing, filled slots are always contiguous from 0 and the nulls sit at the
            // end.
            this.drawOrder[0] = this.playerMover;
            byte count = 1;
            int enemy = this.enemies.length;
            while (--enemy >= 0) {
                if (this.enemies[enemy].isVisible) {
                    this.drawOrder[count] = this.enemies[enemy];
                    count++;
                }
            }
            // Bubble sort by descending y so actors further down are drawn last
            int last = this.drawOrder.length;
            while (--last >= 0) {
                boolean swapped = false;
                // Pairs containing a null are skipped, which happens only in the empty tail.
                for (int index = 0; index < last; index++) {
                    if (this.drawOrder[index] != null && this.drawOrder[index + 1] != null
                            && this.drawOrder[index].actPos.posY < this.drawOrder[index + 1].actPos.posY) {
                        Mover mover = this.drawOrder[index];
                        this.drawOrder[index] = this.drawOrder[index + 1];
                        this.drawOrder[index + 1] = mover;
                        swapped = true;
                    }
                }
                if (!swapped) {
                    break;
                }
            }
            // Drawing runs from the last slot to the first, so the actor with the greatest y is
            // painted last and overlaps those above it.
            int slot = this.drawOrder.length;
            while (--slot >= 0) {
                if (this.drawOrder[slot] == null) {
                    continue;
                }
                if (this.drawOrder[slot] == this.playerMover) {
                    this.playerSprite.frame = this.playerMover.frameIndex;
                    if (this.playerVisible && this.playerMover.newState != 8) {
                        this.playerSprite.x = this.playerPixelX - this.screenX;
                        this.playerSprite.y = this.playerPixelY - this.screenY - 12;
                        // When hazard damage knocks the player back, the hazard effect is drawn at
                        // the target tile. Its frames are (theme-1)*2 and (theme-1)*2+1,
                        // alternating every 250 units of frameCounter. It goes under the player
                        // when higher on screen; otherwise it is drawn after the weapon.
                        if (this.onHazard && this.playerMover.newState == 5) {
                            this.hazardSprite.frame = this.levelTheme - 1 << 1;
                            this.hazardSprite.frame = (int) (this.hazardSprite.frame + this.frameCounter % 500L / 250L);
                            this.hazardSprite.x = FixedMath.toInt(FixedMath.mul(this.playerMover.targetPos.posX, 16 << 16)) - this.screenX;
                            this.hazardSprite.y = FixedMath.toInt(FixedMath.mul(this.playerMover.targetPos.posY, 16 << 16)) - this.screenY;
                            if (this.playerMover.targetPos.posY < this.playerMover.actPos.posY) {
                                this.hazardSprite.paint(graphics);
                            } else {
                                this.deferHazardDraw = true;
                            }
                        }
                        this.playerSprite.paint(graphics);
                        if (this.invincible) {
                            this.playerGlowSprite.frame = this.playerSprite.frame;
                            this.playerGlowSprite.x = this.playerSprite.x - 1;
                            this.playerGlowSprite.y = this.playerSprite.y - 1;
                            this.playerGlowSprite.paint(graphics);
                        }
                        // The weapon is hidden while resting, at weapon level 0, and in
                        // storedState 4.
                        if (this.storedState != 4 && this.playerMover.newState != 2
                                && (this.playerMover.newState < 21 || this.playerMover.newState > 24) && this.weaponLevel > 0) {
                            // Sheet frames by level: level 1 starts at frame 24, level 2 at 16,
                            // level 3 at 8 and level 4 at 0. Shooting adds 4 and attacking adds 8,
                            // then the facing index 0 to 3 is added. Example: level 3 attacking
                            // while facing up gives 8 + 8 + 2 = 18.
                            if (this.weaponLevel == 1) {
                                this.weaponFrameBase = 24;
                            }
                            if (this.weaponLevel == 2) {
                                this.weaponFrameBase = 16;
                            }
                            if (this.weaponLevel == 3) {
                                this.weaponFrameBase = 8;
                            }
                            if (this.weaponLevel == 4) {
                                this.weaponFrameBase = 0;
                            }
                            if (this.playerMover.newState == 6) {
                                this.weaponFrameBase += 4;
                            }
                            if (this.playerMover.newState == 4) {
                                this.weaponFrameBase += 8;
                            }
                            this.weaponDir = this.playerMover.newDirection - 1;
                            if (this.weaponDir >= 10 && this.weaponDir <= 13) {
                                this.weaponDir -= 10;
                            }
                            this.weaponSprite.frame = this.weaponFrameBase + this.weaponDir;
                            // Idle poses take offsets from rows 0 to 3 of weaponOffsets, and
                            // attack or shoot poses from rows 4 to 7.
                            this.weaponSprite.x = this.playerSprite.x + this.weaponOffsets[this.weaponLevel - 1][this.weaponDir][0];
                            this.weaponSprite.y = this.playerSprite.y + this.weaponOffsets[this.weaponLevel - 1][this.weaponDir][1];
                            if (this.playerMover.newState == 4 || this.playerMover.newState == 6) {
                                this.weaponSprite.x = this.playerSprite.x + this.weaponOffsets[this.weaponLevel + 3][this.weaponDir][0];
                                this.weaponSprite.y = this.playerSprite.y + this.weaponOffsets[this.weaponLevel + 3][this.weaponDir][1];
                            }
                            this.weaponSprite.paint(graphics);
                            // Level 1 adds a second piece 4 frames further on and 5 pixels lower.
                            if (this.weaponLevel == 1) {
                                this.weaponSprite.frame = this.weaponSprite.frame + 4;
                                this.weaponSprite.y = this.weaponSprite.y + 5;
                                this.weaponSprite.paint(graphics);
                            }
                        }
                        if (this.deferHazardDraw) {
                            this.hazardSprite.paint(graphics);
                            this.deferHazardDraw = false;
                        }
                    }
                } else {
                    // Enemies use the current theme's sheet and are drawn 12 pixels above their
                    // tile position, like the player.
                    this.enemySprites[this.levelTheme].frame = this.drawOrder[slot].frameIndex;
                    this.enemySprites[this.levelTheme].x = FixedMath.toInt(FixedMath.mul(this.drawOrder[slot].actPos.posX, 16 << 16)) - this.screenX;
                    this.enemySprites[this.levelTheme].y = FixedMath.toInt(FixedMath.mul(this.drawOrder[slot].actPos.posY, 16 << 16)) - this.screenY - 12;
                    this.enemySprites[this.levelTheme].paint(graphics);
                }
                this.drawOrder[slot] = null;
            }
            Enumeration markerEnumeration = this.markers.elements();
            while (markerEnumeration.hasMoreElements()) {
                this.markerPos = (Vec2) markerEnumeration.nextElement();
                // Markers use the same tile-to-pixel conversion, shifted 4 pixels right for
                // tilesets other than 1.
                this.drawX = FixedMath.toInt(FixedMath.mul(this.markerPos.posX, 16 << 16)) - this.screenX;
                this.drawY = FixedMath.toInt(FixedMath.mul(this.markerPos.posY, 16 << 16)) - this.screenY;
                if (TileMap.tilesetId != 1) {
                    this.drawX += 4;
                }
                this.gameMap.spriteset.drawFrame(graphics, (byte) 4, this.drawX, this.drawY, false);
            }
            // HUD: a full-screen clip for the backdrop and weapon icon, then the top 21 rows for
            // the life bar, life pips and ammo line.
            graphics.setClip(0, 0, 132, 176);
            graphics.drawImage(this.hudImg, 0, 0, 0);
            this.weaponIcons.frame = this.weaponLevel;
            this.weaponIcons.x = 98;
            this.weaponIcons.y = 3;
            this.weaponIcons.paint(graphics);
            graphics.setClip(0, 0, 132, 21);
            // The life bar is a filled bar one pixel wider than lifeBarWidth, with a lighter line
            // through its middle.
            if (this.playerMover.lifePower > 0) {
                graphics.setColor(15467524);
                graphics.fillRect(10, 16, this.lifeBarWidth + 1, 3);
                graphics.setColor(15762530);
                graphics.drawLine(10, 17, 10 + this.lifeBarWidth, 17);
            }
            // One 2 by 2 pip per life, 3 pixels apart down the left edge.
            for (int life = 0; life < this.lives; life++) {
                graphics.setColor(15467524);
                graphics.fillRect(2, 1 + life * 3, 2, 2);
            }
            graphics.setColor(200, 0, 0);
            // The ammo line runs from x 97 to 124, a 27-pixel span, and shrinks with the ammo left
            // for ranged weapons 2 to 4; for levels 0 and 1 it stays full.
            this.tempValue = 124;
            if (this.weaponLevel > 1 && this.weaponLevel < 5) {
                this.tempValue = 97 + FixedMath.toInt(this.weaponDamageTable[this.weaponLevel][3] * this.weaponAmmoScale);
            }
            graphics.drawLine(97, 1, this.tempValue, 1);
            // Rest gauge: icon frame 1 at x 67 with a bar clipped to the top 16 rows, shrinking as
            // restTimer counts down.
            if (this.playerMover.newState == 2 || this.playerMover.newState >= 21 && this.playerMover.newState <= 24) {
                this.statusIcons.frame = 1;
                this.statusIcons.x = 67;
                this.statusIcons.y = 1;
                this.statusIcons.paint(graphics);
                this.tempValue = FixedMath.toInt(this.restGaugeScale * this.restTimer);
                if (this.tempValue > 0) {
                    graphics.setClip(0, 0, 132, 16);
                    graphics.setColor(1015199);
                    graphics.fillRect(67, 10, this.tempValue, 3);
                    graphics.setColor(1236711);
                    graphics.drawLine(67, 11, 67 + this.tempValue, 11);
                }
            }
            graphics.setClip(0, 0, 132, 176);
            // One mark per non-empty potion, stacked 3 pixels apart at x 76.
            for (int potion = 0; potion < 3; potion++) {
                if (this.potions[potion] > 0) {
                    graphics.setColor(1015199);
                    graphics.fillRect(76, 1 + potion * 3, 2, 1);
                    graphics.setColor(1236711);
                    graphics.fillRect(76, 2 + potion * 3, 2, 1);
                }
            }
            // Healing gauge: icon frame 0 at x 57 with a bar whose length comes from
            // potionBarWidth.
            if (this.healing) {
                this.statusIcons.frame = 0;
                this.statusIcons.x = 57;
                this.statusIcons.y = 1;
                this.statusIcons.paint(graphics);
                this.tempValue = FixedMath.toInt(this.potionBarWidth);
                if (this.tempValue > 0) {
                    graphics.setClip(0, 0, 132, 16);
                    graphics.setColor(1015199);
                    graphics.fillRect(57, 10, this.tempValue + 1, 3);
                    graphics.setColor(1236711);
                    graphics.drawLine(57, 11, 57 + this.tempValue, 11);
                }
            }
            // The heart icon shares frame 0 and the position of the healing icon.
            if (this.heartBounce) {
                this.statusIcons.frame = 0;
                this.statusIcons.x = 57;
                this.statusIcons.y = 1;
                this.statusIcons.paint(graphics);
            }
            // Invincibility draws a separate image at x 5, plus icon frame 2 and a shrinking bar
            // at x 47.
            if (this.invincible) {
                this.tempValue = FixedMath.toInt(this.invincibleGaugeScale * this.invincibilityTimer);
                if (this.tempValue >= 0) {
                    graphics.drawImage(this.invincibleIconImg, 5, 0, 0);
                    this.statusIcons.frame = 2;
                    this.statusIcons.x = 47;
                    this.statusIcons.y = 1;
                    this.statusIcons.paint(graphics);
                    graphics.setClip(0, 0, 132, 16);
                    graphics.setColor(1015199);
                    graphics.fillRect(47, 10, this.tempValue + 1, 3);
                    graphics.setColor(1236711);
                    graphics.drawLine(47, 11, 47 + this.tempValue, 11);
                }
            }
            graphics.setClip(0, 0, 132, 176);
            // Keys are drawn for bits 3 down to 0 of collectedKeys, each as two 5-pixel lines in
            // its two colours, 3 pixels apart per key.
            int key = 4;
            while (--key >= 0) {
                if ((1 << key & this.collectedKeys) == 1 << key) {
                    graphics.setColor(this.keyColors[key << 1]);
                    graphics.drawLine(86, 3 + key * 3, 90, 3 + key * 3);
                    graphics.setColor(this.keyColors[(key << 1) + 1]);
                    graphics.drawLine(86, 4 + key * 3, 90, 4 + key * 3);
                }
            }
            // The message is centred on the screen and loses 100 per paint, so 3000 lasts 30
            // frames unless a key press clears it first.
            if (this.messageTimer > 0) {
                graphics.setColor(this.parent.textColor);
                this.parent.drawText(graphics, this.message, 66, 88, Graphics.HCENTER | Graphics.VCENTER, true);
                this.messageTimer -= 100;
            }
            // The dead player is shown strings[4] unless the game is already over.
            if (this.playerMover.newState == 8 && this.storedState != 2) {
                graphics.setColor(this.parent.textColor);
                this.parent.drawText(graphics, this.parent.strings[4], 67, 88, Graphics.TOP | Graphics.HCENTER, true);
            }
        }
    }

    /**
     * Replaces the current level with the map named l followed by the level number. It raises the
     * loading flags and requests a repaint, clears old content, and resets keys, flags and
     * potions. It then loads the map, which receives this object, sizes drawOrder from the enemies
     * that now exist, and puts the player on the map's start tile, with respawn and checkpoint set
     * there too. Finally it spins for at least two seconds before setting storedState to 0.
     * levelTheme must be 1 to 3, because enemySprites has four slots and enemyImages is indexed by
     * theme minus one.
     */
    public final void loadLevel(int level) {
        long currentTimeMillis = System.currentTimeMillis();
        this.parent.loadState = 1;
        this.storedState = -1;
        this.loading = true;
        this.parent.repaint();
        clearLevel();
        this.collectedKeys = 0;
        this.invincible = false;
        this.onHazard = false;
        this.playerActive = true;
        this.playerVisible = true;
        this.shouldRespawn = true;
        this.rightPressed = false;
        this.upPressed = false;
        this.downPressed = false;
        this.leftPressed = false;
        // Emptied before loading so the map load starts from no enemies and no pickups.
        this.enemies = new Mover[0];
        this.pickups = new Mover[0];
        this.gameMap = new TileMap(this.parent);
        this.gameMap.load("l" + level, this);
        this.levelTheme = (byte) TileMap.tilesetId;
        // Sized after the map load, so it counts every enemy added during loading, plus one slot
        // for the player.
        this.drawOrder = new Mover[this.enemies.length + 1];
        this.enemySprites[this.levelTheme] = new ImageTiler(this.parent.enemyImages[this.levelTheme - 1], 6, 3);
        this.enemySprites[this.levelTheme].setClip(0, 16, 132, 176);
        this.playerMover.lifePower = 100;
        // Start tile coordinates come from columns 0 and 1 of its tileData row.
        this.playerMover.actPos.posX = this.gameMap.tileData[this.gameMap.startTile][0] << 16;
        this.playerMover.actPos.posY = this.gameMap.tileData[this.gameMap.startTile][1] << 16;
        this.respawnX = this.checkpointX = this.gameMap.tileData[this.gameMap.startTile][0] << 16;
        this.respawnY = this.checkpointY = this.gameMap.tileData[this.gameMap.startTile][1] << 16;
        this.respawnFacing = 1;
        this.playerMover.startFrame = 0;
        // These hold raw fixed point values until the first run tick recomputes the pixel and
        // camera positions.
        this.playerPixelX = this.screenX = this.playerMover.actPos.posX;
        this.playerPixelY = this.screenY = this.playerMover.actPos.posY;
        Vec2.copy(this.playerMover.targetPos, this.playerMover.actPos);
        this.potions[2] = 25;
        this.potions[1] = 25;
        this.potions[0] = 25;
        this.currentPotion = 2;
        // Keep the loading screen up for at least two seconds
        while (System.currentTimeMillis() - currentTimeMillis < 2000L) {
            Thread.yield();
        }
        this.storedState = 0;
        this.parent.loadState = 0;
        this.loading = false;
        this.stage = (byte) level;
    }

    /**
     * Handles a key press during play. Nothing happens in storedState 2, 3 or 4, or while a
     * direction is already held, so only one direction flag is set at a time. Any accepted press
     * clears the message. Number keys set direction flags only in live play and then share the
     * case of their soft key code; the menu keys open the options menu. If the player is idle,
     * playerAction then acts on the key at once, and run repeats movement for held keys on later
     * ticks.
     */
    public final void keyPressed(int keyCode) {
        if (this.storedState != 3 && this.storedState != 2 && this.storedState != 4) {
            if (!this.upPressed && !this.downPressed && !this.leftPressed && !this.rightPressed) {
                if (this.messageTimer != 0) {
                    this.messageTimer = 0;
                }
                if (this.playerActive) {
                    // Number keys act only while playing and then fall through to the matching soft key
                    switch (keyCode) {
                        case Canvas.KEY_NUM6:
                            if (this.storedState != 0) {
                                break;
                            }
                        case -62:
                            this.rightPressed = true;
                            break;
                        case Canvas.KEY_NUM4:
                            if (this.storedState != 0) {
                                break;
                            }
                        case -61:
                            this.leftPressed = true;
                            break;
                        case Canvas.KEY_NUM8:
                            if (this.storedState != 0) {
                                break;
                            }
                        case -60:
                            this.downPressed = true;
                            break;
                        case Canvas.KEY_NUM2:
                            if (this.storedState != 0) {
                                break;
                            }
                        case -59:
                            this.upPressed = true;
                            break;
                        case Canvas.KEY_NUM5:
                            if (this.storedState != 0) {
                                break;
                            }
                        // This code is passed on to playerAction as KEY_NUM5, the interact and
                        // attack key.
                        case -26:
                            keyCode = Canvas.KEY_NUM5;
                            break;
                        // Opens the options menu at its first entry and sets storedState 1, which
                        // stops run from advancing live play.
                        case -4:
                        case -1:
                            this.storedState = 1;
                            this.parent.optionsMenu.current = (MenuNode) this.parent.optionsMenu.root.children.elementAt(0);
                            this.parent.state = 1;
                            break;
                        default:
                            break;
                    }
                    if (this.playerMover.isIdle) {
                        playerAction(keyCode);
                    }
                }
            }
        }
    }

    /**
     * Clears the direction flag for the released key, whether it came from the number key or the
     * soft key code; other keys change nothing.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -62:
            case Canvas.KEY_NUM6:
                this.rightPressed = false;
                break;
            case -61:
            case Canvas.KEY_NUM4:
                this.leftPressed = false;
                return;
            case -60:
            case Canvas.KEY_NUM8:
                this.downPressed = false;
                return;
            case -59:
            case Canvas.KEY_NUM2:
                this.upPressed = false;
                return;
            default:
                break;
        }
    }

    /**
     * Starts an action for keyCode or, when given -1, continues movement from the held direction
     * flags. Weapon cycling, resting, interacting and attacking return false at once. Movement
     * computes a target one tile away (two for a jump), checks each tile on the way, and handles
     * pickups, hazards, exits and pits. It then sets the walk animation and returns true, while a
     * blocked or cancelled move returns false, which run uses to decide whether to restore the
     * still frame. Nothing happens while the player is dead, falling or in a bad jump.
     */
    public final boolean playerAction(int keyCode) {
        if (this.playerMover.newState != 8 && this.playerMover.newState != 3 && this.playerMover.newState != 9) {
            int steps = 1;
            // Cycles to the next owned weapon. Each case tries the next row and falls through to
            // the one after when that weapon is not owned; level 4, or no owned weapon above,
            // wraps to 0. Example: at level 1 with only weapon 3 owned, case 1 fails, and case 2
            // finds row 3 and selects it.
            if (keyCode == Canvas.KEY_NUM3) {
                // Cycle to the next owned weapon, falling through until one is found
                switch (this.weaponLevel) {
                    case 0:
                        if (this.weaponDamageTable[1][0] == 1) {
                            this.weaponLevel = 1;
                            break;
                        }
                    case 1:
                        if (this.weaponDamageTable[2][0] == 1) {
                            this.weaponLevel = 2;
                            break;
                        }
                    case 2:
                        if (this.weaponDamageTable[3][0] == 1) {
                            this.weaponLevel = 3;
                            break;
                        }
                    case 3:
                        if (this.weaponDamageTable[4][0] == 1) {
                            this.weaponLevel = 4;
                            break;
                        }
                    case 4:
                        this.weaponLevel = 0;
                        break;
                    default:
                        break;
                }
                // Recomputes pixels per ammo unit from the new weapon's full ammo count.
                this.weaponAmmoScale = FixedMath.div(27, this.weaponDamageTable[this.weaponLevel][2]);
                return false;
            }
            // Jump: allowed only from standing. It sets up two steps of movement at speed 2.0,
            // with jump frame 8, 10, 12 or 14 by facing.
            if (keyCode == Canvas.KEY_NUM1) {
                if (this.playerMover.newState != 0) {
                    return false;
                }
                steps = 2;
                this.playerMover.insertTime = 0;
                this.playerMover.newState = 1;
                this.playerMover.configure(8 + (this.playerMover.newDirection - 1) * 2, 2, 131072, Mover.FLAG_NONE);
                this.playerMover.maxSpeed = 131072;
            }
            // Rest toggle: from standing it starts the 16384 rest timer at speed 1.0 and enables
            // healing when the player is hurt and a potion remains. Pressing again while resting
            // stands the player up.
            if (keyCode == Canvas.KEY_STAR) {
                if (this.playerMover.newState == 0) {
                    this.playerMover.newState = 2;
                    this.restTimer = 16384;
                    this.playerMover.maxSpeed = 65536;
                    if (this.playerMover.lifePower < 100 && this.currentPotion >= 0) {
                        this.healing = true;
                    }
                    this.restGaugeScale = FixedMath.div(8, this.restTimer);
                } else if (this.playerMover.newState == 2) {
                    this.playerMover.newState = 0;
                }
                return false;
            }
            // Interact or attack, only while standing. The tile one step ahead along the facing
            // axis is checked, with the other coordinate taken from the current target.
            if (keyCode == Canvas.KEY_NUM5 && this.playerMover.newState == 0) {
                this.probePos = new Vec2(this.playerMover.targetPos.posX, this.playerMover.targetPos.posY);
                if (this.playerMover.newDirection == 2) {
                    this.probePos.posX = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posX) + 1);
                } else if (this.playerMover.newDirection == 1) {
                    this.probePos.posX = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posX) - 1);
                } else if (this.playerMover.newDirection == 3) {
                    this.probePos.posY = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posY) - 1);
                } else if (this.playerMover.newDirection == 4) {
                    this.probePos.posY = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posY) + 1);
                }
                this.tileIndex = this.gameMap.tileAt(FixedMath.toInt(this.probePos.posX), FixedMath.toInt(this.probePos.posY));
                // Invincibility and health tiles are consumed, and doors and locked exits open if
                // their keys are held; any other tile makes this an attack.
                if (this.tileIndex != -1 && (this.gameMap.tileData[this.tileIndex][5] == TileMap.TILE_INVINCIBILITY
                        || this.gameMap.tileData[this.tileIndex][5] == TileMap.TILE_HEALTH
                        || (this.gameMap.tileData[this.tileIndex][5] & 0xf0) == TileMap.KIND_LOCKED_EXIT
                        || (this.gameMap.tileData[this.tileIndex][5] & 0xe0) == TileMap.KIND_DOOR)) {
                    // The invincibility tile becomes solid with a new column 4 value, and 32768 of
                    // invincibility starts.
                    if (this.gameMap.tileData[this.tileIndex][5] == TileMap.TILE_INVINCIBILITY) {
                        this.gameMap.tileData[this.tileIndex][4] = 10;
                        this.gameMap.tileData[this.tileIndex][5] = TileMap.TILE_SOLID;
                        this.invincibilityTimer = 32768;
                        this.invincibleGaugeScale = FixedMath.div(8, this.invincibilityTimer);
                        this.invincible = true;
                        this.parent.playTrack(1);
                    } else if ((this.gameMap.tileData[this.tileIndex][5] & 0xe0) != TileMap.KIND_DOOR
                            && (this.gameMap.tileData[this.tileIndex][5] & 0xf0) != TileMap.KIND_LOCKED_EXIT) {
                        // A health tile is used only when the player is hurt. It adds healAmount,
                        // capped at 100, and shows the heart for 1000.
                        if (this.gameMap.tileData[this.tileIndex][5] == TileMap.TILE_HEALTH && this.playerMover.lifePower < 100) {
                            this.gameMap.tileData[this.tileIndex][4] = 8;
                            this.gameMap.tileData[this.tileIndex][5] = TileMap.TILE_SOLID;
                            this.playerMover.lifePower = this.playerMover.lifePower + this.healAmount > 100 ? (byte) 100
                                    : (byte) (this.playerMover.lifePower + this.healAmount);
                            this.heartTimer = 1000;
                            this.heartBounce = true;
                            this.parent.playTrack(1);
                        }
                    } else {
                        // The low nibble lists the keys a door needs, and all of them must be in
                        // collectedKeys. Example: a nibble of 4 opens only after the key with bit
                        // 4 has been collected.
                        int keyMask = this.gameMap.tileData[this.tileIndex][5] & 0xf;
                        if ((keyMask & this.collectedKeys) == keyMask) {
                            // A locked exit turns the map's exitTile into an exit tile. A door
                            // clears its own kind so it can be walked through; a tall door changes
                            // column 4 of the tile above instead of its own.
                            if ((this.gameMap.tileData[this.tileIndex][5] & 0xf0) == TileMap.KIND_LOCKED_EXIT) {
                                this.gameMap.tileData[this.gameMap.exitTile][4] = (byte) (this.gameMap.tileData[this.gameMap.exitTile][4] - 1);
                                this.gameMap.tileData[this.gameMap.exitTile][5] = TileMap.TILE_EXIT;
                            } else {
                                if ((this.gameMap.tileData[this.tileIndex][5] & TileMap.FLAG_TALL) == TileMap.FLAG_TALL) {
                                    this.tempValue = this.gameMap.tileAt(this.gameMap.tileData[this.tileIndex][0],
                                            this.gameMap.tileData[this.tileIndex][1] - 1);
                                    this.gameMap.tileData[this.tempValue][4] = 2;
                                } else {
                                    this.gameMap.tileData[this.tileIndex][4] = 0;
                                }
                                this.gameMap.tileData[this.tileIndex][5] = 0;
                            }
                            this.parent.playTrack(2);
                        } else {
                            // Missing keys build a message from strings 5, the key's name (at 7
                            // plus its icon index) and strings 6, shown for 3000.
                            this.message = this.parent.strings[5];
                            this.message += this.parent.strings[this.keyIconIndices[keyMask] + 7];
                            this.message += this.parent.strings[6];
                            this.messageTimer = 3000;
                        }
                    }
                } else {
                    // Ranged weapons 2 to 4 fire only if ammo is left; the default target is 10
                    // tiles straight ahead.
                    if (this.weaponLevel >= 2) {
                        this.playerMover.newState = 0;
                        if (this.weaponDamageTable[this.weaponLevel][3] <= 0) {
                            return false;
                        }
                        Vec2 target = new Vec2();
                        Vec2 aim = new Vec2();
                        switch (this.playerMover.newDirection) {
                            case 1:
                                target.posX = this.playerMover.actPos.posX - 655360;
                                target.posY = this.playerMover.actPos.posY + this.directionVectors[this.playerMover.newDirection - 1][1];
                                aim.posX = -65536;
                                break;
                            case 2:
                                target.posX = this.playerMover.actPos.posX + 655360;
                                target.posY = this.playerMover.actPos.posY + this.directionVectors[this.playerMover.newDirection - 1][1];
                                aim.posX = 65536;
                                break;
                            case 3:
                                target.posX = this.playerMover.actPos.posX + this.directionVectors[this.playerMover.newDirection - 1][0];
                                target.posY = this.playerMover.actPos.posY - 655360;
                                aim.posY = -65536;
                                break;
                            case 4:
                                target.posX = this.playerMover.actPos.posX + this.directionVectors[this.playerMover.newDirection - 1][0];
                                target.posY = this.playerMover.actPos.posY + 655360;
                                aim.posY = 65536;
                                break;
                            default:
                                break;
                        }
                        // Aim at a nearby enemy lying roughly in the facing direction
                        Vec2 delta = new Vec2();
                        int enemy = this.enemies.length;
                        while (--enemy >= 0) {
                            // The search box passed to TileMap.contains starts 4 tiles left of and
                            // 3.5 tiles above the player and spans 8 by 7 tiles. An enemy
                            // qualifies when it lies on the facing side and its unit direction has
                            // a dot product with the facing of at least 54963, about 0.84, roughly
                            // within 33 degrees of straight ahead. Enemies are scanned from the
                            // last index down and each match overwrites the target, so the
                            // lowest-index match wins.
                            if (this.enemies[enemy].isVisible && this.enemies[enemy].newState < 7
                                    && TileMap.contains(this.playerMover.actPos.posX - 262144, this.playerMover.actPos.posY - 229376,
                                    524288, 458752, this.enemies[enemy].actPos.posX, this.enemies[enemy].actPos.posY)) {
                                delta.posX = this.enemies[enemy].actPos.posX - this.playerMover.actPos.posX;
                                delta.posY = this.enemies[enemy].actPos.posY - this.playerMover.actPos.posY;
                                if (delta.posX > 0 && aim.posX > 0 || delta.posX < 0 && aim.posX < 0
                                        || delta.posY > 0 && aim.posY > 0 || delta.posY < 0 && aim.posY < 0) {
                                    Vec2.normalize(delta, delta);
                                    if (Math.abs(FixedMath.mul(delta.posX, aim.posX) + FixedMath.mul(delta.posY, aim.posY)) >= 54963) {
                                        target.posX = this.enemies[enemy].actPos.posX;
                                        target.posY = this.enemies[enemy].actPos.posY;
                                    }
                                }
                            }
                        }
                        // The projectile leaves from the facing's muzzle offset. One ammo unit is
                        // spent, and the shooting pose (state 6, frame facing plus 27) runs for
                        // four ticks.
                        Vec2 muzzle = new Vec2(0, 0);
                        muzzle.posX = this.playerMover.actPos.posX + this.directionVectors[this.playerMover.newDirection - 1][0];
                        muzzle.posY = this.playerMover.actPos.posY + this.directionVectors[this.playerMover.newDirection - 1][1];
                        shoot(muzzle, target, this.weaponLevel, this.playerMover);
                        this.weaponDamageTable[this.weaponLevel][3]--;
                        this.playerMover.newState = 6;
                        this.playerMover.insertTime = 0;
                        this.playerMover.configure(this.playerMover.newDirection + 27, 1, 0, Mover.FLAG_NONE);
                        return false;
                    }
                    // Melee attack with weapons 0 and 1: state 4 with frame facing plus 31; run
                    // applies the hit on its next tick.
                    this.playerMover.newState = 4;
                    this.playerMover.insertTime = 0;
                    this.playerMover.configure(this.playerMover.newDirection + 31, 1, 0, Mover.FLAG_NONE);
                }
                return false;
            }
            // Walking: a held direction that differs from the facing starts a turn instead of a
            // move. That is state 11 to 14 from standing, or 21 to 24 from resting (11 + 5*2), and
            // the method returns false.
            if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_STAR) {
                if (this.playerMover.newState == 0 || this.playerMover.newState == 2) {
                    if (this.leftPressed) {
                        if (this.playerMover.newDirection != 1) {
                            this.playerMover.newState = (byte) (11 + 5 * this.playerMover.newState);
                            this.playerMover.insertTime = 0;
                            return false;
                        }
                        // The cross axis is rounded to the nearest tile so moves stay on the grid.
                        // Along the move, a position between tiles goes to the tile edge first:
                        // walking left from x 5.25 targets 5.0, and from 5.0 it targets 4.0.
                        if ((this.playerMover.actPos.posY & 0xffff) >= 32768) {
                            this.playerMover.targetPos.posY = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posY) + 1);
                        } else {
                            this.playerMover.targetPos.posY = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posY));
                        }
                        if ((this.playerMover.actPos.posX & 0xffff) != 0) {
                            this.playerMover.targetPos.posX = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posX));
                        } else {
                            this.playerMover.targetPos.posX = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posX) - 1);
                        }
                    } else if (this.rightPressed) {
                        if (this.playerMover.newDirection != 2) {
                            this.playerMover.newState = (byte) (12 + 5 * this.playerMover.newState);
                            this.playerMover.insertTime = 0;
                            return false;
                        }
                        if ((this.playerMover.actPos.posY & 0xffff) >= 32768) {
                            this.playerMover.targetPos.posY = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posY) + 1);
                        } else {
                            this.playerMover.targetPos.posY = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posY));
                        }
                        // Right and down always target the next whole tile: from 5.25 that is 6.0.
                        this.playerMover.targetPos.posX = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posX) + 1);
                    } else if (this.upPressed) {
                        if (this.playerMover.newDirection != 3) {
                            this.playerMover.newState = (byte) (13 + 5 * this.playerMover.newState);
                            this.playerMover.insertTime = 0;
                            return false;
                        }
                        if ((this.playerMover.actPos.posX & 0xffff) >= 32768) {
                            this.playerMover.targetPos.posX = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posX) + 1);
                        } else {
                            this.playerMover.targetPos.posX = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posX));
                        }
                        if ((this.playerMover.actPos.posY & 0xffff) != 0) {
                            this.playerMover.targetPos.posY = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posY));
                        } else {
                            this.playerMover.targetPos.posY = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posY) - 1);
                        }
                    } else {
                        if (!this.downPressed) {
                            return false;
                        }
                        if (this.playerMover.newDirection != 4) {
                            this.playerMover.newState = (byte) (14 + 5 * this.playerMover.newState);
                            this.playerMover.insertTime = 0;
                            return false;
                        }
                        if ((this.playerMover.actPos.posX & 0xffff) >= 32768) {
                            this.playerMover.targetPos.posX = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posX) + 1);
                        } else {
                            this.playerMover.targetPos.posX = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posX));
                        }
                        this.playerMover.targetPos.posY = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posY) + 1);
                    }
                }
                // A standing player walks with maxSpeed 2.0; resting keeps its 1.0.
                if (this.playerMover.newState == 0) {
                    this.playerMover.maxSpeed = 131072;
                }
            }
            // A negative target is off the map, so the move is cancelled below.
            if (this.playerMover.targetPos.posX >= 0 && this.playerMover.targetPos.posY >= 0) {
                for (int step = 0; step < steps; step++) {
                    // For a jump, step 0 checks the tile one ahead and step 1 the tile two ahead;
                    // a walk's single step uses the target computed above.
                    int distance = step + 1;
                    if (keyCode == Canvas.KEY_NUM1) {
                        if (this.playerMover.newDirection == 1) {
                            this.playerMover.targetPos.posX = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posX) - distance);
                        } else if (this.playerMover.newDirection == 2) {
                            this.playerMover.targetPos.posX = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posX) + distance);
                        } else if (this.playerMover.newDirection == 3) {
                            this.playerMover.targetPos.posY = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posY) - distance);
                        } else if (this.playerMover.newDirection == 4) {
                            this.playerMover.targetPos.posY = FixedMath.toFixed(FixedMath.toInt(this.playerMover.actPos.posY) + distance);
                        }
                    }
                    this.tileIndex = this.gameMap.tileAt(FixedMath.toInt(this.playerMover.targetPos.posX), FixedMath.toInt(this.playerMover.targetPos.posY));
                    // A valid tile exists, is not blocked, and is not a pit where the move ends. A
                    // pit passed over in the middle of a jump is allowed.
                    if (this.tileIndex != -1 && this.gameMap.tileData[this.tileIndex][5] != TileMap.TILE_BLOCKED
                            && (this.gameMap.tileData[this.tileIndex][5] != TileMap.TILE_PIT || steps != 1 || step != 0)
                            && (this.gameMap.tileData[this.tileIndex][5] != TileMap.TILE_PIT || steps != 2 || step != 1)) {
                        // Every walking step onto a valid tile saves the current position and
                        // facing as the respawn point and checkpoint, except while the player
                        // stands on a hazard.
                        if (!this.onHazard && keyCode != Canvas.KEY_NUM1) {
                            this.respawnFacing = (byte) this.playerMover.newDirection;
                            this.respawnX = this.playerMover.actPos.posX;
                            this.respawnY = this.playerMover.actPos.posY;
                            this.checkpointX = this.respawnX;
                            this.checkpointY = this.respawnY;
                        }
                        // Solid, health, invincibility, door and exit tiles block unless they
                        // carry the enemy flag. A low wall blocks only where the move ends, so a
                        // jump clears it.
                        if ((this.gameMap.tileData[this.tileIndex][5] == TileMap.TILE_SOLID
                                || this.gameMap.tileData[this.tileIndex][5] == TileMap.TILE_LOW_WALL && steps == 1 && step == 0
                                || this.gameMap.tileData[this.tileIndex][5] == TileMap.TILE_LOW_WALL && steps == 2 && step == 1
                                || this.gameMap.tileData[this.tileIndex][5] == TileMap.TILE_HEALTH
                                || this.gameMap.tileData[this.tileIndex][5] == TileMap.TILE_INVINCIBILITY
                                || (this.gameMap.tileData[this.tileIndex][5] & 0xe0) == TileMap.KIND_DOOR
                                || (this.gameMap.tileData[this.tileIndex][5] & 0xf0) == TileMap.KIND_LOCKED_EXIT)
                                && (this.gameMap.tileData[this.tileIndex][5] & TileMap.FLAG_ENEMY) != TileMap.FLAG_ENEMY) {
                            this.playerMover.targetPos.posX = this.playerMover.actPos.posX;
                            this.playerMover.targetPos.posY = this.playerMover.actPos.posY;
                            return false;
                        }
                        // A hazard counts only where the move ends. hazardTimer restarts, so the
                        // first damage comes 8 ticks later.
                        if (this.gameMap.tileData[this.tileIndex][5] == TileMap.TILE_HAZARD && step == steps - 1) {
                            this.onHazard = true;
                            this.hazardTimer = 0;
                        } else {
                            this.onHazard = false;
                            // Key tiles add their bit to collectedKeys and become plain floor.
                            if ((this.gameMap.tileData[this.tileIndex][5] & 0xf0) == TileMap.KIND_KEY) {
                                this.collectedKeys |= this.gameMap.tileData[this.tileIndex][5] & 0xf;
                                hidePickup(this.tileIndex);
                                this.gameMap.tileData[this.tileIndex][5] = 0;
                                this.parent.playTrack(1);
                            } else {
                                // Weapon tiles: the kind minus 7 is the weapon level. Picking one
                                // up marks it owned, refills its ammo, and switches to it if it is
                                // higher than the current weapon.
                                if (this.gameMap.tileData[this.tileIndex][5] >= TileMap.TILE_WEAPON_FIRST
                                        && this.gameMap.tileData[this.tileIndex][5] <= TileMap.TILE_WEAPON_LAST) {
                                    int pickup = this.pickups.length;
                                    while (--pickup >= 0) {
                                        if (this.pickups[pickup].insertTime == this.tileIndex && this.pickups[pickup].isVisible) {
                                            int weapon = this.gameMap.tileData[this.tileIndex][5] - 7;
                                            this.weaponDamageTable[weapon][0] = 1;
                                            this.weaponDamageTable[weapon][3] = this.weaponDamageTable[weapon][2];
                                            if (weapon > this.weaponLevel) {
                                                this.weaponLevel = (byte) weapon;
                                            }
                                            this.pickups[pickup].isVisible = false;
                                            this.gameMap.tileData[this.tileIndex][5] = 0;
                                            this.parent.playTrack(1);
                                            break;
                                        }
                                    }
                                }
                                // The exit stops the player and sets -2, so the next run loads the
                                // next level.
                                if (this.gameMap.tileData[this.tileIndex][5] == TileMap.TILE_EXIT) {
                                    this.playerMover.targetPos.posX = this.playerMover.actPos.posX;
                                    this.playerMover.targetPos.posY = this.playerMover.actPos.posY;
                                    this.storedState = -2;
                                }
                                this.weaponAmmoScale = FixedMath.div(27, this.weaponDamageTable[this.weaponLevel][2]);
                            }
                        }
                    } else {
                        // Invalid tile: on the landing step of a jump, the take-off point becomes
                        // the respawn point and state 9 ends the jump in death. On a walk, state 3
                        // makes the player fall. A bad first tile of a jump changes nothing, so
                        // the jump goes on to the landing check.
                        this.onHazard = false;
                        if (step > 0 && this.playerMover.newState != 9) {
                            this.respawnX = this.playerMover.actPos.posX;
                            this.respawnY = this.playerMover.actPos.posY;
                            this.playerMover.newState = 9;
                        } else if (steps < 2) {
                            this.playerMover.newState = 3;
                        }
                    }
                }
                // Walk cycle by held direction: two frames starting at 0, 2, 4 or 6 when standing,
                // or three resting frames starting at 16, 19, 22 or 25 when resting or turning
                // while resting. Both use the loop and ping-pong flags.
                if (this.leftPressed) {
                    this.playerMover.isIdle = false;
                    if (this.playerMover.newState != 2 && this.playerMover.newState != 21) {
                        this.playerMover.configure(0, 2, 655360, Mover.FLAG_LOOP | Mover.FLAG_PINGPONG);
                    } else {
                        this.playerMover.configure(16, 3, 327680, Mover.FLAG_LOOP | Mover.FLAG_PINGPONG);
                    }
                } else if (this.rightPressed) {
                    this.playerMover.isIdle = false;
                    if (this.playerMover.newState != 2 && this.playerMover.newState != 22) {
                        this.playerMover.configure(2, 2, 655360, Mover.FLAG_LOOP | Mover.FLAG_PINGPONG);
                    } else {
                        this.playerMover.configure(19, 3, 327680, Mover.FLAG_LOOP | Mover.FLAG_PINGPONG);
                    }
                } else if (this.upPressed) {
                    this.playerMover.isIdle = false;
                    if (this.playerMover.newState != 2 && this.playerMover.newState != 23) {
                        this.playerMover.configure(4, 2, 655360, Mover.FLAG_LOOP | Mover.FLAG_PINGPONG);
                    } else {
                        this.playerMover.configure(22, 3, 327680, Mover.FLAG_LOOP | Mover.FLAG_PINGPONG);
                    }
                } else if (this.downPressed) {
                    this.playerMover.isIdle = false;
                    if (this.playerMover.newState != 2 && this.playerMover.newState != 24) {
                        this.playerMover.configure(6, 2, 655360, Mover.FLAG_LOOP | Mover.FLAG_PINGPONG);
                    } else {
                        this.playerMover.configure(25, 3, 327680, Mover.FLAG_LOOP | Mover.FLAG_PINGPONG);
                    }
                }
                return true;
            }
            // Cancelled move: the target is reset to the current position.
            this.playerMover.targetPos.posX = this.playerMover.actPos.posX;
            this.playerMover.targetPos.posY = this.playerMover.actPos.posY;
            return false;
        }
        return false;
    }

    /**
     * Hides the pickup whose insertTime equals tileId, searching from the last entry down. Only
     * the highest-index match is hidden; with no match, nothing changes.
     */
    public final void hidePickup(int tileId) {
        int pickup = this.pickups.length;
        do {
            if (--pickup < 0) {
                return;
            }
        } while (this.pickups[pickup].insertTime != tileId);
        this.pickups[pickup].isVisible = false;
    }

    /**
     * Picks animation frames for enemy types below 3 from their state and facing; other types keep
     * what they have. Waiting and state 4 show the still frame. Chasing and firing turn towards
     * the player along the larger axis, with ties going vertical, and firing uses frame facing
     * plus 7. Stunned uses facing plus 11, and dying starts frame 16 once. Any other state keeps a
     * walking cycle whose start frame follows the facing on each call.
     */
    public final void updateEnemyAnimation(Mover mover) {
        if (mover.newMoveType < 3) {
            if (mover.newState == 1 || mover.newState == 4) {
                mover.configure((mover.newDirection - 1) * 2, 1, 0, Mover.FLAG_NONE);
                return;
            }
            if (mover.newState == 3 || mover.newState == 13) {
                Vec2.subtract(this.aimDelta, this.playerMover.actPos, mover.actPos);
                if (Math.abs(this.aimDelta.posX) > Math.abs(this.aimDelta.posY)) {
                    if (this.aimDelta.posX < 0) {
                        mover.newDirection = 1;
                    } else {
                        mover.newDirection = 2;
                    }
                } else if (this.aimDelta.posY < 0) {
                    mover.newDirection = 3;
                } else {
                    mover.newDirection = 4;
                }
                if (mover.newState == 13) {
                    mover.configure(mover.newDirection + 7, 1, 0, Mover.FLAG_NONE);
                } else {
                    mover.configure((mover.newDirection - 1) * 2, 1, 0, Mover.FLAG_NONE);
                }
                return;
            }
            if (mover.newState == 6) {
                mover.configure(mover.newDirection + 11, 1, 0, Mover.FLAG_NONE);
                return;
            }
            if (mover.newState == 7) {
                if (mover.startFrame != 16) {
                    mover.configure(16, 2, 262144, Mover.FLAG_NONE);
                }
                return;
            }
            if (mover.frameCount < 2) {
                mover.configure(0, 2, 655360, Mover.FLAG_LOOP | Mover.FLAG_PINGPONG);
            }
            mover.startFrame = (byte) ((mover.newDirection - 1) * 2);
        }
    }

    /**
     * Sets life by type: 75 for type 1 and 100 for types 2 and up, while other types keep their
     * current value. Difficulty 0 halves it, so a type 1 enemy gets 37.
     */
    public final void setEnemyLife(Mover mover) {
        if (mover.newMoveType == 1) {
            mover.lifePower = 75;
        } else if (mover.newMoveType >= 2) {
            mover.lifePower = 100;
        }
        if (this.parent.difficulty == 0) {
            mover.lifePower >>= 1;
        }
    }

    /**
     * Drops references to the map, markers, pickups, enemies, enemy sheets, depth slots and
     * projectiles. The arrays keep their length until loadLevel replaces them.
     */
    public final void clearLevel() {
        this.gameMap = null;
        this.markers.removeAllElements();
        int pickup = this.pickups.length;
        while (--pickup >= 0) {
            this.pickups[pickup] = null;
        }
        int enemy = this.enemies.length;
        while (--enemy >= 0) {
            this.enemies[enemy] = null;
        }
        int theme = this.enemySprites.length;
        while (--theme >= 0) {
            this.enemySprites[theme] = null;
        }
        int slot = this.drawOrder.length;
        while (--slot >= 0) {
            this.drawOrder[slot] = null;
        }
        this.projectileList.removeAllElements();
    }

    /**
     * Prepares a new game: builds the sprite sheets with their clip rectangles, creates the player
     * at the origin facing 1 with full life, clears frameCounter and the message, and loads map
     * l(level+1). The player and sheets are created only here and reused by later levels, so this
     * must come before run, paint and input.
     */
    public final void startGame(byte level) {
        this.parent.loadScreen(1);
        this.playerSprite = new ImageTiler(this.playerImg, 8, 5);
        this.playerSprite.setClip(0, 16, 132, 160);
        this.playerGlowSprite = new ImageTiler(this.playerGlowImg, 8, 5);
        this.playerGlowSprite.setClip(0, 16, 132, 160);
        this.playerMover = new Mover(0, 0);
        this.playerMover.configure(0, 2, 0, Mover.FLAG_NONE);
        this.playerMover.newState = 0;
        this.playerMover.newDirection = 1;
        this.playerMover.maxSpeed = 131072;
        this.playerMover.isIdle = true;
        this.playerMover.lifePower = 100;
        this.statusIcons = new ImageTiler(this.statusIconsImg, 3, 1);
        this.statusIcons.setClip(0, 0, 132, 176);
        this.keyIcons = new ImageTiler(this.keyIconsImg, 4, 1);
        this.keyIcons.setClip(0, 0, 132, 176);
        this.weaponSprite = new ImageTiler(this.weaponSpritesImg, 4, 10);
        this.weaponSprite.setClip(0, 16, 132, 176);
        this.hazardSprite = new ImageTiler(this.hazardImg, 2, 3);
        this.hazardSprite.setClip(0, 16, 132, 176);
        this.weaponIcons = new ImageTiler(this.weaponIconsImg, 1, 5);
        this.weaponIcons.setClip(0, 0, 132, 176);
        this.frameCounter = 0L;
        this.stage = level;
        this.hitDelta = new Vec2();
        this.aimDelta = new Vec2();
        this.markerPos = new Vec2();
        this.messageTimer = 0;
        loadLevel(this.stage + 1);
    }

    /**
     * Returns to the pre-game state. Except after game over or completion, it first waits for the
     * parent's frameReady flag. It plays track 11 after completion when soundMode is 1, then sets
     * storedState to -1 and stage to 0 and clears the level, with loadState raised in the
     * meantime.
     */
    public final void resetGame() {
        if (this.storedState != 3 && this.storedState != 2) {
            while (this.parent.frameReady == 0) {
                Thread.yield();
            }
        }
        this.parent.loadState = 1;
        if (this.parent.soundMode == 1 && this.storedState == 3) {
            this.parent.playTrack(11);
        }
        this.storedState = -1;
        this.stage = 0;
        clearLevel();
        this.parent.loadState = 0;
    }
}
