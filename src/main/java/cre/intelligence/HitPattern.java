/*
 * Groups hit records into one chain: the first hit sets start, end and score, and each added hit
 * moves the end to its own time plus its cool time and adds its score to the total.
 */
package cre.intelligence;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a chain of closely-spaced bullet hits on a given target.
 */
public final class HitPattern {
	@Override
	public String toString() {
		return String.format("HitPattern [start=%s, end=%s, score=%s]", start, end, score);
	}

	public Long getEnd() {
		return end;
	}

	public Double getScore() {
		return score;
	}

	public List getHits() {
		return hits;
	}

	public HitRecord getLastHit() {
		if (hits.size() > 0) return (HitRecord) hits.get(hits.size()-1);
		else return null;
	}

	public HitPattern(final HitRecord hit) {
		hits = new ArrayList();
		hits.add(hit);
		start = hit.getEvent().getTime();
		// The cool time is truncated to whole ticks, so a hit at 100 with cool time 1.6 ends the
		// chain at 101.
		end = start + (long) hit.getCoolTime();

		score = hit.getScore();
	}

	public void addHit(final HitRecord hit) {
		hits.add(hit);
		end = hit.getEvent().getTime() + (long) hit.getCoolTime();
		score += hit.getScore();
	}

	private HitPattern(){};

	private Long start;
	private Long end;
	private Double score;
	private List hits;
}
