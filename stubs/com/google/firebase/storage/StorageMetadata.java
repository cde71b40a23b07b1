// Stand-in for Firebase Storage's StorageMetadata.
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference ref;
    private final long size;

    StorageMetadata(StorageReference ref, long size) {
        this.ref = ref;
        this.size = size;
    }

    public String getPath() { return ref.getPath(); }
    public String getName() { return ref.getName(); }
    public long getSizeBytes() { return size; }
    public StorageReference getReference() { return ref; }
}
