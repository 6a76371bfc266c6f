-- Copies a file from a directory of a remote database to a local directory object.
-- Binds: source directory object, source file, destination directory object, destination file,
-- database link to the remote database.
DECLARE
  v_source_dir  VARCHAR2(128)  := ?;
  v_source_file VARCHAR2(4000) := ?;
  v_dest_dir    VARCHAR2(128)  := ?;
  v_dest_file   VARCHAR2(4000) := ?;
  v_link        VARCHAR2(128)  := ?;
BEGIN
  DBMS_FILE_TRANSFER.GET_FILE(source_directory_object      => v_source_dir,
                              source_file_name             => v_source_file,
                              source_database              => v_link,
                              destination_directory_object => v_dest_dir,
                              destination_file_name        => v_dest_file);
END;
