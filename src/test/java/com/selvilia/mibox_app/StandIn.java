package com.selvilia.mibox_app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Starts and stops the stand-in scanner (stubs/scanner/run.sh) for a test, on pages it draws. */
public class StandIn {
    public final File pages;
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private Process process;

    /** Draws n pages (a dark block on white, at 300 dpi) into a new folder; n = 0 leaves it empty. */
    public StandIn(int n) throws Exception {
        pages = Files.createTempDirectory("pages").toFile();
        for (int i = 0; i < n; i++) {
            BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 600, 800);
            g.setColor(new Color(40 * i, 60, 120));
            g.fillRect(100, 150, 400, 450);
            g.dispose();
            ImageIO.write(page, "png", new File(pages, "p" + i + ".png"));
        }
    }

    /** Starts the scanners run.sh is given (none: its one default scanner) and waits until they are up. */
    public StandIn start(String... scanners) throws Exception {
        stop();
        List<String> cmd = new ArrayList<>(List.of("bash", "stubs/scanner/run.sh", pages.getPath()));
        Collections.addAll(cmd, scanners);
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        int up = 0;
        String line;
        while ((line = out.readLine()) != null && (up += line.contains(" up: ") ? 1 : 0) < Math.max(1, scanners.length)) {
            log.add(line);
        }
        new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) log.add(l);
            } catch (Exception ignored) {
            }
        }).start();
        return this;
    }

    public void stop() throws Exception {
        if (process != null) {
            process.destroy(); // run.sh ends as the stand-in's own process
            process.waitFor();
        }
    }
}
