/**
 * Plans a route over a fixed 27-by-20 grid of 540 cells using A* search. init must run first: it
 * takes the cell map and the move costs and allocates the per-cell arrays. findPath grows a
 * cost-sorted open list from the start cell, closes one cell per round, and adds a cost for each
 * change of direction. It stores the route from the goal back to the start, which getPathLength,
 * getPathX and getPathY then read. Cells are numbered y * 27 + x throughout.
 */
final class PathFinder
{
    /**
     * Holds dx,dy pairs indexed by direction: 0 (0,-1), 1 (0,1), 2 (-1,0), 3 (1,0), then the
     * diagonals 4 (-1,-1), 5 (1,-1), 6 (-1,1), 7 (1,1); with directionCount 4 only the straight
     * moves are tried.
     */
    private static int[] neighborOffsets = {0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * openPrev and openNext link the open list by cell index, with -1 meaning no link, so a cell
     * is open only if it has a link or is openHead.
     */
    private short[] openPrev;
    private short[] parents;
    private short[] openNext;
    /**
     * Holds the cost from the start, or -1 once the cell is closed.
     */
    private short[] gCost;
    private short[] hCost;
    /**
     * Holds cell indices from the goal (index 0) back to the start.
     */
    private short[] path;

    private int width;
    private int height;
    /**
     * Holds the index of the last path entry, or -1 when no route was found.
     */
    private int pathLength;
    private int openHead;

    private int straightCost;
    private int diagonalCost;
    private int turnPenalty;
    private int directionCount;

    private byte[] blocked;
    /**
     * At -1 any nonzero map byte blocks a cell.
     */
    private int blockMask;

    private boolean initialized = false;

    public PathFinder()
    {

    }

    /**
     * Ignores the two reserved arguments, so blockMap must hold at least 540 bytes laid out row by
     * row.
     */
    public final void init(int reserved1, int reserved2, byte[] blockMap, int straight, int diagonal, int turn, int directions)
    {
        width = 27;
        height = 20;
        blocked = blockMap;
        blockMask = -1;
        straightCost = straight;
        diagonalCost = diagonal;
        turnPenalty = turn;
        directionCount = directions;

        parents = new short[540];
        openPrev = new short[540];
        openNext = new short[540];
        gCost = new short[540];
        hCost = new short[540];
        openHead = -1;
        path = new short[540];
        pathLength = -1;

        initialized = true;
    }

    public final void findPath(int startX, int startY, int startDirection, int goalX, int goalY)
    {
        int mapW = width;
        int mapH = height;

        // Clears every cell so that no link, cost or closed marker from an earlier search is
        // carried over.
        for (int i = 0; i < 540; i++)
        {
            parents[i] = -1;
            openPrev[i] = -1;
            openNext[i] = -1;
            gCost[i] = 0;
            hCost[i] = 0;
            path[i] = 0;
        }
        openHead = -1;

        // For example, start (3,2) becomes cell 2*27+3 = 57.
        int curNode = startY * mapW + startX;
        int prevDir = startDirection;

        while (curNode != -1)
        {
            // The start cell is never linked, so this call leaves the list unchanged on the first
            // round.
            removeOpen(curNode);
            // Reads g before the closed marker overwrites it.
            int curG = gCost[curNode];
            // -1 marks the node as closed
            gCost[curNode] = -1;
            hCost[curNode] = -1;

            int curX = curNode % mapW;
            int curY = curNode / mapW;

            // Breaking here leaves curNode on the goal for the backtrack below; if the goal is off
            // the grid it is never reached.
            if (curX == goalX && curY == goalY)
            {
                break;
            }

            for (int dir = 0; dir < directionCount; dir++)
            {
                int dx = neighborOffsets[dir * 2];
                int dy = neighborOffsets[dir * 2 + 1];
                int moveCost = (dx != 0 && dy != 0) ? diagonalCost : straightCost;

                int newX = curX + dx;
                int newY = curY + dy;

                if (newX < 0 || newX >= mapW || newY < 0 || newY >= mapH)
                    continue;

                // a diagonal step may not cut past a blocked side cell
                if (dir >= 4)
                {
                    boolean cornerBlocked = false;

                    if (dir == 4)
                    {
                        // A step of (-1,-1) is refused if the left or upper neighbour is blocked;
                        // newX and newY being in range keeps these side indices on the grid.
                        if ((blocked[curY * width + (curX - 1)] & blockMask) != 0 ||
                            (blocked[(curY - 1) * width + curX] & blockMask) != 0)
                            cornerBlocked = true;
                    }
                    else if (dir == 5)
                    {
                        if ((blocked[curY * width + (curX + 1)] & blockMask) != 0 ||
                            (blocked[(curY - 1) * width + curX] & blockMask) != 0)
                            cornerBlocked = true;
                    }
                    else if (dir == 6)
                    {
                        if ((blocked[curY * width + (curX - 1)] & blockMask) != 0 ||
                            (blocked[(curY + 1) * width + curX] & blockMask) != 0)
                            cornerBlocked = true;
                    }
                    else if (dir == 7)
                    {
                        if ((blocked[curY * width + (curX + 1)] & blockMask) != 0 ||
                            (blocked[(curY + 1) * width + curX] & blockMask) != 0)
                            cornerBlocked = true;
                    }

                    if (cornerBlocked) continue;
                }

                int nextNode = newY * mapW + newX;

                if ((blocked[newY * this.width + newX] & this.blockMask) != 0)
                    continue;

                if (gCost[nextNode] == -1)
                    continue;

                // For example, with a turn cost of 5, a straight step of 10 after facing another
                // way adds 15 to g.
                int penalty = (prevDir == dir) ? 0 : turnPenalty;
                int newG = curG + moveCost + penalty;

                int distX = Math.abs(newX - goalX);
                int distY = Math.abs(newY - goalY);
                // Octile distance: for offsets of 5 and 2 with straight 10 and diagonal 14, h =
                // 14*2 + 10*3 = 58.
                int newH = (distX > distY) ?
                    diagonalCost * distY + straightCost * (distX - distY) :
                    diagonalCost * distX + straightCost * (distY - distX);

                // Matches a cell that is neither open nor closed.
                if (openPrev[nextNode] == -1 && openNext[nextNode] == -1 && openHead != nextNode)
                {
                    parents[nextNode] = (short)curNode;
                    gCost[nextNode] = (short)newG;
                    hCost[nextNode] = (short)newH;
                    insertOpen(nextNode);
                }
                else if (gCost[nextNode] > newG)
                {
                    // Only g changes, because h depends on the cell alone; the cell is reinserted
                    // to restore the sort order.
                    parents[nextNode] = (short)curNode;
                    gCost[nextNode] = (short)newG;
                    removeOpen(nextNode);
                    insertOpen(nextNode);
                }
            }

            // The head has the lowest g + h and becomes the next cell to close.
            curNode = openHead;
            if (curNode != -1)
            {
                int parentNode = parents[curNode];
                // The direction is taken from the step from the parent, as neighborOffsets numbers
                // them.
                if (curNode % mapW != parentNode % mapW && curNode / mapW != parentNode / mapW)
                {
                    // A parent step of (+1,-1) gives 4+1+0 = 5, which matches neighborOffsets.
                    prevDir = 4 + ((curNode % mapW > parentNode % mapW) ? 1 : 0) + ((curNode / mapW > parentNode / mapW) ? 2 : 0);
                }
                else if (curNode % mapW != parentNode % mapW)
                {
                    prevDir = (curNode % mapW > parentNode % mapW) ? 3 : 2;
                }
                else if (curNode / mapW != parentNode / mapW)
                {
                    prevDir = (curNode / mapW > parentNode / mapW) ? 1 : 0;
                }
                else
                {
                    prevDir = 0;
                }
            }
        }

        // The open list ran empty before the goal was closed.
        if (curNode == -1)
        {
            pathLength = -1;
            return;
        }

        // Follows the parents from the goal until the start, whose parent is -1.
        pathLength = 0;
        while (curNode != -1)
        {
            path[pathLength++] = (short)curNode;
            curNode = parents[curNode];
        }
        // For a start next to the goal, two entries are stored and pathLength ends at 1.
        pathLength--;
    }

    public final int getPathLength()
    {
        // Returns 0 when no route was found, and 1 when the start is the goal.
        return pathLength + 1;
    }

    public final int getPathX(int index)
    {
        // Index 0 is the goal, and the last valid index is getPathLength() - 1.
        return path[index] % width;
    }

    public final int getPathY(int index)
    {
        return path[index] / width;
    }

    // keeps the open list sorted by g + h
    private void insertOpen(int node)
    {
        if (openHead == -1)
        {
            openHead = node;
            return;
        }

        int totalF = gCost[node] + hCost[node];

        for (int cur = openHead; cur != -1; cur = openNext[cur])
        {
            int curF = gCost[cur] + hCost[cur];

            // The strict comparison places a new cell after existing cells of equal f.
            if (totalF < curF)
            {
                if (openPrev[cur] == -1)
                {
                    openHead = node;
                }
                else
                {
                    openNext[openPrev[cur]] = (short)node;
                }
                openPrev[node] = openPrev[cur];
                openNext[node] = (short)cur;
                openPrev[cur] = (short)node;
                return;
            }
            else if (openNext[cur] == -1)
            {
                openNext[cur] = (short)node;
                openPrev[node] = (short)cur;
                return;
            }
        }
    }

    /**
     * Changes nothing for a cell that is not linked and is not the head.
     */
    private void removeOpen(int node)
    {
        if (openNext[node] != -1)
        {
            openPrev[openNext[node]] = openPrev[node];
        }

        if (openHead == node)
        {
            openHead = openNext[node];
        }
        else if (openPrev[node] != -1)
        {
            openNext[openPrev[node]] = openNext[node];
        }

        openPrev[node] = -1;
        openNext[node] = -1;
    }
}
