/*
 * Runs one full-screen particle effect through a single shared instance. loadEffect reads a header
 * of shorts from /particle<id>.ui (mode, particle count, base speed, animation flag, image count),
 * allocates parallel per-particle arrays and loads the frame images. On each tick, update moves
 * the particles and respawns any that leave the area on a random edge. render draws them and steps
 * their frames, and both methods do nothing while the effect is inactive.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleEffect {
	
	private static ParticleEffect instance;
	
	private short[] posX;
	
	private short[] posY;
	
	private byte[] velX;
	
	private byte[] velY;
	
	private byte[] frames;
	
	private Image[] images;
	
	private byte mode;
	
	private boolean animated;
	
	/**
	 * Starting at -1 means a first call with -1 only clears active, and any other id loads.
	 */
	private byte currentEffect = -1;
	
	/**
	 * Static, like baseSpeed, but taken from the header of the last loaded effect and used as the
	 * length of every per-particle array.
	 */
	private static byte particleCount;
	
	private boolean active;
	
	// [0] and [3] are fixed spawn edges, [1] and [2] are masks for random spawn positions
	private short[] spawnBounds;
	
	private static byte baseSpeed;
	
	private ParticleEffect() {
	}
	
	public static ParticleEffect getInstance() {
		return instance;
	}
	
	static {
		ParticleEffect.instance = new ParticleEffect();
		ParticleEffect.particleCount = 0;
		ParticleEffect.baseSpeed = 0;
	}
	
	public final void loadEffect(byte effectId) {
		// Reloading the current id reads no files; it only turns the effect on again, or off for a
		// negative id.
		if (this.currentEffect == effectId) {
			if (effectId < 0) {
				this.active = false;
			} else {
				this.active = true;
			}
			return;
		}
		this.currentEffect = effectId;
		if (effectId < 0) {
			this.posX = null;
			this.posY = null;
			this.velX = null;
			this.velY = null;
			this.frames = null;
			this.images = null;
			this.active = false;
			return;
		}
		this.active = true;
		final String prefix = "/particle" + effectId;
		final short[] header = ResourceLoader.readShortArray(prefix + ".ui");
		this.mode = (byte)header[0];
		ParticleEffect.particleCount = (byte)header[1];
		ParticleEffect.baseSpeed = (byte)header[2];
		this.animated = (header[3] != 0);
		this.posX = null;
		this.posY = null;
		this.velX = null;
		this.velY = null;
		this.frames = null;
		this.posX = new short[ParticleEffect.particleCount];
		this.posY = new short[ParticleEffect.particleCount];
		this.velX = new byte[ParticleEffect.particleCount];
		this.velY = new byte[ParticleEffect.particleCount];
		this.frames = new byte[ParticleEffect.particleCount];
		switch (this.mode) {
		case 0: {
			for (short n = 0; n < ParticleEffect.particleCount; ++n) {
				// At -100 every particle counts as off screen, so the first update respawns them
				// all.
				this.posX[n] = -100;
				this.posY[n] = -100;
				this.velX[n] = 0;
				this.velY[n] = 0;
				this.frames[n] = 0;
			}
			this.spawnBounds = new short[4];
			// Mode 0 spawns on the right or bottom edge and, with negative speeds, drifts up and
			// left.
			this.spawnBounds[0] = Game.screenWidth;
			this.spawnBounds[3] = (short)Game.screenHeight;
			this.spawnBounds[1] = (short)roundUpToMask(Game.screenHeight);
			this.spawnBounds[2] = (short)roundUpToMask(Game.screenWidth);
			break;
		}
		case 1: {
			for (short n = 0; n < ParticleEffect.particleCount; ++n) {
				this.posX[n] = (short)(Game.screenWidth + 1);
				this.posY[n] = (short)(Game.screenHeight + 1);
				this.velX[n] = 0;
				this.velY[n] = 0;
				this.frames[n] = 0;
			}
			this.spawnBounds = new short[4];
			// Mode 1 spawns on the left or top edge and drifts down and right.
			this.spawnBounds[0] = 0;
			this.spawnBounds[3] = 0;
			this.spawnBounds[1] = (short)roundUpToMask(Game.screenHeight);
			this.spawnBounds[2] = (short)roundUpToMask(Game.screenWidth);
			break;
		}
		}
		this.images = null;
		this.images = new Image[header[4]];
		for (int i = 0; i < this.images.length; ++i) {
			try {
				this.images[i] = Image.createImage(prefix + i + ".png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the smallest 2^k - 1 above n, used as a bit mask; e.g. n = 320 steps v through 1, 3,
	 * ... 255 to 511.
	 */
	private static int roundUpToMask(int n) {
		int v = 1;
		while (n >= v) {
			v = (v << 1 | 0x1);
		}
		return v;
	}
	
	private void resetParticle(final short index) {
		// One random int drives the respawn: the sign bit picks the edge, the low bits the
		// position along it, bits 24-31 the frame and bits 16-23 the speeds.
		final int rnd = Game.random.nextInt();
		if ((rnd & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
			this.posX[index] = this.spawnBounds[0];
			this.posY[index] = (short)(this.spawnBounds[1] & rnd);
		} else {
			this.posX[index] = (short)(this.spawnBounds[2] & rnd);
			this.posY[index] = this.spawnBounds[3];
		}
		if (this.images.length > 1) {
			this.frames[index] = (byte)((rnd >>> 24) % this.images.length);
		}
		switch (this.mode) {
		case 0: {
			// E.g. baseSpeed 2 with bits 20-23 equal to 5 gives velX = -7 here and +7 in mode 1.
			this.velX[index] = (byte)(-(ParticleEffect.baseSpeed + (rnd >> 20 & 0xF)));
			this.velY[index] = (byte)(-(ParticleEffect.baseSpeed + (rnd >> 16 & 0xF)));
			break;
		}
		case 1: {
			this.velX[index] = (byte)(ParticleEffect.baseSpeed + (rnd >> 20 & 0xF));
			this.velY[index] = (byte)(ParticleEffect.baseSpeed + (rnd >> 16 & 0xF));
			break;
		}
		}
	}
	
	public final void update() {
		if (!this.active) {
			return;
		}
		switch (this.mode) {
		case 0: {
			for (short n = 0; n < ParticleEffect.particleCount; ++n) {
				if (this.posX[n] < 0 || this.posY[n] < 0) {
					this.resetParticle(n);
				} else {
					this.posX[n] += this.velX[n];
					this.posY[n] += this.velY[n];
				}
			}
			break;
		}
		case 1: {
			for (short n = 0; n < ParticleEffect.particleCount; ++n) {
				if (this.posX[n] > 240 || this.posY[n] > 320) {
					this.resetParticle(n);
				} else {
					this.posX[n] += this.velX[n];
					this.posY[n] += this.velY[n];
				}
			}
			break;
		}
		}
	}
	
	public final void render(final Graphics graphics) {
		if (!this.active) {
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		for (short n = 0; n < ParticleEffect.particleCount; ++n) {
			graphics.drawImage(this.images[this.frames[n]], this.posX[n], this.posY[n], 0);
		}
		// Frames advance once per render call and wrap to 0, so animation speed follows the draw
		// rate.
		if (this.animated) {
			for (short n = 0; n < ParticleEffect.particleCount; ++n) {
				++this.frames[n];
				if (this.frames[n] >= this.images.length) {
					this.frames[n] = 0;
				}
			}
		}
	}
	
	public final void setActive(final boolean active) {
		// Ignored until an effect has loaded images.
		if (this.images != null) {
			this.active = active;
		}
	}
	
}
