/*
 * Runs short-lived sprite effects as two singly linked lists sharing the static heads. spawn takes
 * a node from the free list, creating one when it is empty, and appends it to the active tail.
 * render, called on the active head, walks the chain recursively, counts each node's time down by
 * delta and paints one frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// finished nodes are recycled through a free list
public final class Animation {
	public byte kind;
	public long time;
	public Animation next;
	public boolean active;
	public int x;
	public int y;
	public static Animation activeHead = null;
	public static Animation freeHead = null;

	public Animation() {
		this.next = freeHead;
		Animation.freeHead = this;
	}

	public static void spawn(int time, byte kind, int x, int y) {
		if (Animation.freeHead == null) new Animation();
		if (activeHead != null) {
			Animation last;
			for (last = activeHead; last.next != null; last = last.next) {}
			last.next = Animation.freeHead;
		} else Animation.activeHead = Animation.freeHead;
		Animation.freeHead.active = true;
		Animation.freeHead.time = time;
		Animation.freeHead.kind = kind;
		Animation.freeHead.x = x;
		Animation.freeHead.y = y;
		Animation spawned = Animation.freeHead;
		// Advancing freeHead before clearing next keeps the rest of the free list intact; the node
		// is already linked at the active tail.
		Animation.freeHead = Animation.freeHead.next;
		spawned.next = null;
	}

	public void render(Graphics g, long delta, ImageBank[] bank) {
		Animation following = this.next;
		this.time -= delta;
		if (!this.active) if (this.time < 0) {
			activeHead = activeHead.next;
			this.next = freeHead;
			freeHead = this;
		} else {
			// With 4 banks and time 209715 the index is 209715*4/419430 = 1; as time falls toward
			// 0 the index falls too.
			int frameIndex = (int) (this.time * bank.length / 419430);
			bank[frameIndex].paintFrame(g, this.kind, this.x, this.y);
		}
		else {
			// hold the last frame, then play the frames backwards
			if (this.time < 0) {
				this.active = false;
				this.time = 419429;
			}
			bank[bank.length - 1].paintFrame(g, this.kind, this.x, this.y);
		}
		if (following != null) following.render(g, delta, bank);
	}

	public static void clear() {
		activeHead = (freeHead = null);
	}

}
