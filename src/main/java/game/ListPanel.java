/*
 * A blocking, full-screen text panel. The static entry points run, runForText and runWithThread
 * each put a new ListPanel in owner.hud. run and runForText then block in loop, which calls update
 * in 20 ms steps (tick, then handleInput, then onKey) and repaints until running is cleared. Most
 * layout and behaviour fields are static, so each new panel overwrites them and only one panel can
 * be in use at a time. paintRecords is separate: it draws the records table for the current tab
 * from GameCanvas state.
 */
package game;

import javax.microedition.lcdui.Graphics;

import zm.GameMIDlet;

public final class ListPanel {
  public static Font3 font;

  /**
   * Chooses how onKey and loop end the panel. 0 closes on confirm, and on cancel only when flags
   * has bit 4. 1 sets result to 1 or 2. 2 closes after the first update. 3 closes on confirm. 4
   * closes 4 s after construction.
   */
  public static int mode = 0;
  public static boolean running;
  public static int lineHeight = '\023';
  /**
   * Only mode 1 in onKey writes this; run returns it without resetting it.
   */
  public static int result = 0;
  public static char[] text = "".toCharArray();
  public static char[] title = "".toCharArray();

  /**
   * Selects the row of GameCanvas.records and playerRanks, and the header langText[102 + tab],
   * used by paintRecords.
   */
  public static int tab = 0;

  public GameCanvas owner;
  /**
   * Wrapped rows of text from font.wrap. Their count sets the scroll range and the scrollbar thumb
   * size.
   */
  public short[][] lines;
  public int visibleRows = 0;

  public static long lastTick = 0L;

  public int width = 0;
  public int height = 0;
  public int x = 0;
  public int y = 0;
  public static int textX = 0;
  public static int textY = 0;
  public static int textWidth = 0;
  public static int textHeight = 0;
  public int barX = 0;
  public int barY = 0;
  public int barWidth = 0;
  public int barHeight = 0;
  public boolean scrollable = false;
  public static int flags;
  /**
   * Scroll offset in pixels, kept between 0 and (lines.length - visibleRows) * (font.height +
   * font.spacing).
   */
  public int scrollPos = 0;
  public static int type = 0;
  /**
   * Advanced by 3 every 50 ms in tick and wrapped to 0..175.
   */
  public static int scrollOffset = 0;
  /**
   * Top edge used by every type except 0, 2, 3, 5 and 6.
   */
  public static int baseY = 0;

  /**
   * Works out the panel and text rectangles from type. For type 0, x is -1 and y is 18, so textX =
   * 6, textY = 22, textWidth = 178 - 22 = 156 and textHeight = 172 - 8 = 164.
   */
  private ListPanel(char[] text, char[] title, Font3 font, int type, int mode, GameCanvas owner, int flags) {
    this.flags = flags;


    this.text = text;
    this.title = title;
    this.font = font;
    this.type = type;
    this.mode = mode;
    this.owner = owner;
    scrollPos = 0;
    width = 178;
    x = -1;


    if (type == 0 || type == 2 || type == 5 || type == 6) {
      height = 172;
      y = 18;
      textX = x + 5 + 2;
      textY = y + 2 + 2;
      textWidth = width - 10 - 4 - 8;
    } else if (type == 3) {
      // textWidth here is the value left over from the previous panel; the wrap after this branch
      // redoes it with the proper width.
      lines = font.wrap(text, textWidth);
      height = 220;
      y = 0;
      textX = 0;
      textY = 0;
      textWidth = 176;
    } else {
      height = 52;
      y = baseY;
      textX = x + 2;
      textY = y + 0;
      textWidth = width - 9 - 2;
    }


    textHeight = height - 4 - 4;


    // For type 2 with a title, the text area is moved 9 px down and made 9 px shorter.
    if (title != null && type == 2) {
      textY += 9;
      textHeight -= 9;
    }
    lines = font.wrap(text, textWidth);

    // The wrapped block is n rows times (height + spacing), minus one spacing because there is no
    // gap after the last row. If it is too tall, a 4 px bar is reserved and the text is wrapped
    // again, since the narrower width can add rows.
    if (lines.length * (font.height + font.spacing) - font.spacing > textHeight) {
      scrollable = true;
      barWidth = 4;
      textWidth -= barWidth;

      lines = font.wrap(text, textWidth);
      barX = 170;
      barHeight = textHeight;
      barY = textY + (height + 2 + 2 >> 1) - (barHeight >> 1);
    }


    if (mode == 0 && scrollable) {
      RaceEngine.stopped = false;
    }
    // The number of whole rows that fit. With textHeight 164 and a row pitch of 12, this is 13
    // rows.
    visibleRows = textHeight / (font.height + font.spacing);
    if (scrollable) {
      // Centres the visible rows in the text area. In the example above, 82 - (13 * 12 >> 1) = 4,
      // plus one spacing.
      textY += (textHeight >> 1) - (visibleRows * (font.height + font.spacing) >> 1) + font.spacing;
    }


    if (mode == 4) {
      // The start time for mode 4, which loop closes after 4000 ms.
      RaceScreen.panelOpenTime = System.currentTimeMillis();
    }
  }

