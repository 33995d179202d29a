/*
 * Defines and opens a SQLite database of five tables (map layers, users, workflows, workflow
 * transitions and workflow states) and hands out one data-access object per table.
 * createOpenHelper wraps the table-creation, drop, open and schema-check steps in a RoomOpenHelper
 * and passes it to the configured helper factory, which calls those steps when the file is first
 * created, upgraded or opened. createInvalidationTracker lists the same five tables so that
 * changes to them can be observed, and clearAllTables empties them in one transaction. Each DAO
 * getter builds its object lazily, once per database instance, sharing this instance with every
 * DAO.
 */
package com.elvotia.core.data.dao.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.elvotia.core.data.dao.MapLayerItemDao;
import com.elvotia.core.data.dao.MapLayerItemDao_Impl;
import com.elvotia.core.data.dao.UserDao;
import com.elvotia.core.data.dao.UserDao_Impl;
import com.elvotia.core.data.dao.WorkflowDao;
import com.elvotia.core.data.dao.WorkflowDao_Impl;
import com.elvotia.core.data.dao.WorkflowPropertiesDao;
import com.elvotia.core.data.dao.WorkflowPropertiesDao_Impl;
import com.elvotia.core.data.dao.WorkflowStateDao;
import com.elvotia.core.data.dao.WorkflowStateDao_Impl;
import com.elvotia.core.data.dao.WorkflowTransitionDao;
import com.elvotia.core.data.dao.WorkflowTransitionDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class SessionRoomDatabase_Impl extends SessionRoomDatabase {
  /**
   * Volatile so that a DAO built inside a synchronized block in one thread is fully visible to the
   * unsynchronized first check in another thread; the five fields below follow the same rule.
   */
  private volatile MapLayerItemDao _mapLayerItemDao;

  private volatile UserDao _userDao;

  private volatile WorkflowDao _workflowDao;

  private volatile WorkflowPropertiesDao _workflowPropertiesDao;

  private volatile WorkflowStateDao _workflowStateDao;

  private volatile WorkflowTransitionDao _workflowTransitionDao;

  /**
   * The returned helper does not open the file here; the delegate methods below run later, when
   * the database is first opened.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 3 passed to the Delegate is the schema version given to RoomOpenHelper. The first string
    // after the delegate is the same value that createAllTables writes into room_master_table.
    // RoomOpenHelper checks the stored value against these strings when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Nullable columns here (filepath, errorCode, transparentHex, baseHex) must stay nullable
        // in validateMigration below, or an upgraded database will fail the check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `map_layers` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `fileUuid` TEXT NOT NULL, `type` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastUpdate` INTEGER NOT NULL, `filepath` TEXT, `active` INTEGER NOT NULL, `errorCode` TEXT, `visible` INTEGER NOT NULL, `transparentHex` TEXT, `baseHex` TEXT, `showFeatureOnClick` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`color` INTEGER NOT NULL, `id` INTEGER NOT NULL, `email` TEXT NOT NULL, `groups` TEXT NOT NULL, `active` INTEGER NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `locale` TEXT, `pin` TEXT, `phone` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `workflow` (`id` TEXT NOT NULL, `startState` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `workflow_transition` (`id` TEXT NOT NULL, `workflowId` TEXT NOT NULL, `from` TEXT NOT NULL, `to` TEXT NOT NULL, `label` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `workflow_state` (`id` TEXT NOT NULL, `workflowId` TEXT NOT NULL, `name` TEXT NOT NULL, `color` TEXT, `end` INTEGER, PRIMARY KEY(`id`))");
        // room_master_table is not an entity table, so it is neither dropped by dropAllTables nor
        // cleared by clearAllTables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row, so running createAllTables again
        // overwrites the stored string instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"2b9e3595f2c930db291bc2e85d95f76f\")");
      }

      // Drops only the five entity tables; room_master_table survives, and a later createAllTables
      // rewrites its row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `map_layers`");
        _db.execSQL("DROP TABLE IF EXISTS `users`");
        _db.execSQL("DROP TABLE IF EXISTS `workflow`");
        _db.execSQL("DROP TABLE IF EXISTS `workflow_transition`");
        _db.execSQL("DROP TABLE IF EXISTS `workflow_state`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the loop is skipped; otherwise
        // callbacks run in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the invalidation tracker and the callbacks run, so both can
        // already use the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // After an upgrade, builds the expected layout of each table, reads the real one with
      // TableInfo.read and throws at the first table that differs. The check covers column names,
      // types, nullability, primary-key position, foreign keys and indices.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsMap = new HashMap<String, TableInfo.Column>(13);
        // The last argument is the column's position in the primary key: 1 marks id as the only
        // key column, and 0 means the column is not part of the key.
        _columnsMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMap.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsMap.put("fileUuid", new TableInfo.Column("fileUuid", "TEXT", true, 0));
        _columnsMap.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsMap.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0));
        _columnsMap.put("lastUpdate", new TableInfo.Column("lastUpdate", "INTEGER", true, 0));
        _columnsMap.put("filepath", new TableInfo.Column("filepath", "TEXT", false, 0));
        _columnsMap.put("active", new TableInfo.Column("active", "INTEGER", true, 0));
        _columnsMap.put("errorCode", new TableInfo.Column("errorCode", "TEXT", false, 0));
        _columnsMap.put("visible", new TableInfo.Column("visible", "INTEGER", true, 0));
        _columnsMap.put("transparentHex", new TableInfo.Column("transparentHex", "TEXT", false, 0));
        _columnsMap.put("baseHex", new TableInfo.Column("baseHex", "TEXT", false, 0));
        _columnsMap.put("showFeatureOnClick", new TableInfo.Column("showFeatureOnClick", "INTEGER", true, 0));
        // Empty sets mean the upgraded table must also have no foreign keys and no indices; a
        // migration that adds an index fails this check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMap = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMap = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMapLayers = new TableInfo("map_layers", _columnsMap, _foreignKeysMap, _indicesMap);
        final TableInfo _existingMapLayers = TableInfo.read(_db, "map_layers");
        // For example, if a migration leaves filepath declared NOT NULL, its notNull flag differs,
        // equals fails, and the message prints both layouts for comparison.
        if (! _infoMapLayers.equals(_existingMapLayers)) {
          throw new IllegalStateException("Migration didn't properly handle map_layers(com.elvotia.core.data.model.MapLayerItem).\n"
                  + " Expected:\n" + _infoMapLayers + "\n"
                  + " Found:\n" + _existingMapLayers);
        }
        // Same check for users; id is again the single key column, while locale, pin and phone are
        // the only nullable columns.
        final HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(12);
        _columnsUsers.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        _columnsUsers.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUsers.put("email", new TableInfo.Column("email", "TEXT", true, 0));
        _columnsUsers.put("groups", new TableInfo.Column("groups", "TEXT", true, 0));
        _columnsUsers.put("active", new TableInfo.Column("active", "INTEGER", true, 0));
        _columnsUsers.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0));
        _columnsUsers.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0));
        _columnsUsers.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0));
        _columnsUsers.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0));
        _columnsUsers.put("locale", new TableInfo.Column("locale", "TEXT", false, 0));
        _columnsUsers.put("pin", new TableInfo.Column("pin", "TEXT", false, 0));
        _columnsUsers.put("phone", new TableInfo.Column("phone", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsers = new TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
        final TableInfo _existingUsers = TableInfo.read(_db, "users");
        if (! _infoUsers.equals(_existingUsers)) {
          throw new IllegalStateException("Migration didn't properly handle users(com.elvotia.core.data.model.User).\n"
                  + " Expected:\n" + _infoUsers + "\n"
                  + " Found:\n" + _existingUsers);
        }
        // The workflow table has a TEXT primary key, unlike the INTEGER keys of map_layers and
        // users.
        final HashMap<String, TableInfo.Column> _columnsWorkflow = new HashMap<String, TableInfo.Column>(2);
        _columnsWorkflow.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsWorkflow.put("startState", new TableInfo.Column("startState", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkflow = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWorkflow = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWorkflow = new TableInfo("workflow", _columnsWorkflow, _foreignKeysWorkflow, _indicesWorkflow);
        final TableInfo _existingWorkflow = TableInfo.read(_db, "workflow");
        if (! _infoWorkflow.equals(_existingWorkflow)) {
          throw new IllegalStateException("Migration didn't properly handle workflow(com.elvotia.core.data.model.WorkflowProperties).\n"
                  + " Expected:\n" + _infoWorkflow + "\n"
                  + " Found:\n" + _existingWorkflow);
        }
        final HashMap<String, TableInfo.Column> _columnsWorkflowTransition = new HashMap<String, TableInfo.Column>(5);
        _columnsWorkflowTransition.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsWorkflowTransition.put("workflowId", new TableInfo.Column("workflowId", "TEXT", true, 0));
        // from and to are SQL keywords, so the CREATE statement quotes them with backticks;
        // TableInfo compares the bare names read back from the database.
        _columnsWorkflowTransition.put("from", new TableInfo.Column("from", "TEXT", true, 0));
        _columnsWorkflowTransition.put("to", new TableInfo.Column("to", "TEXT", true, 0));
        _columnsWorkflowTransition.put("label", new TableInfo.Column("label", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkflowTransition = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWorkflowTransition = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWorkflowTransition = new TableInfo("workflow_transition", _columnsWorkflowTransition, _foreignKeysWorkflowTransition, _indicesWorkflowTransition);
        final TableInfo _existingWorkflowTransition = TableInfo.read(_db, "workflow_transition");
        if (! _infoWorkflowTransition.equals(_existingWorkflowTransition)) {
          throw new IllegalStateException("Migration didn't properly handle workflow_transition(com.elvotia.core.data.model.WorkflowTransition).\n"
                  + " Expected:\n" + _infoWorkflowTransition + "\n"
                  + " Found:\n" + _existingWorkflowTransition);
        }
        final HashMap<String, TableInfo.Column> _columnsWorkflowState = new HashMap<String, TableInfo.Column>(5);
        _columnsWorkflowState.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsWorkflowState.put("workflowId", new TableInfo.Column("workflowId", "TEXT", true, 0));
        _columnsWorkflowState.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsWorkflowState.put("color", new TableInfo.Column("color", "TEXT", false, 0));
        // end is declared INTEGER without NOT NULL, so it is expected as nullable here, matching
        // the CREATE statement above.
        _columnsWorkflowState.put("end", new TableInfo.Column("end", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkflowState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWorkflowState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWorkflowState = new TableInfo("workflow_state", _columnsWorkflowState, _foreignKeysWorkflowState, _indicesWorkflowState);
        final TableInfo _existingWorkflowState = TableInfo.read(_db, "workflow_state");
        if (! _infoWorkflowState.equals(_existingWorkflowState)) {
          throw new IllegalStateException("Migration didn't properly handle workflow_state(com.elvotia.core.data.model.WorkflowState).\n"
                  + " Expected:\n" + _infoWorkflowState + "\n"
                  + " Found:\n" + _existingWorkflowState);
        }
      }
    }, "2b9e3595f2c930db291bc2e85d95f76f", "672eec1b8acadd0cdcbe0046976a5e9e");
    // The file name comes from the database configuration and is passed through unchanged to the
    // helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration chooses the concrete SQLite helper; this class only
    // supplies the name and the callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the created tables exactly, or changes to an unlisted table are not
    // reported to observers.
    return new InvalidationTracker(this, "map_layers", "users", "workflow", "workflow_transition", "workflow_state");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since deleting every row and vacuuming can take a long
    // time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction, so either every table is emptied or, if one
      // statement throws, none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `map_layers`");
      _db.execSQL("DELETE FROM `users`");
      _db.execSQL("DELETE FROM `workflow`");
      _db.execSQL("DELETE FROM `workflow_transition`");
      _db.execSQL("DELETE FROM `workflow_state`");
      // Reached only when all deletes succeed; without it, endTransaction rolls every delete back.
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally, so the transaction is closed even when a delete throws; the checkpoint
      // and VACUUM below still run in that case.
      super.endTransaction();
      // A full write-ahead-log checkpoint moves pending pages into the main file before VACUUM;
      // the cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call was nested in an
      // outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking: the lock-free read serves later calls, and the second check under the
   * lock stops two threads that both saw null from building two DAOs.
   */
  @Override
  public MapLayerItemDao getMapLayerItemDao() {
    if (_mapLayerItemDao != null) {
      return _mapLayerItemDao;
    } else {
      synchronized(this) {
        if(_mapLayerItemDao == null) {
          _mapLayerItemDao = new MapLayerItemDao_Impl(this);
        }
        return _mapLayerItemDao;
      }
    }
  }

  /**
   * Same lazy pattern as getMapLayerItemDao; at most one UserDao_Impl exists per database
   * instance.
   */
  @Override
  public UserDao getUserDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  /**
   * Same lazy pattern; the WorkflowDao_Impl shares this database instance with the other DAOs.
   */
  @Override
  public WorkflowDao getWorkflowDao() {
    if (_workflowDao != null) {
      return _workflowDao;
    } else {
      synchronized(this) {
        if(_workflowDao == null) {
          _workflowDao = new WorkflowDao_Impl(this);
        }
        return _workflowDao;
      }
    }
  }

  /**
   * Same lazy pattern, building a WorkflowPropertiesDao_Impl on first use.
   */
  @Override
  public WorkflowPropertiesDao getWorkflowPropertiesDao() {
    if (_workflowPropertiesDao != null) {
      return _workflowPropertiesDao;
    } else {
      synchronized(this) {
        if(_workflowPropertiesDao == null) {
          _workflowPropertiesDao = new WorkflowPropertiesDao_Impl(this);
        }
        return _workflowPropertiesDao;
      }
    }
  }

  /**
   * Same lazy pattern, building a WorkflowStateDao_Impl on first use.
   */
  @Override
  public WorkflowStateDao getWorkflowStateDao() {
    if (_workflowStateDao != null) {
      return _workflowStateDao;
    } else {
      synchronized(this) {
        if(_workflowStateDao == null) {
          _workflowStateDao = new WorkflowStateDao_Impl(this);
        }
        return _workflowStateDao;
      }
    }
  }

  /**
   * Same lazy pattern, building a WorkflowTransitionDao_Impl on first use.
   */
  @Override
  public WorkflowTransitionDao getWorkflowTransitionDao() {
    if (_workflowTransitionDao != null) {
      return _workflowTransitionDao;
    } else {
      synchronized(this) {
        if(_workflowTransitionDao == null) {
          _workflowTransitionDao = new WorkflowTransitionDao_Impl(this);
        }
        return _workflowTransitionDao;
      }
    }
  }
}
