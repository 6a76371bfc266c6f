/*
 * Stand-in: Hadoop 1's build-information annotation, which the Hadoop 3 that Parquet needs no
 * longer has. It only lets org/apache/hadoop/package-info.java compile; nothing reads it.
 */
package org.apache.hadoop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Version, revision, builder, date, source URL and source checksum of a build.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface HadoopVersionAnnotation {
    String version();

    String revision();

    String user();

    String date();

    String url();

    String srcChecksum();
}
