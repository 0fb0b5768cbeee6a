/*
 * Computes per-individual and per-SNP statistics from a .gen file and its .sample file. It parses
 * options and optional properties, then reads individual ids from the sample file. It starts a
 * configurable number of LineParser tasks that all pull lines from one shared
 * SynchronizedLineReader, and polls until every task is done. It then merges each task's queue and
 * per-individual sums, turns the sums into a mean and a sample standard deviation, and writes a
 * .pi and a .ps file. The merge must wait for the polling loop, so that ft.get() returns finished
 * results.
 */
package nl.vu.psy.maxpc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import joptsimple.OptionException;
import joptsimple.OptionSet;

public class MaxPC {

	private static MaxAPCOptionParser optionParser;

	private static ExecutorService threadPool;
	
	private static Properties props;
	
	public static final String PROPERTY_FILE = "maxpc.properties";
	
	/**
	 * Each constant pairs a properties-file key with a string default; callers parse the string
	 * themselves, as an int or long, where the value is used.
	 */
	public static enum PropertyKeys {
		THREADCOUNT("thread_count", "2"), 
		MAINSLEEPTIME("main_sleep_time", "10000"),
		MAININITIALCAPACITY("main_initial_capacity", "150000"),
		THREADINITIALCAPACITY("thread_initial_capacity", "75000")
		;
		
		private PropertyKeys(String key, String defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}
		
		private String key;
		private String defaultValue;

		public String getKey() {
			return key;
		}

		public String getDefaultValue() {
			return defaultValue;
		}
	}

