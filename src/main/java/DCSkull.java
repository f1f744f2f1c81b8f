import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game entry point. Loads the fonts, sprites and resources step by step
 * while showing a progress bar, then hands updates, drawing and input
 * over to the current player.
 */
public class DCSkull extends GameMidlet {

  private Player player;

  private Player currentPlayer;

  private Player pendingPlayer;

  private boolean initialized;

  private boolean loading;

  private int loadSteps;

  private int loadStep;

  private int firstLoadPercent;

  private boolean resourcesLoaded;

  private ShadowFont regularText;
  private ShadowFont smallBoldText;
  private ShadowFont largeBoldText;

  /*
   * (non-Javadoc)
   * @see GameMidlet#update(int)
   */
  public final void update(int elapsed) {
    // The first call only arms loading and returns, so a frame with an empty bar is drawn before
    // the first step runs.
    if (!this.initialized) {
      if (!this.loading) {
        this.loadSteps = 6;
        this.loadStep = 0;
        this.loading = true;
        return;
      }
      // One loading step per call, so the progress bar is drawn in between.
      if (this.loadStep < this.loadSteps) {
        switch (this.loadStep) {
        case 0:
          ImageBank.loadPalettes();
          break;
        case 1:
          try {
            Font regular = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font smallBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
            Font largeBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            this.regularText = new ShadowFont(regular, 0xffffff, 0xffffffff);
            this.smallBoldText = new ShadowFont(smallBold, 0xffffff, 0x0);
            this.largeBoldText = new ShadowFont(largeBold, 0xffffff, 0x0);
            Widget.titleFont = this.largeBoldText;
            Widget.bodyFont = this.regularText;
            Widget.labelFont = this.smallBoldText;
          }
          catch (final Exception e) {
            // ignore
          }
          break;
        case 2:
          final short[][] leftArrowFrames = ImageBank.loadFrameSets(new int[]{
              458756,
              458758,
              458757
          });
          final short[][] rightArrowFrames = ImageBank.loadFrameSets(new int[]{
              458759,
              458761,
              458760
          });
          final SpriteAnimation leftAnim = new SpriteAnimation(leftArrowFrames, true);
          final SpriteAnimation rightAnim = new SpriteAnimation(rightArrowFrames, true);
          Widget.leftSprite = leftAnim;
          Widget.rightSprite = rightAnim;
          Widget.leftSize = 0;
          // Each frame is selected in turn so that its anchor can be read. The size ends up as the
          // largest anchor Y plus 2 across all frames.
          for (int i = 0; i < leftAnim.getSequenceCount(); ++i) {
            leftAnim.setSequence(i, -1);
            Widget.leftSize = Math.max(Widget.leftSize, leftAnim.getHeight()+2);
          }
          Widget.rightSize = 0;
          for (int i = 0; i < rightAnim.getSequenceCount(); ++i) {
            rightAnim.setSequence(i, -1);
            Widget.rightSize = Math.max(Widget.rightSize, rightAnim.getHeight()+2);
          }
          break;
        // The scene takes the fonts made in step 1, so this step must stay after it.
        case 3:
          final GameScene scene = new GameScene(this, this.largeBoldText,
              this.regularText, this.smallBoldText);
          this.player = new Player(393216, scene);
          break;
        case 4:
          loadResources();
          break;
        case 5:
          for (int i = 0; i < ImageBank.getEntryCount(); ++i) {
            ImageBank.loadNextEntry();
          }
          break;
        }
        // The step counter moves on even when a step failed, so loading always ends after
        // loadSteps calls.
        ++this.loadStep;
        return;
      }
      this.initialized = true;
      this.loading = false;
      // The loaded player is switched in at the start of the next update, not here.
      this.pendingPlayer = this.player;
      onLoaded();
      return;
    }

    if (this.pendingPlayer != this.currentPlayer) {
      this.currentPlayer = this.pendingPlayer;
    }

    if (this.currentPlayer != null) {
      this.currentPlayer.update(elapsed);
      // Once the first load's percent is -1 it stays -1. Otherwise it follows the player's load
      // percent (getLoadPercent) each update.
      if (this.firstLoadPercent != -1) {
        this.firstLoadPercent = this.currentPlayer.getLoadPercent();
      }
    }
  }

