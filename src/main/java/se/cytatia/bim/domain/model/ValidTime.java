package se.cytatia.bim.domain.model;

import java.io.Serializable;

/** A time window in UTC millis; both ends are 0 until set. */
public class ValidTime implements Serializable {

	private static final long serialVersionUID = 1L;

	private long start;
	private long end;

	public ValidTime() {
	}

	public ValidTime(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}
}
