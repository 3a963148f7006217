// Stand-in for the afinal library's FinalDb: an object store on the app's own SQLite database.
package net.tsz.afinal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.sqlite.SqlInfo;
import net.tsz.afinal.db.table.KeyValue;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * Only save, saveBindId, update, deleteByWhere and findAllByWhere are here; afinal's FinalDb also
 * has findAll, findById, deleteById and more.
 */
public class FinalDb {

	public interface DbUpdateListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	/** One store per database file: the first creator's version and listener apply. */
	private static final HashMap<String, FinalDb> dbs = new HashMap<String, FinalDb>();

	private final SQLiteDatabase db;
	private final boolean debug;
	private final Set<Class<?>> checkedTables = new HashSet<Class<?>>();

	private FinalDb(Context context, String dbName, boolean debug, int version, final DbUpdateListener listener) {
		this.debug = debug;
		db = new SQLiteOpenHelper(context, dbName, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// With no listener an upgrade keeps every table as it is; afinal's FinalDb drops
				// all tables instead.
				if (listener != null) {
					listener.onUpgrade(db, oldVersion, newVersion);
				}
			}
		}.getWritableDatabase();
	}

	public static FinalDb create(Context context) {
		return create(context, "afinal.db", false, 1, null);
	}

	public static synchronized FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion,
			DbUpdateListener dbUpdateListener) {
		String path = context.getDatabasePath(dbName).getPath();
		FinalDb finalDb = dbs.get(path);
		if (finalDb == null || !finalDb.db.isOpen()) {
			finalDb = new FinalDb(context, dbName, isDebug, dbVersion, dbUpdateListener);
			dbs.put(path, finalDb);
		}
		return finalDb;
	}

	public void save(Object entity) {
		insert(entity);
	}

	/** Saves the entity and sets its id field to the new row's id. */
	public boolean saveBindId(Object entity) {
		long rowId = insert(entity);
		Field id = SqlBuilder.getIdField(entity.getClass());
		if (rowId == -1) {
			return false;
		}
		if (id != null) {
			try {
				Class<?> t = id.getType();
				id.set(entity, t == long.class || t == Long.class ? (Object) rowId : (Object) (int) rowId);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return true;
	}

	/** Updates the row with the entity's id. */
	public void update(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTable(clazz);
		Field id = SqlBuilder.getIdField(clazz);
		if (id == null) {
			throw new IllegalArgumentException(clazz.getName() + " has no id field");
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(SqlBuilder.getTableName(clazz)).append(" SET ");
		List<Object> args = new ArrayList<Object>();
		for (KeyValue kv : SqlBuilder.getSaveKeyValueListByEntity(entity)) {
			sql.append(args.isEmpty() ? "" : ",").append(kv.getKey()).append("=?");
			args.add(kv.getValue());
		}
		sql.append(" WHERE ").append(id.getName()).append("=?");
		try {
			args.add(id.get(entity));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		debugSql(sql.toString());
		db.execSQL(sql.toString(), args.toArray());
	}

	/** Deletes the rows that match the given where fragment. */
	public void deleteByWhere(Class<?> clazz, String strWhere) {
		checkTable(clazz);
		String sql = SqlBuilder.buildDeleteSql(clazz, strWhere);
		debugSql(sql);
		db.execSQL(sql);
	}

	/** The rows that match the given where fragment; an empty list if none. */
	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		checkTable(clazz);
		String sql = "SELECT * FROM " + SqlBuilder.getTableName(clazz);
		if (strWhere != null && strWhere.trim().length() > 0) {
			sql += " WHERE " + strWhere;
		}
		debugSql(sql);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			List<Field> fields = SqlBuilder.getColumnFields(clazz, true);
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				T entity = constructor.newInstance();
				for (Field f : fields) {
					int i = cursor.getColumnIndex(f.getName());
					if (i >= 0 && !cursor.isNull(i)) {
						f.set(entity, readColumn(cursor, i, f.getType()));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private long insert(Object entity) {
		checkTable(entity.getClass());
		SqlInfo info = SqlBuilder.buildInsertSql(entity);
		debugSql(info.getSql());
		SQLiteStatement statement = db.compileStatement(info.getSql());
		try {
			Object[] args = info.getBindArgsAsArray();
			for (int i = 0; i < args.length; i++) {
				DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
			}
			return statement.executeInsert();
		} finally {
			statement.close();
		}
	}

	/** Creates the class's table when it is first used, and adds the columns that it lacks. */
	private synchronized void checkTable(Class<?> clazz) {
		if (checkedTables.contains(clazz)) {
			return;
		}
		String table = SqlBuilder.getTableName(clazz);
		String create = SqlBuilder.getCreatTableSQL(clazz);
		debugSql(create);
		db.execSQL(create);
		Set<String> columns = new HashSet<String>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			while (cursor.moveToNext()) {
				columns.add(cursor.getString(cursor.getColumnIndex("name")));
			}
		} finally {
			cursor.close();
		}
		// Columns the table lacks are added here; afinal's FinalDb only creates a table that is
		// absent and never alters an existing one.
		for (Field f : SqlBuilder.getColumnFields(clazz, false)) {
			if (!columns.contains(f.getName())) {
				String alter = "ALTER TABLE " + table + " ADD " + f.getName() + " "
						+ SqlBuilder.getColumnType(f.getType());
				debugSql(alter);
				db.execSQL(alter);
			}
		}
		checkedTables.add(clazz);
	}

	private static Object readColumn(Cursor c, int i, Class<?> t) {
		if (t == String.class) {
			return c.getString(i);
		}
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		}
		if (t == long.class || t == Long.class) {
			return c.getLong(i);
		}
		if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		}
		if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		}
		if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		}
		if (t == short.class || t == Short.class) {
			return c.getShort(i);
		}
		if (t == byte.class || t == Byte.class) {
			return (byte) c.getInt(i);
		}
		return new Date(c.getLong(i));
	}

	private void debugSql(String sql) {
		if (debug) {
			Log.d("FinalDb", sql);
		}
	}
}
