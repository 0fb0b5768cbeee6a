/*
 * Runs MaxPC.main end to end on small files in the working folder. One test writes a properties
 * file, a .sample and a .gen, then checks the per-individual .pi rows, the per-SNP .ps rows in
 * position order, and that the properties file is rewritten with the settings used. The other
 * checks that --help prints usage and writes no score files. The write helper is also used by
 * LineParserTest.
 */
package nl.vu.psy.maxpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs MaxPC.main in the working folder that the pom sets for tests (target/test-run).
 */
public class MaxPCTest {

	private static final double DELTA = 1e-9;

	@Test(timeout = 5000)
	public void runWritesScoresAndStoresTheSettingsItRanWith() throws IOException {
		// a short sleep time, or main would wait 10 s
		write(MaxPC.PROPERTY_FILE, "thread_count=3", "main_sleep_time=50");
		// Two header rows come before the three individuals, whose ids the .pi rows show in this
		// order.
		write("run.sample", "ID_1 ID_2 missing father mother", "0 0 0 D D",
				"ind1 ind1 0 0 0", "ind2 ind2 0 0 0", "ind3 ind3 0 0 0");
		// maxima per individual: rs3 1 0.8 0.6, rs1 0.9 0.9 0.6, rs2 0.5 0.7 0.9
		write("run.gen", "snp3 rs3 300 A G 1 0 0 0.1 0.8 0.1 0.2 0.2 0.6",
				"snp1 rs1 100 C T 0 0.1 0.9 0.9 0.1 0 0.4 0.6 0",
				"snp2 rs2 200 A C 0.5 0.5 0 0.3 0.7 0 0.05 0.05 0.9");

		MaxPC.main(new String[] { "--gen", "run.gen", "--sample", "run.sample", "--out", "run" });

		List<String> pi = Files.readAllLines(Paths.get("run.pi"));
		assertEquals("subject_id ampc sd_ampc", pi.get(0));
		// ind1 has maxima 1, 0.9 and 0.5, so the mean is 0.8; the squared deviations 0.04 + 0.01 +
		// 0.09 = 0.14, divided by n - 1 = 2, give 0.07.
		assertRow(pi.get(1), "ind1", 0.8, Math.sqrt(0.07));
		assertRow(pi.get(2), "ind2", 0.8, 0.1);
		assertRow(pi.get(3), "ind3", 0.7, Math.sqrt(0.03));
		assertEquals(4, pi.size());

		List<String> ps = Files.readAllLines(Paths.get("run.ps"));
		assertEquals("rs_id position ampc sd_ampc", ps.get(0).trim());
		// Rows come in position order, not in the .gen order where rs3 is first; rs1 has maxima
		// 0.9, 0.9 and 0.6, which give mean 0.8 and variance 0.06 / 2.
		assertRow(ps.get(1), "rs1 100", 0.8, Math.sqrt(0.03));
		assertRow(ps.get(2), "rs2 200", 0.7, 0.2);
		assertRow(ps.get(3), "rs3 300", 0.8, 0.2);
		assertEquals(4, ps.size());

		List<String> props = Files.readAllLines(Paths.get(MaxPC.PROPERTY_FILE));
		assertEquals("#MaxPC properties file.", props.get(0));
		assertTrue(props.contains("thread_count=3"));
		assertTrue(props.contains("main_sleep_time=50"));
	}

	@Test
	public void helpPrintsTheOptionsAndWritesNoScores() throws IOException {
		// Removes any default-prefix outputs a previous run may have left, so the later checks
		// prove that help wrote none.
		Files.deleteIfExists(Paths.get("maxapc.pi"));
		Files.deleteIfExists(Paths.get("maxapc.ps"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			MaxPC.main(new String[] { "--help" });
		} finally {
			System.setOut(stdout);
		}
		String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(text.contains("Usage:"));
		for (String option : Arrays.asList("--help", "--gen <File>", "--sample <File>", "--out <String>")) {
			assertTrue(option, text.contains(option));
		}
		assertFalse(Files.exists(Paths.get("maxapc.pi")));
		assertFalse(Files.exists(Paths.get("maxapc.ps")));
	}

	/**
	 * Writes the lines, each ending in a newline, to a file in the working folder.
	 */
	static Path write(String name, String... lines) throws IOException {
		return Files.write(Paths.get(name), Arrays.asList(lines));
	}

	private static void assertRow(String row, String key, double ampc, double sd) {
		assertTrue(row, row.startsWith(key + " "));
		// key may itself hold spaces, such as rs id and position, so the numbers are split from
		// the text after it.
		String[] values = row.substring(key.length() + 1).split(" ");
		assertEquals(row, ampc, Double.parseDouble(values[0]), DELTA);
		assertEquals(row, sd, Double.parseDouble(values[1]), DELTA);
	}
}
