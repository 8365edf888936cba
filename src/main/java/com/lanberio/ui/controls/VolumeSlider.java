/*
 * A ten-step staircase volume control that appears only while the user is adjusting volume. The
 * constructor fits the bar into the parent, and loadImages then layoutBars compute icon and step
 * positions. handleKey changes volume in tens, pushes it to the PlayerForm and starts a timer. The
 * timer thread hides the slider once no key has arrived for more than 800 ms, and paint draws
 * nothing while it is hidden. The repeating flag and lastKeyTime are shared between the
 * key-handling thread and that timer.
 */
package com.lanberio.ui.controls;

import com.lanberio.ui.PlayerForm;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VolumeSlider extends BaseControl {

	// volume percentage
	private int volume = 0;
	private int stepCount = 0;
	private int barHeight = 0;
	private int barWidth = 0;
	// layout positions
	private int barX, barY;
	private int minusX, iconY, lowX, lowY;
	private int maxX, maxY;
	private int stepHeight; // height of one step
	private int stepWidth; // width of one step
	private int barStartX, barStartY; // starting position of first bar
	private int drawX, drawY, barW, stepH, drawHeight; // drawing coordinates
	// image objects to draw the vol control
	private Image minusIcon = null;
	private Image maxIcon = null;
	private Image lowIcon = null;
	private Image muteIcon = null;
	// colors
	private int barColor = 0xffffff;
	private int activeColor = 0x0066FF;
	private int borderColor = 0x000000;
	private int backgroundColor = 0xffffff;

	private boolean drawBackground = true;
	private int scale = 1;
	private int gap = 1;
	private Timer timer = null;
	private long lastKeyTime = 0;
	private boolean timerStarted = false;
	private boolean repeating = false;
	private int paintX = 0;
	private int paintY = 0;
	private int paintHeight = 0;
	private PlayerForm listener = null;

	public VolumeSlider(final ControlContainer parent, final PlayerForm listener, int x,
			final int y, final int width, final int height, final int volumeStart) {
		super(parent, x, y, width, height);

		this.listener = listener;

		if (x < 0) {
			x = 0;
		} else {
			this.barX = x;
		}
		this.barY = y;

		// scaling
		if (width < 70 && width > 80) {
			if (width < 80 && width > 100) {
				if (width < 100 && width > 150) {
					this.scale = 5;
				} else {
					this.scale = 4;
				}
			} else {
				this.scale = 3;
			}
		} else {
			this.scale = 2;
		}
		// fit height
		final int availableHeight = parent.getHeight() - y;
		// If the bar would run past the parent's bottom edge, it is shrunk to the space left, but
		// never below 35 pixels. In that case it is moved up so its 35 pixels end at the parent's
		// bottom.
		if (availableHeight < height) {

			if (availableHeight < 35) {
				this.barY = (parent.getHeight() - 35);
				this.barHeight = 35;
			} else {

				this.barHeight = availableHeight;
			}
		} else {
			this.barHeight = height;
		}

		// fit width
		final int availableWidth = parent.getWidth() - x;
		// Width follows the same rule with a 100-pixel floor: a 300-wide parent and x=250 leave
		// 50, so the bar moves to x=200 and is made 100 wide.
		if (availableWidth < width) {

			if (availableWidth < 100) {

				this.barX = parent.getWidth() - 100;
				this.barWidth = 100;
			} else {
				this.barWidth = availableWidth;
			}
		} else {
			this.barWidth = width;
		}
		this.volume = volumeStart;
	}

	/**
	 * Each path is loaded only when it is non-null. Because one catch covers all four loads, a
	 * failure on one path skips the paths after it and leaves those icons null.
	 */
	public final void loadImages(final String minusPath, final String maxPath,
			final String lowPath, final String mutePath) {

		try {
			if (minusPath != null) {
				minusIcon = Image.createImage(minusPath);
			}

			if (maxPath != null) {
				maxIcon = Image.createImage(maxPath);
			}

			if (lowPath != null) {
				lowIcon = Image.createImage(lowPath);
			}

			if (mutePath != null) {
				muteIcon = Image.createImage(mutePath);
			}

		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs lowIcon to be loaded, since its width is read without a null check. The width left
	 * after the icons and padding is split into ten steps: with barWidth 200, scale 2, minus and
	 * max icons 10 wide and a low icon 12 wide, 158 is left, giving steps of (158 - 16) / 10 = 14
	 * pixels. With barHeight 50, each step rises (50 - 4) / 10 = 4 pixels.
	 */
	public final void layoutBars() {

		int minW = 0;

		if (minusIcon != null) {
			minW = minusIcon.getWidth();
		}

		int maxW = 0;

		if (maxIcon != null) {
			maxW = maxIcon.getWidth();
		}

		this.minusX = barX + scale;
		this.iconY = barY + Math.abs(barHeight / 2);

		this.lowX = minusX + minW + scale;
		this.lowY = this.iconY;
		final int totalWidth = barWidth - (scale + minW + scale + lowIcon.getWidth() + scale
				+ (scale + maxW + scale));

		this.stepWidth = Math.abs((totalWidth - gap * 8 * 2) / 10);
		this.stepHeight = Math.abs((barHeight - 4) / 10);
		this.barStartX = lowX + lowIcon.getWidth() + scale;
		this.barStartY = barY + barHeight - (stepHeight + 2);

		this.maxX = barStartX + stepWidth * 10 + gap * 10 + scale + 8;
		this.maxY = iconY;
		this.barW = this.stepWidth;
		this.stepH = this.stepHeight;
		this.drawX = this.barStartX;
		this.drawY = this.barStartY;
		this.drawHeight = this.stepH;

		this.paintX = barStartX;
		this.paintY = barStartY;
		this.paintHeight = stepHeight;
	}

	/**
	 * Returns at once unless a key session is active, which is how the slider hides. Clip and
	 * color are saved and restored so the host's later drawing is unaffected.
	 */
	public final void paint(final Graphics gc) {
		if (!repeating) {
			return;
		}
		// store display state
		final int oldX = gc.getClipX();
		final int oldY = gc.getClipY();
		final int oldW = gc.getClipWidth();
		final int oldH = gc.getClipHeight();
		final int oldCol = gc.getColor();

		gc.setClip(barX, barY, barWidth + 5, barHeight + 5);

		if (drawBackground) {

			gc.setColor(backgroundColor);
			gc.fillRect(barX, barY, barWidth, barHeight);
			gc.setColor(borderColor);
			gc.drawRect(barX, barY, barWidth, barHeight);
		}
		// draw minus icon
		if (this.minusIcon != null && this.volume > 0) {

			// The minus icon is hidden at volume 0 and the max icon at 100, marking the ends that
			// can no longer move.
			gc.drawImage(minusIcon, minusX, iconY, Graphics.LEFT | Graphics.VCENTER);
		}
		// draw volume / mute icon
		if (volume > 0 && lowIcon != null) {

			gc.drawImage(lowIcon, lowX, lowY, Graphics.LEFT | Graphics.VCENTER);

		} else if (volume <= 0 && muteIcon != null) {

			gc.drawImage(muteIcon, lowX, lowY, Graphics.LEFT | Graphics.VCENTER);
		}
		// draw step bars
		for (int i = 0; i < 10; i++) {
			// Each outline sits one step width + gap + 1 further right and grows one stepHeight
			// upward, so all bottoms stay level. After the loop the cursor fields are reset so the
			// next paint starts at the first step again.
			gc.setColor(barColor);
			gc.fillRect(paintX, paintY, barW, paintHeight);
			gc.setColor(borderColor);
			gc.drawRect(paintX, paintY, barW, paintHeight);
			this.paintX = paintX + barW + gap + 1;
			this.paintY = paintY - stepHeight;
			this.paintHeight = paintHeight + stepH;
		}
		// reset paint positions
		this.paintX = barStartX;
		this.paintY = barStartY;
		this.paintHeight = stepH;
		// draw the filled steps
		drawBars(gc);
		// draw max icon
		if (this.maxIcon != null && this.volume < 100) {
			gc.drawImage(maxIcon, maxX, maxY, Graphics.LEFT | Graphics.VCENTER);
		}
		// restore display
		gc.setClip(oldX, oldY, oldW, oldH);
		gc.setColor(oldCol);
	}

	/**
	 * Fills the inside of the first stepCount outlines with the active color, following the same
	 * staircase path one pixel inset from each border.
	 */
	private void drawBars(final Graphics gc) {
		this.drawX = barStartX;
		this.drawY = barStartY;
		this.drawHeight = stepH;

		for (int i = 0; i < stepCount; i++) {
			gc.setColor(activeColor);
			gc.fillRect(drawX + 1, drawY + 1, barW - 1, drawHeight - 1);
			this.drawX = drawX + barW + gap + 1;
			this.drawY = drawY - stepHeight;
			this.drawHeight = drawHeight + stepH;
		}
	}

	/**
	 * Before the first key of a session, volume is resynced from listener.getPosition() unless that
	 * returns -1. UP and DOWN change volume by 10 and keep the session alive. Select ends an
	 * active session. Any other key ends it and is not consumed.
	 */
	public final boolean handleKey(final int keyCode) {

		int volumeSetting;
		// The volume is resynced from listener.getVolume() only at the start of a session, so the
		// player's current level replaces the stored one. A result of -1 keeps the stored volume.
		if (!repeating && (volumeSetting = listener.getVolume()) != -1) {
			setVolume(volumeSetting);
		}
		final int action = host.getGameAction(keyCode);
		if (action == Canvas.UP) {

			if (this.volume < 100) {
				this.volume += 10;
			}
			setVolume(volume);
			listener.setVolume(volume);
			// stepCount rounds up to whole steps: 45 becomes 55 and lights 6 steps, and 50 becomes
			// 60 and also lights 6. At 100 the volume stays 100 with all 10 steps lit.
			stepCount = this.volume % 10 == 0 ? volume / 10 : (volume / 10) + 1;
			this.lastKeyTime = System.currentTimeMillis();
			startRepeat();
			return true;

		} else if (action == Canvas.DOWN) {

			// At 0 the volume stays 0. From 5 it goes to -5, which setVolume clamps to 0 before it
			// reaches the listener, leaving stepCount 0.
			if (volume > 0) {
				volume -= 10;
			}
			setVolume(volume);
			listener.setVolume(volume);
			stepCount = volume % 10 == 0 ? volume / 10 : (volume / 10) + 1;
			this.lastKeyTime = System.currentTimeMillis();
			startRepeat();
			return true;

		} else if (super.isSelectKey(keyCode)) {

			// Select is consumed only while a session is active, so while the slider is hidden the
			// key passes on to other handlers.
			if (!repeating) {
				return false;
			}
			stopRepeat();
			return true;
		}
		stopRepeat();
		return false;
	}

	/**
	 * Only the first key of a session creates the timer; later keys just refresh lastKeyTime. The
	 * task first runs 200 ms after scheduling and then every 800 ms, ending the session once the
	 * last key is over 800 ms old. A single press is therefore hidden after about 1 s, at the
	 * second run.
	 */
	private void startRepeat() {
		repeating = true;
		if (!timerStarted) {
			this.timer = new Timer();
			timer.schedule(new TimerTask() {

				public final void run() {
					final long currentTime = System.currentTimeMillis();
					if ((currentTime - lastKeyTime) > 800) {
						stopRepeat();
					}
				}
			}, 200, 800);
			timerStarted = true;
			lastKeyTime = System.currentTimeMillis();
		}
		host.repaint();
	}

	/**
	 * Clamps to 0..100, so an out-of-range starting value or player value cannot push the step
	 * count past ten.
	 */
	private void setVolume(final int volSet) {
		this.volume = volSet;
		if (volume < 0) {
			this.volume = 0;
		}
		if (volume > 100) {
			this.volume = 100;
		}
	}

	/**
	 * Cancelling the timer and clearing timerStarted lets the next key schedule a fresh timer. The
	 * repaint makes paint run in its hidden state.
	 */
	private void stopRepeat() {
		if (timer != null) {
			timer.cancel();
		}
		repeating = false;
		timerStarted = false;
		host.repaint();
	}
}
