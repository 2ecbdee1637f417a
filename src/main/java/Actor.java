// The type of the releasable resources that the return to the title frees.
interface Actor {
	/**
	 * Takes no argument and returns nothing; each implementation frees what it holds itself.
	 */
	void release();
}