	public static void main(String[] args) {

		threadPool = Executors.newCachedThreadPool();
		optionParser = new MaxAPCOptionParser();
		
		long tStart = System.currentTimeMillis();

		System.out.println("------------------------------------------------------------------------------");
		System.out.println("                              MaxPC");
		System.out.println("");
		System.out.println("           Version 1.01 - Example Institute - 19/10/2010");
		System.out.println("           Questions, problems, remarks: support@maxpc.example");
		System.out.println("------------------------------------------------------------------------------");
		System.out.println("");
		
		OptionSet optionsInEffect = null;
		
		props = new Properties();
		//load the properties file
		try (FileInputStream propsIn = new FileInputStream(new File(PROPERTY_FILE))) {
			// Any failure here, including a missing file, leaves props empty, so every later
			// getProperty call falls back to the enum default.
			props.load(propsIn);
		} catch (Exception e) {
			// don't really care if this load fails, we can resort to using our 
			// defaults
			System.out.println("The properties file could not be read. Assuming defaults.");
		}
		

		try {
			optionsInEffect = optionParser.parse(args);

			// This checks only the raw token count, which fits two required options and an
			// optional prefix that each take a value; anything else, or the help flag, prints
			// usage instead.
			if (args.length >= 4 && args.length <= 6 && !optionsInEffect.has(optionParser.help)) { //make sure all required options are there

				if (optionsInEffect.has(optionParser.genFile) && optionsInEffect.has(optionParser.sampleFile)) {
					
					//read sample file so we can assign individual identifiers to the outputted values
					ArrayList<String> individualIds = new ArrayList<String>();
					
					System.out.println("Reading .sample file for individual identifiers...");
					Scanner sampleScanner = new Scanner(new BufferedReader(new FileReader(optionsInEffect.valueOf(optionParser.sampleFile))));
					sampleScanner.useDelimiter("\n");
					int index=0;
					//skip header lines in the sample file
					while(index<2 && sampleScanner.hasNext()) {
						sampleScanner.next();
						index++;
					}
					
					if(sampleScanner.hasNext() && index == 2) {
						while(sampleScanner.hasNext()) {
							// Rows split on single spaces must give exactly five tokens; the first
							// becomes the id, in file order, and that order must match the order
							// of the value triples in each .gen line, because output pairs them by
							// index.
							StringTokenizer st = new StringTokenizer(sampleScanner.next(), " ");
							//only very limited validation of the data rows
							if(st.countTokens() == 5)
								individualIds.add(st.nextToken());
							else
								showErrorAndExit(optionParser, new IOException("There seems to be something wrong with the .sample file (data rows)."));
						}	
					} else {
						showErrorAndExit(optionParser, new IOException("There seems to be something wrong with the .sample file (headers)."));
					}
					sampleScanner.close();
					System.out.println("[" + individualIds.size() + "] individuals where found.");
					
					System.out.println("Reading .gen file (this may take a while)...");
					SynchronizedLineReader slr = new SynchronizedLineReader(optionsInEffect.valueOf(optionParser.genFile));

					ArrayList<FutureTask<LineParser>> threads = new ArrayList<FutureTask<LineParser>>();
					
					//set up parallel threads to read in lines
					int threadCount = Integer.parseInt(props.getProperty(PropertyKeys.THREADCOUNT.getKey(), PropertyKeys.THREADCOUNT.getDefaultValue()));
					// All tasks share one reader, so the lines are divided among them, and each
					// task ends up holding only partial sums and its own share of SNP scores.
					for (int i = 0; i < threadCount; i++) {
						FutureTask<LineParser> ft = new FutureTask<LineParser>(new LineParser(slr, props));
						threadPool.execute(ft);
						threads.add(ft);
					}
					
					boolean done = false;
					long sleepTime = Long.parseLong(props.getProperty(PropertyKeys.MAINSLEEPTIME.getKey(), PropertyKeys.MAINSLEEPTIME.getDefaultValue()));
					// The loop sleeps before it checks, so even a run that finishes at once waits
					// one full sleepTime (default 10000 ms).
					while(!done) {
						Thread.sleep(sleepTime);
						boolean newDone = true;
						for(FutureTask<LineParser> ft : threads) {
							newDone = newDone && ft.isDone();
						}
						done = newDone;
						// The trailing carriage return puts the cursor back so the spinner and the
						// line count overwrite the same console line.
						System.out.print(tic() + " " + slr.getLineCount() + "\r");
					}
					
					System.out.print("\n");
					System.out.println("Done processing .gen file!");
					
					//some values that we don't know entirely yet, but we do have an indication that this'll be the order of magnitude
					//these values can be configured in the properties file
					int initialCapacity = Integer.parseInt(props.getProperty(PropertyKeys.MAININITIALCAPACITY.getKey(), PropertyKeys.MAININITIALCAPACITY.getDefaultValue()));

					PriorityQueue<SnpScore> snpScores = new PriorityQueue<SnpScore>(initialCapacity, new SnpComparator());
					ArrayList<Double> individualAvgs = new ArrayList<Double>();
					ArrayList<Double> individualSds = new ArrayList<Double>();
					//sum all averages and sds 
					for(FutureTask<LineParser> ft : threads) {
						// get() does not block here because every task reported isDone; an
						// exception thrown inside a task resurfaces as ExecutionException, which
						// is caught below.
						snpScores.addAll(ft.get().getSnpScores());
						//get individual scores
						index=0;
						// Partial sums are added element by element, where position i is
						// individual i; the first task to reach an index appends, and later tasks
						// add to it.
						for(Double d : ft.get().getIndividualAverages()) {
							if(individualAvgs.size() == index) {
								individualAvgs.add(index, d);
							} else {
								double temp = individualAvgs.get(index);
								individualAvgs.set(index, temp+d);
							}
							index++;
						}
						index=0;
						for(Double d : ft.get().getIndividualSds()) {
							if(individualSds.size() == index) {
								individualSds.add(index, d);
							} else {
								double temp = individualSds.get(index);
								individualSds.set(index, temp+d);
							}
							index++;
						}
											
					}
					
					index=0;					
					String outPrefix = "maxapc";
					if(optionsInEffect.has(optionParser.outPrefix)) {
						outPrefix = optionsInEffect.valueOf(optionParser.outPrefix);
					}
					System.out.println("Outputting individual scores...");
					//first output individual_score file (.pi)
					BufferedWriter bw = new BufferedWriter(
								new FileWriter(
										new File(outPrefix + ".pi")));
					bw.write("subject_id ampc sd_ampc\n");
					for(Double d : individualAvgs) {
						double sdapc = individualSds.get(index);
						// This is the sum-of-squares form of the sample variance, with n the
						// number of SNPs; for values 1 and 2, sum 3 and squares 5 give (5-9/2)/1 =
						// 0.5, so sd is about 0.707 and the mean is 1.5.
						double variance = ((sdapc-Math.pow(d, 2)/snpScores.size()))/(snpScores.size()-1);
						sdapc = Math.sqrt(variance);
						individualSds.set(index, sdapc);
						// Each list is overwritten in place with the final values, so the raw sums
						// are gone after this loop.
						individualAvgs.set(index, d/snpScores.size());
						bw.write(individualIds.get(index) + " " + individualAvgs.get(index) + " " +
								individualSds.get(index) + "\n");
						index++;
					}
					bw.flush();
					bw.close();
									
					System.out.println("Outputting snpscores...");
					//now output snp list (.ps)
					bw = new BufferedWriter(
									new FileWriter(
												new File(outPrefix + ".ps")));
					bw.write("rs_id position ampc sd_ampc \n");
					// Iterating a PriorityQueue gives no order, but repeated poll() returns the
					// smallest element each time, so SNPs are written in ascending position; SNPs
					// with equal positions come out in no defined order.
					SnpScore s = snpScores.poll();
					while(s!=null) {
						bw.write(s + "\n");
						s=snpScores.poll();
					}
					bw.flush();
					bw.close();
					
					//store the property values
					FileOutputStream propsOut = new FileOutputStream(new File(PROPERTY_FILE));
					props.store(propsOut, "MaxPC properties file.");
					propsOut.close();
					
					threadPool.shutdown();

				} else {
					showUsage(optionParser);
				}
			} else {
				showUsage(optionParser);
			}
		} catch (OptionException e) {
			showErrorAndExit(optionParser, e);
		} catch (FileNotFoundException e) {
			showErrorAndExit(optionParser, e);
		} catch (IOException e) {
			showErrorAndExit(optionParser, e);
		} catch (InterruptedException e) {
			showErrorAndExit(optionParser, e);
		} catch (ExecutionException e) {
			showErrorAndExit(optionParser, e);
		}
		System.out.println("");
		System.out.println("------------------------------------------------------------------------------");
		System.out.print("                     Finished!");
		System.out.print(" Elapsed time: " + (System.currentTimeMillis()-tStart) + "ms");
		System.out.print("\n");
		System.out.println("------------------------------------------------------------------------------");

	}

