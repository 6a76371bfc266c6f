package archive;

import javax.sql.DataSource;

/**
 * Hands a data source to a database model in a wrapper. It is not itself a DataSource, so the
 * models' bean property "dataSource" stays typed as a plain DataSource.
 */
public class WrappedDataSource {
    private final DataSource dataSource;

    public WrappedDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
