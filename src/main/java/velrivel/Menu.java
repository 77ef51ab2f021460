package velrivel;

/**
 * A menu position: the room menu counts rooms 0-3, the level menu levels 0-9 of the selected room.
 */
final class Menu
{

	final void reset()
	{
		selectedIndex = 0;
	}

	/**
	 * The key handlers wrap this within range, and stopRace sets it from the race's level number.
	 */
	int selectedIndex;
}
