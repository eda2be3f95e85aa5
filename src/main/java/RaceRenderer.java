/*
 * Draws each frame of the race view and forwards keys and ticks to RaceLogic, whose static state
 * it reads: positions, speed, steer angle, track slots, countdown and pause state. paint draws its
 * layers in a fixed order, and later layers cover earlier ones: sky, horizon banner, road bands
 * from far to near, track objects and opponents, the player's rider, rain, HUD text, start lights,
 * soft keys with any pause or quit overlay, and then the results table. Depth comes from one
 * projection: scaleByDistance shrinks a size by 200/(200+z), and projectY maps a distance to a row
 * on a 176 by 178 screen whose centre column is 88. Per-track colours are fixed in the
 * constructor, while the polygon and rain arrays are static and shared by every instance.
 */
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

public final class RaceRenderer implements Scene {
   /**
    * horizonY is read once when the class initialises, to compute horizonOffset, so changing it
    * later moves the sky and banner but not the road projection.
    */
   private static int horizonY = 89;
   private static final int colorDarkGrey = Graphics.getColorOfRGB(64, 64, 64);
   private static final int colorGrey = Graphics.getColorOfRGB(128, 128, 128);
   private static final int colorWhite = Graphics.getColorOfRGB(255, 255, 255);
   private static final int[] roadShades;
   private final int roadShade;
   private static final int colorGold;
   private static final int colorOrange;
   private static final int colorMidGrey;
   /**
    * These are parallel 100-entry rain arrays: entry i holds one streak's length, top row and
    * column.
    */
   private static int[] sparkLengths;
   private static int[] sparkY;
   private static int[] sparkX;
   private static final int colorDarkRed;
   private static final int colorRed;
   private static final int[] grassShadesA;
   private static final int[] grassShadesB;
   private final int grassColorA;
   private final int grassColorB;
   private static final int colorLight;
   private static final int colorRedStripe;
   /**
    * There are 25 rider frames, indexed by riderFrame. Frames 17 and 18 are drawn during a crash
    * and 23 when stopped.
    */
   public static Image[] riderImages;
   private static final int[] skyRedLevels;
   private static final int[] skyGreenLevels;
   private static final int[] skyBlueLevels;
   private int skyRed;
   private int skyGreen;
   private int skyBlue;
   private final int skyColor;
   /**
    * These are indexed as [slot][distance frame][variant]. Only slot 0 and variant 0 are ever
    * read.
    */
   public static Image[][][] opponentImages;
   private static final int colorRedBlock;
   private static final int horizonOffset;
   /**
    * This is a scratch quad used by drawRoadSegment and overwritten on every call.
    */
   private static int[] polyX;
   private static int[] polyY;
   private static final int lineColor;
   private static final int fontHeight;
   private static final int positionLineY;
   private static final int lapLineY;
   private static final int timeLineY;
   private static final int speedLineY;
   private static final Font font;
   private static final int menuFillColor;
   private static final int menuBorderColor;
   /**
    * Road band quads, where setupPolygon writes corners i0 and i1 and shiftPolygons copies near
    * corners to far ones. bandXA, bandYA and bandXB hold x values, while bandYB, bandYC and bandXC
    * hold rows. The left stripe is bandXA with bandYB, the road is bandYA with bandYC, and the
    * right stripe is bandXB with bandXC.
    */
   private static int[] bandXA;
   private static int[] bandYA;
   private static int[] bandXB;
   private static int[] bandYB;
   private static int[] bandYC;
   private static int[] bandXC;
   private static final int colorHighlight;
   private static final int colorAccent;
   private static final String[] riderNamesFirst;
   private static final String[] riderNamesSecond;
   /**
    * These tables have 15 entries, but the results table only reads indices 0 to 7.
    */
   public static final int[] timeBonusTable;
   public static final int[] pointsTable;
   private final String labelTime;
   private final String labelSpeed;
   private final String labelLap;
   private static final int colorBlack;
   private Image bikeImage;
   private static final int shadowBarColor;

   private void paintSky(Graphics g) {
      g.setColor(this.skyColor);
      g.fillRect(0, horizonY - 20, 176, 80);
      // The loop below covers 10-row bands upward from row 59, so each band sits just above the
      // solid block.
      int band = horizonY - 20 - 10;

      for(int y = band; y >= 0; y -= 10) {
         // The shade scales each channel by y/band, so the lowest band (y = 59) has the full sky
         // colour, y = 29 about half, and the top fades toward black.
         g.setColor(this.shadeForDistance(y, band));
         g.fillRect(0, y, 176, 10);
      }

      // The loop's last band starts at y = 9, leaving rows 0 to 8 unpainted. This fills them with
      // that band's shade, which is still the current colour.
      g.fillRect(0, 0, 176, 10);
   }

   private int shadeForDistance(int y, int band) {
      // band must be non-zero, since it is the divisor.
      return Graphics.getColorOfRGB(this.skyRed * y / band, this.skyGreen * y / band, this.skyBlue * y / band);
   }

