public final class Simulation {

	public static final void updateAll() {

		Solver.reset();


		// Every cell of the 20x20 grid is zeroed before pieces are written, so cells left at 0 are
		// empty and any stale marks from the last update are gone.
		for (int i = 0; i < Solver.grid.length; i++) {

			MathUtil.clear(Solver.grid[i], 0);
		}


		for (int i = 0; i < Game.pieceCount[1]; i++) {

			// Side-1 pieces whose counter reached 3 are re-assigned: types 1 and 2 get type 4 if
			// stat 0 is below 8 and type 0 otherwise; types 0, 3 and 4 only have their counter
			// reset.
			if (getCounter(i) >= 3) {

				int piece = i;


				switch (typeOf(piece)) {

					case 1:
					case 2: {

						assign(piece, Game.pieceStats[1][piece][0] < 8 ? 4 : 0, -1);

						break;
					}


					case 0:
					case 4:
					case 3:

						updateCounter(piece, true);

						break;
				}
			}
		}


		for (int i = 0; i < Game.pieceCount[0]; i++) {

			byte x = Game.pieces[0][i][0];

			byte y = Game.pieces[0][i][1];

			byte score = Game.pieces[0][i][8];


			// Side-0 pieces are stored negated and side-1 pieces positively, which is what the
			// nearest-target search keys on: any cell below zero holds a side-0 piece.
			Solver.grid[y][x] = -score;
		}


		for (int i = 0; i < Game.pieceCount[1]; i++) {


			// Fields 10 to 13 are cleared each update; -1 in 11 to 13 means no timer and no target
			// cell.
			Game.pieces[1][i][10] = 0;

			Game.pieces[1][i][11] = -1;

			Game.pieces[1][i][12] = -1;

			Game.pieces[1][i][13] = -1;


			byte x = Game.pieces[1][i][0];

			byte y = Game.pieces[1][i][1];

			byte score = Game.pieces[1][i][8];


			Solver.grid[y][x] = score;


			switch (Simulation.typeOf(i)) {

				case 0: {

					if (Game.pieceStats[1][i][0] == 8) {

						Game.pieces[1][i][10] = 8;

						Game.pieces[1][i][12] = x;

						Game.pieces[1][i][13] = y;
					}

					break;
				}


				case 1: {

					if (getCounter(i) == 0 && Game.pieceStats[1][i][0] == 8) {


						if (Game.stage < 4) {


						}

					} else {

						Game.pieces[1][i][10] = 10;
					}

					break;
				}


				// Case 2 has no break and falls through into case 3, so types 2 and 3 both chase
				// the nearest side-0 piece.
				case 2: {


				}

				case 3: {


					int piece = i;


					int minimumDistance = Integer.MAX_VALUE;

					int targetX = -1;

					int targetY = -1;


					byte pieceX = Game.pieces[1][piece][0];

					byte pieceY = Game.pieces[1][piece][1];


					// head for the nearest cell holding an opposing piece
					for (int y1 = 0; y1 < 20; y1++) {

						for (int x1 = 0; x1 < 20; x1++) {

							if (Solver.grid[y1][x1] < 0) {


								// Squared distance is enough for ranking, with no square root; a
								// piece at (2,3) and a cell at (5,7) give 9 + 16 = 25.
								int distance = (pieceX - x1) * (pieceX - x1) + (pieceY - y1) * (pieceY - y1);


								if (distance < minimumDistance) {

									minimumDistance = distance;

									targetX = x1;

									targetY = y1;
								}
							}
						}
					}


					// If no cell is negative, targetX and targetY stay -1 and that is stored as the target.
					Simulation.setTarget(piece, 6, 60, targetX, targetY);

					break;
				}


				case 4: {


					Game.pieces[1][i][10] = 8;

					Game.pieces[1][i][12] = x;

					Game.pieces[1][i][13] = y;

					break;
				}
			}
		}


		// Runs after every re-assignment above, so a piece whose counter was reset here ends the
		// update with counter 1.
		for (int i = 0; i < Game.pieceCount[1]; i++) {

			updateCounter(i, false);
		}
	}


