package nl.vu.psy.maxpc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Hands out the lines of a file to several LineParser threads; each line goes to exactly one caller.
 */
public class SynchronizedLineReader {

	/**
	 * Set to null once the file is exhausted and closed.
	 */
	private BufferedReader reader;

	private long lineCount;

	public SynchronizedLineReader(File file) throws FileNotFoundException {
		reader = new BufferedReader(new FileReader(file));
		lineCount = 0;
	}

	/**
	 * @return the next line of the file, or null if there are no more lines to read.
	 */
	public synchronized String getNextLine() {
		if (reader == null) {
			return null;
		}
		try {
			String line = reader.readLine();
			if (line == null) {
				reader.close();
				reader = null;
			} else {
				lineCount++;
			}
			return line;
		} catch (IOException e) {
			// LineParser.call declares no checked exception; MaxPC gets this as an ExecutionException.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the number of lines handed out so far.
	 */
	public synchronized long getLineCount() {
		return lineCount;
	}
}
