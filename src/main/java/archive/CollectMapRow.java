package archive;

/**
 * One row of the collect map, which records the collect tables of a job.
 */
public class CollectMapRow {
}
