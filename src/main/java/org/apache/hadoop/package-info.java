/**
 * Attaches build metadata, including revision, build user and source checksum, to this package as
 * an annotation.
 */
@HadoopVersionAnnotation(version = "1.1.0", revision = "1394289", user = "builduser", date = "Fri Oct  5 21:21:41 UTC 2012", url = "https://svn.apache.org/repos/asf/hadoop/common/branches/branch-1.1", srcChecksum = "4c035b737782a8ecc45db259ae778ace")
package org.apache.hadoop;