	/**
	 * The process exits with status 1, so a bad sample row stops everything at the first failure.
	 */
	private static void showErrorAndExit(MaxAPCOptionParser optionParser, Exception e) {
		System.out.println("Something didn't quite work like expected: [" + e.getMessage() + "]");
		showUsage(optionParser);
		System.exit(1);
	}

	private static void showUsage(MaxAPCOptionParser optionParser) {
		System.out.println("");
		System.out.println("Usage:");
		System.out.println("MaxAPC takes as input IMPUTE/SNPTEST .gen and .sample files. On the basis");
		System.out.println("of these two files two statistics are calculated and provided in the two");
		System.out.println("outputfiles:");
		System.out.println("1.) the maximum, average, posterior call averaged per individual (one average");
		System.out.println("    per individual) - .pi file.");
		System.out.println("2.) the maximum, average, posterior call averaged per");
		System.out.println("    SNP (one average per SNP) - .ps file.");
		System.out.println("Very limited validation of the input files takes place: garbage in, garbage out.");
		System.out.println("");
		System.out.println("Command line options:");
		try {
			optionParser.printHelpOn(System.out);
		} catch (IOException e) {
			System.out.println("Yikes, could not print to System.out");
			e.printStackTrace();
		}
	}

	
	/**
	 * A 'tictoc' like tic, so we can show a moving progress indicator.
	 */
	private static int ticState = 1;

	/**
	 * Each call returns the next of four spinner characters and advances the static ticState,
	 * wrapping from 4 back to 1; one character is shown per polling round.
	 */
	private static String tic() {
		StringBuffer result = new StringBuffer();

		if (ticState == 1) {
			result.append("|");
			ticState++;
		} else if (ticState == 2) {
			result.append("/");
			ticState++;
		} else if (ticState == 3) {
			result.append("-");
			ticState++;
		} else if (ticState == 4) {
			result.append("\\");
			ticState = 1;
		}

		return result.toString();
	}
}