   private static void drawBanner(Graphics g, int x, int y) {
      g.drawImage(MotoGP3.images[2], x, y + 1);
   }

   private static void drawHorizonBanner(Graphics g) {
      int x = 0;
      // With no wave, projectY(1000) is 178 - 1000*106/1200 = 90, so the banner's y is 80 and the
      // image lands at row 81. A wave can raise or lower it, but never above horizonY - 10.
      int y = Math.max(horizonY, projectY(1000));
      y -= 10;
      drawBanner(g, x, y);
   }

   private static int riderY(int i) {
      return 178 - riderImages[i].getHeight();
   }

   private static int riderX(int i) {
      // The shift binds after the subtraction, so this is (176 - width) / 2, which centres the
      // image. riderY puts its bottom edge on row 178.
      return 176 - riderImages[i].getWidth() >> 1;
   }

   private static void drawRiderFrame(Graphics g, int i) {
      g.drawImage(riderImages[i], riderX(i), riderY(i));
   }

   public static final int riderFrame() {
      // The result indexes riderImages. 23 is used when stopped and 0 when going straight.
      if(RaceLogic.speed[0] == 0) {
         return 23;
      } else if(RaceLogic.steerAngle == 0) {
         return 0;
      } else {
         // Half the steer angle picks the frame: 6 gives 3. Negative angles are moved up by 9 and
         // capped at 16, so -6 gives 12 and -20 gives 16.
         int level = Math.abs(RaceLogic.steerAngle);
         level >>= 1;
         if(RaceLogic.steerAngle < 0) {
            level += 9;
            level = min(level, 16);
         }

         return level;
      }
   }

   private static void drawCrash(Graphics g) {
      drawFallenBike(g);
      drawRisingRider(g);
   }

   private static void drawRisingRider(Graphics g) {
      int y = riderY(18);
      // The image rises one pixel for every 10 units of stoppedTime.
      y -= RaceLogic.stoppedTime * 1 / 10;
      g.drawImage(riderImages[18], riderX(18), y);
   }

   private static void drawFallenBike(Graphics g) {
      g.drawImage(riderImages[17], riderX(17), riderY(17));
   }

   private static boolean isSkidding() {
      // Dust shows only above speed 100 with a steer angle beyond 4 either way.
      return RaceLogic.speed[0] > 100 && Math.abs(RaceLogic.steerAngle) > 4;
   }

   private static void setDustColor(Graphics g) {
      if(RaceLogic.trackIndex == 12) {
         g.setColor(colorGold);
      } else {
         g.setColor(colorOrange);
      }

   }

   private static void drawSpecks(Graphics g) {
      for(int i = 0; i < 8; ++i) {
         // The masks keep each speck within a 16 by 16 area next to image 0's left edge.
         int x = MotoGP3.random.nextInt() & 15;
         int y = MotoGP3.random.nextInt() & 15;
         g.fillRect(x + riderX(0), 178 - y, 1, 2);
      }

   }

   private static void drawRider(Graphics g) {
      // A crash takes the place of the normal frame. The dust check below runs either way, so
      // specks can show over a crash.
      if(RaceLogic.stoppedTime > 0) {
         drawCrash(g);
      } else {
         drawRiderFrame(g, riderFrame());
      }

      if(isSkidding()) {
         setDustColor(g);
         drawSpecks(g);
      }

   }

   private static void drawOpponentAt(Graphics g, int x, int y, int z) {
      // Farther opponents use later frames, and the image is anchored by its bottom centre at (x,
      // y).
      int dir = frameForDistance(z);
      int slot = defaultFrame();
      Image img = opponentImages[slot][dir][0];
      g.drawImage(img, x - img.getWidth() / 2, y - img.getHeight());
   }

   private static int defaultFrame() {
      return 0;
   }

   /**
    * Maps distance to one of five frames: 0 to 199 gives frame 0, and 800 or more gives frame 4.
    * Sprite runs and opponentImages both hold five frames.
    */
   private static int frameForDistance(int z) {
      int dir = z / 200;
      if(dir >= 5) {
         dir = 4;
      }

      return dir;
   }

   private static void drawRoadSegment(Graphics g, int y, int z, int laneOffset) {
      // The quad spans 50 units of track: its near edge uses the given lane offset and its far
      // edge uses the curve offset at z + 50. Both edges are the full road width from leftEdge to
      // rightEdge.
      int z2 = z + 50;
      int x1 = scaleByDistance(laneOffset, z);
      polyX[0] = leftEdge(z) + x1;
      int x2 = scaleByDistance(RaceLogic.curveOffset(z2), z2);
      polyX[1] = leftEdge(z2) + x2;
      polyX[2] = rightEdge(z2) + x2;
      polyX[3] = rightEdge(z) + x1;
      polyY[0] = y;
      polyY[1] = projectY(z2);
      polyY[2] = polyY[1];
      polyY[3] = polyY[0];
      g.setColor(lineColor);
      g.fillPolygon(polyX, polyY, polyX.length);
   }

