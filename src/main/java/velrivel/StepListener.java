package velrivel;

/**
 * The race's step listener: after each world step it hands the pending action to the track, so a
 * held key keeps acting and a release frees the wheels, and while racing (state 7) it counts the
 * race time into raceTime, in seconds.
 */
public final class StepListener
{

	public StepListener(RaceScreen raceScreen)
	{
		screen = raceScreen;
	}

	public final void update()
	{
		RaceTrack track = screen.raceTrack;
		// Handed over on every step, so a held key keeps acting until its release changes
		// pendingAction.
		track.keyPressed(screen.pendingAction);
		if(screen.screenState == 7)
		{
			// Counts only in state 7, so the time stops outside racing. raceTime drops the
			// fraction: 6144 (1.5 s) gives 1.
			time += track.getTimeStep();
			screen.raceTime = time >> 12;
		}
	}

	private RaceScreen screen;
	// race time in seconds, 12 fraction bits
	private int time;
}
