package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

/**
 * Reader that translates template input into script source.
 * Text is wrapped in _i( ... ) sequences, #=...# and #...# sections
 * are passed through as code, ## yields a literal # and #+name#
 * includes another file opened through the Storage.
 */
public final class TemplateReader extends Reader {

    // Stack of currently open CharReaders with size > 1
    // when include files are nested
    private Stack stack;

    // Pending character sequence queued for emission,
    // spanning across read() calls
    private char[] pending;

    // Parse state machine: 0=text, 1=saw#, 2=inside #=...#,
    // 3=inside #...#, 4=include opened,
    // 5=saw# inside #...#, 10=end-of-stream
    private short state;

    // Storage used to open include files
    private Storage resources;

    // Char sequence that opens a text section
    private static final char[] PREFIX_INCLUDE = {'_', 'i', '('};

    // Char sequence that closes a text section at the end of input
    private static final char[] PREFIX_END = {'_', ')', ';', ' '};

    // Char sequence emitted at the start of a #=...# section
    private static final char[] PREFIX_ASSIGN = {'_', ')', ';', '_', 'd', '('};

    // Char sequence emitted at the end of a #=...# section
    private static final char[] PREFIX_CALL = {')', ';', '_', 'i', '('};

    /**
     * Constructs the template reader with an initial wrapped reader
     * and storage for include file resolution.
     * @param reader the primary input reader
     * @param storage the Storage for resolving includes
     */
    public TemplateReader(Reader reader, Storage storage) {
        // Wrap reader in CharReader and push onto stack
        super(reader);
        CharReader cr = new CharReader(reader);
        stack = new Stack();
        stack.push(cr);
        resources = storage;
        state = 0;
        // Output starts inside a text section. For example, "ab#x#cd" becomes "_i(ab_);x_i(cd_); "
        // and "a#=v#b" becomes "_i(a_);_d(v);_i(b_); ".
        pending = PREFIX_INCLUDE;
    }

    /**
     * Closes all stacked readers.
     */
    public final void close() throws IOException {
        // Close all pushed readers except the bottom one
        while (stack.size() > 1) {
            // Include readers are closed from the innermost outwards, then the primary one.
            CharReader cr = (CharReader)stack.pop();
            cr.close();
        }

        // Close the bottom reader
        CharReader cr = (CharReader)stack.peek();
        cr.close();
    }

    /**
     * Reads characters, expanding include directives.
     * When current stream is exhausted, restores previous stream.
     * @param cbuf destination array for characters
     * @param off starting offset in destination array
     * @param len maximum characters to read
     * @return the number of characters read, or -1 at end
     */
    public final int read(char[] cbuf, int off, int len) throws IOException {
        // Read from the top of the stack
        CharReader cr = (CharReader)stack.peek();
        int count = readChunk(cr, cbuf, off, len);

        // An include opened before anything was written is read from at once
        if (count < 1 && stack.peek() != cr) {
            return read(cbuf, off, len);
        }

        // If the current include stream is exhausted
        // and there are still more readers on the stack,
        // pop back to the parent reader
        if (count < 1 && stack.size() > 1) {
            // The exhausted include has already closed its text section. The parent resumes in
            // text state with "_i(" queued before the rest of its input.
            cr.close();
            stack.pop();
            cr = (CharReader)stack.peek();
            state = 0;
            pending = PREFIX_INCLUDE;
            count = read(cbuf, off, len);
        }

        // Return -1 if nothing was read
        // and no pending data remains
        return (count < 1 && pending == null ? -1 : count);
    }

