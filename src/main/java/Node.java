/**
 * Map record that links an id, a MapLoader that starts null, and bounds, size and depth fields to
 * the ArmyScreen that made it.
 */
public final class Node {
    public short mapId;
    public MapLoader mapLoader;
    int startX;
    int startY;
    int endX;
    int endY;
    int width;
    int height;
    int depth;
    final ArmyScreen owner;
    
    public Node(ArmyScreen owner) {
        this.owner = owner;
        this.mapLoader = null;
    }
}