  /**
   * Draws the background and title, then the text clipped to its area, then the scrollbar if there
   * is one.
   */
  public final void paint(Graphics g) {
    g.setClip(0, 0, 176, 220);
    RaceScreen.drawBackground(g);

    if (title != null) {
      RaceScreen.font.drawTextBox(g, title, 0, 0, 176, 18, Graphics.VCENTER | Graphics.HCENTER);
    }
    g.setClip(textX, textY, textWidth + 5, textHeight);

    if (scrollable) {
      // scrollPos is split into a first row index and a pixel shift. With a pitch of 12 and
      // scrollPos 30, drawing starts at row 2 and is shifted up 6 px. visibleRows + 1 rows are
      // drawn so the partly shown bottom row is filled.
      font.drawLines(g, text, lines, textX, textY - scrollPos % (font.height + font.spacing), textWidth, Graphics.HCENTER, scrollPos / (font.height + font.spacing), visibleRows + 1);
    } else {
      font.drawTextBox(g, text, textX, textY, textWidth, textHeight, Graphics.VCENTER | Graphics.HCENTER);
    }
    g.setClip(0, 0, 176, 220);

    if (scrollable) {
      int sbVisibleH = barHeight - 2;

      g.setColor(-1);
      g.drawRect(barX - 1 - 1, barY, 5, sbVisibleH - 1);

      g.setColor(-16777216);
      // The thumb height is the visible share of the total text height. A scrollable panel always
      // has more rows than visibleRows, so neither divisor here or below is zero.
      int thumbH = (sbVisibleH - 4) * textHeight / (lines.length * (font.height + font.spacing));


      g.setColor(-1);
      // The thumb moves down its free track in proportion to scrollPos. It sits at barY + 3 when
      // scrollPos is 0 and at the bottom at the maximum scroll.
      g.fillRect(barX, barY + 1 + (sbVisibleH - 4 - thumbH) * scrollPos / ((lines.length - visibleRows) * (font.height + font.spacing)) + 2, 2, thumbH);
    }

    RaceScreen.drawTabs(g, flags); }

