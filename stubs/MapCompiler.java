/*
 * Stand-in for the map maker's compiler, which is not part of this project: it turns the readable
 * input stubs/sample-map.txt (texts and the sample map) into the resource files that the MIDlet
 * reads, in the layouts of shared/formats.md, and writes blank art and silent turn sounds.
 * The header carries a plain filler in place of a signature and expiry 0, so the map check refuses
 * the map. Run: java stubs/MapCompiler.java stubs/sample-map.txt src/main/resources
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Turns a sectioned text file into binary resource files. read sorts lines into text sections, key
 * lines, and way, area and place records held in the static lists; then writeTexts, writeMap and
 * writeArt write them under out, which main sets first because write resolves every name against
 * it. Each call to write also raises largestRead, and writeMap writes the header m last of its
 * files. The largest read that m records therefore covers the text files and every map file, but
 * not the sounds that writeArt writes afterwards. Junctions are vertices of routable ways used at
 * least twice, where a way's end counts double, so every end becomes a junction. Edge costs are
 * path lengths between junctions, negated for fast ways.
 */
public class MapCompiler {

    static final class Way {
        int type;
        boolean oneWay, fast;
        String name;
        int[] xs, ys;
    }

    static final class Place {
        int category, x, y;
        String name;
    }

    static File out;
    static int largestRead;
    static final Map<String, List<String>> texts = new LinkedHashMap<>();
    static final Map<String, String> keys = new LinkedHashMap<>();
    static final List<Way> ways = new ArrayList<>();
    static final List<Way> areas = new ArrayList<>();
    static final List<Place> places = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        out = new File(args[1]);
        read(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8));
        writeTexts();
        writeMap();
        writeArt();
    }

    static void read(List<String> lines) {
        String section = null;
        for (String line : lines) {
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                section = line.substring(1, line.indexOf(']'));
                texts.put(section, new ArrayList<>());
            } else if ("map".equals(section)) {
                if (!line.trim().isEmpty()) {
                    readMapLine(line.trim());
                }
            } else if (section != null) {
                texts.get(section).add(line);
            }
        }
        texts.remove("map");
        for (List<String> t : texts.values()) { // drop the blank lines that end a section
            while (!t.isEmpty() && t.get(t.size() - 1).isEmpty()) {
                t.remove(t.size() - 1);
            }
        }
    }

    static void readMapLine(String line) {
        String[] words = line.split(" ");
        if (words[0].equals("way") || words[0].equals("area") || words[0].equals("place")) {
            String head = line.substring(0, line.indexOf(" : "));
            String[] points = line.substring(line.indexOf(" : ") + 3).trim().split(" +");
            String[] h = head.split(" ");
            int[] xs = new int[points.length], ys = new int[points.length];
            for (int i = 0; i < points.length; i++) {
                xs[i] = Integer.parseInt(points[i].split(",")[0]);
                ys[i] = Integer.parseInt(points[i].split(",")[1]);
            }
            if (words[0].equals("place")) {
                Place p = new Place();
                p.category = Integer.parseInt(h[1]);
                p.name = head.substring(h[0].length() + h[1].length() + 2);
                p.x = xs[0];
                p.y = ys[0];
                places.add(p);
                return;
            }
            Way w = new Way();
            w.type = Integer.parseInt(h[1]);
            int i = 2;
            for (; i < h.length && (h[i].equals("oneway") || h[i].equals("fast")); i++) {
                w.oneWay |= h[i].equals("oneway");
                w.fast |= h[i].equals("fast");
            }
            w.name = String.join(" ", java.util.Arrays.copyOfRange(h, i, h.length));
            w.xs = xs;
            w.ys = ys;
            (words[0].equals("way") ? ways : areas).add(w);
        } else {
            keys.put(words[0], line.substring(words[0].length()).trim());
        }
    }

    static int[] ints(String key) {
        String[] w = keys.get(key).split(" +");
        int[] r = new int[w.length];
        for (int i = 0; i < w.length; i++) {
            r[i] = Integer.parseInt(w[i]);
        }
        return r;
    }

    static void write(String name, byte[] data) throws IOException {
        File f = new File(out, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
        largestRead = Math.max(largestRead, data.length);
    }

    static final class Data extends DataOutputStream {
        Data() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static void writeTexts() throws IOException {
        for (Map.Entry<String, List<String>> e : texts.entrySet()) {
            Data d = new Data();
            if (e.getKey().equals("ms")) {
                TreeMap<Integer, String> messages = new TreeMap<>();
                for (String l : e.getValue()) {
                    int space = l.indexOf(' ');
                    messages.put(Integer.parseInt(l.substring(0, space)), l.substring(space + 1));
                }
                int n = messages.lastKey() + 2;
                Data bodies = new Data();
                for (int i = 0; i < n; i++) { // short i: from the end of short i to message i
                    d.writeShort(2 * (n - i - 1) + bodies.size());
                    bodies.writeUTF(messages.getOrDefault(i, ""));
                }
                d.write(bodies.bytes());
            } else {
                for (String s : e.getValue()) {
                    d.writeUTF(s);
                }
            }
            write(e.getKey(), d.bytes());
        }
    }

    static boolean routable(Way w) {
        return w.type != 0 && w.type != 1 && w.type != 5;
    }

    static int length(Way w, int from, int to) {
        double l = 0;
        for (int i = from; i < to; i++) {
            l += Math.hypot(w.xs[i + 1] - w.xs[i], w.ys[i + 1] - w.ys[i]);
        }
        return (int) Math.round(l);
    }

    static void writeMap() throws IOException {
        int[] tile = ints("tile"), bounds = ints("bounds");
        int scale = ints("scale")[0];
        String[] geo = keys.get("geo").split(" +");
        int[] latCos = new int[18];
        for (int i = 0; i < 18; i++) {
            latCos[i] = (int) Math.round(Math.cos(Math.toRadians(i * 5)) * 10000);
        }
        double lat = Double.parseDouble(geo[0]), lon = Double.parseDouble(geo[1]);
        int scaleFactor = latCos[(int) Math.abs(lat) / 5] * scale / 10000;
        int originY = (int) Math.round(lat * scale) - Integer.parseInt(geo[3]);
        int originX = (int) Math.round(lon * scaleFactor) - Integer.parseInt(geo[2]);

        // Junction graph: ends of routable ways and vertices that two routable ways share.
        TreeMap<Long, Integer> nodeTypes = new TreeMap<>();
        Map<Long, Integer> uses = new TreeMap<>();
        for (Way w : ways) {
            if (routable(w)) {
                for (int i = 0; i < w.xs.length; i++) {
                    long key = key(w.xs[i], w.ys[i]);
                    uses.merge(key, 1, Integer::sum);
                    if (i == 0 || i == w.xs.length - 1) {
                        uses.merge(key, 1, Integer::sum);
                    }
                    nodeTypes.merge(key, w.type, Math::max);
                }
            }
        }
        nodeTypes.keySet().removeIf(k -> uses.get(k) < 2);
        List<Long> nodes = new ArrayList<>(nodeTypes.keySet());
        List<List<int[]>> edges = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            edges.add(new ArrayList<>());
        }
        int edgeCount = 0;
        for (Way w : ways) {
            if (!routable(w)) {
                continue;
            }
            int last = -1;
            for (int i = 0; i < w.xs.length; i++) {
                int id = nodes.indexOf(key(w.xs[i], w.ys[i]));
                if (id < 0) {
                    continue;
                }
                if (last >= 0) {
                    int from = nodes.indexOf(key(w.xs[last], w.ys[last]));
                    int cost = length(w, last, i) * (w.fast ? -1 : 1);
                    edges.get(from).add(new int[] {id, cost});
                    edgeCount++;
                    if (!w.oneWay) {
                        edges.get(id).add(new int[] {from, cost});
                        edgeCount++;
                    }
                }
                last = i;
            }
        }
        int maxEdges = 0;
        for (List<int[]> e : edges) {
            maxEdges = Math.max(maxEdges, e.size());
        }

        // n/0: node positions relative to a base; r/0: edge lists.
        Data n = new Data();
        n.writeInt(0);
        n.writeInt(0);
        for (long k : nodes) {
            n.writeShort((int) (k >> 32));
            n.writeShort((int) k);
        }
        write("n/0", n.bytes());
        Data r = new Data(), records = new Data();
        for (int i = 0; i < nodes.size(); i++) {
            r.writeShort(2 * (nodes.size() - i - 1) + records.size() - 32767);
            records.writeByte(edges.get(i).size());
            for (int[] e : edges.get(i)) {
                records.writeShort(e[0] - i);
                records.writeShort(e[1]);
            }
        }
        r.write(records.bytes());
        write("r/0", r.bytes());

        // Ways l0/0 and areas g/0.
        Data l = new Data(), wayRecords = new Data();
        int maxWayPoints = 0, maxAreaPoints = 0;
        for (int i = 0; i < 256; i++) {
            l.writeInt(i < ways.size() ? 1024 + wayRecords.size() - (4 * i + 4) : 0);
            if (i < ways.size()) {
                Way w = ways.get(i);
                byte[] name = w.name.getBytes(StandardCharsets.UTF_8);
                wayRecords.writeShort(name.length);
                wayRecords.write(name);
                int count = w.type * 5000 + w.xs.length;
                wayRecords.writeShort(w.oneWay ? -count : count);
                writeVertices(wayRecords, w);
                maxWayPoints = Math.max(maxWayPoints, w.xs.length);
            }
        }
        l.write(wayRecords.bytes());
        write("l0/0", l.bytes());
        Data g = new Data(), areaRecords = new Data();
        for (int i = 0; i < 128; i++) {
            g.writeShort(i < areas.size() ? 256 + areaRecords.size() - (2 * i + 2) - 32767 : 0);
            if (i < areas.size()) {
                Way a = areas.get(i);
                areaRecords.writeShort(a.type * 5000 + a.xs.length);
                writeVertices(areaRecords, a);
                maxAreaPoints = Math.max(maxAreaPoints, a.xs.length);
            }
        }
        g.write(areaRecords.bytes());
        write("g/0", g.bytes());

        // Place labels p/0, sorted by category; pageOffsets end each category.
        places.sort((a, b) -> a.category - b.category);
        int[] pageOffsets = new int[25];
        Data p = new Data();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < places.size(); i++) {
            Place pl = places.get(i);
            if (i > 0) {
                labels.append('\n');
            }
            labels.append(pl.name);
            p.writeShort(labels.length());
            p.writeInt(pl.x);
            p.writeInt(pl.category * 1024000 + pl.y);
            for (int c = pl.category; c < 25; c++) {
                pageOffsets[c] = i + 1;
            }
        }
        p.writeUTF(labels.toString());
        write("p/0", p.bytes());

        // Street search l/n0 and l/0: every named way.
        Data names = new Data(), index = new Data();
        StringBuilder text = new StringBuilder();
        int streets = 0;
        for (int id = 0; id < ways.size(); id++) {
            Way w = ways.get(id);
            if (w.name.isEmpty()) {
                continue;
            }
            if (streets++ > 0) {
                text.append('\n');
            }
            text.append(w.name);
            index.writeShort(text.length());
            int mid = w.xs.length / 2;
            index.writeInt((int) ((((long) (id >> 10) << 21) + w.xs[mid]) - Integer.MAX_VALUE));
            index.writeInt((int) ((((long) (id & 1023) << 21) + w.ys[mid]) - Integer.MAX_VALUE));
        }
        names.writeUTF(text.toString());
        write("l/n0", names.bytes());
        write("l/0", index.bytes());

        // The one tile s0/0.0 holds everything.
        Data s = new Data();
        s.writeShort(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            long k = nodes.get(i);
            s.writeInt(i);
            s.writeShort(nodeTypes.get(k) * 2400 + (int) (k >> 32));
            s.writeShort((int) k);
        }
        s.writeShort(places.size());
        s.writeShort(ways.size());
        s.writeShort(areas.size());
        for (int i = 0; i < places.size(); i++) {
            Place pl = places.get(i);
            s.writeShort(pl.x);
            s.writeShort(pl.y);
            s.writeInt(pl.category * 1024000 + i);
        }
        for (List<Way> list : List.of(ways, areas)) {
            for (int i = 0; i < list.size(); i++) {
                Way w = list.get(i);
                s.writeShort(min(w.xs));
                s.writeShort(min(w.ys));
                s.writeShort(max(w.xs));
                s.writeShort(max(w.ys));
                s.writeInt(i);
            }
        }
        write("s0/0.0", s.bytes());

        // Header m, in the order NavCanvas.initialize reads it.
        Data m = new Data();
        m.writeUTF(new StringBuilder(keys.get("signature")).reverse().toString());
        m.writeShort(tile[0]);
        m.writeShort(tile[1]);
        m.writeShort(places.size());
        m.writeShort(ways.size());
        m.writeShort(areas.size());
        m.writeShort(nodes.size());
        m.writeShort(maxWayPoints);
        m.writeShort(maxAreaPoints);
        m.writeInt(bounds[3]);
        m.writeInt(scale);
        m.writeInt(originX);
        m.writeLong(0); // expiry 0: the map check refuses the map
        m.writeInt(0);
        m.writeInt(originY);
        m.writeByte(0); // first menu row
        m.writeInt(places.size());
        m.writeInt(bounds[0]);
        m.writeInt(0);
        m.writeByte(1); // zoom-out row and start zoom
        for (int c = 0; c < 25; c++) {
            m.writeInt(pageOffsets[c]);
        }
        m.writeInt(streets);
        m.writeInt(0);
        m.writeInt(bounds[1]);
        m.writeInt(bounds[2]);
        m.writeByte(maxEdges);
        m.writeInt(nodes.size());
        m.writeInt(edgeCount);
        m.writeInt(Math.max(largestRead, 4096)); // the largest single read, message skips included
        for (int d = 0; d <= 90; d++) {
            double rad = Math.toRadians(d);
            // sin first, then cos: cosLookup folds the first table as a sine and sinLookup the
            // second as a cosine, which is what rotatePoint needs to turn by the heading.
            m.writeInt((int) Math.round(Math.sin(rad) * 10000));
            m.writeInt((int) Math.round(Math.cos(rad) * 10000));
            m.writeInt(d == 90 ? Integer.MAX_VALUE : (int) Math.round(Math.tan(rad) * 10000));
        }
        for (int c : latCos) {
            m.writeInt(c);
        }
        write("m", m.bytes());
        System.out.println("originX " + originX + " originY " + originY + " scaleFactor " + scaleFactor
                + ", " + nodes.size() + " junctions, " + edgeCount + " edges, " + streets + " streets");
    }

    static long key(int x, int y) {
        return ((long) x << 32) | (y & 0xffffffffL);
    }

    static void writeVertices(Data d, Way w) throws IOException {
        d.writeInt(w.xs[0]);
        d.writeInt(w.ys[0]);
        for (int i = 1; i < w.xs.length; i++) {
            d.writeShort(w.xs[i] - w.xs[i - 1]);
            d.writeShort(w.ys[i] - w.ys[i - 1]);
        }
    }

    static int min(int[] v) {
        int r = v[0];
        for (int x : v) {
            r = Math.min(r, x);
        }
        return r;
    }

    static int max(int[] v) {
        int r = v[0];
        for (int x : v) {
            r = Math.max(r, x);
        }
        return r;
    }

    static void writeArt() throws IOException {
        Object[][] art = {{"logo.png", 64, 64}, {"drawable/arrow.png", 16, 16}, {"drawable/place.png", 16, 384},
            {"drawable/node.png", 7, 35}, {"drawable/menu.png", 24, 24}, {"drawable/zoom.png", 84, 24},
            {"drawable/flagstart.png", 16, 16}, {"drawable/flagend.png", 16, 16}};
        for (Object[] a : art) { // blank (white) placeholders
            File f = new File(out, (String) a[0]);
            f.getParentFile().mkdirs();
            BufferedImage image = new BufferedImage((Integer) a[1], (Integer) a[2], BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            ImageIO.write(image, "png", f);
        }
        for (String name : new String[] {"turnleft.wav", "turnright.wav"}) { // 0.2 s of 8 kHz 8-bit silence
            Data w = new Data();
            int samples = 1600;
            w.writeBytes("RIFF");
            w.writeInt(Integer.reverseBytes(36 + samples));
            w.writeBytes("WAVEfmt ");
            w.writeInt(Integer.reverseBytes(16));
            w.writeShort(Short.reverseBytes((short) 1));
            w.writeShort(Short.reverseBytes((short) 1));
            w.writeInt(Integer.reverseBytes(8000));
            w.writeInt(Integer.reverseBytes(8000));
            w.writeShort(Short.reverseBytes((short) 1));
            w.writeShort(Short.reverseBytes((short) 8));
            w.writeBytes("data");
            w.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) {
                w.writeByte(128);
            }
            write(name, w.bytes());
        }
    }
}
