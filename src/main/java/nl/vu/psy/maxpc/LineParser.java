package nl.vu.psy.maxpc;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Instances will parse lines of gen files, passed to this class by SynchronizedLineReader. First it will turn this
 * information in to a SnpScore instance and will add this instance to a PriorityQueue, which is ultimately used for sorting
 * the results in the output; It will also keep track of the following two metrics for each 'individual': sum of the
 * maxapcs so far, sum of the squared maxapcs so far.
 */
public class LineParser implements Callable<LineParser> {
	
	/**
	 * Several parsers share this reader, so each one sees only part of the lines; its sums are
	 * partial until MaxPC adds them up.
	 */
	private final SynchronizedLineReader slr;

	/**
	 * Holds the running sum of maxapc per individual, not an average; position i is the i-th
	 * triplet column of a line.
	 */
	private ArrayList<Double> individualAverages;
	/**
	 * Holds the running sum of squared maxapc per individual; MaxPC turns it into an sd later.
	 */
	private ArrayList<Double> individualSds;
	private PriorityQueue<SnpScore> snpScores;

	private long linecount;
	
    public LineParser(SynchronizedLineReader slr, Properties props) {
    	this.slr = slr;

    	individualAverages = new ArrayList<Double>();
    	individualSds = new ArrayList<Double>();
    	
		int initialCapacity = Integer.parseInt(props.getProperty(MaxPC.PropertyKeys.THREADINITIALCAPACITY.getKey(), MaxPC.PropertyKeys.THREADINITIALCAPACITY.getDefaultValue()));
		//use a priority queue as underlying datastructure for ease in sorting
		snpScores = new PriorityQueue<SnpScore>(initialCapacity, new SnpComparator());
		
		linecount = 0;
	}


    /**
     * getNextLine() returns null if there are no more lines to read.
     * <p/>
     * The following is done in a loop:
     * 	 - get lines from the line reader (one line per iteration);
     *   - parse them and derive the desired metrics;
     *   - store the desired metrics in a set of instances variables for later retrieval;
     * @return This instance
	 */
    @Override
    public LineParser call() {

		String line = slr.getNextLine();

		while (line != null) {

			// The delimiter is a single space, so two spaces in a row yield an empty token and the
			// following parse throws NumberFormatException.
			Scanner lineScanner = new Scanner(line);
			lineScanner.useDelimiter(" ");
			//process the first couple of 'columns'
			lineScanner.next();
			// Columns are: skipped, rs id, position, two more skipped, then one triplet per
			// individual.
			String rs = lineScanner.next();
			long pos = Long.parseLong(lineScanner.next());
			lineScanner.next();
			lineScanner.next();

			
			/**
			 * Process the remaining columns in this line by calling a seperate method that returns a
			 * List with the maxapc for every 'individual'.
			 */
			ArrayList<Double> maxApcs = getMaxPcs(lineScanner);
			
			double apc = 0;
			double sdapc = 0;
			int index = 0;
			//iterate over the maxapcs, get current average and sd, and insert/add depending on whether or not 
			//the desired index is available in the collection.
			for (Double d : maxApcs) {
				//add 'column value' to average (e.g. original can be [1,2] and this value can be 3, where if
				//the desired column is unavailable you'll get an index out of bounds exception
				//(add 3 to position 3 in a list that contains 2 elements).
				if (individualAverages.size() == index) {
					individualAverages.add(index, d);
				} else {
					double temp = individualAverages.get(index);
					individualAverages.set(index, temp + d);
				}
				//idem for sd
				if (individualSds.size() == index) {
					individualSds.add(index, Math.pow(d, 2));
				} else {
					double temp = individualSds.get(index);
					individualSds.set(index, temp + Math.pow(d, 2));
				}
				
				//for calculating the snp summary metrics: maxapc of all 'individuals' for this snp
				apc = apc + d;
				sdapc = sdapc + Math.pow(d, 2);
				
				index++;
			}
			
			// Sample variance from sums: (Σx² − (Σx)²/n)/(n−1). For 1,2,3: (14 − 36/3)/2 = 1, so
			// sd 1. With a single individual this is 0/0 and gives NaN.
			double variance = ((sdapc-Math.pow(apc, 2)/maxApcs.size()))/(maxApcs.size()-1);
			sdapc = Math.sqrt(variance);
			apc = apc/maxApcs.size();
			
			SnpScore snp = new SnpScore(rs, pos, apc, sdapc);
			snpScores.add(snp);

			line = slr.getNextLine();
			// Counts only the lines this parser handled, not the whole file.
			linecount++;
		}

		// Returning this lets the FutureTask hand the collected sums and scores back to MaxPC.
		return this;
	}


	/**
	 * Does the calculations to arrive at the correct maxapc value for each remaining triplet of values.
	 */
	private ArrayList<Double> getMaxPcs(Scanner lineScanner) {
		ArrayList<Double> result = new ArrayList<Double>();

		// Each pass takes three tokens; if the remaining count is not a multiple of three, next()
		// throws NoSuchElementException.
		while (lineScanner.hasNext()) {
			double d1 = Double.parseDouble(lineScanner.next());
			double d2 = Double.parseDouble(lineScanner.next());
			double d3 = Double.parseDouble(lineScanner.next());
			// Yields the largest of the three values; on a tie between d1 and d2 the result is the
			// same.
			result.add(d1 > d2 ? Math.max(d1, d3) : Math.max(d2, d3));
		}

		return result;
	}


	public ArrayList<Double> getIndividualAverages() {
		return individualAverages;
	}


	public ArrayList<Double> getIndividualSds() {
		return individualSds;
	}


	public PriorityQueue<SnpScore> getSnpScores() {
		return snpScores;
	}


	public long getLinecount() {
		return linecount;
	}

}
