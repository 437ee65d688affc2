/*
 * Simulates a tile-based level: one player, an enemy pool, three projectile slots and five pickup
 * slots, all held in static fields together with the shared energy, ammo and retry counters. init
 * must run before update, because addBox writes into spriteBounds and spritePos and every distance
 * is derived from tileSize; tileData and the packed tables are read from the first update on. Each
 * update moves the player through moveActor, getPlayerEvent and transition, then steps nearby
 * enemies and pickups through a table-driven machine (findEvent, lookupCode, resolveAction,
 * performAction), and then moves projectiles. Tile flags from flagAt decide every collision and
 * scan, and performAction can rewrite them. Showing a message sets paused, and update does nothing
 * while it stays set.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Each instance is one actor: position and velocity in the same units as tileSize, a table-machine
 * action, an animation state and per-actor AI data. Everything shared, including the actor pools
 * and the tile map, is static, so only one level can run at a time.
 */
public final class Actor {
  public static Random random;
  /**
   * Indexed by player state minus 84. A value of -1 marks a state that runs until input or a
   * collision ends it. Any other value is the state that follows once the state has run its
   * length, so player states must be 84 or above to index it.
   */
  public static short[] stateMap;
  /**
   * Packed transitions read by lookupCode. Bit 31 flips from one action's group of entries to the
   * next, bits 23-30 of a group's first entry give its entry count, bits 16-22 hold the event, and
   * the low 16 bits hold the result that stepActor splits into next action, action type and
   * side-effect number.
   */
  public static int[] codeTable;
  /**
   * Indexed by action plus the type's offset from typeInfo bits 22-31. The low 16 bits give the
   * animation state for that action and bits 16-23 its default frame count, which pickFrameCount
   * falls back to and event 2 counts down.
   */
  public static int[] animData;
  /**
   * One entry per actor type: bits 0-11 give the start of its group in codeTable, bits 12-21 its
   * start in flagData, and bits 22-31 its offset in animData.
   */
  public static int[] typeInfo;
  /**
   * Event bit sets per type and action. For an action, findEvent reads rows bytes starting at
   * flagStart plus action times rows; bit e%8 of byte e/8 says event e can be raised there.
   */
  public static byte[] flagData;
  /**
   * Length of one tile in position units, copied from init's viewSize. Nearly every speed,
   * distance and box in init is a fraction or multiple of it, and posX / tileSize turns a position
   * into a column.
   */
  public static short tileSize;
  public static short topY;
  public static short centerY;
  public static short tileEnd;
  public static short halfTile;
  public static short yPad;
  /**
   * Flags of the cell at and below the actor after the latest moveActor call. Because they are
   * shared, transition gets the player's values only because updatePlayer runs moveActor just
   * before it.
   */
  public static byte tileHere;
  public static byte tileBelow;
  /**
   * Event chosen for the actor being stepped. stepActor clears it, findEvent overwrites it for
   * each matching event in typeEvents order so the last match in the list wins, and lookupCode
   * then uses it.
   */
  public static byte pendingEvent;
  public static Actor player;
  public static Actor[] enemies;
  public static Actor[] effects;
  public static Actor[] pickups;
  /**
   * Hit-box indices returned by addBox in init; boxesOverlap and getRange treat them as slots in
   * spriteBounds and spritePos.
   */
  public static int rangeNear;
  public static int rangeFar;
  public static int rangeSight;
  public static int rangeMelee;
  public static int rangeChase;
  public static int rangeHit;
  public static int rangeShoot;
  public static int rangeZone;
  public static int rangeStep;
  public static int rangeGuard;
  public static int[] spriteBounds;
  public static int[] spritePos;
  public static byte[] partWidths;
  public static byte[] partHeights;
  public static byte[] partInfo;
  public static int targetRow;
  public static int targetCol;
  /**
   * Bit set of snaps for applyMovement: 0x01 centres x in its tile, 0x02 moves x to the tile's
   * left edge, 0x04 to its right edge less 256, 0x08 to topY plus yPad, 0x10 puts y on the tile's
   * last unit, 0x20 on its first, 0x40 at halfTile. applyMovement clears it after use.
   */
  public static byte moveFlags;
  /**
   * Whole-tile moves queued by exitState and applyState; applyMovement adds offset times tileSize
   * and zeroes them before applying the moveFlags snaps.
   */
  public static int offsetY;
  public static int offsetX;
  /**
   * While paused is set, update does nothing; sendMessageWithArg sets both flags whenever a
   * message is shown.
   */
  public static boolean paused;
  public static boolean pauseRequested;
  /**
   * Y position where the current fall, jump or glide started. transition compares the distance
   * from it with fallRowsA tiles, and applyState state 148 turns it into fall damage.
   */
  public static int fallStartY;
  public static int climbX;
  public static int climbY;
  public static byte initialAmmoA;
  public static byte initialAmmoB;
  public static byte retryCount;
  /**
   * Item used by the GAME_A key in transition: 1 fires from ammoA, 2 uses ammoB, 3 climbs, and 4
   * is set only while gliding, with savedItem holding the item to restore.
   */
  public static byte selectedItem;
  public static byte savedItem;
  public static byte ammoA;
  public static byte ammoB;
  public static boolean climbUnlocked;
  public static boolean canGlide;
  /**
   * Checkpoint written by action 58 and copied into the player by respawn.
   */
  public static int respawnX;
  public static int respawnY;
  /**
   * Set by applyState for states 92, 93, 96, 121, 129-131, 139, 142 and 143; hasLedgeAhead and
   * moveActor scan fewer rows above the player while it is true.
   */
  public static boolean inAir;
  /**
   * Set for the states listed in applyState and after any landing in moveActor; transition turns
   * hit reactions 37 and 38 into hit states only while it holds.
   */
  public static boolean jumpReady;
  /**
   * When false, hitTarget gives the player no push, so the states that clear it keep their
   * position when hit.
   */
  public static boolean knockable;
  /**
   * Signed push stored by hitTarget for the player; getPlayerEvent turns it into velX on the next
   * frame.
   */
  public static int speedCarry;
  /**
   * Cached enemy from findTarget. findTarget returns it again while it stays alive, active and
   * inside the box, so a player attack keeps the same victim across frames.
   */
  public static Actor candidate;
  /**
   * Enemy remembered between transition and applyState; applyState clears it once it has used it.
   */
  public static Actor lastTarget;
  /**
   * True while energy is above half of maxEnergy; update plays a sound on the frame it becomes
   * true.
   */
  public static boolean enraged;
  public static boolean stunned;
  /**
   * Rises by energyGain per enemy that sees the player each frame and falls through player attacks
   * in hitTarget. update keeps it within 0..maxEnergy, and transition kills the player when it
   * reaches maxEnergy.
   */
  public static int energy;
  /**
   * Cleared at the start of each update and counted up by event 16 in findEvent.
   */
  public static byte spottedCount;
  public static int savedX;
  /**
   * Set by action 16. It stays set through the next frame's enemy steps, so event 23 can fire
   * there, and update clears it at the end of that frame.
   */
  public static boolean grabbed;
  public static int runSpeed;
  public static int maxRunSpeed;
  public static int slowSpeed;
  public static int dangerSpeed;
  public static int maxPush;
  public static int accelStep;
  public static int accelSlow;
  public static int pushStep;
  public static int sightDist;
  public static int jumpMin;
  public static int dropDist;
  public static int spawnOffset;
  public static short closeRange;
  public static short bumpSpeed;
  public static short respawnOffset;
  public static short edgeDist;
  public static short edgeOffset;
  public static short dropOffset;
  public static int lookRange;
  public static int slideSpeed;
  public static int walkSpeed;
  public static int runSpeedB;
  public static int creepSpeed;
  public static int explodeRadius;
  public static int collapseRadius;
  public static int bombRadius;
  public static int dartRadius;
  public static short attackRange;
  public static short chargeRange;
  public static int knockRange;
  public static int hitDistance;
  public static int hitDistanceB;
  public static int maxSightSq;
  public static int reactRange;
  public static int spinRange;
  public static int maxDistSq;
  public static int hitPush;
  public static int hitPushZero;
  public static int kickDist;
  public static int bumpForce;
  public static int zeroForce;
  public static int jumpHeight = 2;
  public static int lookAhead = 3;
  /**
   * Rows above the feet scanned for walls and ledges: lookAhead when standing, lookAheadDuck in
   * the air or in states 95, 109 and 110.
   */
  public static int lookAheadDuck = 2;
  public static int footOffset = 1;
  public static int halfDiv = 2;
  public static int climbRange = 7;
  public static int stompRange = 5;
  public static int randomSpread = 16;
  public static int randomBase = 16;
  /**
   * Equal to 32 with the defaults; rollAttackPower yields 16..31, so attackPower / randomTotal
   * stays below 1 and scales the roll speeds in pickFrameCount.
   */
  public static int randomTotal = Actor.randomSpread + Actor.randomBase;
  public static int maxEnergy = 1500;
  public static int energyGain;
  public static int energyLossA;
  public static int energyLossB;
  public static int maxAmmoA = 9;
  public static int maxAmmoB = 9;
  public static int startRetries;
  public static int digDepth;
  public static byte takedownGoal;
  public static int hitDamage;
  public static int hitDamageA;
  public static int hitDamageB;
  public static int hitCostA;
  public static int hitCostB;
  public static int hitCostC;
  public static int hitCostD;
  public static int hitCostE;
  public static int stompDamage;
  public static int pushCost;
  public static int frictionDiv;
  public static int halfDivB;
  public static int cooldownA;
  public static int cooldownB;
  public static int cooldownC;
  public static int bulletSpeed;
  public static int rollSpeedA;
  public static int rollSpeedB;
  public static int rollSpeedC;
  /**
   * Last hint shown; showHint skips an immediate repeat even when shownHints is full.
   */
  public static int lastHint;
  /**
   * Attacker of the last hit on the player, set by hitTarget and cleared by getPlayerEvent after
   * it applies the knockback.
   */
  public static Actor projectileTarget;
  /**
   * Copy of takedownCount taken when a cuff on level 11 counts as a takedown.
   */
  public static int cuffCount;
  public static int takedownCount;
  /**
   * Set by action 54 and cleared when that action opens a gate or when hint values 77 or 78 show
   * their one-time message.
   */
  public static boolean spawning;
  public static boolean restarting;
  public static boolean running;
  /**
   * Fall damage thresholds for applyState state 148: falls of at least 5, 6, 7 and 8 tiles cost 0,
   * 25, 66 and 100 health.
   */
  public static final byte fallDamageA;
  public static final byte fallRowsA;
  public static final byte fallDamageB;
  public static final byte fallRowsB;
  public static final byte fallDamageC;
  public static final byte fallRowsC;
  public static final byte fallDamageD;
  public static final byte fallRowsD;
  /**
   * Random jitter from getPlayerEvent, each strictly between -spinRange and spinRange, added by
   * computeOffsets to the player's draw offset.
   */
  public static int hitOffsetX;
  public static int hitOffsetY;
  public int spriteId;
  public int posX;
  public int posY;
  public short velX;
  public short velY;
  public int leftLimit;
  public int rightLimit;
  public int lastHitX;
  public int age;
  public int frameCount;
  public short state;
  /**
   * Current node of the table machine. 0 means not yet started: stepActor then resets health and
   * raises event 1 instead of moving the actor.
   */
  public byte action;
  public byte type;
  public byte actionTicks;
  /**
   * Shots left before the cooldown ends; action 45 loads it per type and action 44 spends one per
   * shot.
   */
  public byte cooldown;
  /**
   * Highest event queued through queueAction since it was last consumed; findEvent or
   * getPlayerEvent clears it.
   */
  public byte pendingAction;
  public byte health;
  public byte attackPower;
  public boolean facingLeft;
  public byte baseAnim;
  public byte defaultAnim;
  /**
   * Bit mask from lineOfSight: 1, 2 and 4 mark which of the actor's three rows see the player, and
   * 0 means not seen.
   */
  public byte sightRows;
  public boolean attacking;
  /**
   * Ranges 0..2; actions 46-51 raise or lower it, and setAlertEffect and chooseFrame read it.
   */
  public byte alertLevel;
  /**
   * Animation held back by chooseAnim while a 16 or 39 transition plays, or 63 for none;
   * resolveAction type 8 releases it.
   */
  public byte queuedAnim;
  public int stopX;
  public Actor target;
  public short effectState;
  /**
   * Frames since effectState began; updatePlayer ends the effect once it reaches the state's
   * spriteDefs length.
   */
  public int effectTimer;
  /**
   * Draw offsets filled by computeOffsets in the same units as posX.
   */
  public short drawOffsetX;
  public short drawOffsetY;
  public boolean prevFacing;
  public boolean stopped;
  /**
   * Cleared by hitTarget and action 8, set by actions 7, 31 and 46 and by action type 3;
   * findTarget and event 3 skip inactive enemies.
   */
  public boolean active;
  /**
   * Events findEvent tests for each type, in order; since later matches overwrite pendingEvent,
   * the order sets priority. noEvents gives types 5, 6, 9, 10 and 11 nothing to test.
   */
  public static final byte[][] typeEvents;
  public static final byte[] holdEvents;
  public static final byte[] jumpEvents;
  public static final byte[] walkEvents;
  public static final byte[] defaultEvents;
  public static final byte[] noEvents;
  /**
   * Hint numbers already shown, with -2 marking a free slot. resetPlayer resets every slot to -2,
   * so hints can show again after a respawn.
   */
  public static int[] shownHints;
  /**
   * Trigger tiles for the player: updatePlayer scans until the first -1 and runs performAction
   * with the key's value while the player's column and row match mapKeysX and mapKeysY.
   */
  public static byte[] mapKeys;
  public static short[] mapKeysX;
  public static short[] mapKeysY;
  public static byte mapVariant;
  public static byte outsideTile;
  public static short mapWidth;
  public static short mapHeight;
  /**
   * One byte per cell, row-major with mapWidth columns: the low 6 bits are the tile id read by
   * tileAt, and the top 2 bits are the flag read by flagAt and written by setTileFlag.
   */
  public static byte[] tileData;
  /**
   * Next free slot in spriteBounds and spritePos for addBox, or -1 once the arrays are full. Boxes
   * get consecutive slots in registration order.
   */
  public static int nextSlot;

  static {
    // With maxEnergy 1500, the two energy losses below work out to 225 and 375.
    energyGain = 4;
    energyLossA = maxEnergy * 15 / 100;
    energyLossB = maxEnergy * 25 / 100;
    startRetries = 2;
    digDepth = 4;
    takedownGoal = 6;
    hitDamage = 15;
    hitDamageA = 5;
    hitDamageB = 6;
    hitCostA = 2;
    hitCostB = 4;
    hitCostC = 4;
    hitCostD = 4;
    hitCostE = 2;
    stompDamage = 24;
    pushCost = 2;
    frictionDiv = 4;
    halfDivB = 2;
    cooldownA = 6;
    cooldownB = 15;
    cooldownC = 1;
    bulletSpeed = 2;
    rollSpeedA = 60;
    rollSpeedB = 120;
    rollSpeedC = 128;
    savedItem = -1;
    projectileTarget = null;
    takedownCount = 0;
    spawning = true;
    fallDamageA = 0;
    fallRowsA = 5;
    fallDamageB = 25;
    fallRowsB = 6;
    fallDamageC = 66;
    fallRowsC = 7;
    fallDamageD = 100;
    fallRowsD = 8;
    // Arrays shared between types are assigned by reference, so a change to one affects every type
    // that points at it.
    typeEvents = new byte[12][];
    holdEvents = new byte[]{6};
    jumpEvents = new byte[]{6, 2};
    walkEvents = new byte[]{24, 23, 16, 2, 21, 17, 30, 41, 31};
    defaultEvents = new byte[]{24, 23, 16, 25, 14, 26, 27, 28, 34, 2, 17, 18, 20, 30, 41, 31};
    noEvents = new byte[0];
    typeEvents[0] = defaultEvents;
    typeEvents[1] = defaultEvents;
    typeEvents[2] = walkEvents;
    typeEvents[3] = jumpEvents;
    typeEvents[4] = holdEvents;
    typeEvents[5] = noEvents;
    typeEvents[6] = noEvents;
    typeEvents[8] = defaultEvents;
    typeEvents[9] = noEvents;
    typeEvents[10] = noEvents;
    typeEvents[11] = noEvents;
  }

