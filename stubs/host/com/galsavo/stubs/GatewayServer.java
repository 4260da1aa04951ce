/*
 * Replacement server standing in for the outside gateway, for runs and tests (plain JDK, loopback
 * only). One server, any number of ports; each connection is told apart by its first bytes:
 *  - "KTP1": the client gets an i32 status, then frames [i32 len][u16 cmd][i32 sub][body]
 *    (little-endian) follow until EOF (NewVerifyUtil's long-lived socket, SocketConnHelper's
 *    one-request sockets);
 *  - 0x55 0xAA: the VerifyServer frames [55 AA][u16 len][u16 index][u16 count][u8 type][body];
 *  - anything else: KTP frames without the preamble (NewVerifyUtil.reconnect, cloud mode 2).
 * It answers from stubs/host/gateway-data.json (accounts, apps, icon files) and records what
 * arrives. Codes sent "by SMS" go to an outbox the runner delivers as SMS_RECEIVED broadcasts.
 */
package com.galsavo.stubs;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GatewayServer implements Closeable {
    public static final Path DEFAULT_DATA = Paths.get("stubs/host/gateway-data.json");
    static final Charset GBK = Charset.forName("GBK");

    // ---- data file ----
    static class Data {
        int ktp1Status;
        int maxSessions = 100;
        int smsCodeTtlSeconds = 300;
        String smsSender = "";
        String smsText = "{code}";
        Session session = new Session();
        String iconDir = "icons";
        Map<String, String> icons = new HashMap<>();
        List<User> users = new ArrayList<>();
    }

    static class Session {
        String startAppPath = "", csserver = "", appserver = "", domain = "";
        int csport, ktpport = 3389, epport;
    }

    static class User {
        String name, password, kind = "plain", phone, mail, sysusr, syspwd = "";
        boolean online, replyCode;
        List<App> apps = new ArrayList<>();

        boolean sms() { return "sms".equals(kind); }
    }

    static class App {
        String group = "0", name = "", path = "", iconId = "", param = "";
    }

    /** One recorded request. protocol "KTP" (cmd = command number) or "55AA" (cmd = frame type). */
    public record Command(String protocol, int cmd, String user, Map<String, String> fields, int port) {}

    static final class Conn {
        final Socket socket;
        final int port;
        volatile String session; // user logged in on this connection
        Conn(Socket socket, int port) { this.socket = socket; this.port = port; }
    }

    static final Conn ELSEWHERE = new Conn(null, 0); // owner of users online from another client

    private final Data data;
    private final Path iconDir;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Conn> online = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>(); // user -> {code, expiry millis}
    private final Set<String> smsVerified = new HashSet<>();
    private final List<Command> commands = new ArrayList<>();
    private final List<String> logouts = new ArrayList<>();
    private final List<String> heartbeats = new ArrayList<>();
    private final List<String[]> feedback = new ArrayList<>();
    private final Deque<String[]> outbox = new ArrayDeque<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Thread> acceptThreads = new ArrayList<>();
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<>());
    private final SecureRandom random = new SecureRandom();

    public GatewayServer() throws IOException { this(DEFAULT_DATA); }

    public GatewayServer(Path dataFile) throws IOException {
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, Data.class);
        }
        Path parent = dataFile.toAbsolutePath().getParent();
        iconDir = parent.resolve(data.iconDir);
        for (User u : data.users) {
            if (u.sysusr == null || u.sysusr.isEmpty()) u.sysusr = "rdp-" + u.name;
            if (u.apps == null) u.apps = new ArrayList<>();
            users.put(u.name, u);
            if (u.online) online.put(u.name, ELSEWHERE);
        }
    }

    // ---- lifecycle ----

    /** Listens on each port (0 = ephemeral) on 127.0.0.1; returns the first bound port. */
    public synchronized int start(int... ports) throws IOException {
        if (ports.length == 0) ports = new int[] {0};
        for (int p : ports) {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), p));
            listeners.add(ss);
            Thread t = new Thread(() -> acceptLoop(ss), "gateway-accept-" + ss.getLocalPort());
            t.setDaemon(true);
            t.start();
            acceptThreads.add(t);
        }
        return getPort();
    }

    public synchronized int getPort() { return listeners.isEmpty() ? -1 : listeners.get(0).getLocalPort(); }

    public synchronized int[] getPorts() {
        return listeners.stream().mapToInt(ServerSocket::getLocalPort).toArray();
    }

    public synchronized void stop() {
        for (ServerSocket ss : listeners) closeQuietly(ss);
        listeners.clear();
        // a listener closed while its thread waits in accept is released only when that thread returns
        for (Thread t : acceptThreads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        acceptThreads.clear();
        synchronized (sockets) {
            for (Socket s : sockets) closeQuietly(s);
            sockets.clear();
        }
    }

    @Override public void close() { stop(); }

    // ---- accessors for runs and tests ----

    public List<Command> commands() { synchronized (commands) { return new ArrayList<>(commands); } }

    public List<Command> commands(int cmd) {
        List<Command> out = new ArrayList<>();
        for (Command c : commands()) if (c.cmd() == cmd) out.add(c);
        return out;
    }

    /** Waits until a command with this number (KTP cmd or 0x55AA type) has arrived; null on timeout. */
    public Command awaitCommand(int cmd, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (commands) {
            while (true) {
                for (Command c : commands) if (c.cmd() == cmd) return c;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                commands.wait(left);
            }
        }
    }

    public List<String> logouts() { synchronized (logouts) { return new ArrayList<>(logouts); } }

    public List<String> heartbeats() { synchronized (heartbeats) { return new ArrayList<>(heartbeats); } }

    /** Feedback entries {kind ("maker" or "admin"), user, title, text}. */
    public List<String[]> feedback() { synchronized (feedback) { return new ArrayList<>(feedback); } }

    /** Removes and returns the SMS sent so far, each {phone, text, sender}. */
    public List<String[]> takeOutbox() {
        synchronized (outbox) {
            List<String[]> out = new ArrayList<>(outbox);
            outbox.clear();
            return out;
        }
    }

    public synchronized boolean isOnline(String user) { return online.containsKey(user); }

    public synchronized String password(String user) {
        User u = users.get(user);
        return u == null ? null : u.password;
    }

    /** The code last generated for this user (SMS or login-reply code), or null. */
    public synchronized String pendingCode(String user) {
        String[] c = codes.get(user);
        return c == null ? null : c[0];
    }

    // ---- connections ----

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                sockets.add(s);
                Conn c = new Conn(s, ss.getLocalPort());
                Thread t = new Thread(() -> serve(c), "gateway-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Conn c) {
        try (Socket s = c.socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] head = readN(in, 2);
            if (head == null) return;
            if (head[0] == 0x55 && head[1] == (byte) 0xAA) {
                serve55(c, in, out, head);
                return;
            }
            byte[] rest = readN(in, 2);
            if (rest == null) return;
            byte[] first = {head[0], head[1], rest[0], rest[1]};
            if (Arrays.equals(first, "KTP1".getBytes(StandardCharsets.US_ASCII))) {
                write(out, le32(data.ktp1Status));
                first = null;
            }
            serveKtp(c, in, out, first);
        } catch (IOException ignored) {
        } finally {
            sockets.remove(c.socket);
            synchronized (this) {
                if (c.session != null && online.get(c.session) == c) online.remove(c.session);
            }
        }
    }

    private void serveKtp(Conn c, InputStream in, OutputStream out, byte[] firstLen) throws IOException {
        while (true) {
            byte[] lenBytes = firstLen != null ? firstLen : readN(in, 4);
            firstLen = null;
            if (lenBytes == null) return;
            int len = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (len < 2 || len > (1 << 20)) return;
            byte[] frame = readN(in, len);
            if (frame == null) return;
            handleKtp(c, frame, out);
        }
    }

    // ---- KTP commands ----

    private void handleKtp(Conn c, byte[] f, OutputStream out) throws IOException {
        int cmd = u16(f, 0);
        Buf b = new Buf(f, cmd == 194 ? 2 : cmd == 9 ? 0 : 6);
        switch (cmd) {
            case 9: { // cloud mode 2 preamble: [i32 9]["127.0.0.1"][u16 csport], no reply
                int n = b.i32();
                String ip = new String(b.bytes(n), StandardCharsets.US_ASCII);
                int csport = b.left() >= 2 ? b.u16() : 0;
                record("KTP", 9, null, fields("ip", ip, "csport", "" + csport), c);
                return;
            }
            case 266: login(c, b, out); return;
            case 262: appList(c, b, out); return;
            case 264: {
                String iconId = b.str(b.i32());
                byte[] icon = icon(iconId);
                record("KTP", 264, c.session, fields("iconId", iconId, "found", "" + (icon != null)), c);
                byte[] path = iconId.getBytes(StandardCharsets.UTF_8);
                if (icon == null) icon = new byte[0];
                ByteBuffer p = le(8 + path.length + icon.length);
                p.putInt(path.length).put(path).putInt(icon.length).put(icon);
                reply(out, 265, p.array());
                return;
            }
            case 276: { // request an SMS code; the client reads no reply
                String name = b.str(b.i32());
                User u = userOr(name, c);
                boolean sent = u != null && u.phone != null && !u.phone.isEmpty();
                if (sent) sendCode(u);
                record("KTP", 276, u == null ? name : u.name, fields("name", name, "sent", "" + sent), c);
                return;
            }
            case 277: { // submit the code: reply [u8 0 ok | 1 wrong]
                String name = b.str(b.i32());
                String code = b.str(b.i32());
                User u = userOr(name, c);
                boolean ok = u != null && checkCode(u, code);
                record("KTP", 277, u == null ? name : u.name, fields("name", name, "code", code, "ok", "" + ok), c);
                reply(out, 278, new byte[] {(byte) (ok ? 0 : 1)});
                return;
            }
            case 194: { // heartbeat [i32 n][sysusr], no reply
                String sys = new String(b.bytes(Math.min(b.i32(), b.left())), GBK);
                User u = bySysusr(sys);
                String who = u == null ? sys : u.name;
                synchronized (heartbeats) { heartbeats.add(who); }
                record("KTP", 194, who, fields("sysusr", sys), c);
                return;
            }
            case 268: { // logout [20 B name]: login name = user logout (no reply read);
                        // sysusr = session logoff (the client reads a 269 reply)
                String name = fixed(b.bytes(Math.min(20, b.left())));
                User bySys = bySysusr(name);
                User u = users.get(name);
                if (u == null) u = bySys;
                String who = u != null ? u.name : c.session;
                if (who != null) logout(who, c);
                synchronized (logouts) { logouts.add(who != null ? who : name); }
                record("KTP", 268, who, fields("name", name, "kind", bySys != null && !users.containsKey(name) ? "logoff" : "logout"), c);
                if (bySys != null && !users.containsKey(name)) reply(out, 269, new byte[] {0});
                return;
            }
            case 270: { // change password: reply [u8 0 ok | 1 refused]
                String name = b.str(b.i32());
                String old = b.str(b.i32());
                String nw = b.str(b.i32());
                int st = changePassword(name, old, nw);
                record("KTP", 270, name, fields("old", old, "new", nw, "ok", "" + (st == 0)), c);
                reply(out, 271, new byte[] {(byte) (st == 0 ? 0 : 1)});
                return;
            }
            case 235: { // feedback [u8 1 maker | 2 admin][user][title][text]
                int kind = b.u8();
                String name = b.str(b.i32());
                String title = b.str(b.i32());
                String text = b.str(b.i32());
                boolean ok = !title.isEmpty() && !text.isEmpty();
                String k = kind == 1 ? "maker" : kind == 2 ? "admin" : "" + kind;
                if (ok) synchronized (feedback) { feedback.add(new String[] {k, name, title, text}); }
                record("KTP", 235, name, fields("kind", k, "title", title, "text", text), c);
                reply(out, 236, new byte[] {(byte) (ok ? 0 : 1)});
                return;
            }
            case 213: { // find password by mail (or user name): reply [u8 0 mail sent | 1 unknown]
                String mail = b.str(b.i32());
                User u = null;
                synchronized (this) {
                    for (User x : users.values()) if (mail.equalsIgnoreCase(x.mail) || mail.equals(x.name)) u = x;
                }
                record("KTP", 213, u == null ? null : u.name, fields("mail", mail, "ok", "" + (u != null)), c);
                reply(out, 214, new byte[] {(byte) (u != null ? 0 : 1)});
                return;
            }
            default:
                record("KTP", cmd, c.session, fields("length", "" + f.length), c);
        }
    }

    /** 266: [user 20B GBK][pwd 20B GBK][20B][i32 n][cltuniqueid]. */
    private void login(Conn c, Buf b, OutputStream out) throws IOException {
        String name = fixed(b.bytes(20));
        String pwd = fixed(b.bytes(20));
        b.bytes(20);
        String uid = b.left() >= 4 ? new String(b.bytes(Math.min(b.i32(), b.left())), GBK) : "";
        int status;
        String code = "";
        User u;
        synchronized (this) {
            u = users.get(name);
            status = authStatus(u, pwd, c);
            if (status == 0) {
                if (c.session != null && !c.session.equals(u.name) && online.get(c.session) == c) online.remove(c.session);
                c.session = u.name;
                online.put(u.name, c);
                if (u.sms()) { status = 3; smsVerified.remove(u.name); }
                if (u.replyCode) code = newCode(u);
            }
        }
        if (!code.isEmpty() && u.phone != null) sms(u, code);
        record("KTP", 266, name, fields("password", pwd, "uniqueid", uid, "status", "" + status, "code", code), c);
        ByteBuffer p = le(1024);
        p.put((byte) status);
        if (status == 0 || status == 3) {
            Session s = data.session;
            putStr(p, s.startAppPath);
            putStr(p, s.csserver);
            p.putInt(s.csport);
            putStr(p, s.appserver);
            putStr(p, code);
            putStr(p, s.domain);
            putStr(p, u.sysusr);
            putStr(p, u.syspwd);
            p.putShort((short) s.ktpport);
            p.putShort((short) s.epport);
        }
        reply(out, 267, Arrays.copyOf(p.array(), p.position()));
    }

    /** 0 ok, -2 unknown user or wrong password, -5 online elsewhere, -4 no free session. */
    private int authStatus(User u, String pwd, Conn c) {
        if (u == null || !u.password.equals(pwd)) return -2;
        Conn owner = online.get(u.name);
        if (owner != null && owner != c) return -5;
        if (owner == null && online.size() >= data.maxSessions) return -4;
        return 0;
    }

    /** 262: [i32 n][user]; reply [u16 263][i32 0] + per app five (i32 len + UTF-8). */
    private void appList(Conn c, Buf b, OutputStream out) throws IOException {
        String name = b.str(b.i32());
        User u;
        synchronized (this) {
            u = c.session != null ? users.get(c.session) : null;
            if (u == null && online.get(name) != null) u = users.get(name);
            if (u != null && u.sms() && !smsVerified.contains(u.name)) u = null; // code not yet checked
        }
        ByteArrayOutputStream recs = new ByteArrayOutputStream();
        List<App> apps = u == null ? List.of() : u.apps;
        for (App a : apps) {
            for (String s : new String[] {a.group, a.name, a.path, a.iconId, a.param}) {
                byte[] v = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
                recs.write(le32(v.length));
                recs.write(v);
            }
        }
        record("KTP", 262, u == null ? name : u.name, fields("name", name, "apps", "" + apps.size()), c);
        reply(out, 263, recs.toByteArray());
    }

    // ---- 0x55AA frames ----

    private void serve55(Conn c, InputStream in, OutputStream out, byte[] head) throws IOException {
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        byte[] sync = head;
        while (true) {
            if (sync == null) sync = readN(in, 2);
            if (sync == null || sync[0] != 0x55 || sync[1] != (byte) 0xAA) return;
            sync = null;
            byte[] h = readN(in, 7);
            if (h == null) return;
            int len = u16(h, 0), index = u16(h, 2), count = u16(h, 4), type = h[6];
            if (len < 9) return;
            byte[] body = readN(in, len - 9);
            if (body == null) return;
            parts.write(body);
            if (index < count) continue;
            byte[] all = parts.toByteArray();
            parts.reset();
            handle55(c, type, all, out);
        }
    }

    private void handle55(Conn c, int type, byte[] body, OutputStream out) throws IOException {
        Buf b = new Buf(body, 0);
        switch (type) {
            case 0: { // logon user[20] pwd[20] mac[18] dyn[10] tel[10] -> type 0 i32 status, 1 server info, 3 apps
                String name = fixed(b.bytes(Math.min(20, b.left())));
                String pwd = fixed(b.bytes(Math.min(20, b.left())));
                String mac = fixed(b.bytes(Math.min(18, b.left())));
                User u;
                int status;
                synchronized (this) {
                    u = users.get(name);
                    status = authStatus(u, pwd, c);
                    if (status == 0) { c.session = u.name; online.put(u.name, c); }
                }
                record("55AA", 0, name, fields("mac", mac, "status", "" + status), c);
                send55(out, 0, le(4).putInt(status).array());
                if (status != 0) return;
                Session s = data.session;
                byte[] start = s.startAppPath.getBytes(GBK), dom = s.domain.getBytes(GBK);
                send55(out, 1, le(6 + start.length + dom.length).putShort((short) s.ktpport)
                        .putShort((short) start.length).put(start).putShort((short) dom.length).put(dom).array());
                ByteArrayOutputStream recs = new ByteArrayOutputStream();
                for (App a : u.apps.subList(0, Math.min(u.apps.size(), 74))) {
                    recs.write(pad(a.group, 50));
                    recs.write(pad(a.name, 50));
                    recs.write(pad(a.path, 260));
                    recs.write(pad(a.iconId, 260));
                    recs.write(pad(a.param, 260));
                }
                send55(out, 3, recs.toByteArray());
                return;
            }
            case 2: { // icon request: body = icon path
                String iconId = fixed(body);
                byte[] icon = icon(iconId);
                record("55AA", 2, c.session, fields("iconId", iconId, "found", "" + (icon != null)), c);
                send55(out, 2, icon == null ? new byte[0] : icon);
                return;
            }
            case 4: { // change password user[20] old[20] new[20] -> i32 0 ok, -1 unknown user, -3 wrong old, -4 bad new
                String name = fixed(b.bytes(Math.min(20, b.left())));
                String old = fixed(b.bytes(Math.min(20, b.left())));
                String nw = fixed(b.bytes(Math.min(20, b.left())));
                int st = changePassword(name, old, nw);
                record("55AA", 4, name, fields("old", old, "new", nw, "status", "" + st), c);
                send55(out, 4, le(4).putInt(st).array());
                return;
            }
            case 5: { // logout user[20] -> empty type 5 frame; the client then closes
                String name = fixed(b.bytes(Math.min(20, b.left())));
                User u = users.get(name);
                if (u == null) u = bySysusr(name);
                if (u != null) logout(u.name, c);
                synchronized (logouts) { logouts.add(u != null ? u.name : name); }
                record("55AA", 5, u != null ? u.name : name, fields("name", name), c);
                send55(out, 5, new byte[0]);
                return;
            }
            default:
                record("55AA", type, c.session, fields("length", "" + body.length), c);
        }
    }

    // ---- state changes ----

    private synchronized void logout(String user, Conn c) {
        online.remove(user);
        smsVerified.remove(user);
        if (user.equals(c.session)) c.session = null;
    }

    /** 0 changed, -1 unknown user, -3 wrong old password, -4 unusable new password. */
    private synchronized int changePassword(String name, String old, String nw) {
        User u = users.get(name);
        if (u == null) return -1;
        if (!u.password.equals(old)) return -3;
        if (nw.isEmpty() || nw.getBytes(GBK).length > 20) return -4;
        u.password = nw;
        return 0;
    }

    private synchronized String newCode(User u) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(u.name, new String[] {code, "" + (System.currentTimeMillis() + data.smsCodeTtlSeconds * 1000L)});
        return code;
    }

    private void sendCode(User u) { sms(u, newCode(u)); }

    private void sms(User u, String code) {
        synchronized (outbox) { outbox.add(new String[] {u.phone, data.smsText.replace("{code}", code), data.smsSender}); }
    }

    private synchronized boolean checkCode(User u, String code) {
        String[] c = codes.get(u.name);
        if (c == null || Long.parseLong(c[1]) < System.currentTimeMillis() || !c[0].equals(code.trim())) return false;
        codes.remove(u.name);
        smsVerified.add(u.name);
        return true;
    }

    private synchronized User userOr(String name, Conn c) {
        User u = users.get(name);
        return u != null ? u : c.session == null ? null : users.get(c.session);
    }

    private synchronized User bySysusr(String sys) {
        for (User u : users.values()) if (u.sysusr.equals(sys)) return u;
        return null;
    }

    private byte[] icon(String iconId) {
        String file = data.icons.get(iconId);
        if (file == null) return null;
        try {
            return Files.readAllBytes(iconDir.resolve(file));
        } catch (IOException e) {
            return null;
        }
    }

    private void record(String proto, int cmd, String user, Map<String, String> f, Conn c) {
        synchronized (commands) {
            commands.add(new Command(proto, cmd, user, f, c.port));
            commands.notifyAll();
        }
    }

    // ---- bytes ----

    private static Map<String, String> fields(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return Collections.unmodifiableMap(m);
    }

    /** Writes [i32 len][u16 cmd][i32 0][payload] in one write (the client reads some replies in one go). */
    private static void reply(OutputStream out, int cmd, byte[] payload) throws IOException {
        ByteBuffer bb = le(10 + payload.length);
        bb.putInt(6 + payload.length).putShort((short) cmd).putInt(0).put(payload);
        write(out, bb.array());
    }

    /** Writes 0x55AA frames of at most 60000 body bytes, each in one write. */
    private static void send55(OutputStream out, int type, byte[] body) throws IOException {
        int count = body.length / 60000 + 1;
        for (int i = 1; i <= count; i++) {
            int from = (i - 1) * 60000, n = Math.min(60000, body.length - from);
            ByteBuffer bb = le(9 + n);
            bb.put((byte) 0x55).put((byte) 0xAA).putShort((short) (9 + n)).putShort((short) i)
                    .putShort((short) count).put((byte) type).put(body, from, n);
            write(out, bb.array());
        }
    }

    private static void write(OutputStream out, byte[] b) throws IOException {
        synchronized (out) {
            out.write(b);
            out.flush();
        }
    }

    private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    private static byte[] le32(int v) { return le(4).putInt(v).array(); }

    private static int u16(byte[] b, int off) { return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8; }

    private static void putStr(ByteBuffer p, String s) {
        byte[] v = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        p.putInt(v.length).put(v);
    }

    private static byte[] pad(String s, int n) {
        return Arrays.copyOf((s == null ? "" : s).getBytes(GBK), n);
    }

    /** A NUL-padded text field: UTF-8 when valid (platform charset senders), else GBK. */
    static String fixed(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(b, 0, n)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, 0, n, GBK);
        }
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        return b.length == n ? b : null;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** Reader over a frame body. */
    static final class Buf {
        final byte[] b;
        int pos;
        Buf(byte[] b, int pos) { this.b = b; this.pos = pos; }

        int left() { return b.length - pos; }

        int u8() { return left() >= 1 ? b[pos++] & 0xFF : 0; }

        int u16() { int v = GatewayServer.u16(b, pos); pos += 2; return v; }

        int i32() {
            if (left() < 4) { pos = b.length; return 0; }
            int v = ByteBuffer.wrap(b, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            pos += 4;
            return v;
        }

        byte[] bytes(int n) {
            n = Math.max(0, Math.min(n, left()));
            byte[] r = Arrays.copyOfRange(b, pos, pos + n);
            pos += n;
            return r;
        }

        /** A UTF-8 string whose length the client gives as a Java char count (String.length()). */
        String str(int chars) {
            StringBuilder sb = new StringBuilder();
            while (sb.length() < chars && pos < b.length) {
                int lead = b[pos] & 0xFF;
                int n = lead < 0x80 ? 1 : lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
                n = Math.min(n, left());
                sb.append(new String(b, pos, n, StandardCharsets.UTF_8));
                pos += n;
            }
            return sb.toString();
        }
    }
}
