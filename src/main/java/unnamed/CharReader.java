/*
 * Hands out single characters from a Reader through a 300-char buffer, refilling it once every
 * buffered character is used; read returns -1 when a refill gets none.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class CharReader {
	private Reader reader = null;
	public char[] buffer = new char[300];
	public int position = 0;
	public int bufferLength = -1;

	public CharReader(Reader r) {
		this.reader = r;
	}

	public final int read() throws IOException {
		int c = -1;

		if ((this.position >= this.buffer.length) || (this.position + 1 > this.bufferLength)) {
			this.buffer = new char[300];

			this.position = 0;
			this.bufferLength = this.reader.read(this.buffer);
			// A reader result of -1 or 0 lands here and reports end of input.
			if (this.position + 1 > this.bufferLength) {
				return c;
			}
		}
		c = this.buffer[this.position];
		this.position += 1;

		return c;
	}

	public final void close() throws IOException {
		if (this.reader != null)
			this.reader.close();
	}
}
