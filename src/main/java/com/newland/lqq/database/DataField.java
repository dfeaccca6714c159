/*
 * A runtime-visible field annotation that DaoUtil reads to map a field to a column. fname names
 * the column, javatype picks how the value is stored and read back, and other keeps the field out
 * of the table.
 */
package com.newland.lqq.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * 标记一个字段对应的数据列
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DataField {
	/** 列名 **/
	String fname();

	/** 字段的java类型 **/
	DataType javatype();

	/** 列的sql类型, 主键和BOOLEAN字段不用 **/
	String sqltype() default "";

	/** 整型自增主键 **/
	boolean primarykey() default false;

	/** 不存入数据库的字段 **/
	boolean other() default false;

	enum DataType {
		INT, DOUBLE, STRING, BOOLEAN
	}
}