  /**
   * Draws the text-entry panel: the prompt in the top half, and an input box holding the current
   * charMap buffer centred at three quarters of the height.
   */
  public final void paintTitle(Graphics g) {
    g.setClip(0, 0, 176, 220);


    if (RaceScreen.background != null) {
      g.drawImage(RaceScreen.background, 0, 52, Graphics.TOP | Graphics.LEFT);
    }

    if (title != null) {
      RaceScreen.boldFont.drawTextBox(g, title, 0, 0, 176, 15, Graphics.VCENTER | Graphics.HCENTER);
    }
    g.setClip(0, 0, 176, 220);


    g.setColor(-16777216);
    g.drawRect(x, y, width - 1, height);

    g.setColor(-1);
    // For height 52, the box centre is at y + 26 + 13 = y + 39, and half of lineHeight is
    // subtracted to get its top.
    g.drawRect(x + 4, y + (height >> 1) + (height >> 2) - (lineHeight >> 1), width - 9, lineHeight);
    font.drawTextBox(g, GameMIDlet.charMap.buffer.toString().toCharArray(), x + 4, y + (height >> 1) + (height >> 2) - (lineHeight >> 1), width - 9, lineHeight, Graphics.VCENTER | Graphics.HCENTER);
    font.drawTextBox(g, text, x, y, width, height >> 1, Graphics.VCENTER | Graphics.HCENTER);

    RaceScreen.drawTabs(g, flags); }

  /**
   * Draws the records of the current tab in 28 px rows, scrolled by GameCanvas.lineOffset and
   * clipped to a 130 px list area that starts at y 57.
   */
  public static void paintRecords(Graphics g) {
    g.setClip(0, 0, 176, 220);


    RaceScreen.drawBackground(g);

    int rowH = 28;
    int scroll = GameCanvas.lineOffset;

    g.setClip(0, 0, 176, 220);


    // With lineOffset 60, firstRow is 2 and offset is 4.
    int firstRow = GameCanvas.lineOffset / rowH;


    int offset = GameCanvas.lineOffset % rowH;
    // Both branches give the record count for any firstRow of 0 or more. After the decrement and
    // the clamp below, lastRow is the last record index.
    int lastRow = firstRow + GameCanvas.records[tab].length - 1 < GameCanvas.records[tab].length ? firstRow + GameCanvas.records[tab].length : GameCanvas.records[tab].length;

    lastRow--;
    if (offset != 0) {
      lastRow++;
      if (lastRow >= GameCanvas.records[tab].length) {
        lastRow = GameCanvas.records[tab].length - 1;
      }
    }


    int y = 0 + rowH - rowH;
    int listTop = 57;


    g.setClip(-1, listTop, 178, 130);
    g.setColor(-1);
    // Separators and the highlight are drawn for every row from 0. Rows outside the list area are
    // hidden by the clip.
    for (int lineRow = 0; lineRow <= lastRow; lineRow++) {
      if (GameCanvas.playerRanks[tab] == GameCanvas.records[tab][lineRow].index) {
        g.setColor(-6484985);
        g.fillRect(0, listTop + y - scroll + 2, 176, rowH - 2);
        g.setColor(-1);
      }

      g.drawLine(0, listTop + y - scroll, 176, listTop + y - scroll);
      y += rowH;
    }


    g.setColor(-1);
    g.drawLine(30, 55, 30, 187);

    int yPos = firstRow * rowH;
    for (int i = firstRow; i <= lastRow; i++) {
      g.setClip(-1, listTop, 178, 130);

      // time is in milliseconds. For 83500, minutes is 1 and seconds is 23.
      int minutes = (int) (GameCanvas.records[tab][i].time / 1000L / 60L);
      int seconds = (int) (GameCanvas.records[tab][i].time / 1000L % 60L);
      int msec = (int) (GameCanvas.records[tab][i].time % 100L);
      String minutesStr = RaceEngine.twoDigits(minutes);
      String secondsStr = RaceEngine.twoDigits(seconds);
      RaceEngine.twoDigits(msec);
      // Tab 0 shows the raw time value; other tabs show minutes:seconds.
      String timeStr = tab != 0 ? minutesStr + ":" + secondsStr : String.valueOf(GameCanvas.records[tab][i].time);

      // Each row is split into 14 px halves: index and name on top, code and time below.
      RaceScreen.font.drawTextBox(g, timeStr.toCharArray(), 30 + -1, (listTop + 14) + yPos - scroll, 178 - 30 - 6, rowH / 2, Graphics.VCENTER | Graphics.RIGHT);
      RaceScreen.font.drawTextBox(g, String.valueOf(GameCanvas.records[tab][i].index).toCharArray(), 0, listTop + yPos - scroll, 30 - 1, rowH - 14, Graphics.VCENTER | Graphics.HCENTER);
      RaceScreen.font.drawTextBox(g, GameCanvas.records[tab][i].name.toCharArray(), 30 + -1, listTop + yPos - scroll, 178 - 30 - 6, rowH - 14, Graphics.VCENTER | Graphics.RIGHT);
      RaceScreen.font.drawTextBox(g, GameCanvas.records[tab][i].code.toCharArray(), 0, (listTop + 14) + yPos - scroll, 30 - 1, rowH - 14, Graphics.VCENTER | Graphics.HCENTER);
      yPos += rowH;
    }


    g.setColor(-1);
    g.setClip(0, listTop, 176, 131);

    // Each setClip and drawImage pair offsets the sprite sheet so that only one small region falls
    // inside the clip.
    g.setClip(84, 48, 9, 6);
    g.drawImage(RaceScreen.sprites, 84, 39, 0);

    g.setClip(84, 191, 9, 6);
    g.drawImage(RaceScreen.sprites, 84, 177, 0);



    g.setClip(3 + 1, 5, 6, 9);
    g.drawImage(RaceScreen.sprites, 3 + 1, 5, 0);

    g.setClip(166, 5, 6, 9);
    g.drawImage(RaceScreen.sprites, 161, 5, 0);


    g.setClip(0, 0, 176, 220);

    RaceScreen.font.drawTextBox(g, GameMIDlet.langText[102 + tab], 0, 0, 176, 18, Graphics.VCENTER | Graphics.HCENTER);

    g.setColor(-1);
    // listTop - 58 is -1, so this border matches the list clip rectangle.
    g.drawRect(listTop - 58, 57, 178, 130);
  }

