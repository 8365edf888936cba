/*
 * Player control bar that draws a fixed background image with a gray gradient behind it and
 * highlights buttons on key presses. It also shows one of three overlays: a plain knob, text with
 * a buffering bar, or elapsed and total time. handleKey forwards left, right and select presses to
 * the owning PlayerForm and records which button to highlight. The host's tick calls then clear
 * that highlight once 300 ms have passed. The package-level setters set the data that paint reads.
 * setOverlayText and setDuration pick the overlay mode, and a negative setProgress returns the bar
 * to the plain knob.
 */
package com.lanberio.ui;

import com.lanberio.ui.controls.BaseControl;
import com.lanberio.ui.controls.ControlContainer;
import com.lanberio.ui.controls.ProgressBar;
import com.lanberio.util.Logger;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Player options bar control.
 */
public final class PlayerBar extends BaseControl {

    /** Button, progress, volume images. */
    private static Image knobImage, lightGreen, lightRed, lightYellow, pauseIcon, pauseActive, playActive,
    playerBackground, bufferingBar, skipBackActive, skipForwardActive,
    volumeDownActive, volumeUpActive;

    static {
        // The images are loaded once for all instances. On any failure the error is only logged,
        // and the image fields that were not yet loaded stay null.
        try {
            knobImage = Image.createImage("/player/knob.png");
            lightGreen = Image.createImage("/player/light_green.png");
            lightRed = Image.createImage("/player/light_red.png");
            lightYellow = Image.createImage("/player/light_yellow.png");
            pauseIcon = Image.createImage("/player/pause.png");
            pauseActive = Image.createImage("/player/pause_active.png");
            playActive = Image.createImage("/player/play_active.png");
            playerBackground = Image.createImage("/player/player.png");
            bufferingBar = Image.createImage("/player/progressbar_buffering.png");
            skipBackActive = Image.createImage("/player/skipback_active.png");
            skipForwardActive = Image.createImage("/player/skipforward_active.png");
            volumeDownActive = Image.createImage("/player/volumedown_active.png");
            volumeUpActive = Image.createImage("/player/volumeup_active.png");
        } catch (Exception e) {
            Logger.error("Jog2:block: failed to load images, ex=" + e);
        }
    }

    /** Background gradient stops: y offset and gray level at each stop. */
    private static final int[][] gradientStops = {
        {  0, 0xFF },
        {  9, 0xF6 },
        { 10, 0xEE },
        { 38, 0xE8 },
        { 39, 0xE7 },
        { 49, 0xE0 },
        { 50, 0xD7 },
        { 56, 0xD9 },
        { 57, 0xDE },
        { 58, 0xE4 },
        { 59, 0xDA },
    };

    /** Number of levels in background gradient. */
    private static final int gradientCount = gradientStops.length;

    /** Form notified of player key actions. */
    private PlayerForm callback = null;

    /** If media is paused. Pause button depends on this. */
    private boolean paused = false;


    /** Time of the last handled key press. */
    private long lastKeyTime = 0;
    /**
     * Set by select presses and read by drawPlayPause; tick resets it to STATE_NORMAL.
     */
    private int pressState = 0;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_PAUSE = 1;
    private static final int STATE_PLAY = 2;

    /** Currently highlighted action button. */
    private int pendingAction = 0;

    private static final int ACTION_NONE = 0;
    private static final int ACTION_PAUSE = 1;
    private static final int ACTION_VOL_UP = 2;
    private static final int ACTION_VOL_DOWN = 3;
    private static final int ACTION_SKIP_FORWARD = 4;
    private static final int ACTION_SKIP_BACKWARD = 5;

    /** Current overlay to display. */
    private int mode = 0;

    private static final int MODE_NONE = 0;
    private static final int MODE_TEXT = 1;
    private static final int MODE_TIME = 2;

    /**
     * progress is a percentage in text mode and a time in the same unit as duration in time mode;
     * bitrate picks the signal light.
     */
    private int progress = 0;
    private String overlayText = null;
    private int duration = 0;
    private int bitrate = 0;

    /** Progress label font: small plain system font. */
    private Font font;

