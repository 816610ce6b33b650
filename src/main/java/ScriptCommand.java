/*
 * Decodes one script command from a short[] stream and runs it one step per call to execute. The
 * constructor reads the opcode word and works out how many argument words follow. Fixed-length
 * opcodes take their total length, opcode included, from argCounts. Variable-length opcodes read
 * their own length or subcommand words. getLength reports how many words the command took, so a
 * caller can advance to the next command. Multi-frame commands use first to run set-up once and
 * keep running until done is set, which isDone exposes.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ScriptCommand {
    

	/**
	 * Index into argCounts and the dispatch key for both execute and getLength.
	 */
	private short opcode;
	/**
	 * Argument words copied out of the stream. It stays null for opcodes whose argCounts entry is
	 * 1, and for opcode 0.
	 */
	private short[] args;
	/**
	 * Set once the command has finished its work. Commands that wait on the HUD, the camera or a
	 * counter leave it false across calls.
	 */
	private boolean done;
	/**
	 * True until the first execute call of a multi-frame command has done its one-time set-up.
	 */
	private boolean first;
	//             0  1  2  3  4  5  6  7  8  9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30
	private static final int[] argCounts = { 0, 2, 3, 3, 4, 2, 1, 3, 4, 2, 0, 0, 0, 1, 1, 0, 1, 1, 2, 2, 2, 4, 5, 2, 0, 4, 5, 0, 0, 0, 0};
	/**
	 * Bit masks indexed by a script key number, used by opcode 2 (subcommands 4 and 5) and opcode
	 * 7. Index 19 maps to 0, so no bit is set for it.
	 */
	public static final int[] keyMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 0x40000, 0x80000, 1024, 2048, 4096, 8192, 16384, 0x10000, 0x8000, 0, 0x20000};

	/**
	 * For an opcode with argCounts n > 1, the n - 1 words after the opcode become args. A count of
	 * 0 means the length is encoded in the stream, and the switch below reads it.
	 */
	public ScriptCommand(short[] data, int offset) {
		this.done = false;
		this.first = true;
		this.args = null;
		this.opcode = data[offset];
		if (argCounts[this.opcode] > 1) {
			this.args = new short[argCounts[this.opcode] - 1];
			for(int i=0; i<this.args.length; i++)
				this.args[i] = data[offset+i+1]; 
		} else if (argCounts[this.opcode] == 0) {
			// Opcode 0 has a count of 0 and no case here, so its args stay null.
			switch (this.opcode) {
				case 10:
				{
					// The first word is a record count n that is kept as args[0]. A positive n
					// means 3-word records and a negative n means 4-word records. For example, n =
					// 2 gives 7 words and n = -2 gives 9 words.
					if (data[offset+1] >= 0) {
						this.args = new short[data[offset+1]*3+1];
					} else {
						this.args = new short[(-data[offset+1] << 2)+1];
					}
					for(int i=0; i<this.args.length; i++)
						this.args[i] = data[offset+i+1];
					break;
				}
				case 11:
				case 27:
				{
					// The length word is not stored, so args holds only the payload. getLength
					// adds 2 back for the opcode and the length word.
					this.args = new short[data[offset+1]];
					for(int i=0; i<this.args.length; i++)
						this.args[i] = data[offset+1+i+1];
					break;
				}
				// dialog command with subcommands
				case 12:
				{
					switch (data[offset+1]) {
						case 0:
						case 1:
							// Subcommands 0 and 1 store the subcommand, the count N and then the N
							// words, so args is N + 2 long.
							this.args = new short[data[offset+1+1]+1+1];
							for(int i=0; i<this.args.length; i++)
								this.args[i] = data[offset+i+1];
							break;
						default:
							// the groups that follow are each prefixed by their length
							short[][] values = (data[offset+1] > 0) ? new short[data[offset+1]][] : new short[-data[offset+1]][];
							// For example, subcommand 2 with groups of length 3 and 1 gives len =
							// (1 + 3) + (1 + 1) = 6. The values array is only used for its length,
							// to count the groups.
							int len = 0;
							for(int i=0,offset2 = offset+1+1; i<values.length; i++) {
								len += (1+data[offset2]);
								offset2 += (1+data[offset2]);
							}
							// One more word for the subcommand itself, which is copied as args[0].
							len++;
							this.args = new short[len];
							for(int i=0; i<this.args.length; i++)
								this.args[i] = data[offset+i+1];
							break;
					}
					break;
				}
				case 15:
				{
					switch (data[offset+1]) {
						case -1:
						case -3:
							// args[1] takes the word after the subcommand. The loop then starts at
							// offset + 4, so the count word at offset + 3 is skipped, and
							// getLength adds 2 for it and the opcode. For example, a count of 3
							// gives 5 args and 7 words consumed.
							this.args = new short[data[offset+3] + 1 + 1];
							this.args[0] = data[offset+1];
							this.args[1] = data[offset+2];
							for(int i=2; i<this.args.length; i++)
								this.args[i] = data[offset+i+2];
							break;
						case -2:
							this.args = new short[2];
							this.args[0] = data[offset+1];
							this.args[1] = data[offset+2];
							break;
						default:
							this.args = new short[1];
							this.args[0] = data[offset+1];
					}
					break;
				}
				case 24:
				{
					switch (data[offset+1]) {
						case 0:
						case 1:
							// args[0] is the subcommand, followed by N character words. The length
							// word is skipped by the shared copy loop below. Subcommand 2 keeps 2
							// extra trailing words and the default keeps 3; spawnCreatures reads them
							// from the end.
							this.args = new short[data[offset+1+1] + 1];
							break;
						case 2:
							this.args = new short[data[offset+1+1]+1+1+1];
							break;
						// Subcommand 7 is a fixed 5-word block, subcommand included. The early
						// return skips the shared copy below, which would drop the length word.
						case 7:
							this.args = new short[5];
							for(int i=0; i<this.args.length; i++)
								this.args[i] = data[offset+i+1];
							return;
						default:
							// A default subcommand keeps N character words plus 3 trailing words.
							this.args = new short[data[offset+1+1]+1+1+1+1];
							break;
					}
					this.args[0] = data[offset+1];
					// args[i] reads from offset + i + 2, past the opcode, the subcommand and the
					// length word.
					for(int i=1; i<this.args.length; i++)
						this.args[i] = data[offset+i+1+1];
					break;
				}
				case 28:
				case 29:
				case 30:
				{
					// Same length-prefixed layout as opcodes 11 and 27.
					this.args = new short[data[offset+1]];
					for(int i=0; i<this.args.length; i++)
						this.args[i] = data[offset+1+i+1];
					break;
				}
			}
		}
	}

	
	// case 3
	private void scrollToTarget() {
		// It completes in a single call, because done is set before any early return.
		PlayerCharacter playerCharacter = PlayerCharacter.getInstance();
		this.done = true;
		// Nothing happens when player movement is off and the command queue position is negative.
		if (!playerCharacter.isMoveEnabled() && InputController.getInstance().getCommandQueue().getPosition() < 0) {
			return;
		}
		// When both words lie in -4096..-1, the negated values are taken as a plain player
		// position, with no camera move. For example, -100 and -50 place the player at 100, 50.
		if ((this.args[0] & 0xf000) == 61440 && (this.args[1] & 0xf000) == 61440) {
			playerCharacter.setPosition((short) -this.args[0], (short) -this.args[1]);
			return;
		}
		
		if ((this.args[0] & 0x8000) == 32768) {
			Dialogs dialogs = Dialogs.getInstance();
			// The dialog index is formed from bits 12–14 of args[0] as its high bits and the top
			// nibble of args[1] as its low four bits. For example, 0x9064 and 0x3032 give index
			// 0x13, and after masking the coordinates are 100 and 50.
			if (dialogs.getCurrentIndex() != ((this.args[0] & 0x7000) >> 8 | (this.args[1] & 0xf000) >> 12)) {
				return;
			}
			
			// Masking leaves the 12-bit coordinates.
			this.args[0] &= 4095;
			this.args[1] &= 4095;
			
			playerCharacter.setControlState((short) 1);
		}
		
		Camera camera = Camera.getInstance();
		// The camera first steps back by 10 until both axes are at most 0, so the forward moves
		// below start from the origin.
		while (camera.getX() > 0) {
			camera.moveBy(-10, 0);
		}
		while (camera.getY() > 0) {
			camera.moveBy(0, -10);
		}
		
		short[] ids = playerCharacter.getSavedPosition();
		// A saved position overrides the target only when both are set. They are reset to -1 so they
		// apply once.
		if (ids[0] != -1 && ids[1] != -1) {
			this.args[0] = ids[0];
			this.args[1] = ids[1];
			ids[0] = -1;
			ids[1] = -1;
		}
		
		playerCharacter.setPosition(this.args[0], this.args[1]);
		// The camera moves in steps of 10 with one final partial step, so it travels exactly x
		// minus half the screen width. For example, 25 gives moves of 10, 10 and 5. Targets left
		// of the half width leave it at the origin.
		int remainingX = this.args[0] - Game.screenHalfWidth;
		if (remainingX > 0) {
			while (remainingX > 0) {
				remainingX -= 10;
				if (remainingX >= 0) {
					camera.moveBy(10, 0);
				} else {
					camera.moveBy(-remainingX, 0);
				}
				
			}
		}
		
		// The same stepping is applied vertically, against half the screen height.
		int remainingY = this.args[1] - (Game.screenHeight >> 1);
		if (remainingY > 0) {
			while (remainingY > 0) {
				remainingY -= 10 ;
				if (remainingY >= 0) {
					camera.moveBy(0, 10);
				} else {
					camera.moveBy(0, -remainingY);
				}
				
			}
		}
		
		playerCharacter.updateCamera();
	}

	// case 4
	private boolean scrollToward(Camera camera, int targetX, int targetY) {
		// Moves the camera at most 14 units per axis toward the target and returns true when both
		// axes are finished. When both targets are negative, it recurses with the original values
		// until both are reached, and then returns true.
		boolean negated = false;
		boolean doneY = false;
		boolean doneX = false;
		int originalX = 0;
		int originalY = 0;
		if (targetX < 0 && targetY < 0) {
			originalX = targetX;
			originalY = targetY;
			targetX = -targetX;
			targetY = -targetY;
			negated = true;
		}
		
		// For example, with the camera at 100 and the target at 30, dx is 70. Five calls move -14
		// each, and the fifth call, with dx = 14, finishes X.
		int dx = camera.getX() - targetX;
		int dy = camera.getY() - targetY;
		int blockedX, blockedY;
		if (dx > 14) {
			blockedX = camera.moveBy(-14, 0);
		} else if (dx < -14) {
			blockedX = camera.moveBy(14, 0);
		} else {
			blockedX = camera.moveBy(-dx, 0);
			doneX = true;
		}
		
		// A moveBy result of 14 also marks the axis as finished.
		if (blockedX == 14) {
			doneX = true;
		}
		
		if (dy > 14) {
			blockedY = camera.moveBy(0, -14);
		} else if (dy < -14) {
			blockedY = camera.moveBy(0, 14);
		} else {
			blockedY = camera.moveBy(0, -dy);
			doneY = true;
		}
		
		if (blockedY == 14) {
			doneY = true;
		}
		
		// negative targets keep moving within the same call until reached
		if (negated & !(doneX & doneY)) {
			this.scrollToward(camera, originalX, originalY);
			return true;
		}
		
		return doneX & doneY;
	}

	/**
	 * The wipe starts only on the first call. Later calls just poll the HUD until its transition
	 * is done.
	 */
	private void runScreenWipe(boolean expand) {
		HudRenderer hud = HudRenderer.getInstance();
		if (this.first) {
			hud.startScreenWipe(expand);
		}
		
		this.first = false;
		if (hud.isTransitionDone()) {
			this.done = true;
		}
	}

	// case 15, 16
	private void skipNext() {
		// Advancing the queue here makes the command that follows this one be skipped.
		InputController.getInstance().getCommandQueue().advance();
		this.done = true;
	}

	// case 22
	private void setScrollLimits() {
		// args holds four limit words that are passed to camera.restore. The camera state before
		// the change is cached under "slc" so that subcommand -1 can put it back. There is one
		// slot, so each save replaces the last one.
		Camera camera = Camera.getInstance();
		HudRenderer hud = HudRenderer.getInstance();
		// Restore: the four cached ints replace args, and the cache entry is removed.
		if (this.args[0] == -1) {
			int[] saved = (int[]) hud.getCachedObject("slc");
			byte i = 0;
			while (i < 4) {
				this.args[i] = (short) saved[i];
				++i;
			}
			
			hud.removeCachedObject("slc");
		} else if (this.args[0] == -2) {
			hud.putCachedObject("slc", camera.saveState());
			this.args[0] = (short) camera.getX();
			this.args[1] = (short) camera.getY();
			this.args[2] = this.args[0];
			this.args[3] = this.args[1];
		} else {
			hud.putCachedObject("slc", camera.saveState());
		}
		
		// This runs in every branch, after the cache has been saved or read.
		camera.restore(this.args);
		this.done = true;
	}
	
	// case 24
	private void spawnCreatures() {
		// args[0] picks the subcommand. Most subcommands rebuild a name from one character per
		// word in args[1..] and hand it to ActorRegistry2 or Dialogs.
		switch(this.args[0]) {
			case 0: {
				// Subcommands 0 and 1 use every word after args[0] as characters.
				int diff = this.args.length - 1;
				StringBuffer tmpBuffer = new StringBuffer(diff);
				int i = 1;
				while(i < diff + 1) { // indices [1, this.args.length - 1]
					tmpBuffer.append((char) this.args[i]);
					i++;
				}
				Dialogs.getInstance().add(tmpBuffer.toString());
				ActorRegistry2.getInstance().resort();
				SpriteRenderer.getInstance().markDirty();
				this.done = true;
				break;
			}
			case 1: {
				int diff = this.args.length - 1;
				StringBuffer tmpBuffer = new StringBuffer(diff);
				int i = 1;
				while(i < diff + 1) { // indices [1, this.args.length - 1]
					tmpBuffer.append((char) this.args[i]);
					i++;
				}
				ActorRegistry2.getInstance().load(tmpBuffer.toString());
				SpriteRenderer.getInstance().markDirty();
				this.done = true;
				break;
			}
			case 2: {
				// Two trailing words follow the name. For example, with N = 4 args is 7 long and
				// the characters are args[1..4].
				int diff = this.args.length - 2;
				StringBuffer tmpBuffer = new StringBuffer(diff - 1);
				int i = 1;
				while(i < diff) { // indices [1, this.args.length - 3]
					tmpBuffer.append((char) this.args[i]);
					i++;
				}
				// The command repeats each call while spawnWave returns true and the last word is
				// still positive.
				if(!ActorRegistry2.getInstance().spawnWave(tmpBuffer.toString(), this.args)) {
					this.done = true;
					return;
				} else if (this.args[this.args.length-1] <= 0) {
					this.done = true;
				}
				break;
			}
			case 7: {
				ActorRegistry2.getInstance().spawnEntry(this.args);
				ActorRegistry2.getInstance().resort();
				SpriteRenderer.getInstance().markDirty();
				this.done = true;
				break;
			}
			default: {
				// Three trailing words follow the name. Here the second-to-last word decides when
				// a successful spawn ends the command.
				int diff = this.args.length - 3;
				StringBuffer tmpBuffer = new StringBuffer(diff - 1);
				int i = 1;
				while(i < diff) { // indices [1, this.args.length - 4]
					tmpBuffer.append((char) this.args[i]);
					i++;
				}
				if(ActorRegistry2.getInstance().spawnWave(tmpBuffer.toString(), this.args)) {
					SpriteRenderer.getInstance().markDirty();
					ActorRegistry2.getInstance().resort();
					if (this.args[this.args.length-2] <= 0) {
						this.done = true;
					}
				} else {
					this.done = true;
				}
				break;
			}
		}
	}

	// case 27
	private void runScript() {
		// It finishes at once, and the script is handed to InputController.
		InputController.getInstance().runScript(ResourceLoader.shortsToString(this.args, 0, this.args.length)); // converts the short array back to a string
		this.done = true;
	}
	
	// case 29
	private void handleStorage() {
		// For subcommands 3, 4, 5, 6 and 10, args[1] is a name length L, args[2..2+L) is the name,
		// and the parameters follow at 2 + L.
		HudRenderer instance = HudRenderer.getInstance();
		switch (this.args[0]) {
			case 0:
				instance.loadSpriteFromData(this.args, 2);
				break;
			
			case 1:
				instance.loadSpriteFromData(this.args, 3);
				break;
			
			case 2:
				instance.loadRenderFromData(this.args);
				break;
			
			case 6:
				// Subcommand 6 releases the cached Action and then falls through to 3, which
				// removes its cache entry.
				Action released = (Action) instance.getCachedObject(ResourceLoader.shortsToString(this.args, 2, 2 + this.args[1]));
				ActionFactory.getInstance().release(released);
			case 3:
				instance.removeCachedObject(ResourceLoader.shortsToString(this.args, 2, 2 + this.args[1]));
				break;
			
			case 4:
				ActionContext context;
				// A negative actor word binds the new Action to the player. Otherwise the word is
				// an ActorRegistry id.
				if (this.args[3 + this.args[1]] < 0) {
					context = PlayerCharacter.getInstance();
				} else {
					context = ActorRegistry.getInstance().getActor(this.args[3 + this.args[1]]);
				}
				
				Action created = (ActionFactory.getInstance()).create(this.args[2 + this.args[1]], context, null);
				instance.putCachedObject(ResourceLoader.shortsToString(this.args, 2, 2 + this.args[1]), created);
				break;
			
			case 5:
				((Action) instance.getCachedObject(ResourceLoader.shortsToString(this.args, 2, 2 + this.args[1]))).activate(this.args[2 + this.args[1]], this.args[3 + this.args[1]]);
				break;
			
			case 8:
				instance.loadGroundRender(this.args, (short) 1);
				break;
			
			case 7:
				instance.loadGroundRender(this.args, (short) 0);
				break;
			
			case 9:
				instance.loadLabeledRender(this.args);
				break;
			
			case 10:
				// The Transition takes the name and four following words, the last cast to byte.
				new Transition(ResourceLoader.shortsToString(this.args, 2, 2 + this.args[1]), this.args[2 + this.args[1]], this.args[2 + this.args[1] + 1], this.args[2 + this.args[1] + 1 + 1], (byte) this.args[2 + this.args[1] + 1 + 1 + 1]);
				break;
		}
		
		this.done = true;
	}

	// case 30
	private void selectBranch() {
		// args[0] picks a game value, and (operator, operand) pairs follow. For example, args [1,
		// a, 5, b, 10] has 2 pairs. An unknown source leaves the value at 0.
		short halfCount = (short) (this.args.length - 1 >> 1);
		int value = 0;
		switch (this.args[0]) {
			case 0:
				value = Game.lives;
				break;
			
			case 1:
				value = Game.stars;
				break;
			
			case 2:
				value = Dialogs.getInstance().getCount();
				break;
			
			case 3:
				value = Game.saveVersion;
				break;
			
			case 4:
				value = Game.screenState;
				break;
			
			case 5:
				value = PlayerCharacter.getLevel();
				break;
		}
		
		// If no pair matches, the selection is halfCount, one past the last pair. If pair 1
		// matches first, the selection is 1.
		int selected = halfCount;
		for(short pair = 0; pair < halfCount; pair++) {
			if (ResourceLoader.compareOp(this.args[1 + (pair << 1)], value, this.args[1 + (pair << 1) + 1])) {
				selected = pair;
				break;
			}
		}
		InputController.getInstance().getCommandQueue().setSelection((short) selected);
		this.done = true;
	}

	public final void execute() {
		// Each case either sets done in this call or returns with done false, so that the caller
		// calls again on a later frame.
		switch (this.opcode) {
			case 0:
				break;
			
			case 2: {
				// args[0] is a subcommand and args[1] its value. Every subcommand finishes in one
				// call.
				switch (this.args[0]) {
					case 0:
						if (this.args[1] == 0) {
							HudRenderer.getInstance().setHudState((byte) 0);
						} else {
							HudRenderer.getInstance().setHudState((byte) 1);
						}

						break;
					
					case 5:
						switch (this.args[1]) {
							case -2:
								PlayerCharacter.getInstance().setBeastAllowed(true);
								break;
							
							case -1:
								PlayerCharacter.setFlags(-1);
								break;
							
							default:
								// Values from 0 up to 20 index keyMasks. -1 passes all bits, and
								// -2 toggles the beast permission instead.
								PlayerCharacter.setFlags(keyMasks[this.args[1]]);
								break;
						}

						break;
					
					case 4:
						switch (this.args[1]) {
							case -2:
								PlayerCharacter playerChar;
								if ((playerChar = PlayerCharacter.getInstance()).isRiding()) {
									playerChar.update(1);
								}
								playerChar.setBeastAllowed(false);
								break;
								
							case -1:
								PlayerCharacter.clearFlags(-1);
								break;
								
							default:
								PlayerCharacter.clearFlags(keyMasks[this.args[1]]);
								break;
						}
						break;
					
					case 1:
						if (this.args[1] == 0) {
							ParticleEffect.getInstance().setActive(true);
						} else {
							ParticleEffect.getInstance().setActive(false);
						}

						break;
					
					case 2:
						Game.saveVersion = this.args[1];
						break;
					
					case 7:
						HudRenderer.getInstance().setCanTransition(this.args[1]);
						break;
					
					case 17:
						if (this.args[1] == 0) {
							HudRenderer.getInstance().finishScreenWipe(false);
						} else {
							HudRenderer.getInstance().finishScreenWipe(true);
						}

						break;
					
					case 3:
						switch (this.args[1]) {
							case 0:
							case 1:
							case 2:
							case 3:
							case -1:
								PlayerCharacter.getInstance().setControlState(this.args[1]);
								break;
							
							case 5:
								Game.optionF = true;
								break;
							
							case 6:
								Game.optionF = false;
								break;
						}

						break;
					
					case 18:
					case 10:
					case 8: {
						// args[1] is split into signed bytes. For example, 0x0305 gives highByte 3
						// and lowByte 5.
						byte highByte = (byte) (this.args[1] >> 8);
						byte lowByte = (byte) this.args[1];
						switch (this.args[0]) {
							case 10: {
								Image icon = null;
								if (highByte != -2) {
									// If loading fails, the stack trace is printed and icon stays
									// null, but the binding below still runs.
									try {
										icon = Image.createImage("/ui/skill_ico.png");
									}
									catch (IOException e) {
										e.printStackTrace();
									}
								}
								
								HudRenderer hud = HudRenderer.getInstance();
								switch (highByte) {
									case -3: {
										// The .ui file is read as byte pairs, and each pair is
										// passed to bindSkillImage as its last two arguments.
										byte[] data = ResourceLoader.readByteArray("/skill/" + lowByte + ".ui");
										int count = data.length >> 1;
										for(byte i = 0; i < count; ++i) {
											hud.bindSkillImage(icon, (short) 20, (short) 20, data[i<<1], data[(i<<1) + 1]);
										}

										break;
									}
									case -2:
										hud.clearSkillSlot(lowByte);
										break;
									default:
										hud.bindSkillImage(icon, (short) 20, (short) 20, highByte, lowByte);
										break;
								}
								break;
							}
							case 18: {
								ActorRegistry.getInstance().setState(highByte, lowByte);
								break;
							}
							case 8: {
								HudRenderer.getInstance().startShake(highByte, lowByte);
								break;
							}
						}
						break;
					}
					
					case 9:
						InputController.getInstance().getCommandQueue().setSelection(this.args[1]);
						break;
					
					case 19:
						HudRenderer.getInstance().removePopupsOfType((byte) this.args[1]);
						break;
					
					case 11:
						// -1 clears every actor.
						if (this.args[1] == -1) {
							ActorRegistry.getInstance().clear();
							break;
						}
						
						// Other negative values encode the id as -v - 2, so -3 removes actor 1 and
						// -1 stays free for clear-all.
						if (this.args[1] < 0) {
							ActorRegistry.getInstance().remove(-this.args[1] - 2);
						} else {
							ActorRegistry.getInstance().remove(this.args[1]);
						}

						break;
					
					case 12:
						if (HudRenderer.getInstance().isMenuItemVisible(this.args[1])) {
							Game.screenState = 4;
						}
						break;
					
					case 13:
						if (this.args[1] == 0) {
							PlayerCharacter.getInstance().getMovement().setEnabled(true);
						} else {
							PlayerCharacter.getInstance().getMovement().setEnabled(false);
						}

						break;
					
					case 14:
						if (this.args[1] == 0) {
							PlayerCharacter.getInstance().setFrozen(true);
						} else {
							PlayerCharacter.getInstance().setFrozen(false);
						}

						break;
					
					case 16: {
						boolean enable = true;
						if (this.args[1] < 0) {
							// The sign is stripped in place, so args[1] keeps the positive option
							// bit from here on.
							this.args[1] = (short) -this.args[1];
							enable = false;
						}

						switch (this.args[1]) {
							case 1:
								Game.optionA = enable;
								break;
							case 2:
								Game.optionB = enable;
								break;
							case 4:
								Game.optionC = enable;
								break;
							case 8:
								Game.optionD = enable;
								if (!enable) {
									PlayerCharacter.setFlags(1);
								}
								break;
							case 16:
								Game.optionE = enable;
								break;
							
							case 32:
								// When accountData[0] is -1, fullExpGain is forced on regardless
								// of the sign.
								if (Game.accountData[0] == -1) {
									PlayerCharacter.fullExpGain = true;
								} else {
									PlayerCharacter.fullExpGain = enable;
								}
								break;
						}
						break;
					}
					
					case 15:
						PlayerCharacter.getInstance().setDefaultMode(this.args[1]);
						break;
					
					case 6:
						switch (this.args[1]) {
							// Sentinel values adjust the counters. Any other value sets lives when
							// positive or zero, and sets stars to its negation when negative, so
							// -3 gives 3 stars.
							case -10000:
								Game.stars++;
								break;
							case -9999:
								Game.stars = 0;
								break;
							case 10000:
								Game.lives++;
								break;
							default:
								if (this.args[1] >= 0) {
									Game.lives = (byte) this.args[1];
								} else {
									Game.stars = (byte) -this.args[1];
								}
								break;
						}
						break;
					
					case 20:
						PlayerCharacter playerChar = PlayerCharacter.getInstance();
						// levelUp is called args[1] times, and a value of 0 or less does nothing.
						for(short i = 0; i < this.args[1]; i++) {
							playerChar.levelUp();
						}
						break;
				}

				this.done = true;
				break;
			}
			
			case 3: {
				this.scrollToTarget();
				break;
			}
			
			case 4: {
				Camera camera = Camera.getInstance();
				// Subcommands 0–3 pan by args[2] per call and count args[1] down by the same
				// amount. For example, 30 and 10 finish after three calls. Subcommand 3 pans +x, 2
				// pans -y, 1 pans -x and 0 pans +y.
				switch (this.args[0]) {
					case 3:
						camera.moveBy(this.args[2], 0);
						this.args[1] = (short) (this.args[1] - this.args[2]);
						if (this.args[1] <= 0) {
							this.done = true;
						}
						break;
						
					case 2:
						camera.moveBy(0, -this.args[2]);
						this.args[1] = (short) (this.args[1] - this.args[2]);
						if (this.args[1] <= 0) {
							this.done = true;
						}
						break;
						
					case 1:
						camera.moveBy(-this.args[2], 0);
						this.args[1] = (short) (this.args[1] - this.args[2]);
						if (this.args[1] <= 0) {
							this.done = true;
						}
						break;
						
					case 0:
						camera.moveBy(0, this.args[2]);
						this.args[1] = (short) (this.args[1] - this.args[2]);
						if (this.args[1] <= 0) {
							this.done = true;
						}
						break;
						
					case 4:
						if (this.first) {

							int targetY;
							int targetX;
							if (this.args[1] < 0) {
								targetX = -this.args[1];
								targetY = -this.args[2];
							} else {
								targetX = this.args[1];
								targetY = this.args[2];
							}

							// On the first call, the target point is converted once into a camera
							// offset (centred, clamped at 0) and stored back in args. The sign of
							// args[1] is reapplied to both words. If either offset clamps to 0,
							// the pair is no longer both negative, and scrollToward then steps once per
							// call.
							targetX = targetX - Game.screenHalfWidth;
							if (targetX < 0) {
								targetX = 0;
							}

							targetY = targetY - (Game.screenHeight >> 1);
							if (targetY < 0) {
								targetY = 0;
							}

							if (this.args[1] < 0) {
								this.args[1] = (short) -targetX;
								this.args[2] = (short) -targetY;
							} else {
								this.args[1] = (short) targetX;
								this.args[2] = (short) targetY;
							}

							this.first = false;
						}

						// A false result leaves done false, so the pan continues on later calls.
						if (!this.scrollToward(camera, this.args[1], this.args[2])) {
							return;
						}

						this.done = true;
						break;
						
					case 5:
						ActionContext target;
						if (this.args[2] == -1) {
							target = PlayerCharacter.getInstance();
						} else {
							target = ActorRegistry.getInstance().getActor(this.args[2]);
						}

						// The target position is read again each call, so the camera follows an
						// actor that moves. An args[2] of -1 means the player.
						int scrollX = target.getX() - Game.screenHalfWidth;
						int scrollY = target.getY() - (Game.screenHeight >> 1);
						if (scrollX < 0) {
							scrollX = 0;
						}

						if (scrollY < 0) {
							scrollY = 0;
						}

						// args[1] of -1 negates both offsets to request scrollToward's
						// move-until-reached mode. The same clamp-to-0 caveat applies.
						if (this.args[1] == -1) {
							scrollX = -scrollX;
							scrollY = -scrollY;
						}

						if (!this.scrollToward(camera, scrollX, scrollY)) {
							return;
						}

						// Once the camera reaches the player, updateCamera resumes normal
						// following.
						if (this.args[2] == -1) {
							PlayerCharacter.getInstance().updateCamera();
						}

						this.done = true;
						break;
				}
				break;
			}
			
			case 22: {
				this.setScrollLimits();
				break;
			}

			case 23: {
				switch (this.args[0]) {
					case 1:
						ActorRegistry.getInstance().setVisible(true);
						break;
					case 2:
						ActorRegistry.getInstance().setVisible(false);
						break;
					case 0:
						ActorRegistry.getInstance().getSpeaker().reset();
						break;
					case 5:
						Game.getInstance().setPaused(false);
						break;
					case 4:
						Game.getInstance().setPaused(true);
						break;
					case 6:
						PlayerCharacter.getInstance().setStunned();
						break;
					case 7:
						Game.screenState = 1;
						break;
					case 8:
						PlayerCharacter.getInstance().cancelPending();
						break;
					case 9:
						HudRenderer.getInstance().startWhiteFlash();
						break;
				}

				this.done = true;
				break;
			}

			case 9: {
				// The jump target is args[0].
				InputController.getInstance().jumpTo(this.args[0]);
				this.done = true;
				break;
			}

			case 10: {
				ActorRegistry.getInstance().load(this.args);
				// args is dropped after loading. getLength reads args.length for this opcode, so
				// it has to be read before execute runs.
				this.args = null;
				this.done = true;
				break;
			}

			case 21: {
				ActorRegistry.getInstance().runCommand(this.args);
				// The command repeats while args[2] is positive after runCommand.
				if (this.args[2] > 0) {
				} else {
					this.done = true;
				}
				break;
			}

			case 16: {
				this.skipNext();
				break;
			}

			case 25: {
				ActorManager actorManager = ActorManager.getInstance();
				switch (this.args[0]) {

					case 2: {
						// args[2] of 0 equips and any other value unequips. When unequipping,
						// args[1] is the slot index itself.
						if (this.args[2] == 0) {
							// Subtracting -1 adds 1 to the id. The item's record index picks its slot,
							// and index 0 also sets the figure's weapon.
							Item item = new Item(this.args[1] - -1);
							Item[] slots = ActorManager.getInstance().getEquipped();
							switch (item.getRecordIndex()) {
								case 0:
									slots[0] = item;
									PlayerCharacter.getInstance().getMovement().setWeapon(slots[0].getWeapon());
									break;
								case 1:
									slots[1] = item;
									break;
								case 2:
									slots[2] = item;
									break;
								case 3:
									slots[3] = item;
									break;
							}

							PlayerCharacter.getInstance().refreshStats();
						} else {
							Item[] slots = ActorManager.getInstance().getEquipped();
							slots[this.args[1]] = null;
							if (this.args[1] == 0) {
								// Clearing slot 0 also resets the figure's weapon to 0.
								PlayerCharacter.getInstance().getMovement().setWeapon((short) 0);
							}
							PlayerCharacter.getInstance().refreshStats();
						}
						break;
					}

					case 0: {
						// A non-negative id goes to the manager, or is dropped at the player's
						// position if add fails. A negative id is stored negated back into
						// args[1], and a failed add is queued with addPending.
						if (this.args[1] >= 0) {
							Item item = new Item(this.args[1] - -1);
							item.setCount(this.args[2]);
							if (!actorManager.add(item)) {
								PlayerCharacter playerCharacter = PlayerCharacter.getInstance();
								actorManager.addAt(playerCharacter.getX(), playerCharacter.getY(), item);
							}
						} else {
							this.args[1] = (short) -this.args[1];
							Item item = new Item(this.args[1] - -1);
							item.setCount(this.args[2]);
							if (!actorManager.add(item)) {
								actorManager.addPending(item);
							}
						}

						break;
					}

					case 1:
						actorManager.remove(this.args[1]);
						break;
				}

				this.done = true;
				break;
			}
			
			case 27: {
				this.runScript();
				break;
			}

			case 28: {
				Game.screenState = 6;
				// Sets screenState 6 and hands the whole argument block to the shop.
				HudRenderer.getInstance().openShop(this.args);
				this.done = true;
				break;
			}
			case 13: {
				this.runScreenWipe(false);
				break;
			}
			case 14: {
				this.runScreenWipe(true);
				break;
			}
			
			case 17: {
				InputController.getInstance().getCommandQueue().stop();
				this.done = true;
				break;
			}

			case 1: {
				// args[0] is a frame countdown. A value of 3 takes four calls: three decrements
				// and then the finishing call.
				if (this.args[0] > 0) {
					this.args[0]--;
					break;
				}
				this.done = true;
				break;
			}
			
			case 18: {
				InputController.getInstance().setMode(this.args[0]);
				this.done = true;
				break;
			}

			case 7: {
				switch (Game.screenState) {
					case 4:
						// The key mask goes to the menu in screenState 4 or to the player in state
						// 2. In any other state the call only counts down.
						HudRenderer.getInstance().handleMenuKey(keyMasks[this.args[0]]);
						break;

					case 2:
						PlayerCharacter.getInstance().update(keyMasks[this.args[0]]);
						break;
				}

				// args[1] counts calls, so a value of 2 ends after the second call.
				this.args[1] = (short) (this.args[1] - 1);
				if (this.args[1] <= 0) {
					this.done = true;
					return;
				}
				break;
			}
			
			case 6: {
				if (this.first) {
					// The transition is reset once, and later calls only wait for it to finish.
					HudRenderer.getInstance().resetTransition();
				}

				this.first = false;
				if (HudRenderer.getInstance().isTransitionDone()) {
					this.done = true;
				}
				break;
			}
			
			case 5: {
				if (this.first) {
					HudRenderer.getInstance().startLetterboxClose(this.args[0]);
				}

				this.first = false;
				if (!HudRenderer.getInstance().isTransitionDone()) {
				} else {
					this.done = true;
				}
				break;
			}
			
			case 26: {
				// A first word of 7 removes type-2 popups. Other values build a Shake from the
				// four words.
				if (this.args[0] == 7) {
					HudRenderer.getInstance().removePopupsOfType((byte) 2);
				} else {
					new Shake(this.args[0], this.args[1], this.args[2], this.args[3]);
				}

				this.done = true;
				break;
			}
			
			case 19: {
				InputController.getInstance().setStage(this.args[0]);
				// Only positive stage numbers are also recorded as saveVersion.
				if (this.args[0] > 0) {
					Game.saveVersion = this.args[0];
				}
				this.done = true;
				break;
			}

			case 12: {
				DialogBox dialog = DialogBox.getInstance();
				// Set-up runs once: subcommand 1 shows coded text, 0 clears popups and starts a
				// type-6 transition, and any other value builds a menu.
				if (this.first) {
					switch (this.args[0]) {
						case 1:
							dialog.setTextFromCodes(this.args);
							break;

						case 0:
							HudRenderer.getInstance().clearPopups();
							new Transition((byte) 6, this.args[2]);
							break;

						default:
							dialog.setMenuEncoded(this.args);
							break;
					}

				}

				this.first = false;
				Game.getInstance().setAutoRepaint(false);
				// Auto repaint stays off while waiting and is turned back on when the dialog
				// finishes. Every branch returns, so control never falls through into opcode 11.
				switch (this.args[0]) {
					case 1:
						if (dialog.isHidden()) {
						} else {
							return;
						}

						Game.getInstance().setAutoRepaint(true);
						this.done = true;
						return;

					default:
						Game.computeKeyDelta();
						if (!dialog.handleKey(Game.keyDelta)) {
							return;
						}

						Game.getInstance().setAutoRepaint(true);
						// The chosen menu index becomes the queue's selection, and opcode 30 uses
						// the same slot.
						InputController.getInstance().getCommandQueue().setSelection(dialog.getSelectedIndex());
						this.done = true;
						return;

					case 0:
						Game.computeKeyDelta();
						// The dialog ends when scrolling completes or the key delta equals 32768.
						// The first popup is then removed.
						if (!dialog.stepScroll() && Game.keyDelta != 32768) {
							return;
						}

						Game.getInstance().setAutoRepaint(true);
						HudRenderer.getInstance().getPopups().removeElementAt(0);
						this.done = true;
						return;
				}
			}

			case 11: {
				if (this.first) {
					DialogBox.getInstance().setEncodedText(this.args);
				}

				this.first = false;
				(Game.getInstance()).setAutoRepaint(false);
				// The command waits each call until the encoded-text box reports closed.
				if (!DialogBox.getInstance().isClosed()) {
				} else {
					Game.getInstance().setAutoRepaint(true);
					this.done = true;
				}
				break;
			}

			case 20: {
				InputController.getInstance().setRate((this.args[0]));
				this.done = true;
				break;
			}
			
			case 8: {
				PlayerCharacter playerChar = PlayerCharacter.getInstance();
				Collider collider = PlayerCharacter.getInstance().getMovement();
				// args[0] picks a mode. -1..-4 and -5..-8 map to indices 0..3, for example -6
				// becomes 1. args[1] is the remaining distance and args[2] the step per call.
				switch (this.args[0]) {
					case -1:
					case -2:
					case -3:
					case -4:
						playerChar.applyStep((byte) (-this.args[0] - 1), (byte) this.args[2]);
						this.args[1] = (short) (this.args[1] - this.args[2]);
						if (this.args[1] <= 0) {
							// Only the step variants reset the mode id when the distance runs out.
							playerChar.setModeId((short) 0);
							this.done = true;
						}
						break;
						
					case -5:
					case -6:
					case -7:
					case -8:
						playerChar.applyDelta((byte) (-this.args[0] - 5), (byte) this.args[2]);
						this.args[1] = (short) (this.args[1] - this.args[2]);
						if (this.args[1] <= 0) {
							this.done = true;
						}
						break;
						
					default:
						// Any other args[0] is a mode id, set once with args[1] as its byte
						// parameter.
						if (this.first) {
							playerChar.setMode(this.args[0], (byte) this.args[1]);
						}

						this.first = false;
						// args[2] counts the collider's passes, not calls. The mode is kept only for
						// phase 32 with args[1] equal to 0.
						if (collider.passEnded()) {
							this.args[2] = (short) (this.args[2] - 1);
						}

						if (this.args[2] <= 0) {
							if (this.args[1] != 0 || this.args[0] != 32) {
								playerChar.setModeId((short) 0);
							}
						} else {
							return;
						}

						this.done = true;
						break;
				}
				break;
			}
			
			case 24: {
				this.spawnCreatures();
				break;
			}
			
			case 29: {
				this.handleStorage();
				break;
			}

			case 30: {
				this.selectBranch();
				break;
			}

			case 15: {
				// args[0] -1 or -3 loads dialog data, and -2 selects one dialog or clears all of
				// them with -1. Any other value is a dialog id.
				switch (this.args[0]) {
					case -1:
					case -3:
						Dialogs.getInstance().load(this.args);
						this.done = true;
						break;
						
					case -2:
						if (this.args[1] == -1) {
							Dialogs.getInstance().clearAll();
						} else {
							Dialogs.getInstance().select(this.args[1]);
						}

						this.done = true;
						break;
						
					default:
						// A level id first pauses the game and tries to start a screen wipe. first
						// stays true, and the start is retried, until startScreenWipe returns
						// true. HUD state 6 skips the wipe.
						if (Dialogs.getInstance().isLevel(this.args[0])) {
							HudRenderer hud = HudRenderer.getInstance();
							if (!this.first) {
								// On later calls, the level starts once HUD state 1 is ready, and
								// the screen state is reset to 0.
								if (!hud.isStateReady((short) 1)) {
									return;
								}

								Dialogs.getInstance().start(this.args[0]);
								Game.screenState = 0;
								Game.busy = true;
								this.done = true;
							} else {
								Game.getInstance().setPaused(true);
								if (hud.getState() != 6) {
									this.first = !hud.startScreenWipe(true);
								} else {
									this.first = false;
								}
							}
						} else {
							// Null or empty text skips the following command and finishes at once.
							String text = Dialogs.getInstance().getText(this.args[0]);
							if (text == null || (text.equals(""))) {
								this.skipNext();
								this.done = true;
							} else {
								if (this.first) {
									DialogBox.getInstance().setText(text);
								}

								(Game.getInstance()).setAutoRepaint(false);
								this.first = false;
								if (DialogBox.getInstance().isHidden()) {
									Game.getInstance().setAutoRepaint(true);
									// Once the box hides, a positive id is selected as its
									// negation, for example 5 becomes -5, and the following
									// command is skipped.
									if (this.args[0] > 0) {
										Dialogs.getInstance().select(-this.args[0]);
									}
									this.skipNext();
									this.done = true;
									return;
								}
							}
						}

						// Returning here instead of breaking has the same effect, because done has
						// already been decided above.
						return;
				}

				break;
			}
		}
	}

	public final int getLength() {
		// Fixed-length opcodes return their total count, opcode included. Variable ones add back
		// the words that are not kept in args.
		if (argCounts[this.opcode] > 0) {
			return argCounts[this.opcode];
		}

		switch (this.opcode) {
			case 12:
			case 10:
				return this.args.length + 1;

			case 11:
			case 27:
			case 28:
			case 29:
			case 30:
				return this.args.length + 2;

			case 15:
				// Subcommands -1 and -3 drop the count word, so 2 is added. For example, 5 args
				// means 7 words. Other subcommands add only the opcode.
				return this.args[0] == -3 || this.args[0] == -1 ? this.args.length + 2 : this.args.length + 1;

			case 24:
				switch (this.args[0]) {
					case 7:
						return this.args.length + 1;

					default:
						return this.args.length + 2;
				}
		}

		// Opcode 0 reaches here and reports a length of 0.
		return 0;
	}

	public final boolean isDone() {
		// The caller polls this after each execute to know when to move on.
		return this.done;
	}
}