  /**
   * Creates the player, then derives every speed and distance from viewSize. With a tileSize of
   * 2048, runSpeed is 1792, slowSpeed 448, dangerSpeed 896, accelStep 256 and sightDist 14080.
   */
  public static final void init(int maxActors, int tileCount, int viewSize) {
    random = new Random();
    moveFlags = 0;
    offsetY = 0;
    offsetX = 0;
    savedItem = -1;
    enraged = false;
    stunned = false;
    energy = 0;
    spottedCount = 0;
    savedX = 0;
    grabbed = false;
    player = new Actor();
    // resetPlayer runs before tileSize is set; it reads no tile distances, so the order does not
    // matter there.
    resetPlayer();
    tileSize = (short) viewSize;
    tileEnd = (short) (tileSize - 1);
    halfTile = (short) (tileSize / 2);
    centerY = halfTile;
    topY = (short) (centerY - 1);
    yPad = 3;
    // Retries start at startRetries (2) and are spent in update each time the player is not
    // running.
    retryCount = (byte) startRetries;
    runSpeed = tileSize * 7 / 8;
    maxRunSpeed = runSpeed;
    slowSpeed = runSpeed / 4;
    dangerSpeed = runSpeed / 2;
    maxPush = runSpeed;
    accelStep = tileSize / 8;
    // Always 1 for a nonzero tileSize, giving glide states 129 and 130 their slow fall rate in
    // moveActor.
    accelSlow = tileSize / tileSize;
    pushStep = tileSize / 8;
    sightDist = tileSize * 55 / 8;
    jumpMin = tileSize / 4;
    dropDist = tileSize * 2 + 1;
    spawnOffset = 0;
    bumpSpeed = (short) (tileSize / 2);
    respawnOffset = (short) (tileSize * 3 / 2);
    edgeDist = (short) (tileSize * 1);
    edgeOffset = (short) (tileSize * 3 / 2);
    dropOffset = (short) (tileSize * 3 / 4);
    lookRange = tileSize / 8;
    slideSpeed = tileSize / 2;
    walkSpeed = tileSize / 4;
    runSpeedB = tileSize / 8;
    creepSpeed = tileSize / 16;
    explodeRadius = tileSize * 25 / 4;
    collapseRadius = tileSize * 25 / 4;
    bombRadius = tileSize * 25 / 4;
    dartRadius = tileSize * 25 / 4;
    attackRange = (short) (tileSize * 2);
    chargeRange = tileSize;
    closeRange = 1;
    maxSightSq = 100;
    reactRange = tileSize * 2;
    spinRange = tileSize * 3 / 8;
    // Two tiles squared, compared with squared horizontal distances in findEvent event 34.
    maxDistSq = tileSize * 2 * (tileSize * 2);
    hitPush = tileSize / 4;
    hitPushZero = 0;
    kickDist = tileSize / 8;
    bumpForce = tileSize;
    zeroForce = 0;
    knockRange = tileSize;
    hitDistance = tileSize;
    hitDistanceB = tileSize / 4;
    // enemies is sized by maxActors; effects and pickups have fixed sizes of 3 and 5.
    enemies = new Actor[maxActors];
    effects = new Actor[3];
    pickups = new Actor[5];
    // addBox hands out slots in call order, so these indices depend on the call order and on
    // nextSlot's value before init. The two boxes whose index is not stored still take slots.
    rangeSight = addBox(tileSize * 2, tileSize * 3, tileSize / 2, tileSize * 2);
    rangeMelee = addBox(tileSize, tileSize, 0, 0);
    rangeChase = addBox(tileSize * 2, tileSize * 3 / 2, 0, tileSize / 2);
    rangeNear = addBox(tileSize, tileSize * 3, tileSize / 2, tileSize * 5 / 2);
    rangeFar = addBox(tileSize * 5 / 2, tileSize, 0, tileSize * 2);
    rangeHit = addBox(tileSize * 6, tileSize * 3, 0, tileSize * 2);
    addBox(tileSize * 1, tileSize * 2, tileSize * 2, tileSize * 3);
    addBox(tileSize * 1, tileSize * 2, -(tileSize * 2), tileSize * 3);
    rangeShoot = addBox(tileSize * 5, tileSize * 2, 0, tileSize);
    rangeZone = addBox(tileSize * 2, tileSize * 2, tileSize, tileSize * 3);
    // A box one tile wide and 2 units tall, used through getRange for type 10 projectiles.
    rangeStep = addBox(tileSize, 2, tileSize / 2, 1);
    rangeGuard = addBox(tileSize, tileSize, tileSize / 2, tileSize);
  }

  /**
   * Returns the player to state 94 with health 100: type is set to 9 before resetHealth, which
   * picks health by type. clearActor leaves the position at -1 for respawn to fill in.
   */
  public static final void resetPlayer() {
    player.clearActor();
    player.state = 94;
    player.action = -2;
    player.stopped = false;
    player.type = 9;
    player.resetHealth();
    player.spriteId = -1;
    energy = 0;
    pauseRequested = false;
    lastHint = -1;
    if (shownHints != null) {
      for (int i = 0; i < shownHints.length; i++) {
        shownHints[i] = -2;
      }
    }
    // Ammo returns to the level's starting values, so ammo gained before a respawn is lost.
    ammoB = initialAmmoB;
    ammoA = initialAmmoA;
  }

  /**
   * One frame. input is a Canvas key code or 0, and now is passed on to transition. Order: rage
   * check, player, nearby enemies, nearby pickups, energy bookkeeping, then projectiles.
   */
  public static final void update(int input, long now) {
    if (!paused) {
      if (!running) {
        // Post-decrement: with retryCount 2 the first two deaths respawn (2 to 1, 1 to 0) and the
        // third shows game over, leaving retryCount at -1.
        if (retryCount-- > 0) {
          respawn(false);
        }
         else {
          GameEngine.showGameOver();
        }
        GameEngine.dirty = true;
        return;
      }
      spottedCount = 0;
      boolean wasGrabbed = grabbed;
      boolean wasEnraged = enraged;
      // Integer percentage: energy 764 gives 76400 / 1500 = 50, not enraged; 765 gives 51,
      // enraged.
      if (energy * 100 / maxEnergy > 50) {
        enraged = true;
      }
       else {
        enraged = false;
      }
      if (!wasEnraged && enraged) {
        GameEngine.playSound((byte) 8);
      }
      // The player moves first, so enemy events this frame see its new position and state.
      updatePlayer(input, now);
      for (int i = 0; i < enemies.length; i++) {
        Actor a;
        // Only actors near the view are stepped; the rest keep their state unchanged until they
        // come close.
        if (enemies[i] != null && GameEngine.isNearView((a = enemies[i]).posX, a.posY)) {
          stepActor(enemies, i);
        }
      }
      for (int i = 0; i < pickups.length; i++) {
        Actor a;
        if (pickups[i] != null && GameEngine.isNearView((a = pickups[i]).posX, a.posY)) {
          stepActor(pickups, i);
        }
      }
      // A grab set during this frame survives to the next; one that was already set at the start
      // of the frame is cleared now.
      if (wasGrabbed == grabbed && grabbed) {
        grabbed = false;
      }
      // Each enemy that saw the player adds energyGain: two watchers add 8 per frame.
      if (spottedCount > 0) {
        energy += spottedCount * energyGain;
      }
      if (energy > maxEnergy) {
        energy = maxEnergy;
      }
      // A dead player's energy is zeroed, as is any negative value.
      if (player.health <= 0 || energy < 0) {
        energy = 0;
      }
      for (int i = 0; i < effects.length; i++) {
        Actor a;
        if (effects[i] != null && GameEngine.isNearView((a = effects[i]).posX, a.posY)) {
          updateShot(effects, i);
        }
      }
    }
  }

  /**
   * Moves one projectile. The tile checks use the position from before this frame's move, because
   * posX is advanced only at the end.
   */
  private static void updateShot(Actor[] list, int i) {
    Actor a = list[i];
    a.age++;
    int row = a.posY / tileSize;
    int col = a.posX / tileSize;
    byte tileCode = flagAt(row, col);
    byte nextTile;
    if (a.facingLeft) {
      nextTile = flagAt(row, col - 1);
    }
     else {
      nextTile = flagAt(row, col + 1);
    }
    // Off screen the projectile is dropped at once.
    if (GameEngine.isOnScreen(a.posX, a.posY, 0)) {
      if (a.state == 81) {
        a.velX = 0;
        a.velY = 0;
        // Bits 16-23 of spriteDefs give the state's length in frames.
        if (a.age >= (GameEngine.spriteDefs[a.state] & 0xFF0000) >>> 16) {
          list[i] = null;
          return;
        }
      }
       else {
        // Inside a solid cell, enemies within dartRadius get event 29 queued and the slot is
        // freed.
        if (tileCode == 1) {
          burstAt(a.posX, a.posY, dartRadius, (byte) 29);
          a.state = 81;
          a.facingLeft = !a.facingLeft;
          a.age = 0;
          a.velX = 0;
          a.velY = 0;
          if (a.facingLeft) {
            a.posX += tileSize;
          }
           else {
            a.posX -= tileSize;
          }
          list[i] = null;
          return;
        }
        // With a solid cell next, speed is cut to one unit under a tile, so the next move cannot
        // pass the wall column.
        if (nextTile == 1) {
          if (a.facingLeft) {
            a.velX = (short) -(tileSize - 1);
          }
           else {
            a.velX = (short) (tileSize - 1);
          }
        }
      }
      Actor target;
      // Mode 3 uses the projectile's own box (rangeStep for type 10). A hit from behind on a
      // target not in action 9 is kind 3 with hitCostC damage; otherwise it is kind 2 with
      // hitCostE. Either way the projectile is removed.
      if ((target = findTarget(a, 3)) != null) {
        if (a.facingLeft == target.facingLeft && target.action != 9) {
          hitTarget(a, target, (byte) 3, hitCostC, kickDist);
        }
         else {
          hitTarget(a, target, (byte) 2, hitCostE, kickDist);
        }
        list[i] = null;
      }
    }
     else {
      list[i] = null;
    }
    a.posX += a.velX;
  }

  /**
   * One table-machine step for a pooled actor: move and pick an event, look up the code, resolve
   * the next action, run the side effect, then on an action change load the new animation,
   * attacking flag, velocity and frame budget.
   */
  private static void stepActor(Actor[] list, int i) {
    Actor sprite = list[i];
    pendingEvent = 0;
    if (sprite.action == 0) {
      sprite.resetHealth();
      pendingEvent = 1;
    }
     else {
      if (sprite.health <= 0) {
        sprite.alertLevel = 0;
        setAlertEffect(sprite);
      }
      byte collision = moveActor(sprite);
      findEvent(sprite, collision);
    }
    // the age is written back only after the action has been resolved
    int age = sprite.age;
    age++;
    int code;
    // Code layout: bits 10-15 next action, 6-9 action type, 0-5 side-effect number plus 1. Code
    // 0x1483 gives next action 5, action type 2 and side effect 2.
    byte nextAction = (byte) ((code = lookupCode(sprite.type, sprite.action, pendingEvent)) >> 10 & 0x3F);
    int actionType = code >> 6 & 0x0F;
    // A zero low field gives index -1, which performAction ignores.
    int index = (code & 0x3F) - 1;
    byte action;
    // Action type 4 keeps the current action; the code's next action is not used.
    if (actionType != 4) {
      action = resolveAction(sprite, nextAction, actionType);
    }
     else {
      action = sprite.action;
    }
    // 63 asks chooseFrame to pick the animation from the alert level.
    if (action == 63) {
      action = chooseFrame(sprite);
    }
    // The side effect runs every step, before any change of action, so it sees the old action.
    performAction(sprite, index);
    if (action != sprite.action) {
      sprite.action = action;
      sprite.actionTicks = 0;
      // The new action's animData entry gives the animation state in its low 16 bits.
      int atOffset = typeInfo[sprite.type] >> 22 & 0x3FF;
      sprite.state = (short) (animData[sprite.action + atOffset] & 0xFFFF);
      switch (sprite.type) {
        // Sight-based types mark actions 2, 8, 35, 41 and 44 as attacking; moveActor then divides
        // velX by frictionDiv on each frame without a collision.
        case 0, 1, 2, 8 -> {
            switch (sprite.action) {
              case 2, 8, 35, 41, 44 -> {
                  sprite.attacking = true;
                }
              default -> {
                  sprite.attacking = false;
                }
            }
          }
        default -> {
            sprite.attacking = false;
          }
      }
      // Event 7 is raised by moveActor while falling; skipping setVelocity keeps the fall speed
      // that setVelocity would otherwise zero.
      if (pendingEvent != 7) {
        setVelocity(sprite);
      }
      age = 0;
      sprite.frameCount = pickFrameCount(sprite, action);
    }
    sprite.age = age;
    sprite.prevFacing = sprite.facingLeft;
  }

  /**
   * Frame budget for an action, counted down by event 2. attackPower is 16..31, so for action 1 of
   * type 0 attackPower * 120 / 32 ranges 60..116; attackPower 24 gives 90, or 45 for type 8 using
   * rollSpeedA.
   */
  private static byte pickFrameCount(Actor a, byte action) {
    if (a.type == 2) {
      if (action == 1) {
        return 0;
      }
      if (action == 38) {
        return (byte) (a.attackPower * rollSpeedC / randomTotal);
      }
    }
    switch (a.type) {
      case 0, 1, 2, 8 -> {
          switch (action) {
            case 1 -> {
                return (byte) (a.attackPower * (a.type == 8 ? rollSpeedA : rollSpeedB) / randomTotal);
              }
            case 3, 6, 14, 33, 43 -> {
                // Higher alert shortens these actions: attackPower 24 gives 24, 18 and 12 for
                // alert levels 0, 1 and 2.
                return switch (a.alertLevel) {
                  case 0 ->
                    a.attackPower;
                  case 1 ->
                    (byte) (a.attackPower * 3 / 4);
                  case 2 ->
                    (byte) (a.attackPower / 2);
                  default ->
                    (byte) (a.attackPower * (a.type == 8 ? rollSpeedA : rollSpeedB) / randomTotal);
                };
              }
            case 24 -> {
                return (byte) (a.attackPower / 2);
              }
            default -> {
              }
          }
        }
      case 3 -> {
          if (action == 6) {
            // Type 3 in action 6 gets a fixed 100 frames.
            return 100;
          }
        }
      default -> {
        }
    }
    // Otherwise the default count from animData bits 16-23.
    return (byte) (animData[action + (typeInfo[a.type] >> 22 & 0x3FF)] >> 16 & 0xFF);
  }

