/*
 * Full-screen canvas that draws a centered splash before the game, then sends painting, visibility
 * changes and key input to GameEngine once gameRunning is set. Raw key codes pass through mapKey,
 * which turns the soft, clear and pound keys into fixed negative codes. Before the game runs, the
 * clear key is the only input that does anything: it quits the MIDlet.
 */
package unnamed;

import com.melrotia.batman.BMIDlet;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
    public static int splashMillis = 2500;
    public final short screenWidth;
    public final short screenHeight;
    public BMIDlet midlet;
    public boolean gameRunning;
    public Image splashImage;
    /**
     * These offsets are added to the splash position; they are zero unless set elsewhere.
     */
    public static int offsetY=0;
    public static int offsetX=0;
    public static int keySoftLeft=-6;
    public static int keySoftRight=-7;
    public static int keyClear=-8;
    public static int keyPound=35;
    
    public GameCanvas(BMIDlet midlet) {
        this.midlet = midlet;

        // The size is read once here, and paint centers the splash against these values.
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
        
    }

    public final void loadSplash() {
        try {
            // If the image is missing or unreadable, splashImage stays null, paint draws nothing
            // and loading carries on.
            this.splashImage = Image.createImage("/b.png");
        } catch(Exception e) { }

        repaint();
        // serviceRepaints blocks until paint has run, so the splash is visible before the caller
        // continues.
        serviceRepaints();
    }

    public final void hideNotify() {
        if(gameRunning) {
            GameEngine.goBack();
        }
    }

    public final void showNotify() {
        if(gameRunning) {
            GameEngine.resumeTimer();
        }
    }

    public final void paint(Graphics g) {
        if(gameRunning) {
            // Dropping the reference lets the splash image be collected once the game is painting.
            splashImage = null;
            GameEngine.paint(g);

            return;
        }

        if(splashImage != null) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // With a 176x208 screen and a 100x50 image at zero offsets, x = 88-50 = 38 and y =
            // 104-25 = 79; anchor 0 means top-left.
            g.drawImage(splashImage, offsetX + (screenWidth / 2 - splashImage.getWidth() / 2), offsetY + (screenHeight / 2 - splashImage.getHeight() / 2), 0);

            // The splash is painted only once, so later repaints before the game starts draw
            // nothing.
            splashImage = null;
        }
    }

    public final void keyPressed(int keyCode) {
        if(gameRunning) {
            GameEngine.onKeyPressed(mapKey(keyCode));
        } else if(isClearKey(mapKey(keyCode))) {
            midlet.quit();
        }
    }

    public final void keyReleased(int keyCode) {
        if(gameRunning) {
            keyCode = mapKey(keyCode);
            // Every release clears keyTime, whatever the current keyPhase is.
            GameEngine.keyTime = 0L;
            int state = GameEngine.keyPhase;

            // States 1, 3 and 5 become 2. State 4 resets to 0 and clears pressedKey. Every other
            // state is left unchanged.
            switch(state) {
                case 1:
                case 3:
                case 5:
                    GameEngine.keyPhase = 2;
                    return;
                case 2:
                case 4:
                default:
                    if(state == 4) {
                        GameEngine.keyPhase = 0;
                        GameEngine.pressedKey = 0;
                    }
            }
        }
    }

    // Its callers pass keys that mapKey has mapped, and mapKey turns keyClear into -897646381.
    public static final boolean isClearKey(int key) {
        if(key == -897646381) return true;

        return false;
    }

    // Soft keys, select and pound map to engine-specific codes; other keys map to their game action if any.
    private final int mapKey(int keyCode) {
        
        if(keyCode == GameCanvas.keySoftLeft) return -897646383;
        if(keyCode == GameCanvas.keySoftRight) return -897646382;
        if(keyCode == GameCanvas.keyClear) return -897646381;
        if(keyCode == GameCanvas.keyPound) return -897646380;
        // Code 0 returns here before getGameAction is called.
        if(keyCode == 0) return 0;

        int i;
        // Game action D gets the same code as the pound key.
        if((i = getGameAction(keyCode)) == Canvas.GAME_D) {
            return -897646380;
        } else {
            // Keys with no game action (getGameAction returns 0) pass through unchanged.
            return (i != 0) ? i : keyCode;
        }
    }
}
