/*
 * Holds one character that both walks the screen and fights in an arena battle. Its loadout is
 * five action slots plus two flat byte arrays of (type, value) pairs, cards and buffs, where -1
 * marks a free pair. readSpawnData and readState fill these, and clearSlots must run first on the
 * fresh arrays. Outside battle, update moves the unit and makes non-player units stop near the
 * player, while runScript walks the phase counter through dialogue and script starts. For a
 * battle, spawn builds an arena sprite from the selected slot, think drives AI and arena physics
 * each frame, and fight resolves collisions; setRewards and addRewards then settle experience,
 * power and level.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Sprite {
    /**
     * Number of steps runScript has taken; it is saved and restored with the rest of the state.
     */
    public int phase = 0;
    /**
     * Used by think on a 0..99 roll: above the first value the unit charges at the player, and
     * above the sum of both (80) it tries specialMove instead; otherwise it makes a plain dash.
     */
    private static final byte[] attackThresholds = {50, 30};
    public String name;
    /**
     * update holds the unit still while this is not below zero; it is set to 10 whenever the
     * player is within 30 on both axes, and after it falls below -70 a random pause may be set.
     */
    public int cooldown = 0;
    /**
     * Decremented by every non-dragging update; runScript only acts once it is below zero.
     */
    public int delay = 0;
    /**
     * When positive, checkTouch decrements it and reports no touch whenever the new value is even,
     * so the unit is hit-tested on alternate calls until it reaches zero.
     */
    public int skipFrames = -1;
    /**
     * Portrait sprite index, or -1 for none; spawn data stores it 7 lower than the index used for
     * drawing.
     */
    public int iconIndex;
    /**
     * Kept equal to power / 50 by readSpawnData tag 0 and by addRewards, which caps power at 500,
     * so level tops out at 10 there.
     */
    public int level = 1;
    public int power;
    /**
     * Spent by takeSlot and earned by giveSlot at the traded item's price, and raised by
     * addRewards.
     */
    public int experience;
    /**
     * Index into slots in 0..4; cycleSlot only stops on a null slot when every slot is null.
     */
    public byte selectedSlot;
    /**
     * Even index into cardPairs pointing at a card id; that card's remaining charges sit at
     * selectedCard + 1.
     */
    public byte selectedCard;
    /**
     * Even position of the buff pair last matched by applyEffect, used as the start of the next
     * search, or -1.
     */
    public byte foundIndex;
    /**
     * Five actions, null where empty; transferItem keeps the used ones packed at the front.
     */
    public Action[] slots;
    /**
     * Arena sprite created by spawn; its position and speed use 8 fractional bits.
     */
    public Sprite sprite;
    /**
     * Five (card id, charges) pairs in ten bytes; every newly read or generated card starts with 3
     * charges.
     */
    private byte[] cardPairs;
    /**
     * Thirty (type, value) pairs in sixty bytes; type 0, 1 or 2 picks the defend, support or
     * special card table when randomizeLoadout draws a value.
     */
    private byte[] buffPairs;
    /**
     * Text ids for runScript, one per phase.
     */
    private byte[] lineIds;
    /**
     * Phases whose line is spoken by the player instead of this unit.
     */
    private byte[] playerLines;
    /**
     * Script ids started by runScript once the lines run out or when there are no lines.
     */
    private byte[] scriptIds;
    /**
     * Percent chance, per AI decision, of turning towards the player and of attacking when in
     * range.
     */
    private byte aggression;
    /**
     * Upper bound for the random wait between AI decisions; it is a modulus divisor, so it must
     * not be zero.
     */
    private byte actionDelay;
    /**
     * Attack distance in whole units; think shifts it by 8 to compare with fixed-point positions.
     */
    private byte attackRange;
    /**
     * Last rewards computed by setRewards, shown by drawStats in states 4 and 5.
     */
    private int experienceGain;
    private int powerGain;
    /**
     * Frame of the last dash; Integer.MAX_VALUE means not engaged, and the smaller value in a
     * collision marks the unit that engaged first.
     */
    private int lastEngagedFrame;
    /**
     * Frames left until the next AI decision.
     */
    private byte nextActionTick;
    /**
     * Selected slot's strength in 8-bit fixed point, used to weight momentum in fight.
     */
    private int strength;
    /**
     * When the opponent has this set, the loser of a battle hands over its selected slot; it also
     * picks which closing lines runScript shows.
     */
    public boolean playsForKeeps;
    /**
     * Level thresholds paired by index with triggerActions; a fired threshold is overwritten with
     * 127 so it never fires again.
     */
    private byte[] triggerLevels;
    private byte[] triggerActions;
    public boolean isDragging;
    public boolean isAttacking;
    /**
     * Static list shared by every Unit, -1 for free cells; addKnown grows it three cells at a
     * time.
     */
    public static byte[] knownIds = {-1, -1, -1, -1, -1};
    /**
     * Number of fractional bits in the fixed-point arithmetic of fight.
     */
    private final int fixedShift;
    /**
     * Per-frame push added to the sprite speed while moveTimer is positive.
     */
    private int velX;
    private int velY;
    /**
     * Frames left in a dash or special move; think decrements it every frame, so it goes negative
     * while idle, and AI decisions only happen then.
     */
    private int moveTimer;
    /**
     * Selected slot's health right after spawn, the base for the one-third threshold in
     * specialMove.
     */
    private int maxHealth;
    /**
     * Set by specialMove so a special can only happen once per spawn.
     */
    private boolean specialUsed;
    public boolean inSpecialMove;
    private boolean isCharging;

    /**
     * Starts as a level-1 unit with power 50 and default AI values; slots and the pair arrays
     * exist only after readSpawnData, so that must run before anything else that touches them.
     */
    public Unit() {
        lineIds = null;
        playerLines = null;
        scriptIds = null;
        aggression = 20;
        actionDelay = 5;
        attackRange = 50;
        fixedShift = 8;

        level = 1;
        power = level * 50;
        experience = 0;
        selectedSlot = 0;
        selectedCard = 0;
    }

    /**
     * Reads a name, an icon byte and a count of tagged fields, each a tag byte followed by its
     * payload, then lets Sprite read the rest of the stream. Fields may come in any order, and a
     * later power or level tag overwrites the other: tag 0 with byte 12 gives power 120 and level
     * 2, tag 1 with byte 3 gives level 3 and power 150.
     */
    public final void readSpawnData(DataInputStream stream) throws IOException {
        name = stream.readUTF();
        iconIndex = stream.readByte();
        if (iconIndex != -1) {
            iconIndex = iconIndex + 7;
        }

        playsForKeeps = true;
        slots = new Action[5];
        cardPairs = new byte[10];
        buffPairs = new byte[60];
        // New byte arrays hold zeros, which would read as card id 0 and buff type 0, so every pair
        // is marked free before the tags fill some in.
        clearSlots();

        short fieldCount = stream.readShort();

        // Runs fieldCount times; a count of zero or less reads no fields.
        while (--fieldCount >= 0) {
            switch (stream.readByte()) {
            case 0:
                power = stream.readByte() * 10;
                level = power / 50;
                break;
            case 1:
                level = stream.readByte();
                power = level * 50;
                break;
            case 2:
                experience = stream.readShort();
                break;
            case 3:
                // The payloads of tag 3 here and tag 16 below are read and dropped only to keep
                // the following tags aligned.
                stream.readShort();
                break;
            case 4:
                short slotCount = stream.readShort();

                for (int i = 0; i < slotCount; ++i) {
                    slots[i] = new Action(stream.readByte());
                }
                break;
            case 5:
                short cardCount = stream.readShort();

                for (int i = 0; i < cardCount; ++i) {
                    cardPairs[i << 1] = stream.readByte();
                    // Each card read from spawn data starts with 3 charges.
                    cardPairs[(i << 1) + 1] = 3;
                }
                break;
            case 6:
                short buffLength = stream.readShort();
                // Raw (type, value) bytes copied into the front of the array; pairs past
                // buffLength stay free.
                stream.readFully(buffPairs, 0, buffLength);
                break;
            case 7:
                lineIds = new byte[stream.readShort()];
                stream.readFully(lineIds);
                break;
            case 8:
                playerLines = new byte[stream.readShort()];
                stream.readFully(playerLines);
                break;
            case 9:
                scriptIds = new byte[stream.readShort()];
                stream.readFully(scriptIds);
                break;
            case 10:
                aggression = stream.readByte();
                break;
            case 11:
                actionDelay = stream.readByte();
                break;
            case 12:
                attackRange = stream.readByte();
                break;
            case 13:
                playsForKeeps = stream.readBoolean();
                break;
            case 14:
                triggerLevels = new byte[stream.readShort()];
                stream.readFully(triggerLevels);
                break;
            case 15:
                this.triggerActions = new byte[stream.readShort()];
                stream.readFully(this.triggerActions);
                break;
            case 16:
                stream.readByte();
            }
        }

        // Sprite's own data follows the tagged fields, so this must come last.
        super.readSpawnData(stream);
    }

    /**
     * Empties all five slots and marks every card and buff pair free; readState relies on this
     * before refilling from the front.
     */
    public final void clearSlots() {
        int i;

        for (i = 0; i < 5; ++i) {
            slots[i] = null;
        }

        for (i = 0; i < cardPairs.length; ++i) {
            cardPairs[i] = -1;
        }

        for (i = 0; i < buffPairs.length; ++i) {
            buffPairs[i] = -1;
        }
    }

    // counts the used (type, value) pairs; -1 marks an empty pair
    private byte countEntries(byte[] pairs) {
        int length = pairs.length;
        byte count = 0;

        for (int i = 0; i < length; i += 2) {
            if (pairs[i] != -1) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Non-player units react to the player: within 30 on both axes cooldown is set to 10, which
     * stops their own walking, and within 25 they switch to animation 1, mark themselves attacking
     * and become GameScreen2.opponent. Farther away, once cooldown has run below -70, they reset
     * to animation 0 and may pause. A dragged unit only runs Sprite.update.
     */
    public final void update() {
        if (super.active) {
            if (isDragging) {
                super.update();
            } else {
                if (this != GameScreen2.player) {
                    int dx = Math.abs(posX - GameScreen2.player.posX);
                    int dy = Math.abs(posY - GameScreen2.player.posY);
                    if (dx < 30 && dy < 30) {
                        cooldown = 10;
                        if (dx < 25 && dy < 25) {
                            if (animation != 1) {
                                setAnimation(1, false);
                                isAttacking = true;
                            }

                            // advance the animation while staying in place
                            int savedX = posX;
                            int savedY = posY;
                            super.update();
                            posX = savedX;
                            posY = savedY;
                            GameScreen2.opponent = this;
                        }
                    } else {
                        isAttacking = false;
                        if (cooldown < -70) {
                            setAnimation(0, false);
                            // The low byte is below 40 for 40 of its 256 values, about a 16%
                            // chance, and the pause lasts 15 to 30 frames.
                            if ((GameScreen.random.nextInt() & 255) < 40) {
                                cooldown = 15 + (GameScreen.random.nextInt() & 15);
                            }
                        }
                    }
                }

                --delay;
                // Sprite movement runs only after cooldown drops below zero, so a unit just told
                // to wait 10 frames stands still for those frames.
                if (--cooldown < 0) {
                    super.update();
                }
            }
        }
    }

    /**
     * Hidden or inactive units never report a touch; otherwise skipFrames may suppress alternate
     * checks before Sprite's test runs.
     */
    public final boolean checkTouch(int pointX, int pointY) {
        if (super.active && super.visible) {
            if (skipFrames > 0 && --skipFrames % 2 == 0) {
                return false;
            } else {
                return super.checkTouch(pointX, pointY);
            }
        } else {
            return false;
        }
    }

    /**
     * Chooses animation 4 for horizontal moves with direction 1 for positive x and 3 for negative
     * x, then lets any y movement override it with 2 for positive y or 3 for negative y; no
     * movement gives 0 and also ends dragging.
     */
    public final void steer(int moveX, int moveY, boolean dragging) {
        isDragging = dragging;
        int newAnimation = 0;
        if (moveX == 0 && moveY == 0) {
            isDragging = false;
        }

        if (moveX > 0) {
            newAnimation = 4;
            direction = 1;
        } else if (moveX < 0) {
            newAnimation = 4;
            direction = 3;
        }

        if (moveY > 0) {
            newAnimation = 2;
        } else if (moveY < 0) {
            newAnimation = 3;
        }

        setVelocity(moveX, moveY);
        // The animation is only restarted when it changes or was unset, so a continued move keeps
        // playing smoothly.
        if (animation == -1 || newAnimation != animation) {
            setAnimation(newAnimation, false);
        }

    }

    /**
     * Draws the player's block at the top left with anchor 0 and lines going down, and the
     * opponent's at the bottom right with lineHeight negated so its second line sits above the
     * first. State 3 shows the selected slot's health as a three-digit number, states 4 and 5 show
     * the last rewards, and every other state shows level and slot label.
     */
    public final void drawStats() {
        int anchor = 0;
        int textY = 5;
        int textX = 0;
        int lineHeight = GMIDlet.getFontHeight(2);
        int iconHeight = 0;
        if (iconIndex != -1) {
            iconHeight = GMIDlet.getSpriteHeight(iconIndex);
            textX = GMIDlet.getSpriteWidth(iconIndex) + 5;
        }

        if (GameScreen2.player == this) {
            GMIDlet.drawSprite(iconIndex, 0, 0);
            GMIDlet.drawString(1, name, 0, iconHeight - 1, 0);
        } else {
            // the opponent's stats are drawn bottom-right, growing upwards
            int nameHeight = GMIDlet.getFontHeight(1);
            anchor = Graphics.BOTTOM | Graphics.RIGHT;
            int bottom = GameScreen2.screenHeight;
            lineHeight *= -1;
            if (iconIndex != -1) {
                textX = GameScreen2.screenWidth - GMIDlet.getSpriteWidth(iconIndex);
                GMIDlet.drawSprite(iconIndex, textX, bottom - iconHeight - nameHeight + 3);
                GMIDlet.drawString(1, name, GameScreen2.screenWidth, bottom, Graphics.BOTTOM | Graphics.RIGHT);
                textY = bottom - (nameHeight + 5);
            } else {
                textX = GameScreen2.screenWidth;
                GMIDlet.drawString(1, name, textX, bottom, Graphics.BOTTOM | Graphics.RIGHT);
                // Without an icon, the health number is centred within a height of three digit
                // images.
                iconHeight = GMIDlet.getImageHeight(4) * 3;
                textY = bottom - nameHeight;
            }

            textX -= 5;
        }

        switch (GameScreen2.state) {
        case 3: {
            int digitHeight = GMIDlet.getImageHeight(4);
            int numberY;
            int offsetX;
            if (anchor == 0) {
                // Centres the digits on the icon: an icon 30 high and digits 10 high give (30 -
                // 10) >> 1 = 10.
                numberY = iconHeight - digitHeight >> 1;
                offsetX = GMIDlet.getImageWidth(4) / 10 * 3;
            } else {
                numberY = textY - (iconHeight - digitHeight >> 1);
                offsetX = 0 - GMIDlet.getStringWidth(2, GameScreen.dialogStrings[19]);
            }

            GMIDlet.drawNumber(4, slots[selectedSlot].health, 3, textX + offsetX, numberY, -8, true);
            GMIDlet.drawString(2, GameScreen.dialogStrings[19], textX + offsetX, numberY + digitHeight, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        case 4:
        case 5:
            // the player's gains blink
            if (GameScreen2.player == this && GameScreen2.frameCount % 4 == 0) {
                break;
            }

            GMIDlet.drawString(3, "+" + experienceGain + " " + GameScreen.strings[10], textX, textY, anchor);
            GMIDlet.drawString(3, "+" + powerGain + "(" + power + ") " + GameScreen.dialogStrings[7], textX, textY + lineHeight, anchor);
            return;
        default:
            GMIDlet.drawString(2, GameScreen.strings[28] + " " + level, textX, textY, anchor);
            if (selectedSlot < slots.length && slots[selectedSlot] != null) {
                GMIDlet.drawString(2, slots[selectedSlot].label, textX, textY + lineHeight, anchor);
            }
            break;
        }

    }

    /**
     * Scans the buff pairs for types 0, 1 and 2 and passes what it found to the selected slot's
     * layoutStatus, together with whether more than one slot exists. That call returns the y where
     * the name and experience go, right-aligned.
     */
    public final void drawStatus(byte selectedRow) {
        boolean hasDefend = false;
        boolean hasSupport = false;
        boolean hasSpecial = false;

        for (int i = 0; i < buffPairs.length; i += 2) {
            if (buffPairs[i] == 0) {
                hasDefend = true;
            } else if (buffPairs[i] == 1) {
                hasSupport = true;
            } else if (buffPairs[i] == 2) {
                hasSpecial = true;
            } else if (hasDefend && hasSupport && hasSpecial) {
                break;
            }
        }

        int statusY = slots[selectedSlot].layoutStatus(selectedRow, countSlots() > 1, hasDefend, hasSupport, hasSpecial);
        GMIDlet.drawString(3, name + ' ' + experience, GameScreen2.screenWidth, statusY, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws the selected slot's label and preview, side arrows when there is more than one slot,
     * then the selected card's name with up and down arrows when there is more than one card, and
     * its charge count. selectedCard must point at a used pair, because its id indexes
     * Action.names.
     */
    public final void drawCard(int top) {
        int width = GameScreen2.screenWidth;
        int centerX = width >> 1;
        int arrowWidth = GMIDlet.getImageWidth(3);
        int arrowHeight = GMIDlet.getImageHeight(3);
        GMIDlet.drawString(0, slots[selectedSlot].label, centerX, top, Graphics.TOP | Graphics.HCENTER);
        int previewY = top + GMIDlet.getFontHeight(0);
        GMIDlet.drawFrame(10, width - GameScreen2.previewWidth >> 1, previewY, 6, 1, slots[selectedSlot].imageIndex, 0);
        if (countSlots() > 1) {
            GMIDlet.drawFrame(3, (width - GameScreen2.previewWidth >> 1) - arrowWidth, previewY + (GameScreen2.previewHeight - arrowHeight >> 1), 2, 1, 0, 0);
            GMIDlet.drawFrame(3, (width - GameScreen2.previewWidth >> 1) + (arrowWidth >> 1) + GameScreen2.previewWidth, previewY + (GameScreen2.previewHeight - arrowHeight >> 1), 2, 1, 1, 0);
        }

        int cardY = previewY + (GameScreen2.previewHeight + GMIDlet.getFontHeight(1));
        byte card = cardPairs[selectedCard];
        GMIDlet.drawString(0, Action.names[card], centerX, cardY, Graphics.TOP | Graphics.HCENTER);
        if (countEntries(cardPairs) > 1) {
            GMIDlet.drawFrame(3, width - arrowWidth >> 1, cardY - arrowHeight, 1, 2, 0, 0);
            GMIDlet.drawFrame(3, width - arrowWidth >> 1, cardY + (arrowHeight >> 1) + GMIDlet.getFontHeight(0) + GMIDlet.getFontHeight(2), 1, 2, 0, 1);
        }

        int countY = cardY + GMIDlet.getFontHeight(0);
        GMIDlet.drawString(3, GameScreen.dialogStrings[20] + cardPairs[selectedCard + 1], centerX, countY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Steps through 0..4 with wraparound until it lands on a non-null slot or comes back to the
     * start; from slot 4 going forward it tries 0, then 1, and so on. With every slot null it ends
     * on the starting index.
     */
    public final void cycleSlot(boolean forward) {
        byte start = selectedSlot;

        do {
            if (forward) {
                ++selectedSlot;
            } else {
                --selectedSlot;
            }

            if (selectedSlot >= 5) {
                selectedSlot = 0;
            } else if (selectedSlot < 0) {
                selectedSlot = 4;
            }
        } while (slots[selectedSlot] == null && selectedSlot != start);

    }

    /**
     * Like cycleSlot but in steps of 2 over the card ids at 0..8, stopping on a used pair or back
     * at the start.
     */
    public final void cycleCard(boolean forward) {
        byte start = selectedCard;

        do {
            if (forward) {
                selectedCard += 2;
            } else {
                selectedCard -= 2;
            }

            if (selectedCard >= 10) {
                selectedCard = 0;
            } else if (selectedCard < 0) {
                selectedCard = 8;
            }
        } while (cardPairs[selectedCard] == -1 && selectedCard != start);

    }

    // uses one charge of the selected card; an empty card is replaced by the last one
    private void consumeCard() {
        byte remaining = --cardPairs[selectedCard + 1];
        byte i;
        if (remaining == 0) {
            // Moves the last used pair after the emptied one into its place, keeping used pairs
            // packed: with cards at 0, 2, 4 and 6, emptying 2 moves the card from 6 into 2.
            for (i = 8; i > selectedCard; i -= 2) {
                if (cardPairs[i] != -1) {
                    cardPairs[selectedCard] = cardPairs[i];
                    cardPairs[selectedCard + 1] = cardPairs[i + 1];
                    cardPairs[i] = -1;
                    cardPairs[i + 1] = -1;
                    return;
                }
            }

            // No later card exists, so the pair is freed and selection returns to the first pair.
            cardPairs[selectedCard] = -1;
            cardPairs[selectedCard + 1] = -1;
            selectedCard = 0;
        }
    }

    /**
     * Puts the action in the first empty slot; returns false without storing it when all five are
     * used.
     */
    public final boolean addItem(Action action) {
        for (int i = 0; i < 5; ++i) {
            if (slots[i] == null) {
                slots[i] = action;
                return true;
            }
        }

        return false;
    }

    /**
     * Hands the selected slot to other and fills the hole with the last used slot after it. It
     * returns false, leaving this unit's slots unchanged, when other has no room and required is
     * set, or when this is not the player and the state is not 8. With required false, the item
     * leaves this unit even when other was full.
     */
    private boolean transferItem(Unit other, boolean required) {
        if (!other.addItem(slots[selectedSlot]) && required || GameScreen2.player != this && GameScreen2.state != 8) {
            return false;
        }

        // Keeps used slots packed: with slots 0 to 3 used, giving away slot 1 moves slot 3 into
        // it.
        for (int i = 4; i > selectedSlot; --i) {
            if (slots[i] != null) {
                slots[selectedSlot] = slots[i];
                slots[i] = null;
                return true;
            }
        }

        // Nothing used followed the selected slot, so it is cleared and selection falls back to
        // slot 0.
        slots[selectedSlot] = null;
        selectedSlot = 0;
        return true;
    }

    private byte countSlots() {
        byte count = 0;

        for (int i = 0; i < 5; ++i) {
            if (slots[i] != null) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Each call finds the next buff pair of cardType after the previous match and lets the
     * selected slot compute its upgraded value, so repeated calls cycle through all matching
     * pairs.
     */
    public final void applyEffect(byte cardType) {
        foundIndex = findPair(foundIndex, cardType);
        if (foundIndex >= 0) {
            buffPairs[foundIndex + 1] = slots[selectedSlot].upgrade(buffPairs[foundIndex + 1], cardType);
        }

    }

    // searches the buff pairs after the given position for the given type, wrapping around
    private byte findPair(byte start, byte key) {
        // Positions are checked from start + 2 onward, wrapping from 58 to 0, so start itself is
        // checked last; -1 is treated as start 0.
        if (start == -1) {
            start = 0;
        }

        byte index = start;

        do {
            if ((index += 2) >= 60) {
                index = 0;
            }

            if (buffPairs[index] == key) {
                break;
            }
        } while (index != start);

        return buffPairs[index] != key ? -1 : index;
    }

    /**
     * Refills a unit that is short of items, assuming used entries are packed at the front. With
     * at most two slots used, every slot from 4 down to the used count gets a random attack
     * action. With at most ten buff pairs, pairs from the used count up to pair 19 get a random
     * type 0..2 and a value in that type's table. With at most two cards, cards from 4 down to the
     * count get random ids with 3 charges.
     */
    public final void randomizeLoadout() {
        byte slotCount = countSlots();
        byte buffCount = countEntries(buffPairs);
        byte cardCount = countEntries(cardPairs);

        if (slotCount <= 2) {
            for (int i = 4; i >= slotCount; --i) {
                // Math.abs of the remainder keeps the id in 0..length - 1 for either sign of
                // nextInt.
                int actionId = Math.abs(GameScreen.random.nextInt() % Action.attackCards.length);
                slots[i] = new Action((byte) actionId);
            }
        }

        if (buffCount <= 10) {
            for (int i = buffCount; i < 20; ++i) {
                byte type = (byte) Math.abs(GameScreen.random.nextInt() % 3);
                int typeSize;
                switch (type) {
                case 0:
                    typeSize = Action.defendCards.length;
                    break;
                case 1:
                    typeSize = Action.supportCards.length;
                    break;
                case 2:
                    typeSize = Action.specialCards.length;
                    break;
                default:
                    typeSize = 1;
                }

                byte value = (byte) Math.abs(GameScreen.random.nextInt() % typeSize);
                buffPairs[i << 1] = type;
                buffPairs[(i << 1) + 1] = value;
            }
        }

        if (cardCount <= 2) {
            for (int i = 4; i >= cardCount; --i) {
                byte card = (byte) Math.abs(GameScreen.random.nextInt() % Action.names.length);
                cardPairs[i << 1] = card;
                cardPairs[(i << 1) + 1] = 3;
            }
        }

    }

    /**
     * Sorts the slots, buffs and cards in place, then builds one row per item, each an icon placed
     * left of its text by the text's width and a text of name plus price. Slot rows come first,
     * then buff rows, then card rows, which is the index order takeSlot and giveSlot decode.
     */
    public final UiNode[] buildMenu() {
        byte slotCount = countSlots();
        byte buffCount = countEntries(buffPairs);
        byte cardCount = countEntries(cardPairs);
        UiNode[] nodes = new UiNode[slotCount + buffCount + cardCount];
        int index = 0;

        // Swapping whenever item i is below item j, over every pair (i, j), leaves the first
        // slotCount slots sorted by ascending imageIndex; slots beyond that count are never
        // touched, so used slots must be packed at the front.
        for (int i = 0; i < slotCount; ++i) {
            for (int j = 0; j < slotCount; ++j) {
                if (slots[i].imageIndex < slots[j].imageIndex) {
                    Action swap = slots[i];
                    slots[i] = slots[j];
                    slots[j] = swap;
                }
            }
        }

        for (int i = 0; i < slotCount; ++i) {
            UiNode icon = new UiNode(UiNode.UITOOLTIP, -1, new byte[]{5, 0});
            UiNode text = new UiNode(UiNode.MENU, -1, slots[i].label + "  " + slots[i].getPoints());
            icon.x = -text.getWidth();
            nodes[index] = new UiNode(UiNode.UIROW, -1, new UiNode[]{icon, text});
            ++index;
        }

        // The same sort on buff pairs, by type and then by value; when types are equal, swapping
        // only the values is the same as swapping the pairs.
        for (int i = 0; i < buffCount << 1; i += 2) {
            for (int j = 0; j < buffCount << 1; j += 2) {
                if (buffPairs[i] < buffPairs[j]) {
                    byte type = buffPairs[i];
                    byte value = buffPairs[i + 1];
                    buffPairs[i] = buffPairs[j];
                    buffPairs[i + 1] = buffPairs[j + 1];
                    buffPairs[j] = type;
                    buffPairs[j + 1] = value;
                } else if (buffPairs[i] == buffPairs[j] && buffPairs[i + 1] < buffPairs[j + 1]) {
                    byte value = buffPairs[i + 1];
                    buffPairs[i + 1] = buffPairs[j + 1];
                    buffPairs[j + 1] = value;
                }
            }
        }

        for (int i = 0; i < buffCount; ++i) {
            int pairIndex = i << 1;
            // Buff rows use icon 2 plus the buff type, slot rows icon 5 and card rows icon 0.
            UiNode icon = new UiNode(UiNode.UITOOLTIP, -1, new byte[]{(byte) (2 + buffPairs[pairIndex]), 0});
            UiNode text = new UiNode(UiNode.MENU, -1, Action.cardName(buffPairs[pairIndex], buffPairs[pairIndex + 1]) + "  " + Action.cardPoints(buffPairs[pairIndex], buffPairs[pairIndex + 1]));
            icon.x = -text.getWidth();
            nodes[index] = new UiNode(UiNode.UIROW, -1, new UiNode[]{icon, text});
            ++index;
        }

        for (int i = 0; i < cardCount << 1; i += 2) {
            for (int j = 0; j < cardCount << 1; j += 2) {
                if (cardPairs[i] < cardPairs[j]) {
                    byte card = cardPairs[i];
                    byte charges = cardPairs[i + 1];
                    cardPairs[i] = cardPairs[j];
                    cardPairs[i + 1] = cardPairs[j + 1];
                    cardPairs[j] = card;
                    cardPairs[j + 1] = charges;
                }
            }
        }

        for (int i = 0; i < cardCount; ++i) {
            int pairIndex = i << 1;
            UiNode icon = new UiNode(UiNode.UITOOLTIP, -1, new byte[]{0, 0});
            UiNode text = new UiNode(UiNode.MENU, -1, Action.names[cardPairs[pairIndex]] + "  " + Action.cardValues[cardPairs[pairIndex]]);
            icon.x = -text.getWidth();
            nodes[index] = new UiNode(UiNode.UIROW, -1, new UiNode[]{icon, text});
            ++index;
        }

        return nodes;
    }

    // index runs over the other unit's slots, then its buff pairs, then its card pairs
    public final boolean takeSlot(int index, Unit unit) {
        byte slotCount = unit.countSlots();
        byte buffCount = unit.countEntries(unit.buffPairs);

        if (index < slotCount) {
            unit.selectedSlot = (byte) index;
            int price = unit.slots[index].getPoints();
            if (unit.transferItem(this, true)) {
                experience -= price;
                return true;
            }
        } else if (index - slotCount < buffCount) {
            // Shift binds looser than subtraction, so this is (index - slotCount) * 2.
            int pairIndex = index - slotCount << 1;
            int price = Action.cardPoints(unit.buffPairs[pairIndex], unit.buffPairs[pairIndex + 1]);
            if (unit.movePair(this, true, pairIndex, true)) {
                experience -= price;
                return true;
            }
        } else {
            int pairIndex = index - slotCount - buffCount << 1;
            byte price = Action.cardValues[unit.cardPairs[pairIndex]];
            if (unit.movePair(this, false, pairIndex, true)) {
                experience -= price;
                return true;
            }
        }

        return false;
    }

    /**
     * Sells an item to unit and adds its price to experience, using the same index scheme as
     * takeSlot. Because required is false, a buyer with no room does not block the sale.
     */
    public final boolean giveSlot(int index, Unit unit) {
        byte slotCount = countSlots();
        byte buffCount = countEntries(buffPairs);

        if (index < slotCount) {
            selectedSlot = (byte) index;
            int price = slots[selectedSlot].getPoints();
            if (transferItem(unit, false)) {
                experience += price;
                return true;
            }
        } else if (index - slotCount < buffCount) {
            int pairIndex = index - slotCount << 1;
            int price = Action.cardPoints(buffPairs[pairIndex], buffPairs[pairIndex + 1]);
            if (movePair(unit, true, pairIndex, false)) {
                experience += price;
                return true;
            }
        } else {
            int pairIndex = index - slotCount - buffCount << 1;
            byte price = Action.cardValues[cardPairs[pairIndex]];
            if (movePair(unit, false, pairIndex, false)) {
                experience += price;
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the pair in the first free position of the chosen array; returns false when all pairs
     * are used.
     */
    public final boolean addPair(boolean buff, byte type, byte value) {
        byte[] pairs = buff ? buffPairs : cardPairs;
        int length = pairs.length;

        for (int i = 0; i < length; i += 2) {
            if (pairs[i] == -1) {
                pairs[i] = type;
                pairs[i + 1] = value;
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the pair at pairIndex to unit and removes it here, filling the hole with the last
     * used pair so used pairs stay packed. With required set and unit full, nothing changes and
     * false is returned; otherwise the pair is removed even if unit had no room.
     */
    private boolean movePair(Unit unit, boolean buff, int pairIndex, boolean required) {
        byte[] pairs = buff ? buffPairs : cardPairs;
        int length = pairs.length;
        if (unit.addPair(buff, pairs[pairIndex], pairs[pairIndex + 1]) || !required) {
            int i = length - 2;

            while (i > pairIndex) {
                if (pairs[i] != -1) {
                    pairs[pairIndex] = pairs[i];
                    pairs[pairIndex + 1] = pairs[i + 1];
                    pairs[i] = -1;
                    pairs[i + 1] = -1;
                    return true;
                }

                i -= 2;
            }

            pairs[pairIndex] = -1;
            pairs[pairIndex + 1] = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Since runScript needs delay below zero and update decrements it once per call, the next step
     * runs after 11 updates.
     */
    public final void resetDelay() {
        delay = 10;
    }

    /**
     * Once delay is below zero, runs one step of the unit's script and advances phase. With lines,
     * phase picks a line spoken by this unit or, if listed in playerLines, by the player, and the
     * last line also starts scriptIds[0]. Without lines, phase picks a script id, clamped to the
     * last one. With neither, phase 0 shows one of texts 0 to 2, and later phases show texts 6 to
     * 8 or 3 to 5 depending on playsForKeeps and then flag a battle.
     */
    public final void runScript() {
        if (delay < 0) {
            String message;
            if (lineIds != null) {
                if (phase < lineIds.length && lineIds[phase] < GameScreen.scriptTexts.length) {
                    message = GameScreen.scriptTexts[lineIds[phase]];
                    Unit speaker = this;
                    if (playerLines != null) {
                        for (int i = 0; i < playerLines.length; ++i) {
                            if (playerLines[i] == phase) {
                                speaker = GameScreen2.player;
                            }
                        }
                    }

                    GameScreen2.activeScreen.showMessage(message, speaker);
                    if (scriptIds != null && phase == lineIds.length - 1) {
                        GameScreen2.startScript(Sprite.toUnsigned(scriptIds[0]), null);
                    }
                } else if (scriptIds != null && scriptIds.length > 1) {
                    int argIndex;
                    // After the lines run out, phases map onto later script ids: with 3 lines and
                    // 3 ids, phase 3 starts id 1, phase 4 id 2, and any later phase stays on id 2.
                    if ((argIndex = phase - lineIds.length + 1) >= scriptIds.length) {
                        argIndex = scriptIds.length - 1;
                    }

                    int scriptId = Sprite.toUnsigned(scriptIds[argIndex]);
                    GameScreen2.startScript(scriptId, null);
                }
            } else {
                int index;
                if (scriptIds != null && scriptIds.length > 0) {
                    if ((index = phase) >= scriptIds.length) {
                        index = scriptIds.length - 1;
                    }

                    int scriptId = Sprite.toUnsigned(scriptIds[index]);
                    GameScreen2.startScript(scriptId, null);
                } else if (phase == 0) {
                    byte messageIndex = (byte) Math.abs(GameScreen.random.nextInt() % 3);
                    message = GameScreen.scriptTexts[messageIndex];
                    GameScreen2.activeScreen.showMessage(message, this);
                } else {
                    if (playsForKeeps) {
                        index = 6 + Math.abs(GameScreen.random.nextInt() % 3);
                    } else {
                        index = 3 + Math.abs(GameScreen.random.nextInt() % 3);
                    }

                    message = GameScreen.scriptTexts[index];
                    GameScreen2.activeScreen.showMessage(message, this);
                    GameScreen2.battleAfterMessage = true;
                }
            }

            ++phase;
        }

    }

    /**
     * Prepares the unit for a battle using the selected slot and card, so both must be used. A
     * non-player with several slots first picks one at random. Power, the card's value and
     * launchSpeed go through the slot's apply, and the resulting health becomes maxHealth. The
     * player spends a card charge outside the tutorial; opponents start with a small drift and
     * their AI countdown.
     */
    public final void spawn(int startX, int startY, int launchSpeed) {
        byte slotCount;
        if (GameScreen2.player != this && (slotCount = countSlots()) > 1) {
            selectedSlot = (byte) Math.abs(GameScreen.random.nextInt() % slotCount);
        }

        sprite = new Sprite(slots[selectedSlot].spriteId());
        sprite.imageIndex = slots[selectedSlot].imageIndex;
        // Shifting by 8 gives fixed point; a strength of 3 becomes 768.
        strength = slots[selectedSlot].getStrength() << 8;
        sprite.init();
        updateSprite();
        sprite.visible = true;
        // Coordinates become fixed point, so x 40 is stored as 10240.
        sprite.posX = startX << 8;
        sprite.posY = startY << 8;
        sprite.maxSpeed = 1536;
        // Not engaged yet, so neither unit counts as striking first until it dashes.
        lastEngagedFrame = Integer.MAX_VALUE;
        inSpecialMove = isCharging = specialUsed = false;
        byte cardValue = Action.cardValues[cardPairs[selectedCard]];
        slots[selectedSlot].apply(power, cardValue, launchSpeed);
        maxHealth = slots[selectedSlot].health;
        if (GameScreen2.player == this) {
            if (!GameScreen2.tutorial) {
                consumeCard();
            }
        } else {
            sprite.speedX = -2;
            sprite.speedY = -2;
            nextActionTick = actionDelay;
        }

    }

    // picks the frame set from movement and health; lower health plays the frames slower
    private void updateSprite() {
        // Frame set 1 is used while a move runs, 0 otherwise.
        int frameSet = 0;
        if (moveTimer > 0) {
            frameSet = 1;
        }

        int health;
        if ((health = slots[selectedSlot].health) > 320) {
            // Health above 320 adds 2 to the frame set; exactly 320 keeps the lower one.
            frameSet += 2;
        }

        int frameDuration = 1;
        if (health < 640) {
            // Health 320 gives 4 - 960 / 640 = 3 ticks per frame, and health 0 gives 4; 640 or
            // more keeps 1.
            frameDuration = 4 - 3 * health / 640;
        }

        short[] frames;
        // Durations are stored at every other entry from index 9; the table is only rewritten when
        // the first of them differs.
        if ((frames = sprite.animTable[frameSet])[9] != frameDuration) {
            for (int i = 9; i < frames.length; i += 2) {
                frames[i] = (short) frameDuration;
            }
        }

        if (sprite.animation != frameSet) {
            sprite.setAnimation(frameSet, false);
        }

    }

    /**
     * A unit can enter battle only with at least one slot and one card; otherwise it shows dialog
     * string 9 for no slots or 10 for no cards and returns false.
     */
    public final boolean canDeploy() {
        if (slots != null && countSlots() > 0) {
            if (countEntries(cardPairs) > 0) {
                return true;
            }

            GameScreen2.activeScreen.showMessage(GameScreen.dialogStrings[10], this);
        } else {
            GameScreen2.activeScreen.showMessage(GameScreen.dialogStrings[9], this);
        }

        return false;
    }

    /**
     * Runs once per battle frame. An opponent decides every 2 to actionDelay + 1 frames, and only
     * while no move is running: it may turn towards the player, and within attackRange on both
     * axes it may attack. Then, for every unit, the slot recharges every 12th frame outside the
     * tutorial, a running move adds its push, and the arena pull and ring checks apply before
     * Sprite.update.
     */
    public final void think() {
        if (GameScreen2.player != this && --nextActionTick <= 0) {
            nextActionTick = (byte) (2 + Math.abs(GameScreen.random.nextInt() % actionDelay));
            if (moveTimer < 0) {
                if (Math.abs(GameScreen.random.nextInt() % 100) < aggression) {
                    alignTo(GameScreen2.player);
                }

                int dx = Math.abs(sprite.posX - GameScreen2.player.sprite.posX);
                int dy = Math.abs(sprite.posY - GameScreen2.player.sprite.posY);
                if (dx < attackRange << 8 && dy < attackRange << 8 && Math.abs(GameScreen.random.nextInt() % 100) < aggression) {
                    int roll = Math.abs(GameScreen.random.nextInt() % 100);
                    if (roll > attackThresholds[0]) {
                        int excess = roll - attackThresholds[0];
                        if (excess > attackThresholds[1]) {
                            specialMove();
                        } else {
                            dash(GameScreen2.player);
                        }
                    } else {
                        dash(null);
                    }
                }
            }
        }

        if (GameScreen2.frameCount % 12 == 0 && !GameScreen2.tutorial) {
            slots[selectedSlot].recharge();
        }

        // A dash with moveTimer 10 adds its push on the next 9 frames; the frame it reaches 0 ends
        // the charge and the special move.
        if (--moveTimer > 0) {
            sprite.speedX += velX;
            sprite.speedY += velY;
        } else {
            isCharging = false;
            inSpecialMove = false;
        }

        updateSprite();
        // pull towards the centre of the arena
        int offsetX = sprite.posX - (GameScreen2.screenWidth << 8);
        int offsetY = sprite.posY - (GameScreen2.screenWidth << 8);
        // The distance uses fixedMul so it stays in 8-bit fixed point; the pull is 1/40 of the
        // offset, applied every 5th frame, so an offset of 10240 (40 units) pulls by 256 (one
        // unit).
        int distance = sqrt(Sprite.fixedMul(offsetX, offsetX) + Sprite.fixedMul(offsetY, offsetY));
        int pullX = -(offsetX / 40);
        int pullY = -(offsetY / 40);
        if (GameScreen2.frameCount % 5 == 0) {
            sprite.move(pullX, pullY);
        }

        // Shift binds looser than addition, so the limit is (ring + ring / 16) << 8, e.g. 68 units
        // for a ring of 64. Past it, a tutorial unit is pushed back at 1.5 times the pull and
        // loses its push, while in a real battle its health drops to 0.
        if (distance >= GameScreen2.ringInnerSize + (GameScreen2.ringInnerSize >> 4) << 8) {
            if (GameScreen2.tutorial) {
                sprite.move(pullX + (pullX >> 1), pullY + (pullY >> 1));
                velX = 0;
                velY = 0;
            } else {
                slots[selectedSlot].health = 0;
            }
        } else if (distance >= GameScreen2.ringInnerSize << 8) {
            // Between the ring and the outer limit the unit is only pushed back, at 1.5 times the
            // pull.
            sprite.move(pullX + (pullX >> 1), pullY + (pullY >> 1));
        }

        sprite.update();
    }

    /**
     * Key bits 2, 64 and 256 push towards negative x and 1, 128 and 512 towards positive x; bits
     * 4, 64 and 128 push towards negative y and 8, 256 and 512 towards positive y. Opposite bits
     * cancel, so keys 3 give no x movement. Input is ignored while a move runs.
     */
    public final void applyInput(int keys) {
        if (moveTimer <= 0) {
            int moveX = 0;
            int moveY = 0;
            if ((keys & 2) != 0 || (keys & 64) != 0 || (keys & 256) != 0) {
                moveX = -1536;
            }

            if ((keys & 1) != 0 || (keys & 128) != 0 || (keys & 512) != 0) {
                moveX += 1536;
            }

            if ((keys & 4) != 0 || (keys & 64) != 0 || (keys & 128) != 0) {
                moveY = -1536;
            }

            if ((keys & 8) != 0 || (keys & 256) != 0 || (keys & 512) != 0) {
                moveY += 1536;
            }

            sprite.move(moveX, moveY);
        }

    }

    /**
     * Starts a 10-frame move and records this frame as the engagement time, taking a quarter of
     * the current speed as the per-frame push. With a target, it also marks a charge and alignTo
     * replaces the push with a fifth of the speed aimed at the target. Ignored while a move runs.
     */
    public final void dash(Unit target) {
        if (moveTimer <= 0) {
            lastEngagedFrame = GameScreen2.frameCount;
            velX = sprite.speedX >> 2;
            velY = sprite.speedY >> 2;
            if (target == null) {
                moveTimer = 10;
            } else {
                isCharging = true;
                moveTimer = 10;
                alignTo(target);
            }

            updateSprite();
        }

    }

    public final void specialMove() {
        // In tutorial step 8, the player's first special completes the step no matter what its
        // health is.
        if (GameScreen2.tutorial && !GameScreen2.tutorialExtra && GameScreen2.player == this && GameScreen2.tutorialStep == 8) {
            GameScreen2.tutorialMoves = 0;
            GameScreen2.tutorialExtra = true;
            GameScreen2.activeScreen.tutorialLines = null;
            moveTimer = 20;
            inSpecialMove = specialUsed = true;
        } else if (!specialUsed && slots[selectedSlot].health * 100 / maxHealth < 33) {
            moveTimer = 20;
            inSpecialMove = specialUsed = true;
        } else {
            dash(null);
        }

    }

    // turns the current speed, slightly boosted, towards the target
    private void alignTo(Unit target) {
        int dx = target.sprite.posX - sprite.posX;
        int dy = target.sprite.posY - sprite.posY;
        int distance;
        // With zero distance the speed is left unchanged. Otherwise the speed is boosted by a
        // quarter, its length measured, and the velocity redirected along (dx, dy) by dx /
        // distance and dy / distance.
        if ((distance = sqrt(Sprite.fixedMul(dx, dx) + Sprite.fixedMul(dy, dy))) != 0) {
            velX = sprite.speedX + (sprite.speedX >> 2);
            velY = sprite.speedY + (sprite.speedY >> 2);
            int speed = sqrt(Sprite.fixedMul(velX, velX) + Sprite.fixedMul(velY, velY));
            velX = dx * speed / distance;
            velY = dy * speed / distance;
            sprite.speedX = velX;
            sprite.speedY = velY;
            velX /= 5;
            velY /= 5;
        }

    }

    /**
     * On overlap, places the shared hit effect at the midpoint in whole units, vibrates, and
     * exchanges momentum. Outside the tutorial, the unit that engaged first deals damage through
     * the other's slot's absorb: a special doubles multiplier and bonus, and a charge doubles the
     * bonus. With equal engagement frames, such as both Integer.MAX_VALUE, nobody is damaged.
     * Every collision clears both units' engagement state.
     */
    public final boolean fight(Unit other) {
        Sprite otherSprite = other.sprite;
        boolean collided;
        if (!sprite.overlaps(otherSprite)) {
            collided = false;
        } else {
            GameScreen2.hitEffect.posX = sprite.posX + (other.sprite.posX - sprite.posX >> 1) >> 8;
            GameScreen2.hitEffect.posY = sprite.posY + (other.sprite.posY - sprite.posY >> 1) >> 8;
            GameScreen2.hitEffect.visible = true;
            GameScreen2.hitEffect.setAnimation(0, false);
            GMIDlet.vibrate(150);
            // exchange momentum weighted by strength
            int speedX = sprite.speedX;
            int speedY = sprite.speedY;
            int otherSpeedX = otherSprite.speedX;
            int otherSpeedY = otherSprite.speedY;
            // The sum is shifted down by 8 so each quotient below keeps 8 fractional bits. Equal
            // strengths of 512 give a total of 4, ratios 0 and 256, and so the two units swap
            // speeds.
            int totalStrength = strength + other.strength >> fixedShift;
            sprite.speedX = (strength - other.strength) / totalStrength * speedX;
            sprite.speedX >>= fixedShift;
            sprite.speedX += (other.strength << 1) / totalStrength * otherSpeedX >> fixedShift;
            sprite.speedY = (strength - other.strength) / totalStrength * speedY;
            sprite.speedY >>= fixedShift;
            sprite.speedY += (other.strength << 1) / totalStrength * otherSpeedY >> fixedShift;
            // After the exchange, half of each axis is added to the other with opposite sign,
            // turning the rebound away from a straight line.
            int newSpeedX = sprite.speedX;
            sprite.speedX += sprite.speedY >> 1;
            sprite.speedY -= newSpeedX >> 1;
            other.sprite.speedX = (strength << 1) / totalStrength * speedX;
            other.sprite.speedX >>= fixedShift;
            other.sprite.speedX += (other.strength - strength) / totalStrength * otherSpeedX >> fixedShift;
            other.sprite.speedY = (strength << 1) / totalStrength * speedY;
            other.sprite.speedY >>= fixedShift;
            other.sprite.speedY += (other.strength - strength) / totalStrength * otherSpeedY >> fixedShift;
            int otherNewSpeedX = other.sprite.speedX;
            other.sprite.speedX += other.sprite.speedY >> 1;
            other.sprite.speedY -= otherNewSpeedX >> 1;
            if (GameScreen2.tutorial) {
                // In tutorial steps 6 and 7, the third hit this unit lands first, with step 6
                // needing a plain dash and step 7 a charge, completes the step; tutorial
                // collisions never deal damage.
                if (!GameScreen2.tutorialExtra && (lastEngagedFrame < other.lastEngagedFrame && GameScreen2.tutorialStep == 6 && !isCharging || lastEngagedFrame < other.lastEngagedFrame && GameScreen2.tutorialStep == 7 && isCharging) && ++GameScreen2.tutorialMoves > 2) {
                    GameScreen2.tutorialMoves = 0;
                    GameScreen2.tutorialExtra = true;
                    GameScreen2.activeScreen.tutorialLines = null;
                }

                lastEngagedFrame = Integer.MAX_VALUE;
                other.lastEngagedFrame = Integer.MAX_VALUE;
                return true;
            }

            // the unit that engaged first deals the damage
            int bonus = 1;
            int multiplier = 1;
            if (lastEngagedFrame < other.lastEngagedFrame) {
                if (inSpecialMove) {
                    multiplier = 2;
                    bonus = 2;
                } else if (isCharging) {
                    bonus = 2;
                }

                slots[selectedSlot].recharge();
                other.slots[other.selectedSlot].absorb(slots[selectedSlot], level, other.level, multiplier, bonus);
            } else if (other.lastEngagedFrame < lastEngagedFrame) {
                if (other.inSpecialMove) {
                    multiplier = 2;
                    bonus = 2;
                } else if (other.isCharging) {
                    bonus = 2;
                }

                other.slots[other.selectedSlot].recharge();
                slots[selectedSlot].absorb(other.slots[other.selectedSlot], other.level, level, multiplier, bonus);
            }

            lastEngagedFrame = Integer.MAX_VALUE;
            inSpecialMove = false;
            isCharging = false;
            other.lastEngagedFrame = Integer.MAX_VALUE;
            other.inSpecialMove = false;
            other.isCharging = false;
            collided = true;
        }

        return collided;
    }

    /**
     * A win gives 40 experience per level the other is above this one, otherwise 20, and 5 power
     * plus a fifth of any power gap: beating level 5 at level 3 gives 80, and beating 200 power at
     * 150 gives 15. A loss gives 10 experience per level of gap and a tenth of the power gap, or
     * nothing against a weaker unit.
     */
    public final void setRewards(boolean won, Unit other) {
        if (won) {
            if (other.level > level) {
                experienceGain = (other.level - level) * 40;
            } else {
                experienceGain = 20;
            }

            if (other.power >= power) {
                powerGain = 5 + (other.power - power) / 5;
            } else {
                powerGain = 5;
            }
        } else {
            if (other.level > level) {
                experienceGain = (other.level - level) * 10;
            } else {
                experienceGain = 0;
            }

            if (other.power > power) {
                powerGain = (other.power - power) / 10;
            } else {
                powerGain = 0;
            }

            // The loser hands over its selected slot even if the winner has no room, since
            // required is false.
            if (GameScreen2.opponent.playsForKeeps) {
                transferItem(other, false);
            }
        }

        // Ends any running move, so the AI sees the unit as idle.
        moveTimer = -1;
        addRewards(experienceGain, powerGain);
    }

    /**
     * Amounts are ignored in the tutorial, but level and the level triggers are still recomputed
     * from power.
     */
    public final void addRewards(int experienceAmount, int powerAmount) {
        if (!GameScreen2.tutorial) {
            experience += experienceAmount;
            power += powerAmount;
        }

        if (power > 500) {
            power = 500;
        }

        level = power / 50;
        if (triggerLevels != null && triggerActions != null) {
            for (int i = 0; i < triggerLevels.length; ++i) {
                // Since level is at most 10 after the cap, the 127 written here keeps each trigger
                // from firing twice.
                if (level >= triggerLevels[i]) {
                    triggerLevels[i] = 127;
                    GameScreen2.startScript(triggerActions[i], null);
                }
            }
        }

    }

    public static final boolean isKnown(byte id) {
        for (int i = 0; i < knownIds.length; ++i) {
            if (knownIds[i] == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds id to the shared list unless it is already there, using the first free cell. The
     * duplicate check only covers entries before the first free cell. When the list is full, it
     * grows by three: id goes in the first new cell and the other two are marked free.
     */
    public final void addKnown(byte id) {
        int i;
        for (i = 0; i < knownIds.length; ++i) {
            if (knownIds[i] == id) {
                return;
            }

            if (knownIds[i] == -1) {
                knownIds[i] = id;
                return;
            }
        }

        int length = knownIds.length;
        byte[] oldIds = knownIds;
        knownIds = new byte[length + 3];
        System.arraycopy(oldIds, 0, knownIds, 0, length);
        knownIds[length] = id;
        knownIds[length + 1] = knownIds[length + 2] = -1;
    }

    /**
     * Reads back what writeState writes, in the same order. After clearSlots, each count gives
     * that many slots, or count * 2 bytes of pairs placed at the front, so restored entries are
     * packed. The trigger levels fill the whole existing array, so its length must equal the saved
     * count; known ids are read only for the player.
     */
    public final void readState(DataInputStream stream) throws IOException {
        phase = stream.readByte();
        power = stream.readShort();
        level = stream.readByte();
        experience = stream.readInt();
        selectedSlot = stream.readByte();
        super.visible = stream.readBoolean();
        clearSlots();
        short slotCount = stream.readShort();

        for (int i = 0; i < slotCount; ++i) {
            slots[i] = new Action(stream);
        }

        short count = stream.readShort();
        stream.readFully(cardPairs, 0, count << 1);
        count = stream.readShort();
        stream.readFully(buffPairs, 0, count << 1);
        count = stream.readShort();
        if (triggerLevels != null && count > 0) {
            stream.readFully(triggerLevels);
        }

        posX = stream.readInt();
        posY = stream.readInt();
        if (this == GameScreen2.player) {
            count = stream.readShort();
            // When the saved count doesn't fit, the list is replaced by one with three spare
            // cells, e.g. a count of 5 with length 5 gives length 8; cells past the count are
            // marked free.
            if (knownIds == null || count >= knownIds.length) {
                knownIds = new byte[count + 3];
            }

            stream.readFully(knownIds, 0, count);
            for (int i = count; i < knownIds.length; ++i) {
                knownIds[i] = -1;
            }
        }

    }

    /**
     * Writes phase, power, level, experience, selected slot and visibility, then only the used
     * slots and pairs, each preceded by its count, so gaps are dropped. Trigger levels, position
     * and, for the player only, the known ids follow, the ids with a count of non-free cells
     * first.
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeByte(phase);
        stream.writeShort(power);
        stream.writeByte(level);
        stream.writeInt(experience);
        stream.writeByte(selectedSlot);
        stream.writeBoolean(super.visible);
        stream.writeShort(countSlots());

        int i;
        for (i = 0; i < 5; ++i) {
            if (slots[i] != null) {
                slots[i].writeState(stream);
            }
        }

        stream.writeShort(countEntries(cardPairs));

        for (i = 0; i < 5; ++i) {
            if (cardPairs[i << 1] != -1) {
                // Each used card pair is written as its two bytes, id then charges, which
                // readState copies back in order.
                stream.write(cardPairs, i << 1, 2);
            }
        }

        stream.writeShort(countEntries(buffPairs));

        for (i = 0; i < 30; ++i) {
            if (buffPairs[i << 1] != -1) {
                stream.write(buffPairs, i << 1, 2);
            }
        }

        if (triggerLevels != null) {
            stream.writeShort(triggerLevels.length);
            stream.write(triggerLevels);
        } else {
            stream.writeShort(0);
        }

        stream.writeInt(posX);
        stream.writeInt(posY);
        if (this == GameScreen2.player) {
            int knownCount = 0;

            for (i = 0; i < knownIds.length; ++i) {
                if (knownIds[i] != -1) {
                    ++knownCount;
                }
            }

            stream.writeShort(knownCount);

            for (i = 0; i < knownIds.length; ++i) {
                if (knownIds[i] != -1) {
                    stream.writeByte(knownIds[i]);
                }
            }
        }

    }
}