    /**
     * Parses one chunk of characters from the given reader,
     * expanding include directives into their character sequences
     * and filling the requested buffer region.
     * @param cr the underlying CharReader
     * @param cbuf destination array
     * @param off starting offset in destination
     * @param len maximum characters to fill
     * @return number of characters written, or -1 if stream ended
     */
    private int readChunk(CharReader cr, 
            char[] cbuf, int off, int len) throws IOException {
        // Calculate end of region
        int end = off + len;
        int p = off;

        // Emit the pending sequence from a previous call
        if (pending != null) {
            // A sequence split by emitChars is written first, before any new input is read; what
            // does not fit stays pending.
            char[] rest = pending;
            pending = null;
            p = emitChars(rest, cbuf, p, end);
        }

        // The current character
        int ch = -999;

        // Indicates if a new include file was opened
        boolean bInclOpen = false;

        // Filling stops once an include is pushed, so the next read() continues from the new top
        // reader.
        while (!bInclOpen && p < end && (ch = cr.read()) != -1) {
            switch (state) {
                // Neutral state: regular characters
                // pass through
                case 0:
                    // A '#' is held back until the next character decides its meaning.
                    if (ch == '#') {
                        state = 1;
                    } else {
                        cbuf[p++] = (char)ch;
                    }
                    break;

                // Saw a # in text
                case 1:
                    switch (ch) {
                        case '#':
                            state = 0;
                            cbuf[p++] = '#';
                            break;
                        case '=':
                            state = 2;
                            p = emitChars(PREFIX_ASSIGN, cbuf, p, end);
                            break;
                        case '+':
                            // Include file
                            state = 4;
                            StringBuffer fileName = new StringBuffer();
                            // The filename is everything up to the next '#', so "#+head.inc#"
                            // opens "head.inc". Nothing is emitted for the directive itself, so
                            // the included text continues the open text section.
                            while ((ch = cr.read()) != '#' && ch != -1) {
                                fileName.append((char)ch);
                            }

                            // End of input inside a filename is fatal.
                            if (ch == -1) {
                                // Error, unfinished filename
                                throw new RuntimeException(
                                        "Error: unfinished filename for include");
                            }

                            // Open the include file and push it
                            // onto the stack
                            Reader reader = resources.openReader(
                                    fileName.toString());
                            // A null reader means the include was not found, which raises a
                            // ScriptException.
                            if (reader != null) {
                                stack.push(new CharReader(reader));
                                bInclOpen = true;
                            } else {
                                throw new ScriptException(new ErrorInfo(
                                       "Error: Include file " 
                                            + fileName.toString() 
                                            + " not found", "", 
                                       5));
                            }

                            break;
                        default:
                            state = 3;
                            // The first code character is emitted right after the closing "_);",
                            // so "#x" gives "_);x".
                            p = emitChars(new char[] {'_', ')', ';', (char)ch}, cbuf, p, end);
                            break;
                    }
                    break;
                    
                // Inside assignment expression
                case 2:
                    if (ch == '#') {
                        // Closes the "_d(" call and reopens a text section.
                        p = emitChars(PREFIX_CALL, cbuf, p, end);
                        state = 0;
                    } else {
                        cbuf[p++] = (char)ch;
                    }
                    break;
                    
                // Inside a #...# code section
                case 3:
                    if (ch == '#') {
                        state = 5;
                    } else {
                        cbuf[p++] = (char)ch;
                    }
                    break;
                    
                // Saw a # inside a code section
                case 5:
                    // Inside code, "##" gives a literal '#'. A single '#' ends the section, and
                    // the character after it is already text.
                    if (ch != '#') {
                        // End of the code section, back to text
                        p = emitChars(new char[] {'_', 'i', '(', (char)ch}, cbuf, p, end);
                        state = 0;
                    } else if (ch == '#') {
                        // Need to handle "##" by appending a single
                        // # character and back to state 3
                        cbuf[p++] = '#';
                        state = 3;
                    }
                    break;
            }
        }

        // Error mismatched hash symbols, or EOF when not expected
        // For example, "abc#def"
        if ((state == 1 || state == 2 || state == 3) && ch == -1) {
            // Raised when input ends right after a single '#' in text or inside a #=...# or #...#
            // section.
            throw new ScriptException(new ErrorInfo(
                   "Error: mismatched hash symbols in input file",  
                    "", 5));
        }

        // Handle the end of a read when the input file stream
        // have been all parsed
        if (bInclOpen || ch == -1) {
            // At end of input in text state, the last section is closed with "_); ". State 10
            // records that the end sequence was sent.
            if (state == 0) {
                p = emitChars(PREFIX_END, cbuf, p, end);
                state = 10;
            } else if (state == 4) {
                // Include opened, resume in text state
                state = 0;
            } else if (state == 10) {
                // On the following call nothing is written, and -1 signals the end.
                if (p == off) {
                    // Second-time return of end sequence (length 0)
                    // Return -1 to indicate no character was read
                    return -1;
                }
            }
        }

        return p - off;
    }

    /**
     * Emits a character sequence from source into the destination buffer.
     * If the destination doesn't have enough space, buffers the remainder
     * to be emitted on the next call.
     * @param source the character sequence to copy
     * @param dest destination array
     * @param dPos start position in destination
     * @param bufLen the ending boundary of the destination
     * @return the new write position after copying
     */
    private int emitChars(char[] source, char[] dest, int dPos, int bufLen) {
        // Whatever does not fit is queued in pending. With 2 free slots, "_);_d(" writes "_)" now
        // and ";_d(" on the next call.
        int available = bufLen - dPos;
        int srcLen = source.length;

        if (available > srcLen) {
            // Have enough space
            System.arraycopy(source, 0, dest, dPos, srcLen);
            dPos += srcLen;
        } else {
            // Emit what one can
            System.arraycopy(source, 0, dest, dPos, available);

            // Buffer the rest
            pending = new char[srcLen - available];
            System.arraycopy(source, available, pending, 0, srcLen - available);
            dPos += available;
        }

        return dPos;
    }
}