  /**
   * Player frame: run the effect timer, move, derive the event, fire map keys, then ask transition
   * for a state. On a change the old state's exit runs before the new state is stored and applied,
   * and applyMovement last consumes the tile offsets and snaps that both may set.
   */
  private static void updatePlayer(int input, long now) {
    player.age++;
    if (player.effectState != 0) {
      player.effectTimer++;
      // effectState is a spriteDefs index; the effect clears after its length in frames.
      if (player.effectTimer >= (GameEngine.spriteDefs[player.effectState] & 0xFF0000) >>> 16) {
        player.effectTimer = 0;
        player.effectState = 0;
      }
    }
    byte playerAction = getPlayerEvent(moveActor(player));
    short col = (short) (player.posX / tileSize);
    short row = (short) (player.posY / tileSize);
    short state = player.state;
    // Event 15 means no timed end and no collision this frame.
    if (playerAction == 15) {
      GameEngine.releaseKey();
    }
    byte foundAction;
    int k = 0;
    while (true) {
      // Linear search: the first key matching the player's tile wins, and a -1 entry ends the list
      // early. The key fires again on every frame the player stays on its tile.
      if (k >= mapKeys.length || mapKeys[k] == -1) {
        foundAction = -1;
        break;
      }
      if (mapKeysX[k] == col && mapKeysY[k] == row) {
        foundAction = mapKeys[k];
        break;
      }
      k++;
    }
    if (foundAction != -1) {
      performAction(player, foundAction);
    }
    short newState;
    if ((newState = transition(playerAction, state, input, now)) != state) {
      exitState(state);
      player.state = newState;
      player.age = 0;
      applyState(newState);
      applyMovement();
    }
  }

  /**
   * True only in states 95, 109 and 110.
   */
  private static boolean isOnLadder() {
    if (player.state != 95 && player.state != 109 && player.state != 110) {
      return false;
    }
    return true;
  }

  /**
   * Reads the row two above the player's row in that column. Off-map cells count as solid, so in
   * the top two rows of the map it always reports true.
   */
  private static boolean hasFloorAt(int col) {
    if (flagAt(player.posY / tileSize - 2, col) == 1) {
      return true;
    }
    return false;
  }

  /**
   * restarting is set only while enemies and the player are reset. The position is written after
   * resetPlayer because clearActor sets it to -1.
   */
  public static final void respawn(boolean resetEnemies) {
    restarting = true;
    energy = 0;
    if (resetEnemies) {
      for (int i = 0; i < enemies.length; i++) {
        if (enemies[i] != null) {
          // Action 31 restores health, alert level 0 and the default animation and clears the
          // target.
          performAction(enemies[i], 31);
        }
      }
    }
    resetPlayer();
    restarting = false;
    player.posX = respawnX;
    player.posY = respawnY;
    running = true;
  }

  /**
   * Returns the next player state from the event (from getPlayerEvent), the current state and the
   * key. Rules run in priority order: the special 134/135 moves, energy death, the end of state
   * 106, event-driven outcomes, timed endings, death, then key input; the first rule that applies
   * returns.
   */
  private static short transition(byte playerAction, short state, int input, long now) {
    // These two rules run before any tile reads or death checks.
    if (playerAction == 15 && (state == 135 && (input == Canvas.LEFT || input == Canvas.RIGHT))) {
      return 134;
    }
    if (playerAction == 15 && input == Canvas.DOWN && state == 134) {
      int row = player.posY / tileSize;
      int col = player.posX / tileSize;
      // On a flag-2 cell, DOWN in state 134 goes to 136 unless solid lies below, in which case it
      // gives 150.
      if (flagAt(row, col) == 2) {
        if (flagAt(row + 1, col) != 1) {
          return 136;
        }
        return 150;
      }
    }
    int row = player.posY / tileSize;
    int col = player.posX / tileSize;
    // Neighbour flags: front is the column the player faces, belowBack is under the column behind,
    // and farAheadAbove and farAheadAbove2 are three and four rows up in front.
    byte tileCode = flagAt(row, col);
    int frontCol = player.facingLeft ? col - 1 : col + 1;
    byte front = flagAt(row, frontCol);
    byte below = flagAt(row + 1, col);
    byte belowFront = flagAt(row + 1, frontCol);
    byte belowBack = flagAt(row + 1, player.facingLeft ? col + 1 : col - 1);
    byte highAbove = flagAt(row - 2, col);
    byte farBelow = flagAt(row + 2, col);
    byte farAheadAbove = flagAt(row - 3, frontCol);
    byte farAheadAbove2 = flagAt(row - 4, frontCol);
    // energy / maxEnergy is 1 only from 1500 up, and update caps energy at maxEnergy, so this
    // fires exactly when energy is full.
    if (energy / maxEnergy == 1) {
      killPlayer();
      return state;
    }
    // State 106 ends in 119 when the cell two rows up is open and the last moveActor saw flag 2
    // below.
    if (state == 106 && highAbove == 0 && tileBelow == 2) {
      GameEngine.dirty = true;
      return 119;
    }
    // lastTarget is refreshed on every call; applyState for states 84, 90, 92, 121 and 139 reads
    // it.
    lastTarget = findTarget(player, 0);
    // Cases that break eventCheck skip ahead to the timed and input rules. Cases that finish the
    // first switch without returning reach the second switch, which handles a few air and glide
    // states and then returns the current state.
    eventCheck:
    {
      switch (playerAction) {
        case 7 -> {
            // Event 7 is falling. A ledge ahead catches the falling player unless dead, in state
            // 122, or already sightDist or more below fallStartY.
            if (state != 122 && hasLedgeAhead() && player.health > 0 && player.posY - fallStartY < sightDist) {
              return 111;
            }
            if (input == Canvas.FIRE) {
              // A horizontal speed of at most jumpMin (512 with tileSize 2048) picks 121; a faster
              // one picks 92.
              if (player.velX * player.velX <= jumpMin * jumpMin) {
                return 121;
              }
              return 92;
            }
            if (player.velY >= 0) {
              // Gliding starts on UP in state 96 when the next two rows below are not solid and
              // canGlide is set; item 4 takes the item slot and the old item is saved for
              // endGlide.
              if (input == Canvas.UP && below != 1 && farBelow != 1 && player.state == 96 && canGlide) {
                savedItem = selectedItem;
                fallStartY = player.posY;
                selectedItem = 4;
                GameEngine.hudDirty = true;
                return 129;
              }
              return 96;
            }
            break eventCheck;
          }
        case 9, 11 -> {
            if (playerAction == 9 && state == 99) {
              GameEngine.dirty = true;
            }
            switch (state) {
              case 92, 93, 96, 121, 139 -> {
                  // Landing more than fallRowsA tiles from fallStartY (over 10240 units with
                  // tileSize 2048) gives 148, which deals fall damage; a shorter drop gives 140.
                  if (Math.abs(player.posY - fallStartY) > fallRowsA * tileSize) {
                    return 148;
                  }
                  return 140;
                }
              case 129, 130 -> {
                  // handled by the glide checks below
                }
              case 131 -> {
                  return 140;
                }
              default -> {
                  return 94;
                }
            }
          }
        case 10 -> {
            // handled by the glide checks below
          }
        case 12 -> {
            if (front == 0) {
              return 112;
            }
            return 94;
          }
        // Hit reactions 37 and 38 become a state only while jumpReady; in states 95, 109 or 110
        // they map to 114 and 115, elsewhere to 113 and 116.
        case 37, 38 -> {
            if (jumpReady) {
              if (isOnLadder()) {
                if (playerAction == 37) {
                  return 114;
                }
                return 115;
              }
              if (playerAction == 37) {
                return 113;
              }
              return 116;
            }
            break eventCheck;
          }
        // Any other event during a glide restarts the fall height; an enemy in the player's box
        // that is not type 2 ends the glide in 121, and solid below ends it in 131.
        default -> {
            if (state == 129 || state == 130) {
              fallStartY = player.posY;
              if (lastTarget != null && lastTarget.type != 2) {
                return 121;
              }
              if (below == 1 || below == 1 && front == 2 || front == 1 && below == 2) {
                return 131;
              }
            }
            break eventCheck;
          }
      }
      switch (state) {
        case 96, 142, 143 -> {
            // In 96, 142 or 143 an open cell one row up in front sets the target cell and gives
            // 102.
            if (flagAt(row - 1, frontCol) == 0) {
              targetCol = frontCol;
              targetRow = row;
              return 102;
            }
          }
        case 129, 130 -> {
            if (hasLedgeAhead()) {
              return 111;
            }
            // Each glide frame not caught above hits the player with itself: pushCost (2) health
            // and a queued reaction 37, since attacker and target face the same way; the glide
            // speed is then restored.
            hitTarget(player, player, (byte) 8, pushCost, -reactRange);
            player.velX = GameEngine.toPixels(player.facingLeft ? (short) -640 : (short) 640);
            if (below == 1 || below == 2) {
              return 140;
            }
          }
        default -> {
          }
      }
      return state;
    }
    // Action 2 means the timed state has run its spriteDefs length. stateMap, indexed from state
    // 84, names the follow-up state, or -1 for none.
    if (playerAction == 2) {
      short next;
      if ((next = stateMap[state - 84]) != -1 && next != 94) {
        return next;
      }
      // 94 is split by hasFloorAt into 95 or 94.
      if (next == 94) {
        if (hasFloorAt(player.posX / tileSize)) {
          return 95;
        }
        return 94;
      }
    }
    // Death overrides all input; state 122 itself is left alone.
    if (player.health <= 0 && state != 122) {
      return 122;
    }
    // Keys count only when the frame had no timed end or collision, or during states 129 and 96.
    if (playerAction == 15 || state == 129 || state == 96) {
      System.currentTimeMillis();
      switch (input) {
        // With no key, states 99, 106, 109, 135, 136 and 153 settle into a fixed follow-up state.
        case 0 -> {
            switch (state) {
              case 99, 106 -> {
                  return 103;
                }
              case 109 -> {
                  return 95;
                }
              case 135, 136 -> {
                  return 134;
                }
              case 153 -> {
                  return 94;
                }
              default -> {
                }
            }
          }
        case Canvas.UP -> {
            switch (state) {
              // UP in state 94 measures the climb height with scanGapAhead, first in the player's
              // column, then in the one in front. With bottomRow 10 and topRow 6, solid first met
              // at row 8 under an open row 7 gives height 3 and state 100; height 4 takes the
              // default branch to 145.
              case 94 -> {
                  if (tileCode != 2 && front != 2) {
                    byte height;
                    if ((height = scanGapAhead((byte) 1, player.posX / tileSize)) == -1) {
                      height = scanGapAhead((byte) 1, player.posX / tileSize + (player.facingLeft ? -1 : 1));
                    }
                    switch (height) {
                      case -1 -> {
                          return 141;
                        }
                      case 1 -> {
                          return 102;
                        }
                      case 2 -> {
                          return 101;
                        }
                      case 3 -> {
                          return 100;
                        }
                      default -> {
                          fallStartY = player.posY;
                          return 145;
                        }
                    }
                  }
                  // A flag-2 cell here or in front gives 150 instead.
                  return 150;
                }
              case 95 -> {
                  if (hasFloorAt(player.posX / tileSize)) {
                    GameEngine.dirty = true;
                    return 95;
                  }
                  GameEngine.dirty = true;
                  return 94;
                }
              case 98 -> {
                  // 98 goes to 105 only when three and four rows up in front are both open.
                  if (farAheadAbove == 0 && farAheadAbove2 == 0) {
                    return 105;
                  }
                  return 98;
                }
              case 103 -> {
                  return 106;
                }
              case 106 -> {
                  if (tileCode != 2) {
                    GameEngine.dirty = true;
                    return 94;
                  }
                }
              case 133 -> {
                  return 135;
                }
              case 134, 135 -> {
                  // 134 and 135 keep climbing while the player is more than lookAhead + 1 (4)
                  // tiles below climbY from canClimbUp; with tileSize 2048 that is 8192 units.
                  if (player.posY > climbY + (lookAhead + 1) * tileSize) {
                    return 135;
                  }
                  return 134;
                }
              default -> {
                }
            }
          }
        case Canvas.LEFT, Canvas.RIGHT -> {
            // towards is true when the key points the way the player already faces.
            boolean towards = player.facingLeft && input == Canvas.LEFT || !player.facingLeft && input == Canvas.RIGHT;
            boolean checkMove = false;
            switch (state) {
              case 94, 133 -> {
                  checkMove = true;
                }
              case 95, 109 -> {
                  // Moving toward a solid front keeps 95. With an open cell below in front, a drop
                  // of 1 to 3 rows gives 144, no ground found (-1) falls through to the walk
                  // choice, and any other drop gives 104.
                  if (towards && front == 1) {
                    return 95;
                  }
                  if (belowFront == 0) {
                    switch (scanGroundAhead((short) sightDist, player.facingLeft)) {
                      case -1 -> {
                        }
                      case 1, 2, 3 -> {
                          return 144;
                        }
                      default -> {
                          return 104;
                        }
                    }
                  }
                  if (towards) {
                    return 109;
                  }
                  return 110;
                }
              // Here the key only turns the player; the state stays.
              case 99, 103, 106 -> {
                  if (!towards) {
                    player.facingLeft = !player.facingLeft;
                  }
                }
              case 129 -> {
                  GameEngine.dirty = true;
                  if (!towards) {
                    return 130;
                  }
                }
              // 134 turns on the away key and, when not moving vertically, starts 117 on the
              // towards key.
              case 134 -> {
                  GameEngine.dirty = true;
                  if (!towards) {
                    player.facingLeft = !player.facingLeft;
                  }
                   else if (player.velY == 0) {
                    return 117;
                  }
                }
              // In 153 a key press restores the run speed when not attacking, or clears the
              // attacking flag instead, and then the shared move rules run.
              case 153 -> {
                  if (!player.attacking) {
                    player.velX = GameEngine.toPixels(player.facingLeft ? (short) -960 : (short) 960);
                  }
                   else {
                    player.attacking = false;
                  }
                  checkMove = true;
                }
              default -> {
                }
            }
            // Shared move rules: the away key gives 137; ground at the next x with no wall there
            // gives 109; an open front either steps off a ledge from 94 (144) or runs (153); a
            // solid or flag-3 front keeps 94.
            if (checkMove) {
              if (!towards) {
                return 137;
              }
              if (hasFloorAt((player.posX + player.velX) / tileSize) && flagAt(player.posY / tileSize, (player.posX + player.velX) / tileSize) != 1) {
                return 109;
              }
              if (front != 1 && front != 3) {
                if (state == 94 && belowFront == 0) {
                  targetCol = player.facingLeft ? col - 1 : col + 1;
                  return 144;
                }
                return 153;
              }
              return 94;
            }
          }
        case Canvas.DOWN -> {
            switch (state) {
              case 94, 133 -> {
                  GameEngine.dirty = true;
                  return 95;
                }
              case 95 -> {
                  // DOWN in 95 cuffs a nearby foe first; findFoeToCuff stores it in player.target
                  // for exitState 155.
                  if (findFoeToCuff()) {
                    return 155;
                  }
                  // Without flag 2 below, an open cell below in front or behind is measured as in
                  // the LEFT/RIGHT rules; a flag-2 cell below or below in front gives 149.
                  if (below != 2 && belowFront != 2) {
                    if (belowFront == 0) {
                      switch (scanGroundAhead((short) sightDist, player.facingLeft)) {
                        case -1 -> {
                            return state;
                          }
                        case 1, 2, 3 -> {
                            return 144;
                          }
                        default -> {
                            return 104;
                          }
                      }
                    }
                    // Behind the player the drop is measured the same way, a deeper drop ending in
                    // 97.
                    if (belowBack == 0) {
                      switch (scanGroundAhead((short) sightDist, !player.facingLeft)) {
                        case -1 -> {
                          }
                        case 1, 2, 3 -> {
                            return 144;
                          }
                        default -> {
                            return 97;
                          }
                      }
                    }
                    return state;
                  }
                  return 149;
                }
              case 98 -> {
                  GameEngine.dirty = true;
                  return 120;
                }
              case 99 -> {
                  if (tileCode != 2) {
                    return 94;
                  }
                }
              case 103 -> {
                  return 99;
                }
              case 134, 136 -> {
                  // Below not solid continues in 136; solid below ends in 96.
                  if (below != 1) {
                    return 136;
                  }
                  return 96;
                }
              case 153 -> {
                  return 95;
                }
              default -> {
                }
            }
          }
        case Canvas.FIRE, Canvas.KEY_NUM5 -> {
            switch (state) {
              case 94, 133, 153 -> {
                  GameEngine.dirty = true;
                  // Attack: mode 1 searches rangeSight. A target facing the same way as the
                  // player, or in action 9, gives 90; anything else, including no target, gives
                  // 84.
                  candidate = findTarget(player, 1);
                  if (candidate != null) {
                    lastTarget = candidate;
                    if (candidate.facingLeft == player.facingLeft || candidate.action == 9) {
                      return 90;
                    }
                  }
                  return 84;
                }
              case 95 -> {
                  if (hasFloorAt(player.posX / tileSize)) {
                    GameEngine.dirty = true;
                    return 95;
                  }
                  GameEngine.dirty = true;
                  return 94;
                }
              case 99, 106 -> {
                  return 103;
                }
              default -> {
                }
            }
          }
        // GAME_A uses selectedItem. Item 1 needs ammo and an open cell two rows up in front, item
        // 2 needs ammoB, item 3 needs canClimbUp. In 94, 133 and 153 a failed check only marks the
        // screen dirty and keeps the state.
        case Canvas.GAME_A -> {
            switch (state) {
              case 94, 133, 153 -> {
                  GameEngine.hudDirty = true;
                  switch (selectedItem) {
                    case 1 -> {
                        int aimCol;
                        if (player.facingLeft) {
                          aimCol = player.posX / tileSize - 1;
                        }
                         else {
                          aimCol = player.posX / tileSize + 1;
                        }
                        if (flagAt(player.posY / tileSize - 2, aimCol) != 1) {
                          if (ammoA > 0) {
                            GameEngine.dirty = true;
                            GameEngine.playSound((byte) 10);
                            return 86;
                          }
                          GameEngine.dirty = true;
                        }
                      }
                    case 2 -> {
                        if (ammoB > 0) {
                          return 127;
                        }
                        GameEngine.dirty = true;
                      }
                    case 3 -> {
                        if (canClimbUp()) {
                          return 132;
                        }
                      }
                    default -> {
                      }
                  }
                }
              // In state 95 the same items give 88 and 128, and a failed check returns 94.
              case 95 -> {
                  if (hasFloorAt(player.posX / tileSize)) {
                    GameEngine.dirty = true;
                    return 95;
                  }
                  GameEngine.dirty = true;
                  GameEngine.hudDirty = true;
                  switch (selectedItem) {
                    case 1 -> {
                        int aimCol;
                        if (player.facingLeft) {
                          aimCol = player.posX / tileSize - 1;
                        }
                         else {
                          aimCol = player.posX / tileSize + 1;
                        }
                        if (flagAt(player.posY / tileSize - 2, aimCol) != 1) {
                          if (ammoA > 0) {
                            GameEngine.dirty = true;
                            GameEngine.playSound((byte) 10);
                            return 88;
                          }
                          GameEngine.dirty = true;
                        }
                      }
                    case 2 -> {
                        if (ammoB > 0) {
                          return 128;
                        }
                        GameEngine.dirty = true;
                      }
                    case 3 -> {
                        if (canClimbUp()) {
                          return 132;
                        }
                      }
                    default -> {
                      }
                  }
                  return 94;
                }
              case 99, 106 -> {
                  return 103;
                }
              default -> {
                }
            }
          }
        default -> {
          }
      }
    }
    return state;
  }