   private static void drawBarrier(Graphics g, int width, int x, int z, int y, int kerbSize) {
      // Two striped posts sit at the two ends of a span of width centred on x. Each is 20 units
      // wide, scaled by distance.
      int half = width >> 1;
      int edgeSize = scaleByDistance(20, z);
      drawStripedBox(g, x - half, y, edgeSize, kerbSize);
      drawStripedBox(g, x + half - edgeSize, y, edgeSize, kerbSize);
   }

   private static void drawStripedBox(Graphics g, int x, int y, int edgeSize, int kerbSize) {
      g.setColor(colorMidGrey);
      // Each post is split into two equal halves, so an odd edgeSize leaves one pixel undrawn.
      int size = edgeSize >> 1;
      g.fillRect(x, y - kerbSize, size, kerbSize);
      g.setColor(colorDarkGrey);
      g.fillRect(x + size, y - kerbSize, size, kerbSize);
   }

   private static void drawKerb(Graphics g, int sign, int z, int y) {
      // The sizes scale with distance. At z = 200 they halve: depth 49, width 396, post height
      // 148. The sign parameter receives the projected screen x.
      int depth = scaleByDistance(99, z);
      int width = scaleByDistance(792, z);
      int kerbSize1 = scaleByDistance(297, z);
      drawBarrier(g, width, sign, z, y, kerbSize1);
      drawShadowBlock(g, sign, y, kerbSize1, width, depth);
   }

   private static void drawShadowBlock(Graphics g, int x, int y, int kerbSize, int width, int depth) {
      int half = width / 2;
      g.setColor(colorRedBlock);
      // The red block spans the full width and rests on top of the posts, rising depth rows above
      // them.
      g.fillRect(x - half, y - kerbSize - depth, width, depth);
   }

   private static void drawCheckers(Graphics g, int z, int laneOffset) {
      int w = 0;

      // i and w advance together, so this draws 50 rects alternating red and dark red. Each one
      // steps one unit farther away, and its left edge is at the projected lane offset.
      for(int i = 0; w < 50; ++i) {
         g.setColor((i & 1) == 0?colorRed:colorDarkRed);
         int zi = z - w;
         int segWidth = scaleByDistance(30, zi);
         int segHeight = scaleByDistance(100, zi);
         int x1 = projectX(laneOffset, zi);
         int y1 = projectY(zi);
         g.fillRect(x1, y1, segWidth, segHeight);
         ++w;
      }

   }

   private static void drawTrackObjects(Graphics g) {
      drawTrackSprites(g);
      drawOpponents(g);
   }

   private static void drawTrackSprites(Graphics g) {
      // Slots are visited from the last index down, and only those 0 to 1000 units ahead of the
      // player are drawn.
      for(int i = RaceLogic.slottype.length - 1; i >= 0; --i) {
         int z = RaceLogic.slotx[i] - RaceLogic.pos[0];
         if(z >= 0 && z <= 1000) {
            int lateral = RaceLogic.curveOffset(z);
            // The slot's offset is added one and a half times: a value of 40 shifts the object 60
            // units sideways.
            int laneOffset = lateral + RaceLogic.slotOffset[i] + RaceLogic.slotOffset[i] / 2;
            int projectX = projectX(laneOffset, z);
            int projectY = projectY(z);
            // The slot type picks what to draw. Types 2 and 4 give a kerb plus a road segment, 34
            // gives a kerb alone, 38 and 39 give checkers, and the rest give a sprite whose first
            // image index is 18, 13, 3 or 8.
            switch(RaceLogic.slottype[i]) {
            case 2:
            case 4:
               drawKerb(g, projectX, z, projectY);
               drawRoadSegment(g, projectY, z, laneOffset);
               break;
            case 9:
            case 13:
            case 22:
               drawSpriteAt(g, projectX, projectY, 18, z);
               break;
            case 19:
            case 20:
               drawSpriteAt(g, projectX, projectY, 13, z);
               break;
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
               drawSpriteAt(g, projectX, projectY, 3, z);
               break;
            case 34:
               drawKerb(g, projectX, z, projectY);
               break;
            case 38:
            case 39:
               drawCheckers(g, z, laneOffset);
               break;
            case 40:
               drawSpriteAt(g, projectX, projectY, 8, z);
               break;
            default:
               break;
            }
         }
      }

   }

   private static void drawSpriteAt(Graphics g, int x, int y, int slot, int z) {
      int dir = frameForDistance(z);
      // Each sprite owns five consecutive images, one per distance frame, starting at slot.
      Image img = MotoGP3.images[slot + dir];
      g.drawImage(img, x - img.getWidth() / 2, y - img.getHeight());
   }

