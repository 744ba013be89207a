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
        Entity.maxObjects = 0;
        int savedX = 0;
        int savedY = 0;
        for(int l = 0; l < Entity.objectCount; l++)
        {
            Entity obj;
            if((obj = Entity.objectsById[l]).mode == 3 || (obj == Entity.ringA || obj == Entity.ringB) && Game.gameMode != 11 || obj == Entity.cornerCell && Game.gameMode2 != 12 || obj.kind == 15 && (Game.gameMode != 9 || gameMode3 != 100) && Game.gameMode != 13 && Game.gameMode2 != 1 && Game.gameMode2 != 2 && Game.gameMode2 != 12 || obj.kind == 16 && (Game.gameMode != 11 && Game.gameMode != 13 && Game.gameMode != 1 && Game.gameMode != 9 && (Game.gameMode2 != 2 && Game.gameMode2 != 12 || Game.gameMode2 == 2 && Game.selectedSide == Game.activeSide.index && Game.pendingTarget == null) || Game.gameMode == 11 && comboTable[bonusLevel] != 0))
                continue;
            obj.updateScreenPos(viewX, viewY);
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
            // The kind 2 object sorts by Entity.savedScreenX/Y; its own computed position is kept
            // and put back on Entity.hero after the loop.
            if(obj.kind == 2)
            {
                savedX = obj.screenX;
                savedY = obj.screenY;
                obj.screenX = Entity.savedScreenX;
                obj.screenY = Entity.savedScreenY;
                // One pixel up, so objects added later at the same Y sort after it.
                if(Actor.autoFire)
                    obj.screenY--;
            }
            if(gameState == 2 && obj.kind == 0)
            {
                Actor actor = (Actor)obj;
                if(obj == Entity.cornerCell)
                    continue;
                if(actor.player2.teamIndex == 1 && actor.slot != 0)
                    continue;
            }
            // insert into the draw list, kept sorted by screen Y
            int pos;
            for(pos = 0; pos < Entity.maxObjects && Entity.objectsBackup[pos].screenY < obj.screenY; pos++);
            // The scan stops at the first entry with equal or greater Y, so a new object goes
            // ahead of earlier ones at the same Y and draws beneath them.
            for(int k1 = Entity.maxObjects; k1 > pos; k1--)
                Entity.objectsBackup[k1] = Entity.objectsBackup[k1 - 1];
            Entity.objectsBackup[pos] = obj;
            Entity.maxObjects++;
        }

        // If no kind 2 object was listed, Entity.hero gets 0, 0.
        Entity.hero.screenX = savedX;
        Entity.hero.screenY = savedY;
        int barrierSlot = -1;
        for(int l1 = 0; l1 < Entity.maxObjects; l1++)
        {
            if(Entity.objectsBackup[l1].kind == 3)
                barrierSlot = l1;
            if(Entity.objectsBackup[l1].kind == 0 && (firstActorSlot > l1 || firstActorSlot == -1))
                firstActorSlot = l1;
        }

        // The last kind 3 entry trades places with the earliest actor, so it draws before that
        // actor whatever their Y.
        if(firstActorSlot != -1 && barrierSlot != -1)
        {
            Entity swap = Entity.objectsBackup[barrierSlot];
            Entity.objectsBackup[barrierSlot] = Entity.objectsBackup[firstActorSlot];
            Entity.objectsBackup[firstActorSlot] = swap;
        }
        // Beyond 135168 either way, the hero's order against the barrier follows isPastBarrier()
        // instead of Y: past it, the hero moves to draw after the barrier; otherwise before it,
        // shifting the entries between by one.
        if(Entity.hero.worldX > 135168 || Entity.hero.worldX < -135168)
        {
            int barrierIndex = -1;
            int heroIndex = -1;
            for(int j2 = 0; j2 < Entity.maxObjects; j2++)
            {
                Entity other;
                if((other = Entity.objectsBackup[j2]).kind == 3)
                    barrierIndex = j2;
                else
                if(other.kind == 2)
                    heroIndex = j2;
            }

            if(barrierIndex != -1 && heroIndex != -1)
                if(barrierIndex < heroIndex)
                {
                    if(!Entity.isPastBarrier())
                    {
                        for(int k2 = heroIndex; k2 > barrierIndex; k2--)
                            Entity.objectsBackup[k2] = Entity.objectsBackup[k2 - 1];

                        Entity.objectsBackup[barrierIndex] = Entity.hero;
                    }
                } else
                if(Entity.isPastBarrier())
                {
                    for(int l2 = heroIndex; l2 < barrierIndex; l2++)
                        Entity.objectsBackup[l2] = Entity.objectsBackup[l2 + 1];

                    Entity.objectsBackup[barrierIndex] = Entity.hero;
                }
        }
        if(bannerVisible)
        {
            int bannerOffsetX = Game.activeSide.facingRight ? 0x21000 : 0xfffde000;
            // Maps bannerX - bannerBaseY linearly from 0..115 onto minBound..maxBound; 0 gives
            // minBound, 115 gives maxBound.
            int bannerY = Actor.minBound + ((Actor.maxBound - Actor.minBound) * (bannerX - bannerBaseY)) / 115;
            Entity.bannerSprite.setFrame(Game.activeSide.facingRight ? 33 : 34, true);
            projectCoords(bannerOffsetX, bannerY, 0);
            Entity.bannerSprite.screenX = targetX;
            Entity.bannerSprite.screenY = targetY;
            Entity.bannerSprite.draw(graphics, viewX, viewY);
        }
        if(Game.markerActive())
        {
            Game.markerPending = false;
            int markerX = Entity.hero.screenX - viewX - Game.markerRadius;
            int markerY = Entity.hero.screenY - viewY - (Game.markerRadius >> 1);
            graphics.setColor(0xffea00);
            SpriteSheet.drawArc(graphics, markerX, markerY, Game.markerRadius << 1, Game.markerRadius, 0, 360);
            // A second ellipse 2 px wider doubles the outline thickness.
            SpriteSheet.drawArc(graphics, markerX - 1, markerY, (Game.markerRadius << 1) + 2, Game.markerRadius, 0, 360);
            if(Game.markerAngle < 354)
                SpriteSheet.fillArc(graphics, markerX, markerY, Game.markerRadius << 1, Game.markerRadius, Game.markerAngle, 5);
            Game.markerAngle = Game.markerAngle < 339 ? Game.markerAngle + 20 : 0;
        }
        for(int n = 0; n < Entity.maxObjects; n++)
        {
            if(Entity.objectsBackup[n].kind == 2 && ((Entity.moving && dimmed && Actor.commander.player2.status == 0) || isRecording))
            {
                Entity.drawingTrail = true;
                Entity trailObj = Entity.objectsBackup[n];
                // The trail copies reuse this object; position, step and sprite are saved here and
                // restored afterwards, so its real draw below is unchanged.
                int oldX = trailObj.worldX;
                int oldY = trailObj.worldY;
                int oldZ = trailObj.worldZ;
                int oldStep = trailObj.sequenceStep;
                int oldSprite = trailObj.spriteId;
                // draw the stored trail positions as fading copies
                for(int step = 0; step < Entity.trailLength && Entity.state != 7; step++)
                {
                    trailObj.worldX = Entity.trail[step * Entity.trailStride];
                    trailObj.worldY = Entity.trail[step * Entity.trailStride + 1];
                    trailObj.worldZ = Entity.trail[step * Entity.trailStride + 2];
                    // Frames count down to a base: with trailLength 4, steps 0..3 use frames 11..8
                    // in this case and 4..1 otherwise; frame 0 is left for the object itself.
                    if((Entity.state == 9 && (Actor.commander.flags & 4) != 0) || (Entity.state == 1 && (Actor.commander.flags & 2) != 0) || (Entity.state == 2 && (Actor.commander.flags & 2) != 0) || (Actor.bottomTarget != null && (Actor.bottomTarget.flags & 0x10) != 0) || isRecording)
                        trailObj.setFrame((8 + Entity.trailLength) - step - 1, true);
                    else
                        trailObj.setFrame((1 + Entity.trailLength) - step - 1, true);
                    trailObj.updateScreenPos(viewX, viewY);
                    trailObj.draw(graphics, viewX, viewY);
                }

                trailObj.worldX = oldX;
                trailObj.worldY = oldY;
                trailObj.worldZ = oldZ;
                trailObj.setFrame(0, true);
                trailObj.sequenceStep = oldStep;
                trailObj.spriteId = oldSprite;
                trailObj.updateScreenPos(viewX, viewY);
                Entity.drawingTrail = false;
            }
            Entity.objectsBackup[n].draw(graphics, viewX, viewY);
        }

        boolean useGameFocus = (Game.gameMode == 4 || Game.gameMode == 5 || Game.gameMode == 3 || Game.gameMode == 7 || Game.gameMode == 6) && Game.gameMode2 >= 5 && Game.gameMode2 < 11;
        if(useGameFocus && Game.focusActor != null)
            drawLabel(Game.focusActor);
        else
        if(!useGameFocus && Actor.activeUnit != null)
            drawLabel(Actor.activeUnit);
        if(isRecording)
        {
            Entity.tunnelExit.draw(graphics, viewX, viewY);
            Entity.tunnelExit.animate();
            if(Entity.tunnelExit.finished)
                isRecording = false;
        }
        if(animating)
        {
            for(int i1 = 0; i1 < Entity.objectCount; i1++)
            {
                Entity current;
                if((current = Entity.objectsById[i1]).kind == 2)
                {
                    int speed = Math.abs(current.velX) + Math.abs(current.velY) + Math.abs(current.velZ);
                    if(speed > 1024)
                        speed = 1024;
                    // Speed is capped at 1024, so delay runs from 10 down to -6; only delay under
                    // 8, i.e. speed 192 or more, ever animates. The shared counter is incremented
                    // on every call, before delay is checked; speed 512 gives delay 2, one
                    // animation every third call.
                    int delay = 10 - (speed >> 6);
                    if(paletteFade++ >= delay && delay < 8)
                    {
                        paletteFade = 0;
                        current.animate();
                    }
                } else
                if(current.mode != 3)
                    current.animate();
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
        if(Game.gameMode == 11 || Game.gameMode == 1 || Game.ambientActive)
            Entity.ambientEffect.animate();
    }

    private static void drawLabel(Actor actor)
    {
        // Status 0 gets no label.
        if(actor.player2.status == 0)
            return;
        int top = actor.screenY;
        // The label sits 44 px above the actor's screen position.
        int labelY = 0 + top - viewY - 44;
        drawString(graphics, textTable[actor.player2.teamIndex][actor.slot], actor.screenX - viewX, labelY, 2, 18, 0);
    }

    private static void drawEffects()
    {
        SpriteSheet sheet;
        int frameCount = (sheet = SpriteSheet.sheets[11]).frameData[0] & 255;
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
            sheet.drawFrame(graphics, sequence, effectData[base + 1], x, y, transform, 0, 0);
        }

    }

    private static void drawHud()
    {
        confirming = true;
        int frame = 50;
        if(bossDefeated && !compact)
            frame = 48;
        SpriteSheet.setClipRegion(graphics, 260, 0, 60, 40);
        SpriteSheet.sheets[4].drawFrame(graphics, frame, 0, 293, 24, 2, 0, 0);
        if(Game.gameMode == 11 || Game.gameMode == 12 || Game.gameMode == 13)
            Entity.statusIcon.sheet.drawSprite(graphics, alarmed ? 106 : 105, 0, 250, 4, 0, 0);
    }

    private static String title;
    private static Image background;
    public static int targetX;
    public static int targetY;
    protected static int viewX;
    protected static int viewY;
    private static int paletteFade;
    private static int firstActorSlot;
    public static int[] effectData;
    static int bonusLevel;
    static int[] comboTable;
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
    private static boolean alarmed;
    private static boolean compact;
    public static int gameMode3;
    static boolean isRecording;
    public static String textTable[][];
    private static boolean bannerVisible;
    public static int bannerX;
    public static int bannerBaseY;
    public static boolean dimmed;
    private static boolean animating;
    private static boolean bossStarted;
    private static boolean bossDefeated;
    public static boolean disposed;

}
