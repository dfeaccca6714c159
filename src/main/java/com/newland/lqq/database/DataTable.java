/*
 * A runtime-visible class annotation giving DaoUtil the table name for the class's rows.
 */
package com.newland.lqq.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * 标记一个类对应的数据表
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataTable {
	String tablename();
}