   private static void drawOpponents(Graphics g) {
      if(!RaceLogic.isSoloRace()) {
         // Entry 0 of pos is the player, so that index is skipped. The player's rider is drawn
         // after this loop, which puts it on top of opponents.
         for(int i = 0; i < 8; ++i) {
            int index = RaceLogic.order[i];
            if(index != 0) {
               int z = RaceLogic.pos[index] - RaceLogic.pos[0];
               if(z >= 0 && z <= 1000) {
                  int lateral = RaceLogic.offset[index] + RaceLogic.curveOffset(z);
                  drawOpponentAt(g, projectX(lateral, z), projectY(z), z);
               }
            }
         }
      }

      drawRider(g);
   }

   // Perspective projection of a track distance onto a screen row.
   private static int projectY(int z) {
      // horizonOffset is 106 for horizonY 89, so with no wave z = 0 maps to row 178, z = 200 to
      // 178 - 53 = 125, and large z approaches row 72.
      int wave = RaceLogic.waveOffset(z);
      // A positive wave lowers the depth range and also raises the row.
      int offset = horizonOffset - wave;
      return 178 - (z * offset / (z + 200) + wave);
   }

   private static int projectX(int laneOffset, int z) {
      // For example, offset 100 at z = 200 scales to 50, giving column 138.
      int x = 88 + scaleByDistance(laneOffset, z);
      return x;
   }

   private void drawRoadStripes(Graphics g) {
      // This writes the far corners at z = 1000. Each drawStripe call then fills the band between
      // its own z, as the near corners, and the previous far edge, from 950 down to 0, so nearer
      // bands paint over farther ones.
      setupPolygon(1000, 1, 2);

      for(int z = 950; z > 0; z -= 50) {
         this.drawStripe(z, g);
      }

      this.drawStripe(0, g);
   }

   private void drawStripe(int z, Graphics g) {
      setupPolygon(z, 0, 3);
      int y0 = projectY(z);
      // y1 is the far edge's row, left there by the previous shiftPolygons call.
      int y1 = bandYB[1];
      // If the near row is not below the far row, a rise in the road hides the band and nothing is
      // drawn. The far edge still advances.
      if(y0 > y1) {
         g.setColor(this.grassColorAt(z));
         // Grass is filled across the whole width first. The road and the two edge stripes are
         // then drawn over it.
         g.fillRect(0, y1, 176, y0 - y1);
         g.setColor(this.roadShade);
         g.fillPolygon(bandYA, bandYC, 4);
         g.setColor(stripeColor(z));
         g.fillPolygon(bandXA, bandYB, 4);
         g.fillPolygon(bandXB, bandXC, 4);
      }

      shiftPolygons();
   }

   // The near edge of this band becomes the far edge of the next one.
   private static void shiftPolygons() {
      bandXA[1] = bandXA[0];
      bandXA[2] = bandXA[3];
      bandXB[1] = bandXB[0];
      bandXB[2] = bandXB[3];
      bandYA[1] = bandYA[0];
      bandYA[2] = bandYA[3];
      bandYB[1] = bandYB[0];
      bandYB[2] = bandYB[3];
      bandXC[1] = bandXC[0];
      bandXC[2] = bandXC[3];
      bandYC[1] = bandYC[0];
      bandYC[2] = bandYC[3];
   }

   private static void setupPolygon(int z, int i0, int i1) {
      // At z = 0 with no curve, w is 20 and leftEdge is 88 - 132 = -44. So the left stripe covers
      // x -64 to -44, the road -44 to 220, and the right stripe 220 to 240.
      int w = scaleByDistance(stripeWidth(), z);
      int off = scaleByDistance(RaceLogic.curveOffset(z), z);
      bandXA[i0] = leftEdge(z) + off - w;
      bandXA[i1] = bandXA[i0] + w;
      bandYA[i0] = bandXA[i1];
      int h = scaleByDistance(roadWidth(), z);
      bandYA[i1] = bandYA[i0] + h;
      bandXB[i0] = bandYA[i1];
      bandXB[i1] = bandXB[i0] + w;
      // All four row arrays get the same projected row at both corners, so each band is bounded by
      // a flat top and bottom.
      bandYB[i0] = projectY(z);
      bandYB[i1] = bandYB[i0];
      bandYC[i0] = bandYB[i1];
      bandYC[i1] = bandYC[i0];
      bandXC[i0] = bandYC[i1];
      bandXC[i1] = bandXC[i0];
   }

   private static int stripeWidth() {
      return 20;
   }

   private static int stripeColor(int z) {
      // The bit mask flips every 128 units of track distance. Adding pos[0] ties the stripes
      // to the track, so they scroll as the rider moves.
      int color = ((z + RaceLogic.pos[0] + 5 & 128) == 0?colorLight:colorRedStripe);
      return color;
   }

   private static int rightEdge(int z) {
      int x = 88 + halfRoadWidth(z);
      return x;
   }

   private static int leftEdge(int z) {
      int x = 88 - halfRoadWidth(z);
      return x;
   }

   private static int halfRoadWidth(int z) {
      int width = roadWidth();
      int w1 = width >> 1;
      w1 = scaleByDistance(w1, z);
      return w1;
   }

