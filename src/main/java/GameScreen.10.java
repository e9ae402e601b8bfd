import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] crcTable;
    private static int crc;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean imageReady;
    private static byte[] chunkEnd = "IEND".getBytes();
    private static byte[] chunkData = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[30702];
    private static byte[] inflateBuffer = new byte[30702];
    private static int imageOffset;
    private static int imageLength;
    private static int bitPosition;
    private static int pendingKey = -1;
    private static int heldKey = -1;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static Texture2D[] textures;
    private static int gameState;
    private static int nextGameState;
    private static int stateTimer;
    private static int menuSelection;
    private static int menuSize;
    private static boolean paused;
    private static int playerScore;
    private static int opponentScore;
    private static int currentSet;
    private static int currentGame;
    private static int servingSide;
    private static World world;
    private static Entity[] entities;
    private static byte language;
    private static int lastFrameTime;
    private static int loadProgress = 0;
    private static Graphics graphics;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int cameraAngle;
    private static int cameraHeight;
    private static boolean ballHeld;
    private static boolean collisionsEnabled;
    private static int targetLeft;
    private static int targetRight;
    private static int[] pathPoints;
    private static int[] pathTimes;
    private static int spriteCount;
    private static int lastHitter;
    private static int difficulty;
    private static int playMode;
    private static int aimCycle;
    private static int holdStartTime;
    private static int holdDuration;
    private static byte[] stateHittable;
    private static byte[] animations;
    private static int[] aiProfiles;
    private static int[] particles;
    private static Sprite[] sprites = new Sprite[5];
    private static int gameTime;

    private static void updateActors(int interval) {
        if (ballHeld) {
            if (playMode != 0 && ((sprites[0].posX < 0) ? -1 : 1) == ((sprites[3].posX < 0) ? -1 : 1)
                    && gameTime - holdStartTime > holdDuration >> 1
                    && (random() & 0x3ff) * interval > aiProfiles[sprites[3].profile * 11 + 5] >> 16) {
                releaseBall();
            }
            for (int path = 0; path < 6; path++) {
                pathTimes[path << 1] += interval;
                pathTimes[(path << 1) + 1] += interval;
            }
            return;
        }
        for (int i = 0; i < spriteCount; i++) {
            if (!sprites[i].active) {
                continue;
            }
            if (playMode == 1 && i == 0) {
                continue;
            }
            sprites[i].prevX = sprites[i].posX;
            sprites[i].prevY = sprites[i].posY;
            sprites[i].prevZ = sprites[i].posZ;
            if (sprites[i].kind == 1) {
                int side = (sprites[i].posX < 0) ? -1 : 1;
                int[] position;
                if ((position = pathPosition(i, gameTime)) != null) {
                    sprites[i].posX = position[0];
                    sprites[i].posY = position[1];
                    sprites[i].posZ = position[2];
                }
                else {
                    sprites[i].fallSpeed += interval * 800 >> 8;
                }
                // The ball crossed to the other side of the court.
                if (((sprites[i].posX < 0) ? -1 : 1) != side) {
                    sprites[0].sideHits = 0;
                }
            }
            else if (sprites[i].kind == 2) {
                if (sprites[i].state == 2) {
                    int speed = (sprites[i].controller == 1) ? 3000 : aiProfiles[sprites[i].profile * 11];
                    if (sprites[i].targetX > sprites[i].posX) {
                        sprites[i].posX += speed * interval >> 8;
                        if (sprites[i].posX >= sprites[i].targetX) {
                            sprites[i].posX = sprites[i].targetX;
                            setSpriteState(i, 0);
                        }
                    }
                    else {
                        sprites[i].posX -= speed * interval >> 8;
                        if (sprites[i].posX <= sprites[i].targetX) {
                            sprites[i].posX = sprites[i].targetX;
                            setSpriteState(i, 0);
                        }
                    }
                    if (sprites[i].posX != sprites[i].targetX) {
                        sprites[i].stepTimer += interval;
                        if (sprites[i].stepTimer > 300) {
                            sprites[i].stepTimer -= 300;
                            writeFrameVertices(i, 650 + random() % 162, 0, -512, 0);
                        }
                    }
                }
                else if (sprites[i].state == 3 || sprites[i].state == 4) {
                    int[] position;
                    if ((position = pathPosition(i, gameTime)) != null) {
                        sprites[i].posX = position[0];
                        sprites[i].posY = position[1];
                        sprites[i].posZ = position[2];
                    }
                    else {
                        sprites[i].fallSpeed += interval * 800 >> 8;
                    }
                    if (sprites[i].targetX != 0) {
                        if (sprites[i].prevX <= sprites[i].targetX && sprites[i].posX > sprites[i].targetX) {
                            sprites[i].posX = sprites[i].targetX;
                        }
                        else if (sprites[i].prevX >= sprites[i].targetX && sprites[i].posX < sprites[i].targetX) {
                            sprites[i].posX = sprites[i].targetX;
                        }
                    }
                }
            }
            sprites[i].posY -= sprites[i].fallSpeed;
            if (sprites[i].posY <= 0) {
                sprites[i].posY = 0;
                sprites[i].fallSpeed = 0;
                // Landing dust.
                if (sprites[i].prevY > 0) {
                    if (sprites[i].state == 4) {
                        for (int j = -2; j < 5; ++j) {
                            writeFrameVertices(i, 650 + random() % 162, j << 10, random() & 0x3FF, 0);
                        }
                    }
                    else {
                        for (int k = 0; k < 6; ++k) {
                            writeFrameVertices(i, 650 + random() % 325, -9 + random() % 17 << 8, -1023, 0);
                        }
                    }
                }
            }
            if (i != 1 && i != 2) {
                if ((i == 2 || i == 3) && sprites[i].posX < 5120) {
                    sprites[i].posX = 5120;
                }
            }
            else if (sprites[i].posX > -5120) {
                sprites[i].posX = -5120;
            }
            if (collisionsEnabled && sprites[i].kind == 2) {
                int dx = sprites[0].posX - sprites[0].prevX;
                int dy = sprites[0].posY - sprites[0].prevY;
                int dz = sprites[0].posZ - sprites[0].prevZ;
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                if (dz < 0) {
                    dz = -dz;
                }
                int maxDelta = dx;
                if (dy > maxDelta) {
                    maxDelta = dy;
                }
                if (dz > maxDelta) {
                    maxDelta = dz;
                }
                // Sub-steps of the ball movement to test against this player.
                int steps;
                if ((steps = maxDelta >> 8) < 1) {
                    steps = 1;
                }
                if (lastHitter != i && ((sprites[0].posZ < 0) ? -1 : 1) == ((sprites[i].posZ < 0) ? -1 : 1)
                        && (sprites[0].hitType != 1 || lastHitter != sprites[i].partner)) {
                    int direction = (sprites[0].posX > sprites[0].prevX) ? 1 : -1;
                    int distX;
                    if ((distX = sprites[0].posX - sprites[i].posX) < 0) {
                        distX = -distX;
                    }
                    int distZ;
                    if ((distZ = sprites[0].posZ - sprites[i].posZ) < 0) {
                        distZ = -distZ;
                    }
                    if ((distX > 1280 || distZ > 1280)
                            && (direction > 0 && sprites[i].posX < sprites[0].posX || direction < 0 && sprites[i].posX > sprites[0].posX)) {
                        steps = 1;
                    }
                }
                else {
                    steps = 1;
                }
                int ballX = sprites[0].prevX;
                int ballY = sprites[0].prevY;
                int ballZ = sprites[0].prevZ;
                int stepTime;
                if ((stepTime = interval / steps) == 0) {
                    stepTime = 1;
                }
                int startTime = gameTime - interval;
                int timeStep = interval / steps;
                int elapsed = 0;
                int stepX = sprites[0].posX - sprites[0].prevX;
                int stepY = sprites[0].posY - sprites[0].prevY;
                int stepZ = sprites[0].posZ - sprites[0].prevZ;
                if (steps > 1) {
                    stepX /= steps;
                    stepY /= steps;
                    stepZ /= steps;
                }
                boolean ballHit = false;
                if (sprites[i].controller == 2 && gameTime - sprites[i].decisionTime > 3000) {
                    sprites[i].alert = true;
                    if (aiProfiles[sprites[i].profile * 11 + 10] != 0 && random() % aiProfiles[sprites[i].profile * 11 + 10] < interval) {
                        sprites[i].alert = false;
                        sprites[i].decisionTime = gameTime;
                    }
                }
                for (int step = 0; step < steps; step++) {
                    if (stateHittable[sprites[i].state] == 1) {
                        // AI logic
                        if (sprites[i].controller == 2) {
                            boolean swing = false;
                            boolean followBall = true;
                            if (playMode != 0 && i == 3
                                    && ((sprites[0].posX < 0) ? -1 : 1) == ((sprites[i].posX < 0) ? -1 : 1)) {
                                followBall = false;
                                if (playMode == 1) {
                                    advanceTutorial();
                                }
                                else if (playMode == 2 && shouldSwing(i, stepTime)) {
                                    startAction(i, 3);
                                    ballHit = true;
                                }
                            }
                            int hitterZ;
                            if (aiProfiles[sprites[i].profile * 11 + 4] > 0 && lastHitter != 0 && directionOf(sprites[i].posX) == 1
                                    && directionOf(sprites[lastHitter].posX) == 1 && sprites[0].posX < sprites[i].posX
                                    && sprites[0].hitType == 1 && !isSideSprite(lastHitter)
                                    && ((hitterZ = sprites[lastHitter].posZ) < 0 && sprites[i].posZ < 0 || hitterZ > 0 && sprites[i].posZ > 0)) {
                                boolean pick = random() % aiProfiles[sprites[i].profile * 11 + 4] < stepTime;
                                int sinceShot = gameTime - pathTimes[sprites[0].pathIndex << 1];
                                if (pick || sinceShot > aiProfiles[sprites[i].profile * 11 + 4]) {
                                    swing = true;
                                }
                            }
                            if (followBall) {
                                int pathDirection = directionOf(pathPoints[sprites[0].pathIndex * 3 * 3 + 6]);
                                int pathEndZ = pathPoints[sprites[0].pathIndex * 3 * 3 + 6 + 2];
                                boolean sameZSide = pathEndZ < 0 && sprites[i].posZ < 0 || pathEndZ > 0 && sprites[i].posZ > 0;
                                if (((pathPoints[sprites[0].pathIndex * 3 * 3 + 6] < 0) ? -1 : 1) > 0 && sameZSide) {
                                    if (pathDirection != directionOf(sprites[i].posX) && sameZSide
                                            && (lastHitter == sprites[i].partner || random() % aiProfiles[sprites[i].profile * 11 + 8] < stepTime)) {
                                        moveTo(i, (pathDirection < 0) ? targetLeft : targetRight, false);
                                    }
                                }
                                else if (lastHitter == i && sprites[0].hitType == 2) {
                                    int halfFlight = pathTimes[(sprites[0].pathIndex << 1) + 1] - pathTimes[sprites[0].pathIndex << 1] >> 1;
                                    if (gameTime - pathTimes[sprites[0].pathIndex << 1] > halfFlight + (halfFlight >> 1)) {
                                        moveTo(i, (directionOf(sprites[sprites[i].partner].posX) < 0) ? targetLeft : targetRight, false);
                                    }
                                }
                                else if (aiProfiles[sprites[i].profile * 11 + 2] >= 4 && sprites[0].hitType == 2 && sprites[i].alert) {
                                    if (((sprites[0].posX < 0) ? -1 : 1) < 0 && sprites[0].hitType == 2) {
                                        int zSide = (sprites[i].posZ < 0) ? 1 : 0;
                                        if (pathDirection == directionOf(sprites[i].posX) && lastHitter != zSide) {
                                            moveTo(i, (pathDirection > 0) ? targetLeft : targetRight, false);
                                        }
                                    }
                                }
                                else if (aiProfiles[sprites[i].profile * 11 + 2] >= 1 && ((sprites[0].posX < 0) ? -1 : 1) < 0
                                        && aiProfiles[sprites[i].profile * 11 + 7] != 0
                                        && random() % aiProfiles[sprites[i].profile * 11 + 7] < stepTime) {
                                    moveTo(i, (directionOf(sprites[i].posX) > 0) ? targetLeft : targetRight, false);
                                }
                            }
                            boolean randomSwing = false;
                            if (aiProfiles[sprites[i].profile * 11 + 3] > 0) {
                                randomSwing = random() % (stepTime << 13) < stepTime << 8;
                            }
                            if (aiProfiles[sprites[i].profile * 11 + 3] >= 2) {
                                int mateIndex = (sprites[i].posZ < 0) ? 1 : 0;
                                if (lastHitter == sprites[i].partner && sprites[i].posX == sprites[i].targetX
                                        && directionOf(pathPoints[sprites[0].pathIndex * 3 * 3 + 6]) == directionOf(sprites[i].posX)
                                        && directionOf(sprites[mateIndex + 1].posX) == directionOf(sprites[i].posX)) {
                                    swing = shouldSwing(i, stepTime);
                                }
                                if (aiProfiles[sprites[i].profile * 11 + 3] == 3) {
                                    randomSwing = false;
                                }
                            }
                            if (sprites[0].sideHits >= 2 || randomSwing) {
                                if (aiProfiles[sprites[i].profile * 11 + 3] >= 0 && !swing && lastHitter == sprites[i].partner
                                        && sprites[i].posX == sprites[i].targetX
                                        && directionOf(pathPoints[sprites[0].pathIndex * 3 * 3 + 6]) == directionOf(sprites[i].posX)) {
                                    swing = shouldSwing(i, stepTime);
                                }
                                if (aiProfiles[sprites[i].profile * 11 + 6] >> 16 > 0 && lastHitter == sprites[i].partner
                                        && sprites[i].state == 2 && sprites[i].posX > sprites[i].targetX
                                        && shouldLunge(i, stepTime, aiProfiles[sprites[i].profile * 11 + 6] >> 16)) {
                                    swing = true;
                                }
                            }
                            if (swing) {
                                startAction(i, 3);
                            }
                        }
                        int ballDistance = distance3d(ballX - sprites[i].posX << 1, ballY - sprites[i].posY, ballZ - sprites[i].posZ);
                        int depth = ((sprites[0].posX < 0) ? -1 : 1) * ballX
                                - ((sprites[i].posX < 0) ? -1 : 1) * sprites[i].posX;
                        if (ballDistance < 4096 && playMode == 0 && depth < 512) {
                            startAction(i, 1);
                            clearFrame(i);
                            sprites[i].frame = 155;
                        }
                    }
                    if (lastHitter != i) {
                        if (sprites[i].state != 1 && sprites[i].state != 4) {
                            if (sprites[i].state == 3) {
                                if (sprites[i].actionDone == 0 && sprites[i].frame >> 8 == 2) {
                                    clearFrame(i);
                                }
                                int racketDistance;
                                if ((racketDistance = distance3d(ballX - sprites[i].posX, ballY - (sprites[i].posY + 6400), ballZ - sprites[i].posZ))
                                        < 5120) {
                                    if (playMode == 2) {
                                        ballHeld = true;
                                        holdStartTime = gameTime;
                                        if ((holdDuration = computeDelay(i) - 600) < 750) {
                                            holdDuration = 750;
                                        }
                                        if (holdDuration > 5000) {
                                            holdDuration = 5000;
                                        }
                                        if ((holdDuration = holdDuration + (6 - difficulty) * 350 - (difficulty - 1) * 200) < 750) {
                                            holdDuration = 750;
                                        }
                                        sprites[0].prevX = ballX;
                                        sprites[0].prevY = ballY;
                                        sprites[0].prevZ = ballZ;
                                        sprites[0].posX = ballX;
                                        sprites[0].posY = ballY;
                                        sprites[0].posZ = ballZ;
                                        break;
                                    }
                                    int flightTime;
                                    if (sprites[0].hitType == 1 && directionOf(sprites[i].posX) == 1) {
                                        int range;
                                        if ((range = random() % 5 * 600) == 0) {
                                            range = 1;
                                        }
                                        flightTime = 600 + random() % range;
                                    }
                                    else {
                                        flightTime = computeDelay(i);
                                    }
                                    int extraTime = flightTime - 600 >> 1;
                                    int height = 10240 + (extraTime << 5);
                                    int aimX;
                                    int aimZ;
                                    if (sprites[0].totalHits == 0) {
                                        // Serve: the target quadrant cycles.
                                        int quadrant = aimCycle >> 8 & 3;
                                        if (i == 3) {
                                            quadrant = 3 - quadrant + 2 & 3;
                                        }
                                        aimX = 15280;
                                        if (quadrant == 0 || quadrant == 3) {
                                            aimX = 5200;
                                        }
                                        if (i == 3) {
                                            aimX = -aimX;
                                        }
                                        if (quadrant < 2) {
                                            aimZ = -6400;
                                        }
                                        else {
                                            aimZ = 6400;
                                        }
                                        extraTime = (flightTime = flightTime * 192 >> 8) - 600 >> 1;
                                        height = 10240 + (extraTime << 5);
                                        moveTo(i, targetRight, false);
                                    }
                                    else {
                                        aimX = 15280;
                                        if (directionOf(sprites[i].posX) < 0) {
                                            aimX = 5200;
                                        }
                                        if (((sprites[i].posX < 0) ? -1 : 1) > 0) {
                                            aimX = -aimX;
                                        }
                                        aimZ = sprites[i].posZ;
                                    }
                                    if (extraTime < 170) {
                                        flightTime = flightTime * 200 >> 8;
                                    }
                                    setActorKeyframe(0, height, aimX, aimZ, flightTime);
                                    if (extraTime < 170) {
                                        sprites[0].curvePath = sprites[0].pathIndex;
                                        if (((sprites[i].posX < 0) ? -1 : 1) < 0) {
                                            vibrate(250);
                                        }
                                    }
                                    else {
                                        sprites[0].curvePath = -1;
                                        if (((sprites[i].posX < 0) ? -1 : 1) < 0) {
                                            vibrate(125);
                                        }
                                    }
                                    sprites[0].sideHits++;
                                    sprites[0].totalHits++;
                                    sprites[0].hitType = 1;
                                    sprites[0].spin = -2048 + (random() & 0xfff);
                                    lastHitter = i;
                                    if (sprites[0].curvePath != -1) {
                                        playSound(7, 1);
                                    }
                                    else {
                                        playSound(6, 1);
                                    }
                                    updateFrame(i);
                                    sprites[i].frame = 768;
                                    sprites[i].actionDone = 1;
                                    ballHit = true;
                                }
                                if (sprites[i].posY <= 0 && sprites[i].actionDone == 0 && sprites[i].frame > 256) {
                                    updateFrame(i);
                                    sprites[i].actionDone = 1;
                                }
                            }
                        }
                        else {
                            int ballReach = sprites[0].reach;
                            int reachShiftX = 0;
                            int reachShift = 0;
                            if (sprites[i].state == 4) {
                                reachShiftX += 5120;
                                reachShift = -(sprites[i].reach >> 1);
                            }
                            int hitX = sprites[i].posX + reachShiftX;
                            int hitZ = sprites[i].posZ;
                            int reach = sprites[i].reach + reachShift;
                            int hitRange = reach + ballReach;
                            int hitDistX = hitX - ballX;
                            int hitDistZ = hitZ - ballZ;
                            if (hitDistX < 0) {
                                hitDistX = -hitDistX;
                            }
                            if (hitDistZ < 0) {
                                hitDistZ = -hitDistZ;
                            }
                            int distanceSum;
                            boolean inRange;
                            if ((distanceSum = hitDistX + hitDistZ) < hitRange) {
                                inRange = true;
                            }
                            else if (distanceSum < hitRange << 1) {
                                int nearX = hitX - ballX;
                                int nearZ = hitZ - ballZ;
                                if (nearX < 0) {
                                    nearX = -nearX;
                                }
                                if (nearZ < 0) {
                                    nearZ = -nearZ;
                                }
                                inRange = nearX + nearZ < hitRange;
                            }
                            else {
                                inRange = false;
                            }
                            if (inRange && ballY < 7680) {
                                updateFrame(i);
                                if (sprites[i].state == 4 && sprites[i].controller == 1) {
                                    setEvent(500);
                                }
                                int aimX = 15360;
                                if (directionOf(sprites[sprites[i].partner].posX) < 0) {
                                    aimX = 4352;
                                }
                                if (((sprites[i].posX < 0) ? -1 : 1) < 0) {
                                    aimX = -aimX;
                                }
                                setActorKeyframe(0, 35840, aimX, sprites[sprites[i].partner].posZ, 2200);
                                sprites[0].sideHits++;
                                sprites[0].totalHits++;
                                sprites[0].hitType = 2;
                                sprites[0].spin = -512 + (random() & 0x3ff);
                                lastHitter = i;
                                playSound(8, 1);
                                if (((sprites[i].posX < 0) ? -1 : 1) < 0) {
                                    vibrate(125);
                                }
                                ballHit = true;
                            }
                        }
                    }
                    if (ballHit) {
                        sprites[0].prevX = ballX;
                        sprites[0].prevY = ballY;
                        sprites[0].prevZ = ballZ;
                        sprites[0].posX = ballX;
                        sprites[0].posY = ballY;
                        sprites[0].posZ = ballZ;
                        break;
                    }
                    if (((pathPoints[sprites[0].pathIndex * 3 * 3 + 6] < 0) ? -1 : 1) == ((sprites[i].posX < 0) ? -1 : 1)
                            && pathPoints[sprites[0].pathIndex * 3 * 3 + 6 + 2] == sprites[i].posZ) {
                        ballX += stepX;
                        ballY += stepY;
                        ballZ += stepZ;
                    }
                    else {
                        int[] position;
                        if ((position = pathPosition(0, startTime + elapsed)) != null) {
                            ballX = position[0];
                            ballY = position[1];
                            ballZ = position[2];
                        }
                    }
                    elapsed += timeStep;
                }
            }
            if (sprites[i].kind == 2) {
                int previousFrame = sprites[i].frame;
                sprites[i].frame += sprites[i].frameSpeed * interval >> 5;
                if (animations[sprites[i].state << 2] == 0) {
                    if (sprites[i].frame >= animations[(sprites[i].state << 2) + 3] << 8) {
                        if (sprites[i].posY <= 0) {
                            setSpriteState(i, 0);
                        }
                        else {
                            sprites[i].frame = previousFrame;
                        }
                    }
                }
                else {
                    sprites[i].frame = sprites[i].frame % (animations[(sprites[i].state << 2) + 3] << 8);
                }
            }
            else if (sprites[i].kind == 1) {
                int spinStep = sprites[0].spin * interval >> 8;
                sprites[0].rotation += spinStep * 768 >> 8;
                // Spin wears off while the ball rolls on the ground.
                if (sprites[0].posY <= 0 && sprites[0].spin != 0) {
                    int spinLoss = interval * 512 >> 8;
                    if (sprites[0].spin > 0) {
                        sprites[0].spin -= spinLoss;
                        if (sprites[0].spin < 0) {
                            sprites[0].spin = 0;
                        }
                    }
                    else {
                        sprites[0].spin += spinLoss;
                        if (sprites[0].spin > 0) {
                            sprites[0].spin = 0;
                        }
                    }
                }
            }
            // Ten particles of six values per sprite.
            int base = i * 10 * 6;
            for (int slot = 0; slot < 60; slot += 6) {
                if (particles[base + slot] >= 0) {
                    particles[base + slot] -= interval;
                    particles[base + slot + 2] += interval * 512 >> 8;
                }
            }
        }
    }

}