  /**
   * Blocks until the panel closes, then clears hud and returns result. The charMap is reset before
   * the loop starts.
   */
  public static int run(char[] text, char[] title, Font3 font, int type, int mode, GameCanvas owner, int flags) {
    owner.hud = new ListPanel(text, title, font, type, mode, owner, flags);
    RaceEngine.state = 3;
    GameMIDlet.charMap.reset();
    RaceEngine.running = true;
    owner.hud.loop();
    owner.hud = null;
    System.gc();
    RaceEngine.stopped = true;
    return result;
  }

  /**
   * Shows a type 2 panel, repaints it once, and blocks until thread ends. No loop runs, so keys
   * are not handled. flags is set to 5 by the constructor and cleared afterwards, so drawTabs
   * receives 0.
   */
  public static void runWithThread(char[] text, Font3 font, Thread thread, GameCanvas owner) throws Exception {
    owner.hud = new ListPanel(text, null, font, 2, 0, owner, 4 | 1);
    flags = 0;
    GameMIDlet.gameCanvas.repaint();
    GameMIDlet.gameCanvas.serviceRepaints();
    thread.join();
    owner.hud = null;
    RaceEngine.stopped = true;
    System.gc();
  }

  /**
   * keyAction 0 is a press: it records the key and passes it to onKey. 1 is a release: it only
   * clears the key state. Any other value returns without change. A handled event is marked with
   * -100, which neither case matches.
   */
  private void handleInput() {
    char slot = RaceEngine.keyInput.nextKey();
    switch (RaceEngine.keyInput.keyAction) {
      case 0:
        RaceEngine.setKeyState(true, slot);
        onKey(slot);
        break;
      case 1:
        RaceEngine.setKeyState(false, slot);
        break;
      default:
        return;
    }
    RaceEngine.keyInput.keyAction = -100;
  }

  /**
   * Held keys repeat. Each loop pass sends at most one held key to onKey, checked in the bit order
   * 1, 8, 4, 2. Holding bit 1 or 4 keeps scrolling by 5 px per pass.
   */
  private void checkKeys() {
    if ((RaceEngine.keyState & 1) == 1) {
      onKey('\005');
    } else if ((RaceEngine.keyState & 8) == 8) {
      onKey('\003');
    } else if ((RaceEngine.keyState & 4) == 4) {
      onKey('\006');
    } else if ((RaceEngine.keyState & 2) == 2) {
      onKey('\004');
    }
  }

