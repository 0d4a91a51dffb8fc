/*
 * Declares how a DataFrame is written into a named table of a database, keyed by record,
 * pre-combine and partition columns, and how that table is read back.
 */
package icu.wuhufly

import org.apache.spark.sql.{DataFrame, SparkSession}

trait HDFSIO {

  def writeIntoHDFS(tbName: String,
                    df: DataFrame,
                    recordKey: String,
                    preCombineKey: String,
                    partitionKey: String,
                    dbName: String,
                    overwrite: Boolean,
                    sync: Boolean): Unit

  def readFromHDFS(tbName: String, spark: SparkSession, dbName: String): DataFrame
}
