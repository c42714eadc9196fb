/*
 * Drives the game's single full-screen canvas. It loads and frees groups of meshes, textures,
 * fonts and images for the start screen, menus, podium and race, and redraws a loading bar between
 * steps while a load runs. runGameLoop advances the engine in fixed 20 ms ticks and paints by
 * RaceEngine.state. Ghost laps and ghost-update details are kept in record stores, and
 * registration, save uploads and ghost exchange run over NetRequest worker threads. Most fields
 * are static, so other classes read the loaded assets, timers and progress counters directly, and
 * each load method is paired with an unload guarded by a loaded flag.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import zm.GameMIDlet;

public final class GameCanvas extends Canvas {
   public static int sceneIndex = 0;
   public static int frameCounter = 0;
   /**
    * Digits drawn inside the five key boxes of the loading screen, one per help row, in row order.
    */
   public static final byte[] keyCodes = new byte[]{4, 6, 2, 8, 9};
   /**
    * Engine taken from GameMIDlet.ticker in the constructor; the loop calls tick and update on it,
    * and paint calls render on it in the race states.
    */
   public RaceEngine gameState;
   /**
    * Shared key state from GameMIDlet.charMap; key events are forwarded to it, and runGameLoop
    * resets it on entry and on exit.
    */
   public CharMap input;
   /**
    * Panel painted in state 3; ListPanel.type 5 selects its title painter instead of the normal
    * one.
    */
   public ListPanel hud;
   /**
    * Logo placement computed in loadStartScreen; the splash stages treat the logo box as 85 pixels
    * wide starting at logoX.
    */
   public static int logoX;
   public static int logoY;
   public static int logoHeight;
   public static int playX;
   public static int playY;
   public static int playWidth;
   public static int playHeight;
   /**
    * Set outside this class; in splash stage 2 it stretches the four frame lines past the logo
    * box, and in stage 3 it picks which of eight rectangles is filled (0..7, any other value draws
    * nothing).
    */
   public static int lineOffset;
   public static long timestamp;
   public static Image playImage;
   public static Image splashImage;
   public static Image logoImage;
   /**
    * Frame index applied to turnHintSprite just before each draw in the race view.
    */
   public static int turnHintFrame = 0;
   public static Font3 largeFont;
   public static Font3 digitFont;
   public static Image goImage;
   public static Image lptImage;
   public static Sprite turnHintSprite;
   /**
    * Only slot 0 is filled and cleared by this class.
    */
   public static Sprite[] smallSprites = new Sprite[3];
   public static final int[] sizes = new int[]{9, 12, 7};
   public static ModelInstance playerCar;
   public static ModelInstance spareCar;
   public static ModelInstance skyboxMesh;
   public static ModelInstance podioMesh;
   public static ModelInstance[] carMeshes = new ModelInstance[3];
   public static ModelInstance altMesh;
   public static ModelInstance wheelMesh;
   public static ModelInstance[] coches;
   public static ModelInstance[] rivalMeshes;
   public TextureHolder[] circleTextures;
   public static TextureHolder[][] carTextures;
   /**
    * Loop condition for runGameLoop; while false, paint only fills the screen, and
    * openPlatformLink clears it to stop the loop.
    */
   public static boolean running = false;
   /**
    * Each loaded flag guards one load/unload pair, so a second load call reuses what is already in
    * memory and an unload only clears what was loaded.
    */
   public boolean skyboxLoaded = false;
   public boolean podioLoaded = false;
   public boolean miLoaded = false;
   public boolean carsLoaded = false;
   public boolean boxesLoaded = false;
   public boolean menuLoaded = false;
   /**
    * While true, paint shows the loading screen instead of the current state, and advanceProgress
    * forces a repaint after each load step.
    */
   public static boolean needsRedraw = false;
   /**
    * Progress is counted so that every 100 units draws one bar; paint keeps the loading screen up
    * until progress / 100 reaches progressTarget.
    */
   public static int progress;
   public static int progressTarget;
   /**
    * Amount added by each advanceProgress call; setTargetProgress sets it so the steps together
    * add up to 1300, that is 13 bars.
    */
   public static int progressStep;
   public static int spareCount;
   public static int score;
   /**
    * Per-cup playing time in milliseconds, added to by elapsedMillis while racing in sub-mode 0
    * and sent by writeSaveData.
    */
   public static long cup0Time;
   public static long cup1Time;
   public static long cup2Time;
   /**
    * Total milliseconds spent in state 0, across all modes.
    */
   public static long raceTime;
   /**
    * Five record tables rebuilt by readRecords from each successful save upload.
    */
   public static RecordEntry[][] records;
   /**
    * Player's rank in each of the five tables, as sent by the server.
    */
   public static int[] playerRanks = new int[5];
   /**
    * Time of the category-0 entry at the player's position, or 0 when the player has no position
    * there.
    */
   public static int bestTime = 0;
   /**
    * When false, uploadSave sends zero cup times and restores the real values afterwards; when
    * true, it sends the real values and stores zeros after a successful upload.
    */
   public static boolean recordingPaused = false;
   /**
    * One color per loading-screen triangle, used with triangleCoords in the same order.
    */
   public static final int[] triangleColors = new int[]{-11534336, -9437184, -7667712};
   /**
    * Three triangles of six values each, read as x1, y1, x2, y2, x3, y3 at offsets triangle * 6 ..
    * triangle * 6 + 5.
    */
   public static final short[] triangleCoords = new short[]{-68, 209, 176, -99, 174, 176, -59, 202, 177, 15, 177, 129, -49, 198, 177, 63, 177, 99};
   /**
    * Ghost lap data shared by loadGhost, saveGhost and readGhost; ghostTime is also compared with
    * the current lap time in the race overlay.
    */
   public String ghostName = "";
   public long ghostTime = 0L;
   public boolean ghostFlag = false;
   public short[] ghostSamples = null;
   /**
    * Ghost-update details mirrored in the "ghostupdate" record; mergeGhostUpdate compares incoming
    * server values against them.
    */
   public String updateName = "";
   public long updateTime = 0L;
   public String updateAuthor = "";
   public long updateVersion = 0L;
   public boolean updateNewer = false;
   public boolean updateAuthorNewer = false;

   /**
    * The midlet argument is not read; the input map and engine both come from GameMIDlet statics,
    * so they must exist before the canvas is built.
    */
   public GameCanvas(GameMIDlet midlet) {
      this.input = GameMIDlet.charMap;
      this.gameState = GameMIDlet.ticker;
      super.setFullScreenMode(true);
   }

   /**
    * progressStep is not set here, so each advanceProgress adds whatever step the last
    * setTargetProgress left. Both images are centred on the 176 by 220 screen at (88, 110); for a
    * play image 60 wide, playX = 88 - 30 = 58.
    */
   public final void loadStartScreen() {
      collectGarbage();
      progressTarget = 2;
      needsRedraw = true;
      progress = 0;
      advanceProgress();
      playImage = ResourceLoader.getInstance().loadImage("playw.png");
      playWidth = playImage.getWidth();
      playHeight = playImage.getHeight();
      playX = 88 - (playWidth >> 1);
      playY = 110 - (playHeight >> 1);
      advanceProgress();
      logoImage = ResourceLoader.getInstance().loadImage("zed.png");
      logoHeight = logoImage.getHeight();
      logoX = 46;
      logoY = 110 - (logoHeight >> 1);
      splashImage = ResourceLoader.getInstance().loadImage("splash.png");
      // Clearing the flag ends the loading display so the next paint shows the normal state.
      needsRedraw = false;
   }

   /**
    * The remainder of 1300 / target is added once at the start so the target steps land on exactly
    * 1300. For target 9: step 144, remainder 4, so progress goes 4, 148, 292, ... and reaches 1300
    * after nine steps.
    */
   private static void setTargetProgress(int target) {
      needsRedraw = true;
      progressTarget = target;
      progressStep = 1300 / target;
      progress = progress + 1300 % target;
   }

   /**
    * Builds the podium scene. Four skins, car05 to car08, go onto copies of the coche04 mesh, and
    * carMeshes gets the player's car in its finishing place with rivals in the other two places.
    * The three medal textures and the mi0 mesh fill RaceScreen.trackModels and carModels[0], and
    * the podium camera is set last.
    */
   public final void loadMenuAssets() {
      collectGarbage();
      if (!this.podioLoaded) {
         TextureHolder[] podioTextures = new TextureHolder[]{new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("podio")), true)};
         podioMesh = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("podio")), null, podioTextures);
         TextureHolder[][] carSkins = new TextureHolder[4][];

         for(int index = 0; index < 4; ++index) {
            carSkins[index] = new TextureHolder[]{new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("car0" + String.valueOf(index + 5))), true)};
         }

         coches = new ModelInstance[4];
         byte[] carMesh = ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("coche04"));
         advanceProgress();

         for(int index = 0; index < 4; ++index) {
            // One byte array of mesh data is shared by all four instances, each with its own skin
            // array.
            coches[index] = new ModelInstance(carMesh, null, carSkins[index % 4]);
         }

         if (carMeshes == null) {
            carMeshes = new ModelInstance[3];
         }

         for(int place = 0; place < 3; ++place) {
            // Places are 0-based while ticker.position is 1-based, so a player in position 2 gets
            // carMeshes[1].
            if (place == GameMIDlet.ticker.position - 1) {
               carMeshes[place] = playerCar;
            } else {
               // Rival places take a car from coches through RaceScreen.rankOrder, wrapped with
               // positiveMod by 3 so the index stays within the first three cars.
               carMeshes[place] = coches[RaceEngine.positiveMod(RaceScreen.rankOrder[place] - 1, 3)];
            }
         }

         if (RaceScreen.trackModels == null) {
            RaceScreen.trackModels = new TextureHolder[3];
         }

         RaceScreen.trackModels[0] = new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("mi0b")), true);
         RaceScreen.trackModels[1] = new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("mi0g")), true);
         RaceScreen.trackModels[2] = new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("mi0s")), true);

         if (RaceScreen.carModels == null) {
            RaceScreen.carModels = new ModelInstance[3];
         }

         RaceScreen.carModels[0] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("mi0")), null, null);

         // Only the static field is cleared; the car stays reachable through carMeshes until
         // unloadMenuAssets drops it.
         playerCar = null;

         initPodiumCamera();

         this.podioLoaded = true;
         needsRedraw = false;
      }
   }

   /**
    * Asks for a collection and then polls free memory up to ten times at 50 ms intervals, stopping
    * as soon as it rises, so the wait is at most about half a second. Interrupted sleeps are
    * ignored.
    */
   private static void collectGarbage() {
      long freeBefore = Runtime.getRuntime().freeMemory();
      System.gc();

      for (int attempt = 0; attempt < 10; ++attempt) {
         if (Runtime.getRuntime().freeMemory() > freeBefore) {
            break;
         }

         try {
            Thread.sleep(50L);
         } catch (Exception e) {
         }
      }
   }

   /**
    * carModels is replaced with an empty eight-slot array rather than null. Any exception is
    * printed, and garbage collection still runs only if nothing threw before it.
    */
   public final void unloadMenuAssets() {
      try {
         if (this.podioLoaded) {
            podioMesh = null;
            carMeshes[0] = null;
            carMeshes[1] = null;
            carMeshes[2] = null;
            carMeshes = null;
            RaceScreen.trackModels[0] = null;
            RaceScreen.trackModels[1] = null;
            RaceScreen.trackModels[2] = null;
            RaceScreen.trackModels = null;
            RaceScreen.carModels = new ModelInstance[8];
            this.podioLoaded = false;
            needsRedraw = false;
         }

         collectGarbage();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads everything a race needs and starts it. The circle texture and the heavy shared assets
    * are loaded once, guarded by circleTextures being null and by skyboxLoaded, while the circuit
    * layout and the race start run on every call. The call to elapsedMillis at the end resets the
    * engine clock so the next frame's delta is measured from the end of loading.
    */
   public final void loadRaceAssets() {
      collectGarbage();
      if (this.circleTextures == null) {
         byte[] circleBytes = ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("cir"));
         this.circleTextures = new TextureHolder[1];
         this.circleTextures[0] = new TextureHolder(circleBytes, true);
      }
      // Race track pieces use 22 slots; loadTrackMeshes fills 1..12, and slot 0 and slots 13..21
      // stay null.
      ModelInstance[] trackPieces = new ModelInstance[22];
      this.loadTrackMeshes(trackPieces, this.circleTextures, "");

      if (!this.skyboxLoaded) {
         // Nine progress steps are planned for this block, which adds 144 units per
         // advanceProgress.
         setTargetProgress(9);

         GameMIDlet.loadDataTables();
         advanceProgress();

         byte[] skyboxBytes = ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("Skybox"));
         TextureHolder[] skyboxTextures = new TextureHolder[]{new TextureHolder(skyboxBytes, true)};
         skyboxMesh = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("Skybox")), null, skyboxTextures);
         goImage = ResourceLoader.getInstance().loadImage("go.png");

         RaceEngine.track = new TrackMap(trackPieces);
         advanceProgress();
         advanceProgress();

         TextureHolder[][] carSkins = new TextureHolder[4][];

         for(int index = 0; index < 4; ++index) {
            carSkins[index] = new TextureHolder[]{new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("car0" + String.valueOf(index + 5))), true)};
         }

         advanceProgress();
         advanceProgress();
         wheelMesh = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("wl")), null, null);
         coches = new ModelInstance[4];
         byte[] carMesh = ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("coche04"));
         advanceProgress();

         for(int index = 0; index < 4; ++index) {
            coches[index] = new ModelInstance(carMesh, null, carSkins[index % 4]);
         }

         advanceProgress();
         largeFont = Font3.load(ResourceLoader.getInstance().loadBytes("nmpqn.nfont"));
         digitFont = Font3.load(ResourceLoader.getInstance().loadBytes("dig.nfont"));
         advanceProgress();
         advanceProgress();
         ResourceLoader.getInstance().loadImage("go.png");
         lptImage = ResourceLoader.getInstance().loadImage("lpt.png");
         // Turn hint sprite drawn by paint while RaceEngine.turnHintTimer is below 3000.
         turnHintSprite = new Sprite(ResourceLoader.getInstance().loadBytes("ci.aej"), null, false, -1);
         RaceEngine.initRenderer();
         advanceProgress();
         smallSprites[0] = new Sprite(ResourceLoader.getInstance().loadBytes("sm1.ajo"));
         ResourceLoader.getInstance();
         needsRedraw = false;
         this.skyboxLoaded = true;
      }

      // Sub-mode 0 picks the file from RaceScreen.circuitLayouts[cupIndex][trackIndex], so a
      // layout value of 3 loads "circ3.ci"; every other sub-mode uses "circ0.ci".
      if (RaceEngine.subMode == 0) {
         RaceEngine.track.loadTrack(ResourceLoader.getInstance().loadBytes("circ" + String.valueOf(RaceScreen.circuitLayouts[RaceScreen.cupIndex][RaceScreen.trackIndex]) + ".ci"));
      } else {
         RaceEngine.track.loadTrack(ResourceLoader.getInstance().loadBytes("circ0.ci"));
      }

      if (RaceEngine.subMode == 0) {
         GameMIDlet.ticker.startRace();
      } else {
         // Outside sub-mode 0, the player car is rebuilt from coche01 with skin car01 before the
         // duel starts; loadMenuAssets later places this instance on the podium.
         TextureHolder[] playerTextures = new TextureHolder[]{new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("car01")), true)};
         playerCar = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("coche01")), null, playerTextures);
         GameMIDlet.ticker.startDuel();
      }

      // The skybox posture is changed on each call, after the race has been started.
      skyboxMesh.posture.translate(0, -400, 0);
      skyboxMesh.posture.scale(2000, 2000, 2000);
      Renderer.setScene(skyboxMesh);

      for(int lap = 0; lap < RaceEngine.lapTimes.length; ++lap) {
         RaceEngine.lapTimes[lap] = 0;
      }

      // Eight fresh wheel postures for the engine to fill.
      RaceEngine.wheelPostures = new Transform[8];
      elapsedMillis();
   }

   /**
    * Clears the race assets only when skyboxLoaded is set, then always releases the track pieces
    * and the scene. RaceEngine.vehicles is walked here, so it must be non-null when skyboxLoaded
    * is true.
    */
   public final void unloadRaceAssets() {
      if (this.skyboxLoaded) {
         int index;
         for(index = 0; index < coches.length; ++index) {
            coches[index] = null;
         }

         coches = null;
         largeFont = null;
         this.skyboxLoaded = false;
         turnHintSprite = null;
         RaceEngine.track = null;

         for(index = 0; index < RaceEngine.vehicles.length; ++index) {
            RaceEngine.vehicles[index] = null;
         }

         RaceEngine.vehicles = null;
         RaceEngine.camera = null;
         Renderer.setScene(null);
         skyboxMesh = null;
         goImage = null;
         wheelMesh = null;
         largeFont = null;
         turnHintSprite = null;
         smallSprites[0] = null;
         digitFont = null;
         lptImage = null;
         this.skyboxLoaded = false;
      }

      this.unloadTrackAssets();
      Renderer.setScene(null);
      collectGarbage();
   }

   /**
    * Fills an eight-slot carModels array: slot 0 is mesh mi0 with texture mi0g, slot 1 is coche01,
    * and slots 2..7 are meshes mi2..mi7 without textures. This replaces whatever array was there,
    * including the podium's.
    */
   private void loadMiAssets() {
      if (!this.miLoaded) {

      RaceScreen.carModels = new ModelInstance[8];

      for(int index = 0; index < 8; ++index) {
         if (index == 0) {
            TextureHolder[] medalTextures = new TextureHolder[]{new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("mi0g")), true)};
            RaceScreen.carModels[index] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("mi" + String.valueOf(index))), null, medalTextures);
         } else if (index != 1) {
            RaceScreen.carModels[index] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("mi" + String.valueOf(index))), null, null);
         }
      }

      RaceScreen.carModels[1] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("coche01")), null, null);
      this.miLoaded = true;
      }
   }

   private void unloadMiAssets() {
      if (this.miLoaded && RaceScreen.carModels != null) {

      for(int index = 0; index < RaceScreen.carModels.length; ++index) {
         RaceScreen.carModels[index] = null;
      }

      RaceScreen.carModels = null;
      this.miLoaded = false;
      }
   }

   /**
    * Loads eight skins, car01 to car08, as separate arrays, plus untextured meshes
    * coche01..coche04 in rivalMeshes 0..3 and a second coche01 instance in slot 4.
    */
   private void loadCarAssets() {
      if (!this.carsLoaded) {
      carTextures = new TextureHolder[8][];

      for(int index = 0; index < 8; ++index) {
         carTextures[index] = new TextureHolder[]{new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("car0" + String.valueOf(index + 1))), true)};
      }

      rivalMeshes = new ModelInstance[5];

      for(int index = 0; index < 4; ++index) {
         rivalMeshes[index] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("coche0" + String.valueOf(index + 1))), null, null);
      }

      rivalMeshes[4] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("coche01")), null, null);
      this.carsLoaded = true;
      }
   }

   private void unloadCarAssets() {
      // Skipped unless both the flag and the texture array are present; rivalMeshes is then
      // walked, so it must also be set.
      if (this.carsLoaded && carTextures != null) {

      for(int index = 0; index < carTextures.length; ++index) {
         carTextures[index] = null;
      }

      carTextures = null;

      for(int index = 0; index < rivalMeshes.length; ++index) {
         rivalMeshes[index] = null;
      }

      rivalMeshes = null;
      this.carsLoaded = false;
      }
   }

   /**
    * Menu version of the track: pieces with prefix "m", no textures, 14 slots, wrapped in a new
    * TrackMap.
    */
   public final void loadTrackAssets() {
   if (!this.boxesLoaded) {
      ModelInstance[] menuPieces = new ModelInstance[14];
      this.loadTrackMeshes(menuPieces, null, "m");
      RaceEngine.track = new TrackMap(menuPieces);
      this.boxesLoaded = true;
   }
   }

   /**
    * Sprite entries are cleared only when a track with sprites exists. The flag is cleared even
    * when that branch is skipped, so the next loadTrackAssets reloads.
    */
   public final void unloadTrackAssets() {
      if (this.boxesLoaded && RaceEngine.track != null && RaceEngine.track.sprites != null) {
      for(int index = 0; index < RaceEngine.track.sprites.length; ++index) {
         RaceEngine.track.sprites[index] = null;
      }

      RaceEngine.track = null;
      this.boxesLoaded = false;
      }

      collectGarbage();
      this.boxesLoaded = false;
   }

   /**
    * Loads the menu screens' assets in one guarded block planned as 14 progress steps. The menu
    * track, renderer size, camera and cached ghost-update details are refreshed on every call.
    */
   public final void loadGameAssets() {
      collectGarbage();
      if (!this.menuLoaded) {
         setTargetProgress(14);
         String[] texturePaths = new String[]{"fn.nfont", "3.png", "2.png", "f,png"};
         advanceProgress();
         this.loadCarAssets();
         this.loadMiAssets();

         advanceProgress();

         // The menu font is kept across unloads and loaded only the first time.
         if (RaceScreen.font == null) {
            RaceScreen.font = Font3.load(GameMIDlet.openDataStream(texturePaths[0]));
         }

         advanceProgress();
         RaceScreen.background = ResourceLoader.getInstance().loadImage(texturePaths[1]);
         advanceProgress();
         RaceScreen.tick = ResourceLoader.getInstance().loadImage("f.png");
         advanceProgress();
         RaceScreen.lockIcon = ResourceLoader.getInstance().loadImage("pro.png");
         advanceProgress();
         RaceScreen.sprites = ResourceLoader.getInstance().loadImage(texturePaths[2]);
         advanceProgress();
         // Two off-screen strips are drawn once here with gradients and then reused by the menu
         // screens.
         RaceScreen.borderImage = Image.createImage(176, 18);
         advanceProgress();
         RaceScreen.fillGradientH(RaceScreen.borderImage.getGraphics(), 0, 0, RaceScreen.borderImage.getWidth(), RaceScreen.borderImage.getHeight(), -2151123, -8978432);
         advanceProgress();
         RaceScreen.panelImage = Image.createImage(176, 14);
         advanceProgress();
         RaceScreen.checkImage = ResourceLoader.getInstance().loadImage("gi.png");
         advanceProgress();
         RaceScreen.fillGradient(RaceScreen.panelImage.getGraphics(), 0, 0, 176, 14, -8978432, -2151123, 15);
         RaceScreen.carImage = ResourceLoader.getInstance().loadImage("fg.png");
         advanceProgress();
         RaceScreen.shadowImage = ResourceLoader.getInstance().loadImage("mp.png");
         RaceScreen.warnImage = ResourceLoader.getInstance().loadImage("can.png");
         advanceProgress();
         RaceScreen.barImage = ResourceLoader.getInstance().loadImage("ic.png");
         advanceProgress();
      }

      // The track is loaded outside the menuLoaded guard so that it comes back after
      // unloadTrackAssets even when the images are still loaded.
      this.loadTrackAssets();
      advanceProgress();
      needsRedraw = false;
      this.menuLoaded = true;
      Renderer.setSize(176, 220);
      resetWorld();
      this.readGhostUpdate();
   }

   /**
    * Podium camera: a new Viewport whose third setting is 700 instead of the menu's 500, aimed by
    * lookAt and handed to the renderer.
    */
   private static void initPodiumCamera() {
      GameMIDlet.gameModel.world = new Viewport(10, 30000, 700, 4096);
      GameMIDlet.gameModel.world.transform.lookAt(2000, 3000, 2496, 1000, 500, 550, 0, 4096, 0);
      Renderer.setCamera(GameMIDlet.gameModel.world);
   }

   /**
    * Reuses an existing Viewport by resetting its projection rather than allocating a new one,
    * then re-aims the menu camera.
    */
   public static void resetWorld() {
      if (GameMIDlet.gameModel.world == null) {
         GameMIDlet.gameModel.world = new Viewport(10, 30000, 500, 4096);
      } else {
         GameMIDlet.gameModel.world.setProjection(10, 30000, 500, 4096);
      }

      setupMenuCamera();
   }

   private static void setupMenuCamera() {
      GameMIDlet.gameModel.world.transform.lookAt(0, 1500, 4096, 0, 0, 750, 0, 4096, 0);
      Renderer.setCamera(GameMIDlet.gameModel.world);
   }

   /**
    * Fills slots 1..12 from the named pieces with the given prefix and textures; slot 0 is cleared
    * and later slots are left untouched. Every non-null piece in 1..13 is scaled by 15000 and then
    * moved 900 up, and the scale comes before the move.
    */
   public final void loadTrackMeshes(ModelInstance[] meshes, TextureHolder[] textures, String prefix) {
      meshes[0] = null;
      meshes[1] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "boxes02")), null, textures);
      meshes[2] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "boxes03")), null, textures);
      meshes[3] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "curva180_01")), null, textures);
      meshes[4] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "curva180_02")), null, textures);
      meshes[5] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "curva180_03")), null, textures);
      meshes[6] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "curvacerrada01")), null, textures);
      meshes[7] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "curvacerrada02")), null, textures);
      meshes[8] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "curvacerrada03")), null, textures);
      meshes[9] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "recta01")), null, textures);
      meshes[10] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "zigzag01")), null, textures);
      meshes[11] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "zigzag02")), null, textures);
      meshes[12] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile(prefix + "zigzag03")), null, textures);
      for(int index = 1; index < 14; ++index) {
         if (meshes[index] != null) {
            meshes[index].posture.scale(15000, 15000, 15000);
            meshes[index].posture.translate(0, 900, 0);
         }
      }

      this.boxesLoaded = true;
   }

   /**
    * Besides freeing the menu images and the mi, car and track groups, this arms the loading
    * screen: needsRedraw is set with progressTarget 5 and progress 0, so paint shows it until 500
    * progress units are added.
    */
   public final void unloadGameAssets() {
      if (this.menuLoaded) {
         RaceScreen.sprites = null;
         RaceScreen.background = null;
         this.menuLoaded = false;
         needsRedraw = true;
         progressTarget = 5;
         progress = 0;
         RaceScreen.tick = null;
         RaceScreen.borderImage = null;
         RaceScreen.panelImage = null;
         RaceScreen.checkImage = null;
         RaceScreen.carImage = null;
         RaceScreen.shadowImage = null;
         RaceScreen.barImage = null;
         RaceScreen.warnImage = null;
         this.unloadMiAssets();
         this.unloadCarAssets();
         this.unloadTrackAssets();
         this.menuLoaded = false;
      }

      collectGarbage();
   }

   /**
    * Drops the start-screen images loaded by loadStartScreen; they are reloaded only by calling
    * that method again.
    */
   public static void releaseImages() {
      playImage = null;
      logoImage = null;
      splashImage = null;
      collectGarbage();
   }

   /**
    * Draws size horizontal lines that start one pixel further right and one row higher each time
    * and all end at x + size, forming a right triangle. With size 14, the first line runs x..x+14
    * at y and the last runs x+13..x+14 at y-13.
    */
   private static void drawSlashes(Graphics g, int x, int y, int size) {
      g.setClip(0, 0, 176, 220);
      g.setColor(-16777216);

      for(int step = 0; step < size; ++step) {
         g.setColor(-16777216);
         g.drawLine(x + step, y - step, x + size, y - step);
      }

   }

   /**
    * Draws lines on every second row and then every second column of the box. For a height of 20
    * that is 10 horizontal lines at y, y+2, ..., y+18.
    */
   private static void drawGrid(Graphics g, int x, int y, int width, int height) {
      int lines = height >> 1;

      int line;
      for(line = 0; line < lines; ++line) {
         g.drawLine(x, y + (line << 1), x + width, y + (line << 1));
      }

      lines = width >> 1;

      for(line = 0; line < lines; ++line) {
         g.drawLine(x + (line << 1), y, x + (line << 1), y + height);
      }

   }

   /**
    * Does nothing unless a loading display is armed. serviceRepaints makes the loading bar draw
    * right away between blocking load steps instead of after the load ends.
    */
   public final void advanceProgress() {
      if (needsRedraw) {
         progress += progressStep;
         this.repaint();
         this.serviceRepaints();
      }
   }

   /**
    * Paints one splash stage chosen by RaceEngine.stage. Only stage 1 and stage 7 cover the whole
    * screen, so the other stages draw over what the previous frames left.
    */
   private void drawSplashStage(Graphics g) {
      switch(RaceEngine.stage) {
      case 1:
         g.setColor(10079232);
         g.fillRect(0, 0, 176, 220);
         g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
         return;
      case 2:
         // The corner triangle sits 14 pixels inside the right edge of the 85-wide logo box, just
         // below it.
         drawSlashes(g, logoX + 85 - 14, logoY + logoHeight, 14);
         g.drawLine(logoX - lineOffset, logoY, logoX + 85 + lineOffset, logoY);
         g.drawLine(logoX - lineOffset, logoY + logoHeight, logoX + 85 + lineOffset, logoY + logoHeight);
         g.drawLine(logoX, logoY - lineOffset, logoX, logoY + logoHeight + lineOffset);
         g.drawLine(logoX + 85, logoY - lineOffset, logoX + 85, logoY + logoHeight + lineOffset);
         return;
      case 3:
         g.setClip(0, 0, 176, 220);
         g.setColor(-16777216);
         switch(lineOffset) {
         case 0:
            g.fillRect(0, logoY + logoHeight, logoX, 220 - (logoY + logoHeight));
            return;
         case 1:
            g.fillRect(logoX, 0, 85, logoY);
            return;
         case 2:
            g.fillRect(logoX + 85, logoY + logoHeight, 176 - (logoX + 85), 220 - (logoY + logoHeight));
            return;
         case 3:
            g.fillRect(logoX + 85, 0, 176 - (logoX + 85), logoY);
            return;
         case 4:
            g.fillRect(0, logoY, logoX, logoHeight);
            return;
         case 5:
            g.fillRect(logoX, logoY + logoHeight, 85, 220 - (logoY + logoHeight));
            return;
         case 6:
            g.fillRect(0, 0, 85, logoY);
            return;
         case 7:
            g.fillRect(logoX + 85, logoY, 176 - (logoX + 85), logoHeight);
            return;
         default:
            return;
         }
      case 4:
         drawGrid(g, logoX, logoY, logoImage.getWidth(), logoHeight);
         return;
      case 5:
         g.drawImage(playImage, playX, playY, Graphics.TOP | Graphics.LEFT);
         drawGrid(g, playX, playY, playWidth, playHeight);
         return;
      case 6:
         g.drawImage(playImage, playX, playY, Graphics.TOP | Graphics.LEFT);
         return;
      case 7:
         g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         return;
      default:
      }
   }

   /**
    * Loading screen: three background triangles, five key-help rows when language text is present,
    * and a bar graph of progress. Without language text, "LOADING" is drawn at the same centred
    * spot on each of the five passes.
    */
   private static void drawLoadingScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);

      for(int triangle = 0; triangle < 3; ++triangle) {
         g.setColor(triangleColors[triangle]);
         g.fillTriangle(triangleCoords[triangle * 6], triangleCoords[triangle * 6 + 1], triangleCoords[triangle * 6 + 2], triangleCoords[triangle * 6 + 3], triangleCoords[triangle * 6 + 4], triangleCoords[triangle * 6 + 5]);
      }

      int rowOffset = 0;
      Font font = g.getFont();
      // Offsets that centre one character inside a 16-pixel box: 8 minus half the font height and
      // 8 minus half a digit's width.
      int textY = 8 - (font.getHeight() >> 1);
      int textX = 8 - (font.charWidth('0') >> 1);

      for(int row = 0; row < 5; ++row) {
         String text;
         int x;
         int y;
         if (GameMIDlet.langText != null) {
            RaceScreen.fillGradientH(g, 17, 28 + rowOffset, 16, 16, -5678499, -14810107);
            g.setClip(0, 0, 176, 220);
            g.setColor(-1);
            g.drawRect(17, 28 + rowOffset, 16, 16);
            g.drawString(String.valueOf(keyCodes[row]), textX + 17, textY + 28 + rowOffset, 0);
            // Help labels come from langText entries 72..76 and are drawn 22 pixels right of the
            // key box.
            text = String.valueOf(GameMIDlet.langText[72 + row]);
            x = textX + 17 + 22;
            y = textY + 28 + rowOffset;
         } else {
            g.setColor(-1);
            text = "LOADING";
            // Centres seven characters using the width of 'O' as the width of every character.
            x = 88 - (font.charWidth('O') * 7 >> 1);
            y = 110 - (font.getHeight() >> 1);
         }

         g.drawString(text, x, y, 0);
         rowOffset += 18;
      }

      int barGrowth = 0;
      int barColor = -14108671;

      // Draws progress / 100 bars, each 11 pixels to the right of the last and one pixel taller,
      // with the bottom kept at 207. The color changes at bars 3, 6, 9 and 11. At progress 450,
      // four bars are drawn and the last one uses the second color; at 1300, thirteen bars reach x
      // = 149.
      for(int bar = 0; bar < progress / 100; ++bar) {
         switch(bar) {
         case 3:
            barColor = -8141565;
            break;
         case 6:
            barColor = -80384;
            break;
         case 9:
            barColor = -40192;
            break;
         case 11:
            barColor = -65280;
         }

         g.setColor(barColor);
         g.fillRect(17 + 11 * bar, 205 - barGrowth, 10, 2 + barGrowth);
         ++barGrowth;
      }

   }

   /**
    * Draws the podium scene: a two-tone background, the podium, three cars at x = 0, 1150 and
    * -1150, and one medal mesh that is re-posed and retextured three times. Renderer.end runs on
    * both the normal path and the exception path so begin and end stay paired.
    */
   private static void drawPodiumScene(Graphics g) {
      g.setClip(0, 0, 176, 220);
      g.setColor(-6370202);
      g.fillRect(0, 0, 176, 220);
      g.setColor(-9474193);
      g.fillRect(0, 110, 176, 110);
      Renderer.begin(g);
      Renderer.setLit(true);
      Renderer.setNearPlane(2000);
      Renderer.setFarPlane(20000);

      try {
         podioMesh.posture.setIdentity();
         podioMesh.posture.translate(0, 700, 2000);
         podioMesh.update();
         carMeshes[0].posture.setIdentity();
         carMeshes[0].posture.translate(0, 1000, -350);
         carMeshes[0].update();
         carMeshes[1].posture.setIdentity();
         carMeshes[1].posture.translate(1150, 1000, -350);
         carMeshes[1].update();
         carMeshes[2].posture.setIdentity();
         carMeshes[2].posture.translate(-1150, 1000, -350);
         carMeshes[2].update();
         // carModels[0] is one instance; each of the three passes sets a texture, resets the
         // posture, then scales, lifts by introTimer, rotates by shakeAmount and updates it. The
         // centre uses trackModels[1], +1850 uses [2] and -1850 uses [0].
         RaceScreen.carModels[0].setTexture(RaceScreen.trackModels[1]);
         RaceScreen.carModels[0].posture.setIdentity();
         RaceScreen.carModels[0].posture.scale(2500, 2500, 2500);
         RaceScreen.carModels[0].posture.translate(0, 2700 + GameMIDlet.ticker.introTimer, -350);
         RaceScreen.carModels[0].posture.rotate(0, 4029, 0, GameMIDlet.ticker.shakeAmount);
         RaceScreen.carModels[0].update();
         RaceScreen.carModels[0].setTexture(RaceScreen.trackModels[2]);
         RaceScreen.carModels[0].posture.setIdentity();
         RaceScreen.carModels[0].posture.scale(2500, 2500, 2500);
         RaceScreen.carModels[0].posture.translate(1850, 2700 + GameMIDlet.ticker.introTimer, -350);
         RaceScreen.carModels[0].posture.rotate(0, 4029, 0, GameMIDlet.ticker.shakeAmount);
         RaceScreen.carModels[0].update();
         RaceScreen.carModels[0].setTexture(RaceScreen.trackModels[0]);
         RaceScreen.carModels[0].posture.setIdentity();
         RaceScreen.carModels[0].posture.scale(2500, 2500, 2500);
         RaceScreen.carModels[0].posture.translate(-1850, 2700 + GameMIDlet.ticker.introTimer, -350);
         RaceScreen.carModels[0].posture.rotate(0, 4029, 0, GameMIDlet.ticker.shakeAmount);
         RaceScreen.carModels[0].update();
         Renderer.end(g);
      } catch (Exception e) {
         e.printStackTrace();
         Renderer.end(g);
      }

   }

   /**
    * Paints the loading screen while armed and otherwise draws the screen for RaceEngine.state.
    * Once enough bars are shown, the loading flag is cleared and the same pass goes on to draw the
    * real state.
    */
   public final void paint(Graphics g) {
      if (!running) {
         g.setColor(-16777216);
         g.fillRect(0, 0, 176, 220);
      } else {
         if (needsRedraw) {
            drawLoadingScreen(g);

            // Returns early so the loading screen stays until progress / 100 reaches
            // progressTarget; with target 5, progress must reach 500.
            if (progress / 100 < progressTarget) {
               return;
            }

            needsRedraw = false;
         }

         switch(RaceEngine.state) {
         case 0:
         case 18:
            Renderer.setLit(false);
            if (this.gameState != null) {
               this.gameState.render(g);
            }

            // The turn hint shows only for its first 3000 timer units, centred at (88, 66).
            if (RaceEngine.turnHintTimer < 3000L) {
               g.setClip(0, 0, 176, 220);
               turnHintSprite.setFrame(turnHintFrame);
               turnHintSprite.draw(g, 0, RaceEngine.turnHintTimer, 88, 66, (byte)RaceEngine.turnHintFlip, false);
            }


            g.setColor(-65536);
            g.fillTriangle(2, 208, 7, 213, 12, 208);
            g.setColor(-16777216);
            g.drawLine(2, 208, 7, 213);
            g.drawLine(7, 213, 12, 208);
            g.drawLine(12, 208, 2, 208);
            // In mode 4, bars fadeOffset pixels tall cover the top and the bottom of the screen.
            if (RaceEngine.mode == 4) {
               g.setColor(-16777216);
               g.fillRect(0, 0, 176, GameMIDlet.ticker.fadeOffset);
               g.fillRect(0, 220 - GameMIDlet.ticker.fadeOffset, 176, GameMIDlet.ticker.fadeOffset);
            }

            // State 18 is set when the game pauses mid-race; after one more race frame is painted
            // it becomes state 4, the track-list state.
            if (RaceEngine.state == 18) {
               RaceEngine.state = 4;
            }

            if (RaceEngine.countdown > 0) {
               g.setClip(0, 0, 176, 220);
               // lapTimes[0] is in milliseconds and is shown as mm:ss:hh. For example 83456 gives
               // 1 minute, 23 seconds and 45 hundredths, so "01:23:45".
               int minutes = RaceEngine.lapTimes[0] / 1000 / 60;
               int seconds = RaceEngine.lapTimes[0] / 1000 % 60;
               int hundredths = RaceEngine.lapTimes[0] % 1000 / 10;
               String minutesText = RaceEngine.twoDigits(minutes);
               String secondsText = RaceEngine.twoDigits(seconds);
               String hundredthsText = RaceEngine.twoDigits(hundredths);
               String lapText = minutesText + ":" + secondsText + ":" + hundredthsText + "\n" + "\n";
               long larger;
               long smaller;
               // The larger time minus the smaller gives a positive gap. The sign is "+" when the
               // lap is behind the ghost: with a lap of 83456 and a ghost of 80000 the text is
               // "+00:03:45".
               if (GameMIDlet.gameCanvas.ghostTime < RaceEngine.lapTimes[0]) {
                  larger = RaceEngine.lapTimes[0];
                  smaller = GameMIDlet.gameCanvas.ghostTime;
               } else {
                  larger = GameMIDlet.gameCanvas.ghostTime;
                  smaller = RaceEngine.lapTimes[0];
               }

               int difference = (int)(larger - smaller);
               int diffMinutes = difference / 1000 / 60;
               int diffSeconds = difference / 1000 % 60;
               int diffHundredths = difference % 1000 / 10;
               String diffMinutesText = RaceEngine.twoDigits(diffMinutes);
               String diffSecondsText = RaceEngine.twoDigits(diffSeconds);
               String diffHundredthsText = RaceEngine.twoDigits(diffHundredths);
               String sign = GameMIDlet.gameCanvas.ghostTime < RaceEngine.lapTimes[0] ? "+" : "-";

               String timeText = lapText + sign + diffMinutesText + ":" + diffSecondsText + ":" + diffHundredthsText;
               // Lap time, two blank lines, then the gap, centred in the top half of the screen
               // with the digit font.
               digitFont.drawTextBox(g, timeText.toCharArray(), 0, 2, 176, 110, Graphics.VCENTER | Graphics.HCENTER);
            }
            break;
         case 1:
            switch(RaceEngine.subMode) {
            case 1:
            case 5:
               GameMIDlet.gameModel.drawStandings(g);
               break;
            case 2:
            case 6:
               GameMIDlet.gameModel.drawCarTuning(g);
               break;
            case 3:
               GameMIDlet.gameModel.drawTrackScreen(g);
               break;
            case 4:
               GameMIDlet.gameModel.drawRanking(g);
               break;
            default:
               GameMIDlet.gameModel.drawGame(g);
            }
            break;
         case 2:
            this.drawSplashStage(g);
            break;
         case 3:
            switch(ListPanel.type) {
            case 5:
               this.hud.paintTitle(g);
               break;
            default:
               this.hud.paint(g);
            }
            break;
         case 4:
            GameMIDlet.gameModel.drawTrackList(g);
            break;
         case 5:
            ListPanel.paintRecords(g);
            RaceScreen.drawTabs(g, GameMIDlet.gameModel.menuMode);
            break;
         case 16:
            switch(RaceEngine.subMode) {
            case 1:
               drawPodiumScene(g);
            }
         }
      }
   }

   public final void keyPressed(int keyCode) {
      this.input.pressKey(keyCode);
   }

   public final void keyReleased(int keyCode) {
      this.input.releaseKey(keyCode);
   }

   /**
    * Returns the milliseconds since the previous call and moves RaceEngine.nowTime forward. In
    * state 0 the full delta is added to raceTime and, in sub-mode 0, to the timer of the current
    * cup. The returned value is capped at 150, so a 400 ms stall adds 400 to the totals but feeds
    * only 150 to the simulation.
    */
   public static long elapsedMillis() {
      long now = System.currentTimeMillis();
      long elapsed = now - RaceEngine.nowTime;
      RaceEngine.nowTime = now;
      if (RaceEngine.state == 0) {
         raceTime += elapsed;
         if (RaceEngine.subMode == 0) {
            switch(RaceScreen.cupIndex) {
            case 0:
               cup0Time += elapsed;
               break;
            case 1:
               cup1Time += elapsed;
               break;
            case 2:
               cup2Time += elapsed;
            }
         }
      }

      if (elapsed < 150L) {
         return elapsed;
      } else {
         return 150L;
      }
   }

   /**
    * Main loop on the calling thread: runs until running is cleared, then resets input and flushes
    * a last repaint. Each pass may pause, adds the capped delta to pendingMillis, ticks, updates,
    * paints and sleeps 10 ms.
    */
   public final void runGameLoop() {
      this.input.reset();
      RaceEngine.nowTime = System.currentTimeMillis();
      RaceEngine.pendingMillis = 0L;
      running = true;

      while(running) {
         // A gap of over 2 s since the last frame during a race is treated like losing focus: the
         // pause menu is pushed, state becomes 18 and the race clock restarts with recording on.
         // The sub-mode is saved and set to 0.
         if (System.currentTimeMillis() - RaceEngine.nowTime > 2000L && RaceEngine.state == 0) {
            GameMIDlet.gameModel.pushMenu(8, 0);
            RaceEngine.state = 18;
            RaceEngine.raceStart = RaceEngine.nowTime;
            RaceEngine.recording = true;
            RaceEngine.raceTime = 0L;
            RaceEngine.savedSubMode = RaceEngine.subMode;
            RaceEngine.subMode = 0;
         }

         RaceEngine.pendingMillis += elapsedMillis();

         // fixed 20 ms simulation steps
         while(RaceEngine.pendingMillis > 20L && running) {
            this.gameState.tick();
            RaceEngine.pendingMillis -= 20L;
         }

         this.gameState.update();
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      this.input.reset();
      this.serviceRepaints();
   }

   /**
    * Leaving the screen mid-race triggers the same pause transition as the stall check in
    * runGameLoop.
    */
   public final void hideNotify() {
      if (RaceEngine.state == 0) {
         GameMIDlet.gameModel.pushMenu(8, 0);
         RaceEngine.state = 18;
         RaceEngine.raceStart = RaceEngine.nowTime;
         RaceEngine.recording = true;
         RaceEngine.raceTime = 0L;
         RaceEngine.savedSubMode = RaceEngine.subMode;
         RaceEngine.subMode = 0;
      }
   }

   /**
    * Returning to the screen mid-race also takes the pause transition, so a race never resumes
    * without going through the pause menu.
    */
   public final void showNotify() {
      if (RaceEngine.state == 0) {
         GameMIDlet.gameModel.pushMenu(8, 0);
         RaceEngine.state = 18;
         RaceEngine.raceStart = RaceEngine.nowTime;
         RaceEngine.recording = true;
         RaceEngine.raceTime = 0L;
         RaceEngine.savedSubMode = RaceEngine.subMode;
         RaceEngine.subMode = 0;
      }
   }

   /**
    * Reads record "ghost" + slot: a length-prefixed name, a long time, a flag byte where 1 means
    * set, a short count and that many short samples. ghostSamples is cleared first, so a missing
    * record or a read error leaves it null and returns false.
    */
   public final boolean loadGhost(int slot) {
      this.ghostSamples = null;
      DataInputStream in = GameMIDlet.readRecordStream("ghost" + String.valueOf(slot));

      try {
         if (in == null) {
            return false;
         } else {
            this.ghostName = GameMIDlet.readPrefixedString(in);
            this.ghostTime = in.readLong();
            this.ghostFlag = in.readByte() == 1;
            this.ghostSamples = new short[in.readShort()];

            for(int index = 0; index < this.ghostSamples.length; ++index) {
               this.ghostSamples[index] = in.readShort();
            }

            in.close();
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Writes the same layout loadGhost reads. Slots 1 and 2 keep the ghostTime already in the field
    * (set by readGhost), while any other slot takes the current lap time first. Failures are only
    * printed.
    */
   public final void saveGhost(int slot, short[] samples) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out;
         out = new DataOutputStream(buffer);
         out.write(GameMIDlet.toPrefixedBytes(this.ghostName));
         if (slot != 1 && slot != 2) {
            this.ghostTime = RaceEngine.lapTimes[0];
         }

         out.writeLong(this.ghostTime);
         out.writeByte(!this.ghostFlag ? 0 : 1);
         out.writeShort(samples.length);

         for(int index = 0; index < samples.length; ++index) {
            out.writeShort(samples[index]);
         }

         GameMIDlet.saveStream("ghost" + String.valueOf(slot), buffer);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads the "ghostupdate" record: name, long time, author, long version and two flag bytes.
    * Fields are reset first, so a missing or unreadable record leaves the defaults and returns
    * false.
    */
   private boolean readGhostUpdate() {
      this.resetGhostUpdate();
      DataInputStream in = GameMIDlet.readRecordStream("ghostupdate");

      try {
         if (in == null) {
            return false;
         } else {
            this.updateName = GameMIDlet.readPrefixedString(in);
            this.updateTime = in.readLong();
            this.updateAuthor = GameMIDlet.readPrefixedString(in);
            this.updateVersion = in.readLong();
            this.updateNewer = in.readByte() != 0;
            this.updateAuthorNewer = in.readByte() != 0;
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private void resetGhostUpdate() {
      this.updateName = "";
      this.updateTime = 0L;
      this.updateAuthor = "";
      this.updateVersion = 0L;
      this.updateNewer = false;
      this.updateAuthorNewer = false;
   }

   /**
    * Writes the fields in the same order readGhostUpdate reads them, replacing the stored record.
    */
   private void saveGhostUpdate() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out;
         out = new DataOutputStream(buffer);
         out.write(GameMIDlet.toPrefixedBytes(this.updateName));
         out.writeLong(this.updateTime);
         out.write(GameMIDlet.toPrefixedBytes(this.updateAuthor));
         out.writeLong(this.updateVersion);
         out.writeByte(this.updateNewer ? 1 : 0);
         out.writeByte(this.updateAuthorNewer ? 1 : 0);
         GameMIDlet.saveStream("ghostupdate", buffer);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds the upload body: kind byte, NetRequest header, the byte 5, the length-prefixed
    * GameMIDlet.pwCu, the score int and the three cup times. The field order is the wire format.
    */
   private static void writeSaveData(byte kind, DataOutputStream out) throws IOException {
      out.writeByte(kind);
      NetRequest.start();
      NetRequest.writeHeader(out);
      out.writeByte(5);
      out.write(GameMIDlet.toPrefixedBytes(GameMIDlet.pwCu));
      out.writeInt(score);
      out.writeLong(cup0Time);
      out.writeLong(cup1Time);
      out.writeLong(cup2Time);
   }

   /**
    * Parses five record tables from the upload response. Each one is a count byte and, when the
    * count is positive, the player's rank int followed by count entries of name, three code bytes
    * and a long time. Previous tables are dropped first.
    */
   private boolean readRecords(ByteArrayInputStream source) throws IOException {
      DataInputStream in = new DataInputStream(source);
      if (records == null) {
         records = new RecordEntry[5][];
      } else {
         for(int category = 0; category < 5; ++category) {
            records[category] = null;
         }
      }

      int firstRank = 0;
      byte count = 0;
      byte firstCount = 0;

      for(int category = 0; category < 5; ++category) {
         count = in.readByte();
         if (category == 0) {
            firstCount = count;
         }

         if (count > 0) {
            int rank = in.readInt();
            if (category == 0) {
               firstRank = rank;
            }

            playerRanks[category] = rank;
            records[category] = new RecordEntry[count];

            for(int entry = 0; entry < records[category].length; ++entry) {
               records[category][entry] = new RecordEntry();
               records[category][entry].index = entry + 1;
               // The name is read from the raw source while the other fields go through the
               // DataInputStream; this keeps them in sequence because DataInputStream reads its
               // source directly without buffering.
               records[category][entry].name = GameMIDlet.readStreamString(source);
               byte[] code = new byte[3];
               in.read(code);
               records[category][entry].code = new String(code);
               records[category][entry].time = in.readLong();
            }

            // the player's own entry is the last one when ranked outside the list
            if (rank > count) {
               // With 10 entries and rank 37, entry 10 is shown with index 37 instead of 10.
               records[category][count - 1].index = rank;
            }
         } else {
            records[category] = new RecordEntry[0];
         }
      }

      // The player's category-0 position is the last entry when the rank lies beyond the list and
      // the rank itself otherwise. With 10 entries and rank 4, bestTime comes from records[0][3];
      // a rank of 0 gives 0.
      int position;
      if (playerRanks[0] > firstCount) {
         position = firstCount;
      } else {
         position = firstRank;
      }

      bestTime = position > 0 ? (int)records[0][position - 1].time : 0;
      return true;
   }

   /**
    * Reads name, time, author and version from the server and merges them into the stored
    * ghost-update record, which is reloaded first. A zero value from the server is ignored, and
    * the record is rewritten only when something marked it changed.
    */
   private boolean mergeGhostUpdate(ByteArrayInputStream source) throws IOException {
      DataInputStream in;
      String name = GameMIDlet.readPrefixedString(in = new DataInputStream(source));
      long time = in.readLong();
      String author = GameMIDlet.readPrefixedString(in);
      long version = in.readLong();
      this.readGhostUpdate();
      boolean changed = false;
      // A server time below the stored one, or any time when none is stored, is adopted with its
      // name and marked newer. A stored 90000 with an incoming 85000 stores name and 85000 with
      // updateNewer true.
      if ((time < this.updateTime || this.updateTime == 0L) && time != 0L && time != this.updateTime) {
         this.updateName = name;
         this.updateNewer = true;
         changed = true;
      }

      // An incoming time equal to the stored one clears the newer mark and still counts as a
      // change, so the record is rewritten.
      if (time == this.updateTime && time != 0L) {
         changed = true;
         this.updateNewer = false;
      } else if (time != this.updateTime && time != 0L) {
         this.updateTime = time;
      }

      // Author and version follow the same rules as name and time.
      if ((version < this.updateVersion || this.updateVersion == 0L) && version != 0L && version != this.updateVersion) {
         this.updateAuthor = author;
         this.updateAuthorNewer = true;
         changed = true;
      }

      if (version == this.updateVersion && version != 0L) {
         changed = true;
         this.updateAuthorNewer = false;
      } else if (version != this.updateVersion && version != 0L) {
         this.updateVersion = version;
      }

      if (changed) {
         this.saveGhostUpdate();
      }

      return true;
   }

   /**
    * Parses a ghost from a check response in loadGhost's layout and stores it in slot 1 when the
    * flag byte is 0 and in slot 2 otherwise. An empty name means no ghost and nothing further is
    * read.
    */
   private boolean readGhost(ByteArrayInputStream source) throws IOException {
      DataInputStream in = new DataInputStream(source);
      this.ghostName = GameMIDlet.readPrefixedString(in);
      if (this.ghostName != "") {
         this.ghostTime = in.readLong();
         this.ghostFlag = in.readByte() != 0;
         this.ghostSamples = new short[in.readShort()];

         for(int index = 0; index < this.ghostSamples.length; ++index) {
            this.ghostSamples[index] = in.readShort();
         }

         this.saveGhost(!this.ghostFlag ? 1 : 2, this.ghostSamples);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Modal question in the menu font; callers branch on a result of 2.
    */
   public static int showQuestion(char[] text) {
      return ListPanel.run(text, null, RaceScreen.font, 0, 1, GameMIDlet.gameCanvas, 3);
   }

   /**
    * Shows the text while the given worker runs; callers read request.resultCode right after it
    * returns.
    */
   private void sendAndWait(char[] text, Thread worker) throws Exception {
      ListPanel.runWithThread(text, RaceScreen.font, worker, this);
   }

   public static void showMessage(char[] text) {
      ListPanel.run(text, null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
   }

   public static void showInfo(char[] text) {
      ListPanel.run(text, null, RaceScreen.font, 0, 4, GameMIDlet.gameCanvas, 0);
   }

   private String promptText(char[] text) {
      return ListPanel.runForText(text, RaceScreen.font, this, 2);
   }

   /**
    * Closes the response and the connection separately so a failure closing one still closes the
    * other, and accepts a null request.
    */
   private static void closeConnection(NetRequest request) {
      if (request != null && request.response != null) {
         try {
            request.response.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      if (request != null && request.connection != null) {
         try {
            request.connection.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      System.gc();
   }

   /**
    * Returns at once when a user name is stored. Otherwise it asks first and then repeats the
    * type-3 request until handleResponse reports done. A result code of 0 moves on to
    * registration, and a name set by handleResponse is saved and ends the loop successfully.
    */
   public final boolean connectToServer() {
      if (!GameMIDlet.userName.equals("")) {
         return true;
      } else if (showQuestion(GameMIDlet.highScores[2]) == 2) {
         return false;
      } else {
         NetRequest request = null;

         try {
            boolean done = false;

            while(!done) {
               request = new NetRequest(3, new ByteArrayOutputStream());
               Thread worker;
               (worker = new Thread(request)).start();
               this.sendAndWait(GameMIDlet.highScores[8], worker);
               if (request.resultCode == 0) {
                  closeConnection(request);
                  return this.tryRegister();
               }

               done = this.handleResponse(request);
               closeConnection(request);
               if (!GameMIDlet.userName.equals("")) {
                  GameMIDlet.saveUserData();
                  return true;
               }
            }
         } catch (Exception e) {
            // Errors from this flow show the prefix -1 with the shared failure text.
            showMessage(("-1: " + String.valueOf(GameMIDlet.highScores[7])).toCharArray());
            closeConnection(request);
            return false;
         }

         closeConnection(request);
         return false;
      }
   }

   /**
    * The text entered becomes GameMIDlet.accountKey; empty input ends registration with false.
    */
   private boolean tryRegister() {
      GameMIDlet.accountKey = this.promptText(GameMIDlet.highScores[5]);
      return !GameMIDlet.accountKey.equals("") ? this.sendName() : false;
   }

   /**
    * Sends the account key in a type-2 request, writing the body before the worker starts. A
    * result of 0 makes the key the user name and saves it; other codes go to handleResponse until
    * it reports done.
    */
   private boolean sendName() {
      NetRequest request = null;

      try {
         boolean done = false;

         while(!done) {
            request = new NetRequest(2, new ByteArrayOutputStream());
            Thread worker = new Thread(request);
            request.request.write(GameMIDlet.accountKey.getBytes());
            worker.start();
            this.sendAndWait(GameMIDlet.highScores[6], worker);
            if (request.resultCode == 0) {
               GameMIDlet.userName = GameMIDlet.accountKey;
               GameMIDlet.saveUserData();
               closeConnection(request);
               return true;
            }

            done = this.handleResponse(request);
            closeConnection(request);
         }
      } catch (Exception e) {
         showMessage(("-2: " + String.valueOf(GameMIDlet.highScores[7])).toCharArray());
         closeConnection(request);
         return false;
      }

      closeConnection(request);
      return false;
   }

   /**
    * Uploads the save. The unlocked flag and game state are stored before any network traffic, so
    * they persist even if the upload fails. Each attempt builds a new type-0 request; on result 0
    * the local level state is updated and the response is parsed into the record tables.
    */
   public final boolean uploadSave(byte kind) {
      NetRequest request = null;
      if (!RaceScreen.unlocked[0]) {
         showInfo(GameMIDlet.langText[84]);
      }

      RaceScreen.unlocked[0] = true;
      GameMIDlet.stateFlag = true;
      GameMIDlet.saveGameState();
      boolean done = false;

      try {
         while(!done) {
            request = new NetRequest(0, new ByteArrayOutputStream());
            Thread worker = new Thread(request);
            DataOutputStream out = new DataOutputStream(request.request);

            // The cup times are swapped out only while the body is written, so the upload carries
            // zeros and the counters keep their values.
            long saved0 = 0L, saved1 = 0L, saved2 = 0L;
            if (!recordingPaused) {
               saved0 = cup0Time;
               saved1 = cup1Time;
               saved2 = cup2Time;

               cup0Time = 0L;
               cup1Time = 0L;
               cup2Time = 0L;
               System.out.println("Flag  Activado");
            }

            writeSaveData(kind, out);

            if (!recordingPaused) {
               cup0Time = saved0;
               cup1Time = saved1;
               cup2Time = saved2;
            }
            // The body is complete before the worker starts, so the thread sends the finished
            // request.
            worker.start();
            showInfo(GameMIDlet.highScores[6]);
            this.sendAndWait(GameMIDlet.highScores[6], worker);
            out.close();
            if (request.resultCode == 0) {
               if (recordingPaused) {
                  GameMIDlet.setLevelState(0, 0, 0, 0);
               } else {
                  GameMIDlet.setLevelState(0, cup0Time, cup1Time, cup2Time);
               }
               boolean result = this.readRecords(request.response);
               closeConnection(request);
               return result;
            }

            done = this.handleResponse(request);
            closeConnection(request);
         }
      } catch (Exception e) {
         showMessage(("-3: " + String.valueOf(GameMIDlet.highScores[7])).toCharArray());
         closeConnection(request);
         return false;
      }

      closeConnection(request);
      return false;
   }

   public final boolean sendGhost(short[] samples) {
      return this.sendRequest(4, 0, samples);
   }

   public final boolean requestTop() {
      return this.sendRequest(5, 0, null);
   }

   public final boolean requestCheck(byte kind) {
      return kind == 0 ? this.sendRequest(6, 112, null) : this.sendRequest(6, 113, null);
   }

   /**
    * Shared retry loop for ghost requests. Type 4 sends byte 110, the lap time, a sample count and
    * the samples; type 5 sends byte 111; type 6 sends the command byte from requestCheck (112 or
    * 113). errorCode tags the failure message with which request failed, -66 if none was built.
    */
   private boolean sendRequest(int requestType, int command, short[] samples) {
      NetRequest request = null;
      int errorCode = -66;

      try {
         boolean done = false;

         while(!done) {
            request = new NetRequest(requestType, new ByteArrayOutputStream());
            Thread worker = new Thread(request);
            DataOutputStream out = new DataOutputStream(request.request);
            switch(requestType) {
            case 4:
               errorCode = -7;
               out.write(110);
               out.writeLong(RaceEngine.lapTimes[0]);
               out.writeShort(samples.length);

               for(int index = 0; index < samples.length; ++index) {
                  out.writeShort(samples[index]);
               }
               break;
            case 5:
               errorCode = -8;
               request.request.write(111);
               break;
            case 6:
               errorCode = -9;
               request.request.write(command);
            }

            worker.start();
            this.sendAndWait(GameMIDlet.highScores[6], worker);
            out.close();
            // Ghost uploads and top requests return ghost-update details, which are merged; check
            // requests return a ghost, which is stored in slot 1 or 2.
            if (request.resultCode == 0) {
               boolean result = false;
               switch(requestType) {
               case 4:
               case 5:
                  result = this.mergeGhostUpdate(request.response);
                  break;
               case 6:
                  result = this.readGhost(request.response);
               }

               closeConnection(request);
               return result;
            }

            done = this.handleResponse(request);
            closeConnection(request);
         }
      } catch (Exception e) {
         showMessage((errorCode + ": " + String.valueOf(GameMIDlet.highScores[7])).toCharArray());
         closeConnection(request);
         return false;
      }

      closeConnection(request);
      return false;
   }

   /**
    * Turns a non-zero result code into a message or prompt. A return of true ends the caller's
    * retry loop and false lets it try again. Code 3 takes a key offered by the server, code 4
    * stores a user name assigned by the server, and code 6 shows the first response byte as an
    * error number.
    */
   private boolean handleResponse(NetRequest request) throws Exception {
      switch(request.resultCode) {
      case 1:
         showMessage(GameMIDlet.highScores[9]);
         return true;
      case 2:
         showMessage(GameMIDlet.highScores[10]);
         this.tryRegister();
         return true;
      case 3:
         GameMIDlet.accountKey = GameMIDlet.readStreamString(request.response).toUpperCase();
         // The offered key is kept; a result of 2 starts registration with a new key, and any
         // other answer returns false so the loop retries with the offered key.
         if (showQuestion((String.valueOf(GameMIDlet.highScores[11]) + " " + GameMIDlet.accountKey).toCharArray()) == 2) {
            this.tryRegister();
            return true;
         }
         break;
      case 4:
         GameMIDlet.userName = GameMIDlet.readStreamString(request.response).toUpperCase();
         GameMIDlet.saveUserData();
         showMessage((String.valueOf(GameMIDlet.highScores[13]) + " " + GameMIDlet.userName).toCharArray());
         return true;
      case 5:
         showMessage(GameMIDlet.highScores[12]);
         GameMIDlet.accountKey = "";
         return true;
      case 6:
         if (showQuestion((String.valueOf((byte)request.response.read()) + ": " + String.valueOf(GameMIDlet.highScores[7]) + ". " + String.valueOf(GameMIDlet.highScores[14])).toCharArray()) == 2) {
            return true;
         }
         break;
      default:
         if (showQuestion((String.valueOf(GameMIDlet.highScores[7]) + ". " + String.valueOf(GameMIDlet.highScores[14])).toCharArray()) == 2) {
            return true;
         }
      }

      return false;
   }

   /**
    * Stops the game loop, sets GameMIDlet.state to 1 and asks the platform to open
    * GameMIDlet.gwUrl with a dat parameter. The parameter packs the first three decimal digits of
    * zedId as a short, the rest of zedId as hex bytes, then the bytes 86 and 1 and the int 1001,
    * encrypted by GameMIDlet.encryptBytes and hex-encoded.
    */
   public static void openPlatformLink() throws Exception {
      running = false;
      GameMIDlet.state = 1;

      int prefix = Integer.parseInt(GameMIDlet.zedId.substring(0, 3));
      byte[] idBytes = hexToBytes(GameMIDlet.zedId.substring(3));
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(buffer)).writeShort(prefix);
      out.write(idBytes);
      out.write(86);
      out.write(1);
      out.writeInt(1001);
      String payload = GameMIDlet.toHex(GameMIDlet.encryptBytes(buffer.toByteArray()), false);
      ((MIDlet)GameMIDlet.instance).platformRequest(GameMIDlet.gwUrl + "?dat=" + payload);
   }

   /**
    * Turns each pair of hex characters into one byte, so "0aff" gives {10, -1}; an odd last
    * character is ignored, and a non-hex pair throws NumberFormatException.
    */
   private static byte[] hexToBytes(String hex) {
      byte[] bytes = new byte[hex.length() / 2];

      for(int index = 0; index < bytes.length; ++index) {
         int offset = index * 2;
         bytes[index] = (byte)Integer.parseInt(hex.substring(offset, offset + 2), 16);
      }

      return bytes;
   }

   /**
    * One row of a record table: the rank shown (1-based, or the player's real rank for a trailing
    * own entry), a three-character code, a name and a time.
    */
   public static class RecordEntry {
      public int index;
      public String code;
      public String name;
      public long time;
   }
}
