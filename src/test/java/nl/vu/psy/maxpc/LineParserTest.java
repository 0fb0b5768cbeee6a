/*
 * Checks LineParser together with SynchronizedLineReader. One test runs four parsers on one shared
 * reader and checks that each generated line is scored exactly once. The other scores a single
 * line and checks the mean and sd in its toString row.
 */
package nl.vu.psy.maxpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class LineParserTest {

	@Test
	public void parsersOnOneReaderTakeEveryLineOnce() throws Exception {
		int lines = 2000;
		List<String> gen = new ArrayList<String>();
		for (int i = 1; i <= lines; i++) {
			// Each line has a distinct position i and two individuals, so the set of positions
			// counts the distinct SNPs that were scored.
			gen.add("snp rs" + i + " " + i + " A G 1 0 0 0 0.5 0.5");
		}
		SynchronizedLineReader slr = new SynchronizedLineReader(MaxPCTest.write("shared.gen", gen.toArray(new String[0])).toFile());
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<LineParser>> parsers = new ArrayList<Future<LineParser>>();
		for (int i = 0; i < 4; i++) {
			parsers.add(pool.submit(new LineParser(slr, new Properties())));
		}
		Set<Long> positions = new HashSet<Long>();
		long handled = 0;
		for (Future<LineParser> parser : parsers) {
			// get blocks until that parser's call has returned, so its scores and line count are
			// complete here.
			for (SnpScore snp : parser.get().getSnpScores()) {
				positions.add(snp.getPos());
			}
			handled += parser.get().getLinecount();
		}
		pool.shutdown();

		assertEquals(lines, handled);
		assertEquals(lines, positions.size());
		assertEquals(lines, slr.getLineCount());
		// Once the file is exhausted, the reader keeps returning null.
		assertNull(slr.getNextLine());
	}

	@Test
	public void snpScoreIsAverageAndSdOfTripletMaxima() throws Exception {
		// maxima, with ties: 0.5 0.75 0.5 1
		SynchronizedLineReader slr = new SynchronizedLineReader(MaxPCTest.write("one.gen",
				"snp rs7 42 A G 0.5 0.5 0 0 0.25 0.75 0.5 0 0.5 1 0 0").toFile());
		LineParser parser = new LineParser(slr, new Properties()).call();

		String[] snp = parser.getSnpScores().poll().toString().split(" ");
		assertEquals("rs7", snp[0]);
		assertEquals("42", snp[1]);
		assertEquals(0.6875, Double.parseDouble(snp[2]), 1e-9);
		// The mean is 2.75 / 4 = 0.6875; the squared deviations sum to 0.171875 and are divided by
		// n - 1 = 3.
		assertEquals(Math.sqrt(0.171875 / 3), Double.parseDouble(snp[3]), 1e-9);
	}
}
