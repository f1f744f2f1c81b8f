/*
 * Chooses and plays a move for the side whose turn Board reports. solve classifies each board
 * cell, scores the cells by their neighbours, gathers every allowed move code and rotation whose
 * fitting shape covers the highest total score, then plays one of them at random. allocate must
 * run before solve so the state and score grids match Board's size; release drops all buffers.
 * generate places the remaining shapes at random, and grid is a fixed 20x20 board that Simulation
 * fills.
 */
import java.util.Vector;

public final class Solver {

	/**
	 * At difficulty 0 or 1, a non-zero move code is considered with chance one in this value;
	 * difficulty 2 skips the roll.
	 */
	private static final int[] moveOdds = {10, 4, 1};


	/**
	 * 0, 1 or 2; moveOdds is only indexed when it is below 2.
	 */
	public static int difficulty = 0;


	private static int side;


	private static int target;

	/**
	 * When set for a turn, only move code 0 is considered, and cells with flag bit 4 are classed
	 * 0, so they miss the run score that state-1 cells get.
	 */
	private static boolean easeOff;

	private static int bestScore;

	private static int bestSum;


	private static int candidateIndex;

	private static int candidateMove;

	private static int candidateRotation;


	private static Vector candidates;

	/**
	 * Per-cell class from pass 0 (0 to 4), read by propagate and countRun.
	 */
	private static int[][] stateGrid;

	/**
	 * Per-cell score built in pass 1 and summed over a shape's cells in pass 3.
	 */
	private static int[][] scoreGrid;

	public static int[][] grid;

	public static final void reset() {

		if (grid == null) {


			grid = new int[20][20];
		}


		if (candidates == null) {


			candidates = new Vector();
		}


		// Empties the candidate list but keeps grid; grid's users clear its contents.
		candidates.setSize(0);
	}


	public static final void release() {

		scoreGrid = null;

		stateGrid = null;


		candidates = null;


		grid = null;
	}


	public static final void allocate() {

		int rows = Board.rows;

		int columns = Board.columns;


		scoreGrid = new int[rows][columns];

		stateGrid = new int[rows][columns];


		reset();
	}

	/**
	 * Keeps picking a random cell and rotation for the first unplaced shape until Board reports
	 * all shapes placed; returns at once if none is unplaced.
	 */
	public static final void generate() {

		if (Board.firstUnplaced() != -1) {


			do {

				int x = GameCanvas.randomInt(Board.columns);

				int y = GameCanvas.randomInt(Board.rows);


				int rotation = GameCanvas.randomInt(2);


				Board.setShape(Board.firstUnplaced(), rotation);


				Board.placeAt(x, y);


			} while (!Board.allPlaced());
		}
	}


