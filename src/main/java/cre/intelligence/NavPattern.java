package cre.intelligence;

/**
 * Models "patterns" of constant behavior in a robot. Either
 * this is as a result of a sustained turn or acceleration,
 * depending on the type this registers as.
 */
public final class NavPattern {
	/**
	 * These are non-final, so the type codes could be reassigned at run time. The value 0 stands
	 * for neither type.
	 */
	protected static int TYPE_ACCELERATION=1;
	protected static int TYPE_ANG_VELOCITY=2;

	/**
	 * Only the fields for the matching type are set afterwards. The other one stays null.
	 */
	public NavPattern(final int type, final Long start, final Long end) {
		this.type = type;
		this.start=start;
		this.end=end;
	}

	@Override
	public String toString() {
		return String.format("NavPattern [type=%s, angVelRad=%s, acceleration=%s, start=%s, end=%s]", type, angVelRad, acceleration, start, end);
	}

	public int getType() {
		return type;
	}

	public Double getAngVelRad() {
		return angVelRad;
	}

	public void setAngVelRad(Double angVelRad) {
		this.angVelRad = angVelRad;
	}

	public void setAcceleration(Double acceleration) {
		this.acceleration = acceleration;
	}

	public Long getStart() {
		return start;
	}

	public Long getEnd() {
		return end;
	}

	public void setEnd(Long end) {
		this.end = end;
	}

	private NavPattern(){}

	/**
	 * Defaults to 0 only through the private constructor, which is never called in the code shown.
	 */
	private int type = 0;
	private Double angVelRad;
	private Double acceleration;
	private Long start;
	private Long end;
}
