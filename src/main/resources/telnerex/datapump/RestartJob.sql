-- Restarts a stopped Data Pump job.
-- Binds: job name, job owner (empty: the current user), 'wait' to wait for the job (empty: detach).
-- A job waited for that ends in any state but COMPLETED raises ORA-20001 with the job and its state.
DECLARE
  v_job   VARCHAR2(128) := ?;
  v_owner VARCHAR2(128) := ?;
  v_wait  VARCHAR2(10)  := ?;
  h       NUMBER;
  v_state VARCHAR2(30);
BEGIN
  h := DBMS_DATAPUMP.ATTACH(v_job, v_owner);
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
