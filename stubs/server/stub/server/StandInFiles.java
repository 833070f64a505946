/*
 * Stands in for the game's content hosts, served under /ludo/: avatars/N.png, countries/N.png
 * (flags), ads/ads.json with its icons, help/*.jpg, html/{ludo-rules,privacy-policy,ad-policy}.html,
 * emojis/emojiv1.zip (emojis0.txt + emojis0.png, a libGDX atlas with every emoji region the game loads) and
 * themes/store.json with one theme zip and its pictures. All are drawn and zipped here at start (placeholder
 * pictures); leaderboard.json is computed by StandInServer from the players.
 */
package stub.server;

import static stub.server.StandInServer.obj;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;

final class StandInFiles {
    static final int COUNTRIES = 250;
    /** Emoji frame sequences and their frame counts (Emoji.getFrame), then the launch pictures (Emoji.getTexture). */
    private static final String[] SEQUENCES = {"thinking:5", "cool:6", "cry:9", "fury:10", "quite:3", "angry:6", "laugh:6", "sad:6", "happy:6",
            "coin:6", "bomb:12", "punching_hand:12", "cross_finger:2", "victory:5", "thumbs_up:2", "hand_shake:6", "claps:8", "byebye:5"};
    private static final String[] LAUNCH = {"ic_thinking", "ic_cool", "ic_cry", "ic_fury", "ic_quite", "ic_angry", "ic_laugh", "ic_sad", "ic_happy",
            "ic_coin", "ic_bomb", "ic_punching_hand", "ic_cross_finger", "ic_victory", "ic_thumbsup", "ic_hand_shake", "ic_claps", "ic_byebye"};
    /** Pictures the app reads from a theme folder (LaunchActivity.applyTheme, GameSettings, dialogs, SplashActivity). */
    private static final String[] THEME_PICTURES = {"bg", "bg_header", "bg_footer", "logo_two", "btn_offline", "btn_public", "btn_private",
            "btn_notification", "btn_bt", "btn_snl", "btn_settings", "btn_leaderboard", "btn_achievements", "btn_stats", "btn_rating", "btn_themes",
            "sole_btn_length_s", "sole_btn_small", "btn_close", "btn_play", "btn_share", "btn_send", "splash_circle"};
    /** The app's board atlas, recoloured into the theme's own atlas when the build has it. */
    private static final Path APP_ATLAS = Path.of(System.getProperty("standin.atlas", "src/main/assets/data/pack.txt"));

    private final Map<String, byte[]> files = new HashMap<>();