	public static final void solve() {

		side = Board.getSide();


		target = Board.getTargetSide();


		int targetCells = Board.pieceCount(target);

		int ownCells = Board.pieceCount(side);


		easeOff = false;


		// Eases off only at difficulty 0 or 1, and only when the side has at most half as many unit
		// cells left as the other side: chance 1/2 at difficulty 0, 1/3 at difficulty 1.
		if (difficulty < 2 && (ownCells << 1) <= targetCells) {

			if (GameCanvas.randomInt(difficulty + 2) == 0) {


				easeOff = true;
			}
		}


		bestScore = 0;

		bestSum = 0;


		candidates.setSize(0);


		int pass = 0;


		// passes: 0 classify cells, 1 score them, 2 find the best score, 3 collect the best moves
		while (pass < 5) {

			int row = 0;


			while (row < Board.rows) {

				int column = 0;


				while (column < Board.columns) {

					int x;

					int y;


					switch (pass) {

						case 0: {

							scoreGrid[row][column] = 0;


							int flags = Board.cellFlags(column, row);


							x = column;

							y = row;


							// Flag bits 6 give state 3, bits 5 give 2; otherwise a cell that
							// cannot be placed on or is blocked is 4, else 1, and 0 only when
							// easing off and bit 4 is set.
							stateGrid[row][column] = (flags & 6) == 6 ? 3 :

									(flags & 5) == 5 ? 2 :

											(!easeOff || (flags & 4) != 4 ? !Board.canPlace(x, y, 1) || Board.isBlocked(x, y, target) ? 4 : 1 :

													0);


							break;
						}


						case 1: {

							if (stateGrid[row][column] == 2) {


								propagate(column, row, -1, 0);

								propagate(column, row, 1, 0);

								propagate(column, row, 0, -1);

								propagate(column, row, 0, 1);
							}


							propagate(column, row, 0, 0);


							break;
						}


						case 2: {


							bestScore = MathUtil.max(scoreGrid[row][column], bestScore);


							break;
						}


						case 3: {


							// candidateIndex is not reset inside the loop below, so each round
							// resumes the scan of moveCodes after the last accepted code, and each
							// code is tried at most once per cell.
							candidateIndex = -1;


							while (true) {

								candidateMove = -1;


								while (++candidateIndex < GameCanvas.moveCodes.length) {


									int code = GameCanvas.moveCodes[candidateIndex];


									// Codes 22, 57, 10, 128 and 23 are never tried.
									if (Board.isAvailable(side, code) && (!easeOff || code == 0) && code != 22 && code != 57 && code != 10 && code != 128 && code != 23 && (code == 0 || difficulty == 2 || GameCanvas.randomInt(moveOdds[difficulty]) == 0)) {


										candidateMove = code;


										break;
									}
								}


								if (candidateMove < 0) {

									break;
								}


								candidateRotation = 0;


								while (candidateRotation < 2) {


									Board.setShape(candidateMove, candidateRotation);


									x = column;

									y = row;


									// For the shape just set, shapeData[side] holds its cell count
									// at index 2 and its cell offsets as x,y pairs from index 8.
									if (Board.fits(column, row, Board.shapeData[side][3])) {

										int scoredCells = 0;

										int sum = 0;


										int maxScore = 0;


										byte cellCount = Board.shapeData[side][2];


										int index = 8;


										for (int k = 0; k < cellCount; k++) {

											int nx = x + Board.shapeData[side][index++];

											int ny = y + Board.shapeData[side][index++];


											if (Board.inBounds(nx, ny)) {

												if (scoreGrid[ny][nx] > 0) {

													sum += scoreGrid[ny][nx];


													maxScore = MathUtil.max(maxScore, scoreGrid[ny][nx]);


													scoredCells++;
												}
											}
										}


										// Code 24 counts at most four cells' worth: six scored
										// cells summing 600 give 600 * 4 / 6 = 400.
										if (candidateMove == 24) {


											int divisor = MathUtil.max(1, scoredCells);


											sum = sum * MathUtil.min(divisor, 4) / divisor;
										}


										// Codes other than 0 need at least two scored cells. Once
										// some cell scores 200 or more, only placements reaching
										// such a cell count, and code 24 then only with at most
										// four scored cells.
										if ((candidateMove == 0 || scoredCells > 1) && (bestScore < 200 || maxScore >= 200 && (candidateMove != 24 || scoredCells <= 4))) {


											// A strictly higher sum discards the earlier
											// candidates; equal sums are kept as ties.
											if (sum > bestSum) {

												candidates.setSize(0);


												bestSum = sum;
											}


											if (sum >= bestSum) {


												candidates.addElement(new int[]{x, y, candidateMove, candidateRotation});
											}
										}
									}


									candidateRotation++;
								}
							}


							break;
						}
					}


					column++;
				}


				row++;
			}


			pass++;
		}


		int size;


		// One of the tied best candidates is picked uniformly and played; with no candidate the
		// turn makes no move.
		if ((size = candidates.size()) > 0) {


			int[] pick = (int[]) candidates.elementAt(GameCanvas.randomInt(size));


			int move = pick[2];

			int rotation = pick[3];


			int px = pick[0];

			int py = pick[1];


			Board.setShape(move, rotation);


			Board.placeAt(px, py);


			Board.applyMove(px, py, move);
		}
	}


	/**
	 * Direction (0,0) scores a state-1 cell by its straight runs. Otherwise the neighbour at
	 * (dx,dy) gets 100 if its state is 0 or 1; if that neighbour is also state 2, the cell on the
	 * opposite side gets 100 instead, so a pair is scored at both ends.
	 */
	private static final void propagate(int x, int y, int dx, int dy) {

		if (dx == 0 && dy == 0) {


			if (stateGrid[y][x] == 1) {


				// Example: two state-1 cells to the left and none in the other directions give 1 +
				// 2 = 3.
				addScore(x, y, 1 + countRun(x, y, -1, 0) + countRun(x, y, 1, 0) + countRun(x, y, 0, -1) + countRun(x, y, 0, 1));
			}


		} else {


			int nx = x + dx;

			int ny = y + dy;


			if (Board.inBounds(nx, ny)) {


				if (stateGrid[ny][nx] <= 1) {


					addScore(nx, ny, 100);


					return;
				}


				if (stateGrid[ny][nx] == 2) {


					int px = x - dx;

					int py = y - dy;


					if (Board.inBounds(px, py)) {


						if (stateGrid[py][px] <= 1) {


							addScore(px, py, 100);
						}
					}
				}
			}
		}
	}


	private static final void addScore(int x, int y, int amount) {

		scoreGrid[y][x] += amount;
	}


	/**
	 * Counts consecutive state-1 cells from (x,y) inclusive, then subtracts one so only cells
	 * beyond the start count; a start that is not state 1 gives 0.
	 */
	private static final int countRun(int x, int y, int dx, int dy) {

		int count = 0;


		while (Board.inBounds(x, y)) {

			if (stateGrid[y][x] != 1) {

				break;
			}


			x += dx;

			y += dy;


			count++;
		}


		return MathUtil.max(0, count - 1);
	}
}
