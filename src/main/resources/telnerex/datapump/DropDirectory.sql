-- Drops an Oracle directory object.
-- Binds: directory object name.
DECLARE
  v_name VARCHAR2(128) := DBMS_ASSERT.SIMPLE_SQL_NAME(?);
BEGIN
  EXECUTE IMMEDIATE 'DROP DIRECTORY ' || v_name;
END;