   private static int scaleByDistance(int w, int z) {
      // z = 0 keeps w, z = 200 halves it, and z = 1000 leaves one sixth. The division truncates
      // toward zero.
      int w1 = 200 * w / (200 + z);
      return w1;
   }

   private static int roadWidth() {
      return 264;
   }

   private int grassColorAt(int z) {
      int line = z + RaceLogic.pos[0];
      // The grass shade flips every 512 units of track, offset by the player's position so the
      // pattern scrolls.
      return (line & 512) == 0?this.grassColorB:this.grassColorA;
   }

   private static void drawRain(Graphics g) {
      g.setColor(colorGrey);

      // The loop runs downward, so entry i copies entry i - 1 before i - 1 is updated. Each streak
      // therefore moves one slot along the arrays per frame, and slot 0 gets a new random streak
      // every frame.
      for(int i = 99; i >= 0; --i) {
         // A streak is also respawned once its bottom end passes row 178.
         if(i == 0 || sparkY[i] > 178 - sparkLengths[i]) {
            sparkLengths[i] = Math.abs(MotoGP3.random.nextInt()) % 8;
            sparkX[i] = Math.abs(MotoGP3.random.nextInt()) % 176;
            // The modulus keeps the new streak's bottom at or above row 178. The random value's
            // absolute value is taken first, so the column and row are not negative.
            sparkY[i] = Math.abs(MotoGP3.random.nextInt()) % (178 - sparkLengths[i]);
         }

         if(sparkLengths[i] != 0) {
            g.drawLine(sparkX[i], sparkY[i], sparkX[i], sparkY[i] + sparkLengths[i]);
         }

         if(i != 0) {
            sparkLengths[i] = sparkLengths[i - 1] < RaceLogic.speed[0] / 10?sparkLengths[i - 1]:sparkLengths[i - 1] - RaceLogic.speed[0] / 10;
            sparkX[i] = sparkX[i - 1];
            // Each step moves a streak 50 - speed/10 rows down. At speed 200 that is 30 rows.
            sparkY[i] = sparkY[i - 1] + 50 - RaceLogic.speed[0] / 10;
         }
      }

   }

   public static final int min(int l, int r) {
      return l > r?r:l;
   }

   private void drawHud(Graphics g) {
      if(!RaceLogic.isSoloRace()) {
         // The rank line, such as "Pos:3/8", is shown only when opponents exist.
         g.drawString(new StringBuffer().append(positionPrefix()).append(RaceLogic.currentRank).append("/").append(8).toString(), 2, positionLineY);
      }

      g.drawString(new StringBuffer().append(this.labelLap).append(RaceLogic.lapsDone).append("/").append(RaceLogic.totalLaps).toString(), 2, lapLineY);
   }

   private static String positionPrefix() {
      return "Pos:";
   }

   private void drawTime(Graphics g) {
      g.drawString(new StringBuffer().append(this.labelTime).append(formatTime(RaceLogic.raceTime)).toString(), 2, timeLineY);
   }

   public final void paint(Graphics g) {
      this.paintSky(g);
      drawHorizonBanner(g);
      this.drawRoadStripes(g);
      drawTrackObjects(g);
      if(RaceLogic.raining) {
         drawRain(g);
      }

      this.drawInfo(g);
      this.drawStartLights(g);
      this.drawSoftKeys(g);
      this.drawTimingTable(g);
   }

   private void drawStartLights(Graphics g) {
      if(RaceLogic.countdown > 0) {
         // n is how many of three lights are lit. Countdown 250 gives 1, 150 gives 2, 50 gives 3,
         // and at 300 none are lit.
         int n = 3 - RaceLogic.countdown / 100;
         // The panel is centred horizontally, sized to bikeImage and placed at row 59. Each lit
         // light fills one third of its width, and the image is drawn last, over the lights.
         int r = 176 - this.bikeImage.getWidth();
         g.setColor(shadowBarColor);
         r >>= 1;
         int y = 59;
         int h = this.bikeImage.getHeight();
         int w = this.bikeImage.getWidth();
         g.fillRect(r, y, w, h);
         int bits = w / 3;
         g.setColor(colorHighlight);

         for(int i = 0; i < n; ++i) {
            g.fillRect(r + i * bits, y, bits, h);
         }

         g.drawImage(this.bikeImage, r, y);
      }

   }

   private void drawSoftKeys(Graphics g) {
      String back = null;
      String select = null;
      // Both labels are set on every paint. An empty string is given for a soft key with no action
      // in the current state.
      if(RaceLogic.isRaceOver()) {
         select = "";
         back = Menu.texts[98][0];
      } else {
         // Pause state 0 shows only the back label, 1 adds the pause band and a select label, and
         // 2 covers the screen with the quit prompt.
         switch(RaceLogic.getPauseState()) {
         case 0:
            select = "";
            back = Menu.texts[107][0];
            break;
         case 1:
            back = Menu.texts[107][0];
            select = Menu.texts[98][0];
            this.drawPauseBand(g);
            break;
         case 2:
            this.drawQuitPrompt(g);
            select = Menu.texts[110][0];
            back = Menu.texts[111][0];
         }
      }

      // gameScreen must have been set through setCommandHandler before the first paint.
      RaceLogic.gameScreen.setSoftLabel(0, select);
      RaceLogic.gameScreen.setSoftLabel(1, back);
   }

