/*
 * Checks under Robolectric that a PauseHandler subclass on the main looper processes a message
 * sent before pause() right away. It holds messages sent while paused and, after resume(),
 * processes them in send order ahead of a message sent later.
 */
package au.net.jalrimex.support.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PauseHandlerTest {
    @Test
    public void messagesSentWhilePausedAreProcessedInOrderOnResume() {
        List<Integer> processed = new ArrayList<>();
        // Records each processed message's what code so the test can assert the order of
        // processing.
        PauseHandler handler = new PauseHandler() {
            @Override
            protected void processMessage(Message message) {
                processed.add(message.what);
            }
        };
        handler.sendEmptyMessage(1);
        idle();
        handler.pause();
        handler.sendEmptyMessage(2);
        handler.sendEmptyMessage(3);
        // Idling while paused shows that messages 2 and 3 are held rather than delivered.
        idle();
        assertEquals(List.of(1), processed);

        handler.resume();
        handler.sendEmptyMessage(4);
        idle();
        assertEquals(List.of(1, 2, 3, 4), processed);
    }

    static void idle() {
        // Runs every task already due on the main looper, so processing happens only at the points
        // where the test calls this.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
