// Stand-in for a class that served hcl4j lacks.
package com.bertramlabs.plugins.hcl4j;

import java.io.IOException;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads HCL text into an HCLObject, keeping each expression's source text and dropping comments.
 */
public class HCLParser {

    private static final Pattern COMMENT = Pattern.compile("(#|//).*|/\\*(?s:.*?)\\*/");
    private static final Pattern GAP = Pattern.compile("(\\s|" + COMMENT + ")*");
    private static final Pattern LABEL = Pattern.compile("\"([^\"\\\\\\n]|\\\\.)*\"|[\\w-]+");
    // Matches "name =", or a block's type and labels up to its '{'.
    private static final Pattern HEAD = Pattern.compile("([\\w-]+)[ \\t]*(=|(([ \\t]+(" + LABEL + "))*)[ \\t]*\\{)");
    private static final Pattern HEREDOC = Pattern.compile("(?m)<<-?(\\w+)[ \\t]*\r?\n(?s:.*?)^[ \\t]*\\1[ \\t]*$");

    private String s;
    private int i;

    /**
     * Unlike hcl4j's HCLParser, whose parse returns the configuration as a Map of Java values,
     * this stub returns an HCLObject that keeps each expression as its source text.
     */
    public HCLObject parse(String text) throws HCLParserException, IOException {
        s = text;
        i = 0;
        return body(false);
    }

    private HCLObject body(boolean nested) throws HCLParserException {
        HCLObject object = new HCLObject();
        while (true) {
            i = at(GAP).end();
            if (i == s.length() || s.charAt(i) == '}') {
                if (nested != i < s.length()) {
                    throw new HCLParserException(nested ? "Unclosed block" : "No block to close at " + i);
                }
                i++;
                return object;
            }
            Matcher m = at(HEAD);
            if (m == null) {
                throw new HCLParserException("Not an attribute or block at " + i);
            }
            i = m.end();
            if (m.group(3) == null) {
                object.attributes.put(m.group(1), expression());
            } else {
                object.blocks.add(new HCLObject.Block(m.group(1),
                        LABEL.matcher(m.group(3)).results().map(MatchResult::group).toList(), body(true)));
            }
        }
    }

    private Matcher at(Pattern pattern) {
        Matcher m = pattern.matcher(s).region(i, s.length());
        return m.lookingAt() ? m : null;
    }

    // Ends at a line end or a one-line block's '}', outside brackets and strings.
    private String expression() throws HCLParserException {
        StringBuilder text = new StringBuilder();
        // Open brackets and strings, innermost last; a template opens code in a string.
        StringBuilder open = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            int last = open.length() - 1;
            Matcher m = at(c == '<' ? HEREDOC : COMMENT);
            if (last >= 0 && open.charAt(last) == '"') {
                if (c == '\n') {
                    throw new HCLParserException("Unclosed string at " + i);
                } else if (c == '"') {
                    open.setLength(last);
                } else if ((c == '$' || c == '%') && s.startsWith("{", i + 1)) {
                    open.append('{');
                    i++;
                }
                i += c == '\\' ? 2 : 1;
            } else if (last < 0 && (c == '\n' || c == '}')) {
                break;
            } else if (m != null) {
                i = m.end();
                text.append(c == '<' ? m.group() : " ");
                continue;
            } else if (s.startsWith("<<", i++)) {
                throw new HCLParserException("Unclosed heredoc at " + start);
            } else if ("\"([{".indexOf(c) >= 0) {
                open.append(c);
            } else if (")]}".indexOf(c) >= 0) {
                // A stray closer leaves something open, which fails below.
                open.setLength(last < 0 ? 1 : last);
            }
            text.append(s, start, i);
        }
        if (open.length() > 0 || text.toString().isBlank()) {
            throw new HCLParserException("Bad expression before " + i);
        }
        return text.toString().trim();
    }
}
