package wan.util.showtime;

// Marker interface for adapters whose item order is kept in preferences.
public interface OrderedItemsMarker {
}
