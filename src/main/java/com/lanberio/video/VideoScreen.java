/*
 * Plays a video from a URL or a bundled resource on a canvas, drawing a progress knob, elapsed and
 * total time, and the latest player event. play opens the player on a new thread. Once the player
 * starts with a known duration, run polls the media time every 150 ms and repaints when the knob
 * moves. Left and right keys jump by a tenth of the duration through seekTo, and applySeek moves
 * the player only after 300 ms without presses.
 */
package com.lanberio.video;

import com.lanberio.Navigator;
import com.lanberio.ui.MenuCanvas;
import com.lanberio.ui.MenuCommands;
import com.lanberio.util.Logger;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class VideoScreen extends MenuCanvas implements Runnable, CommandListener, PlayerListener {
	/**
	 * Static, so all instances share one player. openPlayer creates one only when it is null, and
	 * closePlayer nulls it, which also ends the run loop.
	 */
	private static Player player = null;
	private boolean paused = false;
	private long duration;
	private long position = -1L;
	private Thread thread;
	private VideoControl videoControl;
	private int progressY = 0;
	private int screenHeight;
	private int screenWidth;
	private int videoHeight;
	private boolean seeking = false;
	private Displayable returnScreen;
	private String status = "Connecting...";
	private Image knobImage;
	private Image controlImage;
	private Image pauseImage;
	/**
	 * seekTarget is -1 when no seek is pending; seekTime is when the last seek key was pressed, in
	 * milliseconds.
	 */
	private long seekTarget = -1;
	private long seekTime = -1;

	/**
	 * Construct a video screen and load its images.
	 * @param done The <code>Displayable</code> to return to when the 
	 * <code>VideoScreen</code> is finished.
	 */
	public VideoScreen(Display display, Displayable done) {
		returnScreen = done;
		getWidth();
		this.screenHeight = getHeight();
		this.progressY = (this.screenHeight - 8 - 0) - 20;
		// The video area is fixed at 176 by 144 pixels, and openPlayer clamps and centers the
		// video inside it.
		this.screenWidth = 176;
		this.videoHeight = 144;

		// load resources
		try {
			this.knobImage = Image.createImage("/player/knob.png");
			this.controlImage = Image.createImage("/vidControl.png");
			this.pauseImage = Image.createImage("/vidPause.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// Setup menu
		this.setHeaderImage("/headervideo.png");
		this.buildMenu();
	}

	public final void paintBody(Graphics g) {
		if (paused) return;

		// draw progress bar on separate 'canvas'
		if (thread != null) {
			// The knob and time appear only after startPlayer has launched the polling thread,
			// which it does only for a known duration.
			int xpos = positionToX(this.position);

			// grey background behind the progress knob
			g.setColor(0x808080); // grey
			g.fillRect(0, this.videoHeight, getWidth(), this.knobImage.getHeight());
			g.drawImage(this.knobImage, xpos, this.videoHeight, Graphics.TOP | Graphics.LEFT);

			// paint media time
			g.setColor(0x000000);
			g.drawString(formatTime(this.position) + "/" + formatTime(duration), screenWidth + 0, this.progressY + 8 + 4, Graphics.TOP | Graphics.RIGHT);
		}

		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Image debugImage = null;

		// Draw the status string
		g.setColor(0x000000);
		g.drawString(status, 2, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
	}

	private void buildMenu() {
		this.setDefaultCommand(MenuCommands.backCommand);

		this.addCommand(MenuCommands.homeCommand);
		this.setCommandListener(this);
	}

	private int positionToX(long ms) {
		int screenWidth = this.screenWidth;
		
		// Media time in microseconds maps linearly onto the width left for the knob. With duration
		// 60,000,000 and a 10-pixel knob, 30,000,000 gives 30,000,000*165/60,000,000 = 82.
		int x = (int) (ms * (screenWidth - 1 - this.knobImage.getWidth()) / duration);

		return x;
	}

	/**
	 * Formats microseconds as mm:ss by peeling digits. 754,000,000 us is 754 s: "4", then 75%6
	 * gives "34", 12%10 gives "2:34", and 1%6 gives "12:34".
	 */
	private static String formatTime(long us) {
		long sec = us / 1000000;
		String res = sec % 10 + "";
		sec /= 10;
		res = sec % 6 + res;
		sec /= 6;
		res = sec % 10 + ":" + res;
		sec /= 10;
		res = sec % 6 + res;

		return res;
	}

	public final void run() {
		while (player != null && player.getState() != Player.CLOSED) {
			try {
				long mediaTime = player.getMediaTime();
				// A pending seek target takes priority over the player's own time, so the knob
				// jumps at once.
				long requestedTime = currentMediaTime();
				// Called on each pass, so a pending seek is applied within about 150 ms after its
				// 300 ms quiet period ends.
				applySeek();
				if (requestedTime >= 0) mediaTime = requestedTime;
				// Repaints only when the knob's pixel column changes, not on every tick.
				if (positionToX(mediaTime) != positionToX(this.position)) {
					this.position = mediaTime;
					repaint(0, this.videoHeight + getHeaderHeight(), getWidth(), getHeight() - this.videoHeight);
				}
				do {
					Thread.sleep(150);
				} while (player != null && seeking);
			} catch (Exception e) {
				// Any exception ends the polling thread.
				System.err.println("In run(): " + e);
				break;
			}
		}
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == MenuCommands.backCommand) {
			closePlayer();
			Navigator.display.setCurrent(returnScreen);
		} else if (c == MenuCommands.homeCommand) {
			closePlayer();
			returnScreen = null;
			Navigator.showMainMenu();
		}
	}

	public final void play(final String url, String name) {
		this.setTitle(name);

		// realize and prefetch block until the media is ready, so opening runs off the calling
		// thread.
		final Thread thread = new Thread(new Runnable() {
			public final void run() {
				openPlayer(url);
			}
		});
		thread.start();
	}

	public final void openPlayer(String url) {
		try {
			synchronized (this) {
				if (player == null) {
					// resource: URLs play the resource stream; the player finds its content type
					if (url.startsWith("resource:")) {
						// substring(9) strips the "resource:" prefix to get the class-path
						// resource; a null content type lets the player detect it.
						player = Manager.createPlayer(this.getClass().getResourceAsStream(url.substring(9)), null);
					} else {
						// else we use video url to create player
						player = Manager.createPlayer(url);
					}

					player.addPlayerListener(this);
					url.startsWith("capture:");
				}
			}

			// VideoControl is available only after realize, so the order realize, getControl,
			// prefetch, start is kept.
			player.realize();

			videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
			if (videoControl != null) {
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

				int w = videoControl.getSourceWidth();
				int h = videoControl.getSourceHeight();

				// A source larger than 176 by 144 is clamped per axis, then centered just below
				// the header; a 320 by 240 source becomes 176 by 144 at x 0.
				if (w > this.screenWidth) {
					w = this.screenWidth;
				}
				if (h > this.videoHeight) {
					h = this.videoHeight;
				}

				// center the video
				int x = 0 + ((this.screenWidth - w) / 2);
				int y = 0 + ((this.videoHeight - h) / 2) + getHeaderHeight();

				videoControl.setDisplayLocation(x, y);
				videoControl.setDisplaySize(w, h);
				videoControl.setVisible(true);
			}

			((Controllable) player).getControls();

			player.prefetch();

			startPlayer();

			repaint();
		} catch (Exception e) {
			System.err.println(e);
			// A failure while opening releases the player, so a later play can create a new one.
			closePlayer();
		}
	}

	private void startPlayer() {
		if (player == null) {
			return;
		}

		try {
			duration = player.getDuration();
			player.start();
			// With an unknown duration no polling thread starts, so no progress knob is drawn.
			if (duration != Player.TIME_UNKNOWN) {
				thread = new Thread(this);
				thread.start();
			}
		} catch (Exception e) {
			System.err.println(e);
			closePlayer();
		}
	}

	private void closePlayer() {
		synchronized (this) {
			stopPlayer();
			if (player != null) {
				player.close();
				player = null;
			}
		}
	}

	private static void stopPlayer() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException e) {
				System.err.println(e);
			}
		}
	}

	public final void playerUpdate(Player p, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				player.setMediaTime(0);
			} catch (MediaException e) {
				System.err.println(e);
			}
		}

		// The event name becomes the status line that paintBody draws at the bottom.
		this.status = event;
		repaint(0, this.videoHeight + getHeaderHeight(), getWidth(), getHeight() - this.videoHeight + getHeaderHeight());
	}

	public final void onSoftKey(int keyCode) {
		int action = getGameAction(keyCode);

		switch (action) {
			case Canvas.RIGHT:
			case Canvas.LEFT:
				if (player == null || player.getState() != Player.STARTED) return;
				long pos = currentMediaTime();
				long duration = player.getDuration();

				if (duration == Player.TIME_UNKNOWN || pos == Player.TIME_UNKNOWN) {
					return;
				}

				try {
					if (action == Canvas.RIGHT) {
						// Each press moves by a tenth of the duration, clamped to 0..duration; for
						// a 60 s clip that is 6,000,000 us per press.
						pos += duration / 10;
						if (pos > duration) pos = duration;
						// seekTo only records the target; run applies it later through applySeek.
						seekTo(pos);
					} else {
						pos -= duration / 10;
						if (pos < 0) pos = 0;
						seekTo(pos);
					}
				} catch (Exception e) {
					System.err.println(e);
				}

				break;
			case Canvas.FIRE:
				try {
					if (player.getState() == Player.STARTED) {
						player.stop();
					} else {
						player.start();
					}
				} catch (Exception e) {
					System.err.println(e);
				}
				break;
		}
	}

	protected final void paint(Graphics g) {
		super.paint(g);
		super.setHeaderVisible(false);

		// draw control image
		int xpos = this.getWidth() / 2;
		int ypos = this.getHeight() - ((this.getHeaderHeight() - this.controlImage.getHeight()) / 2);
		g.drawImage(this.controlImage, xpos, ypos, Graphics.BOTTOM | Graphics.HCENTER);

		if (player != null) {
			if (player.getState() == Player.STARTED) {
				// draw pause image
				ypos = ypos - this.controlImage.getHeight() + 1;
				xpos = (this.getWidth() / 2) - (this.controlImage.getWidth() / 2) + 24;
				g.drawImage(this.pauseImage, xpos, ypos, Graphics.TOP | Graphics.LEFT);
			}
		}

		super.setHeaderVisible(true);
	}

	private synchronized void seekTo(long pos) {
		// applySeek() operates under same lock and hence is
		// safe
		seekTarget = pos;
		// seekTime restarts on every press, so rapid presses keep postponing the actual seek.
		seekTime = System.currentTimeMillis();
	}

	private synchronized long currentMediaTime() {
		// While a seek is pending, its target is reported instead of the player's time, so
		// repeated presses step on from the target.
		if (seekTarget == -1) {
			return player.getMediaTime();
		} else {
			// if performed seek recently return its time to
			// prevent user from trying to second meaningless seek
			return seekTarget;
		}
	}

	private synchronized void applySeek() {
		if (seekTarget < 0) return;
		// in case if user keeps pressing multiple times, wait till he actually stops
		if (System.currentTimeMillis() - seekTime > 300) {
			try {
				player.setMediaTime(seekTarget);
			} catch (MediaException e) {
				Logger.error("RtspVideoScreen:repositionPlayerIfRequired: MediaException " + e.getMessage());
			}
			seekTarget = -1;
		}
	}
}
