/*
 * A stand-in for the print API server, for local runs and tests.
 * The files that the data's URLs point at: images (GET /images/{name}.png?w=&h=&color=RRGGBB, a solid
 * colour PNG, by default 400x400 in a colour taken from the name), text fonts (GET /fonts/{file}.ttf,
 * the DejaVu fonts of the jasperreports-fonts package) and web pages such as the terms (GET
 * /pages/{name}.html, a page titled with the name).
 */
package com.zenvatia.printicularandroid.printserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Assets {

    private static final String FONT_FOLDER = "/net/sf/jasperreports/fonts/dejavu/";
    private static final Pattern FONT_FILE = Pattern.compile("[A-Za-z0-9-]+\\.ttf");
    private static final Pattern IMAGE_FILE = Pattern.compile("[A-Za-z0-9_.-]+\\.png");
    private static final Pattern PAGE_FILE = Pattern.compile("([A-Za-z0-9-]+)\\.html");
    private static final Pattern HEX_COLOUR = Pattern.compile("#?[0-9A-Fa-f]{6}");
    private static final int MAX_SIDE = 4000;

    private Assets() {
    }

    static Asset font(String file) throws IOException {
        if (!FONT_FILE.matcher(file).matches()) {
            throw new ApiException(404, "Not found", "No font " + file);
        }
        try (InputStream in = Assets.class.getResourceAsStream(FONT_FOLDER + file)) {
            if (in == null) {
                throw new ApiException(404, "Not found", "No font " + file);
            }
            return new Asset(in.readAllBytes(), "font/ttf");
        }
    }

    static Asset page(String file) {
        Matcher matcher = PAGE_FILE.matcher(file);
        if (!matcher.matches()) {
            throw new ApiException(404, "Not found", "No page " + file);
        }
        String title = matcher.group(1).replace('-', ' ');
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>A page of the stand-in print server.</p></body></html>";
        return new Asset(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    static Asset image(String file, Query query) throws IOException {
        if (!IMAGE_FILE.matcher(file).matches()) {
            throw new ApiException(404, "Not found", "No image " + file + " (images are /images/{name}.png)");
        }
        int width = side(query, "w");
        int height = side(query, "h");
        String colour = query.first("color");
        int rgb;
        if (colour != null) {
            if (!HEX_COLOUR.matcher(colour).matches()) {
                throw new ApiException(400, "Invalid color", "Not RRGGBB: " + colour);
            }
            rgb = Integer.parseInt(colour.replace("#", ""), 16);
        } else {
            // A stable colour per name, not too dark, so that images tell apart.
            rgb = (file.hashCode() & 0x7F7F7F) | 0x404040;
        }
        return new Asset(png(width, height, rgb), "image/png");
    }

    private static int side(Query query, String name) {
        String value = query.first(name);
        if (value == null) {
            return 400;
        }
        try {
            int side = Integer.parseInt(value.trim());
            if (side >= 1 && side <= MAX_SIDE) {
                return side;
            }
        } catch (NumberFormatException e) {
            // Answered below.
        }
        throw new ApiException(400, "Invalid " + name, name + " must be 1 to " + MAX_SIDE + ": " + value);
    }

    /** A solid-colour 8-bit RGB PNG. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                deflate.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
