package telnerex.datapump;

import lombok.Getter;

/**
 * A schema element of an App_DbDumpConfig document.
 */
@Getter
class DbDumpSchema {
    private String val;
}
