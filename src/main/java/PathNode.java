/**
 * One cell of the move-range search: its tile and the move points left there.
 */
final class PathNode {
    int x;
    int y;
    /**
     * Move points still left on reaching this cell.
     */
    int moves;

    PathNode(int x, int y, int moves) {
        this.x = x;
        this.y = y;
        this.moves = moves;
    }
}
