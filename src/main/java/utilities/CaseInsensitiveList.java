package utilities;

import java.util.ArrayList;

/**
 * List of names (tables, links) whose look-ups ignore case: contains, indexOf and remove match
 * "dbo.Orders" to "DBO.orders".
 */
public class CaseInsensitiveList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;

    public CaseInsensitiveList() {
        super();
    }

    @Override
    public int indexOf(Object o) {
        for (int i = 0; i < size(); i++) {
            String s = get(i);
            if (s == null ? o == null : o instanceof String && s.equalsIgnoreCase((String) o))
                return i;
        }
        return -1;
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public boolean remove(Object o) {
        int i = indexOf(o);
        if (i < 0)
            return false;
        remove(i);
        return true;
    }
}