   private void drawQuitPrompt(Graphics g) {
      g.setColor(colorHighlight);
      g.fillRect(0, 0, 176, 178);
      g.setColor(colorAccent);
      TextBox2.drawWrapped(0, 0, 176, 178, font, Menu.texts[112][0], g);
   }

   private void drawPauseBand(Graphics g) {
      g.setColor(colorBlack);
      // The black band is three font heights tall and starts two heights above row 89.
      int offset = 89 - font.getHeight() * 2;
      g.fillRect(0, offset, 176, font.getHeight() * 3);
      g.setColor(colorWhite);
      TextBox2.drawWrapped(0, 0, 176, 178, font, Menu.texts[107][0], g);
   }

   private void drawTimingTable(Graphics g) {
      if(RaceLogic.isRaceOver()) {
         // A solo race that is not qualifying shows the best-lap screen once the player's speed
         // reaches zero, instead of the table.
         if(RaceLogic.isSoloRace() && !RaceLogic.isQualifyingRace()) {
            if(RaceLogic.speed[0] <= 0) {
               if(GameCanvas.musicPlaying) {
                  MotoGP3.sounds[0].play();
               }

               GameCanvas.showBestLaps();
            }
         } else {
            int w1 = 0;
            int w2 = 0;

            // Each column is as wide as its widest entry over the eight rows, so every row lines
            // up.
            for(int i = 0; i < 8; ++i) {
               w1 = Math.max(this.nameWidth(i), w1);
               w2 = Math.max(this.valueWidth(i), w2);
            }

            int w = w1 + w2;
            int h = this.rowHeight() * 8;
            int y = 178 - h;
            y >>= 1;
            // The table is centred. For example, widths 60 and 40 give x = (176 - 100) / 2 = 38.
            int x = 176 - w;
            x >>= 1;

            for(int i = 0; i < 8; ++i) {
               this.drawRow(g, i, x, y, w1, w2);
               y += this.rowHeight();
            }
         }
      }

   }

   private int rowHeight() {
      // This is the font height plus 2 pixels of padding above and below.
      return font.getHeight() + 2 * 2;
   }

   private void drawRow(Graphics g, int idx, int x, int y, int nameWidth, int valueWidth) {
      this.drawNameCell(g, x, y, nameWidth, idx);
      this.drawValueCell(g, x + nameWidth, y, valueWidth, idx);
   }

   private void drawValueCell(Graphics g, int x, int y, int w, int idx) {
      g.setColor(menuFillColor);
      g.fillRect(x, y, w, this.rowHeight());
      g.setColor(menuBorderColor);
      g.drawRect(x, y, w, this.rowHeight());
      // The text sits 2 pixels in from the cell's left edge. Its y is a font height plus 2 below
      // the cell top.
      g.drawString(this.valueText(idx), x + 2, y + font.getHeight() + 2);
   }

   private void drawNameCell(Graphics g, int x, int y, int w, int idx) {
      g.setColor(menuFillColor);
      g.fillRect(x, y, w, this.rowHeight());
      g.setColor(menuBorderColor);
      g.drawRect(x, y, w, this.rowHeight());
      g.drawString(this.nameText(idx), x + 2, y + font.getHeight() + 2);
   }

   private int valueWidth(int idx) {
      // The width includes 2 pixels of padding on each side.
      int sum = font.getBBoxWidth(this.valueText(idx)) + 2 * 2;
      return sum;
   }

   private String valueText(int idx) {
      // The checks run in this order. Finished championship rows show the player's stored total or
      // the points times 9, such as 13 * 9 = 117 for fourth. Qualifying shows the grid number,
      // non-championship races show times, arcade shows time bonuses, and any other case shows
      // points.
      if(RaceLogic.championshipComplete) {
         if(this.isPlayerRaceRow(idx)) {
            return new StringBuffer().append("").append(Menu.items[29].entries[1].value).toString();
         } else {
            int points = pointsTable[idx] * 9;
            return new StringBuffer().append("").append(points).toString();
         }
      } else if(RaceLogic.isQualifyingRace()) {
         return new StringBuffer().append("").append(idx + 1).toString();
      } else if(!RaceLogic.isChampionship()) {
         if(idx == RaceLogic.currentRank - 1) {
            // The player's row shows the player's own race time. Other rows read opponentTimes at
            // the same index.
            return formatTime(RaceLogic.raceTime);
         } else {
            long t = RaceLogic.opponentTimes[idx];
            return formatTime(t);
         }
      } else if(RaceLogic.isArcadeMode()) {
         int points = timeBonusTable[idx];
         return new StringBuffer().append("").append(points).toString();
      } else {
         int points = pointsTable[idx];
         return new StringBuffer().append("").append(points).toString();
      }
   }

