/*
 * Drives a set of front-end screens chosen by mode: setMode loads images, text and starting
 * positions, onKey and onKeyReleased move the selection or phase, and paint, called once per
 * frame, both advances the motion and draws it. Positions and speeds are fixed point with 5
 * fractional bits and mostly ease toward a target by a fifth or a quarter of the gap each frame. A
 * screen asks for the next one by setting nextScreen, which callers read through getNextScreen.
 * Pointer input comes through flags on GameMidlet.sPanel that paint reads and clears, and layout
 * sizes come from resource bytes read once in the static block.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Screen
{
	public ImageBank scrollHint;
	public ImageBank[] layers;
	public boolean completed;
	/**
	 * Count of comboKeys matched in a row; a wrong key resets it to 0.
	 */
	public int comboIndex;
	public ImageBank fontDisabled;
	public boolean downHeld;
	public ImageBank fontEnabled;
	/**
	 * Fixed-point shift of the whole list, changed in phase 2 to keep the selected row inside the
	 * list area.
	 */
	public int scrollOffset;
	/**
	 * Fixed-point y of the small logo and its easing target.
	 */
	public int currentY;
	public int targetY;
	/**
	 * originX, currentX and targetX are fixed-point y positions of the large logo, not x
	 * positions; originX is where it rests in mode 2.
	 */
	public int originX;
	public int currentX;
	public int targetX;
	/**
	 * Fixed-point distance the mode 7 text can scroll; 0 when it all fits.
	 */
	public int maxScroll;
	/**
	 * In the lists, fixed-point extra space added before each row, so row i sits (i+1) times it
	 * lower; it starts large enough to push the list below the screen.
	 */
	public int scrollSpeed;
	/**
	 * Per-frame growth of slideSpeed while the mode 7 text slides out; it grows by 33 every frame
	 * itself.
	 */
	public int accel;
	/**
	 * Fixed-point horizontal shift of the mode 7 text.
	 */
	public int slideSpeed;
	/**
	 * Fixed-point vertical scroll of the mode 7 text, eased toward targetOffset, which is kept
	 * between -maxScroll and 0.
	 */
	public int slideOffset;
	public int targetOffset;
	public int frame = 0;
	public ImageBank smallLogo;
	public ImageBank largeLogo;
	private String[] labels;
	private boolean[] itemEnabled;
	public int selected;
	private int[] labelWidths;
	public boolean dragging;
	public int dragStartX;
	public int dragStartY;
	public boolean dragMoved;
	public int lastY;
	public boolean blink;
	public boolean firstRun;
	/**
	 * Pixel top and bottom of the selected label as last painted; selectedTop holds 1000 until the
	 * first paint records a row.
	 */
	public int selectedBottom;
	public int selectedTop;
	public int slideIndex;
	/**
	 * In the lists: 0 rows slide in, 1 slide out after FIRE, 2 idle and taking input, 3 act on the
	 * selection. In mode 7: 0 text slides in, 1 slides out, 2 scrollable.
	 */
	public int phase;
	public ImageBank splash;
	public String[] lines;
	public String title;
	public String leftText;
	public String rightText;
	public int[] lineX;
	public int listTop;
	public int comboStep;
	public int mode;
	public static final int screenWidth;
	public static final int screenHeight;
	/**
	 * Wobble table for the highlight box; x and y read it a quarter period apart.
	 */
	public static final int waveOffsets[];
	// key sequence on the menu that unlocks the cheat
	public static final int comboKeys[];
	public static final int logoStart, smallGap, lineSpacing, rowHeight, mediumGap, wideGap, unit, wideGapTwice, unitTwice, bigGap;
	public static final int titleGap, panelGap, pictureGap, rowStep, rowStepFixed, slideGap, fillGap, absGap, clipGap, backgroundColor;
	public static final long splashDelay, logoDelay;
	public static final int trailGap;
	/**
	 * Screen requested next; 0 keeps the current one.
	 */
	public int nextScreen;
	public static boolean cheatUnlocked;
	/**
	 * Selection kept across Screen instances so mode 3 reopens on the last chosen item.
	 */
	public static int lastSelected = 0;
	/**
	 * Set by mode 2 so the next list keeps both logos where mode 2 left them instead of sliding
	 * them in from off screen.
	 */
	public static boolean fadingIn = false;
	public static final String backgroundPath;
	/**
	 * While paused, paint returns early until System.currentTimeMillis() passes pauseUntil.
	 */
	public static long pauseUntil = 0L;
	public static boolean paused = false;
	// screen corners to touch in order: top left, bottom right, top right, bottom left
	public static final int cornerSequence[] = {1, 3, 2, 4};
	public boolean upHeld;

	public Screen(int m)
	{
		this.nextScreen = 0;
		this.layers = new ImageBank[2];
		this.firstRun = true;
		this.selected = 0;
		this.slideIndex = 0;
		this.scrollOffset = 0;
		this.originX = logoStart;
		this.completed = false;
		this.comboIndex = 0;
		this.slideSpeed = 0;
		this.slideOffset = 0;
		this.targetOffset = 0;
		this.accel = 32;
		this.upHeld = false;
		this.downHeld = false;
		this.blink = false;
		this.comboStep = 0;
		this.selectedTop = 1000;
		// setMode runs last because it reads layers and originX and may overwrite fields set
		// above.
		this.setMode(m);
	}

	public void checkCorner()
	{
		if (!cheatUnlocked)
		{
			// A release away from all four 20-pixel corner squares yields 0, which never matches
			// and restarts the sequence.
			int corner = 0;
			int px = GameMidlet.sPanel.pointerX;
			int py = GameMidlet.sPanel.pointerY;
			if (px < 20 && py < 20) corner = 1;
			if (px > screenWidth - 20 && py < 20) corner = 2;
			if (px > screenWidth - 20 && py > screenHeight - 20) corner = 3;
			if (px < 20 && py > screenHeight - 20) corner = 4;
			// A wrong corner resets comboStep to 0 and is not retried as a first step: after top
			// left, a second top left resets, and the sequence must begin again.
			if (cornerSequence[this.comboStep] == corner)
			{
				this.comboStep++;
				if (this.comboStep == cornerSequence.length)
				{
					cheatUnlocked = true;
					// completed makes the next paint flash the screen white for one frame.
					completed = true;
				}
			}
			else
			{
				this.comboStep = 0;
			}
		}
	}

	// positions are fixed point with 5 fractional bits
	public int offscreenRight()
	{
		// Pixel y just below the bottom edge by fillGap, so the small logo ends out of view.
		return (Screen.screenHeight + Screen.fillGap) << 5;
	}

	public int offscreenLeft()
	{
		// Pixel y that puts the large logo fully above the top edge, fillGap beyond its height.
		return (0 - this.largeLogo.getImageHeight(0) - Screen.fillGap) << 5;
	}

	public int bottomY()
	{
		// Resting top of the small logo, absGap above the bottom edge.
		return Screen.screenHeight - this.smallLogo.getImageHeight(0) - Screen.absGap;
	}

	public int titleBottomY()
	{
		// Lowest y the selected row's bottom may reach before phase 2 scrolls the list up.
		return this.topY() + this.middleY() - Screen.titleGap;
	}

	public int middleY()
	{
		// Height of the list area between the logos; topY 46 and bottomY 184 with clipGap 2 give
		// 136.
		return this.bottomY() - this.topY() - Screen.clipGap;
	}

	public int topY()
	{
		// First y below the large logo, where the list area starts.
		return Screen.smallGap + this.largeLogo.getImageHeight(0) + Screen.clipGap;
	}

	public int listStartY()
	{
		return this.topY() + Screen.titleGap;
	}

	public void setMode(int m)
	{
		this.mode = m;
		this.phase = 0;
		switch (m)
		{
			case 1:
				this.smallLogo = new ImageBank(0, "/k50.hex");
				// A bank with no images is replaced by the cached default; the same fallback
				// follows in mode 2.
				if (this.smallLogo.getImageCount() == 0) this.smallLogo = ImageBank.getCached("/k14.hex");
				break;
			case 2:
				// Both logos start at the bottom edge and ease up to their resting places;
				// fadingIn tells the following list to start from there.
				Screen.fadingIn = true;
				this.largeLogo = new ImageBank(0, "/l16.hex");
				this.smallLogo = new ImageBank(0, "/l14.hex");
				if (this.largeLogo.getImageCount() == 0) this.largeLogo = ImageBank.getCached("/k16.hex");
				if (this.smallLogo.getImageCount() == 0) this.smallLogo = ImageBank.getCached("/k14.hex");
				this.splash = ImageBank.getCached("/k12.hex");
				this.layers[0] = new ImageBank(64, Screen.backgroundPath);
				String langCount = GameMidlet.ReadText(0, "/k60.hex");
				// Integer.parseInt throws NumberFormatException if the text read is not a plain
				// integer.
				if (langCount != null) GameMidlet.sLanguages = Integer.parseInt(langCount);
				this.currentY = Screen.screenHeight << 5;
				this.targetY = this.bottomY() << 5;
				if (Screen.trailGap != 0)
				{
					// With a nonzero trailGap the large logo rests trailGap above the small one
					// instead of at logoStart.
					this.originX = this.targetY - Screen.trailGap - (this.largeLogo.getImageHeight(0) << 5);
				}
				this.currentX = Screen.screenHeight << 5;
				this.targetX = this.originX;
				break;
			case 12:
			case 3:
				this.phase = 0;
				this.title = GameMidlet.ReadText(GameMidlet.TEXT_LOADING);
				if (this.layers[0] == null) this.layers[0] = ImageBank.getCached(Screen.backgroundPath, 80);
				GameMidlet.FlushCache();
				if (this.layers[1] == null) this.layers[1] = this.loadBackground();
				GameMidlet.FlushCache();
				this.fontEnabled = GameMidlet.sPictureFontEnabled;
				this.fontDisabled = GameMidlet.sPictureFontDisabled;
				this.largeLogo = ImageBank.getCached("/k16.hex");
				this.smallLogo = ImageBank.getCached("/k14.hex");
				// The mode 3 list has five items from consecutive text IDs; items 1 and 2 stay
				// listed but disabled, so FIRE ignores them, until GameMidlet.sLevel or
				// sSlideLevel reaches 2.
				if (this.mode == 3)
				{
					this.selected = Screen.lastSelected;
					int count = 5;
					this.labels = new String[count];
					this.labelWidths = new int[count];
					this.itemEnabled = new boolean[count];
					for (int index = 0;index < count;++index)
					{
						this.loadLabel(GameMidlet.TEXT_START + index, index, null);
					}

					if (m == 3)
					{
						if (GameMidlet.sSlideLevel < 2) this.itemEnabled[2] = false;
						if (GameMidlet.sLevel < 2) this.itemEnabled[1] = false;
					}
				}

				if (this.mode == 12)
				{
					this.labels = new String[GameMidlet.sLanguages];
					this.labelWidths = new int[GameMidlet.sLanguages];
					this.itemEnabled = new boolean[GameMidlet.sLanguages];
					for (int index = 0;index < GameMidlet.sLanguages;index++)
					{
						// Entry i uses text ID 2i+1 as its label; ID 2i+2, read when it is chosen,
						// names the language file, e.g. entry 2 uses IDs 5 and 6.
						this.loadLabel(1 + (index << 1), index, "/k60.hex");
					}
				}

				// Height of all rows plus titleGap above and below; with 5 rows, lineSpacing 12
				// and rowHeight 6 the rows take 5*18-6 = 84. A shorter list is centred in the
				// area, a longer one starts at its top and scrolls.
				int listHeight = this.labels.length * (Screen.lineSpacing + Screen.rowHeight) - Screen.rowHeight + Screen.titleGap + Screen.titleGap;
				if (listHeight < this.middleY()) {
					this.listTop = this.listStartY() + (this.middleY() - listHeight) / 2;
				} else {
					this.listTop = this.listStartY();
				}

				// The shift applies to the whole sum, so the first row starts bigGap below the
				// screen bottom; phase 0 then shrinks the spread to 0.
				scrollSpeed = screenHeight - listTop + bigGap << 5;
					this.targetX = Screen.smallGap << 5;
				this.targetY = this.bottomY() << 5;
					// Coming from mode 2 the logos continue from where they rest; otherwise they
					// enter from off screen and the large logo settles one pixel (32 units) lower.
					if (Screen.fadingIn)
					{
						this.currentX = this.originX;
						this.currentY = this.bottomY() << 5;
					}
					else
					{
						this.currentX = this.offscreenLeft();
						this.currentY = this.offscreenRight();
						this.targetX += 32;
					}
				// Cleared so only the first list after mode 2 skips the logo entry.
				Screen.fadingIn = false;
				break;
			case 6:
				GameCanvas.setFrameDelay(200);
				// Slides run from 1 up to sSlideLevel-1; onKey loads the next one into layers[1]
				// and paint moves it into layers[0].
				this.slideIndex = 1;
				this.layers[0] = ImageBank.getCached(1, 64);
				this.layers[1] = null;
				this.leftText = GameMidlet.ReadText(GameMidlet.TEXT_MENU);
				this.rightText = GameMidlet.ReadText(GameMidlet.TEXT_NEXT);
				break;
			case 7:
				phase = 0;
				scrollHint = ImageBank.getCached("/k15.hex");
				layers[1] = loadBackground();
				if (mode == 7) this.lines = GameMidlet.ConvertText(GameMidlet.ReadText(GameMidlet.TEXT_INSTRUCTIONS_TEXT), screenWidth - 8);
				this.lineX = new int[this.lines.length];
				for (int line = 0;line < this.lines.length;line++)
				{
					// PaintString with a null Graphics is used only for the width it returns,
					// which centres each line.
					this.lineX[line] = (screenWidth - GameMidlet.PaintString(null, this.lines[line], 0, 0)) / 2;
				}
				// Text height, the last line without its trailing gap, minus the visible height
				// between the slideGap margins.
				this.maxScroll = (this.lines.length * Screen.rowStep - Screen.pictureGap - (screenHeight - Screen.slideGap - Screen.slideGap)) << 5;
				// The text starts one screen width to the right and slides in during phase 0.
				this.slideSpeed = screenWidth << 5;
				// When the text fits, half the free space becomes a downward offset that centres
				// it, and scrolling is turned off.
				if (maxScroll < 0)
				{
					this.slideOffset = 0 - (this.maxScroll >> 1);
					this.maxScroll = 0;
				}
				else
				{
					this.slideOffset = 0;
				}
				// Discards any release pending before this screen so it is not taken as a tap.
				GameMidlet.sPanel.pointerReleasedFlag = false;
				break;
			case 9:
				GameCanvas.setFrameDelay(200);
				this.layers[1] = loadBackground();
				this.labels = new String[2];
				this.labels[0] = GameMidlet.ReadText(GameMidlet.TEXT_YES);
				this.labels[1] = GameMidlet.ReadText(GameMidlet.TEXT_NO);
				switch (m)
				{
					default:
						this.lines = GameMidlet.ConvertText(GameMidlet.ReadText(GameMidlet.TEXT_ARE_YOU_SURE), screenWidth - 8);
						this.lineX = new int[this.lines.length];
						for (int line = 0;line < this.lines.length;line++)
						{
							// Subtraction binds tighter than >>, so this is (screenWidth -
							// width)/2.
							this.lineX[line] = screenWidth - GameMidlet.PaintString(null, this.lines[line], 0, 0) >> 1;
						}
				}
		}
	}

	public void onKey(int keyCode, int action)
	{
		switch (mode)
		{
			case 3:
			case 12:
				if (!cheatUnlocked)
				{
					// Every key code feeds the combo; matching the last key unlocks the cheat and
					// triggers the white flash.
					if (comboKeys[comboIndex] == keyCode)
					{
						comboIndex++;
						if (comboIndex == comboKeys.length)
						{
							cheatUnlocked = true;
							completed = true;
						}
					}
					else
					{
						comboIndex = 0;
					}
				}
				switch (action)
				{
					case Canvas.FIRE:
						// Disabled items can be highlighted but not chosen, and nothing starts
						// while the pause runs.
						if (Screen.paused || !itemEnabled[selected])
						{
							return;
						}
						phase = 1;
						// Phase 1 grows scrollSpeed by a quarter of itself, so 0 would never grow;
						// 32 is one pixel.
						if (scrollSpeed == 0)
						{
							scrollSpeed = 32;
						}
						// Both logos head off screen as the list slides out.
						targetX = offscreenLeft();
						targetY = offscreenRight();
						break;
					case Canvas.DOWN:
						// Selection moves only while the list is idle or entering, and clamps at
						// both ends.
						if (phase == 2 || phase == 0)
						{
							selected = Math.min(selected + 1, labels.length - 1);
						}
						break;
					case Canvas.UP:
						if (phase == 2 || phase == 0)
						{
							selected = Math.max(selected - 1, 0);
						}
						break;
				}
				break;
			case 6:
				// Confirm returns to mode 3; LEFT steps back and the back key or RIGHT steps
				// forward, both wrapping. With sSlideLevel 4, LEFT from 1 gives 3 and forward from
				// 3 gives 1.
				if (!isOkKey(keyCode, action))
				{
					boolean changed = false;
					switch (action)
					{
						case Canvas.LEFT:
							changed = true;
							slideIndex--;
							if (slideIndex < 1)
							{
								slideIndex = (GameMidlet.sSlideLevel - 1);
							}
					}
					if (isBackKey(keyCode, action))
					{
						changed = true;
						slideIndex++;
						if (slideIndex >= GameMidlet.sSlideLevel)
						{
							slideIndex = 1;
						}
					}
					if (changed)
					{
						// The new slide is shown at the next paint, which moves layers[1] into
						// layers[0].
						layers[1] = ImageBank.getCached(slideIndex, 64);
						GameMidlet.FlushCache();
					}
				}
				else
				{
					nextScreen = 3;
				}
				break;
			case 7:
				// Confirm, back, LEFT or FIRE start the slide-out only once the text has finished
				// entering.
				if (phase == 2 && (isOkKey(keyCode, action) || isBackKey(keyCode, action)))
				{
					phase = 1;
				}
				switch (action)
				{
					case Canvas.LEFT:
					case Canvas.FIRE:
						if (phase == 2)
						{
							phase = 1;
						}
						break;
					case Canvas.UP:
						// Held flags scroll the text in paint each frame until onKeyReleased
						// clears them.
						upHeld = true;
						break;
					case Canvas.DOWN:
						downHeld = true;
						break;
				}
				break;
			case 9:
				if (isOkKey(keyCode, action))
				{
					// Confirming resets saved progress to level 1 before moving on to screen 5.
					resetProgress();
					this.nextScreen = 5;
				}
				if (isBackKey(keyCode, action))
				{
					nextScreen = 3;
				}
				break;
		}
	}

	public void resetProgress()
	{
		GameMidlet.sLevel = 1;
		GameMidlet.SaveParameters();
	}

	public boolean isOkKey(int keyCode, int action)
	{
		// FIRE or the ok code counts, but never the back code, so one key cannot act as both.
		return (keyCode == GameCanvas.actionCodeOk || action == Canvas.FIRE) && keyCode != GameCanvas.actionCodeBack;
	}

	public boolean isBackKey(int keyCode, int action)
	{
		return keyCode == GameCanvas.actionCodeBack || action == Canvas.RIGHT;
	}

	public void onKeyReleased(int keyCode, int action)
	{
		switch (mode)
		{
			case 7:
				switch (action)
				{
					case Canvas.UP:
						upHeld = false;
						return;
					case Canvas.DOWN:
						downHeld = false;
						return;
				}
		}
	}

	public ImageBank loadBackground()
	{
		return ImageBank.getCached(backgroundPath, 320);
	}

	public void paint(Graphics g)
	{
		switch (mode)
		{
			case 1:
				g.setColor(Screen.backgroundColor);
				if (Screen.paused && System.currentTimeMillis() < pauseUntil) return;
					paused = false;
				g.fillRect(0, 0, screenWidth, screenHeight);
				this.smallLogo.paintFrame(g, 0, (screenWidth - this.smallLogo.getImageWidth(0)) / 2, (screenHeight - this.smallLogo.getImageHeight(0)) / 2);
				// Nothing is scheduled while redrawCount is above 0, so the logo is repainted
				// until it drops to 0.
				if (GameMidlet.sPanel.redrawCount > 0) return;
				// consumeFirstRun swaps in a second logo; if it has images the screen stays in
				// mode 1 for one more splashDelay showing it, otherwise it moves to mode 2.
				if (!this.consumeFirstRun())
				{
					nextScreen = 2;
				}

				paused = true;
				pauseUntil = System.currentTimeMillis() + Screen.splashDelay;
				return;
			case 12:
			case 3:
			{
				if (Screen.paused && System.currentTimeMillis() < pauseUntil) return;
				paused = false;
					layers[1].paintFrame(g, 0, 0, 0);
					switch (phase)
				{
					case 0:
						// Phase 0: the spread loses a quarter per frame, e.g. 3200, 2400, 1800,
						// until under one pixel, then is zeroed and input opens.
						if ((scrollSpeed >> 5) > 0)
						{
							scrollSpeed -= scrollSpeed / 4;
						}
						else
						{
							scrollSpeed = 0;
							phase = 2;
						}
						break;
					case 1:
						// Phase 1: the spread grows by a quarter per frame until the first row
						// lies bigGap beyond the bottom edge.
						if ((scrollSpeed >> 5) < screenHeight - listTop - (scrollOffset >> 5) + bigGap)
						{
							scrollSpeed += scrollSpeed / 4;
						}
						else
						{
							phase = 3;
						}
						break;
					case 2:
						// Phase 2: a fifth of the overshoot is scrolled each frame, using the row
						// bounds recorded by the previous paint.
						if (selectedTop < listStartY())
						{
							scrollOffset += (listStartY() - selectedTop << 5) / 5;
						}
						if (selectedBottom > titleBottomY())
						{
							scrollOffset -= (selectedBottom - titleBottomY() << 5) / 5;
						}
						break;
					case 3:
						if (mode == 3)
						{
							lastSelected = selected;
							// Items 0 to 3 each name a screen; item 4 stops the panel instead.
							switch (selected)
							{
								case 0:
									nextScreen = 5;
									break;
								case 1:
									nextScreen = 9;
									break;
								case 2:
									nextScreen = 6;
									break;
								case 3:
									nextScreen = 7;
									break;
								case 4:
									stopPanel();
									break;
							}
							// The loading title is drawn centred, (screenHeight - font height) >>
							// 1, while the next screen is prepared.
							int titleY = Screen.screenHeight - GameMidlet.sPictureFont.getHeight2() >> 1;
							GameMidlet.PaintString(g, title, GameMidlet.cPaintStringCenter, titleY - (Screen.lineSpacing >> 1));
						}
						if (mode == 12)
						{
							nextScreen = 3;
							// The chosen entry's even text ID names the language file.
							GameMidlet.sLanguageFile = GameMidlet.ReadText(2 + (selected << 1), "/k60.hex");
						}
						break;
				}
					// Fixed-point y of the first row; each later row adds the spread again plus
					// one row step.
					int y = scrollSpeed + (listTop << 5) + scrollOffset;
				setClipArea(g, 0, topY(), screenWidth, middleY());
				// With the 8-entry table, frame 0 gives waveX 1 and waveY 2; the box widens by
				// 2*waveX and grows by 2*waveY.
				int waveX = waveOffsets[frame % waveOffsets.length];
				int waveY = waveOffsets[(frame + waveOffsets.length / 4) % waveOffsets.length];
				int highlightY = selectedTop - Screen.unit - waveY;
				if (highlightY < screenHeight)
				{
					// clipRect intersects with the list area, so layers[0] shows only inside the
					// box behind the selected label, then the clip returns to the list area.
					clipRegion(g, Screen.wideGap - waveX, highlightY, screenWidth - Screen.wideGapTwice + waveX + waveX, Screen.lineSpacing + Screen.unitTwice + waveY + waveY);
						layers[0].paintFrame(g, 0, 0, 0);
						setClipArea(g, 0, topY(), screenWidth, middleY());
				}
				for (int index = 0;index < labels.length;index++)
				{
					String label = labels[index];
					int rowY = y >> 5;
					if (selected == index)
					{
						selectedTop = rowY;
						selectedBottom = rowY + Screen.lineSpacing;
					}
					// The shared font is switched per row, so disabled items use the other font.
					GameMidlet.sPictureFont = itemEnabled[index]? fontEnabled: fontDisabled;
					GameMidlet.PaintString(g, label, (screenWidth - labelWidths[index]) / 2, rowY);
					// The tap box spans from half a rowHeight above the label to half below its
					// line, and 10 pixels beyond each side.
					int hitTop = rowY - (Screen.rowHeight >> 1) - 1;
					int hitBottom = hitTop + Screen.lineSpacing + Screen.rowHeight;
					int hitLeft = (screenWidth - labelWidths[index] >> 1) - 10;
					int hitRight = hitLeft + labelWidths[index] + 20;
					// Pointer taps count only in phase 2; a release on a row acts like the select
					// key (FIRE).
					if (phase == 2 && GameMidlet.sPanel.pointerX >= hitLeft && GameMidlet.sPanel.pointerY >= hitTop && GameMidlet.sPanel.pointerX <= hitRight && GameMidlet.sPanel.pointerY < hitBottom)
					{
						if (GameMidlet.sPanel.pointerDown)
						{
							selected = index;
						}
						if (GameMidlet.sPanel.pointerReleasedFlag)
						{
							this.onKey(0, Canvas.FIRE);
						}
					}
					y += scrollSpeed + (Screen.lineSpacing + Screen.rowHeight << 5);
				}
				// The release flag is cleared only after the loop so every row can see it, and the
				// same release is then tested against the corners.
				if (GameMidlet.sPanel.pointerReleasedFlag)
				{
					GameMidlet.sPanel.pointerReleasedFlag = false;
					checkCorner();
				}
					setClipArea(g, 0, 0, screenWidth, screenHeight);
			}
				// the menu screens go on to draw the sliding logo below
					case 2:
				// Mode 2 waits for the pause and draws its own background; the lists reach here by
				// fall-through and only move and draw the logos.
				if (this.mode == 2)
				{
					if (Screen.paused && System.currentTimeMillis() < pauseUntil) return;
					paused = false;
					this.layers[0].paintFrame(g, 0, 0, 0);
					if (this.splash.getImageCount() > 0) this.splash.paintFrame(g, 0, 0, 0);
				}
				// Each frame closes a fifth of the gap; a 3200-unit gap shrinks to 2560.
				// Truncation can leave up to 4 units, under one pixel, so arrival is tested in
				// whole pixels.
				this.currentX += (this.targetX - this.currentX) / 5;
				this.currentY += (this.targetY - this.currentY) / 5;
				this.largeLogo.paintFrame(g, 0, (screenWidth - this.largeLogo.getImageWidth(0)) / 2, this.currentX >> 5);
				this.smallLogo.paintFrame(g, 0, (screenWidth - this.smallLogo.getImageWidth(0)) / 2, this.currentY >> 5);
				if (this.mode == 2 && this.currentX >> 5 == this.targetX >> 5 && this.currentY >> 5 == this.targetY >> 5)
				{
					// More than one language leads to the language list first.
					if (GameMidlet.sLanguages > 1)
					{
						nextScreen = 12;
					}
					else
					{
						nextScreen = 3;
					}
					paused = true;
					pauseUntil = System.currentTimeMillis() + Screen.logoDelay;
				}
				if (completed)
				{
					this.completed = false;
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				break;
					case 6:
			{
				// A slide loaded by onKey replaces the shown one here.
				if (this.layers[1] != null)
				{
					this.layers[0] = this.layers[1];
					this.layers[1] = null;
				}
				this.layers[0].paintFrame(g, 0, 0, 0);
				int softKeyTop = screenHeight - lineSpacing - mediumGap;
				// Soft-key labels blink, drawn only when frame is odd; the right one only when
				// there is more than one slide.
				if ((frame & 1) == 1)
				{
					GameMidlet.PaintLeftSoftKey(g, leftText, 1, screenHeight - lineSpacing - 1);
					if (GameMidlet.sSlideLevel > 2)
					{
						GameMidlet.PaintRightSoftKey(g, rightText, screenWidth - GameMidlet.PaintString(null, rightText, 0, 0) - 1, screenHeight - lineSpacing - 1);
					}
				}
				break;
			}
			case 7:
			{
				this.layers[1].paintFrame(g, 0, 0, 0);
				// Releases may be missed while paused, so held keys are dropped.
				if (GameMidlet.sPaused)
				{
					GameMidlet.sPaused = false;
					upHeld = false;
					downHeld = false;
				}
				switch (phase)
				{
					case 0:
						// Phase 0: the text slides in, losing a fifth of the offset per frame, and
						// scrolling opens once under one pixel remains.
						if ((slideSpeed >> 5) > 0)
						{
							slideSpeed -= slideSpeed / 5;
						}
						else
						{
							phase = 2;
						}
						break;
					case 1:
						// Phase 1: the slide-out speeds up, adding 32, 65, 98 units and so on
						// until the text is a screen width to the right.
						if (slideSpeed < screenWidth << 5)
						{
							slideSpeed += accel;
							accel += 33;
						}
						else
						{
							nextScreen = 3;
						}
						break;
					case 2:
						if (maxScroll > 0)
						{
							if (slideOffset < targetOffset)
							{
								// Adding 3 rounds the quarter up so each step moves at least one
								// unit and lands exactly on target; a gap of 1 gives (1+3)/4 = 1.
								slideOffset += (targetOffset - slideOffset + 3) / 4;
							}
							if (slideOffset > targetOffset)
							{
								slideOffset -= (slideOffset - targetOffset + 3) / 4;
							}
						}
						break;
				}
				setClipArea(g, 0, slideGap, screenWidth, screenHeight - slideGap * 2);
				int line = 0;
				int y = slideOffset >> 5;
				int x = slideSpeed >> 5;
				// Lines are laid from the scrolled top, skipping those entirely above the view,
				// and stop at the bottom margin or the last line.
				for (;y < screenHeight - slideGap - slideGap && line < lines.length;y += rowStep)
				{
					if (y + panelGap >= 0)
					{
						GameMidlet.PaintString(g, lines[line], lineX[line] + x, slideGap + y);
					}
					line++;
				}
				setClipArea(g, 0, 0, screenWidth, screenHeight);
				if (phase == 2)
				{
					// A press starts a drag and is consumed so it counts once; a release that
					// never moved more than 10 pixels acts like LEFT and closes the text.
					if (GameMidlet.sPanel.pointerDown)
					{
						dragging = true;
						dragMoved = false;
						dragStartX = GameMidlet.sPanel.pointerX;
						dragStartY = GameMidlet.sPanel.pointerY;
						lastY = dragStartY;
						GameMidlet.sPanel.pointerDown = false;
					}
					if (GameMidlet.sPanel.pointerReleasedFlag)
					{
						dragging = false;
						if (!dragMoved)
						{
							onKey(0, Canvas.LEFT);
						}
						GameMidlet.sPanel.pointerReleasedFlag = false;
					}
					if (dragging)
					{
						if (Math.abs(dragStartX - GameMidlet.sPanel.pointerX) > 10 || Math.abs(dragStartY - GameMidlet.sPanel.pointerY) > 10)
						{
							dragMoved = true;
						}
						int pointerY = GameMidlet.sPanel.pointerY;
						// The target follows the pointer's vertical motion, converted to fixed
						// point and kept between -maxScroll and 0.
						targetOffset = Math.max(Math.min(targetOffset + (pointerY - lastY << 5), 0), -maxScroll);
						lastY = pointerY;
					}
					if (maxScroll > 0)
					{
						if (upHeld)
						{
							// Held keys scroll one text row per frame.
							targetOffset = Math.min(targetOffset + Screen.rowStepFixed, 0);
						}
						if (downHeld)
						{
							targetOffset = Math.max(targetOffset - Screen.rowStepFixed, -maxScroll);
						}
						// Scroll arrows blink, shown 4 frames of every 8: frame 0 while scrolled
						// down from the top, frame 1 while more text lies below.
						if ((frame & 7) > 3)
						{
							if (targetOffset >> 5 < 0)
							{
								this.scrollHint.paintFrame(g, 0, screenWidth - this.scrollHint.getWidth2() >> 1, 3);
							}
							if (targetOffset > -maxScroll)
							{
								this.scrollHint.paintFrame(g, 1, screenWidth - this.scrollHint.getWidth2() >> 1, screenHeight - 3 - this.scrollHint.getHeight2());
							}
						}
					}
				}
				break;
			}
			case 9:
			{
				this.layers[1].paintFrame(g, 0, 0, 0);
				// Centres the block of lines vertically; the shift applies after the subtraction.
				int y = screenHeight - Screen.rowStep * this.lines.length >> 1;
				for (int line = 0;line < this.lines.length;line++)
				{
					GameMidlet.PaintString(g, this.lines[line], this.lineX[line], y);
					y += Screen.rowStep;
				}
				if (this.blink)
				{
					GameMidlet.PaintLeftSoftKey(g, this.labels[0], 1, screenHeight - lineSpacing - 1);
					GameMidlet.PaintRightSoftKey(g, this.labels[1], screenWidth - GameMidlet.PaintString(null, this.labels[1], 0, 0) - 1, screenHeight - lineSpacing - 1);
				}
				// blink flips on every paint, so the two soft keys show on alternate frames.
				this.blink =  !this.blink;
			}
		}
	}

	public static final void applyClip(Graphics g, int x, int y, int w, int h, boolean reset)
	{
		// setClip replaces the clip; clipRect intersects it with the current one.
		if (reset)
		{
			g.setClip(x, y, w, h);
		}
		else
		{
			g.clipRect(x, y, w, h);
		}
	}

	public static final void setClipArea(Graphics g, int x, int y, int w, int h)
	{
		applyClip(g, x, y, w, h, true);
	}

	public static final void clipRegion(Graphics g, int x, int y, int w, int h)
	{
		applyClip(g, x, y, w, h, false);
	}

	public void stopPanel()
	{
		if (GameMidlet.sPanel != null) GameMidlet.sPanel.stop();
	}

	public boolean consumeFirstRun()
	{
		// The bank is reloaded on each call; true only for the first call that finds images.
		this.smallLogo = new ImageBank(0, "/k51.hex");
		if (this.firstRun && this.smallLogo.getImageCount() > 0)
		{
			this.firstRun = false;
			return true;
		}
		return false;
	}

	public int getNextScreen()
	{
		return this.nextScreen;
	}

	public void loadLabel(int textId, int i, String datFile)
	{
		this.labels[i] = (datFile == null)? GameMidlet.ReadText(textId): GameMidlet.ReadText(textId, datFile);
		// The width is measured once and reused for centring and the tap box; every item starts
		// enabled.
		this.labelWidths[i] = GameMidlet.PaintString(null, this.labels[i], 0, 0);
		this.itemEnabled[i] = true;
	}

	static
	{
		// Layout values are resource bytes read by index; logoStart and trailGap are shifted into
		// fixed point.
		screenWidth = GameMidlet.GetScreenWidth();
		screenHeight = GameMidlet.GetScreenHeight();
		waveOffsets = new int[] {1, 2, 2, 1, -1, -2, -2, -1}; 
		comboKeys = new int[] {Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_STAR};
		logoStart = (GameCanvas.readResourceByte(0) << 5);
		
		smallGap = GameCanvas.readResourceByte(1);
		lineSpacing = GameCanvas.readResourceByte(2);
		rowHeight = GameCanvas.readResourceByte(3);
		mediumGap = GameCanvas.readResourceByte(4);
		wideGap = GameCanvas.readResourceByte(5);
		unit = GameCanvas.readResourceByte(6);
		wideGapTwice = wideGap + wideGap;
		unitTwice = unit + unit;
		bigGap = GameCanvas.readResourceByte(7);
		titleGap = GameCanvas.readResourceByte(8);
		panelGap = GameCanvas.readResourceByte(9);
		pictureGap = GameCanvas.readResourceByte(10);
		rowStep = panelGap + pictureGap;
		rowStepFixed = rowStep * 32;
		slideGap = GameCanvas.readResourceByte(11);
		fillGap = GameCanvas.readResourceByte(12);
		absGap = GameCanvas.readResourceByte(13);
		clipGap = GameCanvas.readResourceByte(14);
		// Bytes 15 to 17 pack as 0xRRGGBB.
		backgroundColor = (GameCanvas.readResourceByte(15) << 16) + (GameCanvas.readResourceByte(16) << 8) + GameCanvas.readResourceByte(17);
		// Delays are stored in tenths of a second and become milliseconds for pauseUntil; a byte
		// of 15 gives 1500.
		splashDelay = GameCanvas.readResourceByte(18) * 100;
		logoDelay = GameCanvas.readResourceByte(19) * 100;
		trailGap = GameCanvas.readResourceByte(28) << 5;
		Screen.cheatUnlocked = false;
		// A picture number below 10 gets a leading zero, giving paths such as "/k07.hex".
		final StringBuffer imgPath = new StringBuffer().append("/k");
		imgPath.append(GameCanvas.menuBackgroundPicture < 10? "0": "");
		imgPath.append(GameCanvas.menuBackgroundPicture);
		imgPath.append(".hex");
		backgroundPath = imgPath.toString();
	}

}
