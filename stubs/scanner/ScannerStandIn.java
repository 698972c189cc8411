// Stand-in for the scanner device that the app talks to (see SCANNER.md): UDP discovery on port
// 5549, the capability file and the scan/abort requests over HTTP on port 80, and the job stream
// it sends back over TCP. It "scans" the PNG/JPEG files of a folder (one file a page, by name,
// counted as 300 dpi) in the colour, format, resolution and area asked for.
// Run inside the namespace made by netns.sh (run.sh does both):
//   java ScannerStandIn.java PAGES ADDR,PRODUCTID,CAPFILE[,CAPBYTE[,LEFTOUT]] [ADDR,...]
// CAPBYTE is the discovery capability byte (default 1, 0 = powered off); LEFTOUT names a
// Functions entry left out of the served capability file (e.g. ScanToApp). PAGE_MS in the
// environment sets the time a page takes (default 1000 ms).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

public class ScannerStandIn {

    static final int NO_PAPER = 0xe3070002;   // error_code.json group 2, key E307
    static final int BAD_IMAGE = 0xe3050001;  // error_code.json group 1, key E305
    static final int CHUNK = 32 * 1024;
    static final String MULTICAST = "239.255.7.245"; // the search_multicast_ip the app is given
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
    static File pages;
    static int pageMs = 1000;

    static class Scanner {
        String addr, productId, leftOut;
        File cap;
        int capByte = 1;
        DatagramSocket udp;
        volatile Job job;
    }

