/**
 * Moves an actor that is about to walk into another sprite or a solid map tile, using 24-pixel
 * tiles from Camera.tileAt and the sprites listed in ActorRegistry.frameSprites from index 1 up.
 * stopAtObstacle first tries pushing against a sprite along the facing direction with
 * tryAllDirections and tryDirection, then falls back to the tile escapes chosen by
 * escapeByDirection. A snap on one axis is followed by a small 2-pixel slide on the other axis
 * (nudgeX, nudgeY, or the corner code in escapeUp/Down/Left/Right) so the actor can slide round
 * corners. checkCollision reports contact codes for shops, talkers and pushers, and resolveOverlap
 * turns touching passive sprites into encounters. Box edges are kept in static fields, so every
 * escape method needs left, top, right and bottom filled from the actor's bounds before it runs.
 */
public final class TileCollisionResolver {
    /**
     * Scratch copies of the actor's bound edges, shared across calls: escapeByDirection,
     * nudgeX/nudgeY and tryDirection refill them, and the escape methods read them without
     * recomputing.
     */
    private static int left;
    private static int top;
    private static int bottom;
    private static int right;
    private static int otherLeft;
    private static int otherTop;
    private static int otherBottom;
    private static int otherRight;
    /**
     * Code from the latest checkCollision call; -1 means nothing to apply.
     */
    private static int lastResult;