  /**
   * Turns on character capture with an emptied buffer and blocks until confirm. It then turns
   * capture off and returns what was typed.
   */
  public static String runForText(char[] text, Font3 font, GameCanvas owner, int flags) {
    owner.hud = new ListPanel(text, null, font, 5, 3, owner, flags);
    GameMIDlet.charMap.setCapture(true);
    if (GameMIDlet.charMap.buffer.length() > 0) {
      GameMIDlet.charMap.buffer.delete(0, GameMIDlet.charMap.buffer.length());
    }
    owner.hud.loop();
    GameMIDlet.charMap.setCapture(false);
    owner.hud = null;
    System.gc();
    return GameMIDlet.charMap.buffer.toString();
  }

  /**
   * '\000', '\002' and '5' confirm. '\001' cancels. '\005' or '2' scrolls up, and '\006' or '8'
   * scrolls down, by 5 px clamped to the scroll range.
   */
  private void onKey(char key) {
    switch (key) {
      case '\000':
      case '\002':
      case '5':
        switch (mode) {
          case 0:
            running = false;
            return;

          case 1:
            result = 1;
            running = false;
            GameMIDlet.charMap.reset();
            break;

          case 3:
            running = false;
            return;
        }
        return;

      case '\001':
        switch (mode) {
          case 0:
            // In mode 0, cancel closes the panel only when flags has bit 4.
            if ((flags & 0x4) != 4)
              return;
            break;

          case 1:
            result = 2;
            break;

          default:
            return;
        }
        running = false;
        break;

      case '\005':
      case '2':
        if (scrollable) {
          scrollPos -= 5;
          if (scrollPos < 0) {
            scrollPos = 0;
          }
        }
        break;

      case '\006':
      case '8':
        if (scrollable) {
          scrollPos += 5;
          if (scrollPos >= (lines.length - visibleRows) * (font.height + font.spacing)) {
            scrollPos = (lines.length - visibleRows) * (font.height + font.spacing);
          }
        }
        break;
    }
  }

  /**
   * Rate-limited: it advances at most once per 50 ms, however often update runs.
   */
  private static void tick() {
    if (System.currentTimeMillis() - lastTick > 50L) {
      lastTick = System.currentTimeMillis();
      scrollOffset = (scrollOffset + 3) % 176;
    }
  }

  /**
   * One 20 ms simulation step. Because mode 2 stops on its first step, that panel is shown for a
   * single pass.
   */
  private void update() {
    tick();
    handleInput();
    switch (mode) {
      case 2:
        running = false;
        break;
    }
  }

  /**
   * Fixed-step loop. simTime moves in 20 ms updates until it reaches the wall clock minus
   * skippedTime. Then one frame is repainted, held keys are checked and the thread sleeps 50 ms.
   */
  private void loop() {
    running = true;
    long startTime = System.currentTimeMillis();
    long skippedTime = 0L;
    long simTime = startTime;
    while (running) {
      long currentTime = System.currentTimeMillis() - skippedTime;
      // after a stall of more than 3 s, drop the excess instead of catching up
      if (currentTime - simTime > 3000L) {
        // If the loop is 5000 ms behind, 2000 ms is added to skippedTime and the gap becomes 3000
        // ms, which is 150 updates.
        skippedTime += currentTime - simTime - 3000L;
        currentTime -= currentTime - simTime - 3000L;
      }
      while (simTime < currentTime && running) {
        simTime += 20L;
        update();
      }
      owner.repaint();
      owner.serviceRepaints();
      if (mode == 4 && System.currentTimeMillis() - RaceScreen.panelOpenTime > 4000L) {
        running = false;
      }
      checkKeys();
      try {
        Thread.sleep(50L);
      } catch (InterruptedException interruptedexception) {}
    }
  }
}
