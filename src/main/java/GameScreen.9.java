import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable  {

    private static int[] intTable;
    private static int tempValue;
    private static int offset;
    private static byte[] pngEnd = "IEND".getBytes();
    private static int counter;
    private static int index;
    private static int selection = -1;
    private static int previousSelection = -1;
    private static int step = 0;
    private static int limit = 160;
    private static int total;
    private static int currentTime;
    private static int timer;
    private static boolean toggle;
    private static int cursor;
    private static World world;
    private static int amount;
    private static String[] strings = new String[182];
    private static int level;
    private static int phase;
    private static int delay;
    private static int duration;
    private static int currentRow;
    private static int levelCount;
    private static int eventCode;
    private static int eventArg;
    /** 当前阶段显示了提示文字时为 true。 */
    private static boolean messageActive;
    private static int lastResultTime;
    private static boolean chaseActive;
    private static int laneLeft;
    private static int laneRight;
    private static int[] actorTimes;
    private static int effectSetCount;
    private static int playerIndex;
    private static int mode;
    private static byte[] controlMap;
    private static byte[] frameOffsets;
    private static byte[] paletteD;
    private static int trackStep;
    private static int eventCode1;
    /** 以 6 个 int 为一组；{@link #setupSprites()} 会把每组首项置为 -1。 */
    private static int[] effectData;
    private static Sprite[] sprites = new Sprite[5];
    private static int allowedDirs;
    private static int lineIndex;
    private static int lastEventTime2;
    private static int lastHintTime;
    private static boolean serveDone;

    /** 切换到给定阶段：按阶段重置 sprite、设置可用方向并显示提示文字。 */
    private static void enterStage(int delta, int code) {
        final boolean prevB = messageActive;
        eventArg = code;
        eventCode = delta;
        chaseActive = false;
        eventCode1 = trackStep;
        switch (delta) {
            case 0:
                resetTrack();
                chaseActive = false;
                allowedDirs = 0;
                layoutText(0, strings[119], 89, 127, true);
                lineIndex = 0;
                messageActive = true;
                break;
            case 1:
                allowedDirs = 2;
                messageActive = false;
                break;
            case 2:
                allowedDirs = 0;
                layoutText(0, strings[120], 89, 127, true);
                lineIndex = 0;
                messageActive = true;
                break;
            case 3:
                allowedDirs = 8;
                messageActive = false;
                break;
            case 4:
                resetTrack();
                chaseActive = true;
                allowedDirs = 0;
                if (eventArg == 50) {
                    layoutText(0, strings[123], 89, 127, true);
                    lineIndex = 0;
                } else {
                    playSound(10, 1);
                    layoutText(0, strings[121], 89, 127, true);
                    lineIndex = 0;
                }
                messageActive = true;
                break;
            case 5:
                resetTrack();
                sprites[0].active = true;
                setSpriteTarget(0, 5120, 5120, sprites[1].posZ);
                setActorKeyframe(0, 35840, -15360, sprites[2].posZ, 2200);
                chaseActive = false;
                allowedDirs = 15;
                messageActive = false;
                break;
            case 6:
                playSound(10, 1);
                chaseActive = true;
                sprites[0].active = false;
                allowedDirs = 0;
                layoutText(0, strings[124], 89, 127, true);
                lineIndex = 0;
                messageActive = true;
                break;
            case 7:
                layoutText(0, strings[125], 89, 127, true);
                lineIndex = 0;
                break;
            case 8:
            case 10:
                resetTrack();
                sprites[0].active = true;
                setSpriteTarget(0, 5120, 5120, sprites[1].posZ);
                if (delta == 8) {
                    setActorKeyframe(0, 44800, -15360, sprites[2].posZ, 2750);
                } else {
                    setActorKeyframe(0, 44800, -5120, sprites[2].posZ, 2750);
                }
                chaseActive = false;
                allowedDirs = 0xFF;
                messageActive = false;
                break;
            case 9:
            case 11:
                playSound(10, 1);
                chaseActive = true;
                allowedDirs = 0;
                if (delta == 9) {
                    layoutText(0, strings[127], 89, 127, true);
                    lineIndex = 0;
                } else {
                    layoutText(0, strings[128], 89, 127, true);
                    lineIndex = 0;
                }
                messageActive = true;
                break;
            case 12:
                layoutText(0, strings[129], 89, 127, true);
                lineIndex = 0;
                break;
            case 13:
                layoutText(0, strings[130], 89, 127, true);
                lineIndex = 0;
                break;
            case 14:
                resetTrack();
                setSpriteTarget(1, -23040, 0, 6400);
                setSpriteTarget(0, sprites[1].posX + 768, 2432, sprites[1].posZ + 1);
                sprites[0].active = true;
                sprites[0].flightState = 0;
                sprites[0].bounces = 0;
                chaseActive = true;
                mode = 1;
                serveDone = false;
                allowedDirs = 0xFF;
                messageActive = false;
                break;
            case 15:
                allowedDirs = 0;
                layoutText(0, strings[131], 89, 127, true);
                lineIndex = 0;
                messageActive = true;
                break;
            case 16:
                playSound(10, 1);
                allowedDirs = 0;
                layoutText(0, strings[133], 89, 127, true);
                lineIndex = 0;
                messageActive = true;
                break;
            case 50:
                chaseActive = true;
                allowedDirs = 0;
                messageActive = true;
                break;
        }
        if (!prevB) {
            lastResultTime = currentTime;
        }
        lastHintTime = currentTime;
        lastEventTime2 = currentTime;
    }

    private static void resetTrack() {
        eventCode1 = trackStep;
        setupSprites();
        setSpriteTarget(1, -15360, 0, 6400);
        setSpriteTarget(2, -15360, 0, -6400);
        sprites[1].active = true;
        sprites[2].active = true;
        sprites[3].active = false;
        sprites[4].active = false;
        mode = 0;
        sprites[0].flightState = 2;
        sprites[0].active = false;
        sprites[1].state = 0;
        sprites[1].pendingState = 0;
        sprites[2].state = 0;
        sprites[2].pendingState = 0;
        setSpriteState(1, 0);
        setSpriteState(2, 0);
    }

    /** 为新赛段铺初始 sprite 布局。 */
    private static void setupSprites() {
        setSpriteTarget(1, -15360, 0, 6400);
        sprites[1].spot = 2;
        sprites[1].side = 1;
        sprites[1].color = paletteD[0];
        sprites[1].active = true;
        setSpriteTarget(2, -15360, 0, -6400);
        sprites[2].spot = 1;
        sprites[2].side = 1;
        sprites[2].color = paletteD[1];
        sprites[2].active = true;

        if (currentRow % levelCount != 0) {
            setSpriteTarget(3, 15360, 0, 6400);
            sprites[3].spot = 4;
            sprites[3].side = 2;
            sprites[3].color = paletteD[trackStep << 1];
            sprites[3].baseColor = sprites[3].color;
            sprites[3].active = true;
            setSpriteTarget(4, 15360, 0, -6400);
            sprites[4].spot = 3;
            sprites[4].side = 2;
            sprites[4].color = paletteD[(trackStep << 1) + 1];
            sprites[4].baseColor = sprites[4].color;
            sprites[4].active = true;
        }

        for (int i = 0; i < 4; i++) {
            sprites[i + 1].type = 2;
            sprites[i + 1].pendingState = 0;
            sprites[i + 1].state = 0;
            setSpriteState(i + 1, 0);
            sprites[i + 1].timeSlot = i;
            sprites[i + 1].period = 3000;
            sprites[i + 1].ready = true;
            sprites[i + 1].targetIndex = -1;
            sprites[i + 1].targetX = 0;
            sprites[i + 1].moveTime = 0;
            sprites[i + 1].turnTime = 0;
            sprites[i + 1].hitTime = 0;
            sprites[i + 1].cooldown = 0;
        }

        setSpriteTarget(0, sprites[1].posX, 20480, sprites[1].posZ);
        sprites[0].type = 1;
        sprites[0].bounces = 0;
        sprites[0].timeSlot = 4;
        sprites[0].ownerIndex = -1;
        sprites[0].period = 3000;
        sprites[0].active = true;
        sprites[0].flightState = 0;
        sprites[0].spin = 0;
        final int eventEntries = effectSetCount * 6 * 10;
        for (int i = 0; i < eventEntries; i += 6) {
            effectData[i] = -1;
        }
        if (eventCode1 == 0) {
            eventCode1 = trackStep;
        } else {
            eventCode1 = 0;
            setSpriteTarget(3, ((nextRandomNonNegative() & 1) == 0) ? 5120 : 15360, 0, 6400);
            setSpriteTarget(4, ((nextRandomNonNegative() & 1) == 0) ? 5120 : 15360, 0, -6400);
        }
        positionRacers();
        playerIndex = -1;
    }

    /** 把下标 1 或 3 的 sprite 移到起始位置，并把 sprite 0 放在它身旁。 */
    private static void positionRacers() {
        if (eventCode1 == 0) {
            setSpriteTarget(1, -23040, 0, 6400);
            setSpriteTarget(0, sprites[1].posX + 768, 2432, sprites[1].posZ + 1);
        } else {
            setSpriteTarget(3, 23040, 0, 6400);
            setSpriteTarget(0, sprites[3].posX - 768, 2432, sprites[3].posZ + 1);
        }
        mode = 1;
        if ((sprites[0].posX < 0 ? -1 : 1) != (sprites[3].posX < 0 ? -1 : 1)) {
            chaseActive = true;
        }
    }

    /** 让 sprite 0 朝下标 1 或 3 的 sprite 移动，并进入模式 2。 */
    private static void startFinalPhase() {
        if (eventCode1 == 0) {
            setActorKeyframe(0, 35840, sprites[1].posX, sprites[1].posZ, 2200);
        } else {
            setActorKeyframe(0, 35840, sprites[3].posX, sprites[3].posZ, 2200);
        }
        mode = 2;
        chaseActive = false;
        playerIndex = 0;
    }

    private static void setSpriteTarget(int idx, int x, int y, int z) {
        sprites[idx].prevX = sprites[idx].posX;
        sprites[idx].prevY = sprites[idx].posY;
        sprites[idx].prevZ = sprites[idx].posZ;

        sprites[idx].posX = x;
        sprites[idx].posY = y;
        sprites[idx].posZ = z;
    }

    private static int directionOf(int dx) {
        if (dx > 0) {
            return dx > 10240 ? -1 : 1;
        }
        return dx < -10240 ? -1 : 1;
    }

    /** 是否为下标 3 或 4 的 sprite。 */
    private static boolean isSideSprite(int spriteIndex) {
        return spriteIndex == 3 || spriteIndex == 4;
    }

    private static void requestState(int spriteIdx, int state) {
        if (controlMap[sprites[spriteIdx].state] == 1) {
            setSpriteState(spriteIdx, state);
        } else {
            if (spriteIdx == 1) {
                if (sprites[spriteIdx].posX < -15360 && state != 2) {
                    return;
                }
            }
            sprites[spriteIdx].pendingState = state;
        }
    }

    private static void setSpriteState(int spriteIdx, int newState) {
        final int shouldMove = sprites[spriteIdx].state;
        sprites[spriteIdx].state = newState;
        sprites[spriteIdx].frameIndex = 0;
        sprites[spriteIdx].frameTimer = 0;
        updateFrame(spriteIdx);
        if (shouldMove == 2) {
            if (sprites[spriteIdx].state != 0) {
                sprites[spriteIdx].pendingState = 2;
            }
        }
        if (sprites[spriteIdx].state == 3) {
            int frame = 0;
            if (shouldMove == 2) {
                if (isSideSprite(spriteIdx)) {
                    if (sprites[spriteIdx].targetX < sprites[spriteIdx].posX) {
                        setActorKeyframe(spriteIdx, 17920, sprites[spriteIdx].posX - 10240, sprites[spriteIdx].posZ, 1650);
                        frame = 1;
                    }
                } else {
                    if (sprites[spriteIdx].targetX > sprites[spriteIdx].posX) {
                        setActorKeyframe(spriteIdx, 17920, sprites[spriteIdx].posX + 10240, sprites[spriteIdx].posZ, 1650);
                        frame = 1;
                    }
                }
            }
            if (frame == 0) {
                setActorKeyframe(spriteIdx, 17920, sprites[spriteIdx].posX, sprites[spriteIdx].posZ, 1650);
            }
        } else if (sprites[spriteIdx].state == 0) {
            if (sprites[spriteIdx].pendingState != 0) {
                requestState(spriteIdx, sprites[spriteIdx].pendingState);
                sprites[spriteIdx].pendingState = 0;
            }
        }
    }

    private static void updateFrame(int spriteIdx) {
        sprites[spriteIdx].frameOffset = frameOffsets[(sprites[spriteIdx].state << 2) + 1];
    }

    /** 清零该 sprite 的动画帧偏移。 */
    private static void clearFrame(int actor) {
        sprites[actor].frameOffset = 0;
    }

    private static void updateAiSprite(int spriteIdx, int lane, boolean shouldMove) {
        if (mode <= 0 && !chaseActive) {
            if (sprites[spriteIdx].state != 3 || sprites[spriteIdx].pendingState != 2 || shouldMove) {
                if (!isSideSprite(spriteIdx)) {
                    if (lane == laneRight && controlMap[sprites[spriteIdx].state] == 1
                            && actorTimes[(sprites[0].timeSlot << 1) + 1] - actorTimes[sprites[0].timeSlot << 1] < 1200
                            && sprites[0].flightState == 1) {
                        if (isSideSprite(playerIndex)) {
                            sprites[spriteIdx].targetX = -5120;
                            setActorKeyframe(spriteIdx, 2560, sprites[spriteIdx].targetX, sprites[spriteIdx].posZ, 500);
                            requestState(spriteIdx, 4);
                            return;
                        }
                    }
                }
                int worldX = sprites[spriteIdx].posX;
                if (worldX < 0) {
                    worldX = -worldX;
                }
                if (lane == laneLeft) {
                    sprites[spriteIdx].targetX = -15360;
                } else if (lane == laneRight) {
                    if (worldX > 15360) {
                        if (sprites[spriteIdx].targetX == -15360 && shouldMove) {
                            sprites[spriteIdx].targetX = -5120;
                        } else {
                            sprites[spriteIdx].targetX = -15360;
                        }
                    } else {
                        sprites[spriteIdx].targetX = -5120;
                    }
                }
                if (sprites[spriteIdx].side == 2) {
                    sprites[spriteIdx].targetX = -sprites[spriteIdx].targetX;
                }
                requestState(spriteIdx, 2);
            }
        }
    }

}
