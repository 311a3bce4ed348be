// Stand-in for ActiveAndroid's @Table: the table a Model subclass is stored in.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();

    /** Name of the INTEGER PRIMARY KEY AUTOINCREMENT column that Model.getId() reads. */
    String id() default "Id";
}
