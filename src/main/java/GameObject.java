/*
 * Models one object in the game world: its position, heading, type, collision box, state and
 * current animation. init sets the type's collision box and a starting state, and setState turns a
 * type and state into a resource id, copies that resource into the object's Animation, and
 * restarts it either looping or playing once. Each frame, the world calls advance to run the
 * animation, update to make timed and animation-finished state changes, and paint to draw at the
 * screen point GameWorld derives from x, y and z. State 7 marks an inactive object, and advance,
 * update and paint return early on it. Types 70 to 74 pick their frames from the heading through
 * lookupFrame and frameTable.
 */
import javax.microedition.lcdui.Graphics;

public final class GameObject {
    /**
     * Gives the clock that startTime and getElapsed measure against, and the drawDigits and
     * isClear calls used while painting.
     */
    private GameWorld world;
    public int type;
    public int x;
    public int y;
    public int z;
    /**
     * Masked with 0x3FF in lookupFrame and paint, so 1024 units make one full turn.
     */
    public int heading;
    public int state;
    /**
     * World time of the last setState call with a non-zero state; setState(0) leaves it unchanged.
     */
    public int startTime;
    /**
     * Read and replaced only by rescale, which scales the three offsets by the change in speed.
     */
    public int speed;
    public int offsetX;
    public int offsetY;
    public int offsetZ;
    /**
     * The collision box is relative to x and y, and boundsW and boundsH are its width and height
     * in the same world units.
     */
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;
    /**
     * init clears this before choosing bounds. Bit 1 is set only for types 1, 2, 3, 6 and 42. Bit
     * 0 is set by setState for many types and is cleared only for type 45 entering state 8.
     */
    public int flags;
    /**
     * Drawn as digits by paint for types 102 and 24.
     */
    public int number;
    public GameObject parent;
    Animation animation;

    /**
     * Indexed [variant][row][column]: variant 0..4 comes from types 70..74, row 0 or 1 from the
     * state, and column 0..5 from the heading sector.
     */
    private static final int[][][] baseFrameTable = {
        { { 131232, 131232, 131223, 131223, 131233, 131220 }, { 131226, 131226, 131211, 131211, 131214, 131212 }, { -1, -1, -1, -1, -1, -1 }, { -1 }, { -1 } },
        { { 131231, 131231, 131219, 131219, 131235, 131237 }, { 131229, 131229, 131213, 131213, 131222, 131230 }, { -1, -1, -1, -1, -1, -1 }, { -1 }, { -1 } },
        { { 131216, 131216, 131215, 131215, 131210, 131221 }, { 131224, 131224, 131234, 131234, 131217, 131236 }, { -1, -1, -1, -1, -1, -1 }, { -1 }, { -1 } },
        { { 131240, 131240, 131225, 131225, 131218, 131227 }, { 131239, 131239, 131238, 131238, 131241, 131228 }, { -1, -1, -1, -1, -1, -1 }, { -1 }, { -1 } },
        { { 131247, 131247, 131249, 131249, 131244, 131248 }, { 131243, 131243, 131246, 131246, 131245, 131242 }, { -1, -1, -1, -1, -1, -1 }, { -1 }, { -1 } }
    };

    /**
     * Same layout as baseFrameTable, but columns 0 and 3 of rows 0 and 1 hold -1.
     */
    private static final int[][][] mirrorFrameTable = {
        { { -1, 131232, 131223, -1, 131233, 131220 }, { -1, 131226, 131211, -1, 131214, 131212 }, { -1, -1, -1, -1, -1, -1 }, { -1 }, { -1 } },
        { { -1, 131231, 131219, -1, 131235, 131237 }, { -1, 131229, 131213, -1, 131222, 131230 }, { -1, -1, -1, -1, -1, -1 }, { -1 }, { -1 } },
        { { -1, 131216, 131215, -1, 131210, 131221 }, { -1, 131224, 131234, -1, 131217, 131236 }, { -1, -1, -1, -1, -1, -1 }, { -1 }, { -1 } },
        { { -1, 131240, 131225, -1, 131218, 131227 }, { -1, 131239, 131238, -1, 131241, 131228 }, { -1, -1, -1, -1, -1, -1 }, { -1 }, { -1 } },
        { { -1, 131247, 131249, -1, 131244, 131248 }, { -1, 131243, 131246, -1, 131245, 131242 }, { -1, -1, -1, -1, -1, -1 }, { -1 }, { -1 } }
    };

