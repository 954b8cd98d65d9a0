package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes every schema and object operation for the six StateManager entry model classes to the
 * static methods of the matching generated proxy. Each method compares the class against the six
 * in turn. Any other class ends in the exception from getMissingProxyClassException. Adding a
 * model therefore means adding a branch to every method here, plus entries in MODEL_CLASSES and
 * the schema map.
 */
@io.realm.annotations.RealmModule
class StateManagerModuleMediator extends RealmProxyMediator {

    /**
     * Fixed set of model classes this module serves. It is wrapped unmodifiable before it is
     * published, so getModelClasses can hand out this one instance and callers cannot add or
     * remove classes through it.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The set is built in a local first, so the field is only ever assigned the finished
        // read-only view.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>();
        modelClasses.add(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class);
        modelClasses.add(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class);
        modelClasses.add(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class);
        modelClasses.add(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class);
        modelClasses.add(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class);
        modelClasses.add(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new map is built on every call, with one entry per model class. The initial capacity
        // of 6 matches the six puts. Keep the keys in step with MODEL_CLASSES, or a class known to
        // the module would have no expected schema.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(6);
        infoMap.put(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class, io.realm.StateManagerDoubleEntryRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class, io.realm.StateManagerIntEntryRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class, io.realm.StateManagerLongEntryRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class, io.realm.StateManagerStringEntryRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class, io.realm.StateManagerFloatEntryRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class, io.realm.StateManagerBoolEntryRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    @Override
    public ColumnInfo validateTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm, boolean isMigration) {
        // The base-class check runs before any branch, so a class it rejects never reaches the
        // proxy lookup. isMigration is passed through to the proxy unchanged.
        checkClass(clazz);

        if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
            return io.realm.StateManagerDoubleEntryRealmProxy.validateTable(sharedRealm, isMigration);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
            return io.realm.StateManagerIntEntryRealmProxy.validateTable(sharedRealm, isMigration);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
            return io.realm.StateManagerLongEntryRealmProxy.validateTable(sharedRealm, isMigration);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
            return io.realm.StateManagerStringEntryRealmProxy.validateTable(sharedRealm, isMigration);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
            return io.realm.StateManagerFloatEntryRealmProxy.validateTable(sharedRealm, isMigration);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
            return io.realm.StateManagerBoolEntryRealmProxy.validateTable(sharedRealm, isMigration);
        } else {
            // getMissingProxyClassException only builds the exception; it is thrown here. This is
            // reached for any class not among the six.
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        // Same shape as validateTable: check first, then one branch per model class, then throw
        // for anything else.
        checkClass(clazz);

        if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
            return io.realm.StateManagerDoubleEntryRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
            return io.realm.StateManagerIntEntryRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
            return io.realm.StateManagerLongEntryRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
            return io.realm.StateManagerStringEntryRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
            return io.realm.StateManagerFloatEntryRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
            return io.realm.StateManagerBoolEntryRealmProxy.getFieldNames();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
            return io.realm.StateManagerDoubleEntryRealmProxy.getTableName();
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
            return io.realm.StateManagerIntEntryRealmProxy.getTableName();
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
            return io.realm.StateManagerLongEntryRealmProxy.getTableName();
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
            return io.realm.StateManagerStringEntryRealmProxy.getTableName();
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
            return io.realm.StateManagerFloatEntryRealmProxy.getTableName();
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
            return io.realm.StateManagerBoolEntryRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates an unpopulated proxy bound to an existing row. The proxy constructors take no
     * arguments, so the realm, row, column info, default-value flag and excluded fields reach them
     * only through the object context.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // One context per thread. Creating instances on different threads does not share these
        // settings.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The context is filled before checkClass and before construction. baseRealm is typed
            // Object and must be a BaseRealm; otherwise the cast throws ClassCastException before
            // anything is set.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
                return clazz.cast(new io.realm.StateManagerDoubleEntryRealmProxy());
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
                return clazz.cast(new io.realm.StateManagerIntEntryRealmProxy());
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
                return clazz.cast(new io.realm.StateManagerLongEntryRealmProxy());
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
                return clazz.cast(new io.realm.StateManagerStringEntryRealmProxy());
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
                return clazz.cast(new io.realm.StateManagerFloatEntryRealmProxy());
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
                return clazz.cast(new io.realm.StateManagerBoolEntryRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Cleared on every path, including when checkClass or a constructor throws. The row
            // and column info of this call never carry over to the next instance created on this
            // thread.
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * No checkClass runs here. An unsupported class is rejected only at the final else. The update
     * flag and the cache are passed through unchanged, so every proxy call made for one copy works
     * against the same map.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
            return clazz.cast(io.realm.StateManagerDoubleEntryRealmProxy.copyOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry) obj, update, cache));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
            return clazz.cast(io.realm.StateManagerIntEntryRealmProxy.copyOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry) obj, update, cache));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
            return clazz.cast(io.realm.StateManagerLongEntryRealmProxy.copyOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry) obj, update, cache));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
            return clazz.cast(io.realm.StateManagerStringEntryRealmProxy.copyOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry) obj, update, cache));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
            return clazz.cast(io.realm.StateManagerFloatEntryRealmProxy.copyOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry) obj, update, cache));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
            return clazz.cast(io.realm.StateManagerBoolEntryRealmProxy.copyOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry) obj, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Single-object insert. As in copyOrUpdate, the class is taken from the object itself and no
     * checkClass runs. The caller's cache goes to the proxy unchanged.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
            io.realm.StateManagerDoubleEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry) object, cache);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
            io.realm.StateManagerIntEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry) object, cache);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
            io.realm.StateManagerLongEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry) object, cache);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
            io.realm.StateManagerStringEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry) object, cache);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
            io.realm.StateManagerFloatEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry) object, cache);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
            io.realm.StateManagerBoolEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Batch insert. An empty collection inserts nothing and returns without error. The cache is
     * presized to the collection size and shared by every insert in the batch.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // A null first element fails with NullPointerException at getClass, before anything is
        // inserted.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());
            // For performance the type throughout the batch operation is assumed to be the same
            if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
                io.realm.StateManagerDoubleEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry) object, cache);
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
                io.realm.StateManagerIntEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry) object, cache);
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
                io.realm.StateManagerLongEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry) object, cache);
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
                io.realm.StateManagerStringEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry) object, cache);
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
                io.realm.StateManagerFloatEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry) object, cache);
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
                io.realm.StateManagerBoolEntryRealmProxy.insert(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry) object, cache);
            } else {
                // An unsupported first element throws here, before anything has been written.
                throw getMissingProxyClassException(clazz);
            }
            // The iterator is already past the first element, which was inserted above on its own,
            // so the proxy's iterator overload receives only the rest. Every remaining element
            // goes to the proxy chosen by the first element's class. A one-element collection
            // never enters this block.
            if (iterator.hasNext()) {
                if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
                io.realm.StateManagerDoubleEntryRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
                io.realm.StateManagerIntEntryRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
                io.realm.StateManagerLongEntryRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
                io.realm.StateManagerStringEntryRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
                io.realm.StateManagerFloatEntryRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
                io.realm.StateManagerBoolEntryRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Same routing as the single insert, but through each proxy's insertOrUpdate. No checkClass
     * runs, and the cache is passed through unchanged.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
            io.realm.StateManagerDoubleEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry) obj, cache);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
            io.realm.StateManagerIntEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry) obj, cache);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
            io.realm.StateManagerLongEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry) obj, cache);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
            io.realm.StateManagerStringEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry) obj, cache);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
            io.realm.StateManagerFloatEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry) obj, cache);
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
            io.realm.StateManagerBoolEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Batch form of insertOrUpdate, with the same rules as the batch insert. Nothing happens for
     * an empty collection, and a null first element throws. The first element's class picks the
     * proxy for all elements, and one cache presized to the collection size is shared throughout.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());
            // For performance the type throughout the batch operation is assumed to be the same
            if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
                io.realm.StateManagerDoubleEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry) object, cache);
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
                io.realm.StateManagerIntEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry) object, cache);
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
                io.realm.StateManagerLongEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry) object, cache);
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
                io.realm.StateManagerStringEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry) object, cache);
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
                io.realm.StateManagerFloatEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry) object, cache);
            } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
                io.realm.StateManagerBoolEntryRealmProxy.insertOrUpdate(realm, (com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Runs only when at least one element follows the first. The iterator overload then
            // consumes the rest with the same cache.
            if (iterator.hasNext()) {
                if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
                io.realm.StateManagerDoubleEntryRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
                io.realm.StateManagerIntEntryRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
                io.realm.StateManagerLongEntryRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
                io.realm.StateManagerStringEntryRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
                io.realm.StateManagerFloatEntryRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
                io.realm.StateManagerBoolEntryRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Here the class comes from the caller rather than from an object, so checkClass validates it
     * before dispatch. update is handed to the proxy unchanged. JSONException from the proxy
     * propagates to the caller.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        checkClass(clazz);

        if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
            return clazz.cast(io.realm.StateManagerDoubleEntryRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
            return clazz.cast(io.realm.StateManagerIntEntryRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
            return clazz.cast(io.realm.StateManagerLongEntryRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
            return clazz.cast(io.realm.StateManagerStringEntryRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
            return clazz.cast(io.realm.StateManagerFloatEntryRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
            return clazz.cast(io.realm.StateManagerBoolEntryRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Stream variant of the JSON path, with no update flag. checkClass validates the caller's
     * class first. IOException from reading the stream propagates to the caller.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
            return clazz.cast(io.realm.StateManagerDoubleEntryRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
            return clazz.cast(io.realm.StateManagerIntEntryRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
            return clazz.cast(io.realm.StateManagerLongEntryRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
            return clazz.cast(io.realm.StateManagerStringEntryRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
            return clazz.cast(io.realm.StateManagerFloatEntryRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
            return clazz.cast(io.realm.StateManagerBoolEntryRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The class comes from the superclass without the RealmObjectProxy test used elsewhere, so
     * realmObject must be a proxy instance. For a plain model object the superclass is none of the
     * six, and the final else throws.
     */
    @Override
    public  <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry.class)) {
            // 0 is the depth of this object; maxDepth is the limit handed through. The same cache
            // is shared across the whole copy.
            return clazz.cast(io.realm.StateManagerDoubleEntryRealmProxy.createDetachedCopy((com.lw.pls.smartphonelocator.persistence.master.StateManagerDoubleEntry) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry.class)) {
            return clazz.cast(io.realm.StateManagerIntEntryRealmProxy.createDetachedCopy((com.lw.pls.smartphonelocator.persistence.master.StateManagerIntEntry) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry.class)) {
            return clazz.cast(io.realm.StateManagerLongEntryRealmProxy.createDetachedCopy((com.lw.pls.smartphonelocator.persistence.master.StateManagerLongEntry) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry.class)) {
            return clazz.cast(io.realm.StateManagerStringEntryRealmProxy.createDetachedCopy((com.lw.pls.smartphonelocator.persistence.master.StateManagerStringEntry) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry.class)) {
            return clazz.cast(io.realm.StateManagerFloatEntryRealmProxy.createDetachedCopy((com.lw.pls.smartphonelocator.persistence.master.StateManagerFloatEntry) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry.class)) {
            return clazz.cast(io.realm.StateManagerBoolEntryRealmProxy.createDetachedCopy((com.lw.pls.smartphonelocator.persistence.master.StateManagerBoolEntry) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean transformerApplied() {
        return true;
    }
}
