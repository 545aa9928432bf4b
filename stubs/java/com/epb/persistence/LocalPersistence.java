/*
 * Stand-in for LocalPersistence of the scale maker's persistence library, which can't be had:
 * runs the SQL on an embedded H2 database and makes one entity per row.
 */
package com.epb.persistence;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

public class LocalPersistence {

	/**
	 * System property with the JDBC URL. By default a file database in the working directory,
	 * which gets the schema on connect.
	 */
	public static final String URL_PROPERTY = "epb.db.url";
	private static final String DEFAULT_URL = "jdbc:h2:./epb;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

	/**
	 * Each column fills the field of the same name (CAT7_ID -> cat7Id), if the class has one; a
	 * CHAR(1) value fills a Character field.
	 */
	public static List<Object> getResultList(Class<?> entityClass, String sql, Object... params) {
		List<Object> list = new ArrayList<Object>();
		try (Connection connection = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL));
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			ResultSet resultSet = statement.executeQuery();
			ResultSetMetaData metaData = resultSet.getMetaData();
			while (resultSet.next()) {
				Object entity = entityClass.getDeclaredConstructor().newInstance();
				for (int column = 1; column <= metaData.getColumnCount(); column++) {
					Field field;
					try {
						field = entityClass.getDeclaredField(toFieldName(metaData.getColumnLabel(column)));
					} catch (NoSuchFieldException e) {
						continue;
					}
					field.setAccessible(true);
					if (field.getType() == Character.class) {
						String text = resultSet.getString(column);
						field.set(entity, text == null || text.isEmpty() ? null : text.charAt(0));
					} else {
						field.set(entity, resultSet.getObject(column, field.getType()));
					}
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new IllegalStateException("query failed: " + sql, e);
		}
		return list;
	}

	private static String toFieldName(String column) {
		StringBuilder name = new StringBuilder();
		for (String part : column.toLowerCase().split("_")) {
			name.append(name.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
		}
		return name.toString();
	}
}
