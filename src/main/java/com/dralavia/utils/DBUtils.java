/*
 * Stores entity objects in the app's SQLite database evcg_db, with one table per class named by
 * its simple name and one text column for each non-static String field the class declares. Both
 * public methods find those fields by reflection and create the table if it is missing. One then
 * replaces all rows in a single transaction, and the other reads every row back into new
 * instances. Each closes the database when done.
 */
package com.dralavia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 把实体类保存在应用的数据库中：表名为类名，每个字符串字段一列
 */
public class DBUtils<T> {
	private static final String DB_NAME = "evcg_db";

	/**
	 * 清空实体类的表后保存列表
	 */
	public void saveListDataAfterDel(List<T> list, Context context) {
		if (list == null || list.isEmpty()) {
			return;
		}
		// Columns come from the first element's class and are used for every element.
		Class<?> clazz = list.get(0).getClass();
		List<Field> fields = fields(clazz);
		SQLiteDatabase db = open(clazz, fields, context);
		try {
			db.beginTransaction();
			// Deleting inside the transaction means that a failure before setTransactionSuccessful
			// also undoes the delete.
			db.delete(clazz.getSimpleName(), null, null);
			for (T item : list) {
				ContentValues values = new ContentValues();
				for (Field field : fields) {
					values.put(field.getName(), (String) field.get(item));
				}
				db.insert(clazz.getSimpleName(), null, values);
			}
			db.setTransactionSuccessful();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 读出实体类的表中的全部数据
	 */
	@SuppressWarnings("unchecked")
	public List<T> findAllData(T entity, Context context) {
		Class<?> clazz = entity.getClass();
		List<Field> fields = fields(clazz);
		List<T> list = new ArrayList<T>();
		SQLiteDatabase db = open(clazz, fields, context);
		Cursor cursor = db.query(clazz.getSimpleName(), null, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				// Needs an accessible no-argument constructor; any exception ends the loop, and
				// the rows read so far are returned.
				T item = (T) clazz.newInstance();
				for (Field field : fields) {
					field.set(item, cursor.getString(cursor.getColumnIndex(field.getName())));
				}
				list.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			db.close();
		}
		return list;
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static SQLiteDatabase open(Class<?> clazz, List<Field> fields, Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// E.g. fields name and phone give create table if not exists User(name text,phone text);
		// an existing table is left unchanged.
		StringBuffer sql = new StringBuffer("create table if not exists " + clazz.getSimpleName() + "(");
		for (int i = 0; i < fields.size(); i++) {
			sql.append(i == 0 ? "" : ",").append(fields.get(i).getName()).append(" text");
		}
		db.execSQL(sql.append(")").toString());
		return db;
	}
}
