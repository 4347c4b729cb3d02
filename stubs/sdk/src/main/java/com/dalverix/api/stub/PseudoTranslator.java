/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Finds the translatable strings of a file and pseudo-translates them by prefixing "[locale] ":
 * the text nodes (and CDATA) of XML/HTML, the string values of JSON, the non-blank lines of plain
 * text. Content that is not UTF-8 text is one opaque string, returned unchanged.
 */
final class PseudoTranslator {
    private PseudoTranslator() {
    }

    /** Hashcode to text of the file's strings, in document order. */
    static Map<String, String> strings(byte[] content, String namespace) {
        Map<String, String> strings = new LinkedHashMap<>();
        String text = decode(content);
        if (text == null) {
            strings.put(hash(namespace, new String(content, StandardCharsets.ISO_8859_1)), "(binary)");
        } else {
            process(text, s -> {
                strings.put(hash(namespace, s.trim()), s.trim());
                return s;
            });
        }
        return strings;
    }

    static byte[] translate(byte[] content, String localeId) {
        String text = decode(content);
        if (text == null) {
            return content.clone();
        }
        String prefix = "[" + localeId + "] ";
        return process(text, s -> {
            int start = s.indexOf(s.trim());
            return s.substring(0, start) + prefix + s.substring(start);
        }).getBytes(StandardCharsets.UTF_8);
    }

    /** Hands each string that is not blank to onString, keeping blank ones as they are. */
    private static String process(String text, UnaryOperator<String> onString) {
        UnaryOperator<String> onText = s -> s.trim().isEmpty() ? s : onString.apply(s);
        String trimmed = text.trim();
        if (trimmed.startsWith("<")) {
            return markup(text, onText);
        }
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                return new GsonBuilder().disableHtmlEscaping().create().toJson(json(JsonParser.parseString(text), onText));
            } catch (RuntimeException notJson) {
                // plain text below
            }
        }
        StringBuilder out = new StringBuilder();
        for (String line : text.split("(?<=\n)")) {
            out.append(onText.apply(line));
        }
        return out.toString();
    }

    private static JsonElement json(JsonElement element, UnaryOperator<String> onString) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            element.getAsJsonObject().entrySet().forEach(e -> copy.add(e.getKey(), json(e.getValue(), onString)));
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            element.getAsJsonArray().forEach(e -> copy.add(json(e, onString)));
            return copy;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(onString.apply(element.getAsString()));
        }
        return element;
    }

    /** Scans XML/HTML: tags, comments, processing instructions and declarations are kept, text and CDATA are strings. */
    private static String markup(String text, UnaryOperator<String> onString) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            if (text.startsWith("<![CDATA[", i)) {
                int end = end(text, "]]>", i + 9);
                String data = text.substring(i + 9, end);
                out.append("<![CDATA[").append(onString.apply(data)).append("]]>");
                i = end + 3;
            } else if (text.startsWith("<!--", i) || text.startsWith("<?", i)) {
                String close = text.startsWith("<!--", i) ? "-->" : "?>";
                int end = Math.min(end(text, close, i + 2) + close.length(), text.length());
                out.append(text, i, end);
                i = end;
            } else if (text.charAt(i) == '<') {
                int end = i + 1;
                for (char quote = 0; end < text.length() && (quote != 0 || text.charAt(end) != '>'); end++) {
                    char c = text.charAt(end);
                    quote = quote == 0 && (c == '"' || c == '\'') ? c : quote == c ? 0 : quote;
                }
                end = Math.min(end + 1, text.length());
                out.append(text, i, end);
                i = end;
            } else {
                int end = end(text, "<", i);
                out.append(onString.apply(text.substring(i, end)));
                i = end;
            }
        }
        return out.toString();
    }

    private static int end(String text, String token, int from) {
        int end = text.indexOf(token, from);
        return end < 0 ? text.length() : end;
    }

    private static String decode(byte[] content) {
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
            return text.indexOf('\0') >= 0 ? null : text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    private static String hash(String namespace, String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(((namespace == null ? "" : namespace) + '\0' + text).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
