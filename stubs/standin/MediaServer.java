/*
 * Stand-in for the user's home media server and its proxy, which cannot be had here. A small
 * working replacement, JDK only, listening on loopback: it speaks the client's proxy protocol
 * (login, catalog queries, streaming and downloads, photos) on one port and plain HTTP (the video
 * catalogue, thumbnails and bytes, camera and log uploads) on another. Every answer is computed
 * from its folders and the request.
 *
 * java -cp target/lanberio-stubs.jar standin.MediaServer --user NAME:PASSWORD --music DIR
 *      [--photos DIR] [--videos DIR] [--uploads DIR] [--port N] [--http-port N]
 *      [--auth invite|digest|basic] [--upgrade URL] [--heartbeat SECONDS]
 */
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MediaServer {

    /** One song of the music folder. */
    static final class Song {
        String id, title, artist, album, file;
        int track, duration, audioStart;
        boolean podcast;
    }

    /** One album of the photo folder. */
    static final class PhotoAlbum {
        int id;
        File dir;
        List<File> photos = new ArrayList<File>();
        List<PhotoAlbum> children = new ArrayList<PhotoAlbum>();
    }

    public final Map<String, String> accounts = new HashMap<String, String>();
    public File music, photos, videos, uploads;
    public String authMode = "invite", upgradeUrl;
    public int port, httpPort, heartbeatSeconds = 10;
    /** The catalog format: "2.1.3" sections, null plain rows, or a MusicDatabase file sent as is. */
    public String protocolVersion = "2.1.3";
    public byte[] catalogV2;
    /** Pause before each stream chunk, in milliseconds. */
    public int chunkDelayMs = 0;
    final List<Song> songs = new ArrayList<Song>();
    final Map<String, List<String>> playlists = new LinkedHashMap<String, List<String>>();
    /** Catalog ids of artists (by name) and albums (by artist NUL album). */
    final Map<String, Integer> artistIds = new LinkedHashMap<String, Integer>();
    final Map<String, Integer> albumIds = new LinkedHashMap<String, Integer>();
    final List<PhotoAlbum> albums = new ArrayList<PhotoAlbum>();
    final Map<Integer, File> photoById = new HashMap<Integer, File>();
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    final List<Socket> sessions = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket proxy;
    private HttpServer http;
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        MediaServer s = new MediaServer();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
            case "--user": s.accounts.put(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1)); break;
            case "--music": s.music = new File(v); break;
            case "--photos": s.photos = new File(v); break;
            case "--videos": s.videos = new File(v); break;
            case "--uploads": s.uploads = new File(v); break;
            case "--port": s.port = Integer.parseInt(v); break;
            case "--http-port": s.httpPort = Integer.parseInt(v); break;
            case "--auth": s.authMode = v; break;
            case "--upgrade": s.upgradeUrl = v; break;
            case "--heartbeat": s.heartbeatSeconds = Integer.parseInt(v); break;
            default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        s.start();
        System.out.println("proxy port " + s.port + ", http port " + s.httpPort);
    }

    /** Reads the folders and opens both ports on loopback. */
    public void start() throws IOException {
        scanMusic();
        scanPhotos();
        InetAddress lo = InetAddress.getLoopbackAddress();
        proxy = new ServerSocket(port, 50, lo);
        port = proxy.getLocalPort();
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 10);
        http.createContext("/", this::serveHttp);
        http.start();
        httpPort = http.getAddress().getPort();
        Thread t = new Thread(this::acceptLoop, "standin-accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        running = false;
        proxy.close();
        http.stop(0);
    }

    /** Drops every client connection, as a server restart would. */
    public void dropSessions() throws IOException {
        synchronized (sessions) {
            for (Socket s : sessions) {
                s.close();
            }
            sessions.clear();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = proxy.accept();
                Thread t = new Thread(new Session(s), "standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- music folder

    /** Builds the song catalog and the playlists from the music folder as it is now. */
    synchronized void scanMusic() throws IOException {
        if (music == null) {
            return;
        }
        songs.clear();
        playlists.clear();
        artistIds.clear();
        albumIds.clear();
        List<File> files = new ArrayList<File>();
        collect(music, files);
        Collections.sort(files);
        int next = 1;
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".mp3")) {
                Song s = readSong(f);
                s.id = "" + next++;
                s.podcast = f.getParentFile().getName().equalsIgnoreCase("podcasts");
                songs.add(s);
            }
        }
        for (Song s : songs) {
            artistIds.putIfAbsent(s.artist, artistIds.size() + 1);
            albumIds.putIfAbsent(s.artist + "\u0000" + s.album, albumIds.size() + 1);
        }
        for (File f : files) {
            if (f.getName().toLowerCase(Locale.ROOT).endsWith(".m3u")) {
                List<String> ids = new ArrayList<String>();
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    File target = new File(f.getParentFile(), line);
                    for (Song s : songs) {
                        if (new File(s.file).getCanonicalFile().equals(target.getCanonicalFile())) {
                            ids.add(s.id);
                        }
                    }
                }
                String n = f.getName();
                playlists.put(n.substring(0, n.length() - 4), ids);
            }
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, out);
            } else {
                out.add(f);
            }
        }
    }

    /** Reads the ID3v2 text frames, and the length from the first MPEG frame's bit rate. */
    static Song readSong(File f) throws IOException {
        byte[] d = Files.readAllBytes(f.toPath());
        Song s = new Song();
        s.file = f.getPath();
        String n = f.getName();
        s.title = n.substring(0, n.lastIndexOf('.'));
        s.artist = "Unknown";
        s.album = "Unknown";
        int pos = 0;
        if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
            int version = d[3];
            int size = ((d[6] & 0x7f) << 21) | ((d[7] & 0x7f) << 14) | ((d[8] & 0x7f) << 7) | (d[9] & 0x7f);
            pos = 10 + size;
            int p = 10;
            while (p + 10 <= Math.min(pos, d.length) && d[p] != 0) {
                String id = new String(d, p, 4, StandardCharsets.ISO_8859_1);
                int len = version == 4
                    ? ((d[p + 4] & 0x7f) << 21) | ((d[p + 5] & 0x7f) << 14) | ((d[p + 6] & 0x7f) << 7) | (d[p + 7] & 0x7f)
                    : ((d[p + 4] & 0xff) << 24) | ((d[p + 5] & 0xff) << 16) | ((d[p + 6] & 0xff) << 8) | (d[p + 7] & 0xff);
                if (len <= 0 || p + 10 + len > d.length) {
                    break;
                }
                String text = text(d, p + 10, len);
                if (id.equals("TIT2")) {
                    s.title = text;
                } else if (id.equals("TPE1")) {
                    s.artist = text;
                } else if (id.equals("TALB")) {
                    s.album = text;
                } else if (id.equals("TRCK")) {
                    try {
                        s.track = Integer.parseInt(text.split("/")[0].trim());
                    } catch (NumberFormatException ignored) {
                        // no track number
                    }
                }
                p += 10 + len;
            }
        }
        s.audioStart = Math.min(pos, d.length);
        int bitrate = frameBitrate(d, s.audioStart);
        s.duration = bitrate > 0 ? (int) Math.max(1, (d.length - s.audioStart) * 8L / bitrate) : 0;
        return s;
    }

    private static String text(byte[] d, int off, int len) {
        int enc = d[off];
        String t = enc == 1 || enc == 2 ? new String(d, off + 1, len - 1, StandardCharsets.UTF_16)
            : enc == 3 ? new String(d, off + 1, len - 1, StandardCharsets.UTF_8)
            : new String(d, off + 1, len - 1, StandardCharsets.ISO_8859_1);
        int z = t.indexOf('\0');
        return (z >= 0 ? t.substring(0, z) : t).trim();
    }

    private static final int[][] BITRATES = {
        { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
        { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

    /** Bit rate in bits per second of the layer III frame at pos, or 0. */
    static int frameBitrate(byte[] d, int pos) {
        if (pos + 4 > d.length || (d[pos] & 0xff) != 0xff || (d[pos + 1] & 0xe0) != 0xe0) {
            return 0;
        }
        int index = (d[pos + 2] & 0xf0) >> 4;
        if (index == 0 || index == 15) {
            return 0;
        }
        boolean mpeg1 = (d[pos + 1] & 0x18) == 0x18;
        return BITRATES[mpeg1 ? 0 : 1][index] * 1000;
    }

    Song song(String id) {
        for (Song s : songs) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- photo folder

    void scanPhotos() {
        if (photos == null) {
            return;
        }
        int[] ids = { 1, 1 };
        addAlbum(photos, ids);
    }

    private PhotoAlbum addAlbum(File dir, int[] ids) {
        PhotoAlbum a = new PhotoAlbum();
        a.id = ids[0]++;
        a.dir = dir;
        albums.add(a);
        File[] list = dir.listFiles();
        if (list != null) {
            Arrays.sort(list);
            for (File f : list) {
                String n = f.getName().toLowerCase(Locale.ROOT);
                if (f.isDirectory()) {
                    a.children.add(addAlbum(f, ids));
                } else if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")) {
                    a.photos.add(f);
                    photoById.put(ids[1]++, f);
                }
            }
        }
        return a;
    }

    PhotoAlbum album(int id) {
        for (PhotoAlbum a : albums) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    int photoId(File f) {
        for (Map.Entry<Integer, File> e : photoById.entrySet()) {
            if (e.getValue().equals(f)) {
                return e.getKey();
            }
        }
        return -1;
    }

    /** The image scaled to fit w x h, as PNG bytes. */
    static byte[] scaled(File f, int w, int h) throws IOException {
        BufferedImage src = ImageIO.read(f);
        double k = Math.min(1.0, Math.min((double) w / src.getWidth(), (double) h / src.getHeight()));
        int sw = Math.max(1, (int) (src.getWidth() * k));
        int sh = Math.max(1, (int) (src.getHeight() * k));
        BufferedImage out = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, sw, sh, null);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(out, "png", b);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- proxy sessions

    /** One client connection. */
    final class Session implements Runnable {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private final String nonce = md5("" + new Random().nextLong());
        private String user;
        private volatile Stream stream;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            sessions.add(socket);
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        public void run() {
            Thread beat = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        Thread.sleep(heartbeatSeconds * 1000L);
                        send("HEARTBEAT", null);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            beat.setDaemon(true);
            beat.start();
            try {
                Map<String, String> h;
                while ((h = readMessage()) != null) {
                    handle(h);
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                Stream s = stream;
                if (s != null) {
                    s.stop();
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closed
                }
            }
        }

        /** Reads a header block and its body; the first line is under "", the body under "body". */
        private Map<String, String> readMessage() throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int state = 0;
            while (state < 4) {
                int c = in.read();
                if (c < 0) {
                    return null;
                }
                head.write(c);
                state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            }
            String[] lines = head.toString("ISO-8859-1").split("\r\n");
            Map<String, String> h = new HashMap<String, String>();
            h.put("", lines[0]);
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) {
                    h.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
                }
            }
            int len = h.containsKey("content-length") ? Integer.parseInt(h.get("content-length")) : 0;
            byte[] body = new byte[len];
            for (int n = 0; n < len;) {
                int r = in.read(body, n, len - n);
                if (r < 0) {
                    return null;
                }
                n += r;
            }
            h.put("body", new String(body, StandardCharsets.ISO_8859_1));
            return h;
        }

        synchronized void send(String head, byte[] body) throws IOException {
            int len = body == null ? 0 : body.length;
            boolean bare = head.startsWith("HEARTBEAT");
            out.write((head + (bare ? "" : "\r\nContent-Length: " + len) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                out.write(body);
            }
            out.flush();
        }

        private String reply(Map<String, String> h, String status) {
            return "HTTP/1.1 " + status + "\r\nSeq: " + h.get("seq");
        }

        private void handle(Map<String, String> h) throws IOException {
            String first = h.get("");
            String verb = first.split(" ")[0];
            log.add(first);
            switch (verb) {
            case "POST":
                if ("digest".equals(authMode) || "basic".equals(authMode)) {
                    send(reply(h, "101 Switching Protocols"),
                        ("AuthenticationSupport: " + authMode + "\r\nProxyVersion: 1.0\r\n").getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    send(reply(h, "101 Switching Protocols"), null);
                }
                break;
            case "INVITE":
                invite(h, first.substring(first.indexOf(' ') + 1).trim());
                break;
            case "REGISTER":
                register(h, first.substring(first.indexOf(' ') + 1).trim());
                break;
            case "QUERY":
                if (h.getOrDefault("query", "").contains("FROM Playlist")) {
                    queryPlaylists(h);
                } else {
                    querySongs(h, false);
                }
                break;
            case "QUERYPODCAST":
                querySongs(h, true);
                break;
            case "PLAYSONG":
            case "PLAYALBUM":
            case "PLAYARTIST":
            case "PLAYPLAYLIST":
                play(verb, h);
                break;
            case "ACK":
                Stream s = stream;
                if (s != null && h.get("seq").equals(s.seq)) {
                    s.ack();
                }
                break;
            case "COMMAND":
                Stream running = stream;
                if (running != null && running.seq.equals(h.get("refseq"))) {
                    running.stop();
                }
                send(reply(h, "200 OK"), null);
                break;
            case "QUERYPHOTO":
                queryPhotos(h);
                break;
            case "GETTHUMBNAIL":
                thumbnails(h);
                break;
            case "GETPHOTO":
                photo(h);
                break;
            case "PUBLISHSONG":
                send(reply(h, "200 OK"), null);
                break;
            default:
                break;
            }
        }

        private void invite(Map<String, String> h, String target) throws IOException {
            String name = target.split("@")[0];
            String password = accounts.get(name);
            if (password == null) {
                send(reply(h, "400 not found"), null);
                return;
            }
            if (upgradeUrl != null) {
                send(reply(h, "606 Upgrade Required") + "\r\nLocation: " + upgradeUrl, null);
                return;
            }
            String response = h.get("response");
            if (response == null) {
                send(reply(h, "401 Unauthorized") + "\r\nAuthenticationType: Digest\r\nNonce: " + nonce, null);
                return;
            }
            String domain = target.indexOf('@') >= 0 ? target.substring(target.indexOf('@') + 1) : "";
            String expect = md5(md5(name + ":" + domain + ":" + password) + ":" + nonce + ":00000001:"
                + h.get("nonce") + "::auth:" + md5("Digest: "));
            if (expect.equals(response)) {
                user = name;
                send(reply(h, "200 OK") + "\r\nDBTimestamp: " + music.lastModified(), null);
            } else {
                send(reply(h, "404 Invalid username or password"), null);
            }
        }

        private void register(Map<String, String> h, String name) throws IOException {
            String auth = h.get("authorization");
            String password = accounts.get(name);
            if (auth == null) {
                send(reply(h, "407 Proxy Authentication Required") + "\r\nAuthenticationType: "
                    + ("basic".equals(authMode) ? "basic" : "digest") + "\r\nNonce: " + nonce + "\r\nRealm: standin", null);
                return;
            }
            boolean ok = false;
            if (password != null && auth.toLowerCase(Locale.ROOT).startsWith("basic ")) {
                ok = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1)
                    .equals(name + ":" + password);
            } else if (password != null) {
                String realm = field(auth, "realm"), n = field(auth, "nonce");
                ok = md5(md5(name + ":" + realm + ":" + password) + ":" + n + ":" + md5("register:/cgi-bin/login.cgi"))
                    .equals(field(auth, "response"));
            }
            if (ok) {
                user = name;
                send(reply(h, "200 OK"), null);
            } else {
                send(reply(h, "401 Unauthorized"), null);
            }
        }

        private String field(String auth, String key) {
            int i = auth.indexOf(key + "=\"");
            return i < 0 ? "" : auth.substring(i + key.length() + 2, auth.indexOf('"', i + key.length() + 2));
        }

        /** Sends text rows, zlib-compressed when the query allows it. */
        private void sendRows(Map<String, String> h, StringBuilder rows, String extra) throws IOException {
            byte[] text = rows.toString().getBytes(StandardCharsets.UTF_8);
            boolean compress = "t".equals(h.get("compress"));
            if (compress) {
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                DeflaterOutputStream d = new DeflaterOutputStream(z);
                d.write(text);
                d.close();
                text = z.toByteArray();
            }
            send(reply(h, "200 OK") + extra + "\r\nContent-Type: " + (compress ? "text/Compressed" : "text/plain"), text);
        }

        private void querySongs(Map<String, String> h, boolean podcasts) throws IOException {
            scanMusic();
            List<Song> list = new ArrayList<Song>();
            for (Song s : songs) {
                if (s.podcast == podcasts) {
                    list.add(s);
                }
            }
            list.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
            if (catalogV2 != null) {
                send(reply(h, "200 OK") + "\r\nContent-Type: application/CompressedV2", catalogV2);
                return;
            }
            StringBuilder rows = new StringBuilder("Query|Result\r\n");
            boolean sections = protocolVersion != null && protocolVersion.equals(h.get("protocolversion"));
            if (!sections) {
                for (Song s : list) {
                    rows.append(s.id).append('|').append(s.title).append('|').append(s.artist).append('|')
                        .append(s.album).append("|Genre|").append(podcasts ? "t" : "f").append('|')
                        .append(s.track).append('|').append(s.duration).append("\r\n");
                }
                sendRows(h, rows, "");
                return;
            }
            Map<String, Integer> artists = artistIds;
            rows.append("****BEGIN ARTISTS\r\nArtistID|Name\r\n");
            for (Map.Entry<String, Integer> e : artists.entrySet()) {
                rows.append(e.getValue()).append('|').append(e.getKey()).append("\r\n");
            }
            rows.append("****END ARTISTS\r\n****BEGIN ALBUMS\r\nAlbumID|Name\r\n");
            for (Map.Entry<String, Integer> e : albumIds.entrySet()) {
                rows.append(e.getValue()).append('|').append(e.getKey().substring(e.getKey().indexOf('\u0000') + 1)).append("\r\n");
            }
            rows.append("****END ALBUMS\r\n****BEGIN ARTISTS2ALBUMS\r\nArtistID|AlbumID\r\n");
            for (Map.Entry<String, Integer> e : albumIds.entrySet()) {
                rows.append(artists.get(e.getKey().substring(0, e.getKey().indexOf('\u0000')))).append('|')
                    .append(e.getValue()).append("\r\n");
            }
            rows.append("****END ARTISTS2ALBUMS\r\n****BEGIN SONGS\r\nSongID|Title|ArtistID|AlbumID|Genre|Podcast|Track|Duration\r\n");
            for (Song s : list) {
                rows.append(s.id).append('|').append(s.title).append('|').append(artists.get(s.artist)).append('|')
                    .append(albumIds.get(s.artist + "\u0000" + s.album)).append("|Genre|").append(podcasts ? "t" : "f")
                    .append('|').append(s.track).append('|').append(s.duration).append("\r\n");
            }
            rows.append("****END SONGS\r\n");
            sendRows(h, rows, "\r\nProtocolVersion: " + protocolVersion);
        }

        private void queryPlaylists(Map<String, String> h) throws IOException {
            StringBuilder rows = new StringBuilder("PlaylistID|Name|SongIDList\r\n");
            int id = 1;
            for (Map.Entry<String, List<String>> e : playlists.entrySet()) {
                rows.append(id++).append('|').append(e.getKey()).append('|').append(String.join(";", e.getValue()))
                    .append(";\r\n");
            }
            sendRows(h, rows, "");
        }

        /** Songs of a play request, in the server's order. */
        private List<Song> playList(String verb, Map<String, String> h) {
            List<Song> list = new ArrayList<Song>();
            boolean podcasts = "Podcast".equals(h.get("requestedtype"));
            if (verb.equals("PLAYSONG")) {
                Song s = song(h.get("songid"));
                if (s != null) {
                    list.add(s);
                }
                if (!"download".equals(h.get("streamtype"))) {
                    for (Song o : songs) {
                        if (o != s && o.podcast == podcasts) {
                            list.add(o);
                        }
                    }
                    list.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
                }
            } else if (verb.equals("PLAYPLAYLIST")) {
                List<String> names = new ArrayList<String>(playlists.keySet());
                int index = Integer.parseInt(h.get("playlistid")) - 1;
                if (index >= 0 && index < names.size()) {
                    for (String id : playlists.get(names.get(index))) {
                        list.add(song(id));
                    }
                }
            } else {
                String album = h.get("album"), artist = h.get("artist"), albumId = h.get("albumid");
                for (Song s : songs) {
                    String key = s.artist + "\u0000" + s.album;
                    boolean match = verb.equals("PLAYALBUM")
                        ? (albumId != null ? albumId.equals("" + albumIds.get(key)) || albumId.equals(s.artist + "." + s.album)
                            : s.album.equals(album) && (artist == null || s.artist.equals(artist)))
                        : (h.containsKey("artistid") ? h.get("artistid").equals("" + artistIds.get(s.artist)) : s.artist.equals(artist));
                    if (s.podcast == podcasts && match) {
                        list.add(s);
                    }
                }
                list.sort((a, b) -> a.album.equals(b.album) ? a.track - b.track : a.album.compareTo(b.album));
            }
            if ("t".equals(h.get("shuffle"))) {
                Collections.shuffle(list);
            }
            return list;
        }

        private void play(String verb, Map<String, String> h) throws IOException {
            log.add(verb + " Shuffle=" + h.get("shuffle") + " Continuous=" + h.get("continuous"));
            Stream old = stream;
            if (old != null) {
                old.stop();
            }
            List<Song> list = playList(verb, h);
            if (list.isEmpty()) {
                send(reply(h, "404 Not Found"), null);
                return;
            }
            // the stream starts at the chosen song; the songs before it are its previous context
            String start = h.get("startatsongid");
            if (start == null && verb.equals("PLAYSONG")) {
                start = h.get("songid");
            }
            int first = 0;
            for (int i = 0; start != null && i < list.size(); i++) {
                if (list.get(i).id.equals(start)) {
                    first = i;
                    break;
                }
            }
            boolean download = "download".equals(h.get("streamtype"));
            int limit = h.containsKey("limit") ? Math.max(1000, Integer.parseInt(h.get("limit"))) : 50000;
            Stream s = new Stream(h.get("seq"), list, first, limit, download, "t".equals(h.get("continuous")) && !download);
            stream = s;
            Thread t = new Thread(s, "standin-stream");
            t.setDaemon(true);
            t.start();
        }

        /** Streams a list of songs in chunks, one chunk per ACK. */
        final class Stream implements Runnable {
            final String seq;
            final List<Song> list;
            final int first, limit;
            final boolean download, continuous;
            private int acks = 0;
            private volatile boolean stopped = false;

            Stream(String seq, List<Song> list, int first, int limit, boolean download, boolean continuous) {
                this.seq = seq;
                this.list = list;
                this.first = first;
                this.limit = limit;
                this.download = download;
                this.continuous = continuous;
            }

            synchronized void ack() {
                acks++;
                notifyAll();
            }

            synchronized void stop() {
                stopped = true;
                notifyAll();
            }

            private synchronized boolean awaitAck(int sent) throws InterruptedException {
                long end = System.currentTimeMillis() + 120000;
                while (!stopped && acks < sent && System.currentTimeMillis() < end) {
                    wait(500);
                }
                return !stopped && acks >= sent;
            }

            public void run() {
                int sent = 0;
                try {
                    for (int i = first; i < list.size() && !stopped; i++) {
                        Song s = list.get(i);
                        byte[] all = Files.readAllBytes(new File(s.file).toPath());
                        StringBuilder prev = new StringBuilder(), next = new StringBuilder();
                        for (int k = i - 1; k >= 0 && k >= i - 9; k--) {
                            prev.append(list.get(k).id).append(';');
                        }
                        for (int k = i + 1; k < list.size() && k <= i + 9; k++) {
                            next.append(list.get(k).id).append(';');
                        }
                        for (int off = s.audioStart; off < all.length && !stopped;) {
                            int n = Math.min(limit, all.length - off);
                            String head = "HTTP/1.1 200 OK\r\nSeq: " + seq + "\r\nOffset: " + (off - s.audioStart)
                                + "\r\nTimestamp: " + System.currentTimeMillis() + "\r\nSongID: " + s.id
                                + "\r\nDuration: " + s.duration;
                            if (download) {
                                head += "\r\nCurrentBitrate: " + frameBitrate(all, s.audioStart) / 1000 + "\r\nMime-Type: audio/mp3";
                            } else {
                                if (prev.length() > 0) {
                                    head += "\r\nContextPrev: " + prev;
                                }
                                if (next.length() > 0) {
                                    head += "\r\nContextNext: " + next;
                                }
                            }
                            Thread.sleep(chunkDelayMs);
                            send(head, Arrays.copyOfRange(all, off, off + n));
                            sent++;
                            off += n;
                            if (!awaitAck(sent)) {
                                return;
                            }
                        }
                        if (i == list.size() - 1 && continuous && !download) {
                            i = -1;
                        }
                        if (download) {
                            break;
                        }
                    }
                    if (!stopped) {
                        send("HTTP/1.1 200 OK\r\nSeq: " + seq + "\r\nEOF: t", null);
                    }
                } catch (Exception e) {
                    stopped = true;
                }
            }
        }

        private void queryPhotos(Map<String, String> h) throws IOException {
            StringBuilder rows = new StringBuilder("CategoryID|Title|Children|Count|SortKey\r\n");
            for (PhotoAlbum a : albums) {
                StringBuilder kids = new StringBuilder();
                for (PhotoAlbum c : a.children) {
                    kids.append(kids.length() > 0 ? "," : "").append(c.id);
                }
                rows.append(a.id).append('|').append(a == albums.get(0) ? "Photos" : a.dir.getName()).append('|')
                    .append(kids.length() > 0 ? kids.toString() : a == albums.get(0) ? "0" : "-1").append('|').append(a.photos.size()).append('|')
                    .append(a.dir.getName().toLowerCase(Locale.ROOT)).append("\r\n");
            }
            sendRows(h, rows, "");
        }

        private void thumbnails(Map<String, String> h) throws IOException {
            PhotoAlbum a = album(Integer.parseInt(h.get("categoryid")));
            int w = Integer.parseInt(h.get("width")), ht = Integer.parseInt(h.get("height"));
            int start = Integer.parseInt(h.get("startatphotoposition")), limit = Integer.parseInt(h.get("limit"));
            for (int i = 0; a != null && i < limit && start + i < a.photos.size(); i++) {
                File f = a.photos.get(start + i);
                send(reply(h, "200 OK") + "\r\nThumbnailIndex: " + i + "\r\nThumbnailCount: " + a.photos.size()
                    + "\r\nPhotoID: " + photoId(f) + "\r\nPhotoTitle: " + f.getName(), scaled(f, w, ht));
            }
        }

        private void photo(Map<String, String> h) throws IOException {
            PhotoAlbum a = album(Integer.parseInt(h.get("categoryid")));
            File f = photoById.get(Integer.parseInt(h.get("photoid")));
            if (a == null || f == null) {
                send(reply(h, "404 Not Found"), null);
                return;
            }
            int i = a.photos.indexOf(f);
            StringBuilder prev = new StringBuilder(), next = new StringBuilder();
            for (int k = i - 1; k >= 0 && k >= i - 9; k--) {
                prev.append(prev.length() > 0 ? ";" : "").append(photoId(a.photos.get(k)));
            }
            for (int k = i + 1; k < a.photos.size() && k <= i + 9; k++) {
                next.append(next.length() > 0 ? ";" : "").append(photoId(a.photos.get(k)));
            }
            String head = reply(h, "200 OK") + "\r\nPhotoID: " + h.get("photoid") + "\r\nPhotoTitle: " + f.getName();
            if (prev.length() > 0) {
                head += "\r\nContextPrev: " + prev;
            }
            if (next.length() > 0) {
                head += "\r\nContextNext: " + next;
            }
            send(head, scaled(f, Integer.parseInt(h.get("screenwidth")), Integer.parseInt(h.get("screenheight"))));
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serveHttp(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        log.add(x.getRequestMethod() + " " + path);
        byte[] body = null;
        int code = 200;
        if (x.getRequestMethod().equals("POST")) {
            receiveUpload(x, path);
            body = "OK".getBytes(StandardCharsets.ISO_8859_1);
        } else if (path.equals("/videos/catalogue.txt") && videos != null) {
            body = catalogue(x);
        } else if (path.startsWith("/videos/") && videos != null) {
            File f = new File(videos, path.substring("/videos/".length()));
            if (f.isFile()) {
                String q = x.getRequestURI().getQuery();
                body = q != null && q.startsWith("thumb") ? scaled(f, 64, 64) : Files.readAllBytes(f.toPath());
            }
        }
        if (body == null) {
            code = 404;
            body = new byte[0];
        }
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            x.getResponseBody().write(body);
        }
        x.close();
    }

    /**
     * Channels from the video folder: the folder is the root channel, each sub-folder a channel
     * of its parent, and each video is listed after its channel with the PNG beside it as its
     * thumbnail.
     */
    private byte[] catalogue(HttpExchange x) {
        String base = "http://" + x.getLocalAddress().getAddress().getHostAddress() + ":" + httpPort + "/videos/";
        StringBuilder b = new StringBuilder();
        channel(b, videos, "", "Videos", new int[] { 1 }, base);
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private void channel(StringBuilder b, File dir, String rel, String name, int[] ids, String base) {
        int id = ids[0]++;
        File[] dirs = dir.listFiles(File::isDirectory);
        Arrays.sort(dirs);
        StringBuilder kids = new StringBuilder();
        for (int i = 0, next = ids[0]; i < dirs.length; i++) {
            kids.append(i > 0 ? "," : "").append(next);
            next += count(dirs[i]);
        }
        b.append("c|").append(id).append('|').append(name).append('|').append(kids).append('\n');
        File[] files = dir.listFiles(File::isFile);
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName();
            if (n.toLowerCase(Locale.ROOT).matches(".*\\.(3gp|mp4)")) {
                String stem = n.substring(0, n.lastIndexOf('.'));
                b.append("s|").append(stem).append('|').append(f.length()).append('|').append(base).append(rel).append(n)
                    .append('|').append(base).append(rel).append(stem).append(".png?thumb").append('\n');
            }
        }
        for (File d : dirs) {
            channel(b, d, rel + d.getName() + "/", d.getName(), ids, base);
        }
    }

    /** Number of channels in a folder tree. */
    private static int count(File dir) {
        int n = 1;
        for (File d : dir.listFiles(File::isDirectory)) {
            n += count(d);
        }
        return n;
    }

    /**
     * Stores a multipart upload: the UploadFile part under its RelPath in the upload folder, or the
     * logfile part as log.txt.
     */
    private void receiveUpload(HttpExchange x, String path) throws IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        InputStream in = x.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            all.write(buf, 0, n);
        }
        byte[] data = all.toByteArray();
        String text = new String(data, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<String, String>();
        int pos = text.indexOf(boundary);
        while (pos >= 0) {
            int headStart = pos + boundary.length() + 2;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf("\r\n" + boundary, headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = text.substring(headStart, headEnd);
            String name = between(head, "name=\"", "\"");
            String file = between(head, "filename=\"", "\"");
            if (file != null) {
                String rel = fields.containsKey("RelPath") ? fields.get("RelPath").replace('\\', '/') : "";
                File dir = new File(uploads, rel);
                dir.mkdirs();
                try (FileOutputStream f = new FileOutputStream(new File(dir, new File(file).getName()))) {
                    f.write(data, headEnd + 4, next - headEnd - 4);
                }
            } else if (name != null) {
                fields.put(name, text.substring(headEnd + 4, next));
            }
            pos = next + 2;
        }
        try (RandomAccessFile f = new RandomAccessFile(new File(uploads, "posts.txt"), "rw")) {
            f.seek(f.length());
            f.write((path + " " + fields + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String between(String s, String a, String b) {
        int i = s.indexOf(a);
        return i < 0 ? null : s.substring(i + a.length(), s.indexOf(b, i + a.length()));
    }
}