  /**
   * Picks the first enemy of type 0, 1 or 8 in action 1, on the player's exact y and within
   * attackRange (two tiles) horizontally.
   */
  private static boolean findFoeToCuff() {
    for (int i = 0; i < enemies.length; i++) {
      Actor enemy;
      if (enemies[i] != null && ((enemy = enemies[i]).type == 1 || enemy.type == 0 || enemy.type == 8) && enemy.action == 1
          && enemy.posY == player.posY && (player.posX - enemy.posX) * (player.posX - enemy.posX) <= attackRange * attackRange) {
        player.target = enemy;
        return true;
      }
    }
    return false;
  }

  /**
   * a.target must be non-null. A target of type 0, 1 or 8 in action 23, on the same y and within
   * attackRange, gets event 33 queued.
   */
  private static void releaseItem(Actor a) {
    Actor target = a.target;
    if ((target.type == 1 || target.type == 0 || target.type == 8) && target.action == 23 && target.posY == a.posY
        && (a.posX - target.posX) * (a.posX - target.posX) <= attackRange * attackRange) {
      target.queueAction((byte) 33);
    }
  }

  /**
   * Leaving-state effects, run while player.state still holds the old state. front is the cell
   * ahead on the player's row.
   */
  private static void exitState(short state) {
    player.stopped = false;
    int col = player.posX / tileSize;
    byte front = flagAt(player.posY / tileSize, player.facingLeft ? col - 1 : col + 1);
    switch (state) {
      case 86, 88 -> {
          // The dart spawns when the firing state is left, whatever the next state.
          fireDart();
        }
      case 97, 104 -> {
          // Moves one column against the facing direction and jumpHeight + 1 (3) rows down,
          // snapped to the left tile edge when facing left or the right edge otherwise, and onto
          // the tile's last row unit.
          if (player.facingLeft) {
            offsetX = 1;
            moveFlags |= 2;
          }
           else {
            offsetX = -1;
            moveFlags |= 4;
          }
          offsetY = jumpHeight + 1;
          moveFlags |= 0x10;
          GameEngine.dirty = true;
        }
      case 113, 114, 115, 116 -> {
          player.velX = 0;
        }
      case 123, 125 -> {
          GameEngine.shakeX = 1;
          GameEngine.shakeY = -1;
        }
      case 124, 126 -> {
          GameEngine.shakeX = 0;
          GameEngine.shakeY = 0;
        }
      case 127, 128 -> {
          GameEngine.playSound((byte) 9);
          GameEngine.dirty = true;
        }
      case 149 -> {
          offsetY = 2;
          moveFlags |= 0x10;
        }
      case 153 -> {
          if (front == 3 || front == 1) {
            moveFlags |= 1;
          }
        }
      case 155 -> {
          // Queues event 32 once for a target still in action 1. On level 11 a type 8 target also
          // counts as a takedown and runs action 54 to open matching gates.
          if (player.target != null && player.target.action == 1 && player.target.pendingAction != 32) {
            player.target.queueAction((byte) 32);
            if (player.target.type == 8 && GameEngine.level == 11) {
              takedownCount++;
              cuffCount = takedownCount;
              performAction(pickups[0], 54);
            }
          }
          player.target = null;
        }
      default -> {
        }
    }
  }

  /**
   * Entry effects for a new state. attacking, jumpReady, knockable and inAir are reset first and
   * then set per state, so they reflect only the current state.
   */
  private static void applyState(short state) {
    int row = player.posY / tileSize;
    int col = player.posX / tileSize;
    int frontCol = player.facingLeft ? col - 1 : col + 1;
    boolean wasInAir = inAir;
    player.attacking = false;
    jumpReady = false;
    knockable = true;
    inAir = false;
    switch (state) {
      case 113, 114, 115, 116, 148 -> {
          player.attacking = true;
        }
      default -> {
        }
    }
    switch (state) {
      case 92, 93, 96, 129, 130, 131, 142, 143 -> {
          if (state == 130) {
            player.velX = 0;
          }
          inAir = true;
        }
      case 121 -> {
          inAir = true;
          player.velY = GameEngine.toPixels((short) 1280);
        }
      case 139 -> {
          inAir = true;
          player.velX = GameEngine.toPixels(player.facingLeft ? (short) -640 : (short) 640);
          player.velY = GameEngine.toPixels((short) 640);
        }
      default -> {
          if (!player.attacking) {
            player.velX = 0;
          }
          player.velY = 0;
        }
    }
    // fallStartY is taken on the first airborne frame; state 121 keeps the earlier value.
    if (inAir && !wasInAir && state != 121) {
      fallStartY = player.posY;
    }
    switch (state) {
      case 85, 87, 88, 89, 90, 91, 94, 95, 109, 110, 137, 138, 153, 154, 155 -> {
          jumpReady = true;
        }
      default -> {
        }
    }
    switch (state) {
      case 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 111, 112, 117, 118, 119, 120, 132, 133, 134, 135, 136, 149, 150 -> {
          knockable = false;
        }
      default -> {
        }
    }
    switch (state) {
      case 84, 90 -> {
          if (lastTarget != null) {
            faceTarget(player, lastTarget);
            lastTarget = null;
          }
        }
      case 85 -> {
          candidate = findTarget(player, 0);
          if (candidate != null) {
            // 85 hits the enemy in the player's box: kind 0 with hitCostA damage and hitPush push,
            // which costs no energy.
            hitTarget(player, candidate, (byte) 0, hitCostA, hitPush);
            candidate = null;
          }
        }
      case 91 -> {
          // 91 first tries an enemy facing the same way (mode 2) for a kind 1 hit, which costs
          // energyLossA, and otherwise falls back to a kind 0 hit.
          candidate = findTarget(player, 2);
          if (candidate != null) {
            hitTarget(player, candidate, (byte) 1, hitCostC, hitPushZero);
            candidate = null;
          }
           else {
            candidate = findTarget(player, 0);
            if (candidate != null) {
              hitTarget(player, candidate, (byte) 0, hitCostA, hitPush);
              candidate = null;
            }
          }
        }
      case 92 -> {
          lastTarget = findTarget(player, 0);
          if (lastTarget != null) {
            if (lastTarget.type != 2 && (lastTarget.posX - player.posX) * (lastTarget.posX - player.posX) > edgeDist * edgeDist) {
              // 92 pulls toward the target: with edgeOffset 3072 (tileSize 2048), a target 8000 to
              // the right of a right-facing player adds (8000 - 3072) / 2 = 2464 to velX.
              player.velX += (short) ((lastTarget.posX - player.posX + (player.facingLeft ? edgeOffset : -edgeOffset)) / halfDiv);
            }
            if ((lastTarget.posY - player.posY) * (lastTarget.posY - player.posY) > edgeOffset * edgeOffset) {
              player.velY += (short) ((lastTarget.posY - player.posY - edgeOffset) / halfDiv);
            }
            lastTarget = null;
          }
        }
      case 93 -> {
          candidate = findTarget(player, 0);
          if (candidate != null) {
            if (candidate.facingLeft == player.facingLeft) {
              hitTarget(player, lastTarget, (byte) 1, hitCostC, bumpForce);
            }
             else {
              hitTarget(player, lastTarget, (byte) 0, hitCostB, bumpForce);
            }
          }
        }
      case 98 -> {
          player.stopped = true;
        }
      case 99 -> {
          player.velY = GameEngine.toPixels((short) 960);
        }
      case 100 -> {
          moveFlags |= 0x10;
          moveFlags |= 1;
          GameEngine.dirty = true;
          endGlide();
        }
      case 101, 102 -> {
          if (player.facingLeft) {
            offsetX = targetCol - col;
          }
           else {
            offsetX = targetCol - col;
          }
          // Puts the player on the row above the target cell: row 10 with targetRow 8 gives
          // offsetY -3, so row 7, then snapped to that tile's last unit and centred.
          offsetY = targetRow - row - 1;
          moveFlags |= 0x10;
          moveFlags |= 1;
          GameEngine.dirty = true;
          endGlide();
        }
      case 104 -> {
          player.facingLeft = !player.facingLeft;
        }
      case 105 -> {
          if (player.facingLeft) {
            offsetX = -1;
          }
           else {
            offsetX = 1;
          }
          moveFlags |= 1;
          moveFlags |= 0x10;
          // 105 moves one column forward and jumpHeight + 1 (3) rows up.
          offsetY = -jumpHeight - 1;
          GameEngine.dirty = true;
        }
      case 106 -> {
          player.velY = GameEngine.toPixels((short) -960);
        }
      case 108 -> {
          killPlayer();
        }
      case 109 -> {
          player.velX = GameEngine.toPixels((short) (player.facingLeft ? -512 : 512));
        }
      case 110, 130, 137 -> {
          player.facingLeft = !player.facingLeft;
        }
      case 111 -> {
          if (player.facingLeft) {
            moveFlags |= 2;
            offsetX = targetCol - col + 1;
          }
           else {
            moveFlags |= 4;
            offsetX = targetCol - col - 1;
          }
          // 111 ends jumpHeight rows below targetRow from hasLedgeAhead, in the column next to the
          // target, snapped to the edge facing it.
          offsetY = targetRow - row + jumpHeight;
          moveFlags |= 0x10;
          endGlide();
          player.stopped = true;
        }
      case 112 -> {
          moveFlags |= 8;
          endGlide();
        }
      case 117, 118 -> {
          if (state == 118) {
            player.facingLeft = !player.facingLeft;
          }
          if (player.facingLeft) {
            player.velX = GameEngine.toPixels((short) -1536);
          }
           else {
            player.velX = GameEngine.toPixels((short) 1536);
          }
          player.velY = GameEngine.toPixels((short) -512);
          endGlide();
        }
      case 119 -> {
          offsetY = -2;
          moveFlags |= 0x10;
        }
      case 120 -> {
          moveFlags |= 0x20;
          offsetY = 1;
        }
      case 121 -> {
          lastTarget = findTarget(player, 0);
          if (lastTarget != null) {
            // Positions are compared in 256-unit steps; the same step stops horizontal motion.
            if (lastTarget.posX / 256 == player.posX / 256) {
              player.velX = 0;
            }
            // Puts the player respawnOffset above the target for a kind 5 hit, which costs
            // energyLossB.
            player.posY = lastTarget.posY - respawnOffset;
            hitTarget(player, lastTarget, (byte) 5, hitCostD, zeroForce);
            lastTarget = null;
          }
        }
      case 123, 125 -> {
          stunned = true;
          GameEngine.hudDirty = true;
          ammoB--;
        }
      case 124, 126 -> {
          stunned = false;
        }
      case 129 -> {
          fallStartY = player.posY;
          if (player.facingLeft) {
            player.velX = GameEngine.toPixels((short) -640);
          }
           else {
            player.velX = GameEngine.toPixels((short) 640);
          }
        }
      case 131 -> {
          player.velX = 0;
        }
      case 134 -> {
          player.stopped = true;
        }
      case 135 -> {
          player.velY = GameEngine.toPixels((short) -1280);
          player.stopped = true;
        }
      case 136 -> {
          player.velY = GameEngine.toPixels((short) 1280);
          player.stopped = true;
        }
      case 139 -> {
          if (lastTarget != null) {
            player.posX = lastTarget.posX;
            player.posY = lastTarget.posY - dropOffset;
            lastTarget.facingLeft = !player.facingLeft;
            hitTarget(player, lastTarget, (byte) 5, hitCostD, 0);
            lastTarget = null;
          }
        }
      case 140 -> {
          endGlide();
        }
      case 141 -> {
          GameEngine.dirty = true;
        }
      case 142 -> {
          player.velX = GameEngine.toPixels(player.facingLeft ? (short) -1120 : (short) 1120);
          player.velY = GameEngine.toPixels((short) -1440);
        }
      case 144 -> {
          boolean turnAround = true;
          // Checks up to sightDist / tileSize + 1 rows below the target column (7 rows with the
          // default sightDist); with no solid cell found the player turns around.
          for (int j = 1; j <= sightDist / tileSize + 1 && turnAround; j++) {
            if (flagAt(row + j, targetCol) == 1) {
              turnAround = false;
            }
          }
          if (turnAround) {
            player.facingLeft = !player.facingLeft;
          }
          offsetX = targetCol - col;
          offsetY = 1;
          moveFlags |= 1;
          player.velY = GameEngine.toPixels((short) 4);
          GameEngine.dirty = true;
        }
      case 145 -> {
          GameEngine.dirty = true;
          offsetX = targetCol - col + (player.facingLeft ? 1 : -1);
          moveFlags |= 0x10;
          moveFlags |= player.facingLeft ? 2 : 4;
        }
      case 146, 147 -> {
          player.velY = GameEngine.toPixels((short) -640);
        }
      case 148 -> {
          endGlide();
          // fall damage grows with the number of rows fallen
          int fall;
          // With tileSize 2048 a 13000-unit fall passes the 6-row mark (12288) but not 7 rows
          // (14336) and costs 25 health; 8 or more rows costs 100, all of a full player's health.
          if ((fall = Math.abs(player.posY - fallStartY)) >= fallRowsD * tileSize) {
            player.health -= fallDamageD;
          }
           else if (fall >= fallRowsC * tileSize) {
            player.health -= fallDamageC;
          }
           else if (fall >= fallRowsB * tileSize) {
            player.health -= fallDamageB;
          }
           else if (fall >= fallRowsA * tileSize) {
            player.health -= fallDamageA;
          }
          endGlide();
        }
      case 149 -> {
          if (flagAt(row + 1, frontCol) == 2) {
            offsetX = player.facingLeft ? -1 : 1;
          }
          moveFlags |= 8;
        }
      case 150 -> {
          if (flagAt(row, frontCol) == 2) {
            offsetX = player.facingLeft ? -1 : 1;
          }
          moveFlags |= 8;
          endGlide();
        }
      case 153 -> {
          player.velX = GameEngine.toPixels(player.facingLeft ? (short) -960 : (short) 960);
        }
      case 155 -> {
          if (player.target != null) {
            // Faces the target and, if farther than chargeRange (one tile), moves to exactly one
            // tile from it.
            player.facingLeft = player.posX > player.target.posX;
            if ((player.target.posX - player.posX) * (player.target.posX - player.posX) > chargeRange * chargeRange) {
              player.posX = player.target.posX + (player.facingLeft ? chargeRange : -chargeRange);
            }
          }
        }
      default -> {
        }
    }
  }

