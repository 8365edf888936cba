/*
 * Shows one photo full screen with a tiled bottom bar of soft-key labels and arrows and a top
 * title strip, and steps through neighbouring photos by key or as a timed slideshow. Each step
 * calls requestImage, which keeps the outgoing photo as previousImage, shows the hourglass and
 * asks the browser for the new photo. receiveImage decodes the reply, stores the next and previous
 * id lists that drive later steps, and starts a slide. A worker thread started in showNotify ticks
 * every 100 ms: it animates that slide, slides the bar in and out, hides the bar after idle time
 * and advances the slideshow, until hideNotify sets hidden. Key handlers, paint code and the
 * worker share these fields, but only paintBody and showHourglass are synchronized.
 */
package com.lanberio.photo;

import com.lanberio.Navigator;
import com.lanberio.SystemUtils;
import com.lanberio.account.AccountSettings;
import com.lanberio.ui.MenuCommands;
import com.lanberio.util.Logger;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PhotoViewer extends PhotoForm implements CommandListener, ImageReceiver, Runnable {

    private PhotoBrowser listener;

    private Displayable returnDisplay;

    private Image currentImage;

    private Image previousImage = null;

    /**
     * Id of the photo wanted next; showNotify requests it again whenever it differs from
     * loadedIndex, and setReconnecting re-requests it.
     */
    private int requestedIndex = -1;

    private Image hourglassImage;

    private Image leftArrowImage;

    private Image rightArrowImage;

    private Image alphaTileImage;

    /**
     * 0 while the bar is shown or sliding in, 1 while it is hidden or sliding out.
     */
    private int phase;

    /**
     * -1 after stepping back and 1 after stepping forward, reset to 0 when a photo arrives; a
     * non-zero value blocks stepping the other way.
     */
    protected int direction = 0;

    /**
     * Position in nextIds or prevIds of the next id to request; receiveImage resets it to 0
     * because both arrays are replaced.
     */
    private int playIndex = 0;

    private int[] nextIds = null;

    private int[] prevIds = null;

    /**
     * Set when the user hides the bar with FIRE, so resetTransition does nothing and the bar stays
     * hidden.
     */
    private boolean sticky = false;

    /**
     * True while a newly received photo slides in over previousImage; the worker then calls
     * slideOutTitle instead of counting idle ticks.
     */
    private boolean sliding = false;

    /**
     * Starts true with phase 0 and barOffset equal to barHeight, so the bar slides in on first
     * display.
     */
    private boolean transitioning = true;

    private boolean hidden = false;

    private Thread worker = null;

    /**
     * Worker ticks without a key press; in phase 0 the bar hides when the count reaches 20, about
     * two seconds.
     */
    private int idleTicks = 0;

    /**
     * Slide position in pixels, counting down from nine tenths of the screen height to 0.
     */
    private int titleOffset = 0;

    /**
     * How far the bar is pushed off screen: 0 is fully visible, barHeight fully hidden.
     */
    private int barOffset = 0;

    // direction of the last navigation, as a game action
    private int alignMode = Canvas.DOWN;

    /**
     * Stays -1 unless loadImages sets it.
     */
    private int barHeight = -1;

    /**
     * While true, the worker advances the slideshow, and the arrows and the hourglass are not
     * drawn. showPauseCommands sets it; showResumeCommands and showMainCommands clear it.
     */
    private boolean paused = false;

    /**
     * When the current photo arrived. It is -1 while a request is outstanding, so the slideshow's
     * 5000 ms count waits for the photo.
     */
    private long slideStartTime = 0;

    private Command stopCommand = new Command("Stop", Command.SCREEN, 2);

    private Command pauseCommand = new Command("Pause", Command.SCREEN, 2);

    private Command resumeCommand = new Command("Resume", Command.SCREEN, 2);

    /**
     * Id of the last photo received; -1 until one arrives.
     */
    private int loadedIndex = -1;

    public PhotoViewer(AccountSettings pAccount, PhotoBrowser browser, Displayable returnDisplay, int index,
            String title) {
        super(pAccount);
        this.listener = browser;
        this.returnDisplay = returnDisplay;

        insertMenuItem(PhotoForm.slideShowCommand);
        setHeaderImage("/headerphotos.png");
        setTitle(title);

        // The photo is not fetched here: loadedIndex is still -1, so showNotify requests it.
        requestedIndex = index;
        // Images must load first so that showHourglass makes currentImage the hourglass rather
        // than null.
        loadImages();
        showHourglass();
        phase = 0;
        setHeaderVisible(false);
    }

    /**
     * Clears to black, then draws the current photo centred. While previousImage is set, it draws
     * both photos, placed by alignMode, so the new photo pushes the old one off screen.
     */
    protected final synchronized void paintBody(Graphics g) {

        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (currentImage != null) {
            if (previousImage != null) {
                // slide, show previous in background
                int aux = 0;
                int halign = 0;
                // Example for DOWN on a 320-pixel screen with titleOffset 288: the old photo's
                // bottom edge is at y 287 and the new photo's top edge at y 288, so as titleOffset
                // falls the new photo rises and pushes the old one off the top. UP mirrors this
                // from the bottom.
                if (sliding) {
                    switch (alignMode) {
                    case Canvas.UP:
                        aux = getHeight() - titleOffset + 1;
                        halign = Graphics.TOP | Graphics.HCENTER;
                        break;
                    case Canvas.DOWN:
                        aux = titleOffset - 1;
                        halign = Graphics.BOTTOM | Graphics.HCENTER;
                        break;
                    default:
                        break;
                    }
                } else {
                    // No slide yet, because the new photo is still loading, so the old photo stays
                    // centred behind the hourglass.
                    aux = getHeight() / 2;
                    halign = Graphics.VCENTER | Graphics.HCENTER;
                }
                // The hourglass is never drawn as the background image.
                if (previousImage != hourglassImage) {
                    g.drawImage(previousImage, getWidth() / 2, aux, halign);
                }

                // now current
                if (currentImage.equals(hourglassImage)) {
                    if (!paused) {
                        g.drawImage(currentImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER); // hourglass
                    }
                } else {
                    switch (alignMode) {
                    // For UP, aux keeps the value set above, so the new photo's bottom edge meets
                    // the old photo's top edge.
                    case Canvas.UP:
                        halign = Graphics.BOTTOM | Graphics.HCENTER;
                        break;
                    case Canvas.DOWN:
                        aux = titleOffset;
                        halign = Graphics.TOP | Graphics.HCENTER;
                        break;
                    default:
                        break;
                    }
                    g.drawImage(currentImage, getWidth() / 2, aux, halign);

                }
            } else {
                g.drawImage(currentImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // Once a slide-out finishes in phase 1, the bar is no longer painted.
        if (phase == 0 || (phase == 1 && transitioning)) {
            paintBar(g);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {

        // Back restores the normal menu, which ends any slideshow, and then shows the display
        // given at construction.
        if (command.equals(MenuCommands.backCommand)) {

            showMainCommands();
            Navigator.display.setCurrent(returnDisplay);

        } else if (command.equals(slideShowCommand)) {
            // Sets paused, which makes the worker call advanceSlideshow on every tick; Pause
            // clears it again through showResumeCommands.
            showPauseCommands();
            repaint();

        } else if (command.equals(stopCommand)) {
            showMainCommands();
            resetTransition();
            repaint();
        } else if (command.equals(pauseCommand)) {

            showResumeCommands();
            repaint();

        } else if (command.equals(resumeCommand)) {

            showPauseCommands();
            repaint();

        } else {
            super.commandAction(command, displayable);
        }
    }

    protected final void onSoftKey(int keyCode) {

        // While the left label reads Stop, a key only runs resetTransition: the bar comes back and
        // the idle count restarts, and the show keeps running.
        if (getLeftLabel().equals("Stop")) {

            // stop playing instead of going back
            resetTransition();

        } else {

            int action = getGameAction(keyCode);
            boolean paint = false;

            // user interacts with movement buttons and stops the slide show.
            showMainCommands();

            // A key pressed during a slide ends the slide at once by dropping the old photo.
            if (sliding) {
                sliding = false;
                previousImage = null;
                paint = true;
            }

            switch (action) {
            case Canvas.LEFT:
            case Canvas.UP:
                // Steps back only when not already stepping forward, a previous id remains and no
                // photo is loading. Example: with prevIds {4, 2} and playIndex 0, id 4 is
                // requested and playIndex becomes 1. The hourglass then blocks further steps until
                // receiveImage replaces the arrays.
                if ((direction <= 0) && (prevIds != null) && (prevIds.length > 0) && !currentImage.equals(hourglassImage) && (playIndex <= prevIds.length - 1)) {
                    direction = -1;
                    requestedIndex = prevIds[playIndex];
                    playIndex++;
                    setTitle("Loading...");
                    resetTransition();
                    alignMode = Canvas.UP;
                    requestImage(requestedIndex);
                    paint = true;
                }
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                if ((direction >= 0) && (nextIds != null) && (nextIds.length > 0) && !currentImage.equals(hourglassImage) && (playIndex <= nextIds.length - 1)) {
                    direction = 1;
                    requestedIndex = nextIds[playIndex];
                    playIndex++;
                    setTitle("Loading...");
                    resetTransition();
                    alignMode = Canvas.DOWN;
                    requestImage(requestedIndex);
                    paint = true;
                }
                break;
            case Canvas.FIRE:
                // request menu utilization
                if (phase == 0) {
                    // FIRE while the bar is shown: slide it out from fully visible and pin it
                    // hidden.
                    phase = 1;
                    sticky = true;
                    transitioning = true;
                    barOffset = 0;
                } else {
                    // FIRE while the bar is hidden: slide it in from fully hidden and let idle
                    // hiding resume.
                    phase = 0;
                    sticky = false;
                    transitioning = true;
                    barOffset = barHeight;
                }
                paint = true;
                break;
            default:
                super.onSoftKey(keyCode);
                break;
            }
            if (paint) {
                repaint();
            }
        }
    }

    /**
     * Replaces all navigation state with the arrays supplied for this photo, which are stored by
     * reference.
     */
    public final void receiveImage(int index, byte[] imgData, int id, String title, int[] nextIds, int[] prevIds) {
        this.playIndex = 0;
        this.direction = 0;
        this.nextIds = nextIds;
        this.prevIds = prevIds;

        this.loadedIndex = id;

        currentImage = null;

        currentImage = Image.createImage(imgData, 0, imgData.length);

        // A landscape photo is turned 90 degrees to fill the portrait screen. If it would fit
        // inside the screen once turned, it is first scaled with height and width swapped.
        // Example: a 200x150 photo on a 240x320 screen passes 200 < 320 and 150 < 240, so it is
        // fitted to 320 by 240 before rotating.
        if (currentImage.getWidth() > currentImage.getHeight()) {

            if ((currentImage.getWidth() < getHeight()) && (currentImage.getHeight() < getWidth())) {
                currentImage = ImageUtils.scaleToFit(currentImage, getHeight(), getWidth());
            }
            currentImage = ImageUtils.rotate90(currentImage);
        }

        setTitle(title);

        // A slide needs an outgoing photo. On a 320-pixel screen titleOffset starts at 288, and
        // slideOutTitle removes 32 per tick, reaching 0 after nine ticks.
        if (previousImage != null) {
            titleOffset = getHeight() - getHeight() / 10;
            sliding = true;
        }

        repaint();
        // The slideshow's 5000 ms delay counts from here, after the new photo is on screen.
        slideStartTime = System.currentTimeMillis();
    }

    private synchronized void showHourglass() {
        currentImage = hourglassImage;

    }

    private void requestImage(int index) {
        // -1 tells advanceSlideshow the photo is still pending.
        slideStartTime = -1;
        // The outgoing photo is kept for the slide; if it is the hourglass, paintBody skips it.
        previousImage = currentImage;
        currentImage = hourglassImage;

        // This viewer is passed as the receiver of the result.
        listener.prefetchThumbnail(index, getWidth(), getHeight(), this);

    }

    protected final void showNotify() {

        super.showNotify();

        // Requests again whenever the loaded photo is not the wanted one, as on first display or
        // after a request that was still pending when the viewer was hidden.
        if (requestedIndex != loadedIndex) {
            requestImage(requestedIndex);
        }

        hidden = false;

        // A fresh worker is started on every show; the previous one ends through the hidden flag.
        worker = new Thread(this);
        worker.start();
    }

    protected final void hideNotify() {
        super.hideNotify();
        hidden = true;
        // Clearing the reference does not stop the thread; the hidden flag set above ends its loop
        // after its current sleep.
        if (worker != null) {
            worker = null;
        }
    }

    private void loadImages() {

        // If a resource fails, the error is only logged, the images from that point stay null and
        // barHeight stays -1.
        try {
            hourglassImage = Image.createImage("/hourglass.png");
            leftArrowImage = Image.createImage("/leftArrow.png");
            rightArrowImage = Image.createImage("/rightArrow.png");
            alphaTileImage = Image.createImage("/alphaTile.png");
            // The bar is tall enough for both the arrow image and a line of captionFont.
            barHeight = Math.max(leftArrowImage.getHeight(), captionFont.getHeight());
            barOffset = barHeight;
        } catch (IOException e) {
            Logger.error("PhotoViewer:createImages: can't create images.");
        }
    }

    /**
     * Draws the bottom bar shifted down by barOffset and clipped to its visible part, then the
     * title strip at the top shifted up by the same amount, and ends with zero net translation.
     * Example: with barHeight 20 and barOffset 5, the bottom clip covers the lowest 15 pixels.
     */
    private void paintBar(Graphics g) {

        g.setClip(0, getHeight() - barHeight + barOffset, getWidth(), barHeight - barOffset);
        g.translate(0, barOffset);

        // draw background alpha tiles
        for (int i = 0; i * alphaTileImage.getWidth() < getWidth(); i++) {
            g.drawImage(alphaTileImage, i * alphaTileImage.getWidth(), getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }

        // The same tests onSoftKey applies, so an arrow appears only where a key press would step.
        boolean nextPossible = (direction >= 0) && (nextIds != null) && (nextIds.length > 0) && (playIndex <= nextIds.length - 1);
        boolean prevPossible = (direction <= 0) && (prevIds != null) && (prevIds.length > 0) && (playIndex <= prevIds.length - 1);

        if (!currentImage.equals(hourglassImage)) {
            if (!paused) {
                if (nextPossible) {
                    g.drawImage(rightArrowImage, getWidth() / 2 + 1, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (prevPossible) {
                    g.drawImage(leftArrowImage, getWidth() / 2 - 1, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }

        g.setColor(0xFFFFFF);
        g.setFont(captionFont);
        g.drawString(getLeftLabel(), 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(getMenuLabel(), getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

        // draw title
        g.translate(0, -2 * barOffset);
        g.setClip(0, 0, getWidth(), barHeight - barOffset);

        for (int i = 0; i * alphaTileImage.getWidth() < getWidth(); i++) {
            g.drawImage(alphaTileImage, i * alphaTileImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }

        if (getTitle() != null) {
            g.drawString(getTitle(), getWidth() / 2, 2 - barOffset, Graphics.TOP | Graphics.HCENTER);
        }

        // reset clipping and translate
        g.translate(0, barOffset);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * One tick per 100 ms until hidden is set.
     */
    public final void run() {

        while (!hidden) {

            // Idle ticks are not counted during a slide. The bar auto-hides only when the counter
            // passes exactly 20 in phase 0, so after resetTransition zeroes it, the next hide
            // comes about two seconds later.
            if (sliding) {
                slideOutTitle();
            } else {
                // idle ticks counter
                if (idleTicks++ == 20 && phase == 0) {
                    // idle time has expired, transition to menu
                    phase = 1;
                    transitioning = true;
                    barOffset = 0;
                    repaint();
                }
            }
            if (transitioning) {
                animateTransition();
            }
            if (paused) {
                advanceSlideshow();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
        SystemUtils.showMemoryStats();
    }

    /**
     * Each tick moves the slide a tenth of the screen height; the last step snaps to 0, ends the
     * slide and drops the old photo.
     */
    private void slideOutTitle() {

        int rate = getHeight() / 10;

        if (titleOffset > rate) {
            titleOffset -= rate;
        } else {
            titleOffset = 0;
            sliding = false;
            previousImage = null;
        }
        repaint();
    }

    /**
     * Unless the bar is pinned hidden, brings a hidden or hiding bar back in and restarts the idle
     * count.
     */
    private void resetTransition() {
        if (!sticky) {
            if (phase == 1) {
                transitioning = true;
                barOffset = barHeight;
            }
            idleTicks = 0;
            phase = 0;
        }
    }

    /**
     * Moves barOffset a fifth of barHeight per tick. Example: with barHeight 20 the rate is 4, so
     * sliding in goes 16, 12, 8, 4, then snaps to 0. A finished slide-out also resets barOffset to
     * 0; this is harmless because paintBody no longer draws the bar in phase 1, and FIRE or
     * resetTransition sets the starting offset before the next transition.
     */
    private void animateTransition() {

        int rate = barHeight / 5;

        if (phase == 0) {
            if (barOffset > rate) {
                barOffset -= rate;
            } else {
                barOffset = 0;
                transitioning = false;
            }
        } else {
            if (barOffset < barHeight - rate) {
                barOffset += rate;
            } else {
                barOffset = 0;
                transitioning = false;
            }
        }
        repaint();
    }

    /**
     * Enters slideshow mode. It sets paused so the worker advances photos, clears sticky so the
     * bar can return, replaces the main menu with Pause and makes Stop the default command.
     */
    private void showPauseCommands() {

        paused = true;
        sticky = false;

        removeCommand(MenuCommands.homeCommand);
        removeCommand(MenuCommands.exitCommand);
        removeCommand(MenuCommands.aboutCommand);
        removeCommand(MenuCommands.settingsCommand);
        removeCommand(MenuCommands.logCommand);
        removeCommand(slideShowCommand);
        removeCommand(resumeCommand);
        insertMenuItem(pauseCommand);
        setDefaultCommand(stopCommand);
        resetTransition();
    }

    /**
     * Halts advancing without leaving slideshow mode; the menu now offers Resume.
     */
    private void showResumeCommands() {

        removeCommand(pauseCommand);
        insertMenuItem(resumeCommand);
        paused = false;
        resetTransition();
    }

    /**
     * Leaves slideshow mode and restores the normal menu; the log command is added only when
     * logging to file is configured.
     */
    private void showMainCommands() {

        paused = false;

        removeCommand(pauseCommand);
        removeCommand(resumeCommand);
        addCommand(MenuCommands.homeCommand);
        addCommand(MenuCommands.settingsCommand);
        addCommand(MenuCommands.aboutCommand);
        addCommand(MenuCommands.exitCommand);

        if (app.config.logToFile) {
            addCommand(MenuCommands.logCommand);
        }

        setDefaultCommand(MenuCommands.backCommand);
        insertMenuItem(slideShowCommand);
    }

    /**
     * Called on each tick while paused is set. It steps forward once the current photo has been
     * shown for 5000 ms. Example: a photo that arrived at t=10000 makes every tick before t=15000
     * return early. When no next id remains, the show stops and the normal menu returns.
     */
    private void advanceSlideshow() {

        if (slideStartTime == -1) {
            // a requested image has not arrived yet
            return;
        }

        long timeForDelay = 5000;

        long spanTime = System.currentTimeMillis() - slideStartTime;

        if (spanTime < timeForDelay) {
            return;
        }

        boolean nextPossible = (direction >= 0) && (nextIds != null) && (nextIds.length > 0) && (playIndex <= nextIds.length - 1);
        if (!nextPossible) {
            showMainCommands();
            slideStartTime = 0;
        } else {
            direction = 1;
            requestedIndex = nextIds[playIndex];
            playIndex++;
            setTitle("> Slideshow <");
            alignMode = Canvas.DOWN;
            requestImage(requestedIndex);
        }
        repaint();
    }

    /**
     * While reconnecting, only the hourglass is shown; afterwards the wanted photo is requested
     * again.
     */
    public final void setReconnecting(boolean reconnecting) {
        if (reconnecting) {
            showHourglass();
        } else {
            requestImage(requestedIndex);
        }
        super.setReconnecting(reconnecting);
    }
}