	public static final void applyRules(int piece) {

		for (int i = 0; i < Game.pieceCount[1]; i++) {

			byte ex = Game.pieces[1][i][0];

			byte ey = Game.pieces[1][i][1];


			byte px = Game.pieces[0][piece][0];

			byte py = Game.pieces[0][piece][1];


			// Side-1 pieces within two cells on both axes (a 5x5 box around the side-0 piece) are
			// considered; type 4 reacts only inside the inner 3x3, type 0 anywhere in the box.
			if ((ex == px || ex == px + 1 || ex == px - 1 || ex == px + 2 || ex == px - 2)

					&& (ey == py || ey == py + 1 || ey == py - 1 || ey == py + 2 || ey == py - 2)) {


				if (typeOf(i) == 4) {

					if ((ex == px || ex == px + 1 || ex == px - 1)

							&& (ey == py || ey == py + 1 || ey == py - 1)) {


						int newType = GameCanvas.randomInt(2) > 0 ? 2 : 1;

						Simulation.assign(i, newType, piece);
					}

				} else if (typeOf(i) == 0) {

					Simulation.assign(i, 1, piece);
				}
			}
		}
	}


	/**
	 * The piece index is bounds-checked against the side-1 count; out-of-range indexes are
	 * ignored. Assigning also resets the piece's counter.
	 */
	private static final void assign(int piece, int type, int target) {

		if (piece < Game.pieceCount[1]) {


			Game.pieceStats[1][piece][1] = (byte) type;

			Game.pieceStats[1][piece][3] = (byte) target;


			Simulation.updateCounter(piece, true);
		}
	}


	private static final int typeOf(int piece) {

		if (piece < Game.pieceCount[1]) {


			return Game.pieceStats[1][piece][1];
		}


		return 0;
	}


	private static final void updateCounter(int piece, boolean reset) {

		if (piece < Game.pieceCount[1]) {


			if (reset) {


				Game.pieceStats[1][piece][2] = 0;

			} else {


				Game.pieceStats[1][piece][2]++;
			}
		}
	}


	private static final int getCounter(int piece) {

		if (piece < Game.pieceCount[1]) {


			return Game.pieceStats[1][piece][2];
		}


		return 0;
	}


	private static final void setTarget(int piece, int type, int baseUpdates, int x, int y) {

		if (piece < Game.pieceCount[1]) {


			// The timer is baseUpdates plus 0..9, clamped to 10..100 so it fits in a byte field; a
			// base of 50 gives 50 to 59.
			int updatesNeeded = MathUtil.max(10, MathUtil.min(100, baseUpdates + GameCanvas.randomInt(10)));


			Game.pieces[1][piece][10] = (byte) type;

			Game.pieces[1][piece][11] = (byte) updatesNeeded;

			Game.pieces[1][piece][12] = (byte) x;

			Game.pieces[1][piece][13] = (byte) y;
		}
	}


	public static void tick() {

		for (int i = 0; i < Game.pieceCount[1]; i++) {

			if (Game.pieceStats[1][i][0] == 8) {


				int piece = i;


				if (piece < Game.pieceCount[1]) {


					// Stat 0 equal to 8 sends the piece a type-2 target on its own cell.
					setTarget(piece, 2, 50, Game.pieces[1][piece][0], Game.pieces[1][piece][1]);
				}
			}
		}


		// Five new pieces are spawned per tick.
		for (int i = 0; i < 5; i++) {


			Game.spawnRandomPiece();
		}
	}

	/**
	 * The other side's turn: every side-1 piece gets its behaviour and target cell (fields 10 to
	 * 13) for Game.stepTowardTarget, which the session then plays while Game.moveBudget lasts.
	 */
	public static final void runTurn() {

		updateAll();
	}


	/**
	 * Called by Game.movePiece after each player move once play is under way, so side-1 pieces near
	 * the moved piece react to it.
	 */
	public static final void onPlayerMoved(int slot) {

		applyRules(slot);
	}


	/**
	 * Stage 4 set-up: pieces with stat 0 equal to 8 hold their cells and new pieces are spawned on
	 * the free layout tiles.
	 */
	public static final void prepareStage() {

		tick();
	}

}
