-- Removes a file from a directory object (on RDS, where there is no file system access).
-- Binds: directory object, file name.
BEGIN
  UTL_FILE.FREMOVE(?, ?);
END;
