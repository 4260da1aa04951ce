/*
 * Checks the byte-level helpers that talk to the gateway. It covers SendDataUtils packing and
 * ReceiveDataUtils unpacking of long fields, XMLAttrParser, HttpCheckUtils, NormalConnector,
 * SocketConnHelper and NewVerifyUtil. Peers run on loopback threads and split a reply, or close
 * before the status or before the reply. The tests assert that the client either reads the whole
 * value or gives up and closes instead of blocking. peer takes over port 5000 from the base
 * class's gateway for one connection, and its latch opens only once the client has closed its
 * side.
 */
package com.galsavo.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.utils.ReceiveDataUtils;
import com.galsavo.remote.utils.SendDataUtils;
import com.galsavo.remote.utils.net.HttpCheckUtils;
import com.galsavo.remote.utils.net.NewVerifyUtil;
import com.galsavo.remote.utils.net.NormalConnector;
import com.galsavo.remote.utils.net.SocketConnHelper;
import com.galsavo.remote.verify.bean.VPNAppList;
import com.galsavo.remote.vpn.XMLAttrParser;
import com.galsavo.stubs.ShadowMainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** What the gateway helpers and codecs read and write, against peers that split or end a reply. */
public class WireTest extends HostTestBase {

    /**
     * Stands in for the gateway on its port: reads {@code before} bytes, writes {@code reply} and
     * ends its side. The latch opens when the client has closed the connection too.
     */
    private CountDownLatch peer(int before, byte[] reply) throws IOException {
        CountDownLatch clientClosed = new CountDownLatch(1);
        // The base gateway holds port 5000 and is stopped so this one-shot peer can bind it.
        // Address reuse lets a second peer bind right after the first closes.
        gateway.stop();
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5000));
        Thread t = new Thread(() -> {
            try (Socket s = accept(ss)) {
                // Blocks until the client has sent exactly before bytes; 4 in these tests.
                new DataInputStream(s.getInputStream()).readFully(new byte[before]);
                s.getOutputStream().write(reply);
                // Ends the peer's output, so the client reaches end of stream right after reply,
                // even when reply is empty.
                s.shutdownOutput();
                // Drains until -1, meaning the client closed. An IOException skips the countdown,
                // so the caller's await times out instead.
                while (s.getInputStream().read() != -1) {
                }
                clientClosed.countDown();
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a peer still blocked in a read does not keep the test JVM running.
        t.setDaemon(true);
        t.start();
        return clientClosed;
    }

    private static Socket accept(ServerSocket ss) throws IOException {
        // Closes the server socket after one accept, so each peer serves a single connection and
        // frees the port for the next peer call.
        try (ss) {
            return ss.accept();
        }
    }

    private static <T> FutureTask<T> start(Callable<T> c) {
        // Runs the callable on its own thread, so the test can bound the wait with get(timeout).
        FutureTask<T> task = new FutureTask<>(c);
        new Thread(task).start();
        return task;
    }

    private static byte[] findPassword(String mail) {
        // Builds a command-213 request: the mail's length as an Integer field, then the mail as a
        // String field.
        return SendDataUtils.ParseSendData(List.of(SendDataUtils.pacString("Integer", "" + mail.length()),
                SendDataUtils.pacString("String", mail)), (short) 213);
    }

    /**
     * getFieldNames gives the order that matches the flag array: plain takes 0x08 and flagged
     * takes 0x88.
     */
    public static class Longs implements ReceiveDataUtils.SerializeFieldName {
        long plain, flagged;

        public String[] getFieldNames() {
            return new String[] {"plain", "flagged"};
        }
    }

    @Test
    public void longFieldsAreLittleEndianUnlessFlaggedBigEndian() {
        byte[] sent = SendDataUtils.ParseSendData(List.<String[]>of(SendDataUtils.pacString("Long", "258")), (short) 1);
        // 258 is 0x0102, written low byte first as 2, 1 in bytes 10 to 17, after the ten bytes
        // that precede the first field.
        assertArrayEquals(new byte[] {2, 1, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(sent, 10, 18));

        // 26 bytes: the ten leading bytes plus two 8-byte fields, at offsets 10 and 18.
        byte[] rcv = new byte[26];
        rcv[10] = 2; // 258, little-endian
        rcv[11] = 1;
        rcv[24] = 1; // 258, big-endian (0x88)
        // Big-endian, 258 sits in the last two bytes of the second field (24 and 25) as 1, 2.
        rcv[25] = 2;
        Longs l = ReceiveDataUtils.ParseReceiveData(rcv, Longs.class, new int[] {0x08, 0x88}).get(0);
        assertEquals(258, l.plain);
        assertEquals(258, l.flagged);
    }

    @Test
    public void aVpnAttributeWithoutFieldLeavesTheOthers() {
        // tip sits between the two attributes that are mapped. appname and path must still be
        // filled.
        String xml = "<REMOTE_RESOURCE appname=\"Calc\" tip=\"x\" path=\"calc.exe\"></REMOTE_RESOURCE>";
        VPNAppList app = new XMLAttrParser().AttrFromParseXML(xml, "REMOTE_RESOURCE", VPNAppList.class).get(0);
        assertEquals("Calc", app.getAppname());
        assertEquals("calc.exe", app.getPath());
    }

    @Test
    public void anUpdatePageSplitInsideACharacterReadsWhole() throws Exception {
        // Each of the first two characters is three bytes in UTF-8. Writing four bytes first
        // splits the second character after its first byte.
        byte[] body = "版本 2.0".getBytes(StandardCharsets.UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // A length of 0 makes the response chunked, so the body arrives in pieces.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, 4);
                out.flush();
                // The pause makes the client read the first four bytes on their own before the
                // rest arrives.
                Thread.sleep(300);
                out.write(body, 4, body.length - 4);
            } catch (InterruptedException ignored) {
            }
        });
        http.start();
        try {
            assertEquals("版本 2.0", HttpCheckUtils.http_get("http://127.0.0.1:" + http.getAddress().getPort() + "/u"));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void anIconReplyArrivingInPiecesIsReadWhole() throws Exception {
        byte[] reply = {18, 0, 0, 0, 9, 1, 0, 0, 0, 0, 1, 0, 0, 0, 'a', 3, 0, 0, 0, 7, 8, 9};
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    // Sends only two bytes, then pauses, so the client's first read returns a
                    // partial reply.
                    s.getOutputStream().write(reply, 0, 2);
                    Thread.sleep(300);
                    s.getOutputStream().write(reply, 2, reply.length - 2);
                    // Keeps the connection open after the last byte, so the reply must be complete
                    // from its own contents rather than from the close.
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
            });
            t.start();
            try (Socket c = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort())) {
                byte[] icon = new NormalConnector().getBitmapBytes("a", c.getOutputStream(), c.getInputStream());
                assertArrayEquals(new byte[] {7, 8, 9}, icon);
            }
        }
    }

    @Test
    public void aRequestEndsWhenTheGatewayClosesBeforeTheStatusOrTheReply() throws Exception {
        SettingInfo.getInstance().setServer("gateway.test");
        Handler h = new Handler(Looper.getMainLooper());
        // The peer reads four bytes, sends no status and ends its side. The latch opens only if
        // SocketConnHelper then closes the connection.
        CountDownLatch closed = peer(4, new byte[0]); // no status
        new SocketConnHelper(findPassword("alice@mail.test"), h, 1);
        assertTrue("no status", closed.await(5, TimeUnit.SECONDS));

        // A second peer on the same port sends a zero status and then ends without a reply.
        closed = peer(4, new byte[4]); // status 0, then no reply
        new SocketConnHelper(findPassword("alice@mail.test"), h, 1);
        assertTrue("no reply", closed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void theStreamHandedToTheHandlerStaysReadable() throws Exception {
        SettingInfo.getInstance().setServer("gateway.test");
        List<Object> got = new ArrayList<>();
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The handler gets the reply stream in msg.obj and must still be able to read 11
                // bytes from it. It records byte 10, or the exception if the read fails.
                try (InputStream in = (InputStream) msg.obj) {
                    byte[] b = new byte[11];
                    new DataInputStream(in).readFully(b);
                    got.add(b[10]);
                } catch (IOException e) {
                    got.add(e);
                }
            }
        };
        // No peer is started here, so this request reaches the base class's gateway.
        new SocketConnHelper(findPassword("alice@mail.test"), h, 1, "");
        waitFor("the reply", () -> !got.isEmpty());
        assertEquals((byte) 0, got.get(0));
    }

    @Test
    public void aLoginEndsWhenTheGatewayClosesDuringTheHandshake() throws Exception {
        // The gateway ends its side before any status. login must return 67082 within ten seconds
        // instead of blocking.
        peer(4, new byte[0]); // no status
        FutureTask<Integer> login = start(() -> new NewVerifyUtil("gateway.test", 5000).login("corp01", "1"));
        assertEquals(67082, (int) login.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aLoginStoppedBeforeTheCloudAnswersSendsNothing() throws Exception {
        // These statics are saved and restored, so other tests see the values they had before.
        String ip = MainActivity.mSvrIp;
        MainActivity.mSvrIp = "gateway.test"; // left by an earlier session
        MainActivity.mSvrPort = 5000;
        try {
            ShadowMainActivity.answerNext(0, ""); // still looking
            NewVerifyUtil util = new NewVerifyUtil("gateway.test", 5000);
            FutureTask<Integer> login = start(() -> util.login("corp01", "1"));
            // Stops the loop only once it has started, so the stop happens while the cloud lookup
            // is still in progress.
            waitFor("the cloud lookup", util::isLoginLoopStarted);
            util.stopLoginLoop();
            assertEquals(67080, (int) login.get(5, TimeUnit.SECONDS));
            // The gateway must have received no command 266.
            assertTrue(gateway.commands(266).isEmpty());
        } finally {
            MainActivity.mSvrIp = ip;
            MainActivity.mSvrPort = 0;
        }
    }
}