    /**
     * Assigned baseFrameTable in the static block; lookupFrame reads it.
     */
    static final int[][][] frameTable;

    /**
     * Drops the parent and the animation's frames; the world stays, so init can reuse the object.
     */
    public void reset() {
        this.parent = null;
        this.animation = new Animation();
    }

    /**
     * Axis-aligned box overlap with strict comparisons, so boxes that only touch do not collide.
     * Example: both objects use bounds -512 and width 1024, this at x 0 and other at x 1024. This
     * covers -512 to 512 and other starts at 512; 512 < 512 is false, so the result is false.
     */
    public boolean collidesWith(GameObject other) {
        int left = other.x + other.boundsX;
        int right = left + other.boundsW;
        int top = other.y + other.boundsY;
        int bottom = top + other.boundsH;
        return right > this.x + this.boundsX && left < this.x + this.boundsX + this.boundsW
                && bottom > this.y + this.boundsY && top < this.y + this.boundsY + this.boundsH;
    }

    /**
     * Since setState(0) does not update startTime, an object in state 0 measures from the time of
     * its previous state change.
     */
    public int getElapsed() {
        return this.world.getTime() - this.startTime;
    }

    /**
     * Starts in state 7, so advance, update and paint do nothing until init gives the object a
     * type and position.
     */
    public GameObject(GameWorld world) {
        this.animation = new Animation();
        this.world = world;
        this.state = 7;
    }

    /**
     * Unlike the one-argument constructor, this is ready at once; heading is not an argument, so
     * it starts at 0.
     */
    public GameObject(GameWorld world, int x, int y, int z, int heading, int type) {
        this.animation = new Animation();
        this.world = world;
        this.init(x, y, z, heading, type);
    }