  /**
   * Turns the actor toward t and sets velX to half the gap to a point bumpSpeed short of t, or 0
   * if already past it. Actor at 0, target at 5000, bumpSpeed 1024: dist 3976 and velX 1988.
   */
  private static void faceTarget(Actor actor, Actor t) {
    actor.facingLeft = actor.posX > t.posX;
    if ((t.posX - actor.posX) * (t.posX - actor.posX) > bumpSpeed * bumpSpeed) {
      int dist = t.posX - actor.posX + (actor.facingLeft ? bumpSpeed : -bumpSpeed);
      actor.velX = (actor.facingLeft ? dist > 0 : dist < 0) ? (short) 0 : (short) (dist / halfDiv);
    }
  }

  /**
   * Clears the highlight and, if the glide item 4 is selected, puts back savedItem.
   */
  private static void endGlide() {
    GameEngine.highlightedItem = -1;
    if (selectedItem == 4) {
      GameEngine.hudDirty = true;
      selectedItem = savedItem;
    }
  }

  /**
   * Action 30 when energy is full, else 29; clearing running makes the next update spend a retry
   * or end the game.
   */
  private static void killPlayer() {
    performAction(player, energy >= maxEnergy ? 30 : 29);
    running = false;
  }

  /**
   * Applies queued tile offsets first, then the snaps in a fixed bit order, so a later bit
   * overrides an earlier one on the same axis. With tileSize 2048, x 5000 under 0x01 becomes
   * 2*2048 + 1024 = 5120, and y 9000 under 0x10 becomes 4*2048 + 2047 = 10239.
   */
  private static void applyMovement() {
    if (offsetY != 0) {
      player.posY += offsetY * tileSize;
      offsetY = 0;
    }
    if (offsetX != 0) {
      player.posX += offsetX * tileSize;
      offsetX = 0;
    }
    if (moveFlags != 0) {
      if ((moveFlags & 0x01) == 1) {
        player.posX = player.posX / tileSize * tileSize + halfTile;
      }
      if ((moveFlags & 0x04) == 4) {
        player.posX = player.posX / tileSize * tileSize + (tileSize - 256);
      }
      if ((moveFlags & 0x02) == 2) {
        player.posX = player.posX / tileSize * tileSize;
      }
      if ((moveFlags & 0x08) == 8) {
        if (player.facingLeft) {
          // 0x08 puts x at topY plus yPad into the tile, 256 less when facing left.
          player.posX = player.posX / tileSize * tileSize + topY - 256 + yPad;
        }
         else {
          player.posX = player.posX / tileSize * tileSize + topY + yPad;
        }
      }
      if ((moveFlags & 0x10) == 16) {
        player.posY = player.posY / tileSize * tileSize + tileSize - 1;
      }
      if ((moveFlags & 0x20) == 32) {
        player.posY = player.posY / tileSize * tileSize;
      }
      if ((moveFlags & 0x40) == 64) {
        player.posY = player.posY / tileSize * tileSize + halfTile;
      }
      moveFlags = 0;
    }
  }

  /**
   * Defaults to 15 (state running). It becomes 2 once a timed state reaches its spriteDefs length.
   * A collision result overrides both.
   */
  private static byte getPlayerEvent(byte collision) {
    byte action = 15;
    if (stateMap[player.state - 84] != -1) {
      if (player.age >= (GameEngine.spriteDefs[player.state] & 0xFF0000) >>> 16) {
        action = 2;
      }
    }
    if (collision != 0) {
      action = collision;
    }
    if (player.pendingAction != 0) {
      // A hit recorded by hitTarget: only reactions 37 and 38 become the event, and any of 36-39
      // applies knockback once, consuming projectileTarget.
      int carry = speedCarry;
      switch (player.pendingAction) {
        case 36, 37, 38, 39 -> {
            if ((player.pendingAction == 37 || player.pendingAction == 38) && projectileTarget != null) {
              action = player.pendingAction;
            }
            if (projectileTarget != null) {
              player.attacking = true;
              player.prevFacing = player.posX > projectileTarget.posX;
              player.effectTimer = 0;
              // nextInt() % spinRange keeps the sign, so each jitter lies strictly between
              // -spinRange and spinRange.
              hitOffsetX = random.nextInt() % spinRange;
              hitOffsetY = random.nextInt() % spinRange;
              player.effectState = 81;
              // On the ground velX becomes half the carry (carry 512 gives 256); in the air it
              // only nudges by pushStep in the carry's direction. Both are clamped to plus or
              // minus maxPush.
              if (!inAir) {
                player.velX = (short) (carry / halfDivB);
              }
               else {
                player.velX += carry > 0 ? pushStep : -pushStep;
              }
              if (player.velX > maxPush) {
                player.velX = (short) maxPush;
              }
              if (player.velX < -maxPush) {
                player.velX = (short) -maxPush;
              }
              projectileTarget = null;
            }
          }
        default -> {
          }
      }
      player.pendingAction = 0;
    }
    return action;
  }

  /**
   * Tests each event the actor's type allows, in typeEvents order, and records a match in
   * pendingEvent. Event 41 is always tested; the others only if the action's flag bit is set.
   */
  private static void findEvent(Actor sprite, byte collision) {
    int rows = 1;
    switch (sprite.type) {
      case 0, 1, 2, 8 -> {
          sprite.sightRows = lineOfSight(sprite, player, sprite.facingLeft);
          // rows is the flagData stride per action: 5 bytes (40 events) for sight types, 1 byte
          // otherwise. For event 34 in action 3 of a sight type, the byte is flagStart + 15 + 4
          // and the bit is 2.
          rows = 5;
        }
      default -> {
        }
    }
    byte[] events = typeEvents[sprite.type];
    int flagStart = typeInfo[sprite.type] >>> 12 & 0x3FF;
    for (int t = 0; t < events.length; t++) {
      byte event;
      if ((event = events[t]) == 41 || (flagData[flagStart + sprite.action * rows + event / 8] & 1 << event % 8) != 0) {
        switch (event) {
          case 2 -> {
              // Counts frameCount down only for actions with a nonzero default length; at 0 the
              // event ends the action.
              if ((animData[sprite.action + (typeInfo[sprite.type] >> 22 & 0x3FF)] >> 16 & 0xFF) > 0) {
                sprite.frameCount--;
                if (sprite.frameCount <= 0) {
                  pendingEvent = 2;
                }
              }
            }
          case 3 -> {
              // The loop stops at the first empty slot. Every living, active enemy not of type 2
              // whose rangeNear box overlaps this actor's rangeShoot box takes stompDamage.
              for (int j = 0; j < enemies.length && enemies[j] != null; j++) {
                Actor a;
                if ((a = enemies[j]).type != 2 && a.active && a.health > 0 && boxesOverlap(rangeShoot, sprite, rangeNear, a)) {
                  hitTarget(sprite, a, (byte) 5, stompDamage, 0);
                }
              }
              if (collision == 9) {
                pendingEvent = 3;
              }
            }
          case 4 -> {
              // The player must stand exactly one tile above, between the actor's x and stompRange
              // (5) tiles to its right.
              if (player.posX >= sprite.posX && player.posX <= sprite.posX + stompRange * tileSize && player.posY == sprite.posY - tileSize) {
                pendingEvent = 4;
              }
            }
          case 6 -> {
              if (boxesOverlap(rangeNear, player, rangeGuard, sprite)) {
                pendingEvent = 6;
              }
            }
          case 14 -> {
              // A zero limit means no limit on that side.
              if (sprite.leftLimit != 0 && sprite.facingLeft && sprite.posX <= sprite.leftLimit) {
                pendingEvent = 14;
              }
              if (sprite.rightLimit != 0 && !sprite.facingLeft && sprite.posX >= sprite.rightLimit) {
                pendingEvent = 14;
              }
            }
          case 16 -> {
              // A living player seen on any row counts toward spottedCount, and the actor
              // remembers the player's x.
              if (player.health > 0 && sprite.sightRows > 0) {
                spottedCount++;
                if (energy * 100 / maxEnergy > 50) {
                  enraged = true;
                }
                sprite.stopX = player.posX;
                sprite.target = player;
                pendingEvent = 16;
              }
            }
          case 17 -> {
              if (collision == 10 || sprite.type == 2) {
                pendingEvent = event;
              }
            }
          case 18 -> {
              if (collision == 13) {
                pendingEvent = 18;
              }
            }
          case 20 -> {
              if (collision == 9 && sprite.health == 0) {
                pendingEvent = 20;
              }
            }
          case 21 -> {
              if ((animData[sprite.action + (typeInfo[sprite.type] >> 22 & 0x3FF)] >> 16 & 0xFF) > 0 && sprite.alertLevel > 0 && sprite.frameCount <= 0) {
                pendingEvent = 21;
              }
            }
          case 23 -> {
              if (grabbed) {
                pendingEvent = 23;
              }
            }
          case 24 -> {
              if (enraged) {
                pendingEvent = 24;
              }
            }
          case 25 -> {
              int sprRow = sprite.posY / tileSize;
              int sprCol = sprite.posX / tileSize;
              boolean clear = true;
              // Looks for a dead enemy on the same y in the facing direction; a solid cell on the
              // row between the two columns blocks the match.
              for (int j = 0; j < enemies.length; j++) {
                Actor a;
                int dx;
                if (enemies[j] != null && GameEngine.isNearView((a = enemies[j]).posX, a.posY) && a.health <= 0 && a.posY == sprite.posY
                    && ((dx = a.posX - sprite.posX) >= 0 && !sprite.facingLeft || dx <= 0 && sprite.facingLeft)) {
                  int dir;
                  if (dx >= 0) {
                    dir = 1;
                  }
                   else {
                    dir = -1;
                  }
                  int aCol = a.posX / tileSize;
                  for (int c = sprCol; c != aCol + dir; c += dir) {
                    if (flagAt(sprRow, c) == 1) {
                      clear = false;
                    }
                  }
                  if (clear) {
                    sprite.stopX = a.posX;
                    sprite.target = a;
                    pendingEvent = 25;
                  }
                }
              }
            }
          case 26 -> {
              // Lost sight: records the player's x projected bulletSpeed (2) frames ahead at its
              // current velX and drops the target.
              if (sprite.target == player && sprite.sightRows == 0) {
                sprite.stopX = player.posX + player.velX * bulletSpeed;
                sprite.target = null;
                pendingEvent = 26;
              }
            }
          case 27, 28 -> {
              int distClose;
              // Within walkSpeed + 1 of lastHitX counts as arrived; 513 units with tileSize 2048.
              if ((distClose = sprite.posX - sprite.lastHitX) < 0) {
                distClose = -distClose;
              }
              if (distClose < walkSpeed + 1) {
                pendingEvent = event;
              }
            }
          case 30 -> {
              if (stunned) {
                pendingEvent = 30;
              }
            }
          case 31 -> {
              if (restarting) {
                pendingEvent = 31;
              }
            }
          case 34 -> {
              // Sees the player within two tiles while the player is in state 84, 86, 92, 93, 96,
              // 121, 142 or 143.
              int visionSq = maxDistSq;
              if (sprite.sightRows > 0 && (sprite.posX - player.posX) * (sprite.posX - player.posX) <= visionSq) {
                switch (player.state) {
                  case 84, 86, 92, 93, 96, 121, 142, 143 -> {
                      pendingEvent = 34;
                    }
                  default -> {
                    }
                }
              }
            }
          case 41 -> {
              // A queued event is taken only if the current action allows it; otherwise it stays
              // queued for a later action.
              if (sprite.pendingAction != 0 && (flagData[flagStart + sprite.action * rows + sprite.pendingAction / 8] & 1 << sprite.pendingAction % 8) != 0) {
                pendingEvent = sprite.pendingAction;
                sprite.pendingAction = 0;
              }
            }
          default -> {
            }
        }
      }
    }
  }

