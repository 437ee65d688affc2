/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only drawImage,
 * whose horizontal flip (manipulation 8192) is MIDP 2.0's drawRegion with TRANS_MIRROR.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // Other flips and rotations are ignored here, unlike Nokia's DirectGraphics.
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            graphics.drawImage(image, x, y, anchor);
        }
    }
}
