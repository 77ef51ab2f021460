package velrivel;

import unnamed.Body;
import unnamed.SineTable;

/**
 * Drives one bike body; the world runs update() every step. Mode 1 leaves the body free, 2 drives
 * it along a direction (turnTo), 4 brakes: the wheel stops spinning. Directions are degrees, 0 is
 * +x and 90 is +y (down).
 */
public final class RiderControl
{

	public RiderControl(Body body, RaceTrack track)
	{
		this.body = body;
		this.track = track;
	}

	public final void setMode(int m)
	{
		mode = m;
	}

	// drives along the direction every step until the mode changes
	public final void turnTo(int degrees, int strength)
	{
		mode = 2;
		driveDegrees = degrees;
		driveStrength = strength;
	}

	public final void push(int degrees, int strength)
	{
		add(degrees, strength);
	}

	// upward; a lift unit is twelve push units
	public final void lift(int strength)
	{
		add(270, strength * 12);
	}

	public final void update()
	{
		if(mode == 4)
			body.spin = 0;
		else if(mode == 2)
			add(driveDegrees, driveStrength);
	}

	/**
	 * Adds strength units to the body's velocity along the direction. A unit is an eighth of what
	 * gravity adds in one step to a body of unit mass, so a heavier body gains less.
	 */
	private void add(int degrees, int strength)
	{
		// Converts degrees to table units, so 90 becomes a quarter of FULL_TURN. The long keeps
		// the product from overflowing.
		int angle = (int)((long)degrees * SineTable.FULL_TURN / 360);
		// Gravity's per-step gain, times 512 over a mass whose unit is 4096. Strength 8 on mass
		// 4096 adds exactly one step of gravity.
		long gain = (long)strength * ((long)track.gravity.y * track.getTimeStep() >> 12) * 512 / body.shape.mass;
		// The sine table has 12 fraction bits, so shifting by 12 scales back.
		body.velocity.x += (int)(gain * SineTable.cos(angle) >> 12);
		body.velocity.y += (int)(gain * SineTable.sin(angle) >> 12);
	}

	private Body body;
	private RaceTrack track;
	private int mode = 1;
	private int driveDegrees;
	private int driveStrength;
}