    /**
     * heading, speed and offsets are not touched, so a reused object keeps its old values for
     * them. The starting state is 4 for types 101, 103, 104 and 105, and 0 for all others.
     */
    public void init(int x, int y, int z, int heading, int type) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        // Cleared first so flag bits from the object's previous type do not carry over; setState
        // below may set bit 0 again.
        this.flags = 0;
        // State 0 makes setState store only the state, with no frame loaded; the first update then
        // moves the object to state 1, which loads its frames.
        int state = 0;
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 42:
                this.boundsX = -512;
                this.boundsY = -512;
                this.boundsW = 1024;
                this.boundsH = 1024;
                this.flags |= 2;
                break;
            case 43:
            case 57:
                // For example, boundsX -1224 with width 2248 spans from x-1224 to x+1024, so the
                // box is not centred on x.
                this.boundsX = -1224;
                this.boundsY = -474;
                this.boundsW = 2248;
                this.boundsH = 1548;
                break;
            case 44:
            case 56:
                this.boundsX = -1024;
                this.boundsY = -1024;
                this.boundsW = 1898;
                this.boundsH = 2598;
                break;
            case 45:
            case 53:
                this.boundsX = -1024;
                this.boundsY = -1024;
                this.boundsW = 2048;
                this.boundsH = 2048;
                break;
            case 46:
                this.boundsX = -512;
                this.boundsY = -512;
                this.boundsW = 1024;
                this.boundsH = 1024;
                break;
            case 48:
            case 58:
                this.boundsX = -512;
                this.boundsY = -512;
                this.boundsW = 1024;
                this.boundsH = 1024;
                break;
            // Any type without its own case gets a 1024-unit square centred on the object.
            default:
                this.boundsX = -512;
                this.boundsY = -512;
                this.boundsW = 1024;
                this.boundsH = 1024;
                break;
            // Type 49 sets no bounds, so it keeps the box from the object's previous use, or zeros
            // for a new object.
            case 49:
                break;
            case 50:
                this.boundsX = -512;
                this.boundsY = -512;
                this.boundsW = 1024;
                this.boundsH = 1024;
                break;
            case 51:
                this.boundsX = -512;
                this.boundsY = -512;
                this.boundsW = 1024;
                this.boundsH = 1024;
                break;
            case 52:
            case 100:
                this.boundsX = -256;
                this.boundsY = -256;
                this.boundsW = 512;
                this.boundsH = 512;
                break;
            case 54:
                this.boundsX = -512;
                // boundsY is positive here, so the box lies from y+512 to y+1024 and does not
                // contain y itself.
                this.boundsY = 512;
                this.boundsW = 2048;
                this.boundsH = 512;
                break;
            case 55:
                this.boundsX = -512;
                this.boundsY = -512;
                this.boundsW = 512;
                this.boundsH = 2048;
                break;
            // Types 101 and 103 to 105 also keep their previous bounds; only the starting state
            // changes, to 4.
            case 101:
                state = 4;
                break;
            case 103:
            case 104:
                state = 4;
                break;
            case 105: {
                state = 4;
                break;
            }
        }
        this.setState(state);
    }

    /**
     * Returns the resource id for types 70 to 74 in states 1, 5 and 6, and -1 for any other type
     * or state. The type picks the variant, the heading picks the column, and the state picks the
     * row.
     */
    public int lookupFrame(int forState) {
        int variant;
        int column;
        switch (this.type) {
            case 70: {
                variant = 0;
                break;
            }
            case 71: {
                variant = 1;
                break;
            }
            case 72: {
                variant = 2;
                break;
            }
            case 73: {
                variant = 3;
                break;
            }
            case 74: {
                variant = 4;
                break;
            }
            default: {
                return -1;
            }
        }
        // heading (0..1023) converted to degrees, then to a frame column
        int degrees = (this.heading - 128 & 0x3FF) * 360 >> 10;
        // Example: heading 0 gives (0-128)&0x3FF = 896, and 896*360>>10 = 315, so column 0.
        // Heading 640 gives 512*360>>10 = 180, so column 4. Column 0 spans both below 45 and from
        // 315, a 90-degree sector, and column 5 also spans 90 degrees (225 to 314).
        if (degrees < 45) {
            column = 0;
        }
        else if (degrees < 90) {
            column = 1;
        }
        else if (degrees < 135) {
            column = 2;
        }
        else if (degrees < 180) {
            column = 3;
        }
        else if (degrees < 225) {
            column = 4;
        }
        else if (degrees < 315) {
            column = 5;
        }
        else {
            column = 0;
        }
        int row;
        // States 1 and 6 share row 0 and state 5 uses row 1; states 9 and 10, which setState also
        // passes in, get -1.
        switch (forState) {
            case 1: {
                row = 0;
                break;
            }
            case 5: {
                row = 1;
                break;
            }
            case 6: {
                row = 0;
                break;
            }
            default: {
                return -1;
            }
        }
        // Rows 0 and 1 of each variant have six entries, so columns 0 to 5 are always in range
        // here.
        return GameObject.frameTable[variant][row][column];
    }

    /**
     * Lists the resource ids a type may show, matching the ids setState picks for it. Types
     * without a case return a one-element array holding -1.
     */
    public static int[] getFrameIds(int type) {
        // Types with a single id overwrite element 0 of this default array in place, and types
        // with several ids replace the array.
        int[] ids = { -1 };
        switch (type) {
            case 1: {
                ids = new int[] { 131157, 131162, 131198 };
                break;
            }
            case 2: {
                ids = new int[] { 131185, 131202 };
                break;
            }
            case 3: {
                ids = new int[] { 131182, 131193 };
                break;
            }
            case 6: {
                ids = new int[] { 131175, 131160 };
                break;
            }
            case 24: {
                ids = new int[] { -1, -1 };
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28: {
                ids[0] = -1;
                break;
            }
            case 42: {
                ids = new int[] { 131154, 131155 };
                break;
            }
            case 43: {
                ids[0] = 131186;
                break;
            }
            case 44: {
                ids[0] = 131176;
                break;
            }
            case 45: {
                ids = new int[] { 131179, 131174 };
                break;
            }
            case 46: {
                ids[0] = 131153;
                break;
            }
            case 48: {
                ids = new int[] { 131173, 131260 };
                break;
            }
            case 49: {
                ids[0] = 131159;
                break;
            }
            case 50: {
                ids[0] = 131158;
                break;
            }
            case 51: {
                ids = new int[] { 131170, 131178 };
                break;
            }
            case 52: {
                // Eight ids: the seven states setState handles for type 52, plus 131163, the
                // shadow that paint draws in state 1.
                ids = new int[] { 131164, 131165, 131191, 131200, 131195, 131187, 131177, 131163 };
                break;
            }
            case 53: {
                ids = new int[] { 131197, 131183 };
                break;
            }
            case 54: {
                ids = new int[] { 131181, 131194 };
                break;
            }
            case 55: {
                ids = new int[] { 131188, 131196 };
                break;
            }
            case 56: {
                ids[0] = 131201;
                break;
            }
            case 57: {
                ids[0] = 131184;
                break;
            }
            case 70:
            case 71:
            case 72:
            case 73:
            case 74: {
                // These 30 entries are row 0 of mirrorFrameTable for variants 0 to 4, in order and
                // with the -1 entries kept.
                ids = new int[] {
                    -1, 131232, 131223, -1, 131233, 131220, -1, 131231, 131219, -1,
                    131235, 131237, -1, 131216, 131215, -1, 131210, 131221, -1, 131240,
                    131225, -1, 131218, 131227, -1, 131247, 131249, -1, 131244, 131248
                };
                break;
            }
            case 101: {
                ids[0] = 131205;
                break;
            }
            case 102: {
                // The same id that paint passes to drawDigits for type 102.
                ids[0] = 131267;
                break;
            }
            case 103: {
                ids[0] = 131258;
                break;
            }
            case 104: {
                ids[0] = 131256;
                break;
            }
            case 105: {
                ids[0] = 131253;
                break;
            }
        }
        return ids;
    }

    /**
     * State 0 is stored without touching startTime or the animation. For any other state,
     * startTime is reset, a resource id and loop flag are chosen by type and state, and the
     * animation is reloaded only when an id is found.
     */
    void setState(int newState) {
        if (newState == 0) {
            this.state = 0;
            return;
        }
        this.startTime = this.world.getTime();
        int frameId = -1;
        // Stays true unless a case picks a frame that should play once; update watches for those
        // one-shot frames to finish (states 4, 5, 8, 9, 10, 21).
        boolean loop = true;
        switch (this.type) {
            case 2: {
                switch (newState) {
                    case 1: {
                        frameId = 131185;
                        break;
                    }
                    case 8: {
                        frameId = 131202;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Bit 0 is set for this type whatever the new state, even when no frame matches
                // it.
                this.flags |= 0x1;
                switch (newState) {
                    case 20: {
                        frameId = 131198;
                        break;
                    }
                    case 1: {
                        frameId = 131157;
                        break;
                    }
                    case 2:
                    case 3: {
                        frameId = 131162;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (newState) {
                    case 4: {
                        frameId = 131175;
                        loop = false;
                        break;
                    }
                    case 1: {
                        frameId = 131160;
                        break;
                    }
                }
                break;
            }
            case 3: {
                this.flags |= 0x1;
                switch (newState) {
                    case 8: {
                        frameId = 131193;
                        loop = false;
                        break;
                    }
                    case 1: {
                        frameId = 131182;
                        break;
                    }
                }
                break;
            }
            // Type 42 plays its hit frame once in state 4 and its idle frame otherwise.
            case 42: {
                // Set before the inner switch, so every state except 4 gets the looping idle
                // frame.
                frameId = 131154;
                switch (newState) {
                    case 4: {
                        frameId = 131155;
                        loop = false;
                        break;
                    }
                }
                this.flags |= 0x1;
                break;
            }
            case 43: {
                frameId = 131186;
                this.flags |= 0x1;
                break;
            }
            case 44: {
                frameId = 131176;
                this.flags |= 0x1;
                break;
            }
            case 45: {
                switch (newState) {
                    case 8: {
                        // The only place that clears bit 0, and it is set again when the object
                        // returns to state 1.
                        this.flags &= ~1;
                        frameId = 131174;
                        loop = false;
                        break;
                    }
                    case 1: {
                        this.flags |= 0x1;
                        frameId = 131179;
                        break;
                    }
                }
                break;
            }
            case 46: {
                frameId = 131153;
                break;
            }
            case 48: {
                // Any state other than 4 falls to the default and loops 131260.
                switch (newState) {
                    case 4: {
                        frameId = 131173;
                        loop = false;
                        break;
                    }
                    default: {
                        frameId = 131260;
                        break;
                    }
                }
                break;
            }
            case 49: {
                this.flags |= 0x1;
                frameId = 131159;
                break;
            }
            case 50: {
                frameId = 131158;
                break;
            }
            case 51: {
                this.flags |= 0x1;
                switch (newState) {
                    case 8: {
                        frameId = 131178;
                        loop = false;
                        break;
                    }
                    case 1: {
                        frameId = 131170;
                        break;
                    }
                }
                break;
            }
            case 52: {
                // Of these states, only 4 and 21 play once; update ends 4 in state 7 and returns
                // 21 to state 1.
                switch (newState) {
                    case 4: {
                        frameId = 131165;
                        loop = false;
                        break;
                    }
                    case 20: {
                        frameId = 131191;
                        break;
                    }
                    case 24: {
                        frameId = 131177;
                        break;
                    }
                    case 21: {
                        frameId = 131200;
                        loop = false;
                        break;
                    }
                    case 23: {
                        frameId = 131187;
                        break;
                    }
                    case 22: {
                        frameId = 131195;
                        break;
                    }
                    default: {
                        frameId = 131164;
                        break;
                    }
                }
                break;
            }
            case 53: {
                this.flags |= 0x1;
                switch (newState) {
                    case 8: {
                        frameId = 131183;
                        loop = false;
                        break;
                    }
                    case 1: {
                        frameId = 131197;
                        break;
                    }
                }
                break;
            }
            case 54: {
                this.flags |= 0x1;
                switch (newState) {
                    case 8: {
                        frameId = 131194;
                        loop = false;
                        break;
                    }
                    case 1: {
                        frameId = 131181;
                        break;
                    }
                }
                break;
            }
            case 55: {
                this.flags |= 0x1;
                switch (newState) {
                    case 8: {
                        frameId = 131196;
                        loop = false;
                        break;
                    }
                    case 1: {
                        frameId = 131188;
                        break;
                    }
                }
                break;
            }
            case 56: {
                frameId = 131201;
                this.flags |= 0x1;
                break;
            }
            case 57:
            case 101:
            case 103:
            case 104:
            case 105: {
                // These types choose their frame by type alone, so every new state loads the same
                // frame.
                switch (this.type) {
                    case 57: {
                        frameId = 131184;
                        this.flags |= 0x1;
                        break;
                    }
                    case 101: {
                        frameId = 131205;
                        loop = false;
                        break;
                    }
                    case 103: {
                        frameId = 131258;
                        loop = false;
                        break;
                    }
                    case 104: {
                        frameId = 131256;
                        loop = false;
                        break;
                    }
                    case 105: {
                        frameId = 131253;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 70:
            case 71:
            case 72:
            case 73:
            case 74: {
                switch (newState) {
                    case 5:
                    case 6:
                    case 9:
                    case 10: {
                        // lookupFrame returns -1 for states 9 and 10, so those states keep the
                        // animation already loaded and only the state changes.
                        frameId = this.lookupFrame(newState);
                        loop = false;
                        break;
                    }
                    case 1: {
                        frameId = this.lookupFrame(newState);
                        break;
                    }
                    case 11: {
                        // State 11 is stored directly, skipping the frame step; startTime has
                        // already been reset above.
                        this.state = newState;
                        return;
                    }
                }
                break;
            }
        }
        // Without a matching id, the current animation keeps its frames and position and only the
        // state changes.
        if (frameId != -1) {
            // Copies the frames into this object's own Animation, restarts it with the chosen loop
            // flag, and selects part 0.
            AssetManager.getInstance().getResource(frameId).copyTo(this.animation);
            this.animation.restart(loop);
            this.animation.setPartIndex(0);
        }
        this.state = newState;
    }

    /**
     * delta is passed on unchanged, and only while the object is active and has frames loaded.
     */
    void advance(int delta) {
        if (this.state == 7) {
            return;
        }
        if (this.animation.isLoaded()) {
            this.animation.advance(delta);
        }
    }

    /**
     * The checks run in order and can chain within one call: state 0 becomes 1 and then goes
     * through the type's checks for state 1 in the same update. States 4 and 21 return right after
     * their change so the type checks do not act on the new state.
     */
    void update() {
        if (this.state == 7) {
            return;
        }
        if (this.state == 20) {
            // State 20 falls back to state 1 after more than 5000 time units measured from
            // startTime.
            if (this.getElapsed() > 5000) {
                this.setState(1);
            }
        }
        if (this.state == 0) {
            this.setState(1);
        }
        // A finished one-shot state 4 deactivates the object, and from then on update, advance and
        // paint return early.
        if (this.state == 4 && this.animation.isFinished()) {
            this.setState(7);
            return;
        }
        if (this.state == 21 && this.animation.isFinished()) {
            this.setState(1);
            return;
        }
        switch (this.type) {
            case 2:
            case 3:
            case 45:
            case 53: {
                // State 8 holds a one-shot frame for these types, and when it ends the object goes
                // back to looping state 1.
                switch (this.state) {
                    case 8: {
                        if (this.animation.isFinished()) {
                            this.setState(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 70:
            case 71:
            case 72:
            case 73:
            case 74: {
                switch (this.state) {
                    case 1: {
                        // The frames are copied again on every update with no restart, so a
                        // heading change shows the new direction without a state change.
                        int frameId = this.lookupFrame(this.state);
                        AssetManager.getInstance().getResource(frameId).copyTo(this.animation);
                        break;
                    }
                    case 5: {
                        if (this.animation.isFinished()) {
                            this.setState(1);
                            break;
                        }
                        break;
                    }
                    case 9:
                    case 10: {
                        if (this.animation.isFinished()) {
                            // State 11 has no case here, so the object stays in it until other
                            // code calls setState.
                            this.setState(11);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 102: {
                // Type 102 rises by 170 height units per update for 2000 time units and then goes
                // to state 7.
                if (this.getElapsed() > 2000) {
                    this.setState(7);
                }
                else {
                    this.z += 170;
                }
                break;
            }
        }
    }

    void paint(final Graphics g) {
        // The clip is set to the full 240 by 320 area even for inactive objects, before the early
        // return.
        g.setClip(0, 0, 240, 320);
        if (this.state == 7) {
            return;
        }
        // Type 102 draws its number with the digit resource at its own screen point, whether or
        // not an animation is loaded.
        if (this.type == 102) {
            int effectX = GameWorld.toScreenX(this.x, this.y, this.z);
            int effectY = GameWorld.toScreenY(this.x, this.y, this.z);
            this.world.drawDigits(g, 131267, this.number, effectX, effectY);
        }
        if (this.animation != null && this.animation.isLoaded()) {
            if (this.type == 52 && this.state == 23) {
                // Picks the part from the heading: heading*partCount/1024. Example: with 8 parts,
                // heading 384 gives 384*8>>10 = 3.
                int partIndex = (this.heading & 0x3FF) * this.animation.getPartCount() >> 10;
                this.animation.setPartIndex(partIndex);
            }
            int screenX = GameWorld.toScreenX(this.x, this.y, this.z);
            int screenY = GameWorld.toScreenY(this.x, this.y, this.z);
            if (this.type == 52) {
                // The shadow goes at floor height under the object, so its screen point lies below
                // the object's own point when the object is raised.
                int groundZ = GameWorld.getFloorHeight(this.x, this.y);
                int shadowX = GameWorld.toScreenX(this.x, this.y, groundZ);
                int shadowY = GameWorld.toScreenY(this.x, this.y, groundZ);
                if (this.state == 1) {
                    // isClear is tested a third of a tile height above the screen point. In state
                    // 1, the shadow is drawn only if its point is clear, and the object itself is
                    // then skipped if its own point is not clear.
                    if (this.world.isClear(shadowX, shadowY - GameWorld.tileHeight / 3, this.x, this.y, groundZ)) {
                        AssetManager.getInstance().getResource(131163).drawAt(g, shadowX, shadowY);
                    }
                    if (!this.world.isClear(screenX, screenY - GameWorld.tileHeight / 3, this.x, this.y, this.z)) {
                        return;
                    }
                }
                else if (!this.world.isClear(screenX, screenY - GameWorld.tileHeight / 3, this.x, this.y, this.z)) {
                    return;
                }
            }
            this.animation.drawAt(g, screenX, screenY);
            if (this.type == 24) {
                // The digit position is read from the current frame's command data, relative to
                // the object's screen point.
                int offset = this.animation.getCommandOffset();
                final short[] frameData = this.animation.getFrameData();
                // the attachment point follows two leading entries of the command
                offset += 2;
                this.world.drawDigits(g, -1, this.number, screenX + frameData[offset], screenY + frameData[offset + 1]);
            }
        }
    }

    /**
     * Uses the same projection as paint, so callers get the point where the object is drawn.
     */
    public int getScreenX() {
        return GameWorld.toScreenX(this.x, this.y, this.z);
    }

    public int getScreenY() {
        return GameWorld.toScreenY(this.x, this.y, this.z);
    }

    /**
     * Types without a case give 0 points, the same as 42 and 48.
     */
    public int getBonusPoints() {
        int points = 0;
        switch (this.type) {
            case 6: {
                points = 50;
                break;
            }
            case 42:
            case 48: {
                points = 0;
                break;
            }
            case 46: {
                points = 5;
                break;
            }
        }
        return points;
    }

    /**
     * Rescales the offsets by newSpeed/speed in 16.16 fixed point. For example, speed 2 to 3 gives
     * a ratio of 98304, and an offset of 100 becomes 150. When speed is 0, nothing changes, not
     * even speed, which avoids dividing by zero.
     */
    public void rescale(final int newSpeed) {
        if (this.speed != 0) {
            // Example: speed 2 to 3 gives ratio 98304, so an offset of 100 becomes 100*98304>>16 =
            // 150.
            final int ratio = newSpeed * 65536 / this.speed;
            this.speed = newSpeed;
            // The shift rounds down, so -101 becomes -152 and not -151. Each offset times ratio
            // must fit in an int; with ratio 98304 that holds for offsets up to 21845 in size.
            this.offsetX = this.offsetX * ratio >> 16;
            this.offsetY = this.offsetY * ratio >> 16;
            this.offsetZ = this.offsetZ * ratio >> 16;
            this.speed = newSpeed;
        }
    }

    static {
        // Chooses baseFrameTable over mirrorFrameTable as the table lookupFrame reads.
        frameTable = GameObject.baseFrameTable;
    }
}