  private void loadResources() {
    // Repeat calls do nothing until the flag is cleared, as restart does.
    if (this.resourcesLoaded) {
      return;
    }
    final byte[] data = Engine.readResource(458772);
    int i = 0;
    // The data starts with a signed count byte, followed by 10 bytes per entry: a type byte, two
    // 4-byte ints and a palette byte. A count of 0, or a byte above 127, adds no entries.
    for (int n = data[i++]; n > 0; --n) {
      final byte type = data[i++];
      final int ix = Player.readInt(data, i); i += 4;
      final int imageId = Player.readInt(data, i); i += 4;
      final byte paletteId = data[i++];
      Image img = null;
      // An image id of -1 adds the entry with no image.
      if (imageId != -1) {
        img = Engine.getImage(imageId);
      }
      Engine.addEntry(type, ix, img, paletteId);
    }
    this.resourcesLoaded = true;
  }

  /*
   * (non-Javadoc)
   * @see GameMidlet#render(javax.microedition.lcdui.Graphics)
   */
  public final void render(final Graphics g) {
    if (this.loading) {
      // Loading fills the first half of the bar. For example, step 3 of 6 gives 25 percent.
      drawProgressBar(g, this.loadStep * 50 / this.loadSteps);
      return;
    }
    if (this.currentPlayer != null) {
      if (this.firstLoadPercent != -1) {
        // The player's first load fills the second half, from 50 percent upward.
        drawProgressBar(g, 50 + this.firstLoadPercent / 2);
        return;
      }
      final Player p = this.currentPlayer;
      if (p.active) {
        p.scene.paintProgress(g, p.getLoadPercent());
        return;
      }
      p.scene.paintScene(p.currentIndex, g);
      if (p.currentView != null) {
        p.scene.paintWithOverlay(p.currentIndex, g, p.currentView);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see GameMidlet#onEvent(int, int)
   */
  public final void onEvent(final int type, final int key) {
    if (this.loading) {
      return;
    }

    if (this.currentPlayer != null) {
      this.currentPlayer.onEvent(type, key);
    }
  }

  /*
   * (non-Javadoc)
   * @see GameMidlet#setState(int)
   */
  public final void setState(final int state) {
    // the host pauses (0) or ends (3) the MIDlet, or the trial ran out (5): the trial is kept
    if (state == 0 || state == 3 || state == 5) {
      Engine.getCountdown().save();
    }
    if (this.loading) {
      return;
    }

    if (this.currentPlayer != null) {
      // Only states 1 (the host resumed the MIDlet) and 5 (the trial ran out) are handled.
      switch (state) {
      case 1:
        this.currentPlayer.scene.requestReset();
        break;
      case 5:
        this.currentPlayer.scene.restartGame();
        showScreen(25);
        break;
      }
    }
  }

  /** Starts the player on the title screen. */
  private void onLoaded() {
    showScreen(19);
  }

  /** Has the player go to a screen. */
  public final void showScreen(final int screen) {
    this.player.show(screen);
  }

  /** Switches the text to the language of that number; the player builds its views again in it. */
  public final void setLanguage(final int language) {
    restart(language);
  }

  /**
   * Resets the player's controls, switches the text to the given language and
   * reloads the resources.
   */
  public final void restart(final int language) {
    if (this.initialized) {
      // Controls are cleared from the last index down to 0.
      for (int i = this.player.screenCount; --i >= 0;) {
        this.player.clearAt(i);
      }
      // An index already queued as next is kept. Otherwise the current index is remembered.
      if (this.player.nextIndex == -1) {
        this.player.nextIndex = this.player.currentIndex;
      }
      this.player.currentIndex = -1;
      this.player.currentView = null;
      this.player.active = false;
      Engine.sync();
    }
    Engine.setLanguage(language);
    this.resourcesLoaded = false;
    loadResources();
  }

  /** A key the host queued, handed to the player as a press once loading is done. */
  public final void queueInput(final int code) {
    if (this.initialized) {
      this.player.handleKey(code);
    }
  }

  /**
   * Draws a progress bar with the specified filling.
   *
   * @param g Graphics context.
   * @param percent Value between 0 and 100.
   */
  private static void drawProgressBar(final Graphics g, final int percent) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, 176, 204);
    // At 100 percent the fill is 84 pixels wide and sits inside the 87-pixel outline. At 50
    // percent it is 42 pixels.
    final int width = 84 * percent / 100;
    g.setColor(0x0);
    g.drawRect(44, 98, 87, 6);
    g.fillRect(46, 100, width, 3);
  }
}
