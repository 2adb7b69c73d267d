/*
 * Contract for moving one list item from one position to another.
 */
package wan.util.showtime;

public interface ItemMoveListener {
    void moveItem(int oldPosition, int newPosition);
}
