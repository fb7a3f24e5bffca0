/*
 * Checks two CommBox members, A and B, on box1. Each sendMessage reports code 0 and a task id that
 * rises with each send. B's listener gets only the messages addressed to it, and getCommHistory
 * shows each member's own view. The device relays every line a member sends to the other members
 * of the same box.
 */
package com.epson.epos2.commbox;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.epson.epos2.DeviceTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class CommBoxTest extends DeviceTest {
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Each send result is queued as {object, code, task id}, so a single assertArrayEquals can
     * check it.
     */
    private final SendMessageCallback sent = (obj, code, taskId) -> results.add(new Object[] {obj, code, taskId});

    /**
     * Builds "sender>receiver:message" lines and returns them as soon as getCommHistory returns,
     * so the callback must have run by then; the code argument is ignored.
     */
    private static List<String> history(CommBox box) throws Exception {
        List<String> lines = new ArrayList<>();
        box.getCommHistory((obj, code, list) -> {
            for (HashMap<String, String> h : list) {
                lines.add(h.get("senderId") + ">" + h.get("receiverId") + ":" + h.get("message"));
            }
        });
        return lines;
    }

    @Test
    public void membersExchangeMessages() throws Exception {
        CommBox a = new CommBox(context());
        CommBox b = new CommBox(context());
        BlockingQueue<String> atB = new LinkedBlockingQueue<>();
        b.setReceiveEventListener((obj, sender, receiver, message) -> {
            assertSame(b, obj);
            atB.add(sender + ">" + receiver + ":" + message);
        });
        a.connect("TCP:127.0.0.1[box1]", CommBox.PARAM_DEFAULT, "A");
        b.connect("TCP:127.0.0.1[box1]", CommBox.PARAM_DEFAULT, "B");

        a.sendMessage("hello", "B", sent);
        // The first send gives task id 1, and the next two give 2 and 3 in order, including the
        // message addressed to C.
        assertArrayEquals(new Object[] {a, 0, 1}, results.poll(5, SECONDS));
        assertEquals("A>B:hello", atB.poll(5, SECONDS));
        a.sendMessage("not for B", "C", sent);
        a.sendMessage("bye", "B", sent);
        assertArrayEquals(new Object[] {a, 0, 2}, results.poll(5, SECONDS));
        assertArrayEquals(new Object[] {a, 0, 3}, results.poll(5, SECONDS));
        assertEquals("A>B:bye", atB.poll(5, SECONDS));
        // A's history keeps all three messages it sent, while B's keeps only the two addressed to
        // B.
        assertEquals(List.of("A>B:hello", "A>C:not for B", "A>B:bye"), history(a));
        assertEquals(List.of("A>B:hello", "A>B:bye"), history(b));
        a.disconnect();
        b.disconnect();
    }

    @Test
    public void sendAndHistoryErrors() throws Throwable {
        CommBox box = new CommBox(context());
        // Sending before connect fails with status 5 and a null message with status 1; after
        // finalize, both send and history fail with status 5.
        assertStatus(5, () -> box.sendMessage("hello", "B", sent));
        box.connect("TCP:127.0.0.1[box2]", 3000, "A");
        assertStatus(1, () -> box.sendMessage(null, "B", sent));
        box.finalize();
        assertStatus(5, () -> box.sendMessage("hello", "B", sent));
        assertStatus(5, () -> history(box));
    }
}