   private int nameWidth(int idx) {
      int sum = font.getBBoxWidth(new StringBuffer().append("").append(this.nameText(idx)).toString()) + 2 * 2;
      return sum;
   }

   private String nameText(int idx) {
      // Menus 2 and 15 take names from menu entries. In other cases a fixed table is used, and the
      // player's row shows the player's name.
      if(Menu.currentMenu == 2) {
         return this.lookupText(4, idx, riderNamesFirst);
      } else if(Menu.currentMenu == 15) {
         return this.lookupText(17, idx, riderNamesSecond);
      } else if(RaceLogic.isArcadeMode()) {
         return !this.isPlayerRaceRow(idx) && !this.isPlayerGridRow(idx)?riderNamesSecond[idx]:Menu.items[18].entries[1].text;
      } else {
         return !this.isPlayerRaceRow(idx) && !this.isPlayerGridRow(idx)?riderNamesFirst[idx]:Menu.items[6].entries[1].text;
      }
   }

   // Picks the row's name from the menu, skipping the entry chosen by the player.
   private String lookupText(int menuID, int idx, String[] names) {
      MenuData menu = Menu.items[menuID];
      int mySelection = menu.selected;
      if(this.isPlayerRaceRow(idx)) {
         return Menu.texts[menu.entries[mySelection].textId][0];
      } else {
         // The rows other than the player's get the menu entries in order, with the player's
         // chosen entry left out. With selection 2 and player row 5, rows 2 to 4 show entries 3 to
         // 5. With selection 5 and player row 2, rows 3 to 5 show entries 2 to 4.
         int actualIdx = idx;
         int myIdx = RaceLogic.currentRank - 1;
         if(myIdx > mySelection) {
            if(idx >= mySelection && idx < myIdx) {
               ++actualIdx;
            }
         } else if(myIdx < mySelection && idx > myIdx && idx <= mySelection) {
            --actualIdx;
         }

         return Menu.texts[menu.entries[actualIdx].textId][0];
      }
   }

   private boolean isPlayerGridRow(int idx) {
      // In qualifying, the player's row is the promotion rank.
      return RaceLogic.isQualifyingRace() && idx == RaceLogic.promotionRank - 1;
   }

   private boolean isPlayerRaceRow(int idx) {
      // This is true for the player's row (currentRank - 1) outside qualifying.
      return idx == RaceLogic.currentRank - 1 && !RaceLogic.isQualifyingRace();
   }

   private void drawInfo(Graphics g) {
      g.setColor(colorWhite);
      this.drawHud(g);
      this.drawTime(g);
      this.drawSpeed(g);
   }

   private void drawSpeed(Graphics g) {
      // The HUD shows half the internal speed value.
      g.drawString(new StringBuffer().append(this.labelSpeed).append(RaceLogic.speed[0] / 2).toString(), 2, speedLineY);
   }

   public final void onKeyPressed(int key) {
      RaceLogic.keyPressed(key);
   }

   public final void onKeyReleased(int key) {
      RaceLogic.keyReleased(key);
   }

   public final void update() {
      RaceLogic.tick();
   }

   public final void setCommandHandler(GameCanvas cmd) {
      // The canvas is stored where drawSoftKeys sets its labels.
      RaceLogic.gameScreen = cmd;
   }

   // Formats a time in milliseconds; hundredths are dropped past ten minutes.
   public static final String formatTime(long t) {
      // After this division t is in hundredths. For example, 75230 gives t = 7523, so hours = 1,
      // minutes = 75 - 60 = 15 and seconds = 7523 - 1500 - 6000 = 23, which formats as "1:15:23".
      t /= 10L;
      long hours = t / 6000L;
      long minutes = t / 100L - hours * 60L;
      long seconds = t - minutes * 100L - hours * 6000L;
      String minutesText;
      if(minutes >= 10L) {
         minutesText = new StringBuffer().append(":").append(minutes).toString();
      } else {
         minutesText = new StringBuffer().append(":0").append(minutes).toString();
      }

      String secondsText;
      if(seconds >= 10L) {
         secondsText = new StringBuffer().append(":").append(seconds).toString();
      } else {
         secondsText = new StringBuffer().append(":0").append(seconds).toString();
      }

      return t > 60000L?new StringBuffer().append("").append(hours).append(minutesText).toString():new StringBuffer().append("").append(hours).append(minutesText).append(secondsText).toString();
   }

