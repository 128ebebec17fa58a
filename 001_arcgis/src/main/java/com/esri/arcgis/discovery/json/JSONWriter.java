/*
 * Writes JSON directly to a Writer through a sequence of calls, checked by a small state machine
 * held in mode. 'i' means nothing written yet, 'k' allows a key or the end of an object, 'o'
 * allows a value, 'a' is inside an array and 'd' follows the close of the outermost container. A
 * stack of open containers, at most MAX_DEPTH deep, restores the parent's mode on each close.
 * needsComma decides whether a separator goes before the next key or array element, and calls made
 * out of order throw JSONException.
 */
package com.esri.arcgis.discovery.json;

import java.io.IOException;
import java.io.Writer;

public class JSONWriter {

    private static final int MAX_DEPTH = 20;

    private boolean needsComma = false;
    protected char mode = 'i';
    private char stack[] = new char[MAX_DEPTH];
    private int depth = 0;
    protected Writer writer;

    public JSONWriter(Writer w) {
        this.writer = w;
    }

    private JSONWriter append(String s) throws JSONException {
        if (s == null) {
            throw new JSONException(strings[4]);
        }

        // Values are legal only after a key or inside an array. A comma is written only between
        // array elements, because key() already writes the separator between object members.
        if (mode == 'o' || mode == 'a') {
            try {
                if (needsComma && mode == 'a') {
                    writer.write(',');
                }
                writer.write(s);

            } catch (IOException e) {
                throw new JSONException(e);
            }

        } else {
            throw new JSONException(strings[5]);
        }

        // After a member's value, the object again expects a key or its end.
        if (mode == 'o') {
            mode = 'k';
        }
        needsComma = true;
        return this;
    }

    public JSONWriter array() throws JSONException {
        // push runs before append, so append sees mode 'a' and a parent object's mode is not
        // advanced. That mode comes back as 'k' from the stack when the array closes, and
        // needsComma is reset so the first element gets no comma.
        if (this.mode == 'i' || this.mode == 'o' || this.mode == 'a') {
            push('a');
            append("");
            this.needsComma = false;
            return this;
        }
        throw new JSONException(strings[8]);
    }

    private JSONWriter endContainer(char m, char c) throws JSONException {
        // endObject passes 'k', so an object can close only when no key is still waiting for its
        // value.
        if (mode != m ) {
            String s = (m == 'o') ? strings[11] : strings[10];
            throw new JSONException(s);
        }

        pop(m);

        try {
            writer.write(c);

        } catch (IOException e) {
            throw new JSONException(e);

        }
        needsComma = true;
        return this;
    }

    public JSONWriter endArray() throws JSONException {
        return endContainer('a', ']');
    }

    public JSONWriter endObject() throws JSONException {
        return endContainer('k', '}');
    }

    public JSONWriter key(String s) throws JSONException {
        if (s == null) {
            throw new JSONException(strings[7]);
        }
        if (mode == 'k') {
            try {
                if (needsComma) {
                    writer.write(',');
                }

                // A comma precedes every key but the first. Mode then becomes 'o', so exactly one
                // value must follow.
                writer.write(JSONObject.quote(s));
                writer.write(':');
                this.needsComma = false;
                mode = 'o';

            } catch (IOException e) {
                throw new JSONException(e);

            }

            return this;

        }

        throw new JSONException(strings[6]);
    }

    public JSONWriter object() throws JSONException {
        // At top level the 'o' mode lets append run. append then turns a parent 'o' into 'k'
        // before push replaces the mode with the new object's 'k'.
        if (this.mode == 'i') {
            this.mode = 'o';
        }
        if (this.mode == 'o' || this.mode == 'a') {
            append("");
            push('k');
            this.needsComma = false;
            return this;
        }
        throw new JSONException(strings[3]);
    }

    private void pop(char m) throws JSONException {
        // The top of the stack must match the container being closed. Closing the outermost one
        // leaves mode 'd', which rejects any further output.
        if (this.depth <= 0 || this.stack[this.depth - 1] != m) {
            throw new JSONException(strings[9]);
        }
        this.depth--;
        this.mode = this.depth == 0
                ? 'd'
                : this.stack[this.depth - 1];

        return;
    }

    private void push(char c) throws JSONException {
        // Depth is checked before anything is stored, so at most MAX_DEPTH containers can be open
        // at once.
        if (this.depth >= MAX_DEPTH) {
            throw new JSONException(strings[2]);
        }

        this.stack[depth] = c;
        this.mode = c;
        this.depth++;
    }

    public JSONWriter value(boolean b) throws JSONException {
        return append(b?strings[0]:strings[1]);
    }

    public JSONWriter value(double d) throws JSONException {
        // The value is boxed and rendered through JSONObject.valueToString, like any other object.
        return value(new Double(d));
    }

    public JSONWriter value(long l) throws JSONException {
        return append(Long.toString(l));
    }

    public JSONWriter value(Object o) throws JSONException {
        return append(JSONObject.valueToString(o));
    }

    private static final String strings[] = new String[12];

    // the strings are kept XOR-masked and unmasked once at class load
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        for (int str = 0; str < encoded.length; str++) {
            strings[str] = decode(encoded[str]);
        }
    }

    /**
     * Each char is XORed with one of five key chars chosen by its index mod 5, and the XOR is its
     * own inverse.
     */
    private static String decode(String s) {
        char[] a = s.toCharArray();
        for (int str = 0; str < a.length; str++) {
            int f = str % 5;
            char b = f == 0 ? 'R' : (f == 1 ? ']' : (f == 2 ? 'D' : (f == 3 ? 'N' : '=')));
            a[str] = (char) (a[str] ^ b);
        }
        return new String(a).intern();
    }

}
