/*
 * Plays queued voice prompts on a worker thread. enqueue adds one batch of clip ids, and run takes
 * batches in order, loading each clip as a /NN.mp3 resource and playing it to its end before the
 * next. The fill methods build id sequences from direction and distance values for callers to
 * enqueue. enabled decides the mute state of the current volume control; it is applied when each
 * clip starts and again by start or stop.
 */
package locatioNet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
		implements Runnable {

	private Vector queue = new Vector();
	private volatile boolean stopped = false;
	private Thread worker;
	private int errorCount;
	private Object muteLock = new Object();
	public boolean enabled = true;
	private boolean leftToRight;
	Player player;
	VolumeControl volume;
	private boolean clipClosed;

	public SoundPlayer() {
		// leftToRight is set when the layout is not right-to-left, and that flag only
		// changes which clip ids fillSoundIds picks.
		if (!BaseScreen.rightToLeft) {
			leftToRight = true;
			return;
		}
		leftToRight = false;
	}

	/**
	 * Copies the first count ids into a new batch, so later changes to ids do not affect it. A
	 * count of zero or less adds nothing.
	 */
	public final void enqueue(int[] ids, int count) {
		if (count <= 0) {
			return;
		}
		Vector batch = new Vector();
		for (int index = 0; index < count; index++) {
			batch.addElement(new Integer(ids[index]));
		}
		synchronized (queue) {
			queue.addElement(batch);
		}
	}

	public final void startThread() {
		worker = new Thread(this);
		worker.setPriority(10);
		worker.start();
	}

	public final void run() {
		int spare = 0;
		// Polls every 500 ms while the queue is empty or the app is paused. stopped is volatile,
		// so terminate is seen here once the current batch ends.
		while (!stopped) {
			boolean empty;
			synchronized (queue) {
				empty = queue.isEmpty();
			}
			if (empty || MapMIDlet.instance.paused) {
				try {
					Thread.sleep(500L);
					continue;
				} catch (Exception ex) {
				}
			}
			playNext();
			System.gc();
		}
	}

	private void playNext() {
		Object unused = null;
		Vector batch;
		synchronized (queue) {
			if (queue.size() == 0) {
				return;
			}
			batch = (Vector) queue.firstElement();
			queue.removeElementAt(0);
		}
		int size;
		if ((size = batch.size()) == 0) {
			return;
		}
		// Every stream of the batch is opened before the first clip starts.
		InputStream[] streams = new InputStream[size];
		SoundPlayer self = this;
		String[] names = new String[size];
		try {
			String folder = "/";
			int loadIndex = 0;
			while (loadIndex < size) {
				String path = new StringBuffer().append(folder)
						.append(formatId((Integer) batch.elementAt(loadIndex)))
						.append(".mp3").toString();
				names[loadIndex] = path;
				synchronized (MapMIDlet.instance.monitor) {
					streams[loadIndex] = getClass()
							.getResourceAsStream(path);
					loadIndex++;
				}
			}
			int playIndex = 0;
			while (playIndex < size) {
				final int slot = playIndex;
				player = Manager.createPlayer(
						streams[playIndex], "audio/mp3");
				player.addPlayerListener(new PlayerListener() {
					private final InputStream[] listenerStreams;
					private final int listenerIndex;
					private final SoundPlayer listenerOwner;

					{
						listenerStreams = streams;
						listenerIndex = slot;
						listenerOwner = self;
					}

					public final void playerUpdate(Player player,
							String event, Object payload) {
						// A clip that ends, fails or is stopped closes its own stream and player.
						// The closed event that follows wakes the waiting loop.
						if (event == "endOfMedia" || event == "error" || event == "stopped") {
							try {
								listenerStreams[listenerIndex].close();
							} catch (IOException ex) {
							}
							player.close();
						}
						if (event == "closed") {
							// wakes playNext so the next clip can start
							synchronized (listenerOwner) {
								listenerOwner.clipClosed = true;
								listenerOwner.notify();
							}
							return;
						}
					}
				});
				player.realize();
				player.prefetch();
				volume = (VolumeControl) ((Controllable) player)
						.getControl("VolumeControl");
				if (volume != null) {
					volume.setLevel(100);
					synchronized (muteLock) {
						volume.setMute(!enabled);
					}
				}
				// The flag is cleared before start, so a closed event from the previous clip
				// cannot end this wait early.
				synchronized (this) {
					clipClosed = false;
				}
				player.start();
				synchronized (this) {
					// Blocks until the listener marks the clip closed and calls notify.
					while (!clipClosed) {
						wait();
					}
					playIndex++;
				}
			}
			return;
		} catch (Exception ex) {
			// Any failure, including an interrupted wait, drops the rest of the batch after
			// closing the current player and every stream.
			if (player != null) {
				player.close();
			}
			for (int i = 0; i < size; i++) {
				try {
					if (streams[i] != null) {
						streams[i].close();
					}
				} catch (IOException e) {
				}
			}
			errorCount++;
			new StringBuffer().append("Sound Exception ")
					.append(errorCount).toString();
			return;
		}
	}

	protected final void playSound1() {
		enqueue(new int[]{1}, 1);
	}

	protected final void playSound2() {
		enqueue(new int[]{2}, 1);
	}

	protected final void playSound44() {
		enqueue(new int[]{44}, 1);
	}

	/**
	 * ids needs room for two entries. A distance of 50 gives only the direction clip. Otherwise a
	 * known direction clip is followed by a distance clip. An unknown direction leaves count at 0,
	 * so only the distance clip is written and 1 is returned.
	 */
	protected final int fillSoundIds(int distance, int direction, boolean alt,
			boolean variantA, boolean variantB,
			int[] ids) {
		int count = 0;
		if (distance == 50) {
			switch (direction) {
			case 2:
				if (!alt) {
					ids[0] = 5;
				} else {
					ids[0] = 11;
				}
				return 1;
			case 3:
				if (!alt) {
					ids[0] = 8;
				} else {
					ids[0] = 14;
				}
				return 1;
			case 4:
			case 7:
			case 9:
			case 10:
				if (variantA) {
					ids[0] = 42;
				} else if (variantB) {
					ids[0] = 40;
				} else {
					ids[0] = 24;
				}
				return 1;
			case 5:
				ids[0] = 17;
				return 1;
			case 6:
				ids[0] = 20;
				return 1;
			case 12:
				ids[0] = 23;
				return 1;
			default:
				return 0;
			}
		}
		switch (direction) {
		case 2:
			if (!alt) {
				ids[0] = leftToRight ? 4 : 3;
			} else {
				ids[0] = leftToRight ? 11 : 9;
			}
			count = 1;
			break;
		case 3:
			if (!alt) {
				ids[0] = leftToRight ? 8 : 6;
			} else {
				ids[0] = leftToRight ? 14 : 12;
			}
			count = 1;
			break;
		case 4:
		case 7:
		case 9:
		case 10:
			if (variantA) {
				ids[0] = leftToRight ? 42 : 43;
			} else if (variantB) {
				ids[0] = leftToRight ? 40 : 41;
			} else {
				ids[0] = 24;
			}
			count = 1;
			break;
		case 5:
			ids[0] = leftToRight ? 17 : 15;
			count = 1;
			break;
		case 6:
			ids[0] = leftToRight ? 20 : 18;
			count = 1;
			break;
		case 12:
			ids[0] = leftToRight ? 22 : 21;
			count = 1;
			break;
		}
		// Example: direction 5 at distance 570 gives {17, 30}, which becomes {30, 17} in
		// left-to-right after the swap below, or {15, 30} otherwise. Either way 2 is returned.
		if (distance == 3200) {
			ids[count] = 36;
		} else if (distance == 2200) {
			ids[count] = 37;
		} else if (distance == 570) {
			ids[count] = 30;
		} else {
			ids[count] = 33;
		}
		// In left-to-right, a direction and distance pair is swapped so that the distance clip plays
		// first.
		if (leftToRight && count + 1 == 2) {
			int temp = ids[0];
			ids[0] = ids[1];
			ids[1] = temp;
		}
		return count + 1;
	}

	/**
	 * Writes 27 alone for a distance of 50. Otherwise writes 26 followed by the same distance clip
	 * fillSoundIds would choose, and returns the count written.
	 */
	protected final int estimateDelay(int distance, int[] ids) {
		if (distance == 50) {
			ids[0] = 27;
			return 1;
		}
		ids[0] = 26;
		if (distance == 3200) {
			ids[1] = 36;
		} else if (distance == 2200) {
			ids[1] = 37;
		} else if (distance == 570) {
			ids[1] = 30;
		} else {
			ids[1] = 33;
		}
		return 2;
	}

	protected final int computeCombinedCost(int firstDirection, boolean firstAlt,
			boolean firstVariantA, boolean firstVariantB,
			int secondDirection, boolean secondAlt, boolean secondVariantA,
			boolean secondVariantB, int[] ids,
			boolean includeFirst) {
		// Lays out an optional first direction at distance 50, then clip 39, then the second
		// direction's clips copied from a scratch array of 10. With includeFirst false and second
		// direction 5, ids becomes {39, 17} and 2 is returned.
		int firstCount = 0;
		int[] secondIds = new int[10];
		if (includeFirst) {
			firstCount = fillSoundIds(50, firstDirection, firstAlt, firstVariantA, firstVariantB, ids);
		}
		ids[firstCount] = 39;
		int secondCount = fillSoundIds(50, secondDirection, secondAlt, secondVariantA, secondVariantB, secondIds);
		int pos = firstCount + 1;
		int j = 0;
		while (j < secondCount) {
			ids[pos] = secondIds[j];
			j++;
			pos++;
		}
		return firstCount + secondCount + 1;
	}

	public final void clearQueue() {
		synchronized (queue) {
			queue.removeAllElements();
		}
	}

	public final void terminate() {
		stopped = true;
	}

	/**
	 * Pads one-digit ids with a leading zero, so 5 gives "05" and the path /05.mp3.
	 */
	private String formatId(Integer id) {
		String text;
		if ((text = id.toString()).length() == 1) {
			return new StringBuffer().append("0").append(text).toString();
		}
		return text;
	}

	/**
	 * Neither stop nor start changes enabled. Both apply its current mute state to the current
	 * volume control, if one exists.
	 */
	public final void stop() {
		synchronized (muteLock) {
			setMute(!enabled);
		}
	}

	public final void start() {
		synchronized (muteLock) {
			setMute(!enabled);
		}
	}

	private void setMute(boolean mute) {
		if (volume != null) {
			volume.setMute(mute);
		}
	}
}
