import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * PathFinder.findPath on its 27 x 20 grid.
 */
@RunWith(MidletLoaderRunner.class)
public class PathFinderTest {

    private static byte[] grid(String[] rows) {
        // 540 = 27 x 20 cells, row-major.
        byte[] cells = new byte[540];
        for (int y = 0; y < rows.length; ++y) {
            for (int x = 0; x < rows[y].length(); ++x) {
                // Rows shorter than 27, or missing, leave their remaining cells open (0). Only '#'
                // blocks.
                cells[y * 27 + x] = (byte) (rows[y].charAt(x) == '#' ? 1 : 0);
            }
        }
        return cells;
    }

    private static PathFinder find(byte[] cells, int directions, int startX, int startY, int goalX, int goalY) {
        PathFinder finder = new PathFinder();
        // As the Engine costs below show, the numbers are the straight cost, diagonal cost, turn
        // cost and direction count; 14 is about 10 x sqrt 2.
        finder.init(27, 20, cells, 10, 14, 0, directions);
        finder.findPath(startX, startY, 0, goalX, goalY);
        return finder;
    }

    /**
     * The wall has a pocket open towards the start. The shortest way goes under the wall's foot;
     * a search that ignored the distance already walked would try the pocket and come out longer.
     */
    @Test
    public void findsShortestPathAroundAWall() {
        byte[] cells = grid(new String[] {
            "......S......#......G",
            ".............#",
            ".............#",
            ".......#######"});
        PathFinder finder = find(cells, 4, 6, 0, 20, 0);
        // 4 down, 14 across, 4 up: 23 cells, listed from the goal back to the start.
        assertEquals(23, finder.getPathLength());
        assertEquals(20, finder.getPathX(0));
        assertEquals(6, finder.getPathX(22));
        for (int i = 1; i < 23; ++i) {
            int x = finder.getPathX(i);
            int y = finder.getPathY(i);
            // Each step moves to a 4-neighbour and lands on an open cell.
            assertEquals(1, Math.abs(x - finder.getPathX(i - 1)) + Math.abs(y - finder.getPathY(i - 1)));
            assertEquals(0, cells[y * 27 + x]);
        }
    }

    @Test
    public void enclosedGoalHasNoPath() {
        // The empty first row is all open. Goal (11, 2) is walled in on all eight sides.
        byte[] cells = grid(new String[] {"", "..........###", "..........#.#", "..........###"});
        // A length of 0 means no path.
        assertEquals(0, find(cells, 8, 0, 0, 11, 2).getPathLength());
    }

    /**
     * With eight directions a diagonal step may not pass a blocked side cell: around each
     * corner the path takes the two straight steps (3 cells) instead of the diagonal (2 cells).
     */
    @Test
    public void diagonalStepsDoNotCutBlockedCorners() {
        int[][] moves = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
        for (int i = 0; i < moves.length; ++i) {
            for (int side = 0; side < 2; ++side) {
                byte[] cells = new byte[540];
                // Side 0 blocks the horizontal neighbour of the diagonal and side 1 the vertical
                // one. For move (1, 1), side 0 blocks (6, 5).
                int x = 5 + (side == 0 ? moves[i][0] : 0);
                int y = 5 + (side == 1 ? moves[i][1] : 0);
                cells[y * 27 + x] = 1;
                PathFinder finder = find(cells, 8, 5, 5, 5 + moves[i][0], 5 + moves[i][1]);
                assertEquals("move " + i + ", side " + side, 3, finder.getPathLength());
            }
        }
    }

    /**
     * With the Engine's costs (10 a step either way, 5 a turn, eight directions) a turn costs
     * more than any other way of the same length: diagonal steps and then straight ones, a
     * single turn.
     */
    @Test
    public void aslantAndStraightRunsTakeASingleTurn() {
        // From (5, 14): (20, 0) is dx 15, dy -14, so 14 diagonal steps then 1 straight. (26, 19)
        // is dx 21, dy 5, so 5 diagonal then 16 straight.
        int[][] goals = {{20, 0}, {26, 19}};
        for (int i = 0; i < goals.length; ++i) {
            PathFinder finder = new PathFinder();
            // An open grid with diagonal steps costing the same as straight ones, so only the turn
            // cost separates equal-length paths.
            finder.init(27, 20, new byte[540], 10, 10, 5, 8);
            finder.findPath(5, 14, 0, goals[i][0], goals[i][1]);
            int turns = 0;
            for (int k = 2; k < finder.getPathLength(); ++k) {
                // A turn at k - 1 is a step that differs from the one before it.
                if (finder.getPathX(k - 2) - finder.getPathX(k - 1) != finder.getPathX(k - 1) - finder.getPathX(k)
                        || finder.getPathY(k - 2) - finder.getPathY(k - 1) != finder.getPathY(k - 1) - finder.getPathY(k)) {
                    ++turns;
                }
            }
            assertEquals("goal " + i, 1, turns);
        }
    }
}
