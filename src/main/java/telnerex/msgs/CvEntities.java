package telnerex.msgs;

import lombok.Getter;
import lombok.Setter;

/**
 * Entities exchanged with the server.
 */
public class CvEntities {

    /** A CommCell, the set of machines one server manages. */
    public static class CommCellEntity {
    }

    /** A user's locale: country and language codes. */
    @Getter
    @Setter
    public static class LocaleEntity {
        private String country;
        private String language;
    }
}
