/*
 * Checks that createHandler binds its handler to the given looper. It also checks that the async
 * flag decides whether the messages the handler sends are marked asynchronous.
 */
package app.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlerFactoryTest {

    @Test
    public void asyncHandlersSendAsynchronousMessagesOnTheGivenLooper() {
        Looper looper = Looper.getMainLooper();
        Handler async = HandlerFactoryKt.createHandler(looper, true);
        Handler plain = HandlerFactoryKt.createHandler(looper, false);
        assertSame(looper, async.getLooper());
        assertSame(looper, plain.getLooper());
        assertTrue(sent(async).isAsynchronous());
        assertFalse(sent(plain).isAsynchronous());
    }

    private static Message sent(Handler handler) {
        // An empty callback is enough. The flag is set when the handler enqueues the message, so
        // it is read after sending.
        Message message = Message.obtain(handler, () -> { });
        handler.sendMessage(message);
        return message;
    }
}