    static class Job {
        volatile boolean abort;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 2) {
            System.err.println("usage: java ScannerStandIn.java PAGES ADDR,PRODUCTID,CAPFILE[,CAPBYTE[,LEFTOUT]] ...");
            System.exit(2);
        }
        pages = new File(args[0]);
        if (System.getenv("PAGE_MS") != null) pageMs = Integer.parseInt(System.getenv("PAGE_MS"));
        List<Scanner> scanners = new ArrayList<Scanner>();
        for (int i = 1; i < args.length; i++) {
            String[] p = args[i].split(",");
            Scanner s = new Scanner();
            s.addr = p[0];
            s.productId = p[1];
            s.cap = new File(p[2]);
            if (p.length > 3) s.capByte = Integer.parseInt(p[3]);
            if (p.length > 4) s.leftOut = p[4];
            s.udp = new DatagramSocket(new InetSocketAddress(s.addr, 0));
            HttpServer http = HttpServer.create(new InetSocketAddress(s.addr, 80), 0);
            http.createContext("/", x -> http(s, x));
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            scanners.add(s);
            log(s.addr + " up: product id " + s.productId + ", capability " + s.cap + ", pages " + pages);
        }
        MulticastSocket udp = new MulticastSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(5549));
        udp.joinGroup(new InetSocketAddress(MULTICAST, 0), NetworkInterface.getByName("mibox1"));
        while (true) {
            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
            udp.receive(p);
            if (p.getLength() != 36 || p.getData()[1] != 2) continue;
            log("UDP discovery request from " + p.getAddress().getHostAddress() + ":" + p.getPort());
            for (Scanner s : scanners) {
                byte[] r = reply(s);
                s.udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            }
        }
    }

    // MAC at 0x1a (02:00 and the scanner's IPv4 address), product id at 0x44 (NUL-terminated, 19
    // characters at most), capability byte at 108, version at 110 and 112.
    static byte[] reply(Scanner s) throws IOException {
        byte[] r = new byte[128];
        byte[] ip = InetAddress.getByName(s.addr).getAddress();
        r[0x1a] = 0x02;
        System.arraycopy(ip, 0, r, 0x1c, 4);
        byte[] id = s.productId.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, r, 0x44, Math.min(19, id.length));
        r[108] = (byte) s.capByte;
        r[110] = 1;
        r[112] = 2;
        return r;
    }

    static void http(Scanner s, HttpExchange x) throws IOException {
        String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String kv : body.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        log(s.addr + " " + method + " " + path + (form.isEmpty() ? "" : " " + form)
                + " from " + x.getRemoteAddress().getAddress().getHostAddress());
        int code = 200;
        byte[] out = "OK".getBytes(StandardCharsets.US_ASCII);
        Job job = null;
        if (method.equals("GET") && path.equals("/getxmlcapability.xml")) {
            String xml = new String(Files.readAllBytes(s.cap.toPath()), StandardCharsets.UTF_8);
            if (s.leftOut != null) xml = xml.replaceAll("(?m)^.*name=\"" + s.leftOut + "\".*\n", "");
            out = xml.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml");
        } else if (method.equals("GET") && path.equals("/debug.txt")) {
            synchronized (LOG) {
                out = (String.join("\n", LOG) + "\n").getBytes(StandardCharsets.UTF_8);
            }
        } else if (method.equals("POST") && path.equals("/AWIP.html") && "Scan2App".equals(form.get("action"))) {
            job = s.job = new Job();
        } else if (method.equals("POST") && path.equals("/AWIP.html") && "AbortScan".equals(form.get("action"))) {
            Job running = s.job;
            if (running != null) running.abort = true;
        } else {
            code = 404;
            out = "Not found".getBytes(StandardCharsets.US_ASCII);
        }
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
        if (job != null) runJob(s, form, job);
    }

    // Connects to destURL:port from the scanner's own address and sends the job stream.
    static void runJob(Scanner s, Map<String, String> f, Job job) {
        String color = f.getOrDefault("color", "Color"), fmt = f.getOrDefault("fileFmt", "JPEG");
        String area = f.getOrDefault("predefScanArea", "Auto");
        int dpi = Integer.parseInt(f.getOrDefault("predefRes", "300"));
        File[] files = pages.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g)"));
        if (files == null) files = new File[0];
        Arrays.sort(files);
        try (Socket t = new Socket()) {
            t.bind(new InetSocketAddress(s.addr, 0));
            t.connect(new InetSocketAddress(f.get("destURL"), Integer.parseInt(f.get("port"))), 10000);
            OutputStream o = t.getOutputStream();
            if (files.length == 0) {
                header(o, 0, 0, NO_PAPER, 2, 0, "No paper in the feeder");
                log(s.addr + " job: no pages, sent 0xe3070002");
                return;
            }
            header(o, 0, 0, 0, 1, 0, null);
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> xref = new ArrayList<Integer>();
            int i = 0;
            for (; i < files.length; i++) { // AbortScan: no further page, the job ends
                for (int ms = 0; ms < pageMs && !job.abort; ms += 50) Thread.sleep(50);
                if (job.abort) break;
                BufferedImage img = null;
                try {
                    img = ImageIO.read(files[i]);
                } catch (IOException e) {
                    // told to the phone below, like an unreadable file
                }
                if (img == null) {
                    header(o, 0, 0, BAD_IMAGE, 2, i + 1, "Cannot read " + files[i].getName());
                    log(s.addr + " job: cannot read " + files[i] + ", sent 0xe3050001");
                    return;
                }
                img = scan(img, color, dpi, area);
                if (fmt.equalsIgnoreCase("PDF")) {
                    pdfPage(pdf, xref, img, dpi);
                } else {
                    sendFile(o, i + 1, fmt.equalsIgnoreCase("TIFF") ? tiff(img, dpi) : jpeg(img));
                }
            }
            if (fmt.equalsIgnoreCase("PDF") && !job.abort) sendFile(o, 1, pdfEnd(pdf, xref, files.length));
            header(o, 0, 0, 0, 2, 0, null);
            log(s.addr + (job.abort ? " job aborted" : " job done") + ": " + i + " page(s), " + fmt + " " + color + " " + dpi + " dpi " + area);
        } catch (Exception e) {
            log(s.addr + " job failed: " + e);
        }
    }

    // 64-byte little-endian header: length, offset, version, status, job status, page, source
    // type (1 = ADF), error message (ASCII, NUL-padded).
    static void header(OutputStream o, int len, int off, int status, int jobStatus, int page, String msg)
            throws IOException {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(len).putInt(off).putShort((short) 1).putInt(status).put((byte) jobStatus).put((byte) page).putInt(1);
        if (msg != null) b.put(msg.getBytes(StandardCharsets.US_ASCII), 0, Math.min(43, msg.length()));
        o.write(b.array());
        o.flush();
    }

    // file start, data headers each with its bytes, file end
    static void sendFile(OutputStream o, int page, byte[] data) throws IOException {
        header(o, 0, 0, 0, 3, page, null);
        for (int off = 0; off < data.length; off += CHUNK) {
            int n = Math.min(CHUNK, data.length - off);
            header(o, n, off, 0, 0, page, null);
            o.write(data, off, n);
        }
        header(o, 0, data.length, 0, 4, page, null);
    }

    // Scales from 300 dpi to the asked resolution; an area WxH (mm) cuts or pads with white.
    static BufferedImage scan(BufferedImage src, String color, int dpi, String area) {
        int w = (int) Math.round(src.getWidth() * dpi / 300.0), h = (int) Math.round(src.getHeight() * dpi / 300.0);
        int cw = w, ch = h;
        if (area.matches("\\d+x\\d+")) {
            cw = (int) Math.round(Integer.parseInt(area.split("x")[0]) * dpi / 25.4);
            ch = (int) Math.round(Integer.parseInt(area.split("x")[1]) * dpi / 25.4);
        }
        BufferedImage out = new BufferedImage(cw, ch, color.equalsIgnoreCase("Color")
                ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, cw, ch);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return color.equalsIgnoreCase("BW") ? convert(out, BufferedImage.TYPE_BYTE_BINARY) : out;
    }

    static BufferedImage convert(BufferedImage img, int type) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), type);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    // BW pages go into JPEG (and PDF) as gray pictures of the black and white pixels.
    static byte[] jpeg(BufferedImage img) throws IOException {
        if (img.getType() == BufferedImage.TYPE_BYTE_BINARY) img = convert(img, BufferedImage.TYPE_BYTE_GRAY);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    // A finished TIFF file a page, little-endian, one strip, with its dpi: BW is 1 bit, CCITT G4;
    // Gray and Color are uncompressed.
    static byte[] tiff(BufferedImage img, int dpi) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        if (img.getType() == BufferedImage.TYPE_BYTE_BINARY) {
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionType("CCITT T.6");
        }
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(w.getDefaultImageMetadata(new ImageTypeSpecifier(img), p));
        BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
        dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), img.getHeight()));
        dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), BaselineTIFFTagSet.RESOLUTION_UNIT_INCH));
        for (int tag : new int[] {BaselineTIFFTagSet.TAG_X_RESOLUTION, BaselineTIFFTagSet.TAG_Y_RESOLUTION}) {
            dir.addTIFFField(new TIFFField(tags.getTag(tag), TIFFTag.TIFF_RATIONAL, 1, new long[][] {{dpi, 1}}));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(b)) {
            IIOMetadata stream = w.getDefaultStreamMetadata(p);
            IIOMetadataNode root = new IIOMetadataNode(stream.getNativeMetadataFormatName());
            IIOMetadataNode order = new IIOMetadataNode("ByteOrder");
            order.setAttribute("value", "LITTLE_ENDIAN");
            root.appendChild(order);
            stream.setFromTree(root.getNodeName(), root);
            w.setOutput(ios);
            w.write(stream, new IIOImage(img, null, dir.getAsMetadata()), p);
        }
        w.dispose();
        return b.toByteArray();
    }

    // PDF objects: 1 catalog, 2 page tree, then per page a page, its content and its image.
    static void pdfPage(ByteArrayOutputStream pdf, List<Integer> xref, BufferedImage img, int dpi) throws IOException {
        if (pdf.size() == 0) pdf.write("%PDF-1.4\n%\u00e2\u00e3\n".getBytes(StandardCharsets.ISO_8859_1));
        int n = 3 + xref.size(), w = img.getWidth(), h = img.getHeight();
        String pw = String.format(Locale.ROOT, "%.2f", w * 72.0 / dpi), ph = String.format(Locale.ROOT, "%.2f", h * 72.0 / dpi);
        String draw = "q " + pw + " 0 0 " + ph + " 0 0 cm /Im0 Do Q";
        byte[] jpg = jpeg(img);
        String cs = img.getType() == BufferedImage.TYPE_INT_RGB ? "DeviceRGB" : "DeviceGray";
        xref.add(pdf.size());
        pdfWrite(pdf, n + " 0 obj\n<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + pw + " " + ph
                + "]/Resources<</XObject<</Im0 " + (n + 2) + " 0 R>>>>/Contents " + (n + 1) + " 0 R>>\nendobj\n");
        xref.add(pdf.size());
        pdfWrite(pdf, (n + 1) + " 0 obj\n<</Length " + draw.length() + ">>\nstream\n" + draw + "\nendstream\nendobj\n");
        xref.add(pdf.size());
        pdfWrite(pdf, (n + 2) + " 0 obj\n<</Type/XObject/Subtype/Image/Width " + w + "/Height " + h
                + "/BitsPerComponent 8/ColorSpace/" + cs + "/Filter[/DCTDecode]/Length " + jpg.length + ">>\nstream\n");
        pdf.write(jpg);
        pdfWrite(pdf, "\nendstream\nendobj\n");
    }

    static byte[] pdfEnd(ByteArrayOutputStream pdf, List<Integer> xref, int pageCount) throws IOException {
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pageCount; i++) kids.append(3 + 3 * i).append(" 0 R ");
        xref.add(0, pdf.size());
        pdfWrite(pdf, "1 0 obj\n<</Type/Catalog/Pages 2 0 R>>\nendobj\n");
        xref.add(1, pdf.size());
        pdfWrite(pdf, "2 0 obj\n<</Type/Pages/Count " + pageCount + "/Kids[" + kids.toString().trim() + "]>>\nendobj\n");
        int start = pdf.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (xref.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : xref) x.append(String.format("%010d 00000 n \n", off));
        x.append("trailer\n<</Size ").append(xref.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        pdfWrite(pdf, x.toString());
        return pdf.toByteArray();
    }

    static void pdfWrite(ByteArrayOutputStream pdf, String s) {
        pdf.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    static void log(String line) {
        line = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss ")) + line;
        synchronized (LOG) {
            if (LOG.size() >= 1000) LOG.remove(0);
            LOG.add(line);
        }
        System.out.println(line);
    }
}