  /**
   * Moves an actor by its velocity and returns a collision code: 0 none, 7 falling, 9 landed, 10
   * wall, 11 wall and landing, 12 player over flag 2, 13 open floor under a moving non-player.
   * Velocity is applied before the stopped test, so a stopped actor still moves but gets no
   * collision handling.
   */
  private static byte moveActor(Actor a) {
    int collision = 0;
    byte startTile = flagAt(a.posY / tileSize, a.posX / tileSize);
    a.posX += a.velX;
    a.posY += a.velY;
    boolean isPlayer = a.type == 9;
    if (a.stopped) {
      return 0;
    }
    int col = a.posX / tileSize;
    int row = a.posY / tileSize;
    byte here = flagAt(row, col);
    int frontCol = a.facingLeft ? col - 1 : col + 1;
    byte front = flagAt(row, frontCol);
    // The wall test scans the actor's height in its new column: three rows with lookAhead 3, or
    // two with lookAheadDuck for the player in states 95, 109, 110 or in the air.
    if (a.velX != 0) {
      int scanRow;
      if (a.type == 9 && (isOnLadder() || inAir)) {
        scanRow = row - (lookAheadDuck - 1);
      }
       else {
        scanRow = row - (lookAhead - 1);
      }
      short pushBack;
      int step;
      if (a.velX < 0) {
        pushBack = (short) (tileSize / 2);
        step = 1;
      }
       else {
        pushBack = (short) (tileSize - tileSize / 2);
        step = -1;
      }
      // A moving non-player over an open cell gets 13 and is pushed back to the previous column
      // instead of walking onto it.
      if (isPlayer || flagAt(row + 1, col) != 0) {
        for (; scanRow <= row; scanRow++) {
          byte wall;
          if ((wall = flagAt(scanRow, col)) == 1 || wall == 3) {
            collision = 10;
            break;
          }
        }
      }
       else {
        collision = 13;
      }
      if (collision != 0) {
        // Pushes back one column against the motion: moving right into column 5 with tileSize 2048
        // puts x at 4*2048 + 1024 = 9216.
        col += step;
        int nextCol = frontCol + step;
        a.posX = col * tileSize + pushBack;
        here = flagAt(row, col);
        front = flagAt(row, nextCol);
      }
    }
    // Landing sets the actor on the last unit of the row above the solid cell, and the switch
    // below clears both speeds.
    if (a.velY != 0 && (here == 1 || here == 2 && front == 1 || here == 1 && front == 2)) {
      if (collision == 10) {
        collision = 11;
      }
       else {
        collision = 9;
      }
      jumpReady = true;
      row--;
      a.posY = row * tileSize + tileEnd;
      here = flagAt(row, col);
    }
    tileHere = here;
    tileBelow = flagAt(row + 1, col);
    // Dead actors treat flag-2 cells as open, so bodies fall through them.
    if (a.health <= 0) {
      if (tileHere == 2) {
        tileHere = 0;
      }
      if (tileBelow == 2 && (flagAt(row + 1, col + 1) != 1 || flagAt(row + 1, col - 1) != 1)) {
        tileBelow = 0;
      }
    }
    // Falling means an open cell here and either an open cell below or not yet resting on the
    // tile's last unit.
    boolean falling = tileHere == 0 && (tileBelow == 0 || a.posY % tileSize < tileEnd);
    if (a.type == 9 && !falling && inAir && tileHere == 2 && (tileBelow == 2 || tileBelow == 0)) {
      falling = true;
    }
    switch (collision) {
      case 0 -> {
          if (a.attacking) {
            a.velX /= frictionDiv;
          }
        }
      case 10, 13 -> {
          a.velX = 0;
        }
      default -> {
          a.velY = 0;
          a.velX = 0;
        }
    }
    if (falling) {
      boolean accelerate = false;
      if (a.type == 9) {
        switch (a.state) {
          case 92, 93, 121, 139 -> {
              // Jump and fall states accelerate by accelStep up to maxRunSpeed.
              a.velY += accelStep;
              if (a.velY > maxRunSpeed) {
                a.velY = (short) maxRunSpeed;
              }
            }
          case 120, 131, 142 -> {
              accelerate = true;
            }
          case 129, 130 -> {
              // Glide states 129 and 130 fall faster by accelSlow (1) per frame, up to slowSpeed.
              a.velY += accelSlow;
              if (a.velY > slowSpeed) {
                a.velY = (short) slowSpeed;
              }
            }
          default -> {
              // A player over flag 2, unless in 143, stays with event 12 when it started in an
              // open cell or hit a wall; otherwise it falls with event 7, and item 4 is
              // highlighted once speed reaches dangerSpeed.
              if (a.state != 143 && tileHere == 2 && (tileBelow == 2 || tileBelow == 0) && (startTile == 0 || collision == 10)) {
                collision = 12;
              }
               else {
                accelerate = true;
                if (collision == 0) {
                  collision = 7;
                }
                if (a.velY >= dangerSpeed) {
                  GameEngine.highlightedItem = 4;
                  GameEngine.hudDirty = true;
                }
              }
            }
        }
      }
       else {
        accelerate = true;
        collision = 7;
      }
      if (accelerate) {
        // The clamp runs before the add, so speed can exceed runSpeed by up to accelStep for one
        // frame: 1700 becomes 1956 with accelStep 256, then 1792 the next frame.
        if (a.velY > runSpeed) {
          a.velY = (short) runSpeed;
        }
         else {
          a.velY += accelStep;
        }
      }
    }
    return (byte) collision;
  }

  /**
   * Finds the code for an event: skips one group per earlier action by watching bit 31 flip, then
   * scans the group's entries, sorted by event, stopping once past the event. With events 2, 16
   * and 34 in a group, asking for 20 reaches 34 and returns -2 for no entry.
   */
  private static int lookupCode(byte type, byte action, byte event) {
    int index = type & 0xFF;
    int entry = typeInfo[index] & 0xFFF;
    for (int i = 0; i != action; i++) {
      int flag = codeTable[entry] >>> 31 & 1;
      while ((codeTable[entry] >>> 31 & 1) == flag) {
        entry++;
      }
    }
    byte count = (byte) (codeTable[entry] >>> 23 & 0xFF);
    for (int i = 0; i < count; i++) {
      byte entryEvent;
      if ((entryEvent = (byte) (codeTable[entry] >>> 16 & 0x7F)) > event) {
        return -2;
      }
      if (entryEvent == event) {
        // The low 16 bits come back as a signed short, so a code with bit 15 set is negative.
        return (short) (codeTable[entry] & 0xFFFF);
      }
      entry++;
    }
    return -2;
  }

  /**
   * Case labels 6, 12 and 2 fall through on purpose. Case 6 on an active actor goes on to the
   * cooldown check. Case 12 records a cooldown attack and continues into the shared sight
   * logic of case 2. If the actor type matches no inner case, control falls on into the ledge test
   * of case 9.
   */
  private static byte resolveAction(Actor a, byte action, int actionType) {
    // Type 2 in actions 1 or 2 stays in action 1.
    if ((a.action == 1 || a.action == 2) && a.type == 2) {
      return 1;
    }
    // 26 is the default attack action; case 12 switches it to 12 while cooldown shots remain.
    int attackAction = 26;
    switch (actionType) {
      case 0:
        return action;
      case 1:
        return a.chooseAnim(action, true);
      case 6:
        if (!a.active) {
          return a.action;
        }
      case 12:
        if (a.cooldown > 0) {
          attackAction = 12;
        }
      case 2:
        if (a.sightRows == 0) {
          return action;
        }
        switch (a.type) {
          case 0:
          case 8:
            // Types 0 and 8 attack only when the player's box overlaps their rangeHit box, except
            // in cooldown mode.
            if (attackAction != 12 && !boxesOverlap(getRange(player), player, rangeHit, a)) {
              return action;
            }
            return (byte) attackAction;
          case 1:
            // Type 1 needs the player in rangeFar and seen on its middle or top row (sightRows
            // above 1), and turns to face the player.
            if (boxesOverlap(rangeNear, player, rangeFar, a) && a.sightRows > 1) {
              a.facingLeft = a.posX > player.posX;
              return (byte) attackAction;
            }
            return action;
          case 2:
            // Type 2 within about 1.4 tiles gets the close variants 28 or 27: with tileSize 2048,
            // dx 2800 gives 7840000 / 4194304 = 1, close; dx 3072 gives 2, not close.
            if ((a.posX - player.posX) * (a.posX - player.posX) / (tileSize * tileSize) <= closeRange) {
              if (attackAction == 12) {
                return 28;
              }
              if (attackAction == 26) {
                return 27;
              }
            }
            return (byte) attackAction;
          default:
            break;
        }
      case 9: {
        int row = a.posY / tileSize;
        int col = a.posX / tileSize;
        int dir = a.facingLeft ? 1 : -1;
        // dir points behind the actor: an open cell behind with something under it gives 25, whose
        // setVelocity moves the actor backward.
        if (flagAt(row, col + dir) != 1 && flagAt(row + 1, col + dir) != 0) {
          return 25;
        }
        break;
      }
      // Action type 3 activates the actor unless it is dead, in which case it goes to action 2.
      case 3:
        if (a.health <= 0) {
          return 2;
        }
        a.active = true;
        return action;
      case 5:
        // Pickups by their action: 3 adds 2 to ammoA, 4 adds 2 to ammoB, 5 adds 25 health, each
        // capped (ammoA 8 becomes 9, health 90 becomes 100), and each blinks its HUD item for 2000
        // ms.
        switch (a.action) {
          case 3 -> {
              GameEngine.hudDirty = true;
              GameEngine.blinkTarget = 1;
              GameEngine.blinkUntil = System.currentTimeMillis() + 2000L;
              GameEngine.blinkItem1 = true;
              ammoA = (byte) Math.min(ammoA + 2, maxAmmoA);
            }
          case 4 -> {
              GameEngine.hudDirty = true;
              GameEngine.blinkTarget = 2;
              GameEngine.blinkUntil = System.currentTimeMillis() + 2000L;
              GameEngine.blinkItem2 = true;
              ammoB = (byte) Math.min(ammoB + 2, maxAmmoB);
            }
          case 5 -> {
              GameEngine.hudDirty = true;
              GameEngine.blinkTarget = 0;
              GameEngine.blinkUntil = System.currentTimeMillis() + 2000L;
              GameEngine.blinkHealth = true;
              player.health = (byte) Math.min(player.health + 25, 100);
            }
          default -> {
            }
        }
        return action;
      case 7:
        // Holds the current action until actionTicks passes a per-type limit: 1 tick for action 6,
        // 9 for actions 9 and 21; type 3 in action 6 waits past 10 ticks, or past 3 (10 / 3) when
        // ammoA is empty and baseAnim is 3. frameCount is reloaded on each call.
        a.actionTicks++;
        a.frameCount = pickFrameCount(a, a.action);
        switch (a.type) {
          case 0, 2 -> {
              switch (a.action) {
                case 6 -> {
                    if (a.actionTicks > 1) {
                      return action;
                    }
                  }
                case 9, 21 -> {
                    if (a.actionTicks > 9) {
                      return action;
                    }
                  }
                default -> {
                  }
              }
            }
          case 1 -> {
              switch (a.action) {
                case 6 -> {
                    if (a.actionTicks > 1) {
                      return action;
                    }
                  }
                case 9, 21 -> {
                    if (a.actionTicks > 9) {
                      return action;
                    }
                  }
                default -> {
                  }
              }
            }
          case 3 -> {
              if (a.action == 6) {
                int throwRate = 1;
                if (ammoA == 0 && a.baseAnim == 3) {
                  throwRate = 3;
                }
                if (a.actionTicks > 10 / throwRate) {
                  return action;
                }
              }
            }
          case 8 -> {
              switch (a.action) {
                case 6 -> {
                    if (a.actionTicks > 1) {
                      return action;
                    }
                  }
                case 9, 21 -> {
                    if (a.actionTicks > 9) {
                      return action;
                    }
                  }
                default -> {
                  }
              }
            }
          default -> {
            }
        }
        return a.action;
      case 8:
        // Releases an animation held by chooseAnim; with none held, type 2 goes to 37.
        if (a.queuedAnim != 63) {
          action = a.queuedAnim;
          a.queuedAnim = 63;
        }
         else if (a.type == 2) {
          return 37;
        }
        return action;
      case 10:
        // Stays in the action while following a target other than the player that is still in
        // action 1, reloading frameCount; otherwise drops the target.
        if (a.target == null) {
          return action;
        }
        if (a.target != player && a.target.action == 1) {
          a.frameCount = pickFrameCount(a, a.action);
          return a.action;
        }
        a.stopX = 0;
        a.target = null;
        return action;
      case 11:
        // Seen on the middle or top row gives 34; otherwise the break leads to returning action.
        if (a.sightRows > 1) {
          return 34;
        }
        break;
      case 13:
        // A target in action 23 gives 24.
        if (a.target != null && a.target.action == 23) {
          return 24;
        }
        return action;
      case 14:
        // Hostile only above alert level 1.
        return a.chooseAnim(action, a.alertLevel > 1);
      default:
        break;
    }
    return action;
  }

  /**
   * Runs the side effect of one step. -1 means none. Every call also passes the number to
   * triggerHint, so numbers 62-79 double as hint triggers.
   */
  private static void performAction(Actor a, int action) {
    if (action == -1) {
      return;
    }
    GameEngine.highlightedItem = -1;
    int code = action;
    switch (action) {
      case 0 -> {
          // Turns around and reverses horizontal speed.
          a.facingLeft = !a.facingLeft;
          a.velX = (short) -a.velX;
        }
      case 4 -> {
          rollAttackPower(a);
          switch (a.type) {
            case 2 -> {
                a.baseAnim = 32;
              }
            case 8 -> {
                if (a.baseAnim == 18) {
                  a.active = false;
                }
              }
            default -> {
              }
          }
        }
      case 5 -> {
          // Raises a wall digDepth (4) cells tall from the actor's row upward while takedownCount
          // is below the actor's rightLimit.
          if (takedownCount < a.rightLimit) {
            int col = a.posX / tileSize;
            int row;
            for (int r = row = a.posY / tileSize; r > row - digDepth; r--) {
              setTileFlag(r, col, (byte) 1);
            }
          }
        }
      case 6 -> {
          // Three cells from the actor's row upward get flag 3; action 26 sets them back to 0.
          int col = a.posX / tileSize;
          int row = a.posY / tileSize;
          for (int k = 0; k < 3; k++) {
            setTileFlag(row - k, col, (byte) 3);
          }
        }
      case 7 -> {
          if (a.type == 2) {
            a.active = true;
          }
        }
      case 8 -> {
          if (a.type == 2) {
            a.active = false;
          }
        }
      case 9 -> {
          // Melee on the player from rangeFar, skipped in states 122 and 108 and when the actor is
          // the player's current candidate.
          if (player.state != 122 && player.state != 108 && candidate != a && boxesOverlap(rangeNear, player, rangeFar, a)) {
            hitTarget(a, player, (byte) 0, hitDamage, knockRange);
          }
        }
      case 10 -> {
          // Shots need the player seen on the top row (sightRows 4 or more) and a player outside
          // states 122 and 108.
          if (player.state != 122 && player.state != 108 && a.sightRows >= 4) {
            int distSq = (a.posX - player.posX) * (a.posX - player.posX) / (tileSize * tileSize);
            int damage = hitDamageA;
            int push = hitDistance;
            // Damage and push fall linearly with squared tile distance: distSq 25 of maxSightSq
            // 100 gives 5 * 75 / 100 = 3 damage; within distSq 1 the kind is 7.
            if (distSq <= maxSightSq) {
              if (a.type == 8) {
                damage = hitDamageB;
                push = hitDistanceB;
              }
              hitTarget(a, player, distSq <= closeRange ? (byte) 7 : (byte) 2, damage * (maxSightSq - distSq) / maxSightSq, push * (maxSightSq - distSq) / maxSightSq);
            }
          }
        }
      case 11, 43 -> {
          if (action == 43 && a.target != null) {
            releaseItem(a);
          }
          a.stopX = 0;
          a.target = null;
        }
      case 12, 13 -> {
          if (action == 13) {
            a.facingLeft = !a.facingLeft;
          }
          // Restarts the frame budget from the action's default length.
          int animOffset = typeInfo[a.type & 0xFF] >> 22 & 0x3FF;
          a.frameCount = animData[(a.action & 0xFF) + animOffset] >> 16 & 0xFF;
        }
      case 16 -> {
          // Remembers where the player was and raises the alert level through 49.
          savedX = player.posX;
          grabbed = true;
          performAction(a, 49);
        }
      case 18 -> {
          a.turnToward(savedX, a.facingLeft);
          performAction(a, 48);
        }
      case 19 -> {
          // Five cells upward get flag 2, and enemies within explodeRadius get event 29.
          int row = a.posY / tileSize;
          int col = a.posX / tileSize;
          for (int k = 0; k < 5; k++) {
            setTileFlag(row - k, col, (byte) 2);
          }
          burstAt(a.posX, a.posY, explodeRadius, (byte) 29);
        }
      case 20 -> {
          burstAt(a.posX, a.posY, bombRadius, (byte) 29);
        }
      case 21 -> {
          a.turnToward(a.lastHitX, a.facingLeft);
          performAction(a, 48);
        }
      case 22 -> {
          takedownCount++;
          performAction(a, 54);
          // Progress messages: with goal 6, counts 1-4 show message 81 with the number left, count
          // 5 shows 82, and count 6 shows none.
          if (takedownCount != takedownGoal) {
            if (takedownCount < takedownGoal - 1) {
              sendMessageWithArg(81, takedownGoal - takedownCount);
            }
             else {
              sendMessage(82);
            }
          }
        }
      case 25 -> {
          a.turnToward(player.posX, player.facingLeft);
        }
      case 26 -> {
          int col = a.posX / tileSize;
          int row = a.posY / tileSize;
          for (int k = 0; k < 3; k++) {
            setTileFlag(row - k, col, (byte) 0);
          }
        }
      case 27 -> {
          // Sets the return point to leftLimit and turns toward it.
          a.lastHitX = a.leftLimit;
          a.turnToward(a.lastHitX, a.facingLeft);
        }
      case 28 -> {
          // rightLimit 1 makes the actor face left; anything else makes it face right.
          if (a.rightLimit == 1) {
            a.facingLeft = true;
          }
           else {
            a.facingLeft = false;
          }
        }
      case 29 -> {
          GameEngine.playSound((byte) 7);
          // Only on death: message 34 with the retries left when more than one, 35 for exactly
          // one, 36 for none.
          if (player.health <= 0) {
            if (retryCount > 1) {
              sendMessageWithArg(34, retryCount);
            }
             else if (retryCount == 1) {
              sendMessage(35);
            }
             else {
              sendMessage(36);
            }
          }
        }
      case 30 -> {
          GameEngine.playSound((byte) 7);
          sendMessage(39);
        }
      case 31, 46 -> {
          // Resets every actor except type 2 in action 1; code 46 restarts it at alert level 2,
          // code 31 at 0.
          if (a.type != 2 || a.action != 1) {
            a.resetHealth();
            a.actionTicks = 0;
            a.stopX = 0;
            a.target = null;
            a.action = 0;
            a.baseAnim = a.defaultAnim;
            a.active = true;
            if (code == 46) {
              a.alertLevel = 2;
            }
             else {
              a.alertLevel = 0;
            }
            setAlertEffect(a);
          }
        }
      case 44 -> {
          // Spends a cooldown shot; types 0, 2 and 8 fire through 10 and type 1 strikes through 9.
          a.cooldown--;
          switch (a.type) {
            case 0, 2, 8 -> {
                performAction(a, 10);
              }
            case 1 -> {
                performAction(a, 9);
              }
            default -> {
              }
          }
        }
      case 45 -> {
          switch (a.type) {
            case 0, 2 -> {
                a.cooldown = (byte) cooldownA;
              }
            case 1 -> {
                a.cooldown = (byte) cooldownC;
              }
            case 8 -> {
                a.cooldown = (byte) cooldownB;
              }
            default -> {
              }
          }
        }
      case 47, 49, 51 -> {
          if (action == 51) {
            a.stopX = player.posX;
            a.target = player;
          }
          if (action != 49) {
            a.turnToward(a.stopX, a.target != null ? a.target.facingLeft : a.facingLeft);
          }
          if (a.alertLevel < 2) {
            a.alertLevel = 2;
          }
          setAlertEffect(a);
        }
      case 48 -> {
          if (a.alertLevel < 1) {
            a.alertLevel = 1;
          }
          setAlertEffect(a);
        }
      case 50 -> {
          // Lowers the alert level by one, but while enraged level 1 is kept.
          if (a.alertLevel > 1 || !enraged && a.alertLevel > 0) {
            a.alertLevel--;
          }
          setAlertEffect(a);
        }
      case 54 -> {
          spawning = true;
          // Opens every gate whose rightLimit equals takedownCount. spawning stays true only if
          // none matched.
          for (int j = 0; j < pickups.length && pickups[j] != null; j++) {
            Actor gate;
            if ((gate = pickups[j]).rightLimit == takedownCount) {
              int col = gate.posX / tileSize;
              int row;
              for (int r = row = gate.posY / tileSize; r > row - digDepth; r--) {
                setTileFlag(r, col, (byte) 0);
              }
              spawning = false;
            }
          }
        }
      case 55 -> {
          burstAt(a.posX, a.posY, collapseRadius, (byte) 29);
        }
      case 56 -> {
          climbUnlocked = true;
          GameEngine.highlightedItem = 3;
          GameEngine.hudDirty = true;
        }
      case 57 -> {
          GameEngine.checkLevelComplete();
        }
      case 58 -> {
          if (a.type == 9) {
            // Checkpoint: respawn at the centre of the player's tile, on its last row unit.
            respawnX = player.posX / tileSize * tileSize + halfTile;
            respawnY = player.posY / tileSize * tileSize + tileEnd;
          }
        }
      case 61 -> {
          GameEngine.highlightedItem = 4;
          GameEngine.hudDirty = true;
        }
      default -> {
        }
    }
    triggerHint(code);
  }

