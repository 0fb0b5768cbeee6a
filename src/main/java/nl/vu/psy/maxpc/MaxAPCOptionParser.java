package nl.vu.psy.maxpc;

import java.io.File;

import joptsimple.OptionParser;
import joptsimple.OptionSpec;

/**
 * The command line options of MaxPC; MaxPC reads the option specs below to find their values.
 */
public class MaxAPCOptionParser extends OptionParser {

	public final OptionSpec<Void> help;
	public final OptionSpec<File> genFile;
	public final OptionSpec<File> sampleFile;
	public final OptionSpec<String> outPrefix;

	public MaxAPCOptionParser() {
		help = accepts("help", "Shows this usage text.");
		genFile = accepts("gen", "The .gen file: one SNP per line.").withRequiredArg().ofType(File.class);
		sampleFile = accepts("sample", "The .sample file that holds the individual identifiers.").withRequiredArg().ofType(File.class);
		outPrefix = accepts("out", "The prefix of the .pi and .ps output files (default: maxapc).").withRequiredArg().ofType(String.class);
	}
}
