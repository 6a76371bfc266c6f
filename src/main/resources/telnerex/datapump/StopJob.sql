-- Stops a Data Pump job. A job stopped for a restart keeps its master table so that it can be
-- restarted; otherwise the job is killed and its master table dropped.
-- Binds: job name, job owner (empty: the current user), 'restart' (empty: kill).
DECLARE
  v_job     VARCHAR2(128) := ?;
  v_owner   VARCHAR2(128) := ?;
  v_restart VARCHAR2(10)  := ?;
  h         NUMBER;
BEGIN
  h := DBMS_DATAPUMP.ATTACH(v_job, v_owner);
  DBMS_DATAPUMP.STOP_JOB(h, immediate => 1, keep_master => CASE WHEN v_restart = 'restart' THEN 1 ELSE 0 END);
END;
