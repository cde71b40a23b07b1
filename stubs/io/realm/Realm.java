// Stand-in for Realm Java's io.realm.Realm: a handle on an in-process store per Realm file (RealmStore),
// written to a file by writeCopyTo and read back when a configuration names such a file.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    private static Context context;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, RealmStore> stores = new HashMap<>();

    final RealmStore store;
    private final RealmConfiguration configuration;
    private boolean closed;

    private Realm(RealmStore store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static synchronized void init(Context c) {
        context = c.getApplicationContext();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static Context getApplicationContext() {
        return context;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(defaultConfiguration);
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        RealmStore store = stores.get(configuration.getPath());
        if (store == null) {
            store = new RealmStore(configuration);
            stores.put(configuration.getPath(), store);
        }
        store.open++;
        return new Realm(store, configuration);
    }

    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        RealmStore store = stores.get(configuration.getPath());
        if (store != null && store.open > 0) throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm.");
        stores.remove(configuration.getPath());
        return new File(configuration.getPath()).delete();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Only closing is checked here; Realm also throws IllegalStateException when an instance is
     * used from a thread other than the one that opened it.
     */
    private void check() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public void beginTransaction() {
        check();
        store.begin();
    }

    public void commitTransaction() {
        check();
        store.commit();
    }

    public void cancelTransaction() {
        check();
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.lock.isHeldByCurrentThread();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        executeTransactionAsync(transaction, null, onError);
    }

    /** Runs on the main looper after the caller's turn, then calls back there. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        check();
        post(() -> {
            Realm bgRealm = getInstance(configuration);
            try {
                bgRealm.executeTransaction(transaction);
            } catch (RuntimeException e) {
                if (onError == null) throw e;
                onError.onError(e);
                return;
            } finally {
                bgRealm.close();
            }
            if (onSuccess != null) onSuccess.onSuccess();
        });
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        check();
        store.checkWrite();
        return store.put(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        check();
        store.checkWrite();
        return store.put(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add(copyToRealmOrUpdate(o));
        return out;
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        if (RealmStore.primaryKey(clazz) != null) throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        return copyToRealm(RealmStore.newInstance(clazz));
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = RealmStore.newInstance(clazz);
        RealmStore.set(RealmStore.primaryKey(clazz), object, primaryKeyValue);
        return copyToRealm(object);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        check();
        return new RealmQuery<>(this, clazz, null);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        check();
        store.checkWrite();
        store.delete(store.all(clazz));
    }

    public void deleteAll() {
        check();
        store.checkWrite();
        store.delete(store.all(null));
    }

    public void writeCopyTo(File destination) {
        check();
        if (destination.exists()) throw new IllegalArgumentException("The destination file already exists: " + destination);
        try {
            store.write(destination);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (closed) return;
        if (isInTransaction()) cancelTransaction();
        closed = true;
        synchronized (Realm.class) {
            store.open--;
        }
    }
}