    public PlayerBar(PlayerForm cb, ControlContainer parent, int x, int y) {
        // Places the control so its bottom edge sits at y. For example, y = 200 with a
        // 60-pixel-high background gives a top of 140.
        super(parent, x, y - playerBackground.getHeight(), playerBackground.getWidth(), playerBackground.getHeight());
        
        callback = cb;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final void setPaused(boolean isPaused) {
        if (paused == isPaused) { return; }
        paused = isPaused;
        repaintControl();
    }

    public final void paint(Graphics g) {
        //background gradient
        drawGradient(g);

        //background image
        g.drawImage(playerBackground, posX, posY, Graphics.TOP | Graphics.LEFT);

        drawPlayPause(g);

        drawSkipButtons(g);

        drawOverlay(g);

        drawBitrate(g);
    }

    public final boolean handleKey(int keyCode) {
        int gameAction = host.getGameAction(keyCode);
        // The highlight is cleared on every key, so only the latest press is shown.
        pendingAction = ACTION_NONE;

        if (gameAction == Canvas.LEFT || KeyMapper.keyToAction(keyCode) == 3) {
            callback.onJogPrev();
            pendingAction = ACTION_SKIP_BACKWARD;
        } else if (gameAction == Canvas.RIGHT || KeyMapper.keyToAction(keyCode) == 4) {
            callback.onJogNext();
            pendingAction = ACTION_SKIP_FORWARD;
        } else {
            // Select only toggles the play state the bar last saw through setPaused; the paused
            // flag itself is not changed here.
            if (this.isSelectKey(keyCode) || KeyMapper.keyToAction(keyCode) == 2) {
                if (paused) {
                    pressState = STATE_PLAY;
                    // When paused, select calls onJogPlay and shows the play highlight;
                    // otherwise it pauses and shows the pause highlight.
                    callback.onJogPlay();
                } else {
                    pressState = STATE_PAUSE;
                    callback.onJogPause();
                }
                pendingAction = ACTION_PAUSE;
            } else if (gameAction == Canvas.UP) {
                pendingAction = ACTION_VOL_UP;
            } else if (gameAction == Canvas.DOWN) {
                pendingAction = ACTION_VOL_DOWN;
            }
        }

        // Only keys that set a highlight restart the 300 ms timer that tick checks.
        if (pendingAction != ACTION_NONE) {
            lastKeyTime = System.currentTimeMillis();//update
        }

        // Always reports the key as not consumed.
        return false;
    }

    public final void tick(long millis) {
        // Returns quickly when nothing is highlighted, so idle ticks never repaint.
        if (pressState == STATE_NORMAL && pendingAction == ACTION_NONE) {
            return;
        }

        //keep highlighted buttons shown for at least 300 ms
        if ( (millis - lastKeyTime) > 300 ) {
            // For example, a key at 1000 ms stays highlighted through a tick at 1250 and is
            // cleared by a tick at 1301.
            pressState = STATE_NORMAL;
            lastKeyTime = 0;
            pendingAction = ACTION_NONE;
            repaintControl();
        }
    }

    /** Draws either play or pause button, depending on the paused status and current key event. */
    private void drawPlayPause(Graphics g) {
        Image icon;

        // A pending press highlight takes priority over the paused state.
        if (this.pressState != STATE_NORMAL) {
            if (this.pressState == STATE_PAUSE) {
                icon = pauseActive;
            } else {
                icon = playActive;
            }
        } else if ( !paused ) {
            icon = pauseIcon;
        } else {
            // When paused and no press is pending, no icon is drawn over the background image.
            return;
        }
        g.drawImage(icon, posX + 26, posY + 21, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws active skip back/forward and volume icons depending on the current key event. */
    private void drawSkipButtons(Graphics g) {
        Image icon;
        int offsetX, offsetY;

        // Only skip and volume actions have an icon here; ACTION_PAUSE and ACTION_NONE fall to
        // default and draw nothing.
        switch (pendingAction) {
        case ACTION_SKIP_FORWARD:
            icon = skipForwardActive;
            offsetX = 48;
            offsetY = 21;
            break;
        case ACTION_SKIP_BACKWARD:
            icon = skipBackActive;
            offsetX = 12;
            offsetY = 21;
            break;
        case ACTION_VOL_UP:
            icon = volumeUpActive;
            offsetX = 12;
            offsetY = 6;
            break;
        case ACTION_VOL_DOWN:
            icon = volumeDownActive;
            offsetX = 12;
            offsetY = 39;
            break;
        default:
            return;
        }

        g.drawImage(icon, posX + offsetX, posY + offsetY, Graphics.TOP | Graphics.LEFT);
    }


    final void setProgress(int percent) {
        this.progress = percent;

        // Only a negative value changes the mode, back to the plain knob; other values keep the
        // current overlay.
        if (progress < 0) {
                mode = MODE_NONE;
        }
    }

    final void setOverlayText(String overlay) {
        mode = MODE_TEXT;
        overlayText = overlay;
    }    

    final void setDuration(int durationMillis) {
        mode = MODE_TIME;
        duration = durationMillis;
    }

    private void drawOverlay(Graphics g) {
        g.setFont(font);

        // Any mode value not listed draws no overlay.
        switch (mode) {
        case MODE_NONE:
            //draw knob @ left pos x+73, y+20
            g.drawImage(knobImage, posX + 73, posY + 20, Graphics.TOP | Graphics.HCENTER);
            return;
            
        case MODE_TEXT:
            drawTextProgress(g);
            return;

        case MODE_TIME:
            drawTimeProgress(g);
            return;
        }
    }

    /** Draws progress bar and static text of description. */
    private void drawTextProgress(Graphics g) {

        g.setColor(0x000000);
        g.drawString(overlayText, posX + 73, posY + 20 - 2, Graphics.BASELINE | Graphics.LEFT);

        //clip current progress
        int width = 0;
        if (progress > 0) {
            // The bar is revealed in proportion to the percentage. For example, a 60-pixel bar at
            // 50 percent shows 30 pixels.
            width = bufferingBar.getWidth() * progress / 100;
        }

        if (width > 0) {
            // Saves the caller's clip so that narrowing it to the filled part does not affect
            // later drawing.
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();

            g.setClip(posX + 73, posY + 20, width, bufferingBar.getHeight());
            g.drawImage(bufferingBar, posX + 73, posY + 20, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }

        g.drawImage(knobImage, posX + 73, posY + 20, Graphics.TOP | Graphics.HCENTER);
    }

    /** Draws elapsed and total time with the knob at the current position. */
    private void drawTimeProgress(Graphics g) {

        String time = ProgressBar.formatTime(progress);
        String length = ProgressBar.formatTime(duration);

        g.setColor(0x000000);
        g.drawString(time, posX + 73, posY + 20 - 2, Graphics.BASELINE | Graphics.LEFT);
        g.drawString(length, posX + 73 + bufferingBar.getWidth(), posY + 20 - 2, Graphics.BASELINE | Graphics.RIGHT);

        //default progress pos
        int pos = posX + 73;

        //advance progress
        if (progress > 0 && duration > 0) {
            // The knob moves in proportion to elapsed time and stops at the bar's end once
            // progress passes duration. For example, a 60-pixel bar with progress 30000 and
            // duration 120000 moves it 15 pixels.
            if (progress <= duration) {
                pos += (bufferingBar.getWidth() * progress / duration);
            } else {
                pos += bufferingBar.getWidth();
            }
        }

        g.drawImage(bufferingBar, posX + 73, posY + 20, Graphics.TOP | Graphics.LEFT);
        g.drawImage(knobImage, pos, posY + 20, Graphics.TOP | Graphics.HCENTER);
    }

    final void setBitrate(int kbps) {
        this.bitrate = kbps;
    }

    private void drawBitrate(Graphics g) {

        if (bitrate <= 0) { return; }

        //left cell
        Image cell ;
        // The light is red up to 32000, yellow below 56000 and green otherwise. For example, 48000
        // gives yellow and the label "48 k".
        if (bitrate <= 32000) {
            cell = lightRed;
        } else if (bitrate < 56000) {
            cell = lightYellow;
        } else {
            cell = lightGreen;
        }
        g.drawImage(cell, posX + 103, posY + 43, Graphics.TOP | Graphics.LEFT);

        //right text
        g.drawString("" + (bitrate / 1000) + " k", posX + 103 + cell.getWidth() + 2, posY + 43 + cell.getHeight(), Graphics.BASELINE | Graphics.LEFT);
    }

    /** Draws background gradient when the clip is wider than the player image. */
    private void drawGradient(Graphics g) {
        int boxWidth = g.getClipWidth();

        // The gradient fills only the strip outside a narrower background image; otherwise the
        // image covers it.
        if ( boxWidth > playerBackground.getWidth() ) {
            //use precomputed background gray values.
            for (int i = 1; i < gradientCount; ++i) {
                g.setGrayScale( gradientStops[i][1] );
                // Each band runs from one row below the previous stop to the current stop, and one
                // row longer. Stop 1 fills rows 1 to 10 with gray 0xF6, and stop 2 then repaints
                // row 10 onward.
                g.fillRect( 0, posY + gradientStops[i - 1][0] + 1, boxWidth, gradientStops[i][0] - gradientStops[i - 1][0] + 1 );
            }
        }
    }
}