    StandInFiles(StandInServer server) {
        System.setProperty("java.awt.headless", "true");
        for (int n = 1; n <= StandInServer.AVATARS; n++) put("avatars/" + n + ".png", png(avatar(n * 360f / StandInServer.AVATARS)));
        for (int n = 1; n <= COUNTRIES; n++) put("countries/" + n + ".png", png(flag(n)));
        String[][] apps = {{"Snakes and Ladders", "snl"}, {"Carrom Board", "carrom"}, {"Chess Classic", "chess"}, {"Checkers", "checkers"}};
        JSONArray ads = new JSONArray();
        for (int i = 0; i < apps.length; i++) {
            put("ads/" + apps[i][1] + ".png", png(avatar(i * 90f)));
            ads.put(obj("appId", "com.sylanix.apps." + apps[i][1], "icon", apps[i][1] + ".png", "title", apps[i][0],
                    "desc", apps[i][0] + " by the Ludo team", "rating", 4.5 - i * 0.1, "size", 10 + i * 3, "downloads", 10000 * (i + 1)));
        }
        put("ads/ads.json", obj("version", 1, "ads", ads).toString().getBytes(StandardCharsets.UTF_8));
        for (String help : new String[]{"help_1", "help_2", "help_3"})
            for (int step = 1; step <= 3; step++) put("help/" + help + "_img_step_" + step + ".jpg", jpg(help.hashCode() + step));
        for (String help : new String[]{"help_5_img_step_1", "help_6_img_step_1", "help_8_img_step_1", "help_10_img_step_1", "help_11"})
            put("help/" + help + ".jpg", jpg(help.hashCode()));
        for (String[] page : new String[][]{{"ludo-rules", "Ludo Rules"}, {"privacy-policy", "Privacy Policy"}, {"ad-policy", "Ad Policy"}})
            put("html/" + page[0] + ".html", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[1] + "</title></head><body><h1>"
                    + page[1] + "</h1><p>" + page[1] + " of the Ludo game (placeholder page of the stand-in server).</p></body></html>").getBytes(StandardCharsets.UTF_8));
        put("emojis/emojiv1.zip", emojiZip());
        theme(1, "Ocean", new Color(0x1E6091));
    }

    /** A served file (path as requested, /ludo/...), or null. */
    byte[] get(String path) {
        return path.startsWith("/ludo/") ? files.get(path.substring(6)) : null;
    }

    static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        return switch (ext) {
            case "png" -> "image/png";
            case "jpg" -> "image/jpeg";
            case "json" -> "application/json; charset=utf-8";
            case "html" -> "text/html; charset=utf-8";
            case "zip" -> "application/zip";
            default -> "application/octet-stream";
        };
    }

    private void put(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    // ---------------------------------------------------------------- emoji pack

    private static byte[] emojiZip() {
        int cell = 32, columns = 16, count = LAUNCH.length;
        for (String s : SEQUENCES) count += Integer.parseInt(s.split(":")[1]);
        int size = cell * columns, rows = (count + columns - 1) / columns;
        BufferedImage page = new BufferedImage(size, Integer.highestOneBit(rows * cell - 1) << 1, BufferedImage.TYPE_INT_ARGB);
        StringBuilder atlas = new StringBuilder("\nemojis0.png\nsize: " + page.getWidth() + "," + page.getHeight() + "\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\n");
        Graphics2D g = page.createGraphics();
        int slot = 0;
        for (int e = 0; e < SEQUENCES.length; e++) {
            String[] seq = SEQUENCES[e].split(":");
            slot = region(g, atlas, LAUNCH[e], -1, slot, cell, columns, e, 0);
            for (int frame = 0; frame < Integer.parseInt(seq[1]); frame++) slot = region(g, atlas, seq[0], frame, slot, cell, columns, e, frame + 1);
        }
        g.dispose();
        return zip(Map.of("emojis0.txt", atlas.toString().getBytes(StandardCharsets.UTF_8), "emojis0.png", png(page)));
    }

    private static int region(Graphics2D g, StringBuilder atlas, String name, int index, int slot, int cell, int columns, int emoji, int frame) {
        int x = slot % columns * cell, y = slot / columns * cell;
        face(g, x, y, cell, Color.getHSBColor(emoji / 18f, 0.7f, 0.95f), frame);
        atlas.append(name).append("\n  rotate: false\n  xy: ").append(x).append(", ").append(y).append("\n  size: ").append(cell).append(", ").append(cell)
                .append("\n  orig: ").append(cell).append(", ").append(cell).append("\n  offset: 0, 0\n  index: ").append(index).append('\n');
        return slot + 1;
    }

    // ---------------------------------------------------------------- theme

    /** store.json with the one theme, its zip (theme atlas + pictures) and its icon and screenshots. */
    private void theme(int id, String title, Color color) {
        Map<String, byte[]> zip = new LinkedHashMap<>();
        for (String name : THEME_PICTURES) zip.put(name + ".png", png(tile(color, name.hashCode())));
        try {
            if (Files.exists(APP_ATLAS)) {
                String atlas = Files.readString(APP_ATLAS);
                Matcher pages = Pattern.compile("(?m)^(\\S+\\.png)\\s*$").matcher(atlas);
                while (pages.find()) zip.put(pages.group(1), png(tint(ImageIO.read(APP_ATLAS.resolveSibling(pages.group(1)).toFile()), color)));
                // themes other than 0 draw the board background from the region "bg"
                zip.put("pack.txt", (atlas + "\ntheme_bg.png\nsize: 64,64\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\nbg\n  rotate: false\n"
                        + "  xy: 0, 0\n  size: 64, 64\n  orig: 64, 64\n  offset: 0, 0\n  index: -1\n").getBytes(StandardCharsets.UTF_8));
                zip.put("theme_bg.png", png(tile(color, 0)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] bytes = zip(zip);
        String file = "theme" + id;
        put("themes/" + file + ".zip", bytes);
        put("themes/" + file + "_icon.png", png(tile(color, 1)));
        JSONArray shots = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            put("themes/" + file + "_screen" + i + ".png", png(tile(color.darker(), i)));
            shots.put(file + "_screen" + i + ".png");
        }
        String dark = hex(color.darker()), lite = hex(color.brighter()), white = "#FFFFFF";
        put("themes/store.json", obj("themes", new JSONArray().put(obj("id", id, "title", title, "description", title + " colours for the board and the screens",
                "file", file + ".zip", "size", bytes.length, "icon", file + "_icon.png", "screenshots", shots, "folderPath", "data/themes/" + id,
                "headerViewTextColor", white, "bgColorDark", dark, "bgColorLite", lite, "textColorDark", dark, "textColorLite", lite, "whiteColor", white,
                "coverTextColor", white, "activityBgColor", dark, "activityTextColor", white, "activitySubTextColor", lite, "popupTextColor", white,
                "buttonTextColor", white, "buttonSelectTextColor", lite))).toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- pictures

    private static BufferedImage avatar(float hue) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        face(g, 0, 0, 96, Color.getHSBColor(hue / 360f, 0.6f, 0.9f), 0);
        g.dispose();
        return img;
    }

    /** A round face: head in the colour, two eyes, a mouth that moves with the frame. */
    private static void face(Graphics2D g, int x, int y, int size, Color color, int frame) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.fillOval(x + 1, y + 1, size - 2, size - 2);
        g.setColor(Color.DARK_GRAY);
        int eye = Math.max(2, size / 10);
        g.fillOval(x + size * 3 / 10, y + size * 3 / 10, eye, eye);
        g.fillOval(x + size * 6 / 10, y + size * 3 / 10, eye, eye);
        g.fillArc(x + size / 4, y + size / 2 - frame % 3 * size / 16, size / 2, size / 4, 180, 180);
    }

    private static BufferedImage flag(int n) {
        BufferedImage img = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int stripe = 0; stripe < 3; stripe++) {
            g.setColor(Color.getHSBColor(((n * 37 + stripe * 101) % 360) / 360f, stripe == 1 ? 0.1f : 0.8f, 0.9f));
            if (n % 2 == 0) g.fillRect(0, stripe * 32 / 3, 48, 11);
            else g.fillRect(stripe * 16, 0, 16, 32);
        }
        g.dispose();
        return img;
    }

    private static BufferedImage tile(Color color, int seed) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRoundRect(0, 0, 64, 64, 12, 12);
        g.setColor(color.brighter());
        g.fillOval(16 + Math.floorMod(seed, 16), 16, 24, 24);
        g.dispose();
        return img;
    }

    private static BufferedImage tint(BufferedImage src, Color color) {
        BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < src.getHeight(); y++)
            for (int x = 0; x < src.getWidth(); x++) {
                int p = src.getRGB(x, y);
                int r = ((p >> 16 & 255) + color.getRed()) / 2, gr = ((p >> 8 & 255) + color.getGreen()) / 2, b = ((p & 255) + color.getBlue()) / 2;
                img.setRGB(x, y, (p & 0xFF000000) | r << 16 | gr << 8 | b);
            }
        return img;
    }

    private static byte[] jpg(int seed) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF4E3C1));
        g.fillRect(0, 0, 320, 240);
        for (int i = 0; i < 4; i++) {
            g.setColor(Color.getHSBColor(i / 4f, 0.7f, 0.9f));
            g.fillOval(40 + i * 60, 90 + Math.floorMod(seed >> i, 40), 40, 40);
        }
        g.dispose();
        return encode(img, "jpg");
    }

    private static byte[] png(BufferedImage img) {
        return encode(img, "png");
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] zip(Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    zip.write(e.getValue());
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String hex(Color c) {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }
}
