/*
 * Orders SnpScore objects by ascending position; equal positions compare as 0, so ties stay
 * unordered.
 */
package nl.vu.psy.maxpc;

import java.util.Comparator;

public class SnpComparator implements Comparator<SnpScore> {

	@Override
	public int compare(SnpScore o1, SnpScore o2) {		
		if(o1.getPos() < o2.getPos())
			return -1;
		if(o1.getPos() == o2.getPos())
			return 0;
		if(o1.getPos() > o2.getPos())
			return 1;
		
		return 0;
	}

}
