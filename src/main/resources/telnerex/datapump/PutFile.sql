-- Copies a file from a local directory object to a directory of a remote database.
-- Binds: source directory object, source file, destination directory object, destination file,
-- database link to the remote database.
BEGIN
  DBMS_FILE_TRANSFER.PUT_FILE(source_directory_object      => ?,
                              source_file_name             => ?,
                              destination_directory_object => ?,
                              destination_file_name        => ?,
                              destination_database         => ?);
END;