  /**
   * Java's % keeps the sign, so the value is made positive: attackPower ends in 16..31.
   */
  private static void rollAttackPower(Actor a) {
    int range;
    if ((range = random.nextInt() % randomSpread) < 0) {
      range = -range;
    }
    a.attackPower = (byte) (randomBase + range);
  }

  /**
   * Values 62-76 map to hints 1-15 and 79 to hint 18; 77 and 78 show a one-time message while
   * spawning is set. Nothing shows while hints are off.
   */
  private static void triggerHint(int value) {
    if (GameEngine.hintsOn) {
      switch (value) {
        case 62 -> {
            showHint(1);
          }
        case 63 -> {
            showHint(2);
          }
        case 64 -> {
            showHint(3);
          }
        case 65 -> {
            showHint(4);
          }
        case 66 -> {
            showHint(5);
          }
        case 67 -> {
            showHint(6);
          }
        case 68 -> {
            showHint(7);
          }
        case 69 -> {
            showHint(8);
          }
        case 70 -> {
            showHint(9);
          }
        case 71 -> {
            showHint(10);
          }
        case 72 -> {
            showHint(11);
          }
        case 73 -> {
            showHint(12);
          }
        case 74 -> {
            showHint(13);
          }
        case 75 -> {
            showHint(14);
          }
        case 76 -> {
            showHint(15);
          }
        case 77 -> {
            if (spawning) {
              sendMessage(74);
              spawning = false;
            }
          }
        case 78 -> {
            if (spawning) {
              sendMessage(80);
              spawning = false;
            }
          }
        case 79 -> {
            showHint(18);
          }
        default -> {
          }
      }
    }
  }

  private static void sendMessage(int id) {
    sendMessageWithArg(id, -1);
  }

  /**
   * arg -1 means no argument; every message pauses the game.
   */
  private static void sendMessageWithArg(int id, int arg) {
    paused = true;
    pauseRequested = true;
    GameEngine.showMessage(id, GameEngine.width, GameEngine.dialogX, true, arg);
  }

  /**
   * Allocates 16 slots on first use. Hint 1 shows message 69 (code + 68). A hint already recorded,
   * or the one just shown, is skipped; when every slot is taken a new hint still shows but is not
   * recorded.
   */
  private static void showHint(int code) {
    if (shownHints == null) {
      shownHints = new int[16];
      for (int i = 0; i < shownHints.length; i++) {
        shownHints[i] = -2;
      }
    }
    boolean contains = false;
    for (int i = 0; i < shownHints.length && !contains; i++) {
      if (shownHints[i] == code) {
        contains = true;
      }
    }
    if (contains || lastHint == code) {
      return;
    }
    sendMessage(code + 68);
    lastHint = code;
    boolean added = false;
    for (int i = 0; i < shownHints.length && !added; i++) {
      if (shownHints[i] == -2) {
        shownHints[i] = code;
        added = true;
      }
    }
  }

  /**
   * Queues the event on enemies of types 0, 1 and 8 within size by squared distance and stores the
   * burst x in their lastHitX. The scan stops at the first empty slot. With tileSize 2048,
   * dartRadius is 12800 units.
   */
  private static void burstAt(int x, int y, int size, byte action) {
    int dist = size * size;
    for (int i = 0; i < enemies.length && enemies[i] != null; i++) {
      Actor e;
      switch ((e = enemies[i]).type) {
        case 0, 1, 8 -> {
            if ((x - e.posX) * (x - e.posX) + (y - e.posY) * (y - e.posY) <= dist) {
              e.queueAction(action);
              e.lastHitX = x;
            }
          }
        default -> {
          }
      }
    }
  }

  /**
   * A player attack costs energy: 225 for kinds 1, 3 and 6, and 375 for kind 5 with maxEnergy
   * 1500. The energy floor is 0. The reaction chosen depends on whether attacker and target face
   * the same way, which means a hit from behind.
   */
  private static void hitTarget(Actor a, Actor t, byte kind, int damage, int push) {
    if (a == player) {
      switch (kind) {
        case 1, 3, 6 -> energy -= energyLossA;
        case 5 -> energy -= energyLossB;
        default -> {
          }
      }
      if (energy < 0) {
        energy = 0;
      }
    }
    // Health drops by damage and the target becomes inactive, which findTarget then skips.
    t.health -= damage;
    t.active = false;
    switch (t.type) {
      case 0, 1, 8 -> {
          // Enemies are pushed in the attacker's facing direction at half the push.
          t.velX = (short) ((a.facingLeft ? -push : push) / halfDivB);
        }
      case 9 -> {
          GameEngine.hudDirty = true;
          // The player's knockback is applied on the next frame by getPlayerEvent from
          // projectileTarget and speedCarry.
          projectileTarget = a;
          if (knockable) {
            speedCarry = a.facingLeft ? -push : push;
          }
           else {
            speedCarry = 0;
          }
        }
      default -> {
        }
    }
    // queueAction keeps the larger number, so of several hits in one frame the highest reaction
    // wins.
    switch (kind) {
      case 2, 3 -> {
          t.queueAction(a.facingLeft == t.facingLeft ? (byte) 36 : (byte) 39);
        }
      default -> {
          t.queueAction(a.facingLeft == t.facingLeft ? (byte) 37 : (byte) 38);
        }
    }
  }

  /**
   * Sets enemy speeds per action; action 17 skips the reset and keeps its speed. With tileSize
   * 2048, creepSpeed is 128, runSpeedB 256 and walkSpeed 512; action 25 moves at slideSpeed
   * opposite the facing.
   */
  private static void setVelocity(Actor a) {
    switch (a.type) {
      case 0, 1, 8 -> {
          if (a.action != 17) {
            if (!a.attacking) {
              a.velX = 0;
            }
            a.velY = 0;
          }
          switch (a.action) {
            case 2 -> {
                a.velX = (short) (a.facingLeft ? -creepSpeed : creepSpeed);
              }
            case 4, 40 -> {
                a.velX = (short) (a.facingLeft ? -runSpeedB : runSpeedB);
              }
            case 5, 10, 11 -> {
                a.velX = (short) (a.facingLeft ? -walkSpeed : walkSpeed);
              }
            case 12 -> {
                if (a.type == 1) {
                  faceTarget(a, player);
                }
              }
            case 25 -> {
                a.velX = (short) (a.facingLeft ? slideSpeed : -slideSpeed);
              }
            default -> {
              }
          }
        }
      default -> {
        }
    }
  }

  /**
   * Type -2, the value clearActor sets, uses spriteId as a box index directly; the player's box
   * depends on its state.
   */
  public static final int getRange(Actor a) {
    return switch (a.type) {
      case -2 -> a.spriteId;
      case 9 -> switch (a.state) {
          case 84, 85, 90, 91 -> rangeFar;
          case 92, 93 -> rangeChase;
          case 96, 111, 121, 129, 130, 139 -> rangeMelee;
          default -> rangeNear;
        };
      case 10 -> rangeStep;
      default -> rangeNear;
    };
  }

  /**
   * Mode 1 uses rangeSight, mode 2 adds a same-facing filter, and other modes use the actor's own
   * box. The cached candidate wins while still valid, without the facing filter. The scan stops at
   * the first empty slot.
   */
  private static Actor findTarget(Actor a, int mode) {
    boolean sameFacing = false;
    int box;
    if (mode == 1) {
      box = rangeSight;
    }
     else {
      if (mode == 2) {
        sameFacing = true;
      }
      box = getRange(a);
    }
    if (candidate != null) {
      if (candidate.health > 0 && candidate.active && boxesOverlap(box, a, getRange(candidate), candidate)) {
        return candidate;
      }
      candidate = null;
    }
    int i = 0;
    while (i < enemies.length && enemies[i] != null) {
      Actor e;
      if (!GameEngine.isNearView((e = enemies[i]).posX, e.posY) || e.action == 0 || e.health <= 0 || !e.active
          || sameFacing && e.facingLeft != a.facingLeft || !boxesOverlap(box, a, getRange(e), e)) {
        i++;
        continue;
      }
      // For the player, a solid cell one row up in front ends the search with no target when the
      // enemy is in another column.
      if (a == player && a.posX / tileSize != e.posX / tileSize) {
        int frontCol;
        if (player.facingLeft) {
          frontCol = player.posX / tileSize - 1;
        }
         else {
          frontCol = player.posX / tileSize + 1;
        }
        if (flagAt(player.posY / tileSize - 1, frontCol) == 1) {
          return null;
        }
      }
      return e;
    }
    return null;
  }

  /**
   * Cycles selectedItem through 1..3, skipping slots with ammo -1. Item 3 is reached only once
   * climbUnlocked is set. Item 4 is set elsewhere while gliding, and endGlide restores it from
   * savedItem.
   */
  public static final void cycleItem() {
    GameEngine.hudDirty = true;
    // Example: item 1 with ammoB -1 and climbing locked: 2 is skipped, 3 is skipped, the count
    // wraps to 1 and stops there.
    do {
      selectedItem++;
      if (selectedItem > 3) {
        selectedItem = 1;
      }
      if (ammoA != -1 && selectedItem == 1) {
        selectedItem = 1;
        return;
      }
      if (ammoB != -1 && selectedItem == 2) {
        selectedItem = 2;
        return;
      }
    } while (!climbUnlocked || selectedItem != 3);
    selectedItem = 3;
  }

  /**
   * Scans col downward from topRow, so the first solid cell under an open one sets the height. The
   * column one step behind must then be open or flag 3 from the row above that edge down to the
   * player's row. targetRow and targetCol are set even when that check fails.
   */
  private static byte scanGapAhead(byte extraRows, int col) {
    int pit = -1;
    int bottomRow = player.posY / tileSize;
    int topRow = bottomRow - lookAhead - extraRows;
    boolean cleared = true;
    boolean seenWall = false;
    byte tile;
    boolean open = (tile = flagAt(topRow, col)) != 1 && tile != 3;
    int row = topRow + 1;
    while (row <= bottomRow) {
      byte next = flagAt(row, col);
      if (open && next == 1) {
        pit = bottomRow - row + 1;
        targetRow = row;
        targetCol = col;
        seenWall = true;
        break;
      }
      open = next != 1 && next != 3;
      row++;
    }
    if (seenWall) {
      if (player.facingLeft) {
        col++;
      }
       else {
        col--;
      }
      row--;
      for (; row <= bottomRow; row++) {
        byte side;
        if ((side = flagAt(row, col)) != 0 && side != 3) {
          cleared = false;
        }
      }
    }
    if (seenWall && cleared) {
      return (byte) pit;
    }
    return -1;
  }

  /**
   * From the player's row, walks down the neighbouring column until a cell is not open; off-map
   * cells read as solid, so the map's bottom ends the walk. Player row 10 with rows 10-12 open and
   * 13 solid returns 2 with targetRow 13. A non-open first cell returns -1.
   */
  private static byte scanGroundAhead(short distance, boolean towardLeft) {
    int row = player.posY / tileSize;
    int col = player.posX / tileSize;
    int lastRow = row + distance;
    boolean scanning = true;
    if (towardLeft) {
      col--;
    }
     else {
      col++;
    }
    while (row <= lastRow && scanning) {
      if (flagAt(row, col) != 0) {
        scanning = false;
        continue;
      }
      row++;
    }
    if (row - 1 >= player.posY / tileSize) {
      targetCol = col;
      targetRow = row;
      return (byte) (row - player.posY / tileSize - 1);
    }
    return -1;
  }

