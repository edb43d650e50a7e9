/*
 * Stand-in for the camera servers that the app calls, which can't be had:
 * - the OCR and translation server of photo translation (fanyi.youdao.com/appapi/ocrtrans): the posted JPEG
 *   is read by the stand-in OCR (Debian's tesseract, stubs.ocr.Tesseract), upright as the orientation sent
 *   tells, each block of text becomes a
 *   region with its box, line count and line metrics, and its text is translated with the translation
 *   stand-in's word list (TranslateRoutes); the answer is the JSON that data.ocr.OCRResult reads;
 * - the face emotion server (fanyi.youdao.com/appapi/emotion): faces are found as large skin-coloured
 *   areas of the posted JPEG, and each face's eight scores are worked out from its pixels (brightness,
 *   contrast, colour and symmetry), summing to 1; the answer is the JSON list of view.emotion.EmotionRecogView
 *   .EmotionParams;
 * - the OCR log upload (fanyi.youdao.com/multi-ocr/...), which is accepted and discarded.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.ocr.Tesseract;

public final class OcrRoutes {
    private static final String[] EMOTIONS = {"anger", "contempt", "neutral", "sadness", "happiness", "fear",
            "disgust", "surprise"};
    private static final String[] EMOTION_NAMES_CHI = {"愤怒", "轻蔑", "平静", "悲伤", "快乐", "恐惧", "厌恶", "惊讶"};

    private OcrRoutes() {
    }

    public static List<StubServer.Route> routes() {
        List<StubServer.Route> routes = new ArrayList<>();
        routes.add(request -> {
            if (!"fanyi.youdao.com".equals(request.host)) {
                return null;
            }
            if ("/appapi/ocrtrans".equals(request.path)) {
                return StubServer.Response.json(ocrTrans(request.body, request.param("from"), request.param("to"),
                        request.param("orientation")).toString());
            }
            if ("/appapi/emotion".equals(request.path)) {
                return StubServer.Response.json(emotion(request.body).toString());
            }
            if (request.path.startsWith("/multi-ocr/")) {
                return StubServer.Response.text("");
            }
            return null;
        });
        return routes;
    }

    /** {orientation, textAngle, regions: [{boundingBox "x,y,w,h", context, tranContent, linesCount, linespace, lineheight}]} */
    static JsonObject ocrTrans(byte[] jpeg, String from, String to, String orientation) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("orientation", orientation == null || orientation.isEmpty() ? "Up" : orientation);
        answer.addProperty("textAngle", "0");
        JsonArray regions = new JsonArray();
        // the text is read upright: a picture taken turned is turned back first, and the boxes are in that frame
        int turn = "Right".equals(orientation) ? 270 : "Down".equals(orientation) ? 180 : "Left".equals(orientation) ? 90 : 0;
        byte[] upright = turn == 0 || jpeg.length == 0 ? jpeg : rotateClockwise(jpeg, turn);
        List<Tesseract.Line> lines = upright.length == 0 ? Collections.<Tesseract.Line>emptyList()
                : Tesseract.read(upright, turn == 0 ? ".jpg" : ".png",
                Tesseract.languages(Collections.singletonList(from == null ? "" : from)));
        int i = 0;
        while (i < lines.size()) {
            int block = lines.get(i).block;
            List<Tesseract.Line> blockLines = new ArrayList<>();
            while (i < lines.size() && lines.get(i).block == block) {
                blockLines.add(lines.get(i++));
            }
            regions.add(region(blockLines, from, to));
        }
        answer.add("regions", regions);
        return answer;
    }

    private static byte[] rotateClockwise(byte[] jpeg, int degrees) throws IOException {
        BufferedImage in = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (in == null) {
            return new byte[0];
        }
        boolean quarter = degrees % 180 != 0;
        int w = quarter ? in.getHeight() : in.getWidth();
        int h = quarter ? in.getWidth() : in.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                int nx = degrees == 90 ? in.getHeight() - 1 - y : degrees == 180 ? in.getWidth() - 1 - x : y;
                int ny = degrees == 90 ? x : degrees == 180 ? in.getHeight() - 1 - y : in.getWidth() - 1 - x;
                out.setRGB(nx, ny, in.getRGB(x, y));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        return png.toByteArray();
    }

    private static JsonObject region(List<Tesseract.Line> lines, String from, String to) throws IOException {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        int heights = 0, gaps = 0, previousBottom = -1;
        StringBuilder text = new StringBuilder();
        for (Tesseract.Line line : lines) {
            int lineTop = Integer.MAX_VALUE, lineBottom = 0;
            for (Tesseract.Word w : line.words) {
                left = Math.min(left, w.left);
                right = Math.max(right, w.right);
                lineTop = Math.min(lineTop, w.top);
                lineBottom = Math.max(lineBottom, w.bottom);
            }
            top = Math.min(top, lineTop);
            bottom = Math.max(bottom, lineBottom);
            heights += lineBottom - lineTop;
            if (previousBottom >= 0) {
                gaps += Math.max(0, lineTop - previousBottom);
            }
            previousBottom = lineBottom;
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line.text());
        }
        String context = text.toString();
        boolean toChinese = to == null || to.isEmpty() || "auto".equals(to)
                ? !TranslateRoutes.isChinese(context) : to.startsWith("zh");
        JsonObject region = new JsonObject();
        region.addProperty("boundingBox", left + "," + top + "," + (right - left) + "," + (bottom - top));
        region.addProperty("context", context);
        region.addProperty("tranContent", TranslateRoutes.translate(context, toChinese));
        region.addProperty("linesCount", lines.size());
        region.addProperty("lineheight", heights / lines.size());
        region.addProperty("linespace", lines.size() > 1 ? gaps / (lines.size() - 1) : 0);
        return region;
    }

    /** The faces found, each {imageParams {left, top, width, height}, scoreParams {8 scores}, engDescription, chiDescription}. */
    static JsonArray emotion(byte[] jpeg) throws IOException {
        JsonArray faces = new JsonArray();
        BufferedImage image = jpeg.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(jpeg));
        if (image == null) {
            return faces;
        }
        for (int[] box : skinAreas(image)) {
            faces.add(face(image, box));
        }
        return faces;
    }

    /** Boxes (left, top, width, height) of the connected skin-coloured areas of face size and shape. */
    private static List<int[]> skinAreas(BufferedImage image) {
        final int cell = 4;
        int gw = image.getWidth() / cell, gh = image.getHeight() / cell;
        boolean[] skin = new boolean[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int rgb = image.getRGB(gx * cell + cell / 2, gy * cell + cell / 2);
                int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
                double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
                skin[gy * gw + gx] = cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
            }
        }
        List<int[]> boxes = new ArrayList<>();
        boolean[] seen = new boolean[gw * gh];
        int[] stack = new int[gw * gh];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            int n = 0, count = 0;
            int minX = gw, minY = gh, maxX = 0, maxY = 0;
            stack[n++] = start;
            seen[start] = true;
            while (n > 0) {
                int p = stack[--n];
                count++;
                int x = p % gw, y = p / gw;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? p - 1 : -1, x < gw - 1 ? p + 1 : -1, y > 0 ? p - gw : -1, y < gh - 1 ? p + gw : -1};
                for (int q : next) {
                    if (q >= 0 && skin[q] && !seen[q]) {
                        seen[q] = true;
                        stack[n++] = q;
                    }
                }
            }
            int w = maxX - minX + 1, h = maxY - minY + 1;
            double ratio = (double) h / w;
            if (count * 100 >= skin.length && ratio >= 0.6 && ratio <= 2.2 && count * 2 >= w * h) {
                boxes.add(new int[]{minX * cell, minY * cell, w * cell, h * cell});
            }
        }
        return boxes;
    }

    private static JsonObject face(BufferedImage image, int[] box) {
        int left = box[0], top = box[1], width = box[2], height = box[3];
        double sum = 0, sumSq = 0, red = 0, blue = 0, sat = 0, lower = 0, upper = 0, asym = 0;
        int n = 0, nLower = 0, nUpper = 0;
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                int rgb = image.getRGB(x, y);
                int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                double l = 0.299 * r + 0.587 * g + 0.114 * b;
                sum += l;
                sumSq += l * l;
                red += r - l;
                blue += b - l;
                sat += Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                if (y >= top + height * 2 / 3) {
                    lower += l;
                    nLower++;
                } else if (y < top + height / 3) {
                    upper += l;
                    nUpper++;
                }
                int mirror = image.getRGB(left + width - 1 - (x - left), y);
                asym += Math.abs(l - (0.299 * (mirror >> 16 & 0xff) + 0.587 * (mirror >> 8 & 0xff) + 0.114 * (mirror & 0xff)));
                n++;
            }
        }
        double mean = sum / n, contrast = Math.sqrt(Math.max(0, sumSq / n - mean * mean));
        double[] raw = {
                Math.max(0, red / n) / 64,                         // anger: a red face
                asym / n / 64,                                    // contempt: one-sided
                1 - Math.min(1, contrast / 64),                   // neutral: an even face
                1 - mean / 255,                                   // sadness: a dark face
                Math.max(0, (lower / Math.max(1, nLower) - mean) / 64) + mean / 510, // happiness: a bright mouth
                1 - Math.min(1, sat / n / 128),                   // fear: a pale face
                Math.max(0, blue / n) / 64,                       // disgust: a cold tint
                Math.min(1, contrast / 64) * Math.max(0, (upper / Math.max(1, nUpper) - mean) / 64 + 0.5), // surprise
        };
        double total = 0;
        for (double v : raw) {
            total += v;
        }
        JsonObject scores = new JsonObject();
        int top1 = 0;
        for (int i = 0; i < EMOTIONS.length; i++) {
            double score = total > 0 ? raw[i] / total : 1.0 / EMOTIONS.length;
            scores.addProperty(EMOTIONS[i], score);
            if (raw[i] > raw[top1]) {
                top1 = i;
            }
        }
        JsonObject params = new JsonObject();
        params.addProperty("left", left);
        params.addProperty("top", top);
        params.addProperty("width", width);
        params.addProperty("height", height);
        JsonObject face = new JsonObject();
        face.add("imageParams", params);
        face.add("scoreParams", scores);
        face.addProperty("engDescription", Character.toUpperCase(EMOTIONS[top1].charAt(0)) + EMOTIONS[top1].substring(1));
        face.addProperty("chiDescription", EMOTION_NAMES_CHI[top1]);
        return face;
    }
}
