package nl.vu.psy.maxpc;

/**
 * The average maximum posterior call of one SNP and its sd, over all individuals.
 */
public class SnpScore {

	private String rs;
	private long pos;
	private double apc;
	private double sdapc;

	public SnpScore(String rs, long pos, double apc, double sdapc) {
		this.rs = rs;
		this.pos = pos;
		this.apc = apc;
		this.sdapc = sdapc;
	}

	public long getPos() {
		return pos;
	}

	/**
	 * @return a row of the .ps file: rs id, position, average and sd, separated by single spaces.
	 */
	@Override
	public String toString() {
		return rs + " " + pos + " " + apc + " " + sdapc;
	}
}