  /**
   * Looks for a solid or flag-3 cell under an open one in the front column, starting lookAhead
   * rows above the player (lookAheadDuck in the air) and covering footOffset + 1 (2) rows. A match
   * also needs the player's own column open from that row down lookAhead more rows. Sets targetRow
   * and targetCol.
   */
  private static boolean hasLedgeAhead() {
    int col = player.posX / tileSize;
    int topRow = player.posY / tileSize - (inAir ? lookAheadDuck : lookAhead);
    int lastRow = topRow + footOffset;
    boolean clear = true;
    boolean found = false;
    int frontCol;
    if (player.facingLeft) {
      frontCol = col - 1;
    }
     else {
      frontCol = col + 1;
    }
    byte tile;
    boolean open = (tile = flagAt(topRow - 1, frontCol)) != 1 && tile != 3;
    int row;
    for (row = topRow; row <= lastRow; row++) {
      byte next = flagAt(row, frontCol);
      if (open && (next == 1 || next == 3)) {
        targetRow = row;
        targetCol = frontCol;
        found = true;
        break;
      }
      open = next != 1 && next != 3;
    }
    if (found) {
      int endRow = row + lookAhead;
      for (; row <= endRow; row++) {
        if (flagAt(row, col) != 0) {
          clear = false;
        }
      }
    }
    if (found && clear) {
      return true;
    }
    return false;
  }

  /**
   * Needs climbRange - 1 (6) rows free of solid cells from the player's row upward, then takes the
   * first solid cell above them as the climb target. At row 20, rows 20-15 must be free and the
   * search starts at row 14.
   */
  private static boolean canClimbUp() {
    int row = player.posY / tileSize;
    int col = player.posX / tileSize;
    for (int r = row; r > row - (climbRange - 1); r--) {
      if (flagAt(r, col) == 1) {
        return false;
      }
    }
    for (int r = row - (climbRange - 1); r > -1; r--) {
      if (flagAt(r, col) == 1) {
        climbX = player.posX;
        climbY = r * tileSize + tileEnd;
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the rows of a1 that can see a2 as bits 1, 2 and 4 for a1's foot, middle and top row,
   * or 0 when off screen or all three rows are blocked. a2 must be ahead or within lookRange
   * behind, and share one of a1's rows. A solid or flag-3 cell between the columns blocks that
   * row. Example: a1 rows 10, 9, 8, a2 rows 9, 8, 7, row 9 blocked: only bit 4.
   */
  private static byte lineOfSight(Actor a1, Actor a2, boolean isFacingLeft) {
    byte cs = 0;
    if (!GameEngine.isOnScreen(a1.posX, a1.posY, 0)) {
      return 0;
    }
    // An inactive type 2 sees the player only inside its rangeZone box, as all rows (7), and never
    // in states 95, 109 or 110.
    if (a1.type == 2 && !a1.active) {
      boolean inRange;
      if ((inRange = boxesOverlap(rangeNear, a2, rangeZone, a1)) && isOnLadder()) {
        return 0;
      }
      if (inRange) {
        return 7;
      }
      if (!a1.active) {
        return 0;
      }
    }
    int cs1 = -1;
    int cs2 = -1;
    int cs3 = -1;
    int y22 = a2.posY / tileSize;
    int y23 = (a2.posY - tileSize * 1) / tileSize;
    int y24 = (a2.posY - tileSize * 2) / tileSize;
    // A player in states 95, 109 or 110 counts as two rows tall.
    if (isOnLadder() && a2.type == 9) {
      y24 = y23;
    }
    int y12 = a1.posY / tileSize;
    int y13 = (a1.posY - tileSize * 1) / tileSize;
    int y14 = (a1.posY - tileSize * 2) / tileSize;
    int xDist = a2.posX - a1.posX;
    if ((y22 >= y14 && y22 <= y12 || y24 >= y14 && y24 <= y12) && (xDist <= lookRange && a1.facingLeft || xDist >= -lookRange && !a1.facingLeft)) {
      int x1 = a1.posX / tileSize;
      int x2 = a2.posX / tileSize;
      if (xDist >= -lookRange && !isFacingLeft) {
        for (int cx = x1; cx <= x2; cx++) {
          if (cs1 == -1 && (flagAt(y12, cx) == 1 || flagAt(y12, cx) == 3)) {
            cs1 = 0;
          }
          if (cs2 == -1 && (flagAt(y13, cx) == 1 || flagAt(y13, cx) == 3)) {
            cs2 = 0;
          }
          if (cs3 == -1 && (flagAt(y14, cx) == 1 || flagAt(y14, cx) == 3)) {
            cs3 = 0;
          }
        }
      }
       else if (xDist <= lookRange && isFacingLeft) {
        for (int cx = x1; cx >= x2; cx--) {
          if (cs1 == -1 && (flagAt(y12, cx) == 1 || flagAt(y12, cx) == 3)) {
            cs1 = 0;
          }
          if (cs2 == -1 && (flagAt(y13, cx) == 1 || flagAt(y13, cx) == 3)) {
            cs2 = 0;
          }
          if (cs3 == -1 && (flagAt(y14, cx) == 1 || flagAt(y14, cx) == 3)) {
            cs3 = 0;
          }
        }
      }
      if (cs1 == 0 && cs2 == 0 && cs3 == 0) {
        return 0;
      }
      if (cs1 == -1 && (y22 == y12 || y23 == y12 || y24 == y12)) {
        cs = 1;
      }
      if (cs2 == -1 && (y22 == y13 || y23 == y13 || y24 == y13)) {
        cs |= 2;
      }
      if (cs3 == -1 && (y22 == y14 || y23 == y14 || y24 == y14)) {
        cs |= 4;
      }
      if (cs > 0) {
        return cs;
      }
    }
    return 0;
  }

  /**
   * Empties every slot; a null group is ignored.
   */
  public static final void clearGroup(Actor[] g) {
    if (g != null) {
      for (int i = 0; i < g.length; i++) {
        g[i] = null;
      }
    }
  }

  /**
   * Fills the first empty slot with a cleared actor; returns null when the pool is full.
   */
  public static final Actor spawnInto(Actor[] list) {
    for (int i = 0; i < list.length; i++) {
      if (list[i] == null) {
        list[i] = new Actor();
        list[i].clearActor();
        return list[i];
      }
    }
    return null;
  }

  /**
   * Spawns a type 10 projectile dropDist above the player, moving the way the player faces, and
   * spends one ammoA; with no ammo nothing spawns.
   */
  private static boolean fireDart() {
    if (ammoA > 0) {
      GameEngine.hudDirty = true;
      Actor part;
      (part = spawnInto(effects)).posX = player.posX;
      part.posY = player.posY - dropDist;
      part.facingLeft = player.facingLeft;
      part.state = 151;
      part.age = 0;
      part.spriteId = -1;
      part.type = 10;
      if (part.facingLeft) {
        part.velX = GameEngine.toPixels((short) -4800);
        part.posX = player.posX - spawnOffset;
      }
       else {
        part.velX = GameEngine.toPixels((short) 4800);
        part.posX = player.posX + spawnOffset;
      }
      part.velY = 0;
      ammoA--;
      return true;
    }
    return false;
  }

  /**
   * Alert level 1 shows effect state 83, level 2 shows 82, and any other level shows none; the
   * timer restarts on each call.
   */
  private static void setAlertEffect(Actor a) {
    switch (a.type) {
      case 0, 1, 2, 8 -> {
          switch (a.alertLevel) {
            case 1 -> {
                a.effectState = 83;
                a.effectTimer = 0;
              }
            case 2 -> {
                a.effectState = 82;
                a.effectTimer = 0;
              }
            default -> {
                a.effectState = 0;
                a.effectTimer = 0;
              }
          }
        }
      default -> {
        }
    }
  }

  /**
   * Alerted sight types use hostile animation 6, or 5 when baseAnim is 4 and enraged is set; calm
   * ones use baseAnim. chooseAnim may put 16 or 39 in front of it.
   */
  public static final byte chooseFrame(Actor a) {
    switch (a.type) {
      case 0, 1, 2, 8 -> {
          switch (a.alertLevel) {
            case 1, 2 -> {
                if (a.baseAnim == 4 && enraged) {
                  return a.chooseAnim((byte) 5, true);
                }
                return a.chooseAnim((byte) 6, true);
              }
            default -> {
                return a.chooseAnim(a.baseAnim, false);
              }
          }
        }
      default -> {
        }
    }
    return a.baseAnim;
  }

  /**
   * spritePos holds 10-bit signed offsets: x in bits 0-9 and y in bits 10-19, with signs in bits 9
   * and 19. A field of 0x3F0 gives 0x1F0 | 0xFE00, which is -16. Offsets scale by 256, and x
   * mirrors from partWidths when facing left.
   */
  public static final void computeOffsets(Actor a) {
    byte base = partWidths[a.spriteId];
    int id = a.spriteId;
    short ox = (short) (spritePos[id] & 0x1FF);
    if ((spritePos[id] >>> 9 & 1) == 1) {
      ox |= 0xFE00;
    }
    short oy = (short) (spritePos[id] >>> 10 & 0x1FF);
    if ((spritePos[id] >>> 19 & 1) == 1) {
      oy |= 0xFE00;
    }
    if (a.facingLeft) {
      a.drawOffsetX = (short) (base - ox * 256);
    }
     else {
      a.drawOffsetX = (short) (ox * 256);
    }
    a.drawOffsetY = (short) (oy * 256);
    if (a.type == 9) {
      a.drawOffsetX += hitOffsetX;
      a.drawOffsetY += hitOffsetY;
    }
  }

  /**
   * Defaults for a fresh slot: position -1, type -2, baseAnim 63, health 4, active, no target and
   * no effect.
   */
  public final void clearActor() {
    this.age = 0;
    this.frameCount = 0;
    this.posX = -1;
    this.posY = -1;
    this.velX = 0;
    this.velY = 0;
    this.rightLimit = 0;
    this.leftLimit = 0;
    this.health = 4;
    this.state = -1;
    this.action = 0;
    this.type = -2;
    this.pendingAction = 0;
    this.baseAnim = 63;
    this.facingLeft = false;
    this.stopped = false;
    this.active = true;
    this.actionTicks = 0;
    this.stopX = 0;
    this.target = null;
    this.effectState = 0;
    this.effectTimer = 0;
    this.prevFacing = false;
    this.sightRows = 0;
    this.alertLevel = 0;
    this.spriteId = -1;
    this.attacking = false;
  }

  /**
   * Type 8 gets 8, the player (type 9) gets 100, and every other type gets 4.
   */
  public final void resetHealth() {
    switch (type) {
      case 0, 1, 2 -> health = 4;
      case 8 -> health = 8;
      case 9 -> health = 100;
      default -> health = 4;
    }
  }

  /**
   * Faces turnX and, if moving away from it, reverses velX. Nothing changes when already at turnX.
   */
  private final void turnToward(int turnX, boolean wasFacingLeft) {
    int difference;
    if ((difference = posX - turnX) != 0) {
      if (difference > 0 && velX > 0 || difference < 0 && velX < 0) {
        velX = (short) -velX;
      }
      facingLeft = difference > 0;
    }
  }

  /**
   * Switching between calm and hostile goes through action 16 (to hostile) or 39 (to calm) with
   * the target animation queued; resolveAction type 8 then plays it.
   */
  private final byte chooseAnim(byte anim, boolean toHostile) {
    if (toHostile && alertLevel < 1) {
      queuedAnim = anim;
      return 16;
    }
    if (!toHostile && alertLevel > 0) {
      queuedAnim = anim;
      return 39;
    }
    queuedAnim = 63;
    return anim;
  }

  /**
   * Only a higher event replaces the queued one.
   */
  private final void queueAction(byte action) {
    if (pendingAction < action) {
      pendingAction = action;
    }
  }

  /**
   * Off-map cells read as outsideTile.
   */
  public static final byte tileAt(int row, int col) {
    if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0) {
      return (byte) (tileData[row * mapWidth + col] & 0x3F);
    }
    return outsideTile;
  }

  /**
   * Row comes first, then column. The top two bits of a tile byte hold its
   * flag: 0 open, 1 solid, 2 and 3 other kinds. Cells outside the map read as solid, so scans
   * never leave the map.
   */
  public static final byte flagAt(int row, int col) {
    if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0) {
      return (byte) ((tileData[row * mapWidth + col] & 0xC0) >> 6);
    }
    return 1;
  }

  /**
   * Replaces only the top two bits: value 2 on byte 0x45 gives 0x85. Unlike flagAt it does not
   * check bounds, so callers must stay inside the map.
   */
  public static final void setTileFlag(int row, int col, byte value) {
    tileData[row * mapWidth + col] = (byte) (tileData[row * mapWidth + col] & ~0xC0 | value << 6 & 0xC0);
  }

  /**
   * Stores offsets sign-magnitude with bit 15 as the sign: offX -4096 becomes 0x9000. Offset
   * magnitudes must stay below 0x8000 and sizes below 0x10000. Returns -1 once the arrays are
   * full.
   */
  public static final int addBox(int width, int height, int offX, int offY) {
    if (nextSlot > -1) {
      if (offX < 0) {
        offX = -offX | 0x8000;
      }
      if (offY < 0) {
        offY = -offY | 0x8000;
      }
      spriteBounds[nextSlot] = offX | offY << 16;
      spritePos[nextSlot] = width | height << 16;
      int index = nextSlot;
      nextSlot++;
      if (nextSlot == spriteBounds.length) {
        nextSlot = -1;
      }
      return index;
    }
    return -1;
  }

  /**
   * Builds each box from its owner's position: facing right the box starts offX left of posX,
   * facing left the anchor mirrors to width - offX. The top is offY above posY. Touching edges
   * count as overlap. rangeMelee (one tile wide, offsets 0) covers posX to posX + tileSize facing
   * right and posX - tileSize to posX facing left.
   */
  public static final boolean boxesOverlap(int r1, Actor o1, int r2, Actor o2) {
    int off1 = spriteBounds[r1];
    int size1 = spritePos[r1];
    int off2 = spriteBounds[r2];
    int size2 = spritePos[r2];
    int w1 = size1 & 0xFFFF;
    int h1 = size1 >> 16 & 0xFFFF;
    int w2 = size2 & 0xFFFF;
    int h2 = size2 >> 16 & 0xFFFF;
    int ox1 = off1 & 0x7FFF;
    if ((off1 >>> 15 & 1) == 1) {
      ox1 *= -1;
    }
    int oy1 = off1 >> 16 & 0x7FFF;
    if ((off1 >>> 31 & 1) == 1) {
      oy1 *= -1;
    }
    int ox2 = off2 & 0x7FFF;
    if ((off2 >>> 15 & 1) == 1) {
      ox2 *= -1;
    }
    int oy2 = off2 >> 16 & 0x7FFF;
    if ((off2 >>> 31 & 1) == 1) {
      oy2 *= -1;
    }
    int anchor1 = o1.facingLeft ? w1 - ox1 : ox1;
    int anchor2 = o2.facingLeft ? w2 - ox2 : ox2;
    int left1 = o1.posX - anchor1;
    int right1 = left1 + w1;
    int top1 = o1.posY - oy1;
    int bottom1 = top1 + h1;
    int left2 = o2.posX - anchor2;
    int right2 = left2 + w2;
    int top2 = o2.posY - oy2;
    int bottom2 = top2 + h2;
    if (left1 > right2) {
      return false;
    }
    if (right1 < left2) {
      return false;
    }
    if (top1 > bottom2) {
      return false;
    }
    if (bottom1 < top2) {
      return false;
    }
    return true;
  }
}