   static {
      roadShades = new int[]{Graphics.getColorOfRGB(64, 64, 64), Graphics.getColorOfRGB(96, 96, 96), Graphics.getColorOfRGB(80, 80, 80), Graphics.getColorOfRGB(112, 112, 112), Graphics.getColorOfRGB(128, 128, 128)};
      colorGold = Graphics.getColorOfRGB(172, 146, 76);
      colorOrange = Graphics.getColorOfRGB(192, 128, 0);
      colorMidGrey = Graphics.getColorOfRGB(128, 128, 128);
      sparkLengths = new int[100];
      sparkY = new int[100];
      sparkX = new int[100];
      colorDarkRed = Graphics.getColorOfRGB(64, 0, 0);
      colorRed = Graphics.getColorOfRGB(192, 0, 0);
      grassShadesA = new int[]{Graphics.getColorOfRGB(64, 96, 64), Graphics.getColorOfRGB(80, 96, 64), Graphics.getColorOfRGB(80, 112, 80), Graphics.getColorOfRGB(80, 128, 112)};
      grassShadesB = new int[]{Graphics.getColorOfRGB(64, 112, 64), Graphics.getColorOfRGB(80, 128, 80), Graphics.getColorOfRGB(112, 153, 112)};
      colorLight = Graphics.getColorOfName(7);
      colorRedStripe = Graphics.getColorOfName(4);
      riderImages = new Image[25];
      skyRedLevels = new int[]{80, 144, 80, 192, 192, 160};
      skyGreenLevels = new int[]{80, 144, 255, 192, 192, 160};
      skyBlueLevels = new int[]{255, 64, 192, 160, 192, 255};
      opponentImages = new Image[1][5][3];
      colorRedBlock = Graphics.getColorOfName(4);
      // This is 89 * 1200 / 1000, truncated to 106. It is the row span projectY uses between z = 0
      // and the far limit.
      horizonOffset = (178 - horizonY) * 1200 / 1000;
      polyX = new int[4];
      polyY = new int[4];
      lineColor = colorWhite;
      fontHeight = Font.getDefaultFont().getHeight();
      // Each HUD line is one font height plus 2 pixels below the previous one, starting from the
      // top edge.
      positionLineY = 2 + fontHeight;
      lapLineY = 2 + positionLineY + fontHeight;
      timeLineY = lapLineY + 2 + fontHeight;
      speedLineY = timeLineY + 2 + fontHeight;
      font = Font.getDefaultFont();
      menuFillColor = Graphics.getColorOfName(0);
      menuBorderColor = Graphics.getColorOfName(7);
      bandXA = new int[]{0, 0, 0, 0};
      bandYA = new int[]{0, 0, 0, 0};
      bandXB = new int[]{0, 0, 0, 0};
      bandYB = new int[]{0, 0, 0, 0};
      bandYC = new int[]{0, 0, 0, 0};
      bandXC = new int[]{0, 0, 0, 0};
      colorHighlight = Graphics.getColorOfName(4);
      colorAccent = Graphics.getColorOfName(6);
      // These are fallback names for the eight table rows, used when the row is not the player's.
      riderNamesFirst = new String[]{"V.Rossi", "S.Gibernau", "A.Barros", "C.Edwards", "M.Tamada", "T.Bayliss", "A.Hofmann", "N.Hodgson"};
      riderNamesSecond = new String[]{"P.Archer", "R.Benton", "T.Carver", "W.Dalton", "H.Ellis", "B.Foster", "N.Grant", "E.Hayes"};
      timeBonusTable = new int[]{1000, 800, 700, 600, 500, 400, 300, 100, 0, 0, 0, 0, 0, 0, 0};
      pointsTable = new int[]{25, 20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
      colorBlack = Graphics.getColorOfName(0);
      shadowBarColor = Graphics.getColorOfRGB(32, 0, 0);
   }

   public RaceRenderer() {
      // Each table is indexed by trackIndex modulo its own length (5, 4, 3 and 6 entries), so the
      // colors cycle independently. trackIndex must be non-negative.
      this.roadShade = roadShades[RaceLogic.trackIndex % roadShades.length];
      this.grassColorA = grassShadesA[RaceLogic.trackIndex % grassShadesA.length];
      this.grassColorB = grassShadesB[RaceLogic.trackIndex % grassShadesB.length];
      this.skyRed = skyRedLevels[RaceLogic.trackIndex % skyRedLevels.length];
      this.skyGreen = skyGreenLevels[RaceLogic.trackIndex % skyGreenLevels.length];
      this.skyBlue = skyBlueLevels[RaceLogic.trackIndex % skyBlueLevels.length];
      this.skyColor = Graphics.getColorOfRGB(this.skyRed, this.skyGreen, this.skyBlue);
      // The labels come from menu texts 115, 116 and 114, each with a colon appended.
      this.labelTime = new StringBuffer().append(Menu.texts[115][0]).append(":").toString();
      this.labelSpeed = new StringBuffer().append(Menu.texts[116][0]).append(":").toString();
      this.labelLap = new StringBuffer().append(Menu.texts[114][0]).append(":").toString();
      // This image is the start-light overlay drawn by drawStartLights, which also uses it to size
      // the panel.
      this.bikeImage = MotoGP3.images[23];
   }
}
