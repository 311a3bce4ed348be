// Stand-in for ActiveAndroid's @Column: a Model field stored in a column of its table.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    /** An index on this column alone. */
    boolean index() default false;

    /** This column alone is UNIQUE ON CONFLICT FAIL. */
    boolean unique() default false;

    /** Columns naming the same group are UNIQUE together (ON CONFLICT FAIL). */
    String[] uniqueGroups() default {};
}
