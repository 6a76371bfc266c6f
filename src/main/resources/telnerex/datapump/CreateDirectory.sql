-- Creates (or re-points) an Oracle directory object.
-- Binds: directory path, directory object name.
DECLARE
  v_path VARCHAR2(4000) := ?;
  v_name VARCHAR2(128)  := DBMS_ASSERT.SIMPLE_SQL_NAME(?);
BEGIN
  EXECUTE IMMEDIATE 'CREATE OR REPLACE DIRECTORY ' || v_name || ' AS ' || DBMS_ASSERT.ENQUOTE_LITERAL(v_path);
END;
