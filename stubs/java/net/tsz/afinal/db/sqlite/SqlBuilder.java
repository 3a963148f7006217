// Stand-in for the afinal library's SqlBuilder: builds the SQL of a model class's table.
package net.tsz.afinal.db.sqlite;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.db.table.KeyValue;

/**
 * A model class maps to one table: the name from @Table, else the class name with '.' as '_'; a
 * column per non-static, non-transient field of a plain type; the field "id" (or "_id") is the
 * auto-increment key.
 */
public class SqlBuilder {

	public static String getTableName(Class<?> clazz) {
		Table table = clazz.getAnnotation(Table.class);
		return table != null ? table.name() : clazz.getName().replace('.', '_');
	}

	public static String getIdName(Class<?> clazz) {
		Field id = getIdField(clazz);
		return id != null ? id.getName() : "id";
	}

	public static Field getIdField(Class<?> clazz) {
		// Only a field named id or _id can be the key in this stub. afinal also takes the field
		// marked with its @Id annotation.
		for (Field f : getColumnFields(clazz, true)) {
			if (f.getName().equals("id") || f.getName().equals("_id")) {
				return f;
			}
		}
		return null;
	}

	/** The fields stored as columns, with or without the id field. */
	public static List<Field> getColumnFields(Class<?> clazz, boolean withId) {
		// In this stub, columns come only from field types and modifiers. afinal also reads its
		// @Property, @Transient and relation annotations, and this stub knows none of them.
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || getColumnType(f.getType()) == null) {
					continue;
				}
				if (!withId && (f.getName().equals("id") || f.getName().equals("_id"))) {
					continue;
				}
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	/** The SQLite type of a field type, or null if the type is not stored. */
	public static String getColumnType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class
				|| t == Boolean.class || t == Date.class) {
			return "INTEGER";
		}
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
			return "REAL";
		}
		return null;
	}

	public static String getCreatTableSQL(Class<?> clazz) {
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(clazz))
				.append(" (").append(getIdName(clazz)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : getColumnFields(clazz, false)) {
			sb.append(", ").append(f.getName()).append(' ').append(getColumnType(f.getType()));
		}
		return sb.append(')').toString();
	}

	/** The given where fragment is used as it is. */
	public static String buildDeleteSql(Class<?> clazz, String strWhere) {
		String sql = "DELETE FROM " + getTableName(clazz);
		return strWhere == null || strWhere.trim().length() == 0 ? sql : sql + " WHERE " + strWhere;
	}

	/** Each column but the id, in the order of getSaveKeyValueListByEntity. */
	public static SqlInfo buildInsertSql(Object entity) {
		List<KeyValue> kvs = getSaveKeyValueListByEntity(entity);
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (KeyValue kv : kvs) {
			cols.append(cols.length() > 0 ? "," : "").append(kv.getKey());
			marks.append(marks.length() > 0 ? ",?" : "?");
		}
		SqlInfo info = new SqlInfo("INSERT INTO " + getTableName(entity.getClass()) + " (" + cols + ") VALUES ("
				+ marks + ")");
		for (KeyValue kv : kvs) {
			info.addValue(kv.getValue());
		}
		return info;
	}

	public static List<KeyValue> getSaveKeyValueListByEntity(Object entity) {
		List<KeyValue> kvs = new ArrayList<KeyValue>();
		for (Field f : getColumnFields(entity.getClass(), false)) {
			try {
				kvs.add(new KeyValue(f.getName(), toColumnValue(f.get(entity))));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return kvs;
	}

	/** A field value as SQLite stores it: dates as milliseconds, booleans as 1/0. */
	public static Object toColumnValue(Object value) {
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		return value;
	}
}
