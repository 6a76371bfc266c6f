package telnerex.parquet;

import java.util.List;

import org.apache.avro.generic.GenericRecord;

import telnerex.datamasking.MaskerInterface;
import telnerex.datamasking.NumericMasker;

/**
 * Puts one JDBC column value into an avro record during backup: the value is masked (by default
 * left as it is), transformed into its avro form and stored under the encoded field name.
 */
abstract class ColumnBackupSetter {
    protected final String name;
    protected final String ename;
    protected MaskerInterface masker = new MaskerInterface() {
        @Override
        public Object mask(Object o) {
            return o;
        }
    };

    ColumnBackupSetter(String name) {
        this.name = name;
        this.ename = AvroField.encodeName(name);
    }

    /** Numeric masking information: a lower and an upper bound (see NumericMasker); null: none. */
    public void setNInfo(List<String> ninfo) throws Exception {
        if (ninfo == null) return;
        setMasker(new NumericMasker(name, ninfo, 0));
    }

    void setMasker(MaskerInterface masker) {
        this.masker = masker;
    }

    public void set(GenericRecord rec, Object obj) throws Exception {
        rec.put(ename, transform(mask(obj)));
    }

    /** The avro form of a JDBC value. */
    protected abstract Object transform(Object obj) throws Exception;

    public Object mask(Object obj) throws Exception {
        return masker.mask(obj);
    }
}
