import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas
    implements Runnable
{

    private static void renderFrame()
    {
        if(disposed)
            return;
        // With the HUD hidden this frame is recorded: lightMap slots 0..2 hold the length and view
        // position, and the record is appended to the ring at the end of the frame.
        if(!isHudVisible())
        {
            commandCount = 3;
            lightMap[1] = (short)viewX;
            lightMap[2] = (short)viewY;
        }
        Actor.maxObjects = 0;
        int savedX = 0;
        int savedY = 0;
        for(int l = 0; l < Actor.objectCount; l++)
        {
            Actor obj;
            if((obj = Actor.objectsById[l]).mode == 3 || (obj == Actor.ringA || obj == Actor.ringB) && GameState.gameMode != 11 || obj == Actor.cornerCell && GameState.subMode != 12 || obj.kind == 15 && (GameState.gameMode != 9 || gameMode3 != 100) && GameState.gameMode != 13 && GameState.subMode != 1 && GameState.subMode != 2 && GameState.subMode != 12 || obj.kind == 16 && (GameState.gameMode != 11 && GameState.gameMode != 13 && GameState.gameMode != 1 && GameState.gameMode != 9 && (GameState.subMode != 2 && GameState.subMode != 12 || GameState.subMode == 2 && GameState.selectedSide == GameState.restartTeam.side && GameState.pendingUnit == null) || GameState.gameMode == 11 && pitchLayouts[bonusLevel] != 0))
                continue;
            obj.checkVisible(viewX, viewY);
            // Kind 2 stays in the list even off screen.
            if(!obj.onScreen && obj.kind != 2)
                continue;
            // Mode 2 objects are drawn at once and never enter the list, so they end up beneath
            // everything sorted.
            if(obj.mode == 2)
            {
                obj.draw(graphics, viewX, viewY);
                continue;
            }
            // The kind 2 object sorts by Actor.savedScreenX/Y; its own computed position is kept
            // and put back on Actor.player after the loop.
            if(obj.kind == 2)
            {
                savedX = obj.screenX;
                savedY = obj.screenY;
                obj.screenX = Actor.savedScreenX;
                obj.screenY = Actor.savedScreenY;
                // One pixel up, so objects added later at the same Y sort after it.
                if(Unit.autoFire)
                    obj.screenY--;
            }
            if(gameState == 2 && obj.kind == 0)
            {
                Unit actor = (Unit)obj;
                if(obj == Actor.cornerCell)
                    continue;
                if(actor.player2.side == 1 && actor.slot != 0)
                    continue;
            }
            // insert into the draw list, kept sorted by screen Y
            int pos;
            for(pos = 0; pos < Actor.maxObjects && Actor.objectsBackup[pos].screenY < obj.screenY; pos++);
            // The scan stops at the first entry with equal or greater Y, so a new object goes
            // ahead of earlier ones at the same Y and draws beneath them.
            for(int k1 = Actor.maxObjects; k1 > pos; k1--)
                Actor.objectsBackup[k1] = Actor.objectsBackup[k1 - 1];
            Actor.objectsBackup[pos] = obj;
            Actor.maxObjects++;
        }

        // If no kind 2 object was listed, Actor.player gets 0, 0.
        Actor.player.screenX = savedX;
        Actor.player.screenY = savedY;
        int barrierSlot = -1;
        for(int l1 = 0; l1 < Actor.maxObjects; l1++)
        {
            if(Actor.objectsBackup[l1].kind == 3)
                barrierSlot = l1;
            if(Actor.objectsBackup[l1].kind == 0 && (bossHealth > l1 || bossHealth == -1))
                bossHealth = l1;
        }

        // The last kind 3 entry trades places with the earliest actor, so it draws before that
        // actor whatever their Y.
        if(bossHealth != -1 && barrierSlot != -1)
        {
            Actor swap = Actor.objectsBackup[barrierSlot];
            Actor.objectsBackup[barrierSlot] = Actor.objectsBackup[bossHealth];
            Actor.objectsBackup[bossHealth] = swap;
        }
        // Beyond 135168 either way, the hero's order against the barrier follows isPastBarrier()
        // instead of Y: past it, the hero moves to draw after the barrier; otherwise before it,
        // shifting the entries between by one.
        if(Actor.player.worldX > 135168 || Actor.player.worldX < -135168)
        {
            int barrierIndex = -1;
            int heroIndex = -1;
            for(int j2 = 0; j2 < Actor.maxObjects; j2++)
            {
                Actor other;
                if((other = Actor.objectsBackup[j2]).kind == 3)
                    barrierIndex = j2;
                else
                if(other.kind == 2)
                    heroIndex = j2;
            }

            if(barrierIndex != -1 && heroIndex != -1)
                if(barrierIndex < heroIndex)
                {
                    if(!Actor.isPastBarrier())
                    {
                        for(int k2 = heroIndex; k2 > barrierIndex; k2--)
                            Actor.objectsBackup[k2] = Actor.objectsBackup[k2 - 1];

                        Actor.objectsBackup[barrierIndex] = Actor.player;
                    }
                } else
                if(Actor.isPastBarrier())
                {
                    for(int l2 = heroIndex; l2 < barrierIndex; l2++)
                        Actor.objectsBackup[l2] = Actor.objectsBackup[l2 + 1];

                    Actor.objectsBackup[barrierIndex] = Actor.player;
                }
        }
        if(powerBarVisible)
        {
            int bannerOffsetX = GameState.restartTeam.flipped ? 0x21000 : 0xfffde000;
            // Maps bannerX - bannerBaseY linearly from 0..115 onto minBound..maxBound; 0 gives
            // minBound, 115 gives maxBound.
            int bannerY = Unit.minBound + ((Unit.maxBound - Unit.minBound) * (barCursorX - barX)) / 115;
            Actor.bannerSprite.setAnimation(GameState.restartTeam.flipped ? 33 : 34, true);
            projectCoords(bannerOffsetX, bannerY, 0);
            Actor.bannerSprite.screenX = targetX;
            Actor.bannerSprite.screenY = targetY;
            Actor.bannerSprite.draw(graphics, viewX, viewY);
        }
        if(GameState.markerActive())
        {
            GameState.markerPending = false;
            int markerX = Actor.player.screenX - viewX - GameState.markerRadius;
            int markerY = Actor.player.screenY - viewY - (GameState.markerRadius >> 1);
            graphics.setColor(0xffea00);
            SpriteSheet.drawArc(graphics, markerX, markerY, GameState.markerRadius << 1, GameState.markerRadius, 0, 360);
            // A second ellipse 2 px wider doubles the outline thickness.
            SpriteSheet.drawArc(graphics, markerX - 1, markerY, (GameState.markerRadius << 1) + 2, GameState.markerRadius, 0, 360);
            if(GameState.markerAngle < 354)
                SpriteSheet.fillArc(graphics, markerX, markerY, GameState.markerRadius << 1, GameState.markerRadius, GameState.markerAngle, 5);
            GameState.markerAngle = GameState.markerAngle < 339 ? GameState.markerAngle + 20 : 0;
        }
        for(int n = 0; n < Actor.maxObjects; n++)
        {
            if(Actor.objectsBackup[n].kind == 2 && ((Actor.moving && dimmed && Unit.commander.player2.status == 0) || isRecording))
            {
                Actor.replayMode = true;
                Actor trailObj = Actor.objectsBackup[n];
                // The trail copies reuse this object; position, step and sprite are saved here and
                // restored afterwards, so its real draw below is unchanged.
                int oldX = trailObj.worldX;
                int oldY = trailObj.worldY;
                int oldZ = trailObj.worldZ;
                int oldStep = trailObj.sequenceStep;
                int oldSprite = trailObj.spriteId;
                // draw the stored trail positions as fading copies
                for(int step = 0; step < Actor.trailLength && Actor.state != 7; step++)
                {
                    trailObj.worldX = Actor.trail[step * Actor.trailStride];
                    trailObj.worldY = Actor.trail[step * Actor.trailStride + 1];
                    trailObj.worldZ = Actor.trail[step * Actor.trailStride + 2];
                    // Frames count down to a base: with trailLength 4, steps 0..3 use frames 11..8
                    // in this case and 4..1 otherwise; frame 0 is left for the object itself.
                    if((Actor.state == 9 && (Unit.commander.flags & 4) != 0) || (Actor.state == 1 && (Unit.commander.flags & 2) != 0) || (Actor.state == 2 && (Unit.commander.flags & 2) != 0) || (Unit.bottomTarget != null && (Unit.bottomTarget.flags & 0x10) != 0) || isRecording)
                        trailObj.setAnimation((8 + Actor.trailLength) - step - 1, true);
                    else
                        trailObj.setAnimation((1 + Actor.trailLength) - step - 1, true);
                    trailObj.checkVisible(viewX, viewY);
                    trailObj.draw(graphics, viewX, viewY);
                }

                trailObj.worldX = oldX;
                trailObj.worldY = oldY;
                trailObj.worldZ = oldZ;
                trailObj.setAnimation(0, true);
                trailObj.sequenceStep = oldStep;
                trailObj.spriteId = oldSprite;
                trailObj.checkVisible(viewX, viewY);
                Actor.replayMode = false;
            }
            Actor.objectsBackup[n].draw(graphics, viewX, viewY);
        }

        boolean useGameFocus = (GameState.gameMode == 4 || GameState.gameMode == 5 || GameState.gameMode == 3 || GameState.gameMode == 7 || GameState.gameMode == 6) && GameState.subMode >= 5 && GameState.subMode < 11;
        if(useGameFocus && GameState.focusActor != null)
            drawLabel(GameState.focusActor);
        else
        if(!useGameFocus && Unit.activeUnit != null)
            drawLabel(Unit.activeUnit);
        if(isRecording)
        {
            Actor.tunnelExit.draw(graphics, viewX, viewY);
            Actor.tunnelExit.advanceFrame();
            if(Actor.tunnelExit.finished)
                isRecording = false;
        }
        if(animating)
        {
            for(int i1 = 0; i1 < Actor.objectCount; i1++)
            {
                Actor current;
                if((current = Actor.objectsById[i1]).kind == 2)
                {
                    int speed = Math.abs(current.velX) + Math.abs(current.velY) + Math.abs(current.velZ);
                    if(speed > 1024)
                        speed = 1024;
                    // Speed is capped at 1024, so delay runs from 10 down to -6; only delay under
                    // 8, i.e. speed 192 or more, ever animates. The shared counter is incremented
                    // on every call, before delay is checked; speed 512 gives delay 2, one
                    // animation every third call.
                    int delay = 10 - (speed >> 6);
                    if(counterN++ >= delay && delay < 8)
                    {
                        counterN = 0;
                        current.advanceFrame();
                    }
                } else
                if(current.mode != 3)
                    current.advanceFrame();
            }

        }
        if(!isHudVisible())
        {
            // Free slots between the write end (endTime) and the oldest record (leftKey) in the
            // 2580-slot ring. Once wrapped, with leftKey at or past endTime, it is the gap between
            // them; otherwise it runs to the end and around, e.g. endTime 2500 and leftKey 100
            // give 180.
            int free;
            if(leftKey >= endTime && isRotated)
                free = leftKey - endTime;
            else
                free = (2580 - endTime) + leftKey;
            // Reserves one more slot, where the record's length is repeated at its end.
            commandCount = commandCount + 1;
            // drop the oldest records from the circular buffer until the new one fits
            while(free <= commandCount)
            {
                // Each record starts with its own length, so leftKey skips whole records. The loop
                // ends only with free greater than the record, so the write end never lands on
                // leftKey.
                free += ringBuffer[leftKey];
                if((leftKey += ringBuffer[leftKey]) >= 2580)
                    leftKey -= 2580;
            }

            lightMap[0] = (short)commandCount;
            lightMap[commandCount - 1] = (short)commandCount;
            // Reaching exactly 2580 takes the split path with an empty second copy, leaving
            // endTime at 0 rather than 2580.
            if(endTime + commandCount < 2580)
            {
                System.arraycopy(lightMap, 0, ringBuffer, endTime, commandCount);
                endTime += commandCount;
            } else
            {
                // E.g. endTime 2578 and a 4-slot record: two slots go at the end, two at the
                // start, and endTime becomes 2.
                int firstPart = 2580 - endTime;
                System.arraycopy(lightMap, 0, ringBuffer, endTime, firstPart);
                System.arraycopy(lightMap, firstPart, ringBuffer, 0, commandCount - firstPart);
                endTime = commandCount - firstPart;
            }
            isRotated = true;
        }
        if(GameState.gameMode == 11 || GameState.gameMode == 1 || GameState.ambientActive)
            Actor.ambientEffect.advanceFrame();
    }

    private static void drawLabel(Unit actor)
    {
        // Status 0 gets no label.
        if(actor.player2.status == 0)
            return;
        int top = actor.screenY;
        // The label sits 44 px above the actor's screen position.
        int labelY = 0 + top - viewY - 44;
        drawString(graphics, textTable[actor.player2.side][actor.slot], actor.screenX - viewX, labelY, 2, 18, 0);
    }

    private static void drawEffects()
    {
        SpriteSheet sheet;
        int frameCount = (sheet = SpriteSheet.instances[11]).seqFrame[0] & 255;
        for(int j = 0; j < 10; j++)
        {
            int base;
            // Each of the 10 effects takes 4 ints: packed transform and sequence, frame, x, y. A
            // negative first int marks a free slot.
            if(effectData[base = j << 2] < 0)
                continue;
            int x = effectData[base + 2] - viewX;
            int y = effectData[base + 3] - viewY;
            // 20 px margin around the 320x240 view.
            if(x + 20 < 0 || x - 20 > 320 || y + 20 < 0 || y - 20 > 240)
                continue;
            // Bits 6-7 hold the transform, bits 0-5 the sequence.
            int transform = (effectData[base] & 0xc0) >> 6;
            int sequence = effectData[base] & 0x3f;
            // The frame advances only while visible and holds on the last frame.
            if(effectData[base + 1] < frameCount - 1)
                effectData[base + 1]++;
            sheet.drawSequence(graphics, sequence, effectData[base + 1], x, y, transform, 0, 0);
        }

    }

    private static void drawHud()
    {
        confirming = true;
        int frame = 50;
        if(bossDefeated && !actionTriggered)
            frame = 48;
        SpriteSheet.setClipRegion(graphics, 260, 0, 60, 40);
        SpriteSheet.instances[4].drawSequence(graphics, frame, 0, 293, 24, 2, 0, 0);
        if(GameState.gameMode == 11 || GameState.gameMode == 12 || GameState.gameMode == 13)
            Actor.exitGate.animation.drawWithPalette(graphics, highlighted ? 106 : 105, 0, 250, 4, 0, 0);
    }

    private static String title;
    private static Image counterImage;
    public static int targetX;
    public static int targetY;
    protected static int viewX;
    protected static int viewY;
    private static int counterN;
    private static int bossHealth;
    public static int[] effectData;
    static int bonusLevel;
    static int[] pitchLayouts;
    private static short[] ringBuffer;
    public static int endTime;
    private static short[] lightMap;
    private static int commandCount;
    public static int leftKey;
    public static boolean isRotated;
    public static int gameState;
    private static Graphics graphics;
    private static boolean confirming;
    private static boolean bannerShown;
    private static boolean busy;
    private static boolean highlighted;
    private static boolean actionTriggered;
    public static int gameMode3;
    static boolean isRecording;
    public static String textTable[][];
    private static boolean powerBarVisible;
    public static int barCursorX;
    public static int barX;
    public static boolean dimmed;
    private static boolean animating;
    private static boolean inputLocked;
    private static boolean bossDefeated;
    public static boolean disposed;

}
