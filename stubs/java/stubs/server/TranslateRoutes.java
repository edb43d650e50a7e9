/*
 * Stand-in for the translation servers that the text translation screen calls: the dictionary API
 * (fanyi.youdao.com/appapi/translate), the sentence translation call (fanyi.youdao.com/appapi/bing),
 * the example sentence API (dict.youdao.com/jsonapi), the word and sentence audio
 * (dict.youdao.com/dictvoice, /speech), the main screen's questionnaire and activity cards and the menu's activity
 * centre (www.translator.example/activity/center).
 * Every answer is computed from the request and the small word list stubs/translate/words.tsv, or for the notices
 * the entry of stubs/data/notices.json for the asking app's version, in the JSON forms that the app's parsers
 * (HttpRequester, ParseUtils, the data.result cards, MainFragment and MenuSettingFragment) read.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TranslateRoutes {

    /** One line of the word list. */
    static final class Word {
        String word;
        String phonetic;
        String pos;
        List<String> meanings = new ArrayList<>();
        Map<String, String> forms = new LinkedHashMap<>();
        int star;
        String example;
        String exampleTrans;
    }

    private static final Pattern TOKEN = Pattern.compile("[A-Za-z]+|[^A-Za-z]+");
    private static final Pattern CJK = Pattern.compile("[\\u4e00-\\u9fa5]");

    private static Map<String, Word> words;

    private TranslateRoutes() {
    }

    public static List<StubServer.Route> routes() {
        List<StubServer.Route> routes = new ArrayList<>();
        routes.add(request -> {
            if (!"fanyi.youdao.com".equals(request.host)) {
                return null;
            }
            switch (request.path) {
                case "/appapi/translate":
                    return StubServer.Response.json(dictAnswer(request.param("q"), true).toString());
                case "/appapi/bing":
                    return StubServer.Response.json(translateA(request.param("text"), request.param("to")).toString());
                case "/appapi/question":
                case "/appapi/activity":
                    return notice(request);
                default:
                    return null;
            }
        });
        routes.add(request -> "www.translator.example".equals(request.host)
                && "/activity/center".equals(request.path) ? notice(request) : null);
        routes.add(request -> {
            if (!"dict.youdao.com".equals(request.host)) {
                return null;
            }
            switch (request.path) {
                case "/jsonapi":
                    return StubServer.Response.json(dictAnswer(request.param("q"), false).toString());
                case "/dictvoice":
                case "/speech":
                    // The audio is silence whose length follows only the text's length and the
                    // rate, not the spoken words that the real voice service sends back.
                    return new StubServer.Response(200, "audio/wav", wav(request.param("audio"), request.param("rate")));
                default:
                    return null;
            }
        });
        return routes;
    }

    /** The notice of stubs/data/notices.json for the request's path and app version, else that path's default. */
    private static StubServer.Response notice(StubServer.Request request) throws IOException {
        JsonObject byVersion = JsonParser.parseString(Files.readString(new File("stubs/data/notices.json").toPath()))
                .getAsJsonObject().getAsJsonObject(request.path);
        JsonElement answer = byVersion.get(String.valueOf(request.param("version")));
        return StubServer.Response.json((answer != null ? answer : byVersion.get("default")).toString());
    }

    static synchronized Map<String, Word> words() throws IOException {
        if (words == null) {
            Map<String, Word> map = new LinkedHashMap<>();
            for (String line : Files.readAllLines(new File("stubs/translate/words.tsv").toPath(), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                Word w = new Word();
                w.word = f[0];
                w.phonetic = f[1];
                w.pos = f[2];
                for (String m : f[3].split("；")) {
                    w.meanings.add(m);
                }
                for (String form : f[4].split(",")) {
                    if (form.contains(":")) {
                        w.forms.put(form.substring(0, form.indexOf(':')), form.substring(form.indexOf(':') + 1));
                    }
                }
                w.star = Integer.parseInt(f[5]);
                String[] ex = f[6].split("\\|");
                w.example = ex[0];
                w.exampleTrans = ex[1];
                map.put(w.word, w);
            }
            words = map;
        }
        return words;
    }

    static boolean isChinese(String text) {
        return CJK.matcher(text).find();
    }

    /** Word by word: English words to their first meaning, Chinese meanings to their English word. */
    static String translate(String text, boolean toChinese) throws IOException {
        StringBuilder out = new StringBuilder();
        if (toChinese) {
            Matcher m = TOKEN.matcher(text);
            while (m.find()) {
                String token = m.group();
                Word w = words().get(token.toLowerCase(Locale.ROOT));
                // A word missing from the list is copied through untranslated, where the real
                // translation service would translate it.
                out.append(w != null ? w.meanings.get(0) : token);
            }
            return out.toString().replaceAll("(?<=[\\u4e00-\\u9fa5]) +(?=[\\u4e00-\\u9fa5])", "").trim();
        }
        int i = 0;
        while (i < text.length()) {
            String best = null;
            String bestWord = null;
            for (Word w : words().values()) {
                for (String meaning : w.meanings) {
                    if (text.startsWith(meaning, i) && (best == null || meaning.length() > best.length())) {
                        best = meaning;
                        bestWord = w.word;
                    }
                }
            }
            if (best != null) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
                out.append(bestWord).append(' ');
                i += best.length();
            } else {
                // Chinese text that matches no meaning in the list is copied through character by
                // character instead of being translated.
                out.append(text.charAt(i));
                i++;
            }
        }
        return out.toString().replaceAll(" +", " ").trim();
    }

    static JsonObject translateA(String text, String to) throws IOException {
        JsonObject answer = new JsonObject();
        if (text == null || text.trim().isEmpty()) {
            answer.addProperty("code", 1);
            answer.addProperty("errorMsg", "empty text");
            return answer;
        }
        boolean toChinese = to == null || "auto".equals(to) ? !isChinese(text) : to.startsWith("zh");
        answer.addProperty("code", 0);
        answer.addProperty("data", translate(text, toChinese));
        answer.addProperty("errorMsg", "");
        return answer;
    }

    /**
     * The dictionary answer of q: the machine translation, and for a word of the list its word
     * section, example sentences, web translation, 21st century and Collins cards. withWord false
     * gives the example sentences only (the sentence API).
     */
    static JsonObject dictAnswer(String q, boolean withWord) throws IOException {
        String query = q == null ? "" : q.trim();
        JsonObject answer = new JsonObject();
        boolean chinese = isChinese(query);
        List<Word> hits = new ArrayList<>();
        Word word = chinese ? null : words().get(query.toLowerCase(Locale.ROOT));
        if (word != null) {
            hits.add(word);
        } else if (chinese) {
            for (Word w : words().values()) {
                if (w.meanings.contains(query)) {
                    hits.add(w);
                }
            }
        }
        JsonArray sentences = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (Word w : words().values()) {
            boolean has = chinese ? w.exampleTrans.contains(query)
                    : (" " + w.example.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", " ") + " ")
                    .contains(" " + query.toLowerCase(Locale.ROOT) + " ");
            if (has && !query.isEmpty() && seen.add(w.example)) {
                JsonObject s = new JsonObject();
                s.addProperty("orgSent", w.example);
                s.addProperty("tranSent", w.exampleTrans);
                s.addProperty("sentUrl", "stand-in word list");
                sentences.add(s);
            }
        }
        answer.add("sentences", sentences);
        if (!withWord) {
            return answer;
        }
        JsonObject fanyi = new JsonObject();
        fanyi.addProperty("org", query);
        fanyi.addProperty("trans", hits.isEmpty() ? translate(query, !chinese)
                : chinese ? hits.get(0).word : hits.get(0).meanings.get(0));
        answer.add("fanyi", fanyi);
        // A query outside the small word list gets only the translation and sentences, with no
        // word section, while the real dictionary has entries for words beyond this list.
        if (hits.isEmpty()) {
            return answer;
        }
        JsonObject simpleWord = new JsonObject();
        simpleWord.addProperty("usphone", word != null ? word.phonetic : "");
        JsonArray simpleWords = new JsonArray();
        simpleWords.add(simpleWord);
        JsonObject simple = new JsonObject();
        simple.add("word", simpleWords);
        answer.add("simple", simple);

        JsonObject dict = new JsonObject();
        JsonArray phrases = new JsonArray();
        JsonArray wfs = new JsonArray();
        if (word != null) {
            phrases.add(word.pos + " " + String.join("；", word.meanings));
            for (Map.Entry<String, String> form : word.forms.entrySet()) {
                JsonObject wf = new JsonObject();
                wf.addProperty("name", form.getKey());
                wf.addProperty("value", form.getValue());
                JsonObject item = new JsonObject();
                item.add("wf", wf);
                wfs.add(item);
            }
        } else {
            for (Word w : hits) {
                phrases.add(w.word);
            }
        }
        dict.add("phrases", phrases);
        dict.add("wfs", wfs);
        answer.add("dict", dict);
        if (word == null) {
            return answer;
        }
        answer.add("web_trans", webTrans(word));
        answer.add("ec21", ec21(word));
        answer.add("collins", collins(word));
        return answer;
    }

    private static JsonObject text(String s) {
        JsonObject l = new JsonObject();
        l.addProperty("i", s);
        JsonObject o = new JsonObject();
        o.add("l", l);
        return o;
    }

    private static JsonObject webTrans(Word word) {
        JsonArray trans = new JsonArray();
        for (String meaning : word.meanings) {
            JsonArray line = new JsonArray();
            line.add(meaning);
            JsonObject summary = new JsonObject();
            summary.add("line", line);
            JsonObject t = new JsonObject();
            t.addProperty("value", meaning);
            t.add("summary", summary);
            trans.add(t);
        }
        JsonObject item = new JsonObject();
        item.addProperty("key", word.word);
        item.add("trans", trans);
        JsonArray web = new JsonArray();
        web.add(item);
        JsonObject answer = new JsonObject();
        answer.add("web-translation", web);
        answer.addProperty("query", word.word);
        return answer;
    }

    private static JsonObject ec21(Word word) {
        JsonArray tr = new JsonArray();
        for (String meaning : word.meanings) {
            JsonArray i = new JsonArray();
            i.add(meaning);
            JsonObject l = new JsonObject();
            l.add("i", i);
            JsonObject exam = new JsonObject();
            exam.add("f", text(word.example));
            exam.add("n", text(word.exampleTrans));
            JsonObject examItem = new JsonObject();
            examItem.add("i", exam);
            JsonArray exams = new JsonArray();
            exams.add(examItem);
            JsonObject t = new JsonObject();
            t.add("l", l);
            t.add("exam", exams);
            tr.add(t);
        }
        JsonObject trs = new JsonObject();
        trs.addProperty("pos", word.pos);
        trs.add("tr", tr);
        JsonArray trsArray = new JsonArray();
        trsArray.add(trs);
        JsonObject w = new JsonObject();
        w.addProperty("phone", word.phonetic);
        w.add("trs", trsArray);
        if (!word.forms.isEmpty()) {
            JsonArray wf = new JsonArray();
            for (Map.Entry<String, String> form : word.forms.entrySet()) {
                JsonArray forms = new JsonArray();
                forms.add(form.getValue());
                JsonObject f = new JsonObject();
                f.addProperty("pos", form.getKey());
                f.add("i", forms);
                wf.add(f);
            }
            JsonObject wfs = new JsonObject();
            wfs.add("wf", wf);
            JsonArray wfsArray = new JsonArray();
            wfsArray.add(wfs);
            w.add("wfs", wfsArray);
        }
        JsonArray wordArray = new JsonArray();
        wordArray.add(w);
        JsonObject answer = new JsonObject();
        answer.add("word", wordArray);
        return answer;
    }

    private static JsonObject collins(Word word) {
        JsonArray wordform = new JsonArray();
        for (String form : word.forms.values()) {
            JsonObject f = new JsonObject();
            f.addProperty("word", form);
            wordform.add(f);
        }
        JsonObject wordforms = new JsonObject();
        wordforms.add("wordform", wordform);
        JsonObject basic = new JsonObject();
        basic.addProperty("cet", word.star >= 4 ? "CET4" : "CET6");
        basic.add("wordforms", wordforms);
        JsonArray basicArray = new JsonArray();
        basicArray.add(basic);
        JsonObject basicEntries = new JsonObject();
        basicEntries.add("basic_entry", basicArray);

        JsonArray entry = new JsonArray();
        for (String meaning : word.meanings) {
            JsonObject sent = new JsonObject();
            sent.addProperty("eng_sent", word.example);
            sent.addProperty("chn_sent", word.exampleTrans);
            JsonArray sents = new JsonArray();
            sents.add(sent);
            JsonObject examSents = new JsonObject();
            examSents.add("sent", sents);
            JsonObject pos = new JsonObject();
            pos.addProperty("pos", word.pos);
            JsonObject tran = new JsonObject();
            tran.addProperty("tran", meaning);
            tran.add("pos_entry", pos);
            tran.add("exam_sents", examSents);
            JsonArray tranEntry = new JsonArray();
            tranEntry.add(tran);
            JsonObject item = new JsonObject();
            item.add("tran_entry", tranEntry);
            entry.add(item);
        }
        JsonObject entries = new JsonObject();
        entries.add("entry", entry);

        JsonObject collinsEntry = new JsonObject();
        collinsEntry.addProperty("headword", word.word);
        collinsEntry.addProperty("phonetic", word.phonetic);
        collinsEntry.addProperty("star", word.star);
        collinsEntry.add("basic_entries", basicEntries);
        collinsEntry.add("entries", entries);
        JsonArray collinsEntries = new JsonArray();
        collinsEntries.add(collinsEntry);
        JsonObject answer = new JsonObject();
        answer.add("collins_entries", collinsEntries);
        return answer;
    }

    /** Silent 8 kHz 8-bit mono WAV audio, a tenth of a second a character, shorter at a higher rate. */
    static byte[] wav(String text, String rate) {
        int chars = text == null ? 1 : Math.max(1, text.length());
        int speed = 1;
        try {
            speed = Math.max(1, Integer.parseInt(rate));
        } catch (NumberFormatException e) {
            // no rate given
        }
        int samples = Math.min(800 * chars / speed, 8000 * 30);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, 8000);
        writeInt(out, 8000);
        writeShort(out, 1);
        writeShort(out, 8);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write(128);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }
}
