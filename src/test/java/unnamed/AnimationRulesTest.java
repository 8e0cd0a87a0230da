/*
 * Checks how Animation reuses its nodes. Spawned nodes join a linked active list. A node that has
 * finished is marked inactive first, and only a later render unlinks it onto the free list. The
 * next spawn takes its node from that free list before making a new one.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AnimationRulesTest {

    @Test
    public void finishedNodesLeaveTheActiveListAndAreReused() throws Exception {
        Phone.start();
        Phone.toLanguages();
        Graphics g = Image.createImage(20, 20).getGraphics();
        ImageBank[] bank = {new ImageBank(0, "/k20.hex")};
        Animation.clear();
        Animation.spawn(0, (byte) 1, 0, 0);
        Animation first = Animation.activeHead;
        // The second node is linked after the first, and the free list stays empty because nothing
        // has finished yet.
        Animation.spawn(500000, (byte) 2, 0, 0);
        Animation second = first.next;
        assertNull(Animation.freeHead);
        first.render(g, 1, bank);
        assertFalse(first.active);
        assertTrue(second.active);
        // This render unlinks the finished first node: the second node becomes the head of the
        // active list and the first becomes the free list's head.
        first.render(g, 500000, bank);
        assertSame(second, Animation.activeHead);
        assertSame(first, Animation.freeHead);
        Animation.spawn(0, (byte) 3, 0, 0);
        assertSame(first, second.next);
        assertTrue(first.active);
        assertNull(Animation.freeHead);
    }
}
