/*
 * Exercises IiClient against the stub server. Each request posts its reply to a Handler on the
 * main looper as a Message whose data Bundle carries "tag", "response", "ok" and "error". handler
 * appends these Bundles to replies, and reply() idles the looper until one more has arrived. The
 * tests cover deleting a contact, a reply still queued during a garbage collection, two requests
 * in flight at once, and IiRequest parameters after a round trip through a Bundle.
 */
package au.net.jalrimex.support.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import au.net.jalrimex.support.AppTest;
import au.net.jalrimex.support.util.FlavorConfig;

import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.AbstractHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IiClientTest extends AppTest {
    /**
     * Filled only on the main looper, in the order the replies are handled.
     */
    final List<Bundle> replies = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            replies.add(message.getData());
        }
    };

    /**
     * Counting before waiting makes it return the next reply, not an earlier one; with two replies
     * already held it waits for a third and returns index 2.
     */
    Bundle reply() {
        int count = replies.size();
        waitFor(() -> replies.size() > count);
        return replies.get(count);
    }

    List<IiJson.Contact> listContacts(IiClient client, String token) {
        client.listContacts(token, handler);
        // Sends listContacts and parses the next reply's JSON into its contacts.
        return IiJson.readValue(reply().getString("response"), IiJson.ContactListCall.class).response.contacts;
    }

    @Test
    public void deletedContactIsGoneFromTheList() {
        IiClient client = new IiClient();
        // authenticate takes the password first, then the flavour's form of the username.
        client.authenticate(PASS, FlavorConfig.getUsername(USER), handler);
        String token = IiJson.readValue(reply().getString("response"), IiJson.AuthCall.class).token;
        List<IiJson.Contact> contacts = listContacts(client, token);
        // The second contact is deleted so that the first can be checked to remain.
        IiJson.Contact deleted = contacts.get(1);

        client.deleteContact(deleted, token, handler);
        Bundle reply = reply();
        assertEquals("deleteContact", reply.getString("tag"));
        // A success of 1 means the delete was accepted.
        assertEquals(1, IiJson.readValue(reply.getString("response"), IiJson.EditContactCall.class).success);
        List<IiJson.Contact> left = listContacts(client, token);
        assertEquals(contacts.size() - 1, left.size());
        assertFalse(left.contains(deleted));
        assertTrue(left.contains(contacts.get(0)));
    }

    @Test
    public void aReplyWaitingToBeHandledSurvivesAGarbageCollection() throws InterruptedException {
        // The client is never stored in a variable, so only the pending request can keep it
        // reachable.
        new IiClient().authenticate(PASS, FlavorConfig.getUsername(USER), handler);
        // The reply waits in the paused main looper while the collector runs.
        Thread.sleep(1000);
        // Asks for a collection while the reply may still be waiting in the queue.
        System.gc();
        assertEquals("authenticate", reply().getString("tag"));
    }

    @Test
    public void aRequestKeepsItsOwnConnectionWhileAnotherOneEnds() throws InterruptedException {
        IiClient client = new IiClient();
        client.authenticate(PASS, FlavorConfig.getUsername(USER), handler);
        String token = IiJson.readValue(reply().getString("response"), IiJson.AuthCall.class).token;
        // Holds the invoice request after it has its connection, until the wait-time request ends.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch otherEnded = new CountDownLatch(1);
        // Runs on the request's worker thread after it has a connection. It blocks the invoice
        // request for at most ten seconds until the other request ends, and an interrupt becomes
        // an IOException that fails the request.
        HttpRequestInterceptor hold = (request, context) -> {
            if (request.getRequestLine().getUri().contains("ListInvoices")) {
                held.countDown();
                try {
                    otherEnded.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };
        // The rest client is shared, so the interceptor added at index 0 sees every request until
        // it is removed.
        AbstractHttpClient http = (AbstractHttpClient) IiClient.getRestClient().client.getHttpClient();
        http.addRequestInterceptor(hold, 0);
        try {
            client.listInvoices(token, handler);
            // The wait-time request is sent only once the invoice request is known to be held.
            assertTrue(held.await(10, TimeUnit.SECONDS));
            client.callWaitTime(token, handler);
            // The wait-time reply arrives while the invoice request is still blocked, so the
            // second request did not wait on the first one's connection.
            assertEquals("callWaitTime", reply().getString("tag"));
            otherEnded.countDown();
            Bundle invoices = reply();
            // The released invoice request must still succeed; the error text is the failure
            // message.
            assertTrue(invoices.getString("error"), invoices.getBoolean("ok"));
        } finally {
            // Removed in finally so later tests on the shared client never see the interceptor.
            http.removeRequestInterceptorByClass(hold.getClass());
        }
    }

    @Test
    public void requestParametersSurviveTheBundle() {
        IiRequest request = new IiRequest();
        request.put("_TOKEN", "first");
        request.put("number", "0412 345 678");
        // The second put of "_TOKEN" replaces the first, so only "second" is sent.
        request.put("_TOKEN", "second");
        IiRequest restored = new IiRequest(request.getBundle());
        restored.put("primary", "1");

        RequestParams params = restored.getRequestParams();
        // RequestParams prints as a query string, which the "?" prefix lets Uri parse.
        Uri sent = Uri.parse("?" + params);
        assertEquals("second", sent.getQueryParameter("_TOKEN"));
        assertEquals("0412 345 678", sent.getQueryParameter("number"));
        assertEquals("1", sent.getQueryParameter("primary"));
        // Three names: the repeated key is not sent twice and the one put after restoring is
        // added.
        assertEquals(3, sent.getQueryParameterNames().size());
    }
}