    /**
     * Returns true only on even phases, and only when the actor has a box of nonzero width, since
     * a left edge equal to the right edge means no box.
     */
    public static boolean isHitFrame(Actor actor) {
        if (actor.phase % 2 == 0 && actor.getLeft() != actor.getRight()) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isHitFrame, but using the monster's frameIndex and edge getters.
     */
    public static boolean isHitFrameMonster(Monster monster) {
        if (monster.frameIndex % 2 == 0 && monster.getLeftEdge() != monster.getRightEdge()) {
            return true;
        }
        return false;
    }

    /**
     * Direction codes follow escapeByDirection: 0 up, 1 down, 2 left, 3 right. Outside
     * flight, a push against an actor along the facing direction wins, and tiles are then
     * never checked. In flight, actor hits only set targets and never move anything, so tiles
     * always decide.
     */
    public static boolean stopAtObstacle(Actor actor, int maxDist) {
        // Returns true once a sprite or tile has stopped the actor, either in the first branch or
        // in escapeByDirection.
        if (!MainGameCanvas.flying) {
            if (tryAllDirections(actor, actor.direction, maxDist, false)) {
                return true;
            }
        } else {
            // Every sprite from index 1 is checked and given its code. There is no early exit, so
            // several sprites can react in one call.
            for (int idx = 1; idx < ActorRegistry.frameCount; idx++) {
                TileCollisionResolver.lastResult = checkCollision(actor, ActorRegistry.frameSprites[idx]);
                if (TileCollisionResolver.lastResult != -1) {
                    MainGameCanvas.applyActorTarget(idx, TileCollisionResolver.lastResult);
                }
            }
        }
        // Reached on the ground only when no sprite push happened. The tile escape uses the
        // actor's own direction, not a parameter.
        return escapeByDirection(actor, maxDist);
    }

    /**
     * Stops at the first encounter, so at most one monster is met per call.
     */
    public static void checkEncounters(Actor actor) {
        // Index 0 is skipped here and in every other sprite loop in this class.
        for (int idx = 1; idx < ActorRegistry.frameCount; idx++) {
            if (resolveOverlap(actor, ActorRegistry.frameSprites[idx])) {
                return;
            }
        }
    }

    /**
     * Handles passive actors, which start an encounter rather than block. An inactive one is
     * deactivated. In flight it only stops. When its body touches the actor's bounds, it is
     * drawn 3 pixels toward the actor on each axis. The encounter happens only if the tighter
     * bounds-against-body test still overlaps after that move. Returns true only on an encounter.
     */
    private static boolean resolveOverlap(Actor actor, Actor other) {
        // Sprites that are not passive never start an encounter; checkCollision and tryDirection
        // handle them instead.
        if (!other.passive) {
            return false;
        }
        if (!other.isVisible()) {
            other.deactivate();
            return false;
        }
        if (MainGameCanvas.flying) {
            other.stopMoving();
            return false;
        }
        // Broad test: the other's body against the actor's larger bounds box.
        if (other.getLeft() < actor.getBoundRight() && other.getTop() < actor.getBoundBottom() && other.getRight() > actor.getBoundLeft() && other.getBottom() > actor.getBoundTop()) {
            if (other.posX > actor.posX) {
                other.moveX(-3);
            } else if (other.posX < actor.posX) {
                other.moveX(3);
            }
            if (other.posY > actor.posY) {
                other.moveY(-3);
            } else if (other.posY < actor.posY) {
                other.moveY(3);
            }
            // Marks that the sprite was pulled toward the actor, so the switch below calls recover
            // once contact is lost.
            other.moveState = -1;
            // Narrow test: the other's bounds box against the actor's body. The 3-pixel pull can
            // leave the broad test true while this one is still false, so the sprite then closes
            // in over later calls.
            if (other.getBoundLeft() < actor.getRight() && other.getBoundTop() < actor.getBottom() && other.getBoundRight() > actor.getLeft() && other.getBoundBottom() > actor.getTop()) {
                BattleScreen.encounterLevel = other.encounterLevel;
                other.setVisible(false);
                MainGameCanvas.encounterPending = true;
                MainGameCanvas.playSfx(7);
                return true;
            }
            return false;
        }
        // Reached only without contact. A sprite that was pulled (-1) recovers, one in state 0 is
        // stopped, and any other state is left alone.
        switch (other.moveState) {
            case -1:
                other.recover();
                break;
            case 0:
                other.stopMoving();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns 64 for an affordable purchasable sprite, 8 or 32 for a touched pusher (canPushUp is
     * checked before canPushDown), and -1 in every other case. A talkable sprite also gives -1,
     * but it shows its effects first as a side effect.
     */
    public static int checkCollision(Actor actor, Actor other) {
        // Sprites that are neither collidable nor purchasable give no code at all.
        if (!other.collidable && !other.purchasable) {
            return -1;
        }
        // Passive, ignored and hidden sprites never give a code here.
        if (!other.passive && !other.ignored && !other.hidden) {
            // A zero-width body means the sprite has no box this frame.
            if (other.getLeft() == other.getRight()) {
                return -1;
            }
            // The other's body is tested against the actor's bounds, the same broad test that
            // resolveOverlap uses.
            if (other.getLeft() < actor.getBoundRight() && other.getTop() < actor.getBoundBottom() && other.getRight() > actor.getBoundLeft() && other.getBottom() > actor.getBoundTop()) {
                if (other.purchasable) {
                    switch (other.actionType) {
                        case 0:
                            if (MainGameCanvas.flying) {
                                return -1;
                            }
                            break;
                        default:
                            break;
                    }
                    // A purchase needs both enough coins and stock. With actionType 0 the purchase
                    // is also refused in flight.
                    if (BattleManager.getFunds() >= other.price && BattleManager.getItemCount(other.itemId) > 0) {
                        // Example: with funds 50, price 40 and one item in stock the result is 64;
                        // with funds 30 it is -1.
                        return 64;
                    }
                    return -1;
                }
                if (other.talkable && other.isVisible()) {
                    UiPainter.showStarBurst(Bytes.randomRange(7, 12), other);
                    Midlet.display.vibrate(Bytes.randomRange(70, 150));
                    MainGameCanvas.showActorName(other.getSpeakerId());
                    // The speaker is deactivated so the stars and alert show only once.
                    other.setVisible(false);
                } else {
                    // Only a sprite that is not talkable, or is talkable but already hidden, can
                    // return a push code.
                    if (other.canPushUp) {
                        return 8;
                    }
                    if (other.canPushDown) {
                        return 32;
                    }
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * True when the actor's bounds overlap a blocking sprite, or when the tile under its center
     * point is fully solid.
     */
    public static boolean isOnObstacle(Actor actor) {
        for (int idx = 1; idx < ActorRegistry.frameCount; idx++) {
            if (isOverlapping(actor, ActorRegistry.frameSprites[idx])) {
                return true;
            }
        }
        // The center point (posX, posY) picks the tile. Example: posX 50 and posY 30 read tile (2,
        // 1). Only codes 0 and -2 count here, so one-sided tiles never trap the actor.
        if (isSolidTile(Camera.tileAt(actor.posX / 24, actor.posY / 24))) {
            return true;
        }
        return false;
    }

    /**
     * Bounds-against-bounds test that uses the same eligibility rules as tryDirection, but moves
     * nothing.
     */
    private static boolean isOverlapping(Actor actor, Actor other) {
        if (!other.collidable) {
            return false;
        }
        // Passive and purchasable sprites never block movement.
        if (!other.passive && !other.purchasable) {
            left = actor.getBoundLeft();
            top = actor.getBoundTop();
            right = actor.getBoundRight();
            bottom = actor.getBoundBottom();
            otherLeft = other.getBoundLeft();
            otherTop = other.getBoundTop();
            otherRight = other.getBoundRight();
            otherBottom = other.getBoundBottom();
            // A zero-width box never overlaps anything.
            if (otherLeft == otherRight) {
                return false;
            }
            if (otherLeft < right && otherTop < bottom && otherRight > left && otherBottom > top) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Gives each sprite its checkCollision code before trying the push against it, so sprites
     * before the one that stops the actor still get their code. noNudge is passed through so that
     * nudges started from nudgeX/nudgeY or the escapes do not recurse further.
     */
    private static boolean tryAllDirections(Actor actor, byte dir, int maxDist, boolean noNudge) {
        for (int idx = 1; idx < ActorRegistry.frameCount; idx++) {
            TileCollisionResolver.lastResult = checkCollision(actor, ActorRegistry.frameSprites[idx]);
            if (TileCollisionResolver.lastResult != -1) {
                MainGameCanvas.applyActorTarget(idx, TileCollisionResolver.lastResult);
            }
            // Stops at the first sprite that moves the actor.
            if (tryDirection(actor, ActorRegistry.frameSprites[idx], dir, maxDist, noNudge)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Snaps the actor flush against the other sprite's box on the side it is moving toward. The
     * snap happens only when the gap is below maxDist and the boxes line up on the other axis.
     */
    private static boolean tryDirection(Actor actor, Actor other, byte dir, int maxDist, boolean noNudge) {
        if (!other.collidable) {
            return false;
        }
        if (!other.passive && !other.purchasable) {
            left = actor.getBoundLeft();
            top = actor.getBoundTop();
            right = actor.getBoundRight();
            bottom = actor.getBoundBottom();
            otherLeft = other.getBoundLeft();
            otherTop = other.getBoundTop();
            otherRight = other.getBoundRight();
            otherBottom = other.getBoundBottom();
            if (otherLeft == otherRight) {
                return false;
            }
            // In each case the two map tiles on the other sprite's near edge, at the actor's two
            // edge coordinates, are checked first. If a tile wall sits there the push is refused
            // and the tile escape handles the stop instead.
            switch (dir) {
                case 0:
                    // Moving up, so the tile at the other's bottom must not block downward.
                    if (!isBlockingDown(Camera.tileAt(left / 24, otherBottom / 24)) && !isBlockingDown(Camera.tileAt(right / 24, otherBottom / 24))) {
                        // A negative gap, where the boxes already overlap, also passes. otherTop <
                        // bottom rules out a sprite lying wholly below.
                        if (TileCollisionResolver.top - otherBottom < maxDist && otherLeft < right && otherTop < bottom && otherRight > left) {
                            // Puts the actor's top one pixel below the other's bottom. Example:
                            // otherBottom 100, top 103, posY 110 gives setY(108), so top becomes
                            // 101.
                            actor.setY(otherBottom + (actor.posY - TileCollisionResolver.top) + 1);
                            if (!noNudge) {
                                nudgeX(actor, other);
                            }
                            return true;
                        }
                        break;
                    }
                    return false;
                case 1:
                    // Moving down, so the tile at the other's top must not block upward.
                    if (!isBlockingUp(Camera.tileAt(left / 24, otherTop / 24)) && !isBlockingUp(Camera.tileAt(right / 24, otherTop / 24))) {
                        if (otherTop - bottom < maxDist && otherLeft < right && otherRight > left && otherBottom > TileCollisionResolver.top) {
                            // Puts the actor's bottom at otherTop - 1. Example: otherTop 200,
                            // bottom 198, posY 190 gives setY(191).
                            actor.setY(otherTop + (actor.posY - bottom) - 1);
                            if (!noNudge) {
                                nudgeX(actor, other);
                            }
                            return true;
                        }
                        break;
                    }
                    return false;
                case 2:
                    // Moving left, so the tiles at the other's right edge must not block
                    // rightward.
                    if (!isBlockingRight(Camera.tileAt(otherRight / 24, TileCollisionResolver.top / 24)) && !isBlockingRight(Camera.tileAt(otherRight / 24, bottom / 24))) {
                        if (left - otherRight < maxDist && otherLeft < right && otherTop < bottom && otherBottom > TileCollisionResolver.top) {
                            // Puts the actor's left at otherRight + 1.
                            actor.setX(otherRight + (actor.posX - left) + 1);
                            if (!noNudge) {
                                nudgeY(actor, other);
                            }
                            return true;
                        }
                        break;
                    }
                    return false;
                case 3:
                    // Moving right, so the tiles at the other's left edge must not block leftward.
                    if (!isBlockingLeft(Camera.tileAt(otherLeft / 24, TileCollisionResolver.top / 24)) && !isBlockingLeft(Camera.tileAt(otherLeft / 24, bottom / 24))) {
                        if (otherLeft - right < maxDist && otherTop < bottom && otherRight > left && otherBottom > TileCollisionResolver.top) {
                            // Puts the actor's right at otherLeft - 1.
                            actor.setX(otherLeft + (actor.posX - right) - 1);
                            if (!noNudge) {
                                nudgeY(actor, other);
                            }
                            return true;
                        }
                        break;
                    }
                    return false;
                default:
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * After a vertical snap, slides the actor 2 pixels sideways, away from the other sprite's
     * center, so it can slip past the edge.
     */
    private static void nudgeX(Actor actor, Actor other) {
        left = actor.getBoundLeft();
        top = actor.getBoundTop();
        right = actor.getBoundRight();
        bottom = actor.getBoundBottom();
        // The fields are refreshed just above because setY moved the actor, and the escapes read
        // them.
        if (actor.posX > other.posX) {
            // A sprite push or a tile stop on that side replaces the plain 2-pixel move.
            if (tryAllDirections(actor, (byte) 3, 2, true)) {
                return;
            }
            // moveX(2) runs only when no tile stopped the actor within 2 pixels.
            if (!escapeRight(actor, 2)) {
                actor.moveX(2);
                return;
            }
        } else {
            if (tryAllDirections(actor, (byte) 2, 2, true)) {
                return;
            }
            if (!escapeLeft(actor, 2)) {
                actor.moveX(-2);
            }
        }
    }

    /**
     * The vertical counterpart of nudgeX, used after a horizontal snap. On a tie in posY it slides
     * up.
     */
    private static void nudgeY(Actor actor, Actor other) {
        left = actor.getBoundLeft();
        top = actor.getBoundTop();
        right = actor.getBoundRight();
        bottom = actor.getBoundBottom();
        if (actor.posY > other.posY) {
            if (tryAllDirections(actor, (byte) 1, 2, true)) {
                return;
            }
            if (!escapeDown(actor, 2)) {
                actor.moveY(2);
                return;
            }
        } else {
            if (tryAllDirections(actor, (byte) 0, 2, true)) {
                return;
            }
            if (!escapeUp(actor, 2)) {
                actor.moveY(-2);
            }
        }
    }

    /**
     * Fills the shared edge fields, then runs the tile check for the facing direction. A direction
     * outside 0 to 3 never stops the actor.
     */
    private static boolean escapeByDirection(Actor actor, int maxDist) {
        if (!actor.collidable) {
            return false;
        }
        left = actor.getBoundLeft();
        top = actor.getBoundTop();
        right = actor.getBoundRight();
        bottom = actor.getBoundBottom();
        switch (actor.direction) {
            case 0:
                return escapeUp(actor, maxDist);
            case 1:
                return escapeDown(actor, maxDist);
            case 2:
                return escapeLeft(actor, maxDist);
            case 3:
                return escapeRight(actor, maxDist);
            default:
                return false;
        }
    }

    /**
     * Looks at the tile above the actor's center column. If it stops the actor, the actor is
     * snapped so its top sits at row * 24 + 1. Example: top 50 gives row 2 and delta -1, and with
     * maxDist 4 the check runs because -1 > -4. With top 60, delta is -11 and nothing is checked
     * yet.
     */
    private static boolean escapeUp(Actor actor, int maxDist) {
        int row = top / 24;
        int col = actor.posX / 24;
        int delta;
        if ((delta = row * 24 - top + 1) > -maxDist) {
            byte tile;
            // Tiles 9 and up stop the actor and run their event, and this check comes before the
            // flight rule.
            if (isBlockedTile(tile = Camera.tileAt(col, row - 1))) {
                actor.moveY(delta);
                ScriptRunner.runEventOfType(tile);
                return true;
            }
            if (MainGameCanvas.flying) {
                if (isHazardTile(tile)) {
                    actor.moveY(delta);
                    return true;
                }
                return false;
            }
            // The tile above has a solid lower edge, so the actor stops. It then slides 2 pixels
            // right when that way is open, and otherwise 2 pixels left when that way is open.
            if (isBlockingDown(tile)) {
                actor.moveY(delta);
                // Open to the right means the tile right of the actor's cell has no left wall, and
                // the tile above it has no lower wall.
                if (!isBlockingLeft(Camera.tileAt(col + 1, row)) && !isBlockingDown(Camera.tileAt(col + 1, row - 1))) {
                    if (!tryAllDirections(actor, (byte) 3, 2, true)) {
                        actor.moveX(2);
                    }
                } else if (!isBlockingRight(Camera.tileAt(col - 1, row)) && !isBlockingDown(Camera.tileAt(col - 1, row - 1)) && !tryAllDirections(actor, (byte) 2, 2, true)) {
                    actor.moveX(-2);
                }
                return true;
            }
            // The center tile is open. If the bounds cross into a neighbour column whose upper
            // tile blocks, the actor is pulled back into its center column.
            int leftCol = left / 24;
            if (leftCol != right / 24) {
                if (col == leftCol) {
                    if (isBlockingDown(Camera.tileAt(col + 1, row - 1))) {
                        actor.moveY(delta);
                        // Moves right to (col + 1) * 24 - 1. Example: col 1 and right 50 give
                        // moveX(-3), so right becomes 47.
                        actor.moveX((col + 1) * 24 - right - 1);
                        tryAllDirections(actor, (byte) 2, 2, true);
                        return true;
                    }
                } else if (isBlockingDown(Camera.tileAt(col - 1, row - 1))) {
                    actor.moveY(delta);
                    actor.moveX(col * 24 - left + 1);
                    tryAllDirections(actor, (byte) 3, 2, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirror of escapeUp for the tile below. The snap leaves the bottom at (row + 1) * 24 - 5.
     * Example: bottom 40 gives row 1 and delta 3, so bottom becomes 43 when 3 < maxDist.
     */
    private static boolean escapeDown(Actor actor, int maxDist) {
        int row = bottom / 24;
        int col = actor.posX / 24;
        int delta;
        if ((delta = (row + 1) * 24 - bottom - 5) < maxDist) {
            byte tile;
            if (isBlockedTile(tile = Camera.tileAt(col, row + 1))) {
                actor.moveY(delta);
                ScriptRunner.runEventOfType(tile);
                return true;
            }
            if (MainGameCanvas.flying) {
                if (isHazardTile(tile)) {
                    actor.moveY(delta);
                    return true;
                }
                return false;
            }
            // The tile below has a solid upper edge. The slide rules match escapeUp, using upper
            // walls instead.
            if (isBlockingUp(tile)) {
                actor.moveY(delta);
                if (!isBlockingLeft(Camera.tileAt(col + 1, row)) && !isBlockingUp(Camera.tileAt(col + 1, row + 1))) {
                    if (!tryAllDirections(actor, (byte) 3, 2, true)) {
                        actor.moveX(2);
                    }
                } else if (!isBlockingRight(Camera.tileAt(col - 1, row)) && !isBlockingUp(Camera.tileAt(col - 1, row + 1)) && !tryAllDirections(actor, (byte) 2, 2, true)) {
                    actor.moveX(-2);
                }
                return true;
            }
            int leftCol = left / 24;
            if (leftCol != right / 24) {
                if (col == leftCol) {
                    if (isBlockingUp(Camera.tileAt(col + 1, row + 1))) {
                        actor.moveY(delta);
                        actor.moveX((col + 1) * 24 - right - 1);
                        tryAllDirections(actor, (byte) 2, 2, true);
                        return true;
                    }
                } else if (isBlockingUp(Camera.tileAt(col - 1, row + 1))) {
                    actor.moveY(delta);
                    actor.moveX(col * 24 - left + 1);
                    tryAllDirections(actor, (byte) 3, 2, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the tile left of the actor's center row. The snap puts left at col * 24 + 4. Example:
     * left 30 gives col 1 and delta -2, so left becomes 28.
     */
    private static boolean escapeLeft(Actor actor, int maxDist) {
        int col = left / 24;
        int row = actor.posY / 24;
        int delta;
        if ((delta = col * 24 - left + 4) > -maxDist) {
            byte tile;
            if (isBlockedTile(tile = Camera.tileAt(col - 1, row))) {
                actor.moveX(delta);
                ScriptRunner.runEventOfType(tile);
                return true;
            }
            if (MainGameCanvas.flying) {
                if (isHazardTile(tile)) {
                    actor.moveX(delta);
                    return true;
                }
                return false;
            }
            // Solid right edge, so the actor stops. It slides 2 pixels down when open below, and
            // otherwise 2 pixels up.
            if (isBlockingRight(tile)) {
                actor.moveX(delta);
                if (!isBlockingRight(Camera.tileAt(col - 1, row + 1)) && !isBlockingUp(Camera.tileAt(col, row + 1))) {
                    if (!tryAllDirections(actor, (byte) 1, 2, true)) {
                        actor.moveY(2);
                    }
                } else if (!isBlockingRight(Camera.tileAt(col - 1, row - 1)) && !isBlockingDown(Camera.tileAt(col, row - 1)) && !tryAllDirections(actor, (byte) 0, 2, true)) {
                    actor.moveY(-2);
                }
                return true;
            }
            // When the bounds span two rows, a blocking tile beside the neighbour row pulls the
            // actor vertically into its center row.
            int topRow = top / 24;
            if (topRow != bottom / 24) {
                if (row == topRow) {
                    if (isBlockingRight(Camera.tileAt(col - 1, row + 1))) {
                        actor.moveX(delta);
                        // Sets bottom to (row + 1) * 24 - 1.
                        actor.moveY((row + 1) * 24 - bottom - 1);
                        tryAllDirections(actor, (byte) 0, 2, true);
                        return true;
                    }
                } else if (isBlockingRight(Camera.tileAt(col - 1, row - 1))) {
                    actor.moveX(delta);
                    actor.moveY(row * 24 - top + 1);
                    tryAllDirections(actor, (byte) 1, 2, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirror of escapeLeft for the tile to the right. The snap leaves right at (col + 1) * 24 - 1.
     */
    private static boolean escapeRight(Actor actor, int maxDist) {
        // The column comes from right - 5. Example: right 40 gives col 1 and delta 7, so right
        // becomes 47 when 7 < maxDist.
        int col = (right - 5) / 24;
        int row = actor.posY / 24;
        int delta;
        // Example: right 49 gives col 1 and delta -2, which is always below a positive maxDist.
        if ((delta = (col + 1) * 24 - right - 1) < maxDist) {
            byte tile;
            if (isBlockedTile(tile = Camera.tileAt(col + 1, row))) {
                actor.moveX(delta);
                ScriptRunner.runEventOfType(tile);
                return true;
            }
            if (MainGameCanvas.flying) {
                if (isHazardTile(tile)) {
                    actor.moveX(delta);
                    return true;
                }
                return false;
            }
            if (isBlockingLeft(tile)) {
                actor.moveX(delta);
                if (!isBlockingLeft(Camera.tileAt(col + 1, row + 1)) && !isBlockingUp(Camera.tileAt(col, row + 1))) {
                    if (!tryAllDirections(actor, (byte) 1, 2, true)) {
                        actor.moveY(2);
                    }
                } else if (!isBlockingLeft(Camera.tileAt(col + 1, row - 1)) && !isBlockingDown(Camera.tileAt(col, row - 1)) && !tryAllDirections(actor, (byte) 0, 2, true)) {
                    actor.moveY(-2);
                }
                return true;
            }
            int topRow = top / 24;
            if (topRow != bottom / 24) {
                if (row == topRow) {
                    if (isBlockingLeft(Camera.tileAt(col + 1, row + 1))) {
                        actor.moveX(delta);
                        actor.moveY((row + 1) * 24 - bottom - 1);
                        tryAllDirections(actor, (byte) 0, 2, true);
                        return true;
                    }
                } else if (isBlockingLeft(Camera.tileAt(col + 1, row - 1))) {
                    actor.moveX(delta);
                    actor.moveY(row * 24 - top + 1);
                    tryAllDirections(actor, (byte) 1, 2, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tile codes: 9 and up are event tiles. -2 and below stop only in flight. -2 and 0 block
     * all four sides.
     */
    private static boolean isBlockedTile(byte tile) {
        if (tile >= 9) {
            return true;
        }
        return false;
    }

    /**
     * Only 0 and -2 count, and only isOnObstacle uses this.
     */
    private static boolean isSolidTile(byte tile) {
        if (tile != 0 && tile != -2) {
            return false;
        }
        return true;
    }

    /**
     * Used only in flight, where it replaces every side test.
     */
    private static boolean isHazardTile(byte tile) {
        if (tile <= -2) {
            return true;
        }
        return false;
    }

    /**
     * Solid lower edge: -2, 0, 3, 6 and 7. Checked on the tile above when moving up.
     */
    private static boolean isBlockingDown(byte tile) {
        switch (tile) {
            case -2:
            case 0:
            case 3:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * Solid upper edge: -2, 0, 1, 5 and 8. Checked on the tile below when moving down.
     */
    private static boolean isBlockingUp(byte tile) {
        switch (tile) {
            case -2:
            case 0:
            case 1:
            case 5:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Solid right edge: -2, 0, 4, 7 and 8. Checked on the tile to the left when moving left.
     */
    private static boolean isBlockingRight(byte tile) {
        switch (tile) {
            case -2:
            case 0:
            case 4:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Solid left edge: -2, 0, 2, 5 and 6. Checked on the tile to the right when moving right.
     */
    private static boolean isBlockingLeft(byte tile) {
        switch (tile) {
            case -2:
            case 0:
            case 2:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }
}
