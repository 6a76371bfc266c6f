-- Starts a Data Pump export job (schema mode, or full mode when no schemas are given).
-- Binds: schemas ('A','B' or empty), dump file name (with %U), dump file size (empty: no limit),
-- log file name, directory object, job name, parallelism, 'wait' to wait for the job (empty: detach),
-- database link to export from (empty: this database).
-- Oracle reads an empty string as NULL, so an empty bind means "not set".
-- A job waited for that ends in any state but COMPLETED raises ORA-20001 with the job and its state.
DECLARE
  v_schemas  VARCHAR2(32767) := ?;
  v_dumpfile VARCHAR2(4000)  := ?;
  v_filesize VARCHAR2(100)   := ?;
  v_logfile  VARCHAR2(4000)  := ?;
  v_dir      VARCHAR2(128)   := ?;
  v_job      VARCHAR2(128)   := ?;
  v_parallel NUMBER          := ?;
  v_wait     VARCHAR2(10)    := ?;
  v_link     VARCHAR2(128)   := ?;
  h          NUMBER;
  v_state    VARCHAR2(30);
BEGIN
  h := DBMS_DATAPUMP.OPEN(operation   => 'EXPORT',
                          job_mode    => CASE WHEN v_schemas IS NULL THEN 'FULL' ELSE 'SCHEMA' END,
                          remote_link => v_link,
                          job_name    => v_job);
  DBMS_DATAPUMP.ADD_FILE(h, v_dumpfile, v_dir, v_filesize, DBMS_DATAPUMP.KU$_FILE_TYPE_DUMP_FILE, 1);
  DBMS_DATAPUMP.ADD_FILE(h, v_logfile, v_dir, NULL, DBMS_DATAPUMP.KU$_FILE_TYPE_LOG_FILE);
  IF v_schemas IS NOT NULL THEN
    DBMS_DATAPUMP.METADATA_FILTER(h, 'SCHEMA_EXPR', 'IN (' || v_schemas || ')');
  END IF;
  DBMS_DATAPUMP.SET_PARALLEL(h, v_parallel);
  DBMS_DATAPUMP.START_JOB(h);
  IF v_wait = 'wait' THEN
    DBMS_DATAPUMP.WAIT_FOR_JOB(h, v_state);
    IF NVL(v_state, 'UNKNOWN') <> 'COMPLETED' THEN
      RAISE_APPLICATION_ERROR(-20001, 'Data Pump job ' || v_job || ' ended in state ' || v_state);
    END IF;
  ELSE
    DBMS_DATAPUMP.DETACH(h);
  END IF;
END;
