import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] rgbBuffer;
   private static int bufferWidth;
   private static int readPos;
   private static int readEnd;
   private static byte[] iendChunk = "IEND".getBytes();
   private static int chunkLength;
   private static int chunkType;
   private static byte[] dataB = new byte[30702];
   private static Font smallFont = Font.getFont(0, 0, 8);
   private static int textStyle;
   private static int pressedKey = -1;
   private static int releasedKey = -1;
   private static Texture2D[] textures;
   private static int frameCount;
   private static int currentTime;
   private static boolean showHints;
   private static int loopCounter;
   private static int sleepMillis;
   private static int lastFrameTime;
   private static int frameDuration;
   private static int scrollX;
   private static int scrollY;
   private static int[] keyQueue;
   private static World world;
   private static byte loadingStep;
   private static String[] strings = new String[182];
   private static Graphics graphics2;
   private static GameMidlet midlet;
   public static Thread gameThread;
   private static GameScreen instance;
   private static int stage;
   private static int round;
   private static int menuSelection;
   private static int menuOffset;
   private static int soundLevel;
   private static int vibrationLevel;
   private static int[] sinTable;
   private static short[] quarterSine;
   private static int[] scaleTable;
   private static int[] rainDrops;
   private static int angleTick;
   private static int strikeStartTime;
   private static int lastStrikeTime;
   private static int strikeX;
   private static int strikeY;
   private static int depthFactor;
   private static int strikeZ;
   private static int fillColor;
   private static Vector3 cameraPos2;
   private static Vector3 cameraTarget2;
   private static Vector3 upVector;
   private static float cameraHeight;
   private static float cameraDepth;
   private static int scoreShown;
   private static int weatherPhase;
   private static int tutorialStep;
   private static boolean fadingIn;
   private static int fadeStartTime;
   private static boolean timerActive;
   private static int[] routeData;
   private static int[] routeTimes;
   private static int spriteCount;
   private static int[] drawOrder;
   private static int receiverIndex;
   private static int scoreHome;
   private static int scoreAway;
   private static int weatherType;
   private static int gameMode;
   private static int timerStart;
   private static int timerLength;
   private static int[] spriteOffsets;
   private static byte[] frameSides;
   private static byte[] animationStarts;
   private static byte[] animationFrames;
   private static int[] effectData;
   private static Sprite[] sprites = new Sprite[5];
   private static boolean introMode;
   private static int hintMask;
   private static int gameState;
   private static int gameTime;
   private static int frameDelta;
   private static int loadProgress;
   private static int stateTime;
   private static int endTime;
   private static int transitionTime;
   private static int bonusPoints;
   private static int bonusTime;
   private static int[] trailPoint;
   private static int[] hintPoints;
   private static int progressTime;
   private static Vector3[] splinePoints;
   private static int[] screenPoint;

   private static void drawGame() {
      if (gameState < 10) {
         drawMenuScreen(-1);
         return;
      }
      if (gameState == 11 && currentTime - transitionTime < 1000) {
         // growing tiles while the match screen opens
         for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 16; col++) {
               int centerX = (col << 4) + 8;
               int centerY = row * 20 + 10;
               int width = 16 * (currentTime - transitionTime) / 1000 * 300 >> 8;
               int height = 20 * (currentTime - transitionTime) / 1000 * 300 >> 8;
               graphics2.setColor(fillColor);
               graphics2.fillRect(centerX - (width >> 1), centerY - (height >> 1), width, height);
            }
         }
         return;
      }
      depthFactor = quarterSine[0 + 64 & 0xff];
      if (!introMode) {
         setupCamera();
      }
      if (!introMode) {
         setupLights();
      }
      if (introMode) {
         int time = currentTime;
         if (gameState == 11) {
            gameState = 10;
         }
         int scrollOffset = (time + 3000 >> 5) % (128 + stringWidth(0, strings[134]));
         int segment;
         int caption = (segment = time / 2500) / 2;
         setVector(splinePoints[0], 0.0F, 2000.0F, 400.0F);
         setVector(splinePoints[1], 0.0F, 600.0F, 200.0F);
         setVector(splinePoints[2], 0.0F, 100.0F, 100.0F);
         setVector(splinePoints[3], 0.0F, 0.0F, 0.0F);
         for (int point = 0; point < 23; point++) {
            float offsetX = 90.0F;
            if ((point & 1) == 1) {
               offsetX *= -1.0F;
            }
            setVector(splinePoints[(point << 1) + 4], offsetX, -20.0F, 0.0F);
            setVector(splinePoints[(point << 1) + 4 + 1], 0.0F, 40.0F, 0.0F);
         }
         float progress = (float) time / 2500 - segment;
         cameraPos2.x = 0.0F;
         cameraPos2.y = cameraHeight;
         cameraPos2.z = cameraDepth;
         if (segment >= 0 && segment + 3 < 49) {
            interpolateSpline(cameraTarget2, splinePoints[segment], splinePoints[segment + 1], splinePoints[segment + 2], splinePoints[segment + 3], progress);
         } else {
            caption = 24;
         }
         cameraPos2.z = cameraDepth + cameraTarget2.z;
         cameraTarget2.z = 0.0F;
         cameraPos2.x = cameraTarget2.x * 0.6F;
         upVector.x = 0.0F;
         upVector.y = 1.0F;
         upVector.z = 0.0F;
         if (introMode) {
            setupCamera();
         }
         if (introMode) {
            setupLights();
         }
         renderScene();
         int sceneryOffset = (int) (cameraTarget2.x * -0.6F * 256.0F);
         if (--caption >= 0 && caption < 23) {
            setClipRect(0, 0, 128, 160);
            int player = 3;
            int playerY = -23040;
            if ((caption & 1) == 1) {
               player = 1;
               playerY = 23040;
               sprites[1].variant = caption % 10;
            }
            positionSprite(player, playerY, 0, 0);
            sprites[player].visible = true;
            updateSprite(player, 0);
            projectSprites();
            int playerScreenX = sprites[player].screenX;
            int playerScreenY = sprites[player].screenY;
            setClipRect(0, 0, 128, 160);
            boolean shaking = false;
            if ((segment & 1) == 1 && progress < 0.5F || (segment & 1) == 0 && progress > 0.5F) {
               shaking = true;
            }
            if (shaking) {
               sprites[player].screenX += random() % 4 - 2;
               sprites[player].screenY += random() % 4 - 2;
            }
            setClipRect(0, 0, 128, 160);
            drawScenery(player, sceneryOffset, shaking);
            drawSprite(player);
            if (shaking) {
               vibrate(100);
               for (int dust = 0; dust < 16; dust++) {
                  drawFrame(random() % 3 + 67, playerScreenX - 16 + (dust << 1), playerScreenY + 3 + random() % 8, 3, 0);
               }
            }
            graphics2.setColor(16777215);
            textStyle = 0;
            drawText(512, strings[caption + 135], 64, 1 + smallFont.getHeight(), 17);
         } else {
            drawScenery(0, sceneryOffset, false);
         }
         renderOverlay();
         graphics2.setColor(16777215);
         textStyle = 0;
         drawText(512, strings[134], 128 - scrollOffset, 1, 20);
         if (time >= 0) {
            drawSoftKeys();
         }
         return;
      }
      projectSprites();
      // insertion sort of the draw order by depth
      for (int index = 1; index < spriteCount; index++) {
         int current = drawOrder[index];
         int slot = index;
         while (sprites[drawOrder[slot - 1]].posZ > sprites[current].posZ) {
            drawOrder[slot] = drawOrder[slot - 1];
            if (--slot <= 0) {
               break;
            }
         }
         drawOrder[slot] = current;
      }
      if (gameState != 11 && sprites[0].visible) {
         project(sprites[0].posX, 0, sprites[0].posZ, screenPoint, 0);
         drawFrame(6, screenPoint[0], screenPoint[1] + 2, 3, 0);
      }
      project(0, 0, -25600, screenPoint, 0);
      int farX = screenPoint[0];
      int farY = screenPoint[1];
      drawFrame(76, farX, farY, 33, 0);
      project(0, 0, -25600, screenPoint, 0);
      drawFrame(75, screenPoint[0], farY - 9, 17, 0);
      int weather;
      if ((weather = weatherType) > 0) {
         weather = weatherType - 1;
      }
      if (weather == 5) {
         strikeX = sinTable[(angleTick >> 5) % 360] * 120 >> 9;
         strikeY = 23040;
         strikeZ = 0;
         int strikeElapsed = 0;
         int striking = 0;
         if (sprites[0].bounceCount > 1 && sprites[0].lastHitter == 1) {
            if (gameTime - strikeStartTime > 3500 && gameTime - lastStrikeTime > 20000) {
               int range = distance(strikeX - sprites[0].posX, strikeY - sprites[0].posY, 0 - sprites[0].posZ);
               int sinceStart = gameTime - routeTimes[sprites[0].segment << 1];
               int sinceEnd = gameTime - routeTimes[(sprites[0].segment << 1) + 1];
               if (range < 12800 && sinceStart - sinceEnd > 700) {
                  strikeStartTime = gameTime;
                  lastStrikeTime = gameTime;
               }
            } else if (gameTime - strikeStartTime < 3500) {
               strikeElapsed = gameTime - strikeStartTime;
               int offset = 0;
               if (strikeElapsed > 200 && strikeElapsed < 1500) {
                  striking = 1;
                  strikeElapsed -= 200;
                  // the bolt is pulled towards the ball and back again
                  int pullX = (sprites[0].posX - strikeX) * (strikeElapsed >> 1) / 650 >> 1;
                  int pullY = (sprites[0].posY - strikeY) * (strikeElapsed >> 1) / 650 >> 1;
                  if (strikeElapsed > 650) {
                     pullX = (sprites[0].posX - strikeX) * (850 - strikeElapsed >> 1) / 650 >> 1;
                     pullY = (sprites[0].posY - strikeY) * (850 - strikeElapsed >> 1) / 650 >> 1;
                  }
                  strikeX += pullX;
                  strikeY += pullY;
                  int routeX;
                  int receiverX;
                  if (((routeX = routeData[sprites[0].segment * 3 * 3 + 6]) < 0 ? -1 : 1) != ((receiverX = sprites[receiverIndex].posX) < 0 ? -1 : 1)) {
                     int targetX = -routeData[sprites[0].segment * 3 * 3 + 6];
                     int depth = 0;
                     int segmentStart = routeTimes[sprites[0].segment << 1];
                     int segmentEnd;
                     int halfDuration = (segmentEnd = routeTimes[(sprites[0].segment << 1) + 1]) - segmentStart >> 1;
                     int[] position;
                     if ((position = predictBall(0, gameTime + halfDuration)) != null) {
                        launchBall(0, 35840, targetX, -routeData[sprites[0].segment * 3 * 3 + 6 + 2], 1100);
                        sprites[0].trajectory = -1;
                        sprites[0].trajectoryPhase = 0;
                     }
                  }
               }
            }
         }
         project(strikeX, strikeY, 0, screenPoint, 0);
         int boltX = screenPoint[0];
         int boltY = screenPoint[1];
         if (striking != 0) {
            int stepX = ((sprites[0].screenX << 8) - (boltX << 8)) / 12;
            int stepY = ((sprites[0].screenY << 8) - (boltY << 8)) / 12;
            for (int bolt = 0; bolt < 8; bolt++) {
               if (bolt < 4) {
                  graphics2.setColor(10526880 + (random() & 0x3f3f3f));
               } else {
                  graphics2.setColor(16777215);
               }
               int pointX = boltX << 8;
               int pointY = boltY << 8;
               for (int step = 0; step < 12; step++) {
                  int nextX = pointX + stepX + (random() % 8 * 256 - 1024);
                  int nextY = pointY + stepY + (random() % 8 * 256 - 1024);
                  graphics2.drawLine(pointX >> 8, pointY >> 8, nextX >> 8, nextY >> 8);
                  pointX = nextX;
                  pointY = nextY;
               }
            }
            int phase;
            int ringSize = (phase = strikeElapsed % 650) * 50 / 650;
            graphics2.setColor(16777215);
            graphics2.drawArc(sprites[0].screenX - (ringSize >> 1), sprites[0].screenY - 7 - (ringSize >> 1), ringSize, ringSize, 0, 360);
         }
         drawFrame(35, boltX, boltY, 3, 0);
      }
      for (int index = 0; index < spriteCount; index++) {
         Sprite sprite;
         if (!isFarSide(-(sprite = sprites[drawOrder[index]]).posX)) {
            drawSprite(drawOrder[index]);
         }
      }
      renderScene();
      for (int index = 0; index < spriteCount; index++) {
         Sprite sprite;
         if (isFarSide(-(sprite = sprites[drawOrder[index]]).posX)) {
            drawSprite(drawOrder[index]);
         }
      }
      if (tutorialStep != -1 && showHints && tutorialStep < 4) {
         project(-15360, 0, 6400, hintPoints, 0);
         project(-5120, 0, 6400, hintPoints, 2);
         project(-15360, 0, -6400, hintPoints, 4);
         project(-5120, 0, -6400, hintPoints, 6);
         if ((hintMask & 1) != 0) {
            drawLabel(strings[114], hintPoints[0], hintPoints[1]);
         }
         if ((hintMask & 2) != 0) {
            drawLabel(strings[115], hintPoints[2], hintPoints[3]);
         }
         if ((hintMask & 4) != 0) {
            drawLabel(strings[116], hintPoints[4], hintPoints[5]);
         }
         if ((hintMask & 8) != 0) {
            drawLabel(strings[117], hintPoints[6], hintPoints[7]);
         }
      }
      int weatherIndex;
      if ((weatherIndex = weatherType) > 0) {
         weatherIndex = weatherType - 1;
      }
      if (weatherIndex == 2 || weatherIndex == 5 && (weatherPhase == 1 || weatherPhase == 2)) {
         // rain: each drop holds x, y (8.8 fixed point) and its layer
         for (int drop = 0; drop < 100; drop++) {
            int shade;
            if ((shade = 128 + (rainDrops[drop * 3 + 2] << 4)) > 255) {
               shade = 255;
            }
            graphics2.setColor(shade << 16 | shade << 8 | shade);
            rainDrops[drop * 3] -= frameDelta << 2;
            rainDrops[drop * 3 + 1] += frameDelta * (4 + rainDrops[drop * 3 + 2]) << 2;
            if (rainDrops[drop * 3] < 0) {
               rainDrops[drop * 3] += 65536;
            }
            if (rainDrops[drop * 3 + 1] > 160 - (8 - rainDrops[drop * 3 + 2] << 4) << 8) {
               rainDrops[drop * 3 + 1] -= 40960;
            }
            int layer = rainDrops[drop * 3 + 2];
            int scale;
            if ((scale = (depthFactor * scaleTable[layer] >> 16) + 230) == 0) {
               scale = 1;
            }
            int dropX = 64 + -(int) (cameraPos2.x * 2.0F) / scale - 128 + (rainDrops[drop * 3] >> 8);
            int dropY = 0 + rainDrops[drop * 3 + 1] >> 8;
            int length = 2 + (rainDrops[drop * 3 + 2] << 1);
            graphics2.drawLine(dropX, dropY, dropX - length / 10, dropY + length * 5 / 10);
         }
      }
      renderOverlay();
      int elapsed;
      if (gameMode == 2 && timerActive && (elapsed = gameTime - timerStart) > 0 && elapsed < timerLength) {
         graphics2.setColor(0);
         graphics2.fillRect(10, 10, 108, 10);
         int used = elapsed * 108 / timerLength;
         graphics2.setColor(-65536);
         graphics2.fillRect(10, 10, 108 - used, 10);
         graphics2.setColor(-1);
         graphics2.drawRect(10, 10, 108, 10);
      }
      if (currentTime - bonusTime < 3000) {
         drawShadowText(new StringBuffer("+").append(bonusPoints).toString(), 126, 2, 24);
      }
      if ((currentTime - stateTime < 0 || currentTime - stateTime > 3000 || showHints) && scoreShown != 0) {
         drawShadowText(new StringBuffer().append(scoreHome).append(" - ").append(scoreAway).toString(), 126, 158, 40);
      }
      if (gameState == 11) {
         drawFade(500 - (currentTime - endTime - 3000 - 2000));
         drawSoftKeys();
      } else if (gameState == 12) {
         drawFade(500 - (currentTime - stateTime));
      } else if (fadingIn) {
         drawFade(500 - (currentTime - fadeStartTime));
      }
      if (currentTime - progressTime < 5000) {
         int percent = 100 * loadProgress / 256;
         drawText(16, new StringBuffer().append(percent).append('%').toString(), 1, 159, 36);
      }
   }

   private static void drawLabel(String text, int x, int y) {
      int textWidth = stringWidth(0, text);
      int halfHeight = fontHeight(0) - (fontHeight(0) >> 1);
      graphics2.setColor(15345664);
      graphics2.fillRect(x - textWidth, y - halfHeight, textWidth << 1, halfHeight << 1);
      graphics2.setColor(16777215);
      graphics2.drawRect(x - textWidth, y - halfHeight, textWidth << 1, halfHeight << 1);
      drawText(0, text, x, y + (fontHeight(0) >> 1), 33);
   }

   private static void drawSprite(int index) {
      if (!sprites[index].visible) {
         return;
      }
      if (sprites[index].kind == 2) {
         int frame = animationFrames[animationStarts[(sprites[index].animation << 2) + 2] + (sprites[index].animTime >> 8)] - 1;
         byte side = frameSides[frame];
         project(sprites[index].posX, 0, sprites[index].posZ, screenPoint, 0);
         drawFrame(66, screenPoint[0], screenPoint[1], 17, 0);
         int posX;
         if (((posX = sprites[index].posX) < 0 ? -1 : 1) < 0) {
            int layer = 0;
            for (int pass = 0; pass < 2; pass++) {
               drawFrame(frame + 36, sprites[index].screenX, sprites[index].screenY + 7, 33, 0);
            }
         } else {
            int layer = 0;
            for (int pass = 0; pass < 2; pass++) {
               if (pass - side == 0) {
                  drawFrame(frame + 53, sprites[index].screenX, sprites[index].screenY + 7, 33, 0);
               }
               if (pass - side != 0) {
                  drawFrame(15 + sprites[index].variant, sprites[index].screenX - (imageWidth(frame + 53) >> 1) + spriteOffsets[frame << 1],
                        sprites[index].screenY + 7 - imageHeight(frame + 53) + spriteOffsets[(frame << 1) + 1], 20, 0);
               }
            }
         }
      } else if (sprites[index].kind == 1) {
         if (sprites[0].trajectory != -1) {
            // trail of earlier ball positions
            for (int trail = 0; trail < 12; trail++) {
               int delay = trail * 500 / 12;
               int[] position;
               if ((position = trajectoryPoint(index, gameTime - delay, sprites[index].trajectory, true)) != null) {
                  project(position[0], position[1], position[2], trailPoint, 0);
                  drawFrame(trail * 5 / 12 + 7, trailPoint[0], trailPoint[1] - 7, 3, 0);
               }
            }
         }
         drawFrame(ballFrame((sprites[index].spin >> 8) % 6), sprites[index].screenX, sprites[index].screenY, 33, 0);
      }
      for (int slot = 0; slot < 60; slot += 6) {
         int base = index * 10 * 6 + slot;
         if (effectData[base] >= 0) {
            project(effectData[base + 1], effectData[base + 2], effectData[base + 3], effectData, base + 4);
            drawFrame(2 - (effectData[base] << 1) / 650 + 67, effectData[base + 4], effectData[base + 5], 3, 0);
         }
      }
   }

   public GameScreen() {
      super(false);
   }

   public GameScreen(GameMidlet owner) {
      super(false);
      midlet = owner;
      instance = this;
      setFullScreenMode(true);
      gameThread = new Thread(this);
   }
}
