package state;

/** A contract shared by the app's collection types. */
public interface CollectionMarker {
}
